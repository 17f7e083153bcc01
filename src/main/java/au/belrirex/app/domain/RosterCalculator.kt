/*
 * Works out, from a repeating weekly roster, its week and shift overrides and an optional manual
 * override, whether calls should be forwarded at a given instant, to which number and for whom,
 * and when that answer next changes. `cycleStart`, `elapsedWeeks` and `plusWeeks` place cover
 * weeks on the local wall clock. `shiftsForWeek` lays night and weekend shifts over each week, and
 * `coveringShift` picks the one running at the instant. `resolveContact` then applies a shift
 * override, else a week override, else the rotation, and `decisionAt` turns the result into a
 * `ForwardingDecision`. `effectiveDecision` and `nextChange` layer the manual override and the
 * personal fallback on top. Nothing is stored between calls, and all arithmetic runs in the zone
 * of the `ZonedDateTime` passed in.
 */
package au.belrirex.app.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Pure roster arithmetic. No system clock: every function takes the instant it
 * is asked about, in the zone of the [ZonedDateTime] it is given.
 */
object RosterCalculator {

    /**
     * Id that `contact` and `me` fall back to, and that `withCycleLength` re-inserts when it is
     * missing from the contacts.
     */
    const val ME_ID = "me"
    /**
     * Name written onto decisions that `withPersonalFallback` redirects to the configured personal
     * number.
     */
    const val PERSONAL_NAME = "My phone"
    /**
     * Bounds that `withCycleLength` clamps the requested rotation size to.
     */
    const val MIN_WEEKS = 1
    const val MAX_WEEKS = 8

