/*
 * Folds an ordered list of agent events into searchable messages in one pass. The of method tracks
 * the prompt number, the last known timestamp, the message still open for appending, and the user
 * message of the current turn. User prompts, tool calls and tool results each open a fresh message
 * through add. Assistant and thought chunks extend the open message through continued when its
 * role matches. Paths from attachments, tool call titles and file-change events reach each
 * message's file set through addPath, and messages left with blank text and no files are dropped
 * at the end.
 */
package dev.brivezo.plugin.core.ai.projects.search;

import dev.brivezo.plugin.core.ai.projects.agent.chat.AgentEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns event streams into searchable {@link Message Messages}.
 *
 * <p>Chunks of the same role are appended together into one message. A new user prompt starts a new message, as
 * does any tool event.
 *
 * <p>Tool call names are paired with their results, and changed file paths are attached to the user message of
 * the turn that changed them. Text and file counts are capped.
 */
final class TranscriptMessages {

    static final String USER = "user";
    static final String ASSISTANT = "assistant";
    static final String THOUGHT = "thought";
    static final String TOOL = "tool";

    /**
     * MAX_TEXT caps user text, chunk text and tool call text, while MAX_TOOL_OUTPUT caps tool
     * result output only.
     */
    static final int MAX_TEXT = 100_000;
    static final int MAX_TOOL_OUTPUT = 20_000;

    /** Loose path matcher: paths carry a separator, bare file names need an extension. */
    private static final Pattern PATH = Pattern.compile(
            "[\\w.~@$-]*[/\\\\][\\w./\\\\~@$-]*|[\\w.-]+\\.[A-Za-z][A-Za-z0-9]{0,7}");

    private TranscriptMessages() {
    }

    /** One indexed message. */
    static final class Message {

        /**
         * seq is the message's index at creation, so after blank messages are removed in of the
         * values can have gaps.
         */
        private final int seq;
        /**
         * prompt counts the user messages seen so far, so events before the first prompt get 0.
         */
        private final int prompt;
        private final String role;
        private final String tool;
        private final Instant at;
        private final StringBuilder text = new StringBuilder();
        private final Set<String> files = new LinkedHashSet<>();

        Message(int seq, int prompt, String role, String tool, Instant at) {
            this.seq = seq;
            this.prompt = prompt;
            this.role = role;
            this.tool = tool;
            this.at = at;
        }

        int seq() {
            return seq;
        }

        int prompt() {
            return prompt;
        }

        String role() {
            return role;
        }

        String tool() {
            return tool;
        }

        Instant at() {
            return at;
        }

        String text() {
            return text.toString();
        }

        Set<String> files() {
            return files;
        }

        /**
         * The newline separator is counted before the room is computed, so text never passes cap;
         * with cap 10 and 8 characters present, the newline makes 9 and at most one more character
         * fits, and at 9 characters only the newline is added.
         */
        private void append(String more, int cap) {
            if (more == null || more.isEmpty() || text.length() >= cap) {
                return;
            }
            if (!text.isEmpty()) {
                text.append('\n');
            }
            text.append(more, 0, Math.min(more.length(), cap - text.length()));
        }
    }

