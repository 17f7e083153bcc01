/*
 * Drives the app's whole Compose UI from one composable that picks a screen, loads the saved
 * roster state and wires each screen's callbacks to the controller. Each composition re-reads the
 * stored state, the permission and system grants and the checklist flag, then routes to the
 * checklist, settings, SMS log, roster or home screen. Edits on any screen go through the
 * controller and then bump a local counter, which forces a recomposition that reloads the stored
 * state. Helper functions at the end build the checklist rows and the system settings intents
 * behind each permission action.
 */
package au.belrirex.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import au.belrirex.app.domain.Contact
import au.belrirex.app.domain.RosterCalculator
import au.belrirex.app.domain.RosterEdits
import au.belrirex.app.domain.RosterOverrides
import au.belrirex.app.domain.WeekOutlook
import au.belrirex.app.forward.RosterController
import au.belrirex.app.forward.listSimOptions
import au.belrirex.app.sms.SmsLogStore
import au.belrirex.app.ui.BelriRexTheme
import au.belrirex.app.ui.CheckRow
import au.belrirex.app.ui.ChecklistScreen
import au.belrirex.app.ui.HomeScreen
import au.belrirex.app.ui.RosterScreen
import au.belrirex.app.ui.SettingsScreen
import au.belrirex.app.ui.SmsLogScreen
import au.belrirex.app.ui.deviceNow
import au.belrirex.app.ui.formatWhen
import au.belrirex.app.ui.summarize
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The start: shows [RosterApp], and reads the grants again each time the app comes back. */
class MainActivity : ComponentActivity() {
    private var tick by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = RosterController(this)
        setContent { BelriRexTheme { RosterApp(controller, tick) } }
    }

    override fun onResume() {
        super.onResume()
        tick += 1
    }
}

