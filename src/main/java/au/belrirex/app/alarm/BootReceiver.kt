package au.belrirex.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import au.belrirex.app.forward.RosterController

/** Alarms are lost when the phone restarts: bring forwarding in line and set the next one again. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            RosterController(context).reconcile(fromForeground = false)
        }
    }
}
