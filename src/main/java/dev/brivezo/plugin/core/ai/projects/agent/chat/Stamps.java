/*
 * Formats instants and dates for display in a given zone or locale. The time, full and transcript
 * forms use fixed patterns, the day heading uses localised names, and dayAndTime uses the locale's
 * own date and time styles.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/** Time-stamp formatting in the user's zone and locale (24-hour clock). */
final class Stamps {
    /**
     * Locale.ROOT keeps digits and separators fixed whatever the user's locale; HH runs from 00 to
     * 23.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    /**
     * Adds the date and seconds to the fixed clock form.
     */
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    /**
     * Same as FULL, but to the minute.
     */
    private static final DateTimeFormatter TRANSCRIPT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    private Stamps() { }

    static String time(Instant at, ZoneId zone) {
        return TIME.format(at.atZone(zone));
    }

    static String full(Instant at, ZoneId zone) {
        return FULL.format(at.atZone(zone));
    }

    static String transcript(Instant at, ZoneId zone) {
        return TRANSCRIPT.format(at.atZone(zone));
    }

    /** "Thursday, 30 July" for this year, year appended for others. */
    static String day(LocalDate day, LocalDate today, Locale locale) {
        // The year is omitted whenever the two dates share a calendar year, regardless of month; a
        // day in any other year carries it.
        String style = day.getYear() == today.getYear() ? "EEEE, d MMMM" : "EEEE, d MMMM yyyy";
        // The pattern is built on each call, and the weekday and month names come from the given
        // locale.
        return DateTimeFormatter.ofPattern(style, locale).format(day);
    }

    static String dayAndTime(Instant at, ZoneId zone, Locale locale) {
        // MEDIUM date and SHORT time, both taken from the locale rather than from a fixed pattern.
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale).format(at.atZone(zone));
    }
}
