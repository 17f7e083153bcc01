/*
 * Renders the roster as a scrolling list of week cards and a single contact-picker dialog.
 * RosterScreen holds one piece of state, picker, which a tap on a week's button or on one of its
 * shift rows sets; while it is non-null an AlertDialog lists the contacts. Choosing a contact
 * calls the week or shift assign callback and then clears picker. Nothing here changes the weeks
 * directly: every change goes out through a callback and shows up only when the caller passes in
 * new weeks. Shift display is layered from WeekCard to ShiftRow to OutlinedShiftButton.
 */
package au.belrirex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.belrirex.app.domain.Contact
import au.belrirex.app.domain.PhoneNumbers
import au.belrirex.app.domain.ShiftOutlook
import au.belrirex.app.domain.WeekOutlook

/**
 * The roster as a list of weeks, each running from handover to handover.
 *
 * A week offers *two* controls: "Change who is on this week" reassigns all
 * of its shifts at once; tapping an individual shift reassigns just that
 * one. A shift the worker changed themselves shows an **Edited** badge, and
 * an overridden week offers "Reset to the cycle".
 */
@Composable
fun RosterScreen(
    weeks: List<WeekOutlook>,
    contacts: List<Contact>,
    onAssignWeek: (WeekOutlook, Contact) -> Unit,
    onAssignShift: (ShiftOutlook, Contact) -> Unit,
    onResetWeek: (WeekOutlook) -> Unit,
    onResetShift: (ShiftOutlook) -> Unit,
    onShowMore: () -> Unit,
    canShowMore: Boolean,
    onBack: () -> Unit,
) {
    // What was tapped: a whole week, or a single shift within one
    var picker by remember { mutableStateOf<Picker?>(null) }

    // The list holds a header item, then one item per week, then an optional trailing button.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text("Roster", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Weeks run from handover to handover. Tap a week to change " +
                    "who is on. Tap one night, or the weekend, to swap just " +
                    "that shift.",
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            BigButton("Back", onBack, Modifier.padding(top = 12.dp), false)
        }
        // Each key is the week's start instant in epoch millis; LazyColumn rejects duplicate keys,
        // so no two weeks may start at the same instant, and stable keys keep items in place when
        // "show more" grows the list.
        items(weeks, key = { it.starts.toInstant().toEpochMilli() }) { week ->
            WeekCard(
                week,
                onWeek = { picker = Picker.Week(week) },
                onShift = { picker = Picker.Shift(week, it) },
                onReset = { onResetWeek(week) },
            )
        }
        // The caller decides whether more weeks exist; this screen only forwards the tap.
        if (canShowMore) {
            item {
                BigButton(
                    "Show more weeks",
                    onShowMore,
                    Modifier.padding(bottom = 24.dp),
                )
            }
        }
    }

    // The `let` binds a non-null snapshot of picker, so the branches below and the button closures
    // all see the same tap. A tap outside the dialog or on Cancel sets picker back to null, which
    // removes the dialog.
    picker?.let { current ->
        val title = when (current) {
            is Picker.Week -> "Who is on this week?"
            is Picker.Shift -> "Who covers this shift?"
        }
        // The confirm slot is left empty because tapping a contact is itself the confirmation.
        AlertDialog(
            onDismissRequest = { picker = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { picker = null }) {
                    Text("Cancel", fontSize = 18.sp)
                }
            },
            title = { Text(title, fontSize = 24.sp) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each contact gets one button; with an empty contacts list the dialog shows
                    // only Cancel and possibly a reset button.
                    for (contact in contacts) {
                        // A number is shown only if it normalises to something non-empty, yet the
                        // shown text formats the raw contact.number, not the normalised value.
                        val number = PhoneNumbers.normalise(contact.number)
                        val label = if (number.isEmpty()) {
                            contact.name
                        } else {
                            "${contact.name}\n${PhoneNumbers.display(contact.number)}"
                        }
                        // The closure tests the captured `current`, so a week tap reassigns the
                        // whole week and a shift tap reassigns just that shift.
                        BigButton(label, {
                            when (current) {
                                is Picker.Week ->
                                    onAssignWeek(current.week, contact)
                                is Picker.Shift ->
                                    onAssignShift(
                                        current.shift,
                                        contact,
                                    )
                            }
                            // The callback runs first, and then picker is cleared so the dialog
                            // closes.
                            picker = null
                        })
                    }
                    // Reset a whole week, or a single edited shift
                    when (current) {
                        is Picker.Week -> if (current.week.weekEdited ||
                            current.week.shifts.any { it.edited }
                        ) {
                            // This uses the same test as anyEdited in WeekCard, so the dialog
                            // offers a week reset exactly when the card does.
                            BigButton("Reset to the cycle", {
                                onResetWeek(current.week)
                                picker = null
                            }, Modifier, false)
                        }
                        is Picker.Shift -> if (current.shift.edited) {
                            // A shift reset is offered only for a shift that was itself edited,
                            // whatever the state of its week.
                            BigButton("Reset this shift", {
                                onResetShift(current.shift)
                                picker = null
                            }, Modifier, false)
                        }
                    }
                }
            },
        )
    }
}

