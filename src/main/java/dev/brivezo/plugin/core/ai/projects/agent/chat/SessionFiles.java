package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Iterator;

import tools.jackson.databind.JsonNode;

/**
 * The plumbing under a transcript reader: how a session file is opened and decoded, and
 * how its fields and tool calls are read.
 *
 * <p>Kept apart from {@link SessionImports}, which turns a found session into an agent.
 */
final class SessionFiles {

    /** The longest a title may run before it is cut. */
    private static final int TITLE_LENGTH = 120;

    private SessionFiles() {
    }

    /**
     * Opens a transcript for the line-by-line reads every reader here does.
     *
     * <p>Transcripts are machine-written and machine-owned, and one line that is not
     * valid UTF-8 is not the end of the file. The stock decoder throws on the first bad
     * byte and takes the read of the whole file with it. A machine-written transcript
     * should cost its one damaged byte, not the conversation.
     */
    static BufferedReader open(Path path) throws IOException {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        return new BufferedReader(new InputStreamReader(
                Files.newInputStream(path), decoder), 64 * 1024);
    }

    /** Walks a transcript one line at a time, yielding only the JSON objects in it. */
    static Iterable<JsonNode> nodes(BufferedReader in) {
        return () -> new Iterator<>() {
            private JsonNode next = advance();
            private JsonNode advance() {
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        JsonNode node = node(line);
                        if (node != null) {
                            return node;
                        }
                    }
                    return null;
                } catch (IOException e) {
                    // An unreadable tail ends the walk, not the scan around it.
                    return null;
                }
            }
            @Override
            public boolean hasNext() {
                return next != null;
            }
            @Override
            public JsonNode next() {
                JsonNode current = next;
                next = advance();
                return current;
            }
        };
    }

    /**
     * Reads one transcript line as an object, or null when it is not one.
     *
     * <p>Skipping here keeps every reader's walk from reimplementing the same {@code isObject}.
     * The cheap leading-brace test skips a line that is not an object without parsing it.
     */
    static JsonNode node(String line) {
        if (line == null || line.isBlank() || line.charAt(0) != '{') {
            return null;
        }
        try {
            JsonNode node = Json.fromJson(line, JsonNode.class);
            return node != null && node.isObject() ? node : null;
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /** The text of a field, only when it is text worth reading. */
    static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        if (value == null || !value.isString()) {
            return null;
        }
        String text = value.asString();
        return text.isBlank() ? null : text;
    }

    /** Whichever of ISO instants and epoch millis the source happened to write. */
    static Instant instant(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        if (value == null) {
            return null;
        }
        if (value.isNumber()) {
            return Instant.ofEpochMilli(value.asLong());
        }
        if (value.isString()) {
            try {
                return Instant.parse(value.asString());
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        return null;
    }

    /** The modified time of a session file, to sort by when the source carried no clock. */
    static Instant modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toInstant();
        } catch (IOException e) {
            return null;
        }
    }

    /** A folder the source recorded, or null when it is blank or not a valid path. */
    static Path folder(String cwd) {
        if (cwd == null || cwd.isBlank()) {
            return null;
        }
        try {
            return Path.of(cwd);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** The first line of a prompt, cut to the title length. */
    static String title(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return null;
        }
        String line = prompt.strip().lines().findFirst().orElse("").strip();
        return line.length() <= TITLE_LENGTH ? line : line.substring(0, TITLE_LENGTH - 3) + "...";
    }

    /** A one-line, human handle for a tool call — what a reader of the transcript would name it. */
    static String toolTitle(JsonNode input) {
        if (input == null || !input.isObject()) {
            return input == null || !input.isString() ? "" : firstLine(input.asString());
        }
        // Ordered by what names the action: a command, then a file, then a pattern.
        for (String key : new String[] {"command", "cmd", "file_path", "filePath",
                "path", "pattern", "query", "url", "description"}) {
            JsonNode value = input.get(key);
            if (value != null && value.isString() && !value.asString().isBlank()) {
                return firstLine(value.asString());
            }
            if (value != null && value.isArray() && !value.isEmpty()) {
                StringBuilder joined = new StringBuilder();
                for (JsonNode element : value) {
                    joined.append(joined.isEmpty() ? "" : " ").append(element.asString(""));
                }
                return firstLine(joined.toString());
            }
        }
        if (input.size() == 1) {
            JsonNode only = input.values().iterator().next();
            return only.isString() ? firstLine(only.asString()) : "";
        }
        return "";
    }

    /** A tool call's arguments worth showing fully: anything beyond a single short argument,
     * and multi-line text where collapsing would hide a command's shape or a diff's +/- lines.
     * Otherwise the title already says it. */
    static String toolDetail(JsonNode input) {
        if (input == null || input.isNull() || (input.isObject() && input.size() <= 1)) {
            JsonNode only = input != null && input.isObject() && input.size() == 1
                    ? input.values().iterator().next() : input;
            String text = only != null && only.isString() ? only.asString() : "";
            return text.contains("\n") ? ClaudeStreamTranslator.limit(text, 4000) : "";
        }
        if (input.isString()) {
            String text = input.asString();
            return text.contains("\n") ? ClaudeStreamTranslator.limit(text, 4000) : "";
        }
        return ClaudeStreamTranslator.limit(Json.toJson(input), 4_000);
    }

    /** The first line of the text, marked with " ..." when more lines follow. */
    private static String firstLine(String value) {
        String body = value.strip();
        int newline = body.indexOf('\n');
        return newline < 0 ? body : body.substring(0, newline) + " ...";
    }
}
