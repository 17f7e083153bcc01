package au.belrirex.app

import android.content.Context

/** Small settings that are not part of the roster, kept across restarts. */
class AppFlags(context: Context) {
    private val prefs = context.getSharedPreferences("flags", Context.MODE_PRIVATE)

    fun checklistDone(): Boolean = prefs.getBoolean(CHECKLIST_DONE, false)

    fun setChecklistDone() {
        prefs.edit().putBoolean(CHECKLIST_DONE, true).apply()
    }

    private companion object {
        const val CHECKLIST_DONE = "checklist_done"
    }
}
