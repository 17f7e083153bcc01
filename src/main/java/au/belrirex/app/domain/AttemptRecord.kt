package au.belrirex.app.domain

/** The outcome of the last attempt to change forwarding. */
data class AttemptRecord(
    val atEpochMillis: Long,
    val success: Boolean,
    val detail: String,
)
