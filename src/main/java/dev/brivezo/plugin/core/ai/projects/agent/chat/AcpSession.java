package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.MissingNode;

/**
 * A session over the Agent Client Protocol: JSON-RPC 2.0 lines on the CLI's standard streams, as
 * {@code grok agent stdio}, {@code agy acp} and {@code opencode acp} speak it. The client opens a
 * session ({@code session/new}, or {@code session/load} to carry on), sends each prompt as
 * {@code session/prompt}, whose answer ends the turn, and hears the reply as
 * {@code session/update} notifications. A permission the agent asks for is a request of its own,
 * answered with the option the user picked.
 *
 * <p>These CLIs take no access flag, so the access mode is applied here: the session answers the
 * permission requests the mode decides by itself and hands the others to the user.</p>
 */
@Slf4j
final class AcpSession extends JsonLineSession {

    /** Windows drive paths as some agents report them: {@code /c/Users/x} or {@code /C:/Users/x}. */
    private static final Pattern DRIVE = Pattern.compile("^/([A-Za-z])(?::)?(/.*)?$");
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    /** The Commander tools endpoint's variables (CommanderTools.URL_VARIABLE / TOKEN_VARIABLE). */
    private static final String COMMANDER_URL = "BRIVEZO_COMMANDER_MCP_URL";
    private static final String COMMANDER_TOKEN = "BRIVEZO_COMMANDER_MCP_TOKEN";

    private final ChatBackend backend;
    /** Permission requests waiting for the user: the JSON-RPC id to answer, by our request id. */
    private final Map<String, JsonNode> pending = new ConcurrentHashMap<>();
    /** Tool calls seen so far, by id, for the title of a permission request. */
    private final Map<String, String> toolTitles = new ConcurrentHashMap<>();
    private volatile String sessionId;
    private volatile JsonNode configOptions;
    private volatile AccessMode access = AccessMode.CUSTOM;
    private boolean loadable;

    AcpSession(ChatBackend backend, ChatBackend.Launch launch, Consumer<AgentEvent> events) {
        super(launch, events);
        this.backend = backend;
        this.sessionId = launch.resume();
    }

    /**
     * A folder the agent reported, in this system's spelling: on Windows a Unix-style drive path
     * ({@code /c/work}) becomes {@code C:\work}; elsewhere, and for any other text, it stays.
     */
    static String windowsPaths(String path) {
        if (path == null || !WINDOWS) {
            return path;
        }
        Matcher drive = DRIVE.matcher(path);
        if (!drive.matches()) {
            return path;
        }
        String rest = drive.group(2) == null ? "\\" : drive.group(2).replace('/', '\\');
        return drive.group(1).toUpperCase(Locale.ROOT) + ":" + rest;
    }

    @Override
    void opened() throws IOException {
        JsonNode initialized = call("initialize", Map.of(
                "protocolVersion", 1,
                "clientCapabilities", Map.of("fs", Map.of("readTextFile", false, "writeTextFile", false),
                        "terminal", false),
                "clientInfo", Map.of("name", "brivezo-commander", "title", "Brivezo Commander", "version", "1")));
        loadable = initialized.path("agentCapabilities").path("loadSession").asBoolean(false);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("cwd", launch.workingDirectory());
        params.put("mcpServers", mcpServers());
        if (sessionId != null && loadable) {
            params.put("sessionId", sessionId);
            try {
                // The old conversation is replayed as updates; the window already shows it.
                configOptions(call("session/load", params));
                events.accept(new AgentEvent.SessionStarted(sessionId, currentValue("model"), access.id()));
                return;
            } catch (IOException e) {
                log.info("{} could not carry on session {}: {}", backend.id(), sessionId, e.getMessage());
                events.accept(new AgentEvent.Notice(Messages.tr("chat.resume.failed"), true));
                params.remove("sessionId");
            }
        }
        JsonNode created = call("session/new", params);
        sessionId = text(created, "sessionId");
        configOptions(created);
        events.accept(new AgentEvent.SessionStarted(sessionId, currentValue("model"), access.id()));
    }

