/*
 * Sealed, so an exhaustive `when` over Picker must handle both Week and Shift.
 */
package au.belrirex.app.ui

import au.belrirex.app.domain.ShiftOutlook
import au.belrirex.app.domain.WeekOutlook

/** What a picker is opened for: a whole week, or a single shift within a week. */
sealed interface Picker {
    data class Week(val week: WeekOutlook) : Picker
    /**
     * A Shift picker carries its week along with the shift.
     */
    data class Shift(val week: WeekOutlook, val shift: ShiftOutlook) : Picker
}
