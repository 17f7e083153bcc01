/*
 * Decides which forwarding state the roster calls for and sends the matching code only when it
 * differs from the last one applied. run loads the stored state and drops an expired manual
 * override. It asks RosterCalculator for the decision and its key, and reschedules the alarm. Then
 * it either returns or sends through MmiSender and records the attempt. needsApply and
 * rescheduleOnly reuse the expiry and calculation steps without sending. On the sending path, done
 * is called from MmiSender's callback rather than before run returns.
 */
package au.belrirex.app.forward

import android.content.Context
import au.belrirex.app.alarm.RosterAlarmScheduler
import au.belrirex.app.data.RosterRepository
import au.belrirex.app.domain.AttemptRecord
import au.belrirex.app.domain.ForwardingCodes
import au.belrirex.app.domain.ForwardingDecision
import au.belrirex.app.domain.RosterCalculator
import au.belrirex.app.domain.StoredState
import au.belrirex.app.notify.RosterNotifier
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

class ForwardingEngine(private val context: Context) {
    private val repo = RosterRepository(context)
    private val alarms = RosterAlarmScheduler(context)
    private val sender = MmiSender(context)
    private val notifier = RosterNotifier(context)

    private fun getZone(): ZoneId {
        return ZoneId.systemDefault()
    }

    fun run(triggerEpoch: Long?, fromForeground: Boolean, done: () -> Unit) {
        val state = repo.load()
        // No saved state means nothing is set up, so no alarm is scheduled and nothing is sent.
        if (state == null) {
            done()
            return
        }
        val now = ZonedDateTime.now(getZone())
        // The decision and the alarm use the trigger time when it is close, so a slightly late
        // alarm still applies the change it was set for.
        val effectiveNow = evaluationTime(now, triggerEpoch)
        val active = expireManual(state, effectiveNow)
        val target = RosterCalculator.effectiveDecision(
            config = active.config,
            overrides = active.overrides,
            manual = active.manual,
            at = effectiveNow,
        )
        val targetKey = RosterCalculator.forwardingKey(target)

        // The alarm is scheduled before the comparison, so the next alarm is set even when nothing
        // needs sending.
        scheduleNext(active, effectiveNow)

        // When the decision is already applied, state is written only if expireManual removed the
        // override.
        if (active.lastAppliedKey == targetKey) {
            if (active != state) {
                repo.save(active)
            }
            done()
            return
        }

        val code = codeFor(target)
        sender.send(code = code, sim = active.sim, fromForeground = fromForeground) { result ->
            val attempt = AttemptRecord(
                atEpochMillis = System.currentTimeMillis(),
                success = result.success,
                detail = result.detail,
            )
            // Reload from the repository so changes written while the code
            // was being sent are kept.
            val latest = repo.load() ?: active
            // The manual override and key come from this run, and the rest of the reloaded state
            // is kept. A failed attempt keeps the old key, so a later run still sees a mismatch
            // and resends.
            repo.save(
                latest.copy(
                    // Keep the manual override as evaluated for this run,
                    // including its expiry.
                    manual = active.manual,
                    // Only commit lastAppliedKey when the request was accepted.
                    lastAppliedKey = if (result.success) targetKey else latest.lastAppliedKey,
                    lastAttempt = attempt,
                ),
            )
            if (result.success) {
                notifier.notifySwitch(target)
            } else {
                notifier.notifyFailed(target, result.detail)
            }
            done()
        }
    }

    /**
     * This repeats run's evaluation at the real current time, with no trigger adjustment, and it
     * saves and schedules nothing. It returns false when no state exists.
     */
    fun needsApply(): Boolean {
        val state = repo.load() ?: return false
        val now = ZonedDateTime.now(getZone())
        val active = expireManual(state, now)
        val target = RosterCalculator.effectiveDecision(active.config, active.overrides, active.manual, now)
        return active.lastAppliedKey != RosterCalculator.forwardingKey(target)
    }

    /**
     * The expired override is removed only in memory before the alarm is refreshed, and the state
     * is not saved.
     */
    fun rescheduleOnly() {
        val state = repo.load() ?: return
        val now = ZonedDateTime.now(getZone())
        val active = expireManual(state, now)
        scheduleNext(active, ZonedDateTime.now(getZone()))
    }

    private fun scheduleNext(state: StoredState, now: ZonedDateTime) {
        // The next alarm is the earlier of the roster's next change and a still-future manual
        // expiry. For example, a change at 18:00 and an override ending at 17:30 schedule 17:30.
        // With neither, any pending alarm is cancelled.
        val nextChange = RosterCalculator.nextChange(state.config, state.overrides, now)?.at
        val manualExpiry = state.manual?.untilEpochMillis?.let { expiry ->
            Instant.ofEpochMilli(expiry).atZone(now.zone).takeIf { it.isAfter(now) }
        }
        val next = listOfNotNull(nextChange, manualExpiry).minOrNull()
        if (next == null) {
            alarms.cancel()
        } else {
            alarms.schedule(next)
        }
    }

    private fun expireManual(state: StoredState, now: ZonedDateTime): StoredState {
        val manual = state.manual ?: return state
        val expiry = Instant.ofEpochMilli(manual.untilEpochMillis)
        // The override holds while now is strictly before its expiry, and at the expiry instant
        // itself it is removed.
        return if (now.toInstant().isBefore(expiry)) state else state.copy(manual = null)
    }

    private fun evaluationTime(now: ZonedDateTime, scheduledEpoch: Long?): ZonedDateTime {
        if (scheduledEpoch == null || scheduledEpoch <= 0L) return now
        val scheduled = Instant.ofEpochMilli(scheduledEpoch).atZone(now.zone)
        // Evaluate at the scheduled time when the alarm fired within three
        // minutes of it; otherwise evaluate at the current time.
        return if (Duration.between(scheduled, now).abs() <= Duration.ofMinutes(3)) {
            scheduled
        } else {
            now
        }
    }

    private fun codeFor(decision: ForwardingDecision): String {
        val number = decision.number
        // Forwarding is enabled only with a non-blank number. A decision that is on but has no
        // number sends the disable code.
        return if (decision.on && !number.isNullOrBlank()) {
            ForwardingCodes.enable(number)
        } else {
            ForwardingCodes.disable()
        }
    }
}
