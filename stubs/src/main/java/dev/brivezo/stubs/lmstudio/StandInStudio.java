/*
 * Stand-in for LM Studio (a local model server, not to be had here): its state kept in a JSON file
 * (server running or not, models on disk, models loaded with their context length) and its local
 * server's native REST API v1 `GET /api/v1/models`, answered from that file. No model runs.
 * The folder is $LMSTUDIO_STANDIN_HOME, or ~/.brivezo/lmstudio-standin.
 */
package dev.brivezo.stubs.lmstudio;

import com.sun.net.httpserver.HttpServer;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

public final class StandInStudio {

    /** What the state file holds. */
    @Data
    public static class State {
        /** An LM Studio before 0.4 has no REST API v1; set it lower to play an outdated one. */
        private String version = "0.4.0";
        /** The port of the running server, 0 when it is off. */
        private int port;
        private long pid;
        private List<DiskModel> models = new ArrayList<>();

        boolean outdated() {
            return Integer.parseInt(version.split("\\.")[0]) == 0 && Integer.parseInt(version.split("\\.")[1]) < 4;
        }
    }

    /** A model downloaded to disk, and its loaded instances. */
    @Data
    @NoArgsConstructor
    public static class DiskModel {
        private String key;
        private String displayName;
        private String publisher;
        private int maxContextLength;
        private boolean toolUse;
        private List<Instance> loaded = new ArrayList<>();

        DiskModel(String key, String displayName, String publisher, int maxContextLength, boolean toolUse) {
            this.key = key;
            this.displayName = displayName;
            this.publisher = publisher;
            this.maxContextLength = maxContextLength;
            this.toolUse = toolUse;
        }
    }

    @Data
    @NoArgsConstructor
    public static class Instance {
        private String id;
        private int contextLength;
        private int parallel;

        Instance(String id, int contextLength, int parallel) {
            this.id = id;
            this.contextLength = contextLength;
            this.parallel = parallel;
        }
    }

    private StandInStudio() {
    }

    public static Path home() {
        String set = System.getenv("LMSTUDIO_STANDIN_HOME");
        return set != null && !set.isBlank() ? Path.of(set)
                : Path.of(System.getProperty("user.home"), ".brivezo", "lmstudio-standin");
    }

    /** The state, with two small models on disk the first time. */
    public static State read(Path home) throws IOException {
        Path file = home.resolve("state.json");
        if (file.toFile().isFile()) return Json.read(file, State.class);
        State seeded = new State();
        seeded.getModels().add(new DiskModel("qwen/qwen3-4b", "Qwen3 4B", "qwen", 32768, true));
        seeded.getModels().add(new DiskModel("google/gemma-3-1b", "Gemma 3 1B", "google", 32768, false));
        write(home, seeded);
        return seeded;
    }

    public static void write(Path home, State state) throws IOException {
        Json.write(home.resolve("state.json"), state);
    }

    /**
     * Serves the REST API on 127.0.0.1 at the port given (0 = any free one), reading the state file
     * at each request so that what `lms` changes shows at once.
     */
    public static HttpServer serve(Path home, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/models", exchange -> {
            State state = read(home);
            int code = state.outdated() ? 404 : 200;
            byte[] body = (code == 404 ? "{\"error\":\"Unexpected endpoint or method.\"}" : Json.toJsonLine(listing(state)))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, body.length);
            try (var out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The answer of `GET /api/v1/models`, in LM Studio's field names. */
    private static Map<String, Object> listing(State state) {
        List<Object> models = new ArrayList<>();
        for (DiskModel model : state.getModels()) {
            List<Object> instances = new ArrayList<>();
            for (Instance instance : model.getLoaded()) {
                instances.add(Map.of("id", instance.getId(), "config",
                        Map.of("context_length", instance.getContextLength(), "parallel", instance.getParallel())));
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", "llm");
            entry.put("publisher", model.getPublisher());
            entry.put("key", model.getKey());
            entry.put("display_name", model.getDisplayName());
            entry.put("loaded_instances", instances);
            entry.put("max_context_length", model.getMaxContextLength());
            entry.put("format", "gguf");
            entry.put("capabilities", Map.of("vision", false, "trained_for_tool_use", model.isToolUse()));
            models.add(entry);
        }
        return Map.of("models", models);
    }
}
