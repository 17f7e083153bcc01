package au.belrirex.app.forward

import au.belrirex.app.domain.SimChoice

/** One SIM choice in the picker; a null [choice] is the always-present "Default SIM" row. */
data class SimOption(val choice: SimChoice?, val label: String)
