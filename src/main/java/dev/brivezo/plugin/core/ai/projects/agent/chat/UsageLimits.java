package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads from the text an agent wrote when a usage limit resets.
 *
 * <ul>
 *   <li><b>Claude</b> ({@link #fromClaudeText}): a Unix timestamp, or a spelled-out reset
 *       time with an optional zone.</li>
 *   <li><b>Codex</b> ({@link #fromCodexText}): {@code try again at 12:30 PM},
 *       an unzoned local time, guessed across a possible midnight.</li>
 * </ul>
 */
final class UsageLimits {

    /** Claude: {@code limit reached|1747900000}. */
    private static final Pattern CLAUDE_EPOCH =
            Pattern.compile("limit reached\\|(\\d{9,11})\\b", Pattern.CASE_INSENSITIVE);
    /** Claude: a spelled-out reset time, optionally followed by a zone in parentheses. */
    private static final Pattern CLAUDE_TIME = Pattern.compile(
            "limit\\b.*?\\bresets (\\d{1,2})(?::(\\d{2}))?\\s*([ap]m)(?:\\s*\\(([^)]+)\\))?",
            Pattern.CASE_INSENSITIVE);
    /**
     * Codex: {@code You've hit your usage limit ... or try again at 4:30 AM.}
     * A time followed by a comma, as in {@code at 2:25 PM, resets}, is not taken.
     */
    private static final Pattern CODEX_TIME = Pattern.compile(
            "usage limit\\b.*?\\btry again at (\\d{1,2}):(\\d{2})\\s*([ap]m)\\b(?!\\s*,)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private UsageLimits() { }

    /** Reads the text Claude already wrote: whether it is a limit, and when it resets. */
    static Instant fromClaudeText(String resultText, Instant now, ZoneId zone) {
        if (resultText == null) {
            return null;
        }
        Matcher epoch = CLAUDE_EPOCH.matcher(resultText);
        if (epoch.find()) {
            return Instant.ofEpochSecond(Long.parseLong(epoch.group(1)));
        }
        Matcher time = CLAUDE_TIME.matcher(resultText);
        if (time.find()) {
            ZoneId named = zone;
            if (time.group(4) != null) {
                try {
                    named = ZoneId.of(time.group(4).strip());
                } catch (DateTimeException unknown) {
                    // An unknown zone falls back to the given one.
                }
            }
            return next(time, now, named);
        }
        return null;
    }

    static Instant fromCodexText(String message, Instant now, ZoneId zone) {
        if (message == null) {
            return null;
        }
        Matcher time = CODEX_TIME.matcher(message);
        return time.find() ? next(time, now, zone) : null;
    }

    private static Instant next(Matcher time, Instant now, ZoneId zone) {
        int hour = Integer.parseInt(time.group(1));
        int minute = time.group(2) == null ? 0 : Integer.parseInt(time.group(2));
        if (hour < 1 || hour > 12 || minute > 59) {
            return null;
        }
        boolean afternoon = time.group(3).toLowerCase(java.util.Locale.ROOT).equals("pm");
        LocalTime at = LocalTime.of(hour % 12 + (afternoon ? 12 : 0), minute);
        ZonedDateTime today = ZonedDateTime.ofInstant(now, zone).with(at);
        return (today.toInstant().isAfter(now) ? today : today.plusDays(1)).toInstant();
    }

}
