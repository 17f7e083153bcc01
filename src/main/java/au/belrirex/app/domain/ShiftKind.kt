package au.belrirex.app.domain

/** Which kind of shift a decision falls into. */
enum class ShiftKind { WEEKEND, NIGHT }
