package au.belrirex.app.domain

/**
 * Pure snapshot of what forwarding should do right now.
 */
data class ForwardingDecision(
    val on: Boolean,
    val number: String?,
    val personName: String?,
    val shiftWeek: Int?,
    val rosterWeek: Int?,
    val inShift: Boolean,
    val shift: CoverageShift?,
    val manual: Boolean,
)
