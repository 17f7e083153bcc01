/*
 * Round-trips a full stored state through the text codec and checks that decode returns null for
 * text it should not accept. The extra contact's name holds an ampersand, an equals sign and a
 * newline, so the round trip passes only if those characters survive encoding.
 */
package au.belrirex.app.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StoredStateCodecTest {
    private val state = StoredState(
        config = ROSTER.copy(contacts = ROSTER.contacts + Contact("person-4", "Jo & Lee = ok\nnew", "+61 433")),
        overrides = RosterOverrides(
            weeks = mapOf(LocalDate.of(2026, 12, 11) to "person-3"),
            shifts = mapOf("night:2026-12-15" to "me"),
        ),
        sim = SimChoice("3", "com.android.phone", "com.android.services.telephony.TelephonyConnectionService", "Optus"),
        manual = ManualOverride(true, "0411111111", "Alex", 1_800_000_000_000L),
        lastAppliedKey = "on:0411111111",
        lastAttempt = AttemptRecord(1_799_000_000_000L, false, "Background code was rejected (2)."),
    )

    @Test
    fun roundTripKeepsEverything() {
        assertEquals(state, StoredStateCodec.decode(StoredStateCodec.encode(state)))
        // Optional parts left null must decode as null again.
        val bare = state.copy(sim = null, manual = null, lastAppliedKey = null, lastAttempt = null)
        assertEquals(bare, StoredStateCodec.decode(StoredStateCodec.encode(bare)))
    }

    @Test
    fun rejectsTextItCannotTrust() {
        val text = StoredStateCodec.encode(state)
        // Each edit breaks one piece of the encoded text: an unknown version, a cycle length of 9,
        // an unparseable start date, or a contact missing its id. Each makes decode reject the
        // whole text, as does empty input.
        assertNull(StoredStateCodec.decode(text.replace("version=1", "version=2")))
        assertNull(StoredStateCodec.decode(text.replace("cycleLength=3", "cycleLength=9")))
        assertNull(StoredStateCodec.decode(text.replace("cycleStart=2026-12-04", "cycleStart=someday")))
        assertNull(StoredStateCodec.decode(text.replace("contact.1.id=", "gone=")))
        assertNull(StoredStateCodec.decode(""))
    }
}
