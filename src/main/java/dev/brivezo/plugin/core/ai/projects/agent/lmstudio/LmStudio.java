package dev.brivezo.plugin.core.ai.projects.agent.lmstudio;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.databind.JsonNode;

/**
 * LM Studio on this computer: what its local server reports, and its {@code lms} tool to start the
 * server and load models.
 *
 * <p>The models are read from the native REST API v1 ({@code GET /api/v1/models}, LM Studio 0.4 and
 * newer), the one that tells each loaded instance's context length and how many predictions it runs
 * at once. A server that answers without it is an older LM Studio.
 */
@Slf4j
public final class LmStudio {

    /** System property with the server's address; LM Studio's own default otherwise. */
    public static final String URL_PROPERTY = "brivezo.lmstudio.url";
    static final String DEFAULT_URL = "http://127.0.0.1:1234";

    /** Below this much context a Pi agent's instructions and tools leave no room to work. */
    static final int MIN_CONTEXT = 8192;

    /** What a model is loaded with here: room for a conversation, without the memory a model's maximum takes. */
    static final int WANTED_CONTEXT = 32768;

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .build();

    // The last probe's answer, for callers that must not wait (null until a probe answered).
    private static volatile Status last;

    /** What a probe found. */
    public enum State {
        SERVER_OFF, OUTDATED, NO_MODEL, READY
    }

    /**
     * A model LM Studio has: a loaded instance (id = its identifier, context = what it was loaded with)
     * or a model on disk (id = key, context = its maximum).
     *
     * @param agents how many predictions the instance runs at once, so how many agents may share it
     */
    public record Model(String id, String key, String displayName, int contextLength, int maxContextLength,
                        boolean toolUse, int agents) {

        /** The name with the context it has, as a model list shows it. */
        public String label() {
            return displayName + " \u00b7 " + tokens(contextLength);
        }

        public boolean contextTooSmall() {
            return contextLength < MIN_CONTEXT;
        }

        /** The context to load (or reload) it with: the wanted room, or as much as the model allows. */
        public int contextToLoad() {
            return Math.min(WANTED_CONTEXT, maxContextLength);
        }
    }

    /**
     * What the server reported.
     *
     * @param loaded the language models loaded, one per instance
     * @param onDisk the language models downloaded and not loaded
     */
    public record Status(State state, List<Model> loaded, List<Model> onDisk) {

        public Optional<Model> loaded(String id) {
            return loaded.stream().filter(model -> model.id().equals(id)).findFirst();
        }

        public Optional<Model> onDisk(String id) {
            return onDisk.stream().filter(model -> model.id().equals(id)).findFirst();
        }

        /** Ready with at least one model an agent can run on. */
        public boolean usable() {
            return state == State.READY && loaded.stream().anyMatch(model -> !model.contextTooSmall());
        }

        /** What a person should do about the state. */
        public String guidance() {
            return switch (state) {
                case SERVER_OFF -> Messages.tr("ui.lmstudio.server.off") + " " + Messages.tr("ui.lmstudio.server.start.hint");
                case OUTDATED -> Messages.tr("lmstudio.outdated");
                case NO_MODEL -> Messages.tr("ui.lmstudio.none.loaded") + " " + Messages.tr("ui.lmstudio.load.there");
                case READY -> summary();
            };
        }

        /** The state in a few words, for a tile. */
        public String summary() {
            if (state != State.READY) {
                return switch (state) {
                    case SERVER_OFF -> Messages.tr("ui.lmstudio.server.off");
                    case OUTDATED -> Messages.tr("lmstudio.outdated");
                    default -> Messages.tr("ui.lmstudio.none.loaded");
                };
            }
            int most = loaded.stream().mapToInt(Model::contextLength).max().orElse(0);
            return usable() ? Messages.tr("ui.lmstudio.ready", tokens(most))
                    : Messages.tr("ui.lmstudio.context.small", tokens(most));
        }
    }

    private LmStudio() {
    }

    /**
     * Whether LM Studio is on this computer, judged without waiting: its {@code lms} tool is there,
     * or its server has answered.
     */
    public static boolean present() {
        Status known = last;
        return lms().isPresent() || (known != null && known.state() != State.SERVER_OFF);
    }

    /** The last probe's answer, or null when there was none yet. */
    public static Status last() {
        return last;
    }

