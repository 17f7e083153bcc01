package au.belrirex.app

/** The screens RosterApp routes between. */
enum class Screen { CHECKLIST, SETTINGS, SMS_LOG, ROSTER, HOME }
