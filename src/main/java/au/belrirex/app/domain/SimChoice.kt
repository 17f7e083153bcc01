package au.belrirex.app.domain

/** The SIM chosen to send the codes: a phone account id and the component that owns it. */
data class SimChoice(
    val accountId: String,
    val componentPackage: String,
    val componentClass: String,
    val label: String,
)
