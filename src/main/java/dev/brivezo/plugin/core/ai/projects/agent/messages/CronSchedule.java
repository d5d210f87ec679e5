package dev.brivezo.plugin.core.ai.projects.agent.messages;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

/**
 * A standard five-field cron expression: {@code minute hour day-of-month month day-of-week}.
 *
 * <p>Supported: {@code *}, {@code a-b} ranges, {@code a,b}
 * lists, {@code *}{@code /n} (or {@code a-b/n}) steps and the three-letter names of months and
 * days of the week. Day-of-week counts {@code 0} and {@code 7} as Sunday.
 *
 * <p>Like cron, when <em>both</em> the day-of-month and the day-of-week are restricted, a day
 * matches if <em>either</em> of them does; with one wildcard the restricted one has to match.
 */
public final class CronSchedule
{

    /** How far ahead {@link #next} looks before giving up: five years, long enough for
     *  {@code 0 0 29 2 *} (February 29th). */
    private static final int SEARCH_DAYS = 366 * 5;

    private static final List<String> MONTHS = List.of("JAN", "FEB", "MAR", "APR", "MAY", "JUN",
                                                        "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
    private static final List<String> DAYS   = List.of("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

    private final String  expression;
    private final BitSet  minutes;
    private final BitSet  hours;
    private final BitSet  daysOfMonth;
    private final BitSet  months;
    /** Indexed by {@link java.time.DayOfWeek#getValue()} modulo 7, where Sunday is 0. */
    private final BitSet  daysOfWeek;
    private final boolean anyDayOfMonth;
    private final boolean anyDayOfWeek;

    private CronSchedule(final String expression, final String[] fields)
    {
        this.expression = expression;
        this.minutes    = field(fields[0], "minute", 0, 59, null);
        this.hours      = field(fields[1], "hour", 0, 23, null);
        this.daysOfMonth = field(fields[2], "day of month", 1, 31, null);
        this.months     = field(fields[3], "month", 1, 12, MONTHS);

        BitSet days = field(fields[4], "day of week", 0, 7, DAYS);
        if (days.get(7))
        {
            days.set(0);
            days.clear(7);
        }
        this.daysOfWeek = days;

        this.anyDayOfMonth = fields[2].startsWith("*");
        this.anyDayOfWeek  = fields[4].startsWith("*");
    }

    /**
     * @param expression five whitespace-separated fields
     * @throws IllegalArgumentException when a field is malformed, naming it
     */
    public static CronSchedule parse(final String expression)
    {
        if (expression == null || expression.isBlank())
        {
            throw new IllegalArgumentException("the cron expression is empty.");
        }
        final String trimmed = expression.strip();
        final String[] fields = trimmed.split("\\s+");
        if (fields.length != 5)
        {
            throw new IllegalArgumentException(
                    "'" + trimmed + "' has " + fields.length + " fields; a cron expression has five: "
                    + "minute hour day-of-month month day-of-week.");
        }
        return new CronSchedule(trimmed, fields);
    }

    public String expression()
    {
        return expression;
    }

    /**
     * @return the next matching minute strictly after {@code after}, or null when the
     *         expression matches nothing (February 31st)
     */
    public ZonedDateTime next(final ZonedDateTime after)
    {
        ZonedDateTime time = after.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
        final ZonedDateTime limit = after.plusDays(SEARCH_DAYS);
        while (time.isBefore(limit))
        {
            if (!months.get(time.getMonthValue()))
            {
                time = time.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1);
                continue;
            }
            if (!dayMatches(time))
            {
                time = time.truncatedTo(ChronoUnit.DAYS).plusDays(1);
                continue;
            }
            if (!hours.get(time.getHour()))
            {
                time = time.truncatedTo(ChronoUnit.HOURS).plusHours(1);
                continue;
            }
            if (minutes.get(time.getMinute()))
            {
                return time;
            }
            time = time.plusMinutes(1);
        }
        return null;
    }

    private boolean dayMatches(final ZonedDateTime time)
    {
        final boolean byDate = daysOfMonth.get(time.getDayOfMonth());
        final boolean byDay  = daysOfWeek.get(time.getDayOfWeek().getValue() % 7);
        if (anyDayOfMonth || anyDayOfWeek)
        {
            return byDate && byDay;
        }
        return byDate || byDay;
    }

    // --------------------------------------------------------------------------------
    // Parsing
    // --------------------------------------------------------------------------------

    private static BitSet field(final String text, final String name, final int min, final int max,
                                final List<String> names)
    {
        final BitSet values = new BitSet(max + 1);
        for (String part : text.split(",", -1))
        {
            if (part.isEmpty())
            {
                throw new IllegalArgumentException("the " + name + " field '" + text + "' has an empty entry.");
            }
            int step = 1;
            final int stepAt = part.indexOf('/');
            if (stepAt >= 0)
            {
                step = number(part.substring(stepAt + 1), name, text, null);
                if (step < 1)
                {
                    throw new IllegalArgumentException("the " + name + " field '" + text + "' has a step of 0.");
                }
                part = part.substring(0, stepAt);
            }

            final int from;
            final int to;
            if (part.equals("*"))
            {
                from = min;
                to = max;
            }
            else
            {
                final int dash = part.indexOf('-', 1);
                from = number(dash < 0 ? part : part.substring(0, dash), name, text, names);
                // "5/2" is steps of two starting at five, as in a crontab.
                to = dash < 0 ? (stepAt >= 0 ? max : from) : number(part.substring(dash + 1), name, text, names);
            }
            if (from < min || to > max || from > to)
            {
                throw new IllegalArgumentException("the " + name + " field '" + text + "' must stay within "
                                                   + min + "-" + max + ".");
            }
            for (int value = from; value <= to; value += step)
            {
                values.set(value);
            }
        }
        return values;
    }

    private static int number(final String value, final String name, final String field, final List<String> names)
    {
        if (names != null)
        {
            final int named = names.indexOf(value.toUpperCase(Locale.ROOT));
            if (named >= 0)
            {
                // Months count from 1, days of the week from 0.
                return names == MONTHS ? named + 1 : named;
            }
        }
        try
        {
            return Integer.parseInt(value);
        }
        catch (final NumberFormatException e)
        {
            throw new IllegalArgumentException(
                    "the " + name + " field '" + field + "' has '" + value + "', which is not a number.");
        }
    }

    @Override
    public String toString()
    {
        return expression;
    }
}
