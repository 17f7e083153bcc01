package au.belrirex.app.domain

/**
 * One shift as the roster shows it: who covers it, whether calls forward to them, and whether
 * the shift itself was reassigned by hand.
 */
data class ShiftOutlook(
    val shift: CoverageShift,
    val contact: Contact,
    val forwards: Boolean,
    val edited: Boolean,
)