    /** The Commander tools endpoint, when the launch points at one. */
    private List<Map<String, Object>> mcpServers() {
        String url = launch.environment().get(COMMANDER_URL);
        if (url == null || url.isBlank()) {
            return List.of();
        }
        String token = launch.environment().getOrDefault(COMMANDER_TOKEN, "");
        return List.of(Map.of("type", "http", "name", "brivezo-commander", "url", url,
                "headers", List.of(Map.of("name", "Authorization", "value", "Bearer " + token))));
    }

    /** Sends a JSON-RPC request and waits for its result; an error answer is thrown. */
    private JsonNode call(String method, Map<String, Object> params) throws IOException {
        String id = nextId();
        JsonNode answer = await(request(id, Map.of("jsonrpc", "2.0", "id", Long.parseLong(id),
                "method", method, "params", params)), method + " response");
        if (answer.has("error")) {
            throw new IOException(answer.path("error").path("message").asString(method + " failed"));
        }
        return answer.path("result");
    }

    private void configOptions(JsonNode result) {
        if (result.path("configOptions").isArray()) {
            configOptions = result.path("configOptions");
        }
    }

    @Override
    public void prompt(String text, List<AgentEvent.Attachment> attachments) throws IOException {
        List<Map<String, Object>> prompt = new ArrayList<>();
        prompt.add(Map.of("type", "text", "text", text));
        for (AgentEvent.Attachment attachment : attachments) {
            // Every ACP agent takes a link to a file; it reads the file itself.
            Path file = Path.of(attachment.path());
            prompt.add(Map.of("type", "resource_link", "uri", file.toUri().toString(),
                    "name", attachment.name() == null ? file.getFileName().toString() : attachment.name()));
        }
        beginTurn();
        String id = nextId();
        request(id, Map.of("jsonrpc", "2.0", "id", Long.parseLong(id), "method", "session/prompt",
                "params", Map.of("sessionId", sessionId, "prompt", prompt)))
                .whenComplete((answer, failure) -> {
                    if (closed || turnStarted == null) {
                        return;
                    }
                    if (failure != null) {
                        endTurn(true, failure.getMessage());
                    } else if (answer.has("error")) {
                        endTurn(true, explained(answer.path("error").path("message").asString("")));
                    } else {
                        String reason = answer.path("result").path("stopReason").asString("end_turn");
                        endTurn(reason.equals("refusal"), reason.equals("end_turn") || reason.equals("cancelled") ? null : reason);
                    }
                });
    }

    /** Grok fails a turn with a bare "Internal error"; its log tells why. */
    private String explained(String message) {
        if (GrokFailures.isGrok(launch.command()) && GrokFailures.isBare(message) && turnStarted != null) {
            String reason = GrokFailures.reason(GrokFailures.log(launch.environment()), sessionId,
                    turnStarted.toEpochMilli());
            if (reason != null) {
                return reason;
            }
        }
        return message;
    }

    @Override
    public void interrupt() throws IOException {
        send(Map.of("jsonrpc", "2.0", "method", "session/cancel", "params", Map.of("sessionId", sessionId)));
        // A cancelled turn leaves its permission requests unanswered; ACP wants them cancelled.
        for (String requestId : List.copyOf(pending.keySet())) {
            JsonNode request = pending.remove(requestId);
            respond(request.get("id"), Map.of("outcome", Map.of("outcome", "cancelled")));
        }
    }

    /** {@code decision} is the ACP option id the user picked. */
    @Override
    public void answerPermission(String requestId, String decision) throws IOException {
        JsonNode request = pending.remove(requestId);
        if (request != null) {
            respond(request.get("id"), Map.of("outcome", Map.of("outcome", "selected", "optionId", decision)));
        }
    }

