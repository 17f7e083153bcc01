package au.belrirex.app.ui

import au.belrirex.app.domain.Contact

/** Pure view-model for the Home screen. */
data class HomeSummary(
    val on: Boolean,
    val headline: String,
    val detail: String,
    val numberLine: String?,
    val textsLine: String,
    val weekLine: String,
    val shiftLine: String?,
    val nextLine: String,
    val manualLine: String?,
    val lastAttemptLine: String?,
    val lastAttemptFailed: Boolean,
    val forwardChoices: List<Contact>,
)
