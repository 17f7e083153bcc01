/*
 * Sorts map entries by String key in natural, case-sensitive String order; any element that is not
 * an entry with a String key fails the cast.
 */
package au.belrirex.app.ui

// Orders map entries by their text key.
class SettingsScreenKeyComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
}
