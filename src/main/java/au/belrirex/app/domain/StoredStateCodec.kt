/*
 * Converts a StoredState to line-based key=value text and back. encode writes fixed keys, with
 * indexed groups preceded by a count. decode first reads every line into a map, where a repeated
 * key keeps its last value, and then rebuilds each object by key lookup, so line order does not
 * matter. The decoded config goes through RosterCalculator.withCycleLength before use. Optional
 * sections (SIM, manual override, last applied key, last attempt) are written only when present
 * and restored only when their key parses.
 */
package au.belrirex.app.domain

import java.net.URLDecoder
import java.net.URLEncoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

/**
 * Encodes/decodes the persisted app state as simple text —
 * `key=url-encoded-value` per line. Values are URL-encoded so phone numbers,
 * display names, and the package/class of the chosen SIM never collide with
 * the separators used here.
 *
 * Decoding ignores unknown keys and returns null on version mismatch or
 * structurally broken data rather than throwing.
 */
object StoredStateCodec {

    /**
     * decode rejects any text whose version value is not exactly this string, including text with
     * no version line.
     */
    private const val VERSION = "1"

    fun encode(state: StoredState): String = buildString {
        // Only the value is URL-encoded. Keys are built from literals and integer indices, so they
        // never contain '=' or a line break.
        fun line(key: String, value: String) {
            append(key).append('=').append(URLEncoder.encode(value, "UTF-8")).append('\n')
        }

        val c = state.config
        line("version", VERSION)
        line("cycleLength", c.cycleLengthWeeks.toString())
        line("cycleStart", c.cycleStartDate.toString())
        line("handoverDay", c.handoverDay.name)
        line("handoverTime", c.handoverTime.toString())
        line("nightStart", c.nightStart.toString())
        line("nightEnd", c.nightEnd.toString())
        line("continuousWeekend", c.continuousWeekend.toString())
        line("weekendStartDay", c.weekendStartDay.name)
        line("weekendStartTime", c.weekendStartTime.toString())
        line("weekendEndDay", c.weekendEndDay.name)
        line("weekendEndTime", c.weekendEndTime.toString())

        // The count comes first so that decode knows how many indexed groups to read. For example,
        // two contacts produce contact.0.* and contact.1.*.
        line("contactCount", c.contacts.size.toString())
        c.contacts.forEachIndexed { i, contact ->
            line("contact.$i.id", contact.id)
            line("contact.$i.name", contact.name)
            line("contact.$i.number", contact.number)
        }
        // All assignee ids are stored in one comma-joined value. decode splits on ',' and drops
        // blank pieces, so an empty list encodes as an empty value and decodes back to an empty
        // list.
        line("weekAssignees", c.weekAssignees.joinToString(","))

        line("personalNumber", c.personalNumber)
        line("personalFallback", c.personalFallbackEnabled.toString())
        line("smsForwarding", c.smsForwardingEnabled.toString())

        // Entries are sorted by their ISO yyyy-MM-dd strings, which puts them in date order for
        // four-digit years and makes the output stable for equal overrides.
        val weekItems = state.overrides.weeks.entries.sortedBy { it.key.toString() }
        line("weekOverrideCount", weekItems.size.toString())
        weekItems.forEachIndexed { i, (date, id) ->
            line("weekOverride.$i.date", date.toString())
            line("weekOverride.$i.contact", id)
        }
        val shiftItems = state.overrides.shifts.entries.sortedBy { it.key }
        line("shiftOverrideCount", shiftItems.size.toString())
        shiftItems.forEachIndexed { i, (key, id) ->
            line("shiftOverride.$i.key", key)
            line("shiftOverride.$i.contact", id)
        }

        // The whole SIM section is left out when sim is null. decode treats a missing sim.id as no
        // SIM.
        state.sim?.let { sim ->
            line("sim.id", sim.accountId)
            line("sim.pkg", sim.componentPackage)
            line("sim.cls", sim.componentClass)
            line("sim.label", sim.label)
        }
        // A null number or name is written as an empty value, and decode turns blank values back
        // into null.
        state.manual?.let { m ->
            line("manual.on", m.on.toString())
            line("manual.number", m.number.orEmpty())
            line("manual.name", m.name.orEmpty())
            line("manual.until", m.untilEpochMillis.toString())
        }
        state.lastAppliedKey?.let { line("lastApplied", it) }
        state.lastAttempt?.let { a ->
            line("attempt.at", a.atEpochMillis.toString())
            line("attempt.ok", a.success.toString())
            line("attempt.detail", a.detail)
        }
    }

