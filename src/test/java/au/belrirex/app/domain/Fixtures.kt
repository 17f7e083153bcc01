package au.belrirex.app.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

val SYDNEY: ZoneId = ZoneId.of("Australia/Sydney")

/**
 * The default roster from Friday 4 December 2026: handover Fridays 17:00, nights 17:00 to 06:00,
 * a continuous weekend; week 1 me, week 2 Alex, week 3 Sam; my phone is 0400 000 001.
 */
val ROSTER = RosterCalculator.defaultConfig(LocalDate.of(2026, 12, 4)).copy(
    contacts = listOf(
        Contact("me", "Me (no forwarding)", ""),
        Contact("person-2", "Alex", "0411 111 111"),
        Contact("person-3", "Sam", "0422 222 222"),
    ),
    personalNumber = "0400 000 001",
)

/** December 2026 in Sydney. */
fun dec(day: Int, hour: Int, minute: Int = 0): ZonedDateTime =
    ZonedDateTime.of(LocalDateTime.of(2026, 12, day, hour, minute), SYDNEY)
