/*
 * Draws the home screen from a prepared HomeSummary and a set of permission flags, and reports
 * every user action through callbacks instead of acting on it here. Nullable summary lines are
 * drawn only when present. Each permission card appears only while its flag shows that the
 * permission is still missing. Forwarding and stopping each go through a confirmation dialog whose
 * visibility is kept in saveable local state. StatusCard draws the coloured status block at the
 * top from the same summary.
 */
package au.belrirex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.belrirex.app.domain.Contact

/**
 * HomeScreen keeps no state beyond the two dialog flags, so after any callback the caller must
 * pass a new summary and new flags for the screen to show the change.
 */
@Composable
fun HomeScreen(
    summary: HomeSummary,
    needsCallPermission: Boolean,
    needsNotifications: Boolean,
    batteryExempt: Boolean,
    exactAlarms: Boolean,
    fullScreenAlerts: Boolean,
    onAllowCalls: () -> Unit,
    onAllowNotifications: () -> Unit,
    onBatteryExemption: () -> Unit,
    onAppSettings: () -> Unit,
    onExactAlarms: () -> Unit,
    onFullScreen: () -> Unit,
    onForward: (Contact) -> Unit,
    onStop: () -> Unit,
    onCheckStatus: () -> Unit,
    onOpenRoster: () -> Unit,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    onOpenChecklist: () -> Unit,
    onOpenSmsLog: () -> Unit,
) {
    // rememberSaveable keeps these flags through rotation and activity recreation, so a dialog
    // that was open is shown again rather than lost partway through a choice.
    var showForwardDialog by rememberSaveable { mutableStateOf(false) }
    var showStopDialog by rememberSaveable { mutableStateOf(false) }

    // verticalScroll comes before padding, so the 20 dp padding is inside the scrolled content and
    // scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Roster Forward", style = MaterialTheme.typography.headlineMedium)
        StatusCard(summary)
        // The manual line is semi-bold and placed above the week line, so a manual change stands
        // out from the roster lines.
        summary.manualLine?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(summary.weekLine, style = MaterialTheme.typography.bodyLarge)
        summary.shiftLine?.let {
            Text(it, style = MaterialTheme.typography.bodyLarge)
        }
        Text(summary.nextLine, style = MaterialTheme.typography.bodyLarge)
        summary.lastAttemptLine?.let {
            Text(it, style = MaterialTheme.typography.bodyLarge)
        }
        // Retry appears only when the summary reports that the last attempt failed. onRetry takes
        // no arguments, so the caller decides what to repeat.
        if (summary.lastAttemptFailed) {
            BigButton("Retry last change", onRetry)
        }

        // This flag is true when the permission is still needed. exactAlarms and fullScreenAlerts
        // below are tested negated, because for them true means the permission is already granted.
        if (needsCallPermission) {
            SectionCard(
                title = "Allow phone calls",
                body = "Roster Forward places short network codes, not calls to a person. Optus uses them to turn forwarding on and off. You will not be charged.",
            ) {
                BigButton("Allow phone calls", onAllowCalls, Modifier.padding(top = 12.dp))
            }
        }

        // Neither forwarding button acts directly. Each one only opens its dialog, and the real
        // callback runs from inside that dialog.
        BigButton("Forward now", { showForwardDialog = true })
        BigButton("Stop forwarding now", { showStopDialog = true }, Modifier, false)

        // Check status passes no result back here, so nothing on this screen changes from the
        // reply.
        BigButton("Check status with Optus", onCheckStatus, Modifier, false)
        Text(
            "Check status dials *#21#. Optus shows the result in the phone app.",
            style = MaterialTheme.typography.bodyMedium,
        )

        BigButton("Roster", onOpenRoster)
        BigButton("Text log", onOpenSmsLog, Modifier, false)
        BigButton("Settings", onOpenSettings, Modifier, false)
        BigButton("Permissions", onOpenChecklist, Modifier, false)

        if (!exactAlarms) {
            SectionCard(
                title = "Allow exact alarms",
                body = "The 5:00 pm and 6:00 am changes need to happen on time. Allow alarms for Roster Forward.",
            ) {
                BigButton("Allow alarms", onExactAlarms, Modifier.padding(top = 12.dp))
            }
        }
        if (!fullScreenAlerts) {
            SectionCard(
                title = "Allow full-screen alerts",
                body = "This lets the phone wake and send the forwarding code if the screen is off.",
            ) {
                BigButton("Allow full-screen alerts", onFullScreen, Modifier.padding(top = 12.dp))
            }
        }
        if (needsNotifications) {
            SectionCard(
                title = "Allow notifications",
                body = "You will get a notification each time forwarding turns on or off.",
            ) {
                BigButton(
                    "Allow notifications",
                    onAllowNotifications,
                    Modifier.padding(top = 12.dp),
                )
            }
        }

        // BatteryGuidance is always shown and chooses its own content from batteryExempt, unlike
        // the cards above, which appear only under a condition.
        BatteryGuidance(batteryExempt, onBatteryExemption, onAppSettings)

        Text(
            "A small clock in the status bar means the next change is set. The phone must be on and have signal when it happens.",
            modifier = Modifier.padding(bottom = 24.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // The confirm slot is left empty because picking a contact is itself the confirmation. Cancel
    // or dismissing closes the dialog without calling onForward.
    if (showForwardDialog) {
        AlertDialog(
            onDismissRequest = { showForwardDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton({ showForwardDialog = false }) { Text("Cancel") }
            },
            title = { Text("Who should it forward to?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "This lasts until the next roster change. Then the roster takes over again.",
                        fontSize = 18.sp,
                    )
                    // With no choices the dialog shows only the Settings hint and Cancel, so
                    // forwarding cannot start from here.
                    if (summary.forwardChoices.isEmpty()) {
                        Text("Add a phone number in Settings first.", fontSize = 18.sp)
                    }
                    summary.forwardChoices.forEach { contact ->
                        BigButton(contact.name, {
                            // The flag is cleared before onForward runs, so the dialog is hidden
                            // even if the callback navigates away or starts a recomposition.
                            showForwardDialog = false
                            onForward(contact)
                        })
                    }
                }
            },
        )
    }

    // Only the confirm button calls onStop. Tapping outside the dialog or pressing Cancel just
    // hides it.
    if (showStopDialog) {
        AlertDialog(
            onDismissRequest = { showStopDialog = false },
            confirmButton = {
                TextButton({ showStopDialog = false; onStop() }) { Text("Stop forwarding") }
            },
            dismissButton = {
                TextButton({ showStopDialog = false }) { Text("Cancel") }
            },
            title = { Text("Stop forwarding?") },
            text = {
                Text(
                    "Calls will ring on this phone right away. This does not change the next scheduled change.",
                    fontSize = 18.sp,
                )
            },
        )
    }
}

@Composable
private fun StatusCard(summary: HomeSummary) {
    // The card colour depends only on summary.on. The headline and detail are drawn exactly as
    // given, whatever that flag says.
    val background = if (summary.on) OnColour else OffColour
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = background, contentColor = Color.White),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                summary.headline,
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(summary.detail, color = Color.White, fontSize = 20.sp)
            // numberLine is optional. When it is null the card shows only the headline, detail and
            // texts lines.
            summary.numberLine?.let {
                Text(it, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(summary.textsLine, color = Color.White, fontSize = 18.sp)
        }
    }
}