/**
 * One week, its shifts below. Two levers: change who is on the whole
 * week, or tap one shift to change just that night or the weekend.
 * An edited week shows an Edited badge.
 */
@Composable
private fun WeekCard(
    week: WeekOutlook,
    onWeek: () -> Unit,
    onShift: (ShiftOutlook) -> Unit,
    onReset: () -> Unit,
) {
    // The badge and the reset button use different tests. For example, if the week is not edited
    // but one night is, no week badge shows, that night's row says "· Edited", and "Reset week to
    // the cycle" still appears.
    val anyEdited = week.weekEdited || week.shifts.any { it.edited }
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The span runs from the week's handover start to its handover end.
            Text(
                formatSpan(week.starts, week.ends),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shows the week's position in the repeating cycle.
            Text(
                "Week ${week.cycleWeek}",
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                week.contact.name,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (week.weekEdited) {
                Text(
                    "Edited",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Sets Picker.Week through onWeek, so every shift in the week is reassigned together.
            BigButton("Change who is on this week", onWeek)

            // Rows follow the order of week.shifts, and each tap passes its own shift to onShift.
            for (shift in week.shifts) {
                ShiftRow(shift, onClick = { onShift(shift) })
            }
            // Unlike the dialog's reset, this calls onReset straight away, with no picker step.
            if (anyEdited) {
                BigButton(
                    "Reset week to the cycle",
                    onReset,
                    Modifier,
                    false,
                )
            }
        }
    }
}

/**
 * One shift row: its span and who it is assigned to, with the number it
 * forwards to, or "no forwarding". Tapping it changes just this night or
 * the weekend; an edited shift carries an Edited badge.
 */
@Composable
private fun ShiftRow(shift: ShiftOutlook, onClick: () -> Unit) {
    // When forwards is false the number is replaced by "no forwarding", even though the contact
    // still has one.
    val who = if (shift.forwards) {
        "${shift.contact.name} · " +
            PhoneNumbers.display(shift.contact.number)
    } else {
        "${shift.contact.name} · no forwarding"
    }
    // The badge goes on the end of the title line, so an edited row reads, for example, the shift
    // title followed by " · Edited".
    val badge = if (shift.edited) " · Edited" else ""
    // The detail puts the span on its first line and the assignee on its second.
    OutlinedShiftButton(
        shiftTitle(shift.shift) + badge,
        "${formatSpan(shift.shift.start, shift.shift.end)}\n$who",
        onClick,
    )
}

/** A bordered, tappable shift row — the shape of BigButton but outlined. */
@Composable
private fun OutlinedShiftButton(
    title: String,
    detail: String,
    onClick: () -> Unit,
) {
    // Fills the card's width with a small top gap, so rows stay separated inside the card's 8 dp
    // spacing.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
    ) {
        // Top-aligned so the title sits above the two-line detail and is not centred.
        Column(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, fontSize = 16.sp)
        }
    }
}
