/*
 * Lists the Grok CLI's saved sessions and replays one of them as chat events. `list` scans each
 * URL-encoded working-directory folder and keeps only the directories the predicate accepts. It
 * then skips ids that appear as subagents and builds a `ForeignSession` from `summary.json` plus
 * the first prompt in `updates.jsonl`, newest first. `history` streams `updates.jsonl` line by
 * line through a `Reading`. `Reading` merges consecutive chunks of one kind and feeds them, tool
 * calls and turn ends into an `ImportedHistory` in file order.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;

/**
 * Reads Grok Build sessions written to disk by the {@code grok} CLI.
 *
 * <p>Grok persists under its own directory ({@code ~/.grok} unless
 * {@code GROK_HOME} relocates it):</p>
 *
 * <pre>
 * sessions/&lt;url-encoded cwd&gt;/&lt;sessionId&gt;/
 *   summary.json    session metadata: generated title, cwd, timestamps
 *   updates.jsonl   one notification per line: user message, reply/thought
 *                   chunks, tool calls and results, turn completion
 * sessions/&lt;url-encoded cwd&gt;/&lt;sessionId&gt;/subagents/...
 *   subagent sessions; not listed as sessions of their own
 * </pre>
 */
final class GrokSessionSource implements SessionSource {

    /**
     * Root holding one folder per encoded working directory; it may not exist, which `list` treats
     * as having no sessions.
     */
    private final Path sessions;

    GrokSessionSource(Path sessions) {
        this.sessions = sessions;
    }

    /** CLI configuration directory, honouring {@code $GROK_HOME}. */
    static GrokSessionSource onThisMachine() {
        // A blank `GROK_HOME` counts as unset and falls back to `~/.grok`.
        String home = System.getenv("GROK_HOME");
        Path configuration = home == null || home.isBlank()
                ? Path.of(System.getProperty("user.home"), ".grok")
                : Path.of(home);
        return new GrokSessionSource(configuration.resolve("sessions"));
    }

    @Override
    public String backendId() {
        return "grok";
    }

    @Override
    public String agentName() {
        return "Grok Build";
    }

    @Override
    public List<ForeignSession> list(Predicate<Path> wanted) throws IOException {
        if (!Files.isDirectory(sessions)) {
            return List.of();
        }
        List<Path> folders;
        try (Stream<Path> entries = Files.list(sessions)) {
            folders = entries.filter(Files::isDirectory).toList();
        }
        List<ForeignSession> found = new ArrayList<>();
        for (Path folder : folders) {
            // A null directory means the name could not be decoded, so the folder is skipped
            // before the predicate is asked.
            Path directory = directory(folder.getFileName().toString());
            if (directory == null || !wanted.test(directory)) {
                continue;
            }
            // Shadows the field: these are the session folders inside one working-directory
            // folder.
            List<Path> sessions;
            try (Stream<Path> entries = Files.list(folder)) {
                sessions = entries.filter(Files::isDirectory).toList();
            } catch (IOException ignored) {
                continue;
            }
            // Collects the entry names under every sibling's `subagents` directory, so a session
            // folder whose name matches one of them is left out.
            Set<String> subagents = subagents(sessions);
            for (Path each : sessions) {
                if (subagents.contains(each.getFileName().toString())) {
                    continue; // a subagent id is not a session a user opened
                }
                try {
                    ForeignSession summary = summary(each, wanted);
                    if (summary != null) {
                        found.add(summary);
                    }
                } catch (IOException | RuntimeException ignored) {
                    // one unreadable session must not hide the rest
                }
            }
        }
        // Newest first, with sessions lacking a time at the end; times 09:00, null and 10:00 sort
        // as 10:00, 09:00, null.
        found.sort(Comparator.comparing(
                ForeignSession::getUpdatedAt,
                Comparator.nullsLast(Comparator.reverseOrder())));
        return found;
    }