    /**
     * Returns null if the version does not match, the cycle length is outside its range, a
     * required key is absent, or a counted group is incomplete. A RuntimeException thrown while
     * parsing dates, times or day names also yields null instead of propagating.
     */
    fun decode(text: String): StoredState? {
        return try {
            val map = HashMap<String, String>()
            text.lineSequence().forEach { raw ->
                if (raw.isBlank() || !raw.contains('=')) return@forEach
                val key = raw.substringBefore('=')
                val value = URLDecoder.decode(raw.substringAfter('='), "UTF-8")
                map[key] = value
            }
            if (map["version"] != VERSION) return null

            val cycleLength = map["cycleLength"]?.toIntOrNull() ?: return null
            // Only cycles of 1 to 8 weeks are accepted. For example, a value of "0" or "9" makes
            // the whole decode return null.
            if (cycleLength !in 1..8) return null

            // A missing count means no contacts. A count whose contact.i.id is absent rejects the
            // whole state, because return null leaves decode itself. A missing name or number
            // becomes empty.
            val contactCount = map["contactCount"]?.toIntOrNull() ?: 0
            val contacts = (0 until contactCount).map { i ->
                val id = map["contact.$i.id"] ?: return null
                Contact(id, map["contact.$i.name"].orEmpty(), map["contact.$i.number"].orEmpty())
            }
            val weekAssignees = map["weekAssignees"].orEmpty()
                .split(',').filter { it.isNotBlank() }

            // continuousWeekend defaults to false when absent, while personalFallback and
            // smsForwarding default to true when absent.
            val config = RosterConfig(
                cycleLengthWeeks = cycleLength,
                cycleStartDate = LocalDate.parse(map["cycleStart"] ?: return null),
                handoverDay = DayOfWeek.valueOf(map["handoverDay"] ?: return null),
                handoverTime = LocalTime.parse(map["handoverTime"] ?: return null),
                nightStart = LocalTime.parse(map["nightStart"] ?: return null),
                nightEnd = LocalTime.parse(map["nightEnd"] ?: return null),
                continuousWeekend = map["continuousWeekend"] == "true",
                weekendStartDay = DayOfWeek.valueOf(map["weekendStartDay"] ?: return null),
                weekendStartTime = LocalTime.parse(map["weekendStartTime"] ?: return null),
                weekendEndDay = DayOfWeek.valueOf(map["weekendEndDay"] ?: return null),
                weekendEndTime = LocalTime.parse(map["weekendEndTime"] ?: return null),
                contacts = contacts,
                weekAssignees = weekAssignees,
                personalNumber = map["personalNumber"].orEmpty(),
                personalFallbackEnabled = map["personalFallback"]?.let { it == "true" } ?: true,
                smsForwardingEnabled = map["smsForwarding"]?.let { it == "true" } ?: true,
            ).let { RosterCalculator.withCycleLength(it, it.cycleLengthWeeks) }

            // A repeated date keeps the contact from its highest index. The LinkedHashMap keeps
            // the entries in index order.
            val weekCount = map["weekOverrideCount"]?.toIntOrNull() ?: 0
            val weeks = LinkedHashMap<LocalDate, String>()
            for (i in 0 until weekCount) {
                weeks[LocalDate.parse(map["weekOverride.$i.date"] ?: return null)] =
                    map["weekOverride.$i.contact"] ?: return null
            }
            val shiftCount = map["shiftOverrideCount"]?.toIntOrNull() ?: 0
            val shifts = LinkedHashMap<String, String>()
            for (i in 0 until shiftCount) {
                shifts[map["shiftOverride.$i.key"] ?: return null] =
                    map["shiftOverride.$i.contact"] ?: return null
            }

            // The SIM is restored only when sim.id exists. Its other fields default to empty
            // strings.
            val sim = map["sim.id"]?.let { id ->
                SimChoice(
                    accountId = id,
                    componentPackage = map["sim.pkg"].orEmpty(),
                    componentClass = map["sim.cls"].orEmpty(),
                    label = map["sim.label"].orEmpty(),
                )
            }
            // The manual override is restored only if manual.until parses as a Long. For example,
            // "abc" silently drops the override and does not fail the decode.
            val manual = map["manual.until"]?.toLongOrNull()?.let { until ->
                ManualOverride(
                    on = map["manual.on"] == "true",
                    number = map["manual.number"]?.ifBlank { null },
                    name = map["manual.name"]?.ifBlank { null },
                    untilEpochMillis = until,
                )
            }

            // lastAttempt is likewise restored only when attempt.at parses as a Long. A missing
            // attempt.ok reads as false.
            StoredState(
                config = config,
                overrides = RosterOverrides(weeks, shifts),
                sim = sim,
                manual = manual,
                lastAppliedKey = map["lastApplied"],
                lastAttempt = map["attempt.at"]?.toLongOrNull()?.let { at ->
                    AttemptRecord(at, map["attempt.ok"] == "true", map["attempt.detail"].orEmpty())
                },
            )
        } catch (e: RuntimeException) {
            // Lookups that use toIntOrNull or toLongOrNull fall back without throwing. Failures
            // from LocalDate.parse, LocalTime.parse, DayOfWeek.valueOf or URLDecoder end up here.
            null
        }
    }
}
