/*
 * Sends a forwarding code as an ACTION_CALL on a tel: URI, after checking CALL_PHONE and skipping
 * a repeat of the same code. place builds the intent and asks resolve for the stored SIM's handle,
 * which is kept only if it is still call-capable. It asks slotIndex for that handle's slot, then
 * maps the startActivity outcome to a DialResult. The lastDial pair lives in the companion, so
 * every instance shares it for the life of the process.
 */
package au.belrirex.app.forward

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.content.ContextCompat
import au.belrirex.app.domain.ForwardingCodes
import au.belrirex.app.domain.SimChoice

/**
 * Dials an MMI/USSD forwarding code using the SIM choice made during setup.
 *
 * The code is sent through an ACTION_CALL intent to the tel: URI so the
 * dialler handles it. If the stored target SIM is no longer among the
 * phone's call-capable accounts, no account is attached and the system
 * default is used.
 */
class CallPlacer(private val context: Context) {

    /**
     * place checks this before anything else. Without CALL_PHONE the attempt is Failed and
     * lastDial is left untouched.
     */
    fun canCall(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * @param code MMI/USSD code to dial (typically `*21*...#` / `##21#`).
     * @param sim SIM handle choice made during setup. Null means the caller
     *            is explicitly using the system-default SIM.
     */
    fun place(code: String, sim: SimChoice?): DialResult {
        if (!canCall()) {
            return DialResult.Failed
        }

        // Skip the same code if it was dialled within the last 15 seconds.
        val now = SystemClock.elapsedRealtime()
        val last = lastDial
        // Example: code X dialled at elapsed 100000 ms and X again at 110000 gives a gap of 10000,
        // under 15000, so the result is Duplicate. At 116000 it dials again. A different code
        // always proceeds, and elapsedRealtime keeps wall-clock changes out of the window.
        if (last != null && last.first == code && now - last.second < 15_000L) {
            return DialResult.Duplicate
        }
        // The time is recorded before the dial is started, so even an attempt that then fails
        // blocks the same code for 15 seconds.
        lastDial = code to now

        val intent = Intent(Intent.ACTION_CALL, Uri.parse(ForwardingCodes.telUri(code)))
        // NEW_TASK lets the dial screen start from a non-activity context such as the service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Route to the chosen SIM if it's still present.
        val account = resolve(sim)
        if (account != null) {
            intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            // Some ROMs also want the slot index explicitly.
            slotIndex(account)?.let {
                intent.putExtra("com.android.phone.extra.slot", it)
                intent.putExtra("slot", it)
            }
        }

        // Placed only means an activity accepted the intent, not that the network accepted the
        // code.
        return try {
            context.startActivity(intent)
            DialResult.Placed
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No dialler accepted the forwarding code", e)
            DialResult.Failed
        } catch (e: SecurityException) {
            Log.e(TAG, "Call permission was missing", e)
            DialResult.Failed
        }
    }

    private fun resolve(sim: SimChoice?): PhoneAccountHandle? {
        if (sim == null) return null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without READ_PHONE_STATE we can't verify the handle; fall back
            // to system-default so the call still goes through.
            return null
        }
        // The handle is rebuilt from the stored component and account id, and PhoneAccountHandle
        // equality lets contains match it against the live list.
        val component = ComponentName(sim.componentPackage, sim.componentClass)
        val handle = PhoneAccountHandle(component, sim.accountId)
        val telecom = context.getSystemService(TelecomManager::class.java) ?: return null
        return try {
            // A handle no longer listed resolves to null, so the intent goes out without an
            // account and the system default picks the SIM.
            val available = telecom.callCapablePhoneAccounts
            if (available.contains(handle)) handle else null
        } catch (e: SecurityException) {
            Log.w(TAG, "Could not list SIMs", e)
            null
        }
    }

    /**
     * Resolve a PhoneAccountHandle to its SIM slot index by pairing the
     * account's id with an active subscription's iccId or subscription id.
     * Used only as an optional extra for dual-SIM dialers; if anything is
     * missing we just skip it.
     */
    private fun slotIndex(handle: PhoneAccountHandle): Int? {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE,
            ) != PackageManager.PERMISSION_GRANTED
        ) return null
        val sm = context.getSystemService(SubscriptionManager::class.java) ?: return null
        val active = try {
            sm.activeSubscriptionInfoList
        } catch (_: SecurityException) {
            null
        } ?: return null
        // An account id containing a non-empty iccId matches first. Otherwise the id must equal
        // the decimal subscription id, e.g. id "3" matches subscriptionId 3.
        val match = active.firstOrNull { info ->
            val iccId = info.iccId
            if (!iccId.isNullOrEmpty() && handle.id.contains(iccId)) true
            else handle.id == info.subscriptionId.toString()
        }
        // A negative slot index counts as unknown, so no slot extra is added.
        return match?.simSlotIndex?.takeIf { it >= 0 }
    }

    private companion object {
        const val TAG = "CallPlacer"

        // Process-lifetime record of the last dialled code and when it was dialled.
        var lastDial: Pair<String, Long>? = null
    }
}
