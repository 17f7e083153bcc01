package au.belrirex.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import au.belrirex.app.MainActivity
import au.belrirex.app.forward.ForwardingService
import java.time.ZonedDateTime

/**
 * Keeps one exact alarm at the next forwarding change. It is set as an alarm clock, so the
 * status bar shows the clock the home screen speaks of; when it fires it starts
 * [ForwardingService] with the alarm's own time, so the pass evaluates at that time.
 */
class RosterAlarmScheduler(private val context: Context) {
    private val alarms = context.getSystemService(AlarmManager::class.java)!!

    fun schedule(at: ZonedDateTime) {
        val millis = at.toInstant().toEpochMilli()
        val show = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            alarms.setAlarmClock(AlarmManager.AlarmClockInfo(millis, show), operation(millis))
        } catch (e: SecurityException) {
            // Exact alarms not allowed: the change still happens, only later than asked.
            Log.w("RosterAlarmScheduler", "Exact alarm refused", e)
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, operation(millis))
        }
    }

    fun cancel() {
        alarms.cancel(operation(0L))
    }

    /** The same request code and intent each time, so a new alarm replaces the old one. */
    private fun operation(triggerEpoch: Long): PendingIntent =
        PendingIntent.getForegroundService(
            context,
            0,
            Intent(context, ForwardingService::class.java)
                .putExtra(ForwardingService.EXTRA_TRIGGER, triggerEpoch),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
