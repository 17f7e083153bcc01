package au.belrirex.app.domain

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

val SYDNEY: ZoneId = ZoneId.of("Australia/Sydney")

/** Handover Fridays 17:00 from Friday 4 December 2026: week 1 me, week 2 Alex, week 3 Sam. */
val ROSTER = RosterConfig(
    cycleLengthWeeks = 3,
    cycleStartDate = LocalDate.of(2026, 12, 4),
    handoverDay = DayOfWeek.FRIDAY,
    handoverTime = LocalTime.of(17, 0),
    nightStart = LocalTime.of(17, 0),
    nightEnd = LocalTime.of(6, 0),
    continuousWeekend = true,
    weekendStartDay = DayOfWeek.FRIDAY,
    weekendStartTime = LocalTime.of(17, 0),
    weekendEndDay = DayOfWeek.MONDAY,
    weekendEndTime = LocalTime.of(6, 0),
    contacts = listOf(
        Contact("me", "Me (no forwarding)", ""),
        Contact("person-2", "Alex", "0411 111 111"),
        Contact("person-3", "Sam", "0422 222 222"),
    ),
    weekAssignees = listOf("me", "person-2", "person-3"),
    personalNumber = "0400 000 001",
)

/** December 2026 in Sydney. */
fun dec(day: Int, hour: Int, minute: Int = 0): ZonedDateTime =
    ZonedDateTime.of(LocalDateTime.of(2026, 12, day, hour, minute), SYDNEY)
