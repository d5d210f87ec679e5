/*
 * Stand-in for Brivezo Commander's settings store (the host program, which is not rebuilt here).
 * Values are kept per namespace and, when a file is given, written to it as JSON after each change.
 */
package dev.brivezo.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

public class BrivezoSettings {

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final Path file;
    private final Map<String, Map<String, Object>> values = new LinkedHashMap<>();

    /** Settings kept in memory only. */
    public BrivezoSettings() {
        this(null);
    }

    /** Settings read from and saved to {@code file} (missing or unreadable: start empty). */
    @SuppressWarnings("unchecked")
    public BrivezoSettings(Path file) {
        this.file = file;
        if (file != null && Files.isRegularFile(file)) {
            try {
                Map<String, Object> read = JSON.readValue(file.toFile(), Map.class);
                read.forEach((ns, map) -> {
                    if (map instanceof Map<?, ?> m) values.put(ns, new LinkedHashMap<>((Map<String, Object>) m));
                });
            } catch (RuntimeException e) {
                System.err.println("settings: " + file + " unreadable, starting empty: " + e.getMessage());
            }
        }
    }

    public synchronized Object get(String namespace, String key) {
        Map<String, Object> map = values.get(namespace);
        return map == null ? null : map.get(key);
    }

    public synchronized void set(String namespace, String key, Object value) {
        values.computeIfAbsent(namespace, _ -> new LinkedHashMap<>()).put(key, value);
        save();
    }

    private void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            JSON.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), values);
        } catch (IOException | RuntimeException e) {
            System.err.println("settings: cannot write " + file + ": " + e.getMessage());
        }
    }
}