    static List<Message> of(List<AgentEvent> events) {
        List<Message> messages = new ArrayList<>();
        int prompt = 0;
        Instant at = null;
        Message last = null;
        Message userOfTurn = null;
        Map<String, String> toolNames = new HashMap<>();

        for (AgentEvent event : events) {
            switch (event) {
                case AgentEvent.UserMessage user -> {
                    prompt++;
                    // A missing timestamp keeps the previous one, so messages inherit the time of
                    // the latest dated prompt or turn end.
                    at = user.at() != null ? user.at() : at;
                    last = add(messages, prompt, USER, null, at);
                    last.append(user.text(), MAX_TEXT);
                    for (AgentEvent.Attachment attachment : user.attachments()) {
                        last.append(attachment.name(), MAX_TEXT);
                        addPath(last, attachment.path());
                    }
                    // Remembered so that file changes later in this turn attach to the prompt
                    // rather than to a tool message.
                    userOfTurn = last;
                }
                case AgentEvent.MessageChunk chunk -> {
                    last = continued(messages, last, prompt, ASSISTANT, at);
                    // Chunks are joined with no separator, unlike append, and cut to the room left
                    // under MAX_TEXT.
                    last.text.append(cut(chunk.text(), MAX_TEXT - last.text.length()));
                }
                case AgentEvent.ThoughtChunk chunk -> {
                    last = continued(messages, last, prompt, THOUGHT, at);
                    last.text.append(cut(chunk.text(), MAX_TEXT - last.text.length()));
                }
                case AgentEvent.ToolCall call -> {
                    // Calls without an id are never stored, so their results get a null tool name.
                    if (call.id() != null) {
                        toolNames.put(call.id(), call.name());
                    }
                    last = add(messages, prompt, TOOL, call.name(), at);
                    last.append(call.name(), MAX_TEXT);
                    last.append(call.title(), MAX_TEXT);
                    last.append(call.detail(), MAX_TEXT);
                    // Only the title is scanned for paths; the detail is indexed as text alone.
                    paths(last, call.title());
                }
                case AgentEvent.ToolResult result -> {
                    // An unknown or null id finds nothing in the map and yields a null tool name.
                    last = add(messages, prompt, TOOL, toolNames.get(result.id()), at);
                    last.append(result.output(), MAX_TOOL_OUTPUT);
                }
                case AgentEvent.FilesChanged changed -> {
                    // Falls back to the open message when no prompt has been seen yet; if neither
                    // exists the paths are lost.
                    Message into = userOfTurn != null ? userOfTurn : last;
                    if (into != null && changed.getFiles() != null) {
                        for (AgentEvent.ChangedFile file : changed.getFiles()) {
                            addPath(into, file.getPath());
                            addPath(into, file.getOldPath());
                        }
                    }
                    // Clearing last makes the next chunk open a new message instead of extending
                    // one from before the change.
                    last = null;
                }
                case AgentEvent.TurnEnded ended -> {
                    at = ended.at() != null ? ended.at() : at;
                    last = null;
                }
                default -> {
                    // Other events carry no searchable content.
                }
            }
        }
        // Chunk-opened messages whose chunks were all empty, and tool results with no output, are
        // removed here.
        messages.removeIf(message -> message.text.toString().isBlank() && message.files.isEmpty());
        return messages;
    }

    private static Message add(List<Message> messages, int prompt, String role, String tool, Instant at) {
        Message message = new Message(messages.size(), prompt, role, tool, at);
        messages.add(message);
        return message;
    }

    private static Message continued(List<Message> messages, Message last, int prompt, String role, Instant at) {
        // Opens a new message when nothing is open, when the role differs, such as an assistant
        // chunk after a thought chunk, or when the open message belongs to a tool.
        if (last == null || !last.role.equals(role) || last.tool != null) {
            return add(messages, prompt, role, null, at);
        }
        return last;
    }

    /**
     * A null text or no room left gives an empty string, so a full message simply stops growing.
     */
    private static String cut(String text, int room) {
        if (text == null || room <= 0) {
            return "";
        }
        return text.length() <= room ? text : text.substring(0, room);
    }

    private static void paths(Message message, String text) {
        if (text == null) {
            return;
        }
        // In "edit src/Main.java and notes.md", the matches are src/Main.java, which has a
        // separator, and notes.md, which has an extension; words like edit are skipped.
        Matcher matcher = PATH.matcher(text);
        while (matcher.find()) {
            addPath(message, matcher.group());
        }
    }

    private static void addPath(Message message, String path) {
        // At most 200 paths are kept per message.
        if (path == null || path.isBlank() || message.files.size() >= 200) {
            return;
        }
        // Paths are stored stripped, so " a.txt" and "a.txt" become one entry in the set, which
        // keeps first-seen order.
        message.files.add(path.strip());
    }
}
