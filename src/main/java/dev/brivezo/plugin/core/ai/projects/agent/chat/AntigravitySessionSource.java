/*
 * Lists Antigravity's own conversations and replays their history as chat events. `list` finds
 * `agy`, starts `agy acp`, and sends `initialize` followed by paged `session/list` requests as
 * JSON-RPC lines. It then keeps only the sessions whose working folder is wanted and whose
 * transcript file exists. The talk goes through a JsonLineProcess, and `ask` waits for each
 * answer against one deadline shared by the whole listing. `history` reads a
 * session's transcript lines and hands each step to an ImportedHistory, pairing tool results with
 * their calls by order.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.agent.AgentCli;
import dev.brivezo.plugin.core.ai.projects.connector.JsonLineProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;

/// Makes the conversations kept in Antigravity's own folder available:
/// the list of sessions comes from `agy acp`, the history from the
/// transcript files under the `brain` folder.
final class AntigravitySessionSource implements SessionSource {

    /// How long a listing may take before it is given up.
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /// Antigravity wraps the user's words in an envelope of instructions;
    /// only the words inside `<USER_REQUEST>` are kept.
    private static final Pattern REQUEST = Pattern.compile("<USER_REQUEST>\\R?(.*?)\\R?</USER_REQUEST>", Pattern.DOTALL);

    /// The time stamps prefixed to a tool's result.
    private static final Pattern STAMPS = Pattern.compile("\\A(?:(?:Created|Completed) At: [^\\n]*\\R)+");

    /// The tool parameters that may hold a useful one-line title, in order
    /// of preference.
    private static final List<String> TITLES = List.of(
            "CommandLine", "AbsolutePath", "Path", "TargetFile", "DirectoryPath", "Query", "Pattern", "Url",
            "toolSummary");

    /// Finds the `agy` executable; [AgentCli#resolveOnPath] on this machine.
    private final Function<String, Optional<Path>> executableResolver;

    /**
     * The folder that holds one subfolder per session id. Each transcript is found at
     * brain/<id>/.system_generated/logs/transcript_full.jsonl.
     */
    private final Path brain;

    /**
     * Both collaborators are passed in, and `onThisMachine` supplies the real PATH lookup and the
     * brain folder under the user's home.
     */
    AntigravitySessionSource(Function<String, Optional<Path>> executableResolver, Path brain) {
        this.executableResolver = executableResolver;
        this.brain = brain;
    }

    static AntigravitySessionSource onThisMachine() {
        return new AntigravitySessionSource(AgentCli::resolveOnPath,
                Path.of(System.getProperty("user.home"), ".gemini", "antigravity-cli", "brain"));
    }

    @Override public String backendId() { return "antigravity"; }

    @Override public String agentName() { return "Antigravity"; }

    @Override
    public List<ForeignSession> list(Predicate<Path> wanted) throws IOException {
        var executable = executableResolver.apply("agy");
        // With no `agy` executable or no brain folder, the result is an empty list and no process
        // is started.
        if (executable.isEmpty() || !Files.isDirectory(brain)) {
            return List.of();
        }
        return sessions(listed(executable.get()), wanted);
    }

    /// Turns the listed sessions into foreign sessions: one per session
    /// whose working directory is wanted and whose transcript is on disk,
    /// newest first.
    List<ForeignSession> sessions(List<JsonNode> listed,
                                  Predicate<Path> wanted) {
        var found = new ArrayList<ForeignSession>();
        for (var entry : listed) {
            String id = SessionFiles.text(entry, "sessionId");
            Path folder = SessionFiles.folder(AcpSession.windowsPaths(SessionFiles.text(entry, "cwd")));
            // An entry with no id or no usable folder is skipped, and so is one whose folder the
            // predicate rejects.
            if (id == null || folder == null || !wanted.test(folder)) {
                continue;
            }
            Path transcript;
            try {
                // `resolve` throws InvalidPathException, which is a RuntimeException, for an id
                // containing characters the file system refuses.
                transcript = brain.resolve(id)
                        .resolve(".system_generated").resolve("logs")
                        .resolve("transcript_full.jsonl");
            } catch (RuntimeException e) {
                continue; // an id that is not a valid path
            }
            if (!Files.isRegularFile(transcript)) {
                continue;
            }
            // The time from the listing is preferred, and the transcript file's modification time
            // is used only when the listing has none.
            Instant updated = SessionFiles.instant(entry, "updatedAt");
            found.add(ForeignSession.builder()
                    .backendId(backendId())
                    .agentName(agentName())
                    .id(id)
                    .workingDirectory(folder)
                    .title(SessionFiles.text(entry, "title"))
                    .updatedAt(updated != null ? updated : SessionFiles.modified(transcript))
                    .file(transcript)
                    .build());
        }
        // The list is sorted newest first, with null times placed last. For example, 10:00, null
        // and 12:00 come out as 12:00, 10:00 and then null.
        found.sort(Comparator.comparing(ForeignSession::getUpdatedAt,
                Comparator.nullsLast(Comparator.<Instant>reverseOrder())));
        return found;
    }

    @Override
    public List<AgentEvent> history(ForeignSession session) throws IOException {
        // The reader stays open only while the steps are replayed and is closed even if the replay
        // throws.
        try (BufferedReader reader = SessionFiles.open(session.getFile())) {
            return history(SessionFiles.nodes(reader));
        }
    }

    /// Replays the transcript step by step: user inputs, planner responses
    /// with their thinking and tool calls, tool results and error messages.
    static List<AgentEvent> history(Iterable<JsonNode> steps) {
        var history = new ImportedHistory();
        // The calls of the last answer, in the order their results will
        // be reported: the transcript does not link a result to its call,
        // so the order is what pairs them.
        var calls = new ArrayDeque<String>();
        for (var step : steps) {
            Instant at = SessionFiles.instant(step, "created_at");
            // Missing fields read as empty strings, so a step with no type falls through to the
            // default case and is ignored.
            String content = step.path("content").asString("");
            switch (step.path("type").asString("")) {
                case "USER_INPUT" -> {
                    // A new user input clears the pending calls, so results reported after it are
                    // never paired with the calls of an earlier answer.
                    calls.clear();
                    Matcher request = REQUEST.matcher(content);
                    // The lazy group stops at the first closing tag. For example, `ctx
                    // <USER_REQUEST>` followed by `fix it` and `</USER_REQUEST>` on their own
                    // lines gives `fix it`, and content with no envelope is kept whole.
                    history.user(request.find() ? request.group(1) : content, at);
                }
                case "PLANNER_RESPONSE" -> {
                    history.thought(step.path("thinking").asString(""), at);
                    history.reply(content, at);
                    int number = 0;
                    for (var call : step.path("tool_calls")) {
                        // The ids are built from the step index and the call's position, so step 7
                        // with two calls gives `step-7-0` and `step-7-1`. A missing index reads as
                        // 0.
                        String id = "step-" + step.path("step_index").asInt() + "-" + number++;
                        JsonNode arguments = call.path("args");
                        history.toolCall(id, call.path("name").asString("tool"),
                                title(arguments), SessionFiles.toolDetail(arguments), at);
                        calls.add(id);
                    }
                }
                case "GENERIC" -> {
                    // `poll` takes the oldest call still waiting. A GENERIC step that arrives with
                    // nothing pending is dropped.
                    String id = calls.poll();
                    if (id != null) {
                        // A status of `ERROR` marks the result as failed. STAMPS removes only the
                        // `Created At:` and `Completed At:` lines found at the very start of the
                        // content.
                        history.toolResult(id, "ERROR".equals(step.path("status").asString("")),
                                STAMPS.matcher(content).replaceFirst(""), at);
                    }
                }
                case "ERROR_MESSAGE" -> {
                    if (!content.isBlank()) {
                        // Blank error messages are skipped. Others are stripped and passed through
                        // `limit` with 4000 before they become a notice.
                        history.notice(ClaudeStreamTranslator.limit(content.strip(), 4000));
                    }
                }
                default -> { }
            }
        }
        return history.events();
    }

    /**
     * Takes the first non-blank string parameter in TITLES order. A multi-line value keeps only
     * its first line plus ` ...`, so `ls` over `pwd` gives `ls ...`, and when none of the keys
     * fits, the SessionFiles title is used.
     */
    private static String title(JsonNode arguments) {
        for (String key : TITLES) {
            var value = arguments.path(key);
            if (value.isString() && !value.asString().isBlank()) {
                String text = value.asString().strip();
                int end = text.indexOf('\n');
                return end < 0 ? text : text.substring(0, end) + " ...";
            }
        }
        return SessionFiles.toolTitle(arguments);
    }

    /// Starts `agy acp` and pages through its `session/list` over JSON-RPC.
    /// Output is read on background threads so that the deadline holds.
    private static List<JsonNode> listed(Path executable) throws IOException {
        // JsonLineProcess drains standard error apart and, on close, gives the process 2 seconds to
        // exit before its descendants and then itself are killed.
        try (var acp = JsonLineProcess.start(List.of(executable.toString(), "acp"))) {
            // One deadline covers `initialize` and every page together, so the whole listing gets 30
            // seconds rather than 30 seconds per request.
            long deadline = System.nanoTime() + TIMEOUT.toNanos();
            var started = ask(acp, 1, "initialize", Map.of(
                    "protocolVersion", 1,
                    "clientCapabilities", Map.of(),
                    "clientInfo", Map.of(
                            "name", "brivezo-commander", "title", "Brivezo Commander", "version", "1")), deadline);
            if (started.has("error")) {
                throw new IOException("Antigravity did not start: "
                        + started.path("error").path("message").asString(""));
            }
            var sessions = new ArrayList<JsonNode>();
            String cursor = null;
            // Id 1 is taken by `initialize`, so pages start at 2. After 198 pages the loop stops
            // and returns whatever it has gathered.
            for (int id = 2; id < 200; id++) {
                var params = new LinkedHashMap<String, Object>();
                if (cursor != null) {
                    params.put("cursor", cursor);
                }
                var answer = ask(acp, id, "session/list", params, deadline);
                if (answer.has("error")) {
                    throw new IOException("Antigravity did not list its conversations: "
                            + answer.path("error").path("message").asString(""));
                }
                answer.path("result").path("sessions").forEach(sessions::add);
                // An absent `nextCursor` reads as null and ends the paging.
                cursor = SessionFiles.text(answer.path("result"), "nextCursor");
                if (cursor == null) {
                    return sessions;
                }
            }
            return sessions;
        }
    }

    /// Sends one request and skips lines until the answer with its id shows
    /// up: notifications and unreadable lines are passed over.
    private static JsonNode ask(JsonLineProcess acp, long id, String method, Object params,
                                long deadline) throws IOException {
        acp.send(Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params));
        // Only a response is taken: it has no `method` and carries the awaited id. For example,
        // while waiting for id 3, a line with id 2 or any notification is skipped. The remaining
        // time is clamped at 0, so once the deadline has passed nothing more is waited for.
        return acp.await(message -> !message.has("method") && message.path("id").asLong(-1) == id,
                Duration.ofNanos(Math.max(0, deadline - System.nanoTime())), "answer from Antigravity");
    }
}
