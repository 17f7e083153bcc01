/*
 * Turns UI actions into saved state plus a forwarding run. Each action loads StoredState from
 * RosterRepository, saves a modified copy, then either runs ForwardingEngine, starts
 * ForwardingService or reschedules. Saving the config or overrides scrubs the overrides against
 * the config and clears any manual override. forwardNow and stopNow instead store a ManualOverride
 * that ends at the next roster change, or 120 days on when there is none. In every action the save
 * comes before the engine is constructed, and the engine runs a foreground pass with no trigger time.
 */
package au.belrirex.app.forward

import android.content.Context
import au.belrirex.app.data.RosterRepository
import au.belrirex.app.domain.ForwardingCodes
import au.belrirex.app.domain.ManualOverride
import au.belrirex.app.domain.PhoneNumbers
import au.belrirex.app.domain.RosterCalculator
import au.belrirex.app.domain.RosterConfig
import au.belrirex.app.domain.RosterEdits
import au.belrirex.app.domain.RosterOverrides
import au.belrirex.app.domain.SimChoice
import au.belrirex.app.domain.StoredState
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * High-level actions called from the UI. Keeps persistence and forwarding decisions out of
 * the screens. Saving the roster reconciles in the foreground; device actions are applied by
 * [ForwardingEngine] or [ForwardingService].
 */
class RosterController(private val context: Context) {

    private val repo = RosterRepository(context)
    private val calls = CallPlacer(context)
    /**
     * This is a getter, so the system zone is read again on each use and a zone change takes
     * effect on the next action.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    fun load(): StoredState? = repo.load()

    /**
     * On the first save there is no existing state, so the overrides start empty and
     * lastAppliedKey is null. Otherwise lastAppliedKey is carried over unchanged.
     */
    fun saveConfig(config: RosterConfig, sim: SimChoice?) {
        val existing = repo.load()
        // The old overrides are scrubbed against the new config, not the previous one.
        val overrides = RosterEdits.scrub(config, existing?.overrides ?: RosterOverrides())
        repo.save(
            StoredState(
                config = config,
                overrides = overrides,
                sim = sim,
                manual = null,
                lastAppliedKey = existing?.lastAppliedKey,
            ),
        )
        reconcile(fromForeground = true)
    }

    fun saveOverrides(overrides: RosterOverrides) {
        // Overrides cannot be saved before any config exists, so this returns without saving or
        // reconciling.
        val existing = repo.load() ?: return
        repo.save(
            existing.copy(
                overrides = RosterEdits.scrub(existing.config, overrides),
                manual = null,
            ),
        )
        reconcile(fromForeground = true)
    }

    /**
     * Brings forwarding in line with the roster. Foreground calls run a [ForwardingEngine] pass
     * right away. Background calls start [ForwardingService] only when something needs applying,
     * and otherwise just reschedule.
     */
    fun reconcile(fromForeground: Boolean, onDone: () -> Unit = {}) {
        // With nothing saved there is nothing to apply, but onDone still runs so callers are not
        // left waiting.
        repo.load() ?: run {
            onDone()
            return
        }

        if (fromForeground) {
            // In the foreground, onDone is handed to the engine. In the background branch, onDone
            // runs as soon as the service is started or the reschedule returns, not when dialing
            // finishes.
            ForwardingEngine(context).run(triggerEpoch = null, fromForeground = true, done = onDone)
        } else {
            // Skip dialing when nothing needs applying; just reschedule.
            val engine = ForwardingEngine(context)
            if (engine.needsApply()) {
                ForwardingService.start(context, System.currentTimeMillis())
            } else {
                engine.rescheduleOnly()
            }
            onDone()
        }
    }

    /** Retry from the UI: starts [ForwardingService] now. */
    fun retry() {
        ForwardingService.start(context, System.currentTimeMillis())
    }

    /**
     * Forward right now to a one-off number until the next roster change, or for 120 days
     * when there is none.
     */
    fun forwardNow(number: String, name: String) {
        val existing = repo.load() ?: return
        // A number that is not plausible after normalising is ignored silently, so nothing is
        // saved and nothing is dialed.
        val normalised = PhoneNumbers.normalise(number)
        if (!PhoneNumbers.isPlausible(normalised)) return

        val now = ZonedDateTime.now(zone)
        // nextChange's time is converted to epoch milliseconds. When it returns null, the end is
        // exactly 120 days after now in the system zone.
        val endAt = RosterCalculator.nextChange(existing.config, existing.overrides, now)
            ?.at?.toInstant()?.toEpochMilli()
            ?: now.plusDays(120).toInstant().toEpochMilli()

        repo.save(
            existing.copy(
                manual = ManualOverride(
                    on = true,
                    number = normalised,
                    name = name,
                    untilEpochMillis = endAt,
                ),
            ),
        )
        ForwardingEngine(context).run(triggerEpoch = null, fromForeground = true, done = {})
    }

    /**
     * Stop forwarding now until the next roster change, or for 120 days when there is none.
     */
    fun stopNow() {
        // An inactive override with a null number stores the stop. Its end time is worked out the
        // same way as in forwardNow.
        val existing = repo.load() ?: return
        val now = ZonedDateTime.now(zone)
        val endAt = RosterCalculator.nextChange(existing.config, existing.overrides, now)
            ?.at?.toInstant()?.toEpochMilli()
            ?: now.plusDays(120).toInstant().toEpochMilli()

        repo.save(
            existing.copy(
                manual = ManualOverride(
                    on = false,
                    number = null,
                    name = null,
                    untilEpochMillis = endAt,
                ),
            ),
        )
        ForwardingEngine(context).run(triggerEpoch = null, fromForeground = true, done = {})
    }

    /** Dial the status code so you can read Optus's real status yourself. */
    fun checkStatus() {
        val code = ForwardingCodes.status()
        // The saved SIM is used, or null when nothing is saved. The DialResult from place is not
        // checked.
        calls.place(code, repo.load()?.sim)
    }
}
