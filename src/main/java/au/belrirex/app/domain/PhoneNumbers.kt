/*
 * Reduces free-form phone strings to digits with an optional leading plus, then validates,
 * compares and formats them; every other function starts from normalise, so spacing and
 * punctuation never affect results.
 */
package au.belrirex.app.domain

/** Normalise / compare Australian phone numbers. */
object PhoneNumbers {

    /** Strip everything except digits and a leading +. Used for storage + matching. */
    fun normalise(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        val hasPlus = s.startsWith("+")
        val digits = s.filter { it.isDigit() }
        // Input with no digits returns an empty string, never a lone plus.
        if (digits.isEmpty()) return ""
        return if (hasPlus) "+$digits" else digits
    }

    /** True if the string plausibly looks like a phone number (6-15 digits). */
    fun isPlausible(raw: String): Boolean {
        if (raw.isBlank()) return false
        val n = normalise(raw)
        // The plus is not counted, so "+61 412 345 678" has 11 digits.
        val digits = n.count { it.isDigit() }
        return digits in 6..15
    }

    /**
     * Australian-friendly equality: compares the last 8-9 digits of each number, so a local
     * 0-prefixed number, its +61 form and the bare subscriber digits all match. Numbers with
     * fewer than 8 digits never match.
     */
    fun sameNumber(a: String, b: String): Boolean {
        val na = normalise(a).filter { it.isDigit() }
        val nb = normalise(b).filter { it.isDigit() }
        if (na.length < 8 || nb.length < 8) return false
        // For "0412 345 678" and "+61412345678", the digits are 0412345678 and 61412345678; the
        // tail is 9, and both end 412345678.
        val tail = minOf(9, na.length, nb.length)
        return na.takeLast(tail) == nb.takeLast(tail)
    }

    /** Pretty-print 10-digit local numbers as 0XXX XXX XXX; anything else is returned normalised. */
    fun display(raw: String): String {
        val n = normalise(raw)
        val digits = n.filter { it.isDigit() }
        if (n.startsWith("+")) return n
        if (digits.length == 10 && digits.startsWith("0")) {
            // For example, "0412345678" becomes "0412 345 678".
            return "${digits.substring(0,4)} ${digits.substring(4,7)} ${digits.substring(7)}"
        }
        return n
    }
}