    /** Grok writes the cwd URL-encoded as the folder name. */
    static Path directory(String name) {
        try {
            // URLDecoder turns `+` into a space, so it is escaped first to keep a literal plus:
            // `a+b` becomes `a%2Bb`, then decodes back to `a+b`. A bad `%` escape throws
            // `IllegalArgumentException`, which becomes null.
            return SessionFiles.folder(URLDecoder.decode(
                    name.replace("+", "%2B"), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * Best effort: an unreadable `subagents` directory simply contributes no ids.
     */
    private static Set<String> subagents(List<Path> sessions) {
        Set<String> ids = new HashSet<>();
        for (Path session : sessions) {
            Path children = session.resolve("subagents");
            if (Files.isDirectory(children)) {
                try (Stream<Path> entries = Files.list(children)) {
                    entries.forEach(child -> ids.add(child.getFileName().toString()));
                } catch (IOException ignored) {
                    // best effort
                }
            }
        }
        return ids;
    }

    private ForeignSession summary(Path session, Predicate<Path> wanted) throws IOException {
        Path updates = session.resolve("updates.jsonl");
        Path summary = session.resolve("summary.json");
        // Both files must exist; a folder with only one of them is not listed.
        if (!Files.isRegularFile(updates) || !Files.isRegularFile(summary)) {
            return null;
        }
        // Line breaks become spaces before parsing; outside strings JSON treats them as
        // whitespace, so the structure is unchanged.
        JsonNode meta = SessionFiles.node(Files.readString(summary)
                .replace('\n', ' ').replace('\r', ' '));
        if (meta == null) {
            return null;
        }
        String id = SessionFiles.text(meta.path("info"), "id");
        Path directory = SessionFiles.folder(SessionFiles.text(meta.path("info"), "cwd"));
        // The cwd recorded in the summary is tested against the predicate again, independently of
        // the folder name that already passed.
        if (id == null || directory == null || !wanted.test(directory)) {
            return null;
        }
        String prompt = firstPrompt(updates);
        if (prompt == null) {
            return null; // nothing was ever asked, so not a session
        }
        String generated = SessionFiles.text(meta, "generated_title");
        // Title precedence is the generated title, then the session summary, then the first
        // prompt.
        String title = generated != null ? generated : SessionFiles.text(meta, "session_summary");
        Instant updated = SessionFiles.instant(meta, "updated_at");
        return ForeignSession.builder()
                .backendId(backendId())
                .agentName(agentName())
                .id(id)
                .workingDirectory(directory)
                .title(title != null ? SessionFiles.title(title) : SessionFiles.title(prompt))
                .startedAt(SessionFiles.instant(meta, "created_at"))
                .updatedAt(updated != null ? updated : SessionFiles.modified(updates))
                .file(updates)
                .build();
    }

    /**
     * Concatenates the text of leading user chunks. Lines before the first user chunk are skipped,
     * and reading stops at the first non-user update after the prompt has started. The substring
     * tests avoid parsing every line as JSON. A prompt that is empty or only whitespace yields
     * null.
     */
    private static String firstPrompt(Path updates) throws IOException {
        StringBuilder prompt = new StringBuilder();
        try (BufferedReader reader = SessionFiles.open(updates)) {
            String line;
            while ((line = reader.readLine()) != null) {
                boolean user = line.contains("\"user_message_chunk\"");
                if (!user && !prompt.isEmpty() && line.contains("\"sessionUpdate\"")) {
                    break; // a real update follows, so the question is complete
                }
                if (user) {
                    JsonNode node = SessionFiles.node(line);
                    if (node != null) {
                        prompt.append(text(node.path("params").path("update").path("content")));
                    }
                }
            }
        }
        return prompt.isEmpty() || prompt.toString().isBlank() ? null : prompt.toString();
    }

    @Override
    public List<AgentEvent> history(ForeignSession session) throws IOException {
        // A fresh `Reading` per call, since it keeps chunk state across lines.
        Reading reading = new Reading();
        try (BufferedReader reader = SessionFiles.open(session.getFile())) {
            for (JsonNode line : SessionFiles.nodes(reader)) {
                reading.read(line);
            }
        }
        return reading.events();
    }

    /** Walks {@code updates.jsonl} and yields the chat it records. */
    static final class Reading {

        private final ImportedHistory history = new ImportedHistory();
        private final StringBuilder chunks = new StringBuilder();
        /**
         * Kind of the buffered run; null means nothing is buffered.
         */
        private String chunkKind;
        /**
         * Time of the first chunk in the buffered run, used for the whole merged event.
         */
        private Instant chunkAt;

        void read(JsonNode line) {
            JsonNode update = line.path("params").path("update");
            String kind = update.path("sessionUpdate").asString("");
            // Prefers the agent timestamp in milliseconds, then a numeric top-level `timestamp`
            // read as epoch seconds.
            Instant at = SessionFiles.instant(line.path("params").path("_meta"), "agentTimestampMs");
            if (at == null && line.path("timestamp").isNumber()) {
                at = Instant.ofEpochSecond(line.path("timestamp").asLong());
            }
            switch (kind) {
                case "user_message_chunk", "agent_message_chunk", "agent_thought_chunk" -> {
                    // Only a change of kind flushes. Thought, thought, reply gives one thought
                    // event stamped with the first thought's time, then a reply run.
                    if (!kind.equals(chunkKind)) {
                        flush();
                        chunkKind = kind;
                        chunkAt = at;
                    }
                    chunks.append(GrokSessionSource.text(update.path("content")));
                }
                case "tool_call" -> {
                    // Flushing first keeps buffered text ahead of the tool card in the history.
                    flush();
                    JsonNode input = update.path("rawInput");
                    String name = SessionFiles.text(update.path("_meta").path("x.ai/tool"), "name");
                    String title = SessionFiles.toolTitle(input);
                    // The name comes from the `x.ai/tool` metadata, else the update's title, else
                    // `tool`. The card title uses the input-derived title, or the update's title
                    // when that is empty.
                    history.toolCall(SessionFiles.text(update, "toolCallId"),
                            name != null ? name : update.path("title").asString("tool"),
                            title.isEmpty() ? update.path("title").asString("") : title,
                            SessionFiles.toolDetail(input), at);
                    // A call line may already carry a final status, and `result` records output
                    // only in that case.
                    result(update, at);
                }
                case "tool_call_update" -> {
                    flush();
                    result(update, at);
                }
                case "turn_completed" -> {
                    flush();
                    // Only `cancelled` and `refusal` end the turn as an error with a message; any
                    // other reason ends it cleanly.
                    switch (update.path("stop_reason").asString("")) {
                        case "cancelled" -> history.turnEnded(true, "Interrupted.", null, at);
                        case "refusal" -> history.turnEnded(true, "The model refused.", null, at);
                        default -> history.turnEnded(false, null, null, at);
                    }
                }
                // Unknown update kinds are ignored.
                default -> {
                }
            }
        }

        private void result(JsonNode update, Instant at) {
            String status = update.path("status").asString("");
            // Pending or in-progress updates add no result, so only the final status produces one.
            if (!"completed".equals(status) && !"failed".equals(status)) {
                return;
            }
            StringBuilder output = new StringBuilder();
            for (JsonNode block : update.path("content")) {
                String text = switch (block.path("type").asString("")) {
                    case "content" -> GrokSessionSource.text(block.path("content"));
                    // A diff block is reduced to the path it changed, or `a file` when no path is
                    // given.
                    case "diff" -> "Changed " + block.path("path").asString("a file");
                    default -> "";
                };
                if (!text.isEmpty()) {
                    // Non-empty blocks are joined with single newlines and no leading separator.
                    output.append(output.isEmpty() ? "" : "\n").append(text);
                }
            }
            history.toolResult(
                    SessionFiles.text(update, "toolCallId"),
                    "failed".equals(status),
                    output.toString(),
                    at);
        }

        private void flush() {
            // Emits the buffered run as a user message, reply or, for the thought kind, a thought.
            // It then clears the buffer so the next chunk starts a new run.
            if (chunkKind != null) {
                String merged = chunks.toString();
                switch (chunkKind) {
                    case "user_message_chunk" -> history.user(merged, chunkAt);
                    case "agent_message_chunk" -> history.reply(merged, chunkAt);
                    default -> history.thought(merged, chunkAt);
                }
            }
            chunks.setLength(0);
            chunkKind = null;
            chunkAt = null;
        }

        List<AgentEvent> events() {
            // Flushes the final run, which no later line would otherwise trigger.
            flush();
            return history.events();
        }
    }

    /**
     * Non-text content, such as images, contributes an empty string rather than failing.
     */
    private static String text(JsonNode content) {
        return "text".equals(content.path("type").asString(""))
                ? content.path("text").asString("")
                : "";
    }
}
