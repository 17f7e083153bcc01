package au.belrirex.app.domain

/** Optus network codes for unconditional call forwarding. */
object ForwardingCodes {
    fun enable(number: String): String = "*21*$number#"

    fun disable(): String = "##21#"

    fun status(): String = "*#21#"

    /** A tel: URI for [code]; `#` must be sent as `%23` or the dialler drops the rest. */
    fun telUri(code: String): String = "tel:" + code.replace("#", "%23")
}
