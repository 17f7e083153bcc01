package au.belrirex.app.sms

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** One handled text: when it came, what became of it, and who sent it. */
data class SmsLogEntry(val atEpochMillis: Long, val status: String, val sender: String)

/** The log of incoming texts and what was done with each, kept on the phone. */
class SmsLogStore(context: Context) {
    private val prefs = context.getSharedPreferences("sms_log", Context.MODE_PRIVATE)

    /** Newest first. */
    fun recent(): List<SmsLogEntry> {
        val items = JSONArray(prefs.getString(KEY, "[]"))
        return (0 until items.length()).map { i ->
            val item = items.getJSONObject(i)
            SmsLogEntry(item.getLong("at"), item.getString("status"), item.getString("sender"))
        }
    }

    /** Adds an entry at the front. */
    fun record(atEpochMillis: Long, status: String, sender: String) {
        val items = JSONArray().put(
            JSONObject().put("at", atEpochMillis).put("status", status).put("sender", sender),
        )
        val old = JSONArray(prefs.getString(KEY, "[]"))
        for (i in 0 until old.length()) items.put(old.get(i))
        prefs.edit().putString(KEY, items.toString()).commit()
    }

    private companion object {
        const val KEY = "entries"
    }
}
