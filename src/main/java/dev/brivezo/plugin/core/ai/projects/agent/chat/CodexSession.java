/*
 * Runs one conversation with the agent's app server as JSON-RPC lines and turns what the server
 * sends into AgentEvents for the chat window. opened() does the handshake, resumes or starts a
 * thread and lists the models. prompt() starts a turn without waiting for it, and received()
 * handles the notifications and server requests that follow until the turn completes. The thread
 * id, turn id, chosen model and effort, and the unanswered approval requests are written by
 * callers, by response callbacks and by received(), so they live in volatile fields and a
 * concurrent map. opened() has to finish before prompt(), because a turn needs the thread id that
 * opened() sets.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import tools.jackson.databind.JsonNode;

/**
 * Codex's app server ({@code codex app-server}): JSON-RPC lines on its standard streams. A
 * conversation is a thread ({@code thread/start}, or {@code thread/resume} to carry on), each prompt
 * a turn ({@code turn/start}) whose items stream in as {@code item/*} notifications until
 * {@code turn/completed}. Codex asks before it runs a command or changes files with approval
 * requests of its own. Model and effort go with the next {@code turn/start}.
 */
final class CodexSession extends JsonLineSession {

    /** Approval requests waiting for the user: the JSON-RPC id to answer, by our request id. */
    private final Map<String, JsonNode> pending = new ConcurrentHashMap<>();
    /**
     * Starts as the launch's resume id, or null; opened() replaces it with the id of the thread
     * the server answered with, and it goes with every turn/start and turn/interrupt.
     */
    private volatile String threadId;
    /**
     * Set by turn/started, or by the turn/start answer if that comes first; cleared on
     * turn/completed, and while it is null interrupt() sends nothing.
     */
    private volatile String turnId;
    /**
     * Empty until model/list answers in opened(); if the list fails it stays empty.
     */
    private volatile List<ModelOption> models = List.of();
    /**
     * Model and effort stay null until chosen, and a null one is left out of turn/start so the
     * server keeps its own choice.
     */
    private volatile String model;
    private volatile String effort;

    /**
     * A resume id from the launch makes opened() try thread/resume before it starts a new thread.
     */
    CodexSession(ChatBackend backend, ChatBackend.Launch launch, Consumer<AgentEvent> events) {
        super(launch, events);
        this.threadId = launch.resume();
    }

    @Override
    void opened() throws IOException {
        // The initialize request must be answered before the initialized notification goes out;
        // that notification has no id, so send() is used and no answer is awaited.
        call("initialize", Map.of("clientInfo",
                Map.of("name", "brivezo-commander", "title", "Brivezo Commander", "version", "1")));
        send(Map.of("method", "initialized"));
        JsonNode thread;
        if (threadId != null) {
            // call() throws when the server answers with an error, so a thread that cannot be
            // resumed falls back to a new one in the same working folder, after a notice with its
            // error flag set.
            try {
                thread = call("thread/resume", Map.of("threadId", threadId));
            } catch (IOException e) {
                events.accept(new AgentEvent.Notice(Messages.tr("chat.resume.failed"), true));
                thread = call("thread/start", Map.of("cwd", launch.workingDirectory()));
            }
        } else {
            thread = call("thread/start", Map.of("cwd", launch.workingDirectory()));
        }
        // Whichever thread answered, resumed or new, becomes the thread for every later turn.
        threadId = text(thread.path("thread"), "id");
        events.accept(new AgentEvent.SessionStarted(threadId, text(thread, "model"), text(thread, "approvalPolicy")));
        List<ModelOption> listed = new ArrayList<>();
        try {
            // Entries may give the model under "model" or under "id". Hidden ones are skipped, and
            // the display name falls back to the id: {"id":"m1"} becomes ModelOption("m1", "m1",
            // description).
            for (JsonNode entry : call("model/list", Map.of()).path("data")) {
                String id = text(entry, "model") != null ? text(entry, "model") : text(entry, "id");
                if (id != null && !entry.path("hidden").asBoolean(false)) {
                    String name = text(entry, "displayName");
                    listed.add(new ModelOption(id, name == null ? id : name, text(entry, "description")));
                }
            }
        } catch (IOException e) {
            // Without a list the model stays what Codex chose.
        }
        // The list is copied to an unmodifiable one before it is published through the volatile
        // field.
        models = List.copyOf(listed);
    }

    /** Sends a JSON-RPC request and waits for its result; an error answer is thrown. */
    private JsonNode call(String method, Map<String, Object> params) throws IOException {
        // nextId() yields text, but the id goes on the wire as a number, so it must be numeric
        // text; the same id is given to request() so the answer can be matched.
        String id = nextId();
        JsonNode answer = await(request(id, Map.of("id", Long.parseLong(id), "method", method, "params", params)),
                method + " response");
        // An error answer becomes an IOException with the server's message, or "<method> failed"
        // when the error has none.
        if (answer.has("error")) {
            throw new IOException(answer.path("error").path("message").asString(method + " failed"));
        }
        return answer.path("result");
    }

