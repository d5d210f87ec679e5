/*
 * CronSchedule.parse reads a five-field cron expression into a schedule. Its next method returns
 * the first matching time after a given moment, or null when no date can ever match. Malformed
 * input throws IllegalArgumentException. Every case starts from the same fixed Monday noon in UTC,
 * so the expected results are exact.
 */
package dev.brivezo.plugin.core.ai.projects.agent.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class CronScheduleTest {

    private static final ZonedDateTime MONDAY_NOON = ZonedDateTime.of(2026, 12, 14, 12, 0, 0, 0, ZoneOffset.UTC);

    @Test
    void nextRunFollowsStepsRangesAndNames() {
        // Noon itself lies on a 15-minute step, yet next returns 12:15, so the result is strictly
        // after the moment given.
        assertEquals(MONDAY_NOON.plusMinutes(15), CronSchedule.parse("*/15 * * * *").next(MONDAY_NOON));
        // Weekdays at 9:30: Monday noon is past, so Tuesday.
        assertEquals(ZonedDateTime.of(2026, 12, 15, 9, 30, 0, 0, ZoneOffset.UTC),
                CronSchedule.parse("30 9 * * MON-FRI").next(MONDAY_NOON));
        // 7 is Sunday too.
        assertEquals(ZonedDateTime.of(2026, 12, 20, 0, 0, 0, 0, ZoneOffset.UTC),
                CronSchedule.parse("0 0 * * 7").next(MONDAY_NOON));
    }

    @Test
    void restrictedDayOfMonthAndDayOfWeekMatchEither() {
        // The 1st of the month or any Friday, whichever comes first: Friday the 18th.
        assertEquals(ZonedDateTime.of(2026, 12, 18, 0, 0, 0, 0, ZoneOffset.UTC),
                CronSchedule.parse("0 0 1 * FRI").next(MONDAY_NOON));
    }

    @Test
    void impossibleDateHasNoNextRun() {
        // 31 February never exists, so next returns null instead of searching on forever.
        assertNull(CronSchedule.parse("0 0 31 2 *").next(MONDAY_NOON));
        // A 29 February schedule is found in the next leap year, so the search spans years.
        assertEquals(2028, CronSchedule.parse("0 0 29 2 *").next(MONDAY_NOON).getYear());
    }

    @Test
    void malformedExpressionsAreRefusedNamingTheProblem() {
        // Three fields are refused with a message that mentions "five".
        assertTrue(assertThrows(IllegalArgumentException.class, () -> CronSchedule.parse("* * *"))
                .getMessage().contains("five"));
        // 61 lies outside the minute range of 0 to 59.
        assertThrows(IllegalArgumentException.class, () -> CronSchedule.parse("61 * * * *"));
        // A blank expression has no fields and is refused as well.
        assertThrows(IllegalArgumentException.class, () -> CronSchedule.parse(" "));
    }
}
