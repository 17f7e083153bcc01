package au.belrirex.app.domain

/**
 * A user-set manual forwarding override.
 *
 * @param on whether forwarding is on for the duration of the override.
 * @param number the dial string to forward to.
 * @param name the name shown for the forward.
 * @param untilEpochMillis when the override expires, as a wall-clock epoch in milliseconds.
 */
data class ManualOverride(
    val on: Boolean,
    val number: String?,
    val name: String?,
    val untilEpochMillis: Long,
)
