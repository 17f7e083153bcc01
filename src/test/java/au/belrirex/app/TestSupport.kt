package au.belrirex.app

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import au.belrirex.app.data.RosterRepository
import au.belrirex.app.domain.AttemptRecord
import au.belrirex.app.domain.ManualOverride
import au.belrirex.app.domain.ROSTER
import au.belrirex.app.domain.RosterCalculator
import au.belrirex.app.domain.RosterConfig
import au.belrirex.app.domain.RosterOverrides
import au.belrirex.app.domain.StoredState
import au.belrirex.app.forward.CallPlacer
import java.time.DayOfWeek
import java.time.LocalDate
import org.robolectric.Shadows.shadowOf

fun app(): Application = ApplicationProvider.getApplicationContext()

fun grant(vararg permissions: String) = shadowOf(app()).grantPermissions(*permissions)

/** The test roster ([ROSTER]) begun about four weeks ago, so it is under way now. */
fun sampleConfig(): RosterConfig =
    ROSTER.copy(cycleStartDate = RosterCalculator.alignToHandover(LocalDate.now().minusWeeks(4), DayOfWeek.FRIDAY))

fun save(
    config: RosterConfig = sampleConfig(),
    manual: ManualOverride? = null,
    lastAttempt: AttemptRecord? = null,
) = RosterRepository(app()).save(StoredState(config, RosterOverrides(), null, manual, null, lastAttempt))

/** CallPlacer skips a code dialled in the last 15 s, and its record outlives a test. */
fun forgetLastDial() {
    CallPlacer::class.java.getDeclaredField("lastDial").apply { isAccessible = true }.set(null, null)
}

/** The tel: URI of the next call the app started, decoded: for example `*21*0411111111#`. */
fun nextDialled(): String? {
    val started = shadowOf(app()).nextStartedActivity ?: return null
    return if (started.action == Intent.ACTION_CALL) started.data?.schemeSpecificPart else nextDialled()
}
