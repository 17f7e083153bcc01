/*
 * Gives each time-of-day setting its own identifier: the handover, plus the start and end of night
 * and weekend periods.
 */
package au.belrirex.app.ui

/** Fields that are edited through a time-of-day picker. */
internal enum class TimeField {
    HANDOVER,
    NIGHT_START,
    NIGHT_END,
    WEEKEND_START,
    WEEKEND_END,
}
