/*
 * Turns roster times, dates, shift keys and a RosterConfig into Australian-English display text.
 * Every formatter uses the shared en-AU locale. Any time output passes through clock so AM/PM
 * markers come out lowercase. shiftKeyLabel reads keys of the form prefix:ISO-date. plainEnglish
 * stitches the formatted config values into one summary paragraph.
 */
package au.belrirex.app.ui

import au.belrirex.app.domain.CoverageShift
import au.belrirex.app.domain.RosterConfig
import au.belrirex.app.domain.ShiftKind
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Shared by all patterns and day names so output follows Australian conventions.
 */
private val australian: Locale = Locale.forLanguageTag("en-AU")

/**
 * For example, 17:00 formats to "5:00" plus the marker, which clock lowercases to "pm".
 */
fun formatTime(time: LocalTime): String = clock(time.format(DateTimeFormatter.ofPattern("h:mm a", australian)))
fun formatDay(date: LocalDate): String = date.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", australian))
fun shiftKeyLabel(key: String): String {
    // A key without a colon yields an empty date. Text that does not parse as an ISO date is shown
    // unchanged rather than failing.
    val date = key.substringAfter(':', "").let { text ->
        runCatching { LocalDate.parse(text) }.getOrNull()?.let(::formatDay) ?: text
    }
    // Keys with any other prefix are returned whole and the parsed date is ignored.
    return when {
        key.startsWith("night:") -> "Night of $date"
        key.startsWith("weekend:") -> "Weekend starting $date"
        else -> key
    }
}
fun formatWhen(at: ZonedDateTime): String =
    clock(at.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy, h:mm a", australian)))
fun formatSpan(start: ZonedDateTime, end: ZonedDateTime): String {
    val pattern = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", australian)
    // Both ends use the short day and month pattern, joined by an en dash.
    return "${clock(start.format(pattern))} – ${clock(end.format(pattern))}"
}
fun dayName(day: DayOfWeek): String = day.getDisplayName(TextStyle.FULL, australian)
fun shiftTitle(shift: CoverageShift): String =
    if (shift.kind == ShiftKind.WEEKEND) "Weekend" else "${dayName(shift.start.dayOfWeek)} night"

fun plainEnglish(config: RosterConfig): String {
    val handover = "${dayName(config.handoverDay)} ${formatTime(config.handoverTime)}"
    val night = "${formatTime(config.nightStart)} to ${formatTime(config.nightEnd)}"
    // continuousWeekend picks either one unbroken weekend span or the weekday night window applied
    // to every night.
    val weekend = if (config.continuousWeekend) {
        "The weekend stays on from ${dayName(config.weekendStartDay)} ${formatTime(config.weekendStartTime)} until ${dayName(config.weekendEndDay)} ${formatTime(config.weekendEndTime)}, including Saturday and Sunday daytime."
    } else {
        "Every night, including the weekend, uses $night. Daytime stays off."
    }
    return "Each person's week starts $handover. The last night of the week ends at ${formatTime(config.nightEnd)} on the next ${dayName(config.handoverDay)}, then the next person starts at the handover. Weekday nights run $night. $weekend Forwarding is off during weekday daytimes. A shift keeps its person until it finishes, even if the week changes overnight."
}

/**
 * Uses the device's current zone, so results follow the phone's time zone setting.
 */
fun deviceNow(): ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())

/**
 * The replacement is case-sensitive, so only uppercase AM and PM change.
 */
private fun clock(value: String) = value.replace("AM", "am").replace("PM", "pm")
