package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;

/**
 * Reads the sessions the {@code pi} coding agent writes to disk.
 *
 * <p>Pi keeps one JSON-lines file per session under its agent directory
 * ({@code ~/.pi/agent} unless {@code PI_CODING_AGENT_DIR} relocates it):</p>
 *
 * <pre>
 * sessions/--&lt;cwd with / as -&gt;--/&lt;timestamp&gt;_&lt;uuid&gt;.jsonl
 *   line 1   {"type":"session", "id", "timestamp", "cwd"}
 *   then     {"type":"message", "message":{"role":"user"|"assistant"|"toolResult", ...}},
 *            {"type":"session_info", "name"}, model and thinking changes, compactions
 * </pre>
 *
 * The folder name loses the difference between {@code /} and {@code -}, so the working
 * directory is read from the header, never from the folder.
 */
final class PiSessionSource implements SessionSource {

    private final Path sessions;

    PiSessionSource(Path sessions) {
        this.sessions = sessions;
    }

    /** Pi's sessions folder, honouring {@code $PI_CODING_AGENT_DIR}. */
    static PiSessionSource onThisMachine() {
        String configured = System.getenv("PI_CODING_AGENT_DIR");
        Path agent = configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), ".pi", "agent")
                : Path.of(configured);
        return new PiSessionSource(agent.resolve("sessions"));
    }

    @Override
    public String backendId() {
        return "pi";
    }

    @Override
    public String agentName() {
        return "Pi";
    }

    @Override
    public List<ForeignSession> list(Predicate<Path> wanted) throws IOException {
        return summaries(sessions, ".jsonl", file -> summary(file, wanted));
    }

    /** Reads one session file's summary; null when the file is not a wanted session. */
    interface Summary {
        ForeignSession of(Path file) throws IOException;
    }

    /**
     * The sessions of the files ending in {@code suffix} up to two folders below {@code folder},
     * newest first; OpenCode's store lays its session files out the same way.
     */
    static List<ForeignSession> summaries(Path folder, String suffix, Summary summary) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder, 2)) {
            files = walk.filter(file -> file.getFileName().toString().endsWith(suffix))
                    .filter(Files::isRegularFile)
                    .toList();
        }
        List<ForeignSession> found = new ArrayList<>();
        for (Path file : files) {
            try {
                ForeignSession one = summary.of(file);
                if (one != null) {
                    found.add(one);
                }
            } catch (IOException | RuntimeException ignored) {
                // one unreadable session must not hide the rest
            }
        }
        found.sort(Comparator.comparing(
                ForeignSession::getUpdatedAt,
                Comparator.nullsLast(Comparator.reverseOrder())));
        return found;
    }

    /** The header names the session and its folder; the first prompt or a given name titles it. */
    private ForeignSession summary(Path file, Predicate<Path> wanted) throws IOException {
        try (BufferedReader reader = SessionFiles.open(file)) {
            JsonNode header = SessionFiles.node(reader.readLine());
            if (header == null || !"session".equals(SessionFiles.text(header, "type"))) {
                return null;
            }
            String id = SessionFiles.text(header, "id");
            Path directory = SessionFiles.folder(SessionFiles.text(header, "cwd"));
            if (id == null || directory == null || !wanted.test(directory)) {
                return null;
            }
            String prompt = null;
            String name = null;
            for (JsonNode line : SessionFiles.nodes(reader)) {
                String type = SessionFiles.text(line, "type");
                if ("session_info".equals(type) && SessionFiles.text(line, "name") != null) {
                    name = SessionFiles.text(line, "name");
                } else if (prompt == null && "message".equals(type)
                        && "user".equals(SessionFiles.text(line.path("message"), "role"))) {
                    prompt = text(line.path("message").path("content"));
                }
            }
            if (prompt == null || prompt.isBlank()) {
                return null; // nothing was ever asked, so not a session
            }
            return ForeignSession.builder()
                    .backendId(backendId())
                    .agentName(agentName())
                    .id(id)
                    .workingDirectory(directory)
                    .title(SessionFiles.title(name != null ? name : prompt))
                    .startedAt(SessionFiles.instant(header, "timestamp"))
                    .updatedAt(SessionFiles.modified(file))
                    .file(file)
                    .build();
        }
    }

    @Override
    public List<AgentEvent> history(ForeignSession session) throws IOException {
        ImportedHistory history = new ImportedHistory();
        try (BufferedReader reader = SessionFiles.open(session.getFile())) {
            for (JsonNode line : SessionFiles.nodes(reader)) {
                if ("message".equals(SessionFiles.text(line, "type"))) {
                    read(history, line.path("message"), SessionFiles.instant(line, "timestamp"));
                }
            }
        }
        return history.events();
    }

    /** One message of the session, in file order. */
    static void read(ImportedHistory history, JsonNode message, Instant at) {
        switch (message.path("role").asString("")) {
            case "user" -> history.user(text(message.path("content")), at);
            case "assistant" -> {
                for (JsonNode block : message.path("content")) {
                    switch (block.path("type").asString("")) {
                        case "text" -> history.reply(block.path("text").asString(""), at);
                        case "thinking" -> history.thought(block.path("thinking").asString(""), at);
                        case "toolCall" -> {
                            JsonNode input = block.path("arguments");
                            history.toolCall(SessionFiles.text(block, "id"),
                                    block.path("name").asString("tool"),
                                    SessionFiles.toolTitle(input), SessionFiles.toolDetail(input), at);
                        }
                        default -> {
                        }
                    }
                }
                // A reply that asks for tools goes on within the same turn; any other stop ends it.
                switch (message.path("stopReason").asString("")) {
                    case "toolUse" -> {
                    }
                    case "aborted" -> history.turnEnded(true, "Interrupted.", null, at);
                    case "error" -> history.turnEnded(true,
                            message.path("errorMessage").asString("The model failed."), null, at);
                    default -> history.turnEnded(false, null, null, at);
                }
            }
            case "toolResult" -> history.toolResult(SessionFiles.text(message, "toolCallId"),
                    message.path("isError").asBoolean(false), text(message.path("content")), at);
            default -> {
            }
        }
    }

    /** A content that is either plain text or a list of blocks, of which the text ones count. */
    private static String text(JsonNode content) {
        if (content.isString()) {
            return content.asString();
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode block : content) {
            if ("text".equals(block.path("type").asString(""))) {
                text.append(text.isEmpty() ? "" : "\n").append(block.path("text").asString(""));
            }
        }
        return text.toString();
    }
}
