package au.belrirex.app.domain

import java.time.LocalDate

/**
 * Hand-set roster assignments layered over the automatic cycle.
 *
 * Values are [Contact] IDs.
 */
data class RosterOverrides(
    /** Keyed by the start of the week, for the whole cycle week. */
    val weeks: Map<LocalDate, String> = emptyMap(),
    /** Keyed by shift key, for a single shift. */
    val shifts: Map<String, String> = emptyMap(),
)
