/*
 * Checks Timestamps.relative, which words an instant against a given now. Past times step from now
 * through minutes, an hour, hours, yesterday, days and weeks to a formatted date, and future times
 * read as in minutes, hours or days. NOW is fixed and passed in, and each expected text comes from
 * Messages, so results never depend on the clock.
 */
package dev.brivezo.plugin.core.ai.projects.ui.panel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dev.brivezo.plugin.core.ai.projects.Messages;

class TimestampsTest {

    private static final Instant NOW = Instant.parse("2025-07-30T12:00:00Z");

    @BeforeEach
    void needsTheBundle() {
        // Messages cannot load at all without its bundle, which another part of the build brings.
        assumeTrue(Messages.class.getResource("messages.properties") != null);
    }

    @Test
    void pastTimesChangeUnitAtEachBoundary() {
        // 59 seconds still reads as now; at one minute the minute wording starts.
        assertEquals(Messages.tr("welcome.ago.now"), before(Duration.ofSeconds(59)));
        assertEquals(Messages.tr("welcome.ago.minutes", "1"), before(Duration.ofMinutes(1)));
        assertEquals(Messages.tr("welcome.ago.minutes", "59"), before(Duration.ofMinutes(59)));
        // 119 minutes is below two hours, so it still reads as one hour.
        assertEquals(Messages.tr("welcome.ago.hour"), before(Duration.ofMinutes(119)));
        assertEquals(Messages.tr("welcome.ago.hours", "23"), before(Duration.ofHours(23)));
        // 47 hours reads as yesterday, while 23 hours is still counted in hours.
        assertEquals(Messages.tr("welcome.ago.yesterday"), before(Duration.ofHours(47)));
        assertEquals(Messages.tr("welcome.ago.days", "13"), before(Duration.ofDays(13)));
        // Weeks begin at 14 days with 2; 59 days is 8 whole weeks, 56 days, and is still worded in
        // weeks.
        assertEquals(Messages.tr("welcome.ago.weeks", "2"), before(Duration.ofDays(14)));
        assertEquals(Messages.tr("welcome.ago.weeks", "8"), before(Duration.ofDays(59)));
        // From two months back on, the date itself.
        assertEquals(DateTimeFormatter.ofPattern(Messages.tr("welcome.ago.date"), Messages.locale())
                .withZone(ZoneId.systemDefault()).format(NOW.minus(Duration.ofDays(60))), before(Duration.ofDays(60)));
    }

    @Test
    void laterTimesAreWordedAhead() {
        // 30 seconds ahead reads as now, like a past time under a minute.
        assertEquals(Messages.tr("welcome.ago.now"), Timestamps.relative(NOW.plusSeconds(30), NOW));
        assertEquals(Messages.tr("ui.time.in.minutes", "5"), Timestamps.relative(NOW.plus(Duration.ofMinutes(5)), NOW));
        assertEquals(Messages.tr("ui.time.in.hours", "3"), Timestamps.relative(NOW.plus(Duration.ofHours(3)), NOW));
        assertEquals(Messages.tr("ui.time.in.days", "2"), Timestamps.relative(NOW.plus(Duration.ofDays(2)), NOW));
    }

    private static String before(Duration elapsed) {
        return Timestamps.relative(NOW.minus(elapsed), NOW);
    }
}