    /** The roster the app starts from: a three-week cycle handing over on Fridays at 17:00. */
    fun defaultConfig(today: LocalDate): RosterConfig =
        RosterConfig(
            cycleLengthWeeks = 3,
            cycleStartDate = alignToHandover(today, DayOfWeek.FRIDAY),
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
                Contact(ME_ID, "Me (no forwarding)", ""),
                Contact("person-2", "Person 2", ""),
                Contact("person-3", "Person 3", ""),
            ),
            weekAssignees = listOf(ME_ID, "person-2", "person-3"),
        )

    /** The first [handoverDay] on or after [date]. */
    fun alignToHandover(date: LocalDate, handoverDay: DayOfWeek): LocalDate =
        date.plusDays(((handoverDay.value - date.dayOfWeek.value + 7) % 7).toLong())

    /**
     * Set the rotation size (1–8 weeks): grow or trim [RosterConfig.weekAssignees]
     * to match, and add any contact slots the new weeks need. The "me" contact is
     * restored if it is missing.
     */
    fun withCycleLength(config: RosterConfig, weeks: Int): RosterConfig {
        // Out-of-range sizes are clamped rather than rejected: 0 becomes 1 and 12 becomes 8.
        val length = weeks.coerceIn(MIN_WEEKS, MAX_WEEKS)
        val contacts = config.contacts.toMutableList()
        // The me contact goes back at the front, so `me` finds a configured entry again.
        if (contacts.none { it.id == ME_ID }) {
            contacts.add(0, Contact(ME_ID, "Me (no forwarding)", ""))
        }
        val assignees = config.weekAssignees.toMutableList()
        // New ids follow the current list size: growing three assignees to five appends person-4
        // and person-5.
        while (assignees.size < length) {
            val id = "person-${assignees.size + 1}"
            // A contact that already has the id is reused, so its name and number survive a shrink
            // followed by a regrow.
            if (contacts.none { it.id == id }) {
                contacts.add(Contact(id, "Person ${assignees.size + 1}", ""))
            }
            assignees.add(id)
        }
        // `take` trims the assignees when shrinking, but contacts are never removed here.
        return config.copy(
            cycleLengthWeeks = length,
            contacts = contacts,
            weekAssignees = assignees.take(length),
        )
    }

    /** The first handover day on or after the configured cycle start date, at the handover time. */
    fun cycleStart(config: RosterConfig, zone: ZoneId): ZonedDateTime =
        zoned(alignToHandover(config.cycleStartDate, config.handoverDay), config.handoverTime, zone)

    /** The start of the cover week containing [at], or null if the cycle hasn't started yet. */
    fun weekStartContaining(config: RosterConfig, at: ZonedDateTime): ZonedDateTime? {
        // Computing the start in the zone of `at` keeps the handover at the same wall-clock time
        // whatever zone the caller uses.
        val start = cycleStart(config, at.zone)
        if (at.isBefore(start)) return null
        // Example: start Friday 17:00, `at` on the Wednesday twelve days later at 09:00. One week
        // has elapsed, so the result is the Friday seven days after the start, at 17:00.
        return plusWeeks(start, elapsedWeeks(start, at))
    }

    /** 1-based position of the week-start containing [at] within its cycle (1..length), or null before the first. */
    fun cycleWeekNumber(config: RosterConfig, at: ZonedDateTime): Int? {
        // Before the first handover there is no week number at all, rather than a wrapped one.
        val weekStart = weekStartContaining(config, at) ?: return null
        return cycleIndex(config, weekStart) + 1
    }

    /** The next handover after [at]; the cycle start itself when [at] is before it. */
    fun nextHandover(config: RosterConfig, at: ZonedDateTime): ZonedDateTime {
        // The comparison is made in the zone of `at`, the same way `weekStartContaining` makes it.
        val start = cycleStart(config, at.zone)
        if (at.isBefore(start)) return start
        // At exactly a handover the week counts as already elapsed, so the result is the following
        // handover a week later and is always strictly after `at`.
        return plusWeeks(start, elapsedWeeks(start, at) + 1)
    }

    /** The whole answer at an instant: (should forward?, to what number?, for whom?). */
    fun decisionAt(
        config: RosterConfig,
        overrides: RosterOverrides,
        at: ZonedDateTime,
    ): ForwardingDecision {
        // This is the week number at `at` itself, which can differ from the week the covering
        // shift began in.
        val cycleWeek = cycleWeekNumber(config, at)
        val shift = coveringShift(config, at)
        if (shift == null) {
            // No shift covers this instant: forwarding stays off, but the open
            // week's holder name (null before the cycle starts) is carried along.
            val name = (if (cycleWeek != null) weekContact(config, overrides, weekStartContaining(config, at)!!) else null)?.name
            return ForwardingDecision(false, null, name, null, cycleWeek, false, null, false)
        }
        // A shift that spills past a handover still resolves through the week it started in, so
        // the earlier holder keeps it until it ends.
        val assignee = resolveContact(config, overrides, shift)
        // A number that normalises to nothing becomes null, which is what switches the decision
        // off.
        val number = PhoneNumbers.normalise(assignee.number).ifEmpty { null }
        // The week number of the week the shift started in, next to the week number at [at].
        val shiftWeek = cycleWeekNumber(config, shift.start)
        return ForwardingDecision(
            number != null,
            number,
            assignee.name.ifBlank { "Unnamed" },
            shiftWeek,
            cycleWeek,
            true,
            shift,
            false,
        )
    }

    /**
     * The decision **right now**: a live manual override while it lasts,
     * otherwise the roster's decision with the personal fallback applied. A
     * manual override is only on when its number normalises to something
     * non-empty.
     */
    fun effectiveDecision(
        config: RosterConfig,
        overrides: RosterOverrides,
        manual: ManualOverride?,
        at: ZonedDateTime,
    ): ForwardingDecision =
        if (manual != null && at.toInstant().isBefore(Instant.ofEpochMilli(manual.untilEpochMillis))) {
            // The manual override lasts while `at` is strictly before its expiry; at the expiry
            // instant the roster takes over.
            val number = manual.number?.let { PhoneNumbers.normalise(it) }?.ifEmpty { null }
            // A manual override left on without a usable number is reported as off.
            val on = manual.on && number != null
            // Manual decisions bypass `withPersonalFallback`; they are returned exactly as built
            // here.
            ForwardingDecision(on, if (on) number else null, manual.name, null, cycleWeekNumber(config, at), false, null, true)
        } else {
            // The roster's answer gets the personal fallback here, matching how `nextChange`
            // evaluates future instants.
            withPersonalFallback(config, decisionAt(config, overrides, at))
        }

    /**
     * The first shift boundary after [at] at which the forwarding key changes,
     * together with the decision there; null if there is none within the horizon.
     */
    fun nextChange(
        config: RosterConfig,
        overrides: RosterOverrides,
        at: ZonedDateTime,
    ): ScheduledChange? {
        // Only the roster is considered here, not a manual override, with the fallback applied
        // just as for the later candidates, so equal keys really mean the same forwarding.
        val current = forwardingKey(withPersonalFallback(config, decisionAt(config, overrides, at)))
        // The horizon covers two cycles' worth of slack plus three days: a three-week cycle looks
        // 38 days ahead.
        for (time in boundaries(config, at, horizonDays = (config.cycleLengthWeeks + 2) * 7L + 3)) {
            // Boundaries from the week before `at` can lie at or before it and are skipped.
            if (time.isAfter(at)) {
                val decision = withPersonalFallback(config, decisionAt(config, overrides, time))
                // A change of holder that leaves the same number in force is not reported.
                if (forwardingKey(decision) != current) return ScheduledChange(time, decision)
            }
        }
        // Reached when every boundary within the horizon keeps the current key.
        return null
    }

    /**
     * When forwarding has no number to go to and the personal fallback is
     * enabled, forward to my own number if it is plausible. A manual override
     * that was turned off stays off. Returns the input unchanged otherwise.
     */
    fun withPersonalFallback(config: RosterConfig, decision: ForwardingDecision): ForwardingDecision {
        // A decision that already forwards to a number is never replaced.
        if (decision.on && !decision.number.isNullOrBlank()) return decision
        // A manual override switched off is respected; roster decisions always carry manual false
        // and stay eligible.
        if ((!decision.manual || decision.on) && config.personalFallbackEnabled) {
            val mine = PhoneNumbers.normalise(config.personalNumber)
            if (PhoneNumbers.isPlausible(mine)) {
                // The copy sets only the first three fields, so the shift and week numbers of the
                // original decision are kept.
                return decision.copy(true, mine, PERSONAL_NAME)
            }
        }
        return decision
    }

    /** Each coming week's coverage, starting with the one containing [at]. */
    fun weeksAhead(
        config: RosterConfig,
        overrides: RosterOverrides,
        at: ZonedDateTime,
        count: Int,
    ): List<WeekOutlook> {
        // Before the cycle starts, the outlook begins at the first cycle week instead of failing.
        val first = weekStartContaining(config, at) ?: cycleStart(config, at.zone)
        // A count of zero or less yields an empty list.
        return (0 until count).map { weekOutlook(config, overrides, plusWeeks(first, it.toLong())) }
    }

    /** What decides what to forward a call to: the number, plus the on/off it implies. */
    fun forwardingKey(decision: ForwardingDecision): String =
        if (decision.on && !decision.number.isNullOrBlank()) "on:${decision.number}" else "off"

    // region week geometry --------------------------------------------------

    /** Who carries the open rotation in the week starting at [weekStart]. */
    fun weekContact(config: RosterConfig, overrides: RosterOverrides, weekStart: ZonedDateTime): Contact {
        // Week overrides are keyed by the local date of the week start, so a key on any other date
        // never matches.
        overrides.weeks[weekStart.toLocalDate()]?.let { return contact(config, it) }
        // A rotation shorter than the cycle gives null for the missing slots, and those weeks fall
        // to me.
        return contact(config, config.weekAssignees.getOrNull(cycleIndex(config, weekStart)))
    }

    /** The contact for [id], or me when the id is unknown or missing. */
    fun contact(config: RosterConfig, id: String?): Contact =
        id?.let { wanted -> config.contacts.firstOrNull { it.id == wanted } } ?: me(config)

    /**
     * Builds one week's outlook row: its position, span, holder and each shift with its resolved
     * contact.
     */
    private fun weekOutlook(config: RosterConfig, overrides: RosterOverrides, weekStart: ZonedDateTime): WeekOutlook {
        val holder = weekContact(config, overrides, weekStart)
        // Unlike `withPersonalFallback`, the usable-number flag here only checks that
        // normalisation leaves something, not plausibility.
        val shifts = shiftsForWeek(config, weekStart).map { shift ->
            val assignee = resolveContact(config, overrides, shift)
            // Third value: whether the assignee has a usable number.
            ShiftOutlook(
                shift,
                assignee,
                PhoneNumbers.normalise(assignee.number).isNotEmpty(),
                shift.key in overrides.shifts,
            )
        }
        // The week ends where the next one begins, at the same wall-clock handover.
        return WeekOutlook(
            cycleWeek = cycleIndex(config, weekStart) + 1,
            starts = weekStart,
            ends = plusWeeks(weekStart, 1),
            contact = holder,
            weekEdited = weekStart.toLocalDate() in overrides.weeks,
            shifts = shifts,
        )
    }

    /**
     * Precedence: a shift override, then the holder of the week the shift started in, and me for a
     * shift starting before the cycle; an override id missing from the contacts also resolves to
     * me through `contact`.
     */
    private fun resolveContact(config: RosterConfig, overrides: RosterOverrides, shift: CoverageShift): Contact {
        return overrides.shifts[shift.key]?.let { contact(config, it) }
            ?: weekContact(config, overrides, weekStartContaining(config, shift.start) ?: return me(config))
    }

    /**
     * The single shift covering [at], if any. Overlapping candidates break ties
     * on the **earliest start** and then the **longest span**.
     */
    private fun coveringShift(config: RosterConfig, at: ZonedDateTime): CoverageShift? {
        // Before the cycle starts no shift can cover anything.
        val weekStart = weekStartContaining(config, at) ?: return null
        val origin = cycleStart(config, at.zone)
        // Carry the previous week too: a shift that started in it may still be running.
        val candidates = buildList {
            addAll(shiftsForWeek(config, weekStart))
            val prior = plusWeeks(weekStart, -1)
            // The week before the origin is left out, so no pre-cycle shift is ever chosen.
            if (!prior.isBefore(origin)) addAll(shiftsForWeek(config, prior))
        }
        // Shifts are half-open: a shift ending at 06:00 no longer covers 06:00. Shifts from
        // adjacent weeks can overlap, which is why the tie-break is needed.
        return candidates
            .filter { !at.isBefore(it.start) && at.isBefore(it.end) }
            .minWithOrNull(compareBy<CoverageShift> { it.start }.thenByDescending { it.end })
    }

    /** The week's shift lines, in start order: nights plus, if enabled, one unbroken weekend. */
    private fun shiftsForWeek(config: RosterConfig, weekStart: ZonedDateTime): List<CoverageShift> {
        // The week is half-open, and its end is also the next week's start.
        val weekEnd = plusWeeks(weekStart, 1)
        val weekend = if (config.continuousWeekend) weekendShift(config, weekStart, weekEnd) else null
        val nights = nightShifts(config, weekStart, weekEnd)
            .filterNot { weekend != null && overlaps(it, weekend) }
        // The weekend is merged with the nights and the whole list is sorted by start.
        return (nights + listOfNotNull(weekend)).sortedBy { it.start }
    }

    /** One unbroken weekend stint starting within the week, running to the next weekend end. */
    private fun weekendShift(
        config: RosterConfig,
        weekStart: ZonedDateTime,
        weekEnd: ZonedDateTime,
    ): CoverageShift? {
        // Only a weekend start lying in [weekStart, weekEnd) qualifies, so each week owns at most
        // one weekend.
        val start = generateSequence(weekStart.toLocalDate().minusDays(7)) { it.plusDays(1) }
            .takeWhile { !it.isAfter(weekEnd.toLocalDate()) }
            .filter { it.dayOfWeek == config.weekendStartDay }
            .map { zoned(it, config.weekendStartTime, weekStart.zone) }
            .firstOrNull { !it.isBefore(weekStart) && it.isBefore(weekEnd) }
            ?: return null
        // The end is strictly after the start: Friday 17:00 ends at the next Monday 06:00.
        val end = nextOccurrence(start, config.weekendEndDay, config.weekendEndTime)
        // The key embeds the start date, so a shift override sticks to that calendar weekend.
        return CoverageShift("weekend:${start.toLocalDate()}", ShiftKind.WEEKEND, start, end)
    }

    /**
     * The week's night lines: one for each night starting within the week. A
     * night whose end time is not after its start time ends on the next day.
     */
    private fun nightShifts(
        config: RosterConfig,
        weekStart: ZonedDateTime,
        weekEnd: ZonedDateTime,
    ): List<CoverageShift> =
        generateSequence(weekStart.toLocalDate().minusDays(1)) { it.plusDays(1) }
            .takeWhile { !it.isAfter(weekEnd.toLocalDate()) }
            .mapNotNull { date ->
                val start = zoned(date, config.nightStart, weekStart.zone)
                // Scanning starts a day early but keeps only nights starting inside the week, so
                // no night belongs to two weeks.
                if (start.isBefore(weekStart) || !start.isBefore(weekEnd)) return@mapNotNull null
                // Example: 17:00 to 06:00 has an end not after its start, so the night ends on the
                // next day.
                val endDate = if (config.nightEnd.isAfter(config.nightStart)) date else date.plusDays(1)
                var end = zoned(endDate, config.nightEnd, weekStart.zone)
                // The end moves to the next day whenever the zoned end is not after the start, so
                // every night has a positive length.
                if (!end.isAfter(start)) end = zoned(date.plusDays(1), config.nightEnd, weekStart.zone)
                // Keyed by start date, like the weekend, for shift overrides.
                CoverageShift("night:${start.toLocalDate()}", ShiftKind.NIGHT, start, end)
            }
            .toList()

    /**
     * The candidate instants at which the decision can change: every shift
     * boundary from the week before [at] up to [horizonDays] past it, capped at
     * 80 weeks.
     */
    private fun boundaries(config: RosterConfig, at: ZonedDateTime, horizonDays: Long): List<ZonedDateTime> {
        // Before the cycle starts, the scan begins at the origin. If the origin lies beyond the
        // horizon, the loop never runs and no boundaries are returned.
        val origin = cycleStart(config, at.zone)
        val startWeek = weekStartContaining(config, at) ?: origin
        // Start a week early: a shift from the previous week may still be running.
        var weekStart = if (startWeek.isAfter(origin)) plusWeeks(startWeek, -1) else origin
        val end = at.plusDays(horizonDays)
        val times = mutableListOf<ZonedDateTime>()
        var weeks = 0
        while (!weekStart.isAfter(end)) {
            // The 80-week cap bounds the loop; the largest cycle asks for 73 days, about eleven
            // weeks.
            if (++weeks > 80) break
            shiftsForWeek(config, weekStart).forEach { times += it.start; times += it.end }
            weekStart = plusWeeks(weekStart, 1)
        }
        // One shift's end can equal the next one's start, so duplicates are removed before
        // sorting.
        return times.distinct().sorted()
    }

    // endregion

    // region calendar arithmetic -------------------------------------------

    /**
     * The next [day] at [time] strictly after [from], looking up to eight days
     * ahead; a week after [from]'s date otherwise.
     */
    private fun nextOccurrence(from: ZonedDateTime, day: DayOfWeek, time: LocalTime): ZonedDateTime =
        generateSequence(from.toLocalDate()) { it.plusDays(1) }
            .take(9)
            .filter { it.dayOfWeek == day }
            .map { zoned(it, time, from.zone) }
            .firstOrNull { it.isAfter(from) }
            ?: zoned(from.toLocalDate().plusDays(7), time, from.zone)

    /**
     * Half-open test: shifts that merely touch do not overlap.
     */
    private fun overlaps(a: CoverageShift, b: CoverageShift): Boolean =
        a.start.isBefore(b.end) && b.start.isBefore(a.end)

    /**
     * Maps a week start to its 0-based slot in the rotation.
     */
    private fun cycleIndex(config: RosterConfig, weekStart: ZonedDateTime): Int {
        val origin = cycleStart(config, weekStart.zone)
        // This counts whole seven-day spans between local dates, so clock changes do not affect
        // it.
        val elapsed = ChronoUnit.WEEKS.between(origin.toLocalDate(), weekStart.toLocalDate())
        // Coercing to at least 1 keeps the modulo from dividing by zero.
        val length = config.cycleLengthWeeks.coerceAtLeast(1).toLong()
        // Double modulo keeps weeks before the origin in range: week -1 of 3 gives (-1 % 3 + 3) %
        // 3 = 2.
        return (((elapsed % length) + length) % length).toInt()
    }

    /**
     * Whole weeks since [origin], matched on **local date-time** rather than
     * measured in 168 hours, so a week keeps its wall-clock handover across a
     * daylight-saving change. Never negative.
     */
    private fun elapsedWeeks(origin: ZonedDateTime, at: ZonedDateTime): Long {
        // This counts whole weeks by date only and can be one too many on the handover day before
        // the handover time.
        val approx = ChronoUnit.WEEKS.between(origin.toLocalDate(), at.toLocalDate())
        // This is the handover instant after `approx` weeks, at the origin's wall-clock time.
        val landed = zoned(origin.toLocalDate().plusWeeks(approx), origin.toLocalTime(), at.zone)
        // Example: origin Friday 17:00, `at` 10:00 on the Friday two weeks later. Here `approx` is
        // 2, but `at` is before that day's 17:00, so the result is 1.
        return (if (at.isBefore(landed)) approx - 1 else approx).coerceAtLeast(0L)
    }

    /** [origin] moved by whole weeks on the local calendar, keeping its wall-clock time. */
    private fun plusWeeks(origin: ZonedDateTime, weeks: Long): ZonedDateTime =
        zoned(origin.toLocalDate().plusWeeks(weeks), origin.toLocalTime(), origin.zone)

    /**
     * `ZonedDateTime.of` moves a time in a spring-forward gap later by the gap's length and picks
     * the earlier offset in an overlap, so every handover resolves to a single instant.
     */
    private fun zoned(date: LocalDate, time: LocalTime, zone: ZoneId): ZonedDateTime =
        ZonedDateTime.of(LocalDateTime.of(date, time), zone)

    /**
     * Builds an unstored me contact when the configuration lacks one, so lookups always return a
     * contact.
     */
    private fun me(config: RosterConfig): Contact =
        config.contacts.firstOrNull { it.id == ME_ID } ?: Contact(ME_ID, "Me (no forwarding)", "")

    // endregion
}
