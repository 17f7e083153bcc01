/*
 * Checks the phone-number helpers against fixed strings. Normalising strips spaces, brackets and
 * dashes but keeps a leading plus, plausibility depends on digit count, matching treats the local
 * 0 form and the +61 form as one mobile, and display groups local mobiles.
 */
package au.belrirex.app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneNumbersTest {
    @Test
    fun normaliseAndPlausible() {
        assertEquals("+61412345678", PhoneNumbers.normalise(" +61 (412) 345-678 "))
        // A lone plus gives an empty string rather than "+".
        assertEquals("", PhoneNumbers.normalise("+"))
        // Six digits pass, while five digits, sixteen digits and blanks all fail.
        assertTrue(PhoneNumbers.isPlausible("123 456"))
        assertFalse(PhoneNumbers.isPlausible("12345"))
        assertFalse(PhoneNumbers.isPlausible("1234567890123456"))
        assertFalse(PhoneNumbers.isPlausible("  "))
    }

    @Test
    fun sameNumberMatchesLocalAndInternationalForms() {
        assertTrue(PhoneNumbers.sameNumber("0412 345 678", "+61412345678"))
        assertFalse(PhoneNumbers.sameNumber("0412 345 678", "0412 345 679"))
        // Identical seven-digit strings are still expected not to match.
        assertFalse(PhoneNumbers.sameNumber("1234567", "1234567"))
    }

    @Test
    fun displayGroupsLocalMobiles() {
        // Only the ten-digit local form gains the 4-3-3 grouping; the international form comes
        // back without spaces.
        assertEquals("0412 345 678", PhoneNumbers.display("0412345678"))
        assertEquals("+61412345678", PhoneNumbers.display("+61 412 345 678"))
    }
}