    @Override
    public void prompt(String text, List<AgentEvent.Attachment> attachments) throws IOException {
        // Images go as localImage input items; every other attachment only adds its path to the
        // text. Text "fix" with notes.txt and a.png gives the text "fix\n\nnotes.txt" followed by
        // one localImage item for a.png.
        List<Map<String, Object>> input = new ArrayList<>();
        StringBuilder said = new StringBuilder(text);
        for (AgentEvent.Attachment attachment : attachments) {
            if (attachment.kind() == AgentEvent.Attachment.Kind.IMAGE) {
                input.add(Map.of("type", "localImage", "path", attachment.path()));
            } else {
                // Codex reads files itself; naming the path is enough.
                said.append(said.isEmpty() ? "" : "\n\n").append(attachment.path());
            }
        }
        // The text item goes first, ahead of any image items.
        input.addFirst(Map.of("type", "text", "text", said.toString()));
        // A mutable map lets model and effort go in only when they are set.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("threadId", threadId);
        params.put("input", input);
        if (model != null) {
            params.put("model", model);
        }
        if (effort != null) {
            params.put("effort", effort);
        }
        // The turn is marked begun before the request goes out. The answer is not awaited, so
        // prompt() returns at once and the callback below handles the answer.
        beginTurn();
        String id = nextId();
        request(id, Map.of("id", Long.parseLong(id), "method", "turn/start", "params", params))
                .whenComplete((answer, failure) -> {
                    // A failed send or an error answer ends the turn as failed. Otherwise the turn
                    // id is taken from the answer only if turn/started has not already set it.
                    if (failure != null) {
                        endTurn(true, failure.getMessage());
                    } else if (answer.has("error")) {
                        endTurn(true, answer.path("error").path("message").asString("The turn failed."));
                    } else if (turnId == null) {
                        turnId = text(answer.path("result").path("turn"), "id");
                    }
                });
    }

    @Override
    public void interrupt() throws IOException {
        // The interrupt is sent with a fresh id and its answer is not awaited; with no known turn
        // nothing is sent.
        if (turnId != null) {
            send(Map.of("id", Long.parseLong(nextId()), "method", "turn/interrupt",
                    "params", Map.of("threadId", threadId, "turnId", turnId)));
        }
    }

