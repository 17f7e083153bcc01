package au.belrirex.app.data

import android.content.Context
import au.belrirex.app.domain.StoredState
import au.belrirex.app.domain.StoredStateCodec

/** Keeps the app's [StoredState] on the phone as [StoredStateCodec] text, so it survives a restart. */
class RosterRepository(context: Context) {
    private val prefs = context.getSharedPreferences("roster", Context.MODE_PRIVATE)

    /** Null when nothing is saved yet, or the saved text can't be read. */
    fun load(): StoredState? = prefs.getString(KEY, null)?.let { StoredStateCodec.decode(it) }

    fun save(state: StoredState) {
        prefs.edit().putString(KEY, StoredStateCodec.encode(state)).commit()
    }

    private companion object {
        const val KEY = "state"
    }
}
