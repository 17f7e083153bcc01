/*
 * Receives each incoming text and, with texts forwarding on, sends it on to the personal number,
 * saying who sent it. A text from the number calls currently go to is not sent back there. Each
 * text handled is recorded in SmsLogStore for the text log.
 */
package au.belrirex.app.sms

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.ContextCompat
import au.belrirex.app.data.RosterRepository
import au.belrirex.app.domain.PhoneNumbers
import au.belrirex.app.domain.RosterCalculator
import java.time.ZoneId
import java.time.ZonedDateTime

class SmsForwardReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (parts.isNullOrEmpty()) return
        val state = RosterRepository(context).load() ?: return
        if (!state.config.smsForwardingEnabled) return

        val sender = parts[0].displayOriginatingAddress.orEmpty()
        val from = senderName(context, sender) ?: PhoneNumbers.display(sender)
        val personal = PhoneNumbers.normalise(state.config.personalNumber)
        val decision = RosterCalculator.effectiveDecision(
            state.config, state.overrides, state.manual, ZonedDateTime.now(ZoneId.systemDefault()),
        )
        val callTarget = decision.number
        val status = when {
            !PhoneNumbers.isPlausible(personal) -> "Not forwarded: your personal number is missing"
            decision.on && callTarget != null && PhoneNumbers.sameNumber(sender, callTarget) ->
                "Not forwarded: from the person receiving your calls"
            else -> try {
                // The default texting SIM by its id: the phone is not asked which SIM to use.
                val sms = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
                val text = "From $from: " + parts.joinToString("") { it.displayMessageBody.orEmpty() }
                sms.sendMultipartTextMessage(personal, null, sms.divideMessage(text), null, null)
                "Forwarded"
            } catch (e: RuntimeException) {
                Log.w("SmsForwardReceiver", "Could not send the text on", e)
                "Not forwarded: the phone could not send it"
            }
        }
        SmsLogStore(context).record(System.currentTimeMillis(), status, from)
    }

    /** The contact's name for [number], when contacts may be read and one matches. */
    private fun senderName(context: Context, number: String): String? {
        if (number.isBlank() || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return context.contentResolver.query(
            uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
        )?.use { if (it.moveToFirst()) it.getString(0) else null }
    }
}