    /** {@code decision} is Codex's own: accept, acceptForSession or decline. */
    @Override
    public void answerPermission(String requestId, String decision) throws IOException {
        // remove() makes a second answer to the same request do nothing. The reply reuses the
        // server's own id node unchanged.
        JsonNode request = pending.remove(requestId);
        if (request != null) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("id", request.get("id"));
            answer.put("result", Map.of("decision", decision));
            send(answer);
        }
    }

    @Override
    void received(JsonNode message) throws IOException {
        // Only notifications and server requests carry a method; any other message is left alone
        // here.
        String method = text(message, "method");
        if (method == null) {
            return;
        }
        JsonNode params = message.path("params");
        switch (method) {
            case "turn/started" -> turnId = text(params.path("turn"), "id");
            case "item/agentMessage/delta" -> events.accept(new AgentEvent.MessageChunk(params.path("delta").asString("")));
            case "item/reasoning/textDelta", "item/reasoning/summaryTextDelta" ->
                    events.accept(new AgentEvent.ThoughtChunk(params.path("delta").asString("")));
            case "item/commandExecution/outputDelta" ->
                    events.accept(new AgentEvent.ToolOutput(text(params, "itemId"), params.path("delta").asString("")));
            case "item/started" -> started(params.path("item"));
            case "item/completed" -> completed(params.path("item"));
            case "item/commandExecution/requestApproval", "item/fileChange/requestApproval" -> approval(message);
            // Reports the last turn's total tokens against the model's context window, with a zero
            // or missing value passed as null: totalTokens 0 with a window of 200000 gives
            // ContextUsage(null, 200000).
            case "thread/tokenUsage/updated" -> {
                JsonNode usage = params.path("tokenUsage");
                long used = usage.path("last").path("totalTokens").asLong(0);
                long window = usage.path("modelContextWindow").asLong(0);
                events.accept(new AgentEvent.ContextUsage(used > 0 ? used : null, window > 0 ? window : null));
            }
            // The turn id is cleared before endTurn. A missing status counts as completed, and
            // only "failed" ends the turn as an error, so any other status ends it normally.
            case "turn/completed" -> {
                JsonNode turn = params.path("turn");
                turnId = null;
                String status = turn.path("status").asString("completed");
                endTurn(status.equals("failed"), text(turn.path("error"), "message"));
            }
            // A server request with an unknown method gets the JSON-RPC "method not found" error
            // (-32601) so the server is not left waiting; an unknown notification has no id and is
            // dropped.
            default -> {
                if (message.has("id")) {
                    // A request this client does not serve.
                    send(Map.of("id", message.get("id"),
                            "error", Map.of("code", -32601, "message", "Method not found: " + method)));
                }
            }
        }
    }

    /** A tool-like item began: a command, a file change, an MCP tool or a web search. */
    private void started(JsonNode item) {
        // Maps each item type to a tool card: commands as Bash, file changes as Edit titled by
        // their paths joined with ", " (for example "a.java, b.java"), MCP calls titled "server ·
        // tool" with their arguments as JSON, and web searches by their query.
        String id = text(item, "id");
        switch (item.path("type").asString("")) {
            case "commandExecution" -> events.accept(new AgentEvent.ToolCall(id, null, "Bash",
                    text(item, "command"), text(item, "cwd")));
            case "fileChange" -> {
                List<String> paths = new ArrayList<>();
                item.path("changes").forEach(change -> paths.add(change.path("path").asString("")));
                events.accept(new AgentEvent.ToolCall(id, null, "Edit", String.join(", ", paths), null));
            }
            case "mcpToolCall" -> events.accept(new AgentEvent.ToolCall(id, null, text(item, "tool"),
                    text(item, "server") + " \u00b7 " + text(item, "tool"),
                    item.has("arguments") ? item.get("arguments").toString() : null));
            case "webSearch" -> events.accept(new AgentEvent.ToolCall(id, null, "WebSearch", text(item, "query"), null));
            default -> {
                // Messages and reasoning arrive as deltas.
            }
        }
    }

    private void completed(JsonNode item) {
        String id = text(item, "id");
        // A "failed" or "declined" status marks the result as an error. A command also fails on a
        // non-zero exit code (a missing one counts as 0), and an MCP call fails on a non-null
        // error, its output being the result JSON or else the status.
        String status = item.path("status").asString("completed");
        boolean failed = status.equals("failed") || status.equals("declined");
        switch (item.path("type").asString("")) {
            case "commandExecution" -> events.accept(new AgentEvent.ToolResult(id,
                    failed || item.path("exitCode").asInt(0) != 0, item.path("aggregatedOutput").asString("")));
            case "fileChange", "webSearch" -> events.accept(new AgentEvent.ToolResult(id, failed, status));
            case "mcpToolCall" -> events.accept(new AgentEvent.ToolResult(id, failed || item.has("error")
                    && !item.get("error").isNull(), item.has("result") ? item.get("result").toString() : status));
            default -> {
            }
        }
    }

    /** Codex asks to run a command or to change files. */
    private void approval(JsonNode message) {
        JsonNode params = message.path("params");
        // The request id given to the window is the server's id with a fixed prefix, and pending
        // keeps the whole message so the answer can carry the original id back.
        String requestId = "codex-" + message.get("id").asString();
        pending.put(requestId, message);
        // The method prefix tells a command apart from a file change. A command's card shows the
        // command when there is one, and the reason otherwise.
        boolean command = text(message, "method").startsWith("item/commandExecution");
        events.accept(new AgentEvent.PermissionRequest(requestId, command ? "Bash" : "Edit",
                command && text(params, "command") != null ? text(params, "command") : text(params, "reason"),
                text(params, "reason"),
                List.of(new AgentEvent.PermissionOption("accept", Messages.tr("chat.permission.allow"),
                                AgentEvent.PermissionOption.Kind.ALLOW_ONCE),
                        new AgentEvent.PermissionOption("acceptForSession", Messages.tr("chat.permission.always"),
                                AgentEvent.PermissionOption.Kind.ALLOW_ALWAYS),
                        new AgentEvent.PermissionOption("decline", Messages.tr("chat.permission.deny"),
                                AgentEvent.PermissionOption.Kind.REJECT_ONCE)),
                List.of()));
    }

    /**
     * The models last listed by opened(); empty before that or when listing failed.
     */
    @Override
    public List<ModelOption> models() {
        return models;
    }

    @Override
    public boolean setModel(String model) {
        // Always accepted: the model is only stored and goes with the next turn/start.
        this.model = model;
        return true;
    }

    @Override
    public List<String> efforts() {
        // The effort levels come from the provider's fixed list, not from the server.
        return AgentProvider.CODEX.efforts();
    }

    @Override
    public boolean setEffort(String effort) {
        // Like the model, the effort is stored and used from the next turn on.
        this.effort = effort;
        return true;
    }
}
