package au.belrirex.app.domain

import java.time.ZonedDateTime

/**
 * A forwarding change to be made at a given instant, with the decision
 * that applies from then on.
 */
data class ScheduledChange(
    val at: ZonedDateTime,
    val decision: ForwardingDecision,
)
