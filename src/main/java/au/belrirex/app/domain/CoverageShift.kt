package au.belrirex.app.domain

import java.time.ZonedDateTime

/**
 * One stretch of on-call cover, half-open from [start] to [end]. [key] names it for shift
 * overrides, for example `night:2026-12-18`.
 */
data class CoverageShift(
    val key: String,
    val kind: ShiftKind,
    val start: ZonedDateTime,
    val end: ZonedDateTime,
)
