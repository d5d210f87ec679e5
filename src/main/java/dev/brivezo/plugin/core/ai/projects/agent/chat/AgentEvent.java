package dev.brivezo.plugin.core.ai.projects.agent.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One thing that happened in a chat: what a session reports, what the window shows and what a
 * transcript keeps, one JSON line per event.
 *
 * <p>The {@code type} property names the event, so a transcript line reads back as the event it
 * was written from ({@code Json.fromJson(line, AgentEvent.class)}). Values are records; the two
 * events that are filled in step by step (usage, changed files) are beans.</p>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AgentEvent.SessionStarted.class, name = "sessionStarted"),
        @JsonSubTypes.Type(value = AgentEvent.UserMessage.class, name = "userMessage"),
        @JsonSubTypes.Type(value = AgentEvent.MessageChunk.class, name = "messageChunk"),
        @JsonSubTypes.Type(value = AgentEvent.ThoughtChunk.class, name = "thoughtChunk"),
        @JsonSubTypes.Type(value = AgentEvent.ToolCall.class, name = "toolCall"),
        @JsonSubTypes.Type(value = AgentEvent.ToolOutput.class, name = "toolOutput"),
        @JsonSubTypes.Type(value = AgentEvent.ToolResult.class, name = "toolResult"),
        @JsonSubTypes.Type(value = AgentEvent.PermissionRequest.class, name = "permissionRequest"),
        @JsonSubTypes.Type(value = AgentEvent.Notice.class, name = "notice"),
        @JsonSubTypes.Type(value = AgentEvent.TurnEnded.class, name = "turnEnded"),
        @JsonSubTypes.Type(value = AgentEvent.ContextUsage.class, name = "contextUsage"),
        @JsonSubTypes.Type(value = AgentEvent.FilesChanged.class, name = "filesChanged"),
        @JsonSubTypes.Type(value = AgentEvent.Image.class, name = "image"),
        @JsonSubTypes.Type(value = AgentEvent.GeneratedFile.class, name = "generatedFile"),
        @JsonSubTypes.Type(value = AgentEvent.Suggestion.class, name = "suggestion")
})
public interface AgentEvent {

    /**
     * The agent opened (or resumed) a conversation. {@code permissionMode} is what the agent
     * reported; older transcripts keep the thinking level there ("Thinking high").
     */
    record SessionStarted(String sessionId, String model, String permissionMode) implements AgentEvent {
    }

    /** A prompt the user sent, with what was attached to it. */
    record UserMessage(String text, List<Attachment> attachments, Instant at) implements AgentEvent {
        public UserMessage {
            // Older lines have no attachments; callers loop over them without a check.
            attachments = attachments == null ? List.of() : attachments;
        }
    }

    /** Something attached to a prompt; {@code path} is the file it was saved to. */
    record Attachment(Kind kind, String name, String path) {

        public enum Kind {
            IMAGE,
            FILE,
            /** A long paste, kept as a text file. */
            TEXT
        }
    }

    /** A piece of the agent's reply as it streams in. */
    record MessageChunk(String text, Instant at) implements AgentEvent {

        public MessageChunk(String text) {
            this(text, Instant.now());
        }

        /** This chunk followed by {@code next}, dated by the first. */
        public MessageChunk join(MessageChunk next) {
            return new MessageChunk(text + next.text(), at != null ? at : next.at());
        }
    }

    /** A piece of the agent's reasoning. */
    record ThoughtChunk(String text) implements AgentEvent {
    }

    /**
     * A tool the agent called. {@code parentId} is the calling tool's id when a sub-agent made
     * the call; {@code title} is the short line shown on the card (the file names for edits),
     * {@code detail} the input behind it.
     */
    record ToolCall(String id, String parentId, String name, String title, String detail) implements AgentEvent {
    }

    /** Output a running tool printed so far (a command's lines). */
    record ToolOutput(String id, String output) implements AgentEvent {
    }

    /** A tool call's final outcome. */
    record ToolResult(String id, boolean error, String output) implements AgentEvent {
    }