@Composable
fun RosterApp(controller: RosterController, tick: Int) {
    val context = LocalContext.current
    // Only ever incremented, by save and edit callbacks, so each change re-triggers composition
    // and with it a fresh load below.
    var reloads by remember { mutableIntStateOf(0) }
    // Reading reloads and tick here makes the stored state load again whenever either changes.
    val stored = if (reloads + tick >= 0) controller.load() else null

    // Chosen once when first composed: home if something is saved, else settings; later changes
    // happen only through the callbacks.
    var screen by remember { mutableStateOf(if (controller.load() != null) Screen.HOME else Screen.SETTINGS) }
    // Passed to the settings screen as session and bumped whenever the form is reset from
    // saved data, so each edit session gets a new revision number.
    var formRevision by remember { mutableIntStateOf(0) }
    // Seeded once from the saved config, or a default built from today's date, and only replaced
    // when "edit settings" is tapped on home.
    var form by remember {
        val existing = controller.load()
        mutableStateOf(existing?.config ?: RosterCalculator.defaultConfig(LocalDate.now()))
    }
    // Roster horizon in weeks: starts at 16 and grows by 8 per "load more" up to 52, e.g. 16, 24,
    // 32, 40, 48, then 48 + 8 = 56 is capped to 52 and loading stops.
    var weeksShown by remember { mutableIntStateOf(16) }

    // All five launchers ignore their results; a grant shows up only when the checks below run
    // again on a later composition.
    val callsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val postNotificationsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val readPhoneStateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val messagingLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    val contactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // These grant checks are read each composition and not remembered, so they stay current
    // whenever the UI recomposes.
    val hasCalls = ContextCompat.checkSelfPermission(
        context, Manifest.permission.CALL_PHONE
    ) == PackageManager.PERMISSION_GRANTED
    // Before Android 13 posting notifications needs no runtime grant, so it counts as granted.
    val hasPostNotifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    val batteryExempt = batteryExempt(context)
    val exactAlarms = exactAlarmsAllowed(context)
    val fullScreen = fullScreenAllowed(context)
    val simOptions = listSimOptions(context)

    // Remembered so one AppFlags instance serves this composition, while its checklist flag is
    // re-read each time.
    val flags = remember { AppFlags(context) }
    val checklistDone = flags.checklistDone()

    // The checklist and SMS log stay shown once opened. Otherwise an unfinished checklist
    // comes first, then settings while nothing is saved, then the chosen screen.
    val shown = if (screen != Screen.CHECKLIST && screen != Screen.SMS_LOG) {
        // Order matters: with the checklist unfinished and nothing saved the user sees the
        // checklist first, and settings only once the checklist is done.
        when {
            !checklistDone -> Screen.CHECKLIST
            stored == null -> Screen.SETTINGS
            else -> screen
        }
    } else screen

    when (shown) {
        // The checklist rows are rebuilt each composition, so their done marks follow the current
        // grants.
        Screen.CHECKLIST -> ChecklistScreen(
            items = checklistItems(
                context = context,
                hasCalls = hasCalls, hasPostNotifications = hasPostNotifications,
                batteryExempt = batteryExempt, exactAlarms = exactAlarms,
                onAllowCalls = { callsLauncher.launch(Manifest.permission.CALL_PHONE) },
                onAllowMessaging = {
                    messagingLauncher.launch(
                        arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS)
                    )
                },
                onAllowNotifications = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Only reachable on Android 13 and up, where this permission exists at
                        // runtime.
                        postNotificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
                onAllowContacts = { contactsLauncher.launch(Manifest.permission.READ_CONTACTS) },
            ),
            onContinue = {
                flags.setChecklistDone()
                reloads += 1  // recompute the screen off the updated flag
                screen = if (controller.load() != null) Screen.HOME else Screen.SETTINGS
            },
            // back is offered once something is saved or the checklist was finished before
            onBack = if (stored != null || checklistDone) {
                { screen = Screen.HOME }
            } else null,
        )

        // firstRun and onBack both follow whether anything is saved, so a first setup has no back
        // action and must be saved to leave.
        Screen.SETTINGS -> SettingsScreen(
            session = formRevision,
            seed = form,
            overrides = stored?.overrides ?: RosterOverrides(),
            simOptions = simOptions,
            selectedSim = stored?.sim,
            firstRun = stored == null,
            needsCallPermission = !hasCalls,
            onAllowCalls = { callsLauncher.launch(Manifest.permission.CALL_PHONE) },
            onAllowPhoneState = { readPhoneStateLauncher.launch(Manifest.permission.READ_PHONE_STATE) },
            batteryExempt = batteryExempt,
            onBatteryExemption = { context.startActivity(batteryIntent(context)) },
            onAppSettings = { context.startActivity(appSettingsIntent(context)) },
            onSave = { config, sim ->
                controller.saveConfig(config, sim)
                reloads += 1
                screen = Screen.HOME
            },
            onResetOverride = { overrides ->
                controller.saveOverrides(overrides)
                reloads += 1
            },
            onBack = if (stored != null) {
                { screen = Screen.HOME }
            } else null,
        )

        // Each line joins the entry's status and local time, then the sender on a second line.
        Screen.SMS_LOG -> {
            // Read straight from the SMS log store; needs no saved settings.
            val lines = SmsLogStore(context).recent().map { entry ->
                val whenText = formatWhen(
                    Instant.ofEpochMilli(entry.atEpochMillis).atZone(ZoneId.systemDefault())
                )
                "${entry.status} · $whenText\nFrom ${entry.sender}"
            }
            // Leaving the log always goes home; if nothing is saved the routing above then shows
            // the checklist or settings instead.
            SmsLogScreen(lines = lines, onBack = { screen = Screen.HOME })
        }

        // Shown only when the routing above found stored state, so the null branch here is a guard
        // that sends the user to settings.
        Screen.ROSTER -> {
            if (stored == null) {
                screen = Screen.SETTINGS
            } else {
                // Recomputed every composition from the saved config and overrides at the current
                // device time, covering weeksShown weeks.
                val weeks = RosterCalculator.weeksAhead(
                    stored.config, stored.overrides, deviceNow(), weeksShown
                )
                // Every edit below saves new overrides and bumps reloads, so the stored state is
                // reloaded and the weeks recomputed with the edit applied.
                RosterScreen(
                    weeks = weeks,
                    contacts = stored.config.contacts,
                    onAssignWeek = { week, contact ->
                        controller.saveOverrides(assignWeek(stored.overrides, week, contact))
                        reloads += 1
                    },
                    onAssignShift = { shift, contact ->
                        val updated = RosterEdits.assignShift(
                            stored.overrides, shift.shift.key, contact.id
                        )
                        controller.saveOverrides(updated)
                        reloads += 1
                    },
                    onResetWeek = { week ->
                        controller.saveOverrides(resetWeek(stored.overrides, week))
                        reloads += 1
                    },
                    onResetShift = { shift ->
                        controller.saveOverrides(
                            RosterEdits.resetShift(stored.overrides, shift.shift.key)
                        )
                        reloads += 1
                    },
                    onShowMore = { weeksShown = (weeksShown + 8).coerceAtMost(52) },
                    canShowMore = weeksShown < 52,
                    onBack = { screen = Screen.HOME },
                )
            }
        }

        // Like the roster, home is only routed to with stored state present, so the early return
        // only guards the null case.
        Screen.HOME -> {
            if (stored == null) return
            // Built from config, overrides, the manual state and the last attempt at the device's
            // current time.
            val summary = summarize(
                stored.config, stored.overrides, stored.manual, stored.lastAttempt, deviceNow()
            )
            // Exact-alarm and full-screen actions are guarded: the first is wrapped in runCatching
            // in case no settings page handles the intent, and the second does nothing below
            // Android 14, where fullScreenIntent returns null.
            HomeScreen(
                summary = summary,
                needsCallPermission = !hasCalls,
                needsNotifications = !hasPostNotifications,
                batteryExempt = batteryExempt,
                exactAlarms = exactAlarms,
                fullScreenAlerts = fullScreen,
                onAllowCalls = {
                    callsLauncher.launch(Manifest.permission.CALL_PHONE)
                },
                onAllowNotifications = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Only launched on Android 13 and up, matching how hasPostNotifications is
                        // computed above.
                        postNotificationsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
                onBatteryExemption = { context.startActivity(batteryIntent(context)) },
                onAppSettings = { context.startActivity(appSettingsIntent(context)) },
                onExactAlarms = { runCatching { context.startActivity(exactAlarmIntent(context)) } },
                onFullScreen = {
                    fullScreenIntent(context)?.let { context.startActivity(it) }
                },
                onForward = { contact: Contact ->
                    controller.forwardNow(contact.number, contact.name)
                    reloads += 1
                },
                onStop = {
                    controller.stopNow()
                    reloads += 1
                },
                onCheckStatus = { controller.checkStatus() },
                onOpenRoster = { screen = Screen.ROSTER },
                onOpenSettings = {
                    val current = controller.load()
                    form = current?.config ?: RosterCalculator.defaultConfig(LocalDate.now())
                    formRevision += 1
                    screen = Screen.SETTINGS
                },
                onRetry = { controller.retry() },
                onOpenChecklist = { screen = Screen.CHECKLIST },
                onOpenSmsLog = { screen = Screen.SMS_LOG },
            )
        }
    }
}

