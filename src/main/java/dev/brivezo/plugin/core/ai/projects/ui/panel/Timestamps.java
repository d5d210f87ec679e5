package dev.brivezo.plugin.core.ai.projects.ui.panel;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import dev.brivezo.plugin.core.ai.projects.Messages;

/**
 * Times worded relative to now, the one wording for every list of the
 * plug-in (recent conversations, file history).
 */
public final class Timestamps {

    private Timestamps() {
    }

    /**
     * How long ago {@code at} was seen from {@code now}, or how far ahead it
     * lies when it is later (a clock set differently elsewhere).
     */
    public static String relative(Instant at, Instant now) {
        Duration elapsed = Duration.between(at, now);
        if (elapsed.isNegative()) {
            return ahead(elapsed.negated());
        }
        long minutes = elapsed.toMinutes();
        long hours = elapsed.toHours();
        long days = elapsed.toDays();
        if (minutes < 1) {
            return Messages.tr("welcome.ago.now");
        }
        if (minutes < 60) {
            return Messages.tr("welcome.ago.minutes", String.valueOf(minutes));
        }
        if (hours < 24) {
            return hours == 1 ? Messages.tr("welcome.ago.hour")
                    : Messages.tr("welcome.ago.hours", String.valueOf(hours));
        }
        if (days < 2) {
            return Messages.tr("welcome.ago.yesterday");
        }
        if (days < 14) {
            return Messages.tr("welcome.ago.days", String.valueOf(days));
        }
        // Weeks up to two months, then the date.
        if (days < 60) {
            return Messages.tr("welcome.ago.weeks", String.valueOf(days / 7));
        }
        return DateTimeFormatter.ofPattern(Messages.tr("welcome.ago.date"), Messages.locale())
                .withZone(ZoneId.systemDefault()).format(at);
    }

    /** A time still to come, in the coarsest unit, truncated like the past ones. */
    private static String ahead(Duration left) {
        if (left.toMinutes() < 1) {
            return Messages.tr("welcome.ago.now");
        }
        if (left.toHours() < 1) {
            return Messages.tr("ui.time.in.minutes", String.valueOf(left.toMinutes()));
        }
        if (left.toDays() < 1) {
            return Messages.tr("ui.time.in.hours", String.valueOf(left.toHours()));
        }
        return Messages.tr("ui.time.in.days", String.valueOf(left.toDays()));
    }
}
