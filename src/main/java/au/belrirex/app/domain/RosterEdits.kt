/*
 * Produces edited copies of RosterOverrides for the roster editor and never changes the one passed
 * in, so the caller must keep each returned value. scrub checks every override against the contact
 * IDs in a RosterConfig. The week operations also drop the shift overrides whose keys are in the
 * caller's shiftKeys, so older single-shift edits do not outlast a week-level change.
 */
package au.belrirex.app.domain

import java.time.LocalDate

/**
 * Pure helpers for the manual roster editor: keep hand-set assignments valid
 * against the current contact pool, and apply or clear a single override.
 */
object RosterEdits {

    /**
     * Drop any hand-set assignment that points at a contact no longer in the
     * pool, so the rest of the app only ever sees IDs it can resolve.
     */
    fun scrub(
        config: RosterConfig,
        overrides: RosterOverrides,
    ): RosterOverrides {
        // Collecting the IDs into a set makes each check below a set lookup; with contacts a and
        // b, an override pointing at c is dropped.
        val validIds = config.contacts.map { it.id }.toSet()
        // Only the values are tested, never the keys, so an empty contact pool removes every
        // override.
        return RosterOverrides(
            weeks = overrides.weeks.filterValues { it in validIds },
            shifts = overrides.shifts.filterValues { it in validIds },
        )
    }

    /** Assign [contactId] to [weekStart], clearing shift edits in that week. */
    fun assignWeek(
        overrides: RosterOverrides,
        weekStart: LocalDate,
        contactId: String,
        shiftKeys: Set<String>,
    ): RosterOverrides = overrides.copy(
        weeks = overrides.weeks + (weekStart to contactId),
        shifts = overrides.shifts.filterKeys { it !in shiftKeys },
    )

    /** Assign [contactId] to a single shift. */
    fun assignShift(
        overrides: RosterOverrides,
        shiftKey: String,
        contactId: String,
    ): RosterOverrides = overrides.copy(shifts = overrides.shifts + (shiftKey to contactId))

    /** Clear a hand-set assignment for [weekStart], reverting to the automatic roster. */
    fun resetWeek(
        overrides: RosterOverrides,
        weekStart: LocalDate,
        shiftKeys: Set<String>,
    ): RosterOverrides = overrides.copy(
        weeks = overrides.weeks - weekStart,
        shifts = overrides.shifts.filterKeys { it !in shiftKeys },
    )

    /** Clear a hand-set assignment so one specific shift reverts to the automatic roster. */
    fun resetShift(overrides: RosterOverrides, shiftKey: String): RosterOverrides =
        overrides.copy(shifts = overrides.shifts - shiftKey)
}
