package dev.brivezo.plugin.core.ai.projects.agent.team;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import lombok.extern.slf4j.Slf4j;

/**
 * The run record of a Team Lead's run: one timestamped line per event. Best
 * effort to the point of silence - a failed write is only logged at debug -
 * and rotated once when the file grows past {@link #MAX_BYTES}. Everything
 * logged here is also logged as one line through SLF4J.
 */
@Slf4j
public final class TeamLog {

    /** How many characters of a quoted text are kept. */
    static final int QUOTE = 160;

    /** Rotate at this size - one generation is kept. */
    static final long MAX_BYTES = 2 * 1024 * 1024;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path file;
    private final ZoneId zone;

    public TeamLog(Path file, ZoneId zone) {
        this.file = file;
        this.zone = zone;
    }

    /** A sink that writes no file - for contexts without a team to write about. */
    public static TeamLog none() {
        return new TeamLog(null, ZoneId.systemDefault());
    }

    /** One event: who did what; continuation lines are indented past the name column. */
    public void event(String who, String what) {
        log.info("[team] {}: {}", who, what);
        if (file == null) {
            return;
        }
        String line = TIME.format(LocalDateTime.ofInstant(Instant.now(), zone)) + "  "
                + pad(who) + "  " + what.replace("\n", "\n" + " ".repeat(35)) + System.lineSeparator();
        synchronized (this) {
            try {
                Files.createDirectories(file.getParent());
                if (Files.exists(file) && Files.size(file) > MAX_BYTES) {
                    Files.move(file, file.resolveSibling(file.getFileName() + ".1"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                Files.writeString(file, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException | RuntimeException e) {
                log.debug("Could not write the team log {}: {}", file, e.getMessage());
            }
        }
    }

    /**
     * A text's quotation: whitespace collapsed to one line, cut at
     * {@link #QUOTE} characters, with the original length after it.
     */
    public static String quote(String text) {
        if (text == null || text.isBlank()) {
            return "\"\"";
        }
        String flat = text.strip().replaceAll("\\s+", " ");
        String shown = flat.length() > QUOTE ? flat.substring(0, QUOTE) + " ..." : flat;
        return "\"" + shown + "\" (" + text.length() + " chars)";
    }

    /** Names line up in one column of 12 characters. */
    private static String pad(String who) {
        String name = who == null ? "?" : who;
        return name.length() >= 12 ? name.substring(0, 12) : name + " ".repeat(12 - name.length());
    }
}