    /** Asks the server for its models. Blocks for up to a few seconds: call it off the event thread. */
    public static Status probe() {
        Status found;
        try {
            var request = HttpRequest.newBuilder(URI.create(url() + "/api/v1/models"))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            var response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Servers before 0.4 answer their other endpoints but not this one.
            found = response.statusCode() == 404 ? new Status(State.OUTDATED, List.of(), List.of())
                    : response.statusCode() != 200 ? new Status(State.SERVER_OFF, List.of(), List.of())
                    : parse(response.body());
        } catch (IOException e) {
            log.debug("LM Studio did not answer at {}: {}", url(), e.toString());
            found = new Status(State.SERVER_OFF, List.of(), List.of());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            found = new Status(State.SERVER_OFF, List.of(), List.of());
        }
        last = found;
        return found;
    }

    /** Reads the answer of {@code GET /api/v1/models}; embedding models are left out. */
    static Status parse(String body) throws IOException {
        List<Model> loaded = new ArrayList<>();
        List<Model> onDisk = new ArrayList<>();
        for (JsonNode entry : Json.fromJson(body, JsonNode.class).path("models")) {
            if (!"llm".equals(entry.path("type").asString(""))) continue;
            String key = entry.path("key").asString();
            String name = entry.path("display_name").asString(key);
            int most = entry.path("max_context_length").asInt(0);
            boolean tools = entry.path("capabilities").path("trained_for_tool_use").asBoolean(false);
            JsonNode instances = entry.path("loaded_instances");
            if (instances.isEmpty()) {
                onDisk.add(new Model(key, key, name, most, most, tools, 1));
            }
            for (JsonNode instance : instances) {
                JsonNode config = instance.path("config");
                loaded.add(new Model(instance.path("id").asString(key), key, name,
                        config.path("context_length").asInt(most), most, tools,
                        Math.max(1, config.path("parallel").asInt(1))));
            }
        }
        return new Status(loaded.isEmpty() ? State.NO_MODEL : State.READY, List.copyOf(loaded), List.copyOf(onDisk));
    }

    /** The server's address, without a trailing slash. */
    public static String url() {
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL).strip();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The {@code lms} tool: on the PATH, or where LM Studio puts it below the home folder. */
    public static Optional<Path> lms() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        String name = windows ? "lms.exe" : "lms";
        String path = System.getenv("PATH");
        if (path != null) {
            for (String folder : path.split(File.pathSeparator)) {
                if (folder.isBlank()) continue;
                Path candidate;
                try {
                    candidate = Path.of(folder, name);
                } catch (InvalidPathException e) {
                    continue;
                }
                if (Files.isExecutable(candidate)) return Optional.of(candidate);
            }
        }
        Path bundled = Path.of(System.getProperty("user.home"), ".lmstudio", "bin", name);
        return Files.isExecutable(bundled) ? Optional.of(bundled) : Optional.empty();
    }

    /** A token count as a model list shows it: {@code 8192} is "8k". */
    public static String tokens(int count) {
        if (count < 1024) return Integer.toString(count);
        return count % 1024 == 0 ? count / 1024 + "k" : String.format(Locale.ROOT, "%.1fk", count / 1024.0);
    }

    /** Starts the server on the port of the address set. */
    public static void startServer() throws IOException {
        int port = URI.create(url()).getPort();
        if (port > 0) lms("server", "start", "--port", Integer.toString(port));
        else lms("server", "start");
    }

    /** Loads a model from disk with the context given. */
    public static void load(String key, int context) throws IOException {
        lms("load", key, "--context-length", Integer.toString(context));
    }

    /** Unloads a loaded model and loads it again, under the same identifier, with the context it needs. */
    public static void reload(Model model) throws IOException {
        lms("unload", model.id());
        lms("load", model.key(), "--context-length", Integer.toString(model.contextToLoad()),
                "--identifier", model.id());
    }

    /** Runs {@code lms} to its end; a failure carries the tool's last line of output. */
    private static void lms(String... arguments) throws IOException {
        Path executable = lms().orElseThrow(() -> new IOException("lms not found"));
        List<String> command = new ArrayList<>(List.of(executable.toString()));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        if (code != 0) {
            String lastLine = output.isEmpty() ? "" : output.substring(output.lastIndexOf('\n') + 1);
            throw new IOException(lastLine.isEmpty() ? "lms " + arguments[0] + " exited with " + code : lastLine);
        }
        log.info("lms {}: {}", String.join(" ", arguments), output);
    }
}
