package au.belrirex.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import au.belrirex.app.data.RosterRepository
import au.belrirex.app.domain.AttemptRecord
import au.belrirex.app.domain.ForwardingCodes
import au.belrirex.app.domain.RosterCalculator
import au.belrirex.app.domain.RosterOverrides
import au.belrirex.app.forward.ForwardingService
import au.belrirex.app.sms.SmsLogStore
import au.belrirex.app.ui.deviceNow
import au.belrirex.app.ui.formatSpan
import au.belrirex.app.ui.shiftTitle
import au.belrirex.app.ui.summarize
import java.time.DayOfWeek
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        forgetLastDial()
        grant(Manifest.permission.CALL_PHONE)
    }

    private fun launch(checklistDone: Boolean = true): ActivityScenario<MainActivity> {
        if (checklistDone) AppFlags(app()).setChecklistDone()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Lets the background USSD request time out, so the code goes to the phone app. */
    private fun waitForTheCode() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        rule.waitForIdle()
    }

    @Test
    fun checklistMarksGrantsAndContinueOpensFirstSetup() {
        launch(checklistDone = false)
        rule.onNodeWithText("Allow the app to work on its own").assertExists()
        // Phone is granted: Done, without its button; texts are not.
        rule.onNodeWithText("Allow phone calls").assertDoesNotExist()
        assertTrue(rule.onAllNodesWithText("Done").fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithText("Allow text messages").assertExists()
        assertTrue(rule.onAllNodesWithText("Needed").fetchSemanticsNodes().size >= 4)
        click("Continue")
        rule.onNodeWithText("Set up your roster").assertExists()
    }

    @Test
    fun settingsRejectsABadNumberThenSavesKeepsAndSendsTheRosterCode() {
        val scenario = launch()
        click("Day: Friday")
        rule.onNodeWithText("Thursday").performClick()
        click("Time: 5:00 pm")
        rule.onNodeWithText("Save").performClick()
        click("Change start date")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Your mobile number, like 0412 345 678").performTextInput("0400 000 001")
        rule.onAllNodesWithText("Mobile for calls and texts")[0].performTextInput("12")
        click("Save and start")
        rule.onNodeWithText("Check the phone number for Person 2.").assertExists()
        assertNull(RosterRepository(app()).load())

        rule.onAllNodesWithText("Mobile for calls and texts")[0].performTextReplacement("0411 111 111")
        click("Save and start")
        waitForTheCode()
        rule.onNodeWithText("Forward now").assertExists()
        scenario.recreate()
        rule.onNodeWithText("Forward now").assertExists()
        val saved = RosterRepository(app()).load()!!
        assertEquals("0400 000 001", saved.config.personalNumber)
        assertEquals("0411 111 111", saved.config.contacts[1].number)
        assertEquals(DayOfWeek.THURSDAY, saved.config.handoverDay)
        assertEquals(DayOfWeek.THURSDAY, saved.config.cycleStartDate.dayOfWeek)
        val decision = RosterCalculator.effectiveDecision(saved.config, saved.overrides, null, deviceNow())
        assertEquals(ForwardingCodes.enable(decision.number!!), nextDialled())
        assertEquals(RosterCalculator.forwardingKey(decision), saved.lastAppliedKey)
    }

    @Test
    fun homeShowsTheSummaryOfTheSavedRoster() {
        save()
        launch()
        val expected = summarize(sampleConfig(), RosterOverrides(), null, null, deviceNow())
        rule.onNodeWithText(expected.headline).assertExists()
        rule.onNodeWithText(expected.detail).assertExists()
        rule.onNodeWithText(expected.textsLine).assertExists()
        rule.onNodeWithText(expected.weekLine).assertExists()
        rule.onNodeWithText(expected.nextLine).assertExists()
        rule.onNodeWithText("Retry last change").assertDoesNotExist()
    }

    @Test
    fun forwardNowToAPersonSavesTheOverrideAndSendsTheEnableCode() {
        save()
        launch()
        click("Forward now")
        rule.onNodeWithText("Alex").performClick()
        waitForTheCode()
        val manual = RosterRepository(app()).load()!!.manual!!
        assertTrue(manual.on)
        assertEquals("0411111111", manual.number)
        assertEquals("*21*0411111111#", nextDialled())
        rule.onNodeWithText("Manual override until", substring = true).assertExists()
    }

    @Test
    fun stopForwardingNowSendsTheDisableCode() {
        save()
        launch()
        click("Stop forwarding now")
        rule.onNodeWithText("Stop forwarding").performClick()
        waitForTheCode()
        assertFalse(RosterRepository(app()).load()!!.manual!!.on)
        assertEquals("##21#", nextDialled())
        rule.onNodeWithText("Forwarding is off").assertExists()
    }

    @Test
    fun checkStatusOpensThePhoneAppWithTheStatusCode() {
        save()
        launch()
        click("Check status with Optus")
        assertEquals("*#21#", nextDialled())
    }

    @Test
    fun retryAfterAFailedAttemptStartsTheService() {
        save(lastAttempt = AttemptRecord(System.currentTimeMillis(), false, "Phone permission is not allowed."))
        launch()
        rule.onNodeWithText("Phone permission is not allowed.", substring = true).assertExists()
        click("Retry last change")
        val started = shadowOf(app()).nextStartedService
        assertEquals(ForwardingService::class.java.name, started.component!!.className)
        assertTrue(started.getLongExtra(ForwardingService.EXTRA_TRIGGER, -1) > 0)
    }

    @Test
    fun rosterAssignsAndResetsWeeksAndShiftsAndShowsMoreWeeks() {
        save()
        launch()
        click("Roster")
        val week = RosterCalculator.weeksAhead(sampleConfig(), RosterOverrides(), deviceNow(), 1)[0]
        rule.onNodeWithText(formatSpan(week.starts, week.ends)).assertExists()
        rule.onAllNodesWithText("Change who is on this week")[0].performClick()
        rule.onNodeWithText("Sam\n0422 222 222").performClick()
        assertEquals(mapOf(week.starts.toLocalDate() to "person-3"), RosterRepository(app()).load()!!.overrides.weeks)
        rule.onAllNodesWithText("Edited")[0].assertExists()
        rule.onAllNodesWithText("Reset week to the cycle")[0].performScrollTo().performClick()
        assertTrue(RosterRepository(app()).load()!!.overrides.weeks.isEmpty())

        val shift = week.shifts[0]
        rule.onAllNodesWithText(shiftTitle(shift.shift), substring = true)[0].performScrollTo().performClick()
        rule.onNodeWithText("Alex\n0411 111 111").performClick()
        assertEquals(mapOf(shift.shift.key to "person-2"), RosterRepository(app()).load()!!.overrides.shifts)
        rule.onAllNodesWithText(shiftTitle(shift.shift) + " · Edited")[0].performScrollTo().performClick()
        rule.onNodeWithText("Reset this shift").performClick()
        assertTrue(RosterRepository(app()).load()!!.overrides.shifts.isEmpty())

        // 16 weeks, then 8 more a tap up to 52.
        repeat(5) {
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Show more weeks"))
            rule.onNodeWithText("Show more weeks").performClick()
        }
        rule.onNodeWithText("Show more weeks").assertDoesNotExist()
    }

    @Test
    fun textLogListsEntriesNewestFirst() {
        save()
        launch()
        click("Text log")
        rule.onNodeWithText("No texts have been forwarded yet.").assertExists()
        click("Back")
        SmsLogStore(app()).record(1_000L, "Forwarded", "Alex")
        SmsLogStore(app()).record(2_000L, "Forwarded", "Sam")
        click("Text log")
        val lines = rule.onAllNodesWithText("From ", substring = true)
        lines.assertCountEquals(2)
        lines[0].assert(hasText("From Sam", substring = true))
        lines[1].assert(hasText("From Alex", substring = true))
    }
}
