/*
 * Builds the SIM picker rows. A null-choice "Default SIM" row always comes first. Rows for
 * individual accounts are added only with READ_PHONE_STATE granted and more than one call-capable
 * phone account. A SecurityException while listing returns whatever rows were built so far.
 */
package au.belrirex.app.forward

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.content.ContextCompat
import au.belrirex.app.domain.SimChoice

/**
 * SIM picker options for the current phone. On single-SIM phones (or without phone-state
 * permission) this returns just the "Default SIM" row. Needs READ_PHONE_STATE to list SIMs.
 */
fun listSimOptions(context: Context): List<SimOption> {
    val options = mutableListOf(SimOption(null, "Default SIM"))
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        return options
    }

    val telecom = context.getSystemService(TelecomManager::class.java) ?: return options
    return try {
        val handles = telecom.callCapablePhoneAccounts
        // With zero or one account, only the default row is offered.
        if (handles.size <= 1) return options

        options.clear()
        options += SimOption(null, "Default SIM")
        handles.forEach { handle: PhoneAccountHandle ->
            val account = try {
                // A SecurityException for one account does not stop the loop. That row just gets
                // the label "SIM".
                telecom.getPhoneAccount(handle)
            } catch (e: SecurityException) {
                null
            }
            // The label falls back from label to shortDescription to "SIM", and a blank value
            // counts as missing.
            val label = account?.label?.toString()
                ?.ifBlank { null }
                ?: account?.shortDescription?.toString()?.ifBlank { null }
                ?: "SIM"
            options += SimOption(
                choice = SimChoice(
                    accountId = handle.id,
                    componentPackage = handle.componentName.packageName,
                    componentClass = handle.componentName.className,
                    label = label,
                ),
                label = label,
            )
        }
        options
    } catch (e: SecurityException) {
        Log.w("SimDirectory", "Could not list SIMs", e)
        options
    }
}
