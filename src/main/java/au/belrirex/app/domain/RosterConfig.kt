package au.belrirex.app.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

/**
 * User-supplied inputs that do not change day to day: the cycle, the shift
 * boundaries, the rotation order, and the registered contact pool.
 */
data class RosterConfig(
    /** Length of the rotation in weeks. */
    val cycleLengthWeeks: Int,
    /** Date the rotation cycle starts from. */
    val cycleStartDate: LocalDate,
    val handoverDay: DayOfWeek,
    val handoverTime: LocalTime,
    val nightStart: LocalTime,
    val nightEnd: LocalTime,
    /**
     * Whether the weekend is one unbroken period from [weekendStartDay] at
     * [weekendStartTime] to [weekendEndDay] at [weekendEndTime].
     */
    val continuousWeekend: Boolean,
    val weekendStartDay: DayOfWeek,
    val weekendStartTime: LocalTime,
    val weekendEndDay: DayOfWeek,
    val weekendEndTime: LocalTime,
    /** External contacts. */
    val contacts: List<Contact>,
    /** One contact ID per cycle week, in the order weeks are assigned. */
    val weekAssignees: List<String>,
    /** The personal number that receives forwarded calls. */
    val personalNumber: String = "",
    /** Fall back to forwarding to [personalNumber] when there is no active contact. */
    val personalFallbackEnabled: Boolean = true,
    /** Whether SMS forwarding is enabled. */
    val smsForwardingEnabled: Boolean = true,
)