    private void respond(JsonNode id, Map<String, Object> result) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("jsonrpc", "2.0");
        answer.put("id", id);
        answer.put("result", result);
        send(answer);
    }

    @Override
    void received(JsonNode message) throws IOException {
        String method = text(message, "method");
        if (method == null) {
            return;
        }
        JsonNode params = message.path("params");
        switch (method) {
            case "session/update" -> update(params.path("update"));
            case "session/request_permission" -> permission(message);
            default -> {
                if (message.has("id")) {
                    // A request this client does not serve (it offered no file system or terminal).
                    send(Map.of("jsonrpc", "2.0", "id", message.get("id"),
                            "error", Map.of("code", -32601, "message", "Method not found: " + method)));
                }
            }
        }
    }

    private void update(JsonNode update) {
        String kind = update.path("sessionUpdate").asString("");
        switch (kind) {
            case "agent_message_chunk" -> {
                String chunk = content(update.path("content"));
                if (chunk != null) {
                    events.accept(new AgentEvent.MessageChunk(chunk));
                }
            }
            case "agent_thought_chunk" -> {
                String chunk = content(update.path("content"));
                if (chunk != null) {
                    events.accept(new AgentEvent.ThoughtChunk(chunk));
                }
            }
            case "tool_call" -> {
                String id = text(update, "toolCallId");
                String title = text(update, "title");
                toolTitles.put(id, title == null ? "" : title);
                events.accept(new AgentEvent.ToolCall(id, null, toolName(update), title,
                        update.has("rawInput") ? update.get("rawInput").toString() : null));
                toolUpdate(update);
            }
            case "tool_call_update" -> toolUpdate(update);
            case "plan" -> {
                StringBuilder plan = new StringBuilder();
                for (JsonNode entry : update.path("entries")) {
                    String mark = switch (entry.path("status").asString("")) {
                        case "completed" -> "[x] ";
                        case "in_progress" -> "[~] ";
                        default -> "[ ] ";
                    };
                    plan.append(plan.isEmpty() ? "" : "\n").append(mark).append(entry.path("content").asString(""));
                }
                events.accept(new AgentEvent.Notice(plan.toString(), false));
            }
            case "config_option_update" -> configOptions(update);
            default -> {
                // Commands, modes, user echoes and usage notes are not shown.
            }
        }
    }

    /** The tool's kind (read, edit, execute...) names it; agents without kinds give the title. */
    private static String toolName(JsonNode update) {
        String kind = text(update, "kind");
        return kind != null ? kind : text(update, "title");
    }

    /** Output so far, and the outcome once the call completed or failed. */
    private void toolUpdate(JsonNode update) {
        String id = text(update, "toolCallId");
        String status = update.path("status").asString("");
        StringBuilder output = new StringBuilder();
        for (JsonNode item : update.path("content")) {
            String piece = switch (item.path("type").asString("")) {
                case "content" -> content(item.path("content"));
                case "diff" -> item.path("path").asString("");
                default -> null;
            };
            if (piece != null) {
                output.append(output.isEmpty() ? "" : "\n").append(piece);
            }
        }
        if (status.equals("completed") || status.equals("failed")) {
            events.accept(new AgentEvent.ToolResult(id, status.equals("failed"), output.toString()));
        } else if (!output.isEmpty()) {
            events.accept(new AgentEvent.ToolOutput(id, output.toString()));
        }
    }

    /** The text of a content block; other blocks (images, resources) say nothing here. */
    private static String content(JsonNode block) {
        return "text".equals(text(block, "type")) ? block.path("text").asString("") : null;
    }

    /** Asks the user, unless the access mode decides. */
    private void permission(JsonNode message) throws IOException {
        JsonNode params = message.path("params");
        JsonNode toolCall = params.path("toolCall");
        List<AgentEvent.PermissionOption> options = new ArrayList<>();
        for (JsonNode option : params.path("options")) {
            options.add(new AgentEvent.PermissionOption(text(option, "optionId"), text(option, "name"),
                    kind(text(option, "kind"))));
        }
        AgentEvent.PermissionOption decided = decide(text(toolCall, "kind"), options);
        if (decided != null) {
            respond(message.get("id"), Map.of("outcome", Map.of("outcome", "selected", "optionId", decided.id())));
            return;
        }
        String requestId = "acp-" + message.get("id").asString();
        pending.put(requestId, message);
        String toolId = text(toolCall, "toolCallId");
        String title = text(toolCall, "title");
        events.accept(new AgentEvent.PermissionRequest(requestId, toolName(toolCall),
                title != null ? title : toolTitles.get(toolId),
                toolCall.has("rawInput") ? toolCall.get("rawInput").toString() : null, options, List.of()));
    }

    /** The ACP option kind as the window knows it; an unknown kind counts as a one-off refusal. */
    static AgentEvent.PermissionOption.Kind kind(String kind) {
        return switch (kind == null ? "" : kind) {
            case "allow_once" -> AgentEvent.PermissionOption.Kind.ALLOW_ONCE;
            case "allow_always" -> AgentEvent.PermissionOption.Kind.ALLOW_ALWAYS;
            case "reject_always" -> AgentEvent.PermissionOption.Kind.REJECT_ALWAYS;
            default -> AgentEvent.PermissionOption.Kind.REJECT_ONCE;
        };
    }

    /** The ACP name of an option kind, as it goes back to the agent. */
    static String kind(AgentEvent.PermissionOption.Kind kind) {
        return kind.name().toLowerCase(Locale.ROOT);
    }

    /**
     * What the access mode answers by itself: full access allows everything, auto allows all but
     * commands, read-only refuses what changes files or runs commands; ask and custom ask the user.
     */
    private AgentEvent.PermissionOption decide(String toolKind, List<AgentEvent.PermissionOption> options) {
        boolean reads = toolKind != null && List.of("read", "search", "fetch", "think").contains(toolKind);
        AgentEvent.PermissionOption.Kind wanted = switch (access) {
            case FULL_ACCESS -> AgentEvent.PermissionOption.Kind.ALLOW_ONCE;
            case AUTO -> "execute".equals(toolKind) ? null : AgentEvent.PermissionOption.Kind.ALLOW_ONCE;
            case READ_ONLY -> reads ? AgentEvent.PermissionOption.Kind.ALLOW_ONCE
                    : AgentEvent.PermissionOption.Kind.REJECT_ONCE;
            case ASK, CUSTOM -> null;
        };
        if (wanted == null) {
            return null;
        }
        return options.stream().filter(option -> option.kind() == wanted).findFirst().orElse(null);
    }

    @Override
    public void openWithAccess(AccessMode mode) {
        access = mode == null ? AccessMode.CUSTOM : mode;
    }

    @Override
    public List<ModelOption> models() {
        List<ModelOption> models = new ArrayList<>();
        for (JsonNode value : option("model").path("options")) {
            String id = text(value, "value");
            if (id != null) {
                String name = text(value, "name");
                models.add(new ModelOption(id, name == null ? id : name, text(value, "description")));
            }
        }
        return models;
    }

    @Override
    public List<String> efforts() {
        List<String> efforts = new ArrayList<>();
        for (JsonNode value : option("thought_level").path("options")) {
            String id = text(value, "value");
            if (id != null) {
                efforts.add(id);
            }
        }
        return efforts;
    }

    @Override
    public boolean setModel(String model) throws IOException {
        return set("model", model);
    }

    @Override
    public boolean setEffort(String effort) throws IOException {
        return set("thought_level", effort);
    }

    /** Sets a config option of the given category; false when the agent has none. */
    private boolean set(String category, String value) throws IOException {
        String configId = text(option(category), "id");
        if (configId == null) {
            return false;
        }
        configOptions(call("session/set_config_option",
                Map.of("sessionId", sessionId, "configId", configId, "value", value)));
        return true;
    }

    /** The config option of a category ("model", "thought_level"), or a missing node. */
    private JsonNode option(String category) {
        JsonNode options = configOptions;
        if (options != null) {
            for (JsonNode option : options) {
                if (category.equals(text(option, "category")) || category.equals(text(option, "id"))) {
                    return option;
                }
            }
        }
        return MissingNode.getInstance();
    }

    private String currentValue(String category) {
        return text(option(category), "currentValue");
    }
}
