package au.belrirex.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import au.belrirex.app.data.RosterRepository
import au.belrirex.app.domain.ManualOverride
import au.belrirex.app.domain.RosterCalculator
import au.belrirex.app.domain.RosterConfig
import au.belrirex.app.domain.RosterOverrides
import au.belrirex.app.domain.StoredState
import au.belrirex.app.forward.ApplyForwardingActivity
import au.belrirex.app.forward.ForwardingService
import au.belrirex.app.forward.RosterController
import au.belrirex.app.sms.SmsLogStore
import au.belrirex.app.ui.deviceNow
import java.time.Duration
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val alarms = app().getSystemService(AlarmManager::class.java)!!
    private val notifications = app().getSystemService(NotificationManager::class.java)!!

    @Before
    fun setUp() {
        forgetLastDial()
        grant(Manifest.permission.CALL_PHONE)
    }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs ForwardingService as the system would for the start it was last asked for. */
    private fun runServicePass() {
        Robolectric.buildService(ForwardingService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1)
        idle(13)
    }

    private fun notificationTitled(title: String) =
        shadowOf(notifications).allNotifications.single { it.extras.getString("android.title") == title }

    @Test
    fun scheduledChangeRunsAPassAtItsTimeThatSendsNotifiesAndSetsTheNextAlarm() {
        ShadowSettings.setCanDrawOverlays(true)
        val start = LocalTime.now().plusMinutes(2).withSecond(0).withNano(0)
        val config = sampleConfig().copy(
            nightStart = start, nightEnd = start.plusHours(1), continuousWeekend = false,
            personalFallbackEnabled = false, weekAssignees = List(3) { "person-2" },
        )
        RosterRepository(app()).save(StoredState(config, RosterOverrides(), null, null, "off"))
        RosterController(app()).reconcile(fromForeground = false)
        val change = RosterCalculator.nextChange(config, RosterOverrides(), deviceNow())!!
        assertEquals(change.at.toInstant().toEpochMilli(), alarms.nextAlarmClock.triggerTime)

        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm())
        runServicePass()
        assertEquals("*21*0411111111#", nextDialled())
        val state = RosterRepository(app()).load()!!
        assertTrue(state.lastAttempt!!.success)
        assertEquals("on:0411111111", state.lastAppliedKey)
        notificationTitled("Forwarding is on")
        assertEquals(change.at.plusHours(1).toInstant().toEpochMilli(), alarms.nextAlarmClock.triggerTime)
    }

    @Test
    fun failedBackgroundChangeIsSentAgainFromItsNotification() {
        save()
        ForwardingService.start(app(), System.currentTimeMillis())
        runServicePass()
        assertFalse(RosterRepository(app()).load()!!.lastAttempt!!.success)
        assertNull(nextDialled())

        val retry = notificationTitled("Forwarding did not turn on").fullScreenIntent
        val activity = Robolectric.buildActivity(ApplyForwardingActivity::class.java, shadowOf(retry).savedIntent).setup().get()
        idle(13)
        assertTrue(activity.isFinishing)
        assertTrue(RosterRepository(app()).load()!!.lastAttempt!!.success)
        assertTrue(nextDialled()!!.startsWith("*21*"))
    }

    @Test
    fun startDuringAPassLeavesThatPassInTheForegroundUntilItEnds() {
        save()
        ForwardingService.start(app(), System.currentTimeMillis())
        val pass = Robolectric.buildService(ForwardingService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1)
        pass.startCommand(0, 2)
        val service = shadowOf(pass.get())
        assertFalse(service.isStoppedBySelf)
        assertFalse(service.isForegroundStopped)
        idle(13)
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
    }

    @Test
    fun bootSetsTheAlarmAgain() {
        val config = sampleConfig()
        val key = RosterCalculator.forwardingKey(RosterCalculator.effectiveDecision(config, RosterOverrides(), null, deviceNow()))
        RosterRepository(app()).save(StoredState(config, RosterOverrides(), null, null, key))
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val change = RosterCalculator.nextChange(config, RosterOverrides(), deviceNow())!!
        assertEquals(change.at.toInstant().toEpochMilli(), alarms.nextAlarmClock.triggerTime)
    }

    /** An SMS-DELIVER PDU in UCS-2, as the modem hands it up. */
    private fun pdu(from: String, body: String): ByteArray {
        val digits = from.filter { it.isDigit() }
        val swapped = (digits + "F".repeat(digits.length % 2)).chunked(2).joinToString("") { "${it[1]}${it[0]}" }
        val text = body.toByteArray(Charsets.UTF_16BE)
        val head = "0004%02X%s%s000862218150000000%02X".format(
            digits.length, if (from.startsWith("+")) "91" else "81", swapped, text.size,
        )
        return head.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + text
    }

    private fun receive(from: String, vararg parts: String) {
        app().sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", parts.map { pdu(from, it) }.toTypedArray<Any>())
                .putExtra("format", "3gpp"),
        )
        idle()
    }

    private fun lastSent() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())).lastSentMultipartTextMessageParams

    @Test
    fun incomingTextGoesToMyPhoneAndIntoTheLog() {
        save()
        receive("+61499999999", "Hello ", "there")
        assertEquals("0400000001", lastSent().destinationAddress)
        assertEquals("From +61499999999: Hello there", lastSent().parts.joinToString(""))
        val entry = SmsLogStore(app()).recent().single()
        assertEquals("Forwarded", entry.status)
        assertEquals("+61499999999", entry.sender)
    }

    @Test
    fun textFromTheNumberCallsGoToIsNotSentBack() {
        save(manual = ManualOverride(true, "0411111111", "Alex", System.currentTimeMillis() + 3_600_000))
        receive("+61411111111", "Call me")
        assertNull(lastSent())
        assertEquals("Not forwarded: from the person receiving your calls", SmsLogStore(app()).recent().single().status)
    }

    @Test
    fun textsForwardingOffSendsNothing() {
        save(sampleConfig().copy(smsForwardingEnabled = false))
        receive("+61499999999", "Hello")
        assertNull(lastSent())
        assertTrue(SmsLogStore(app()).recent().isEmpty())
    }
}