/** Assigns every shift in [week] to [contact] as a manual edit. */
private fun assignWeek(overrides: RosterOverrides, week: WeekOutlook, contact: Contact): RosterOverrides {
    // The week's start time reduced to a date is used as its key day; the shift keys are collected
    // into a set so duplicates collapse.
    val weekStart = week.starts.toLocalDate()
    val keys = week.shifts.map { it.shift.key }.toSet()
    return RosterEdits.assignWeek(overrides, weekStart, contact.id, keys)
}

/** Clears the manual edits for every shift in [week]. */
private fun resetWeek(overrides: RosterOverrides, week: WeekOutlook): RosterOverrides {
    // Same day and key set as assignWeek, so a reset clears exactly what an assignment of this
    // week would cover.
    val weekStart = week.starts.toLocalDate()
    val keys = week.shifts.map { it.shift.key }.toSet()
    return RosterEdits.resetWeek(overrides, weekStart, keys)
}

/** The setup items, wired to the real checks and the actions that grant them. */
private fun checklistItems(
    context: Context,
    hasCalls: Boolean,
    hasPostNotifications: Boolean,
    batteryExempt: Boolean,
    exactAlarms: Boolean,
    onAllowCalls: () -> Unit,
    onAllowMessaging: () -> Unit,
    onAllowNotifications: () -> Unit,
    onAllowContacts: () -> Unit,
): List<CheckRow> {
    // Checks any permission: the messaging pair and contacts.
    val isGranted = fun(perm: String) =
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    // Messaging counts as done only when both receiving and sending texts are granted.
    val hasMessaging = isGranted(Manifest.permission.RECEIVE_SMS) &&
        isGranted(Manifest.permission.SEND_SMS)
    val hasContacts = isGranted(Manifest.permission.READ_CONTACTS)
    // Appear on top is a special access grant, not a runtime permission, so it is read from
    // Settings rather than requested.
    val hasOverlay = Settings.canDrawOverlays(context)

    // Rows appear in this order; contacts come last as the only optional item, and each row's done
    // mark comes from the checks passed in or made above.
    return listOf(
        CheckRow(
            title = "Phone",
            detail = "Needed to send the Optus forwarding codes.",
            granted = hasCalls,
            button = "Allow phone calls",
            onClick = onAllowCalls,
        ),
        CheckRow(
            title = "Text messages",
            detail = "Needed to forward every text to your personal phone.",
            granted = hasMessaging,
            button = "Allow text messages",
            onClick = onAllowMessaging,
        ),
        CheckRow(
            title = "Notifications",
            detail = "So you can see when forwarding changes, and retry if it fails.",
            granted = hasPostNotifications,
            button = "Allow notifications",
            onClick = onAllowNotifications,
        ),
        CheckRow(
            title = "Exact alarms",
            detail = "So the 5:00 pm and 6:00 am changes happen on time.",
            granted = exactAlarms,
            button = "Allow alarms",
            onClick = { runCatching { context.startActivity(exactAlarmIntent(context)) } },
        ),
        CheckRow(
            title = "Battery unrestricted",
            detail = "Stops Samsung putting the app to sleep. Also add it to Never sleeping apps.",
            granted = batteryExempt,
            button = "Allow battery exemption",
            onClick = { context.startActivity(batteryIntent(context)) },
        ),
        CheckRow(
            title = "Appear on top",
            detail = "Lets the phone open the forwarding code when the screen is off.",
            granted = hasOverlay,
            button = "Allow appear on top",
            onClick = { context.startActivity(overlayIntent(context)) },
        ),
        CheckRow(
            title = "Contacts",
            detail = "Optional. Adds the sender's name on forwarded texts.",
            granted = hasContacts,
            button = "Allow contacts",
            onClick = onAllowContacts,
        ),
    )
}

