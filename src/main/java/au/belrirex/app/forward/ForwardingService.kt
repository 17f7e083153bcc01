/*
 * Foreground service that runs one ForwardingEngine pass without a visible activity. start
 * launches it with a trigger time. onStartCommand first goes foreground with a low-importance
 * progress notification. The process-wide busy flag then lets only one pass run at a time, and the
 * engine's callback clears the flag and stops the service.
 */
package au.belrirex.app.forward

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import au.belrirex.app.R
import java.util.concurrent.atomic.AtomicBoolean

class ForwardingService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground is entered before the busy check, because a service started through
        // startForegroundService has to call startForeground even when its start is dropped.
        val progressNotification = progressNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The short-service foreground type is declared on platforms that define it.
            startForeground(PROGRESS_ID, progressNotification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        } else {
            startForeground(PROGRESS_ID, progressNotification)
        }
        // A start that arrives during a running pass is dropped, not queued. The running pass keeps
        // the service in the foreground and stops it when it ends.
        if (!busy.compareAndSet(false, true)) {
            return START_NOT_STICKY
        }
        val trigger = intent?.getLongExtra(EXTRA_TRIGGER, -1)?.takeIf { it > 0 }
        ForwardingEngine(this).run(
            triggerEpoch = trigger,
            fromForeground = false,
        ) {
            // busy is cleared before stopping, so the next start can run a new pass.
            busy.set(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // NOT_STICKY keeps the system from restarting the service with a null intent after the
        // process is killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun progressNotification(): Notification {
        ensureQuietChannel(this)
        return NotificationCompat.Builder(this, QUIET_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_forward)
            .setContentTitle("Updating call forwarding")
            .setContentText("Sending the Optus code.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        const val EXTRA_TRIGGER = "trigger_at"
        private const val QUIET_CHANNEL = "roster_work"
        private const val PROGRESS_ID = 101
        private val busy = AtomicBoolean(false)

        /** Low-importance channel for the "Updating call forwarding" progress
         *  notification. */
        private fun ensureQuietChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // Creating an existing channel again does nothing, so this runs safely before every
            // progress notification.
            manager.createNotificationChannel(
                NotificationChannel(
                    QUIET_CHANNEL,
                    "Updating forwarding",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }

        fun start(context: Context, triggerEpoch: Long) {
            val intent = Intent(context, ForwardingService::class.java)
                .putExtra(EXTRA_TRIGGER, triggerEpoch)
            // The service is expected to call startForeground shortly after this, and
            // onStartCommand does so as its first step.
            context.startForegroundService(intent)
        }
    }
}
