/*
 * Sends a forwarding code as a background USSD request and, when that does not work, hands it to
 * the phone app instead. Each send posts a 12-second timeout on a main-looper handler, then calls
 * sendUssdRequest on a subscription-specific TelephonyManager. A response, a failure callback, the
 * timeout or a thrown exception can each finish the attempt, and an AtomicBoolean lets only the
 * first of them report. Every path except a reply from the network goes through fallback. Every
 * result reaches the caller on the main thread through deliver.
 */
package au.belrirex.app.forward

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import au.belrirex.app.domain.SimChoice
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends forwarding codes in the background via USSD. If Optus does not answer, rejects the
 * request, or the phone blocks it, the code is opened in the phone app instead.
 */
class MmiSender(private val context: Context) {

    /**
     * Serves both the permission check before sending and the phone-app dial in fallback.
     */
    private val calls = CallPlacer(context)
    /**
     * A single main-looper handler runs the timeout, receives the USSD callbacks (it is passed to
     * sendUssdRequest) and carries results posted by deliver.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Sends [code] (a full USSD string). [fromForeground] means the app is on screen, so a
     * phone-app fallback can open without Appear on top.
     */
    fun send(
        code: String,
        sim: SimChoice?,
        fromForeground: Boolean,
        onResult: (SendResult) -> Unit,
    ) {
        // This check returns before the timeout is posted, so a refused send leaves no timer
        // behind.
        if (!calls.canCall()) {
            deliver(onResult, SendResult(false, "Phone permission is not allowed."))
            return
        }

        // Shared by the timeout and both callbacks, and checked directly in the catch blocks.
        // Whichever path wins compareAndSet reports, and the rest return silently, so onResult
        // runs once per send.
        val finished = AtomicBoolean(false)
        // This runs only when the network stays silent for USSD_TIMEOUT_MS. A response that
        // arrives later finds finished already set and is dropped.
        val timeout = Runnable {
            if (finished.compareAndSet(false, true)) {
                fallback(
                    code, sim, fromForeground,
                    "Optus did not answer the background code.",
                    onResult,
                )
            }
        }
        // The timer is posted before the request, so it still fires if sendUssdRequest never calls
        // back. Each path that wins removes it.
        handler.postDelayed(timeout, USSD_TIMEOUT_MS)

        try {
            telephony(sim).sendUssdRequest(
                code,
                object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager,
                        request: String,
                        response: CharSequence,
                    ) {
                        if (!finished.compareAndSet(false, true)) return
                        handler.removeCallbacks(timeout)
                        // A blank or whitespace-only reply becomes the generic acceptance text.
                        // Any other reply is passed on trimmed, for example "  Forwarded  " gives
                        // "Forwarded".
                        val reply = response.toString().trim()
                        val detail =
                            if (reply.isBlank()) "Optus accepted the code in the background."
                            else reply
                        deliver(onResult, SendResult(true, detail))
                    }

                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager,
                        request: String,
                        failureCode: Int,
                    ) {
                        if (!finished.compareAndSet(false, true)) return
                        handler.removeCallbacks(timeout)
                        // The failure code is embedded in the reason, so code 2 gives "Background
                        // code was rejected (2)." followed by the fallback's own text.
                        fallback(
                            code, sim, fromForeground,
                            "Background code was rejected ($failureCode).",
                            onResult,
                        )
                    }
                },
                handler,
            )
        } catch (e: SecurityException) {
            // SecurityException is a RuntimeException, so it has to be caught first or the broader
            // branch below would take it with the wrong message.
            if (finished.compareAndSet(false, true)) {
                handler.removeCallbacks(timeout)
                fallback(
                    code, sim, fromForeground,
                    "The phone blocked the background code.",
                    onResult,
                )
            }
            Log.w(TAG, "sendUssdRequest was blocked", e)
        } catch (e: RuntimeException) {
            // This also catches the IllegalStateException thrown by error() in telephony() when
            // there is no TelephonyManager.
            if (finished.compareAndSet(false, true)) {
                handler.removeCallbacks(timeout)
                fallback(
                    code, sim, fromForeground,
                    "Background code could not be sent.",
                    onResult,
                )
            }
            Log.w(TAG, "sendUssdRequest failed", e)
        }
    }

    private fun fallback(
        code: String,
        sim: SimChoice?,
        fromForeground: Boolean,
        reason: String,
        onResult: (SendResult) -> Unit,
    ) {
        // In the background without overlay permission the phone app is not tried at all. The
        // reason is returned as a failure with an instruction appended.
        if (!fromForeground && !Settings.canDrawOverlays(context)) {
            deliver(
                onResult,
                SendResult(
                    false,
                    "$reason Allow Appear on top, then tap Retry.",
                ),
            )
            return
        }

        // A Duplicate result counts as success and drops the reason. Only Failed is reported as an
        // unsuccessful send.
        when (calls.place(code, sim)) {
            DialResult.Failed ->
                deliver(onResult, SendResult(false, "$reason The phone app did not open."))
            DialResult.Duplicate ->
                deliver(onResult, SendResult(true, "The code was already sent."))
            DialResult.Placed ->
                deliver(
                    onResult,
                    SendResult(
                        true,
                        "$reason The code was opened in the phone app. " +
                            "Tap Confirm if Samsung asks.",
                    ),
                )
        }
    }

    private fun deliver(onResult: (SendResult) -> Unit, result: SendResult) {
        // Results produced on the main thread, such as the USSD callbacks, are delivered directly.
        // Others, such as a failure from a send started off the main thread, are posted so the
        // caller always sees the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onResult(result)
        } else {
            handler.post { onResult(result) }
        }
    }

    private fun telephony(sim: SimChoice?): TelephonyManager {
        val base = context.getSystemService(TelephonyManager::class.java)
            ?: error("Telephony is not available")
        // accountId comes from SimChoice. A numeric id such as "3" selects
        // createForSubscriptionId(3). A non-numeric id or no SIM gives null, which uses the
        // default manager.
        val subId = sim?.accountId?.toIntOrNull()
        // -1 is the invalid subscription id; use the default manager then.
        return if (subId != null && subId != -1) {
            base.createForSubscriptionId(subId)
        } else {
            base
        }
    }

    private companion object {
        const val TAG = "MmiSender"
        // Optus can take several seconds to answer; fall back if it does not.
        const val USSD_TIMEOUT_MS = 12_000L
    }
}
