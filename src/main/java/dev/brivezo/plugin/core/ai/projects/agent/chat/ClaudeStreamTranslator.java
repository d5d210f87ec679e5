package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tools.jackson.databind.JsonNode;

/**
 * Turns the lines Claude Code writes in stream-json mode into the events the window shows.
 *
 * <p>One translator follows one running session: it remembers whether the reply already
 * streamed in as partial deltas ({@code --include-partial-messages}), so the whole message that
 * follows them is not shown twice, and the running cost, so each turn gets its own share.
 * The static helpers name and cut tool calls the same way for live sessions and for
 * transcripts read back from Claude Code's own files.</p>
 */
final class ClaudeStreamTranslator {

    /** How much of a tool's output a card keeps. */
    private static final int OUTPUT_LIMIT = 4_000;

    /** The option ids a Claude permission request offers, sent back by the session. */
    static final String ALLOW = "allow";
    static final String ALLOW_ALWAYS = "allow-always";
    static final String DENY = "deny";

    /** Whether text or thinking of the model call in flight already arrived as deltas. */
    private boolean streamed;
    /** The session's running cost before this turn. */
    private double cost;
    /** The tokens the last assistant message used, for the context label. */
    private Long used;

    /**
     * The events one line stands for; empty for lines the window does not show (hooks, replays,
     * control responses).
     */
    List<AgentEvent> translate(JsonNode line) {
        List<AgentEvent> events = new ArrayList<>();
        switch (line.path("type").asString("")) {
            case "system" -> system(line, events);
            case "stream_event" -> delta(line.path("event"), events);
            case "assistant" -> assistant(line, events);
            case "user" -> user(line, events);
            case "result" -> result(line, events);
            case "control_request" -> permission(line, events);
            default -> {
                // control_response, keep_alive and newer kinds carry nothing to show
            }
        }
        return events;
    }

    private void system(JsonNode line, List<AgentEvent> events) {
        switch (line.path("subtype").asString("")) {
            case "init" -> events.add(new AgentEvent.SessionStarted(SessionFiles.text(line, "session_id"),
                    SessionFiles.text(line, "model"), SessionFiles.text(line, "permissionMode")));
            case "compact_boundary" -> events.add(new AgentEvent.Notice(Messages.tr("chat.notice.compacted"), false));
            default -> {
            }
        }
    }

    /** A partial delta: reply and thinking text as it is written. */
    private void delta(JsonNode event, List<AgentEvent> events) {
        if ("message_start".equals(event.path("type").asString(""))) {
            // Each model call streams anew; its whole message follows block by block.
            streamed = false;
        }
        if (!"content_block_delta".equals(event.path("type").asString(""))) {
            return;
        }
        JsonNode delta = event.path("delta");
        switch (delta.path("type").asString("")) {
            case "text_delta" -> {
                streamed = true;
                events.add(new AgentEvent.MessageChunk(delta.path("text").asString("")));
            }
            case "thinking_delta" -> {
                streamed = true;
                events.add(new AgentEvent.ThoughtChunk(delta.path("thinking").asString("")));
            }
            default -> {
                // tool input arrives whole with the assistant message
            }
        }
    }

    private void assistant(JsonNode line, List<AgentEvent> events) {
        JsonNode message = line.path("message");
        String parent = SessionFiles.text(line, "parent_tool_use_id");
        for (JsonNode block : message.path("content")) {
            switch (block.path("type").asString("")) {
                // A sub-agent's words stay inside its tool card; streamed text was shown already.
                case "text" -> {
                    if (!streamed && parent == null) {
                        events.add(new AgentEvent.MessageChunk(block.path("text").asString("")));
                    }
                }
                case "thinking" -> {
                    if (!streamed && parent == null) {
                        events.add(new AgentEvent.ThoughtChunk(block.path("thinking").asString("")));
                    }
                }
                case "tool_use" -> {
                    String name = block.path("name").asString("tool");
                    JsonNode input = block.path("input");
                    events.add(new AgentEvent.ToolCall(SessionFiles.text(block, "id"), parent, name,
                            title(name, input), detail(name, input)));
                }
                default -> {
                }
            }
        }
        if (parent == null && message.has("usage")) {
            used = ContextTokens.claude(message.path("usage"));
        }
    }

    /** Tool results come back as user messages. */
    private void user(JsonNode line, List<AgentEvent> events) {
        JsonNode content = line.path("message").path("content");
        for (JsonNode block : content) {
            if ("tool_result".equals(block.path("type").asString(""))) {
                events.add(new AgentEvent.ToolResult(SessionFiles.text(block, "tool_use_id"),
                        block.path("is_error").asBoolean(false),
                        limit(contentText(block.path("content")), OUTPUT_LIMIT)));
            }
        }
    }

    /**
     * The end of a turn. {@code total_cost_usd} counts the whole process, so the turn's share is
     * the rise since the last result.
     */
    private void result(JsonNode line, List<AgentEvent> events) {
        boolean error = line.path("is_error").asBoolean(false) || !"success".equals(line.path("subtype").asString("success"));
        String message = error ? failure(line) : null;
        Double total = line.path("total_cost_usd").isNumber() ? line.path("total_cost_usd").asDouble() : null;
        Long duration = line.path("duration_ms").isNumber() ? line.path("duration_ms").asLong() : null;
        AgentEvent.TurnEnded ended = new AgentEvent.TurnEnded(error, message, total, duration, Instant.now());
        if (total != null) {
            ended = ended.turnCost(AgentEvent.TurnEnded.costBetween(cost, total));
            cost = total;
        }
        if (used != null) {
            events.add(new AgentEvent.ContextUsage(used, window(line.path("modelUsage"))));
        }
        events.add(ended);
        streamed = false;
    }

