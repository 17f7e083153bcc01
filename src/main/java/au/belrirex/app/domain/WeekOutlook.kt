package au.belrirex.app.domain

import java.time.ZonedDateTime

/**
 * Everything to show for one calendar week.
 */
data class WeekOutlook(
    val cycleWeek: Int,
    val starts: ZonedDateTime,
    val ends: ZonedDateTime,
    val contact: Contact,
    val weekEdited: Boolean,
    val shifts: List<ShiftOutlook>,
)