/** Opens this app's "appear on top" page in Settings. */
private fun overlayIntent(context: Context): Intent =
    Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}"),
    )

/**
 * With no PowerManager available the app is treated as exempt so no battery prompt is shown.
 */
private fun batteryExempt(context: Context): Boolean {
    val power = context.getSystemService(PowerManager::class.java) ?: return true
    return power.isIgnoringBatteryOptimizations(context.packageName)
}

/** Android 12+ alarm grant; before that alarms are always allowed. */
private fun exactAlarmsAllowed(context: Context): Boolean {
    // A missing AlarmManager is treated as allowing exact alarms.
    val alarms = context.getSystemService(AlarmManager::class.java) ?: return true
    // The runtime grant exists from Android 12 on; earlier versions always allow exact alarms.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) alarms.canScheduleExactAlarms() else true
}

/** Android 14+ full-screen-intent grant; before that it's granted by default. */
private fun fullScreenAllowed(context: Context): Boolean {
    // The full-screen grant only exists from Android 14 on, so older versions report it as
    // allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val manager = context.getSystemService(NotificationManager::class.java) ?: return true
    return manager.canUseFullScreenIntent()
}

/**
 * This settings action asks directly about this package, so the package URI must be set as the
 * intent data.
 */
private fun batteryIntent(context: Context): Intent =
    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
        data = Uri.parse("package:${context.packageName}")
    }

/**
 * Opens this app's system details page, where the user can change any permission by hand.
 */
private fun appSettingsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${context.packageName}")
    }

/**
 * Action given as a string, with the package URI, to open this app's exact-alarm page; callers
 * wrap the launch in runCatching.
 */
private fun exactAlarmIntent(context: Context): Intent =
    Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM").apply {
        data = Uri.parse("package:${context.packageName}")
    }

/**
 * Returns null below Android 14, where no such settings page exists, and callers then start
 * nothing.
 */
private fun fullScreenIntent(context: Context): Intent? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
    return Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT").apply {
        data = Uri.parse("package:${context.packageName}")
    }
}
