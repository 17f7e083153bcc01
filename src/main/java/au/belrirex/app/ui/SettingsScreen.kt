/*
 * Renders the roster settings form. Every control edits a local draft of a RosterConfig and a SIM
 * choice, and nothing leaves the screen until Save passes both to onSave after checking the phone
 * numbers with PhoneNumbers.isPlausible. Each edit replaces draft with a modified copy and clears
 * problem. Buttons only record which value is being edited in one of the editing state values. The
 * dialogs drawn after the Column then write the chosen value back into draft and clear that state.
 * Override resets and the permission and battery actions skip the draft and go straight to the
 * caller's callbacks.
 */
package au.belrirex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import au.belrirex.app.domain.Contact
import au.belrirex.app.domain.PhoneNumbers
import au.belrirex.app.domain.RosterCalculator
import au.belrirex.app.domain.RosterConfig
import au.belrirex.app.domain.RosterOverrides
import au.belrirex.app.domain.SimChoice
import au.belrirex.app.forward.SimOption

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID

/**
 * All parameters are inputs. session decides when the draft restarts from seed and selectedSim.
 * firstRun changes only the heading and the save label. A null onBack hides the Back button.
 */
@Composable
fun SettingsScreen(
    session: Int,
    seed: RosterConfig,
    overrides: RosterOverrides,
    simOptions: List<SimOption>,
    selectedSim: SimChoice?,
    firstRun: Boolean,
    needsCallPermission: Boolean,
    onAllowCalls: () -> Unit,
    onAllowPhoneState: () -> Unit,
    batteryExempt: Boolean,
    onBatteryExemption: () -> Unit,
    onAppSettings: () -> Unit,
    onSave: (RosterConfig, SimChoice?) -> Unit,
    onResetOverride: (RosterOverrides) -> Unit,
    onBack: (() -> Unit)?
) {
    // A new session starts a fresh draft from the seed.
    var draft by remember(session) { mutableStateOf(seed) }
    // The SIM choice restarts with the same session key, so a SIM picked but not yet saved is
    // dropped when session changes.
    var draftSim by remember(session) { mutableStateOf(selectedSim) }
    // These remember calls have no key, so dialog and error state is kept across a session change.
    // editingTime holds which of the five time fields the open TimeDialog writes; null means no
    // dialog.
    var editingTime by remember { mutableStateOf<TimeField?>(null) }
    var editingDay by remember { mutableStateOf<DayField?>(null) }
    var editingDate by remember { mutableStateOf(false) }
    var editingWeek by remember { mutableStateOf<Int?>(null) }
    // problem holds the message from the last failed save. Every edit sets it back to null, so a
    // message does not outlive the change that may have fixed it.
    var problem by remember { mutableStateOf<String?>(null) }

    // imePadding keeps focused fields clear of the on-screen keyboard, and verticalScroll lets the
    // long form scroll within the padded area.
    Column(
        modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(if (firstRun) "Set up your roster" else "Settings", style = MaterialTheme.typography.headlineMedium)

        // The summary is built from draft rather than seed, so it follows each unsaved edit.
        Text(
            plainEnglish(draft),
            style = MaterialTheme.typography.bodyLarge
        )

        SectionCard(
            "My personal number",
            "The mobile you carry. When nobody else is on call, including " +
                "your own weeks and weekday daytimes, calls go here instead " +
                "of turning forwarding off. Texts, when forwarding is on, " +
                "always come to this number."
        ) {
            // A blank number is not marked as an error. Only a non-blank value that isPlausible
            // rejects sets the error state and the supporting text.
            val invalid = draft.personalNumber.isNotBlank() &&
                !PhoneNumbers.isPlausible(draft.personalNumber)
            OutlinedTextField(
                value = draft.personalNumber,
                onValueChange = { value -> draft = draft.copy(personalNumber = value); problem = null },
                label = { Text("Your mobile number, like 0412 345 678") },
                isError = invalid,
                supportingText = if (invalid) {
                    { Text("Enter a normal mobile number with 10 digits.") }
                } else null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                textStyle = TextStyle(fontSize = 18.sp)
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                Text(
                    "Use my phone when nobody else is on call",
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp
                )
                // The switch changes only draft; the flag takes effect when Save hands the draft
                // to onSave.
                Switch(
                    checked = draft.personalFallbackEnabled,
                    onCheckedChange = { value -> draft = draft.copy(personalFallbackEnabled = value); problem = null }
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                Text(
                    "Forward every text to my phone",
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp
                )
                Switch(
                    checked = draft.smsForwardingEnabled,
                    onCheckedChange = { value -> draft = draft.copy(smsForwardingEnabled = value); problem = null }
                )
            }
        }

        // The card appears only while the caller reports the call permission as missing, and the
        // tap is passed to onAllowCalls unchanged.
        if (needsCallPermission) {
            SectionCard(
                "Allow phone calls",
                "This lets the app send Optus the forwarding codes for you. " +
                    "They are not phone calls, and you are not charged."
            ) {
                BigButton("Allow phone calls", onClick = onAllowCalls, modifier = Modifier.padding(top = 12.dp))
            }
        }

        SectionCard("When the week changes", "The handover starts the next person's week.") {
            // These buttons set only which field the dialog edits; the value itself changes in the
            // DayDialog and TimeDialog handlers below.
            BigButton(
                "Day: ${dayName(draft.handoverDay)}",
                { editingDay = DayField.HANDOVER },
                modifier = Modifier.padding(top = 12.dp)
            )
            BigButton(
                "Time: ${formatTime(draft.handoverTime)}",
                { editingTime = TimeField.HANDOVER },
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        SectionCard("Weekday nights", "Monday to Thursday, unless a night is inside the weekend block.") {
            BigButton(
                "Starts ${formatTime(draft.nightStart)}",
                { editingTime = TimeField.NIGHT_START },
                modifier = Modifier.padding(top = 12.dp)
            )
            BigButton(
                "Ends ${formatTime(draft.nightEnd)}",
                { editingTime = TimeField.NIGHT_END },
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        SectionCard("Weekend", "Turn this on to keep forwarding on through Saturday and Sunday daytime.") {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                Text(
                    "Continuous weekend",
                    modifier = Modifier.weight(1f),
                    fontSize = 18.sp
                )
                Switch(
                    checked = draft.continuousWeekend,
                    onCheckedChange = { value ->
                        draft = draft.copy(continuousWeekend = value)
                        problem = null
                    }
                )
            }
            // When the switch is off the weekend buttons are hidden, but the weekend days and
            // times stay in draft and are saved as they are.
            if (draft.continuousWeekend) {
                BigButton(
                    "From ${dayName(draft.weekendStartDay)}",
                    { editingDay = DayField.WEEKEND_START },
                    modifier = Modifier.padding(top = 8.dp)
                )
                BigButton(formatTime(draft.weekendStartTime), { editingTime = TimeField.WEEKEND_START })
                BigButton("Until ${dayName(draft.weekendEndDay)}", { editingDay = DayField.WEEKEND_END })
                BigButton(formatTime(draft.weekendEndTime), { editingTime = TimeField.WEEKEND_END })
            }
        }

        SectionCard("The cycle", "Week 1 is usually you. Then it repeats.") {
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons pass the current length plus or minus one to
                // RosterCalculator.withCycleLength and keep the config it returns. For example, 3
                // weeks becomes a request for 2 or 4, and any change to weekAssignees comes from
                // that call.
                BigButton(
                    "−",
                    { draft = RosterCalculator.withCycleLength(draft, draft.cycleLengthWeeks - 1); problem = null },
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "${draft.cycleLengthWeeks} weeks",
                    modifier = Modifier.padding(horizontal = 12.dp).alignByBaseline(),
                    fontSize = 22.sp
                )
                BigButton(
                    "+",
                    { draft = RosterCalculator.withCycleLength(draft, draft.cycleLengthWeeks + 1); problem = null },
                    modifier = Modifier.weight(1f)
                )
            }

            // Joins the start date, passed through alignToHandover with the current handover day,
            // to the handover time in the device zone. The label therefore shows the same date
            // that Save will store.
            val firstWeek = ZonedDateTime.of(
                RosterCalculator.alignToHandover(draft.cycleStartDate, draft.handoverDay),
                draft.handoverTime,
                ZoneId.systemDefault()
            )
            Text(
                "Week 1 starts ${formatWhen(firstWeek)}.",
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 18.sp
            )
            BigButton("Change start date", { editingDate = true })

            // One row per entry in weekAssignees. index is zero-based, is shown as index + 1, and
            // is the value editingWeek keeps for the dialog.
            draft.weekAssignees.forEachIndexed { index, id ->
                Text(
                    "Week ${index + 1}",
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 18.sp
                )
                // The label looks the id up in draft, so a renamed person shows the new name here
                // at once.
                BigButton(RosterCalculator.contact(draft, id).name, { editingWeek = index })
            }
        }

        SectionCard("People", "Leave a number blank and calls stay on this phone. Use the mobile number you would dial, for example 0412 345 678.") {
            // Name and number edits match contacts by id, not by position, so changing one field
            // never alters another person's entry.
            draft.contacts.forEach { contact ->
                OutlinedTextField(
                    value = contact.name,
                    onValueChange = { value ->
                        draft = draft.copy(contacts = draft.contacts.map {
                            if (it.id == contact.id) it.copy(name = value) else it
                        })
                        problem = null
                    },
                    label = { Text("Person name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    textStyle = TextStyle(fontSize = 18.sp)
                )
                // The contact with id "me" gets only a name field and no Remove button, so weeks
                // reassigned on removal always point to a contact that still exists.
                if (contact.id != RosterCalculator.ME_ID) {
                    val invalidNumber = contact.number.isNotBlank() &&
                        !PhoneNumbers.isPlausible(contact.number)
                    OutlinedTextField(
                        value = contact.number,
                        onValueChange = { value ->
                            draft = draft.copy(contacts = draft.contacts.map {
                                if (it.id == contact.id) it.copy(number = value) else it
                            })
                            problem = null
                        },
                        label = { Text("Mobile for calls and texts") },
                        isError = invalidNumber,
                        supportingText = if (invalidNumber) {
                            { Text("Enter a normal mobile number with 10 digits, like 0412 345 678.") }
                        } else null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(fontSize = 18.sp)
                    )
                    // Removing the contact and rewriting weekAssignees in one copy means no week
                    // is left holding the removed id. For example, [me, person-ab12cd34, me]
                    // becomes [me, me, me].
                    TextButton(onClick = {
                        // Weeks of the removed person go back to this phone.
                        draft = draft.copy(
                            contacts = draft.contacts.filterNot { it.id == contact.id },
                            weekAssignees = draft.weekAssignees
                                .map { if (it == contact.id) RosterCalculator.ME_ID else it }
                        )
                        problem = null
                    }) {
                        Text(
                            "Remove ${contact.name.ifBlank { "person" }}",
                            fontSize = 16.sp
                        )
                    }
                } else {
                    Text(
                        "This person keeps calls on this phone.",
                        fontSize = 16.sp
                    )
                }
            }
            BigButton(
                "Add a person",
                {
                    // The id is "person-" plus the first eight characters of a random UUID string.
                    // The blank number means calls for this person stay on this phone, as the card
                    // explains.
                    val id = "person-${UUID.randomUUID().toString().take(8)}"
                    draft = draft.copy(contacts = draft.contacts + Contact(id, "New person", ""))
                    problem = null
                },
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // The SIM list appears only with more than one option. Otherwise the card offers
        // onAllowPhoneState so the caller can fetch the options.
        if (simOptions.size > 1) {
            SectionCard("Which SIM", "Choose the Optus SIM if you have more than one.") {
                simOptions.forEach { option ->
                    val selected = option.choice?.accountId == draftSim?.accountId &&
                        option.choice?.componentClass == draftSim?.componentClass
                    // A match needs both accountId and componentClass. When option.choice and
                    // draftSim are both null, the condition also marks the option as selected.
                    // Tapping sets only draftSim, which reaches onSave with the draft.
                    BigButton(
                        option.label + if (selected || (option.choice == null && draftSim == null)) " · selected" else "",
                        { draftSim = option.choice },
                        modifier = Modifier.padding(top = 8.dp),
                        filled = selected || (option.choice == null && draftSim == null)
                    )
                }
            }
        } else {
            SectionCard(
                "SIM",
                "The phone's usual SIM will send the codes. If you have two SIMs, allow phone access and you can choose the Optus one."
            ) {
                BigButton("Allow SIM choice", onAllowPhoneState, modifier = Modifier.padding(top = 12.dp))
            }
        }

        // Shown only when some week or shift override exists. Each Reset sends a new
        // RosterOverrides to onResetOverride immediately, without waiting for Save and without
        // touching draft.
        if (overrides.weeks.isNotEmpty() || overrides.shifts.isNotEmpty()) {
            SectionCard(
                "Edits on the roster",
                "These replace the repeating cycle. Reset them here, or on the roster."
            ) {
                // Sorting by key keeps the list in a stable order across recompositions; names are
                // looked up in draft, so they match unsaved renames.
                overrides.weeks.entries.sortedBy { it.key }.forEach { (day, id) ->
                    Text(
                        "Week of ${formatDay(day)} · ${RosterCalculator.contact(draft, id).name}",
                        modifier = Modifier.padding(top = 8.dp),
                        fontSize = 16.sp
                    )
                    // Subtracting the key from the map drops only this week override and keeps
                    // every other entry.
                    TextButton(onClick = {
                        onResetOverride(overrides.copy(weeks = overrides.weeks - day))
                    }) {
                        Text("Reset")
                    }
                }
                // Shift overrides follow the same pattern as weeks, with the key turned into a
                // label by shiftKeyLabel.
                overrides.shifts.entries.sortedBy { it.key }.forEach { (key, id) ->
                    Text(
                        "${shiftKeyLabel(key)} · ${RosterCalculator.contact(draft, id).name}",
                        fontSize = 16.sp
                    )
                    TextButton(onClick = {
                        onResetOverride(overrides.copy(shifts = overrides.shifts - key))
                    }) {
                        Text("Reset")
                    }
                }
                // Sends a freshly constructed RosterOverrides in place of the current one,
                // replacing all edits in one call.
                BigButton("Reset all edits", { onResetOverride(RosterOverrides()) })
            }
        }

        // Battery state and both callbacks are passed through unchanged, and the guidance does not
        // read or change draft.
        BatteryGuidance(batteryExempt, onBatteryExemption, onAppSettings)

        // The error appears just above the save button, where the user taps next.
        problem?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 18.sp)
        }
        BigButton(
            if (firstRun) "Save and start" else "Save settings",
            {
                // Contacts are checked first, and the first one with a non-blank number that
                // isPlausible rejects is named. The personal number is checked only after that, so
                // one message shows at a time and onSave is not called.
                val bad = draft.contacts.firstOrNull {
                    it.number.isNotBlank() &&
                        !PhoneNumbers.isPlausible(it.number)
                }
                if (bad != null) {
                    problem = "Check the phone number for ${bad.name.ifBlank { "a person" }}."
                } else if (draft.personalNumber.isNotBlank() &&
                    !PhoneNumbers.isPlausible(draft.personalNumber)
                ) {
                    problem = "Check your personal mobile number."
                } else {
                    // The saved copy runs the start date through alignToHandover once more and
                    // replaces blank names with "Unnamed". draft itself keeps its blank names, so
                    // the fields on screen stay empty.
                    onSave(
                        draft.copy(
                            cycleStartDate = RosterCalculator.alignToHandover(draft.cycleStartDate, draft.handoverDay),
                            contacts = draft.contacts.map {
                                it.copy(name = it.name.ifBlank { "Unnamed" })
                            }
                        ),
                        draftSim
                    )
                }
            }
        )
        // The Back button exists only when the caller supplies onBack.
        if (onBack != null) {
            BigButton("Back", onBack, modifier = Modifier.padding(bottom = 24.dp))
        }
    }

    // The current value is chosen with the same field that the save branch writes, so the dialog
    // opens on the value it will replace.
    editingTime?.let { field ->
        val current = when (field) {
            TimeField.HANDOVER -> draft.handoverTime
            TimeField.NIGHT_START -> draft.nightStart
            TimeField.NIGHT_END -> draft.nightEnd
            TimeField.WEEKEND_START -> draft.weekendStartTime
            TimeField.WEEKEND_END -> draft.weekendEndTime
        }
        // Dismissing only clears editingTime and leaves draft unchanged. Saving writes one field,
        // clears problem and closes the dialog.
        TimeDialog(
            current = current,
            onDismiss = { editingTime = null },
            onSave = { value ->
                draft = when (field) {
                    TimeField.HANDOVER -> draft.copy(handoverTime = value)
                    TimeField.NIGHT_START -> draft.copy(nightStart = value)
                    TimeField.NIGHT_END -> draft.copy(nightEnd = value)
                    TimeField.WEEKEND_START -> draft.copy(weekendStartTime = value)
                    TimeField.WEEKEND_END -> draft.copy(weekendEndTime = value)
                }
                problem = null
                editingTime = null
            }
        )
    }

    editingDay?.let { field ->
        DayDialog(
            onDismiss = { editingDay = null },
            onSave = { value ->
                draft = when (field) {
                    // Changing the handover day also realigns the cycle start date with the new
                    // day in the same copy, so the start date is never left aligned to an old
                    // handover day.
                    DayField.HANDOVER -> draft.copy(
                        handoverDay = value,
                        cycleStartDate = RosterCalculator.alignToHandover(draft.cycleStartDate, value)
                    )
                    // Weekend start and end days are stored exactly as picked, with no alignment
                    // or ordering check here.
                    DayField.WEEKEND_START -> draft.copy(weekendStartDay = value)
                    DayField.WEEKEND_END -> draft.copy(weekendEndDay = value)
                }
                problem = null
                editingDay = null
            }
        )
    }

    if (editingDate) {
        // The dialog opens on the stored start date. The picked date is passed through
        // alignToHandover before it is stored, so the Week 1 label may show a different date from
        // the one tapped.
        DateDialog(
            initialDate = draft.cycleStartDate,
            onDismiss = { editingDate = false },
            onSave = { value ->
                draft = draft.copy(cycleStartDate = RosterCalculator.alignToHandover(value, draft.handoverDay))
                problem = null
                editingDate = false
            }
        )
    }

    // Choosing a contact writes its id into weekAssignees at this index and closes the dialog. The
    // confirm slot is empty, so the only other way out is Close or dismissing.
    editingWeek?.let { index ->
        AlertDialog(
            onDismissRequest = { editingWeek = null },
            confirmButton = {},
            dismissButton = { TextButton({ editingWeek = null }) { Text("Close") } },
            title = { Text("Week ${index + 1}", fontSize = 24.sp) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    draft.contacts.forEach { contact ->
                        BigButton(
                            contact.name.ifBlank { "Unnamed" },
                            {
                                // toMutableList builds a new list before the write, so the
                                // previous draft's list is not changed and the state sees a new
                                // config.
                                draft = draft.copy(
                                    weekAssignees = draft.weekAssignees.toMutableList().also { it[index] = contact.id }
                                )
                                problem = null
                                editingWeek = null
                            }
                        )
                    }
                }
            }
        )
    }
}