    /**
     * The agent waits for the user: a grant for a tool, or answers to questions it asked
     * ({@code questions} not empty).
     */
    record PermissionRequest(String requestId, String toolName, String title, String detail,
                             List<PermissionOption> choices, List<Question> questions) implements AgentEvent {
        public PermissionRequest {
            choices = choices == null ? List.of() : choices;
            questions = questions == null ? List.of() : questions;
        }

        public boolean asksQuestions() {
            return !questions.isEmpty();
        }
    }

    /** One answer a permission request offers; {@code id} is what goes back to the agent. */
    record PermissionOption(String id, String label, Kind kind) {

        public enum Kind {
            ALLOW_ONCE,
            ALLOW_ALWAYS,
            REJECT_ONCE,
            REJECT_ALWAYS
        }
    }

    /** One question of a permission request, answered with one or more option labels. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class Question {
        private String question;
        /** A short tag for the question. */
        private String header;
        private List<String> options = new ArrayList<>();
        private boolean multiSelect;
    }

    /** A line the window adds to the conversation itself ("New conversation."); {@code error} marks a failure. */
    record Notice(String text, boolean error) implements AgentEvent {
    }

    /**
     * The end of a turn. {@code costUsd} is the session's running cost as the agent reports it;
     * {@code turnCostUsd} is this turn's share of it, where known.
     */
    record TurnEnded(boolean error, String message, Double costUsd, Long durationMs, Instant at,
                     Double turnCostUsd) implements AgentEvent {

        public TurnEnded(boolean error, String message, Double costUsd, Long durationMs, Instant at) {
            this(error, message, costUsd, durationMs, at, null);
        }

        /** This event with its turn's cost filled in. */
        public TurnEnded turnCost(double usd) {
            return new TurnEnded(error, message, costUsd, durationMs, at, usd);
        }

        /**
         * What a turn cost, from the running cost before it and the one it reports. A running cost
         * below the previous one means the agent started counting afresh (a new session), so all
         * of it belongs to this turn.
         */
        public static double costBetween(double previous, Double current) {
            if (current == null) {
                return 0;
            }
            return current >= previous ? current - previous : current;
        }
    }

    /** How full the agent's context window is; either count may be unknown. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class ContextUsage implements AgentEvent {
        private Long usedTokens;
        private Long maxTokens;
    }

    /**
     * The files a turn changed, between two recorded trees. The store's locations travel with it
     * so a diff can be read later.
     */
    @Data
    class FilesChanged implements AgentEvent {
        private String root;
        private String gitDir;
        private String objects;
        private String alternates;
        private String from;
        private String to;
        private List<ChangedFile> files = new ArrayList<>();
        /** Changed files left out of {@link #files} to keep the event small. */
        private int more;

        /** All changed files, including those left out. */
        public int count() {
            return (files == null ? 0 : files.size()) + more;
        }

        public int added() {
            return files == null ? 0 : files.stream().mapToInt(f -> Math.max(0, f.getAdded())).sum();
        }

        public int removed() {
            return files == null ? 0 : files.stream().mapToInt(f -> Math.max(0, f.getRemoved())).sum();
        }
    }

    /**
     * One changed file: git's status letter, the paths, and the line counts (-1 where git gives
     * none, as for a binary file). {@code agent} marks a file the agent itself edited.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class ChangedFile {
        private String status;
        private String path;
        private String oldPath;
        private int added;
        private int removed;
        private boolean agent;

        /** Git counts no lines for a binary file. */
        @JsonIgnore
        public boolean isBinary() {
            return added < 0 && removed < 0;
        }
    }

    /** A picture the agent showed; {@code data} is left out once the picture is on disk. */
    record Image(String path, byte[] data, String mediaType, String name) implements AgentEvent {
    }

    /** A file the agent wrote for the user. */
    record GeneratedFile(String path) implements AgentEvent {
    }

    /** Prompts the agent suggested as next steps. */
    record Suggestion(List<String> prompts) implements AgentEvent {

        public static Suggestion of(List<String> prompts) {
            return new Suggestion(List.copyOf(prompts));
        }
    }
}
