/*
 * Turns the roster configuration, its overrides, any manual override and the last forwarding
 * attempt into the plain-language sentences of a HomeSummary for one moment. The effective
 * decision from RosterCalculator drives the headline, calls line and overnight note. The
 * roster-week, next-change, text and last-attempt lines are worked out separately from the same
 * inputs, with times shown in the zone of at.
 */
package au.belrirex.app.ui

import au.belrirex.app.domain.AttemptRecord
import au.belrirex.app.domain.ManualOverride
import au.belrirex.app.domain.PhoneNumbers
import au.belrirex.app.domain.RosterCalculator
import au.belrirex.app.domain.RosterConfig
import au.belrirex.app.domain.RosterOverrides
import java.time.Instant
import java.time.ZonedDateTime

/**
 * Builds every sentence the home screen shows.
 */
fun summarize(
    config: RosterConfig,
    overrides: RosterOverrides,
    manual: ManualOverride?,
    lastAttempt: AttemptRecord?,
    at: ZonedDateTime,
): HomeSummary {
    // The headline, calls line and overnight note all follow this one decision, so they cannot
    // disagree about where calls go.
    val decision = RosterCalculator.effectiveDecision(config, overrides, manual, at)
    // The contact named exactly "My phone" stands for the user's own phone and is read out as
    // "your phone" rather than by name.
    val onPhone = decision.personName == RosterCalculator.PERSONAL_NAME
    val weekStart = RosterCalculator.weekStartContaining(config, at)
    val cycleWeek = RosterCalculator.cycleWeekNumber(config, at)
    val weekName = weekStart?.let { RosterCalculator.weekContact(config, overrides, it).name }

    // Falls back to the roster start sentence whenever either the cycle week or the week contact
    // lookup yields null.
    val rosterThis = when {
        cycleWeek != null && weekName != null ->
            "This week: $weekName (week $cycleWeek of ${config.cycleLengthWeeks})"
        else -> "The roster starts ${formatWhen(RosterCalculator.cycleStart(config, at.zone))}."
    }

    // Order matters: a manual decision wins first, then the own-phone cases, so a shift routed to
    // "My phone" never shows the "On until" time.
    val overnight = when {
        decision.manual -> null // home screen shows the manual reason instead
        onPhone && decision.inShift ->
            "It is on-call time. Nobody else is rostered, so calls go to your phone."
        onPhone -> "Outside on-call hours. Calls go to your phone."
        decision.inShift && decision.on && decision.shift != null ->
            "On until ${formatWhen(decision.shift.end)}."
        decision.inShift -> "It is on-call time. Calls stay on this phone for this shift."
        else -> "Outside on-call hours. Calls come to this phone."
    }

    // A next change that turns forwarding on names its target, with "My phone" again read as "your
    // phone" and a null name read as "the next person".
    val nextChangeSentence = when (val next = RosterCalculator.nextChange(config, overrides, at)) {
        null -> "No further roster changes."
        else -> if (next.decision.on) {
            val who = if (next.decision.personName == RosterCalculator.PERSONAL_NAME) "your phone"
            else next.decision.personName ?: "the next person"
            "Next change ${formatWhen(next.at)}. Calls will go to $who."
        } else {
            "Next change ${formatWhen(next.at)}. Forwarding turns off."
        }
    }

    // The note needs both a manual decision and a stored override; its end time is converted from
    // epoch millis into the zone of at.
    val manualNote = if (decision.manual && manual != null) {
        val until = Instant.ofEpochMilli(manual.untilEpochMillis).atZone(at.zone)
        "Manual override until ${formatWhen(until)}. Then the roster takes over."
    } else null

    val phoneDisplay = decision.number?.let { PhoneNumbers.display(it) }
    val assignedSentence = if (onPhone) "your phone" else (decision.personName ?: "the rostered number")
    val forwardTarget = PhoneNumbers.display(config.personalNumber)
    // A blank personal number is reported as missing only when SMS forwarding is enabled.
    val smsSentence = when {
        !config.smsForwardingEnabled -> "Texts stay on this phone."
        forwardTarget.isBlank() -> "Texts are set to forward, but your personal number is missing."
        else -> "Texts go to your phone ($forwardTarget)."
    }

    // With no attempt this stays null, and lastAttemptFailed below is true only for a recorded
    // failure.
    val lastSentence = lastAttempt?.let {
        val word = if (it.success) "succeeded" else "failed"
        val whenText = formatWhen(Instant.ofEpochMilli(it.atEpochMillis).atZone(at.zone))
        "Last attempt $word $whenText. ${it.detail}"
    }

    val headline = if (decision.on) "Forwarding is on" else "Forwarding is off"
    val callsSentence = if (decision.on) "Calls go to $assignedSentence." else "Calls come to this phone."

    // forwardChoices keeps only the contacts whose numbers PhoneNumbers judges plausible.
    return HomeSummary(
        on = decision.on,
        headline = headline,
        detail = callsSentence,
        numberLine = phoneDisplay,
        textsLine = smsSentence,
        weekLine = rosterThis,
        shiftLine = overnight,
        nextLine = nextChangeSentence,
        manualLine = manualNote,
        lastAttemptLine = lastSentence,
        lastAttemptFailed = lastAttempt?.success == false,
        forwardChoices = config.contacts.filter { PhoneNumbers.isPlausible(it.number) },
    )
}
