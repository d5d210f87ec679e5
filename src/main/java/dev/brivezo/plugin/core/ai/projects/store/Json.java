package dev.brivezo.plugin.core.ai.projects.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.SerializationFeature;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * The one Jackson mapper of the plug-in's files: records, transcripts and settings.
 *
 * <p>Jackson 3 reports broken JSON with unchecked exceptions; the reading methods turn them into
 * {@link IOException} so that a caller scanning many files can skip one broken file and go on.
 * Instants are written as ISO text.
 */
public final class Json {

    private static final JsonMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
            .build();
    private static final JsonMapper PRETTY = MAPPER.rebuild().enable(SerializationFeature.INDENT_OUTPUT).build();

    private Json() {
    }

    public static <T> T fromJson(String text, Class<T> type) throws IOException {
        try {
            return MAPPER.readValue(text, type);
        } catch (JacksonException e) {
            throw new IOException(e.getOriginalMessage(), e);
        }
    }

    /** Indented, for files a person may read. */
    public static String toJson(Object value) {
        return PRETTY.writeValueAsString(value);
    }

    /** On one line, for JSON-lines files. */
    public static String toJsonLine(Object value) {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T read(Path file, Class<T> type) throws IOException {
        return fromJson(Files.readString(file), type);
    }

    /** {@code fallback} when the file is missing or can't be read. */
    public static <T> T readOrDefault(Path file, Class<T> type, T fallback) {
        if (file == null || !Files.isRegularFile(file)) {
            return fallback;
        }
        try {
            return read(file, type);
        } catch (IOException e) {
            return fallback;
        }
    }

    /** Written to a temporary file beside it first, so a crash never leaves half a file. */
    public static void write(Path file, Object value) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temporary = Files.createTempFile(parent, file.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temporary, toJson(value));
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (JacksonException e) {
            throw new IOException(e.getOriginalMessage(), e);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
