package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;

/**
 * Reads the sessions the {@code opencode} CLI keeps in its storage folder.
 *
 * <p>OpenCode stores one JSON file per record under its data directory
 * ({@code ~/.local/share/opencode} unless {@code XDG_DATA_HOME} relocates it):</p>
 *
 * <pre>
 * storage/session/&lt;projectID&gt;/&lt;sessionID&gt;.json   id, directory, title, parentID, time.created/updated
 * storage/message/&lt;sessionID&gt;/&lt;messageID&gt;.json   role, time.created, error
 * storage/part/&lt;messageID&gt;/&lt;partID&gt;.json         text, reasoning, tool (callID, tool, state), steps
 * </pre>
 *
 * A session with a {@code parentID} is a subagent's and is not listed as a session of its own.
 */
final class OpenCodeSessionSource implements SessionSource {

    private final Path storage;

    OpenCodeSessionSource(Path storage) {
        this.storage = storage;
    }

    /** OpenCode's storage folder, honouring {@code $XDG_DATA_HOME}. */
    static OpenCodeSessionSource onThisMachine() {
        String configured = System.getenv("XDG_DATA_HOME");
        Path data = configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), ".local", "share")
                : Path.of(configured);
        return new OpenCodeSessionSource(data.resolve(OpenCodeIncognito.FOLDER).resolve("storage"));
    }

    @Override
    public String backendId() {
        return "opencode";
    }

    @Override
    public String agentName() {
        return "OpenCode";
    }

    @Override
    public List<ForeignSession> list(Predicate<Path> wanted) throws IOException {
        return PiSessionSource.summaries(storage.resolve("session"), ".json", file -> summary(file, wanted));
    }

    private ForeignSession summary(Path file, Predicate<Path> wanted) throws IOException {
        JsonNode meta = read(file);
        if (meta == null || SessionFiles.text(meta, "parentID") != null) {
            return null;
        }
        String id = SessionFiles.text(meta, "id");
        Path directory = SessionFiles.folder(SessionFiles.text(meta, "directory"));
        if (id == null || directory == null || !wanted.test(directory)) {
            return null;
        }
        List<JsonNode> messages = messages(id);
        if (messages.stream().noneMatch(m -> "user".equals(SessionFiles.text(m, "role")))) {
            return null; // nothing was ever asked, so not a session
        }
        // OpenCode names a session after its first prompt itself; the prompt stands in while it has not.
        String title = SessionFiles.text(meta, "title");
        if (title == null) {
            title = text(parts(SessionFiles.text(messages.getFirst(), "id")), "text");
        }
        Instant updated = SessionFiles.instant(meta.path("time"), "updated");
        return ForeignSession.builder()
                .backendId(backendId())
                .agentName(agentName())
                .id(id)
                .workingDirectory(directory)
                .title(SessionFiles.title(title))
                .startedAt(SessionFiles.instant(meta.path("time"), "created"))
                .updatedAt(updated != null ? updated : SessionFiles.modified(file))
                .file(file)
                .build();
    }

    @Override
    public List<AgentEvent> history(ForeignSession session) throws IOException {
        ImportedHistory history = new ImportedHistory();
        for (JsonNode message : messages(session.getId())) {
            Instant at = SessionFiles.instant(message.path("time"), "created");
            List<JsonNode> parts = parts(SessionFiles.text(message, "id"));
            if ("user".equals(SessionFiles.text(message, "role"))) {
                history.user(text(parts, "text"), at);
                continue;
            }
            for (JsonNode part : parts) {
                switch (part.path("type").asString("")) {
                    case "text" -> history.reply(part.path("text").asString(""), at);
                    case "reasoning" -> history.thought(part.path("text").asString(""), at);
                    case "tool" -> tool(history, part, at);
                    default -> {
                    }
                }
            }
            JsonNode error = message.path("error");
            if (!error.isMissingNode() && !error.isNull()) {
                String text = SessionFiles.text(error.path("data"), "message");
                history.turnEnded(true, text != null ? text : error.path("name").asString("The model failed."),
                        null, at);
            } else if (SessionFiles.instant(message.path("time"), "completed") != null) {
                history.turnEnded(false, null, null, SessionFiles.instant(message.path("time"), "completed"));
            }
        }
        return history.events();
    }

    /** A tool part holds both the call and, once it ran, its result. */
    private static void tool(ImportedHistory history, JsonNode part, Instant at) {
        JsonNode state = part.path("state");
        JsonNode input = state.path("input");
        String title = SessionFiles.text(state, "title");
        String id = SessionFiles.text(part, "callID");
        history.toolCall(id, part.path("tool").asString("tool"),
                title != null ? title : SessionFiles.toolTitle(input), SessionFiles.toolDetail(input), at);
        switch (state.path("status").asString("")) {
            case "completed" -> history.toolResult(id, false, state.path("output").asString(""), at);
            case "error" -> history.toolResult(id, true, state.path("error").asString(""), at);
            default -> {
            }
        }
    }

    /** A session's messages, oldest first; their ids sort in the order they were made. */
    private List<JsonNode> messages(String sessionId) throws IOException {
        return records(storage.resolve("message").resolve(sessionId));
    }

    private List<JsonNode> parts(String messageId) throws IOException {
        return messageId == null ? List.of() : records(storage.resolve("part").resolve(messageId));
    }

    private static List<JsonNode> records(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<Path> files;
        try (Stream<Path> entries = Files.list(folder)) {
            files = entries.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().toList();
        }
        List<JsonNode> records = new ArrayList<>();
        for (Path file : files) {
            JsonNode node = read(file);
            if (node != null) {
                records.add(node);
            }
        }
        return records;
    }

    private static JsonNode read(Path file) throws IOException {
        // Pretty-printed records span lines; one JSON object per file reads as one line.
        return SessionFiles.node(Files.readString(file).replace('\n', ' ').replace('\r', ' ').strip());
    }

    /** The joined text of the parts of one type, leaving out what OpenCode added on its own. */
    private static String text(List<JsonNode> parts, String type) {
        StringBuilder text = new StringBuilder();
        for (JsonNode part : parts) {
            if (type.equals(part.path("type").asString("")) && !part.path("synthetic").asBoolean(false)) {
                text.append(text.isEmpty() ? "" : "\n").append(part.path("text").asString(""));
            }
        }
        return text.toString();
    }
}
