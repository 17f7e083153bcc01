package au.belrirex.app.forward

/** Outcome of trying to turn Optus call forwarding on or off. */
data class SendResult(val success: Boolean, val detail: String)
