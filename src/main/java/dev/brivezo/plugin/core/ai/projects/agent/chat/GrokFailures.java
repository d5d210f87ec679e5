/*
 * Recovers a readable reason for a failed Grok turn from the CLI's JSON-lines log. isGrok
 * recognises the executable, log locates the file from GROK_HOME or the home directory, and isBare
 * spots the unhelpful message. reason reads only the last 512 KiB of the log and scans lines
 * newest first for the session's turn.terminal_failure entry. If that entry is not older than
 * since, allowing two seconds of slack, describe turns its ctx into a sentence. A missing file, a
 * read error or an old or unparsable entry gives null.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;

/**
 * Reads the reason for a failed Grok turn from the CLI's unified log, for
 * when Grok itself reports only a bare internal error.
 */
@Slf4j
final class GrokFailures {

    /** The log the CLI writes below its home directory. */
    static final String LOG = "logs/unified.jsonl";

    /** Read at most this much of the end of the log. */
    private static final int TAIL = 512 * 1024;

    /** Grok's clock and the plugin's may disagree by a moment. */
    private static final long SLACK_MS = 2_000L;

    private GrokFailures() {
    }

    /**
     * Whether the agent runs Grok. The executable name decides.
     */
    static boolean isGrok(List<String> command) {
        if (command == null || command.isEmpty()) {
            return false;
        }
        String path = command.get(0);
        // Keeps the text after the last '/' or '\', lowercased, without its last extension. For
        // example, "C:\bin\Grok.EXE" and "/usr/bin/grok" both give "grok", while "grok-beta" does
        // not match.
        String file = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)
                .toLowerCase(Locale.ROOT);
        int dot = file.lastIndexOf('.');
        return (dot < 0 ? file : file.substring(0, dot)).equals("grok");
    }

    /**
     * The log, at the address Grok uses: {@code $GROK_HOME}, else
     * {@code ~/.grok}.
     */
    static Path log(Map<String, String> environment) {
        // A null environment or a blank GROK_HOME falls back to ~/.grok.
        String home = environment == null ? null : environment.get("GROK_HOME");
        Path root = home == null || home.isBlank()
                ? Path.of(System.getProperty("user.home"), ".grok")
                : Path.of(home);
        return root.resolve(LOG);
    }

    /**
     * Whether the text is Grok's bare error that explains nothing.
     */
    static boolean isBare(String message) {
        // Matched after trimming and ignoring letter case.
        return message != null && message.strip().equalsIgnoreCase("Internal error");
    }

    /**
     * The sentence the service sent with the session's latest failed turn,
     * from the end of the log, or {@code null} when there is none since
     * {@code since}.
     */
    static String reason(Path logFile, String sessionId, long since) {
        // Returns before any read when there is no session id or no regular file.
        if (sessionId == null || !Files.isRegularFile(logFile)) {
            return null;
        }
        String tail;
        try (RandomAccessFile file = new RandomAccessFile(logFile.toFile(), "r")) {
            long length = file.length();
            // A 2 MB log is read from length minus 524,288 bytes, and a smaller log is read whole.
            // The byte count is at most TAIL, so it fits in an int.
            long from = Math.max(0, length - TAIL);
            byte[] bytes = new byte[(int) (length - from)];
            file.seek(from);
            file.readFully(bytes);
            tail = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The log is best-effort: a locked or torn file is a missing reason.
            log.debug("Could not read Grok's log {}: {}", logFile, e.getMessage());
            return null;
        }

        String[] lines = tail.split("\n");
        // Walks from the newest line; the first entry of this session that matches decides the
        // result.
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i];
            // A cheap substring test runs before the JSON parse, so most lines are never parsed.
            if (!line.contains("turn.terminal_failure") || !line.contains(sessionId)) {
                continue;
            }
            JsonNode entry;
            try {
                entry = Json.fromJson(line, JsonNode.class);
            } catch (IOException e) {
                // Lines that are not valid JSON are skipped rather than ending the search.
                continue;
            }
            // The exact fields are checked, because the substring test could match text anywhere
            // in the line.
            if (!"turn.terminal_failure".equals(entry.path("msg").asString(""))
                    || !sessionId.equals(entry.path("sid").asString(""))) {
                continue;
            }
            if (!after(entry.path("ts").asString(""), since)) {
                // The session's latest failure predates the turn in question.
                return null;
            }
            return describe(entry.path("ctx"));
        }
        return null;
    }

    /**
     * Maps the two responses a person can act on, an exhausted balance
     * (402) and a lost sign-in (401 or re-authable), onto a sentence that
     * says so. Everything else is the service's own sentence, untouched.
     */
    static String describe(JsonNode context) {
        String message = JsonLineSession.text(context, "message");
        if (message == null || message.isBlank()) {
            return null;
        }
        // A missing status reads as 0, which is neither 401 nor 402.
        int status = context.path("status_code").asInt(0);
        if (status == 402) {
            return Messages.tr("chat.grok.failure.balance", message);
        }
        if (status == 401 || context.path("reauthable").asBoolean(false)) {
            return Messages.tr("chat.grok.failure.signin", message);
        }
        return message;
    }

    private static boolean after(String timestamp, long since) {
        try {
            // For example, with since at 10,000 ms, an entry at 8,500 ms counts (it is at least
            // 8,000) and one at 7,999 ms does not. An unparsable timestamp counts as too old.
            return Instant.parse(timestamp).toEpochMilli() >= since - SLACK_MS;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
