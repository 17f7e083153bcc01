/*
 * Runs one forwarding pass from the foreground. onCreate passes the optional trigger time from the
 * launching intent to ForwardingEngine with fromForeground set. The activity finishes from the
 * engine's completion callback.
 */
package au.belrirex.app.forward

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * Transparent activity that applies the current forwarding decision from the
 * foreground and closes itself once the attempt has finished.
 */
class ApplyForwardingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show over the lockscreen and wake the screen so the dial screen
        // can come up while the phone is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Only a fresh launch runs the engine. A recreation with saved state finishes straight
        // away, so it never starts a second pass.
        if (savedInstanceState == null) {
            // A missing or non-positive trigger_at becomes null, so the engine evaluates at the
            // current time instead of a scheduled one.
            val trigger = intent.getLongExtra(ForwardingService.EXTRA_TRIGGER, -1L)
            // Send the code directly from this activity so it runs as part
            // of a foreground task.
            ForwardingEngine(this).run(
                triggerEpoch = if (trigger > 0) trigger else null,
                fromForeground = true,
            ) { finish() }
        } else {
            finish()
        }
    }
}
