/*
 * Drives the roster calculator with the fixed three-week ROSTER and Sydney times from dec(). It
 * checks which cycle week a moment falls in, whether and where calls forward, how overrides stack,
 * the personal and manual fallbacks, when the next change comes, the week-by-week preview and
 * resizing of the cycle. Each call takes config, overrides and a moment explicitly, so no clock is
 * read.
 */
package au.belrirex.app.domain

import java.time.LocalDate
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RosterCalculatorTest {
    private val none = RosterOverrides()

    private fun decision(at: ZonedDateTime, config: RosterConfig = ROSTER, overrides: RosterOverrides = none) =
        RosterCalculator.decisionAt(config, overrides, at)

    @Test
    fun cycleWeeksTurnAtTheHandoverAndRepeat() {
        // Before the first handover at 4 Dec 17:00 there is no week, and a minute before each
        // handover still belongs to the old week. 25 Dec is week 1 again because the cycle is
        // three weeks long.
        assertNull(RosterCalculator.cycleWeekNumber(ROSTER, dec(4, 16, 59)))
        assertEquals(1, RosterCalculator.cycleWeekNumber(ROSTER, dec(4, 17)))
        assertEquals(1, RosterCalculator.cycleWeekNumber(ROSTER, dec(11, 16, 59)))
        assertEquals(2, RosterCalculator.cycleWeekNumber(ROSTER, dec(11, 17)))
        assertEquals(1, RosterCalculator.cycleWeekNumber(ROSTER, dec(25, 17)))
        // From exactly a handover the next one is a week later, not the same instant; before the
        // start it is the start itself.
        assertEquals(dec(18, 17), RosterCalculator.nextHandover(ROSTER, dec(11, 17)))
        assertEquals(dec(4, 17), RosterCalculator.nextHandover(ROSTER, dec(1, 9)))
    }

    @Test
    fun nightsAndTheWeekendForwardToTheWeeksHolderAndDaytimesDoNot() {
        // Tuesday 15 Dec 23:00 falls in week 2 (11 to 18 Dec), which Alex holds, and the number
        // comes back as digits only.
        val night = decision(dec(15, 23))
        assertTrue(night.on)
        assertEquals("0411111111", night.number)
        assertEquals(ShiftKind.NIGHT, night.shift!!.kind)
        // Nights end at 06:00: 05:59 still forwards, while at 06:00 the week holder is still named
        // but nothing forwards.
        assertTrue(decision(dec(16, 5, 59)).on)
        val day = decision(dec(16, 6))
        assertFalse(day.on)
        assertFalse(day.inShift)
        assertEquals("Alex", day.personName)
        // Saturday 12 Dec is covered only by the continuous weekend setting.
        assertEquals(ShiftKind.WEEKEND, decision(dec(12, 12)).shift!!.kind)
        assertFalse(decision(dec(12, 12), ROSTER.copy(continuousWeekend = false)).on)
        // Sam's week begins at the handover; me, with no number, is off.
        assertEquals("0422222222", decision(dec(18, 17)).number)
        assertFalse(decision(dec(8, 23)).on)
    }

    @Test
    fun aShiftOverrideBeatsAWeekOverrideWhichBeatsTheCycle() {
        // Week overrides are keyed by the handover date that starts the week; shift overrides are
        // keyed by shift kind and start date.
        val week = RosterOverrides(weeks = mapOf(LocalDate.of(2026, 12, 11) to "person-3"))
        assertEquals("Sam", decision(dec(15, 23), overrides = week).personName)
        val shift = week.copy(shifts = mapOf("night:2026-12-15" to "me"))
        // The shift override returns only the night of the 15th to me; the next night still
        // follows the week override to Sam.
        assertFalse(decision(dec(15, 23), overrides = shift).on)
        assertEquals("Sam", decision(dec(16, 23), overrides = shift).personName)
        // An override naming someone no longer on the roster falls to me.
        assertFalse(decision(dec(15, 23), overrides = RosterOverrides(weeks = mapOf(LocalDate.of(2026, 12, 11) to "gone"))).on)
    }

    @Test
    fun personalFallbackAndManualOverride() {
        // In my own week effectiveDecision falls back to personalNumber, normalised. Nothing
        // forwards when the fallback is off or the number is too short to be plausible.
        val mine = RosterCalculator.effectiveDecision(ROSTER, none, null, dec(8, 23))
        assertEquals("0400000001", mine.number)
        assertEquals(RosterCalculator.PERSONAL_NAME, mine.personName)
        assertFalse(RosterCalculator.effectiveDecision(ROSTER.copy(personalFallbackEnabled = false), none, null, dec(8, 23)).on)
        assertFalse(RosterCalculator.effectiveDecision(ROSTER.copy(personalNumber = "12"), none, null, dec(8, 23)).on)

        // The manual override ends at midnight into 16 Dec. At 23:00 it applies and marks the
        // result manual; at exactly the end time the rostered Alex returns.
        val until = dec(16, 0).toInstant().toEpochMilli()
        val stop = ManualOverride(false, null, null, until)
        val stopped = RosterCalculator.effectiveDecision(ROSTER, none, stop, dec(15, 23))
        assertFalse(stopped.on)
        assertTrue(stopped.manual)
        val sam = ManualOverride(true, "0422 222 222", "Sam", until)
        assertEquals("0422222222", RosterCalculator.effectiveDecision(ROSTER, none, sam, dec(15, 23)).number)
        assertEquals("0411111111", RosterCalculator.effectiveDecision(ROSTER, none, sam, dec(16, 0)).number)
    }

    @Test
    fun nextChangeIsTheFirstBoundaryWhereTheNumberChanges() {
        // From noon on the 15th, the first boundary that changes the number is that evening's
        // 17:00 night start.
        val next = RosterCalculator.nextChange(ROSTER, none, dec(15, 12))!!
        assertEquals(dec(15, 17), next.at)
        assertEquals("0411111111", next.decision.number)
        // In my own week every boundary keeps my phone, so the next change is Alex's first night.
        assertEquals(dec(11, 17), RosterCalculator.nextChange(ROSTER, none, dec(5, 12))!!.at)
        // When every week is assigned to me, no boundary changes the number, so nextChange returns
        // null.
        val everyoneMe = ROSTER.copy(weekAssignees = listOf("me", "me", "me"))
        assertNull(RosterCalculator.nextChange(everyoneMe, none, dec(5, 12)))
    }

    @Test
    fun weeksAheadRunFromHandoverToHandoverWithTheirEdits() {
        // The week override makes Sam hold week 2 and marks it edited; the shift override turns
        // off the Monday 21 Dec night in week 3.
        val overrides = RosterOverrides(weeks = mapOf(LocalDate.of(2026, 12, 11) to "person-3"), shifts = mapOf("night:2026-12-21" to "me"))
        // From noon on the 15th the list starts with the current week, from the 11 Dec handover,
        // not the next one.
        val weeks = RosterCalculator.weeksAhead(ROSTER, overrides, dec(15, 12), 2)
        assertEquals(listOf(dec(11, 17), dec(18, 17)), weeks.map { it.starts })
        assertEquals(dec(18, 17), weeks[0].ends)
        assertEquals("Sam", weeks[0].contact.name)
        assertTrue(weeks[0].weekEdited)
        // A week holds one weekend shift, keyed by the Friday it starts, then Monday-to-Thursday
        // nights; Friday 18's night belongs to the next week.
        assertEquals(listOf("weekend:2026-12-11", "night:2026-12-14", "night:2026-12-15", "night:2026-12-16", "night:2026-12-17"), weeks[0].shifts.map { it.shift.key })
        val edited = weeks[1].shifts.single { it.edited }
        assertEquals("night:2026-12-21", edited.shift.key)
        assertFalse(edited.forwards)
    }

    @Test
    fun cycleLengthGrowsAndTrimsTheAssignees() {
        // Growing to five weeks adds person-4 and person-5 as contacts and assignees; a length of
        // 0 is raised to one week and 12 is capped at eight.
        val five = RosterCalculator.withCycleLength(ROSTER, 5)
        assertEquals(listOf("me", "person-2", "person-3", "person-4", "person-5"), five.weekAssignees)
        assertEquals(5, five.contacts.size)
        assertEquals(listOf("me"), RosterCalculator.withCycleLength(five, 0).weekAssignees)
        assertEquals(8, RosterCalculator.withCycleLength(ROSTER, 12).cycleLengthWeeks)
    }
}
