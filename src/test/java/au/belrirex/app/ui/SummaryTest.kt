/*
 * Checks the exact English lines that summarize builds from a roster, overrides, a manual
 * override, the last attempt and a moment, using ROSTER in Sydney time. Texts are compared whole,
 * so any wording or date-format change must be mirrored here.
 */
package au.belrirex.app.ui

import au.belrirex.app.domain.AttemptRecord
import au.belrirex.app.domain.ManualOverride
import au.belrirex.app.domain.ROSTER
import au.belrirex.app.domain.RosterOverrides
import au.belrirex.app.domain.dec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SummaryTest {
    private val none = RosterOverrides()

    @Test
    fun aRosteredNightNamesThePersonAndWhenItEnds() {
        // 15 Dec 23:00 is Alex's night in week 2; the next change is the 06:00 end, when calls
        // fall back to the personal number.
        val summary = summarize(ROSTER, none, null, null, dec(15, 23))
        assertTrue(summary.on)
        assertEquals("Forwarding is on", summary.headline)
        assertEquals("Calls go to Alex.", summary.detail)
        assertEquals("0411 111 111", summary.numberLine)
        assertEquals("This week: Alex (week 2 of 3)", summary.weekLine)
        assertEquals("On until Wednesday 16 December 2026, 6:00 am.", summary.shiftLine)
        assertEquals("Next change Wednesday 16 December 2026, 6:00 am. Calls will go to your phone.", summary.nextLine)
        assertEquals("Texts go to your phone (0400 000 001).", summary.textsLine)
        // Me, whose number is empty, is not offered as a choice.
        assertEquals(listOf("Alex", "Sam"), summary.forwardChoices.map { it.name })
        assertNull(summary.manualLine)
        assertNull(summary.lastAttemptLine)
    }

    @Test
    fun myPhoneManualOffTextsAndAFailedAttempt() {
        // Noon on 8 Dec is daytime in my week, so calls stay with me; turning SMS forwarding off
        // changes only the texts line.
        val daytime = summarize(ROSTER.copy(smsForwardingEnabled = false), none, null, null, dec(8, 12))
        assertEquals("Calls go to your phone.", daytime.detail)
        assertEquals("Outside on-call hours. Calls go to your phone.", daytime.shiftLine)
        assertEquals("Texts stay on this phone.", daytime.textsLine)

        val stop = ManualOverride(false, null, null, dec(16, 6).toInstant().toEpochMilli())
        val failed = AttemptRecord(dec(15, 22).toInstant().toEpochMilli(), false, "Phone permission is not allowed.")
        // With a stop override and an empty personal number, the shift line is dropped and the
        // manual line gives the end time. The texts line flags the missing number because SMS
        // forwarding is still on.
        val manual = summarize(ROSTER.copy(personalNumber = ""), none, stop, failed, dec(15, 23))
        assertFalse(manual.on)
        assertEquals("Calls come to this phone.", manual.detail)
        assertNull(manual.shiftLine)
        assertEquals("Manual override until Wednesday 16 December 2026, 6:00 am. Then the roster takes over.", manual.manualLine)
        assertEquals("Texts are set to forward, but your personal number is missing.", manual.textsLine)
        // A failed attempt an hour earlier shows its time and stored message, and sets
        // lastAttemptFailed.
        assertEquals("Last attempt failed Tuesday 15 December 2026, 10:00 pm. Phone permission is not allowed.", manual.lastAttemptLine)
        assertTrue(manual.lastAttemptFailed)
    }

    @Test
    fun beforeTheCycleStartsItSaysWhen() {
        // Before the first handover, the week line gives the start time instead of a week number.
        assertEquals("The roster starts Friday 4 December 2026, 5:00 pm.", summarize(ROSTER, none, null, null, dec(1, 9)).weekLine)
    }
}