    /** What went wrong, in the words the agent used: the result text, else its errors. */
    private static String failure(JsonNode line) {
        String text = SessionFiles.text(line, "result");
        if (text != null) {
            return text;
        }
        List<String> errors = new ArrayList<>();
        for (JsonNode error : line.path("errors")) {
            errors.add(error.isString() ? error.asString() : error.toString());
        }
        return errors.isEmpty() ? line.path("subtype").asString("error") : String.join("\n", errors);
    }

    /** The context window of the model the turn used, where the result names it. */
    private static Long window(JsonNode modelUsage) {
        for (JsonNode model : modelUsage) {
            Long size = ContextTokens.count(model.path("contextWindow"));
            if (size != null && size > 0) {
                return size;
            }
        }
        return null;
    }

    /**
     * A {@code can_use_tool} request ({@code --permission-prompt-tool stdio}). AskUserQuestion
     * comes the same way: its questions are answered instead of granted.
     */
    private static void permission(JsonNode line, List<AgentEvent> events) {
        JsonNode request = line.path("request");
        if (!"can_use_tool".equals(request.path("subtype").asString(""))) {
            return;
        }
        String tool = request.path("tool_name").asString("tool");
        JsonNode input = request.path("input");
        List<AgentEvent.Question> questions = new ArrayList<>();
        if ("AskUserQuestion".equals(tool)) {
            for (JsonNode asked : input.path("questions")) {
                List<String> options = new ArrayList<>();
                for (JsonNode option : asked.path("options")) {
                    options.add(option.isString() ? option.asString() : option.path("label").asString(""));
                }
                questions.add(new AgentEvent.Question(asked.path("question").asString(""),
                        SessionFiles.text(asked, "header"), options, asked.path("multiSelect").asBoolean(false)));
            }
        }
        List<AgentEvent.PermissionOption> choices = new ArrayList<>();
        choices.add(new AgentEvent.PermissionOption(ALLOW, Messages.tr("chat.permission.allow"),
                AgentEvent.PermissionOption.Kind.ALLOW_ONCE));
        // Claude offers "always" only with the rules it would add for it.
        if (!request.path("permission_suggestions").isEmpty()) {
            choices.add(new AgentEvent.PermissionOption(ALLOW_ALWAYS, Messages.tr("chat.permission.always"),
                    AgentEvent.PermissionOption.Kind.ALLOW_ALWAYS));
        }
        choices.add(new AgentEvent.PermissionOption(DENY, Messages.tr("chat.permission.deny"),
                AgentEvent.PermissionOption.Kind.REJECT_ONCE));
        events.add(new AgentEvent.PermissionRequest(SessionFiles.text(line, "request_id"), tool,
                title(tool, input), detail(tool, input), choices, questions));
    }

    /** The text cut to {@code max} characters, marked where it was cut. */
    static String limit(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, Math.max(0, max - 1)) + "\u2026";
    }

    /** A tool result's content: plain text, or the text blocks of a block list. */
    static String contentText(JsonNode content) {
        if (content == null || content.isMissingNode() || content.isNull()) {
            return "";
        }
        if (content.isString()) {
            return content.asString();
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode block : content) {
            String part = block.isString() ? block.asString()
                    : "text".equals(block.path("type").asString("")) ? block.path("text").asString("") : null;
            if (part != null) {
                text.append(text.isEmpty() ? "" : "\n").append(part);
            }
        }
        return text.toString();
    }

    /**
     * The card's one line: the file for the editing tools (the window collects the files a turn
     * touched from these titles), the description of a command or sub-agent, else what names
     * the call best.
     */
    static String title(String tool, JsonNode input) {
        switch (tool == null ? "" : tool.toLowerCase(Locale.ROOT)) {
            case "edit", "multiedit", "write" -> {
                String file = SessionFiles.text(input, "file_path");
                return file != null ? file : SessionFiles.toolTitle(input);
            }
            case "notebookedit" -> {
                String file = SessionFiles.text(input, "notebook_path");
                return file != null ? file : SessionFiles.toolTitle(input);
            }
            case "bash", "task", "agent" -> {
                String description = SessionFiles.text(input, "description");
                return description != null ? SessionFiles.title(description) : SessionFiles.toolTitle(input);
            }
            default -> {
                return SessionFiles.toolTitle(input);
            }
        }
    }

    /** What stands behind the title: the change of an edit, a command in full, else the input. */
    static String detail(String tool, JsonNode input) {
        switch (tool == null ? "" : tool.toLowerCase(Locale.ROOT)) {
            case "edit" -> {
                return limit(lines("- ", SessionFiles.text(input, "old_string"))
                        + lines("+ ", SessionFiles.text(input, "new_string")), OUTPUT_LIMIT);
            }
            case "write" -> {
                return limit(contentText(input.path("content")), OUTPUT_LIMIT);
            }
            case "bash" -> {
                String command = SessionFiles.text(input, "command");
                return command != null ? limit(command, OUTPUT_LIMIT) : SessionFiles.toolDetail(input);
            }
            case "task", "agent" -> {
                String prompt = SessionFiles.text(input, "prompt");
                return prompt != null ? limit(prompt, OUTPUT_LIMIT) : SessionFiles.toolDetail(input);
            }
            default -> {
                return SessionFiles.toolDetail(input);
            }
        }
    }

    /** Each line of the text behind a diff marker. */
    private static String lines(String marker, String text) {
        if (text == null) {
            return "";
        }
        StringBuilder marked = new StringBuilder();
        text.lines().forEach(line -> marked.append(marker).append(line).append('\n'));
        return marked.toString();
    }
}
