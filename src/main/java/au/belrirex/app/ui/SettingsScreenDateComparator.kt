/*
 * Sorts map entries chronologically by their LocalDate keys; any element that is not an entry with
 * a date key throws ClassCastException.
 */
package au.belrirex.app.ui

import java.time.LocalDate

// Orders map entries by their date key.
class SettingsScreenDateComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as Map.Entry<*, *>).key as LocalDate, (b as Map.Entry<*, *>).key as LocalDate)
}
