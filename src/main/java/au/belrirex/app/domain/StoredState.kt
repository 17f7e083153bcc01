package au.belrirex.app.domain

/**
 * Everything the app keeps: the roster, its hand edits, the SIM, a manual override, the
 * forwarding key last applied and the last attempt.
 */
data class StoredState(
    val config: RosterConfig,
    val overrides: RosterOverrides,
    val sim: SimChoice?,
    val manual: ManualOverride?,
    val lastAppliedKey: String?,
    val lastAttempt: AttemptRecord? = null,
)
