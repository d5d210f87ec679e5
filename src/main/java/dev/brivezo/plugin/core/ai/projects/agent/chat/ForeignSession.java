package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A conversation persisted outside nuclrai by another agent: which agent owns it, the
 * session it continues, where it ran, what it was about, and when it had activity.
 */
@Getter
@EqualsAndHashCode
public final class ForeignSession {
    /** Which backend this record is for. */
    private final String backendId;
    /** The owning agent's display name. */
    private final String agentName;
    /** The foreign conversation's own id. */
    private final String id;

    /** Where the conversation ran. */
    private final Path workingDirectory;
    /** The conversation's caption, or {@code null} when there is none. */
    private final String title;
    /** When the conversation began. */
    private final Instant startedAt;
    /** When the transcript was last updated. */
    private final Instant updatedAt;
    /** The transcript file to read. */
    private final Path file;
    /** A conversation id that keys the record instead of {@link #id}, or {@code null}. */
    private final String conversation;
    /** Further copies of the transcript; empty unless set. */
    private final List<String> copies;

    ForeignSession(String backendId, String agentName, String id, Path workingDirectory, String title,
            Instant startedAt, Instant updatedAt, Path file, String conversation, List<String> copies) {
        this.backendId = backendId;
        this.agentName = agentName;
        this.id = id;
        this.workingDirectory = workingDirectory;
        this.title = title;
        this.startedAt = startedAt;
        this.updatedAt = updatedAt;
        this.file = file;
        this.conversation = conversation;
        this.copies = copies;
    }

    public static ForeignSessionBuilder builder() {
        return new ForeignSessionBuilder();
    }

    public ForeignSessionBuilder toBuilder() {
        return new ForeignSessionBuilder().backendId(backendId).agentName(agentName).id(id)
                .workingDirectory(workingDirectory).title(title).startedAt(startedAt).updatedAt(updatedAt).file(file)
                .conversation(conversation).copies(copies);
    }

    /**
     * A key for the conversation: the backend plus the conversation id when there is one,
     * the session's own id otherwise.
     */
    public String conversationKey() {
        return backendId + "|" + (conversation != null ? conversation : id);
    }

    /** What the chooser shows: the caption when there is one, the session's own id otherwise. */
    public String displayTitle() {
        return title != null && !title.isBlank() ? title : id;
    }

    @Override
    public String toString() {
        return "ForeignSession(backendId=" + getBackendId() + ", agentName=" + getAgentName() + "" + getId()
                + ", workingDirectory=" + getWorkingDirectory() + ", title=" + getTitle() + ", startedAt="
                + getStartedAt() + ", updatedAt=" + getUpdatedAt() + ", file=" + getFile() + ", conversation="
                + getConversation() + ", copies=" + getCopies() + ")";
    }

    public static class ForeignSessionBuilder {
        private String backendId;
        private String agentName;
        private String id;
        private Path workingDirectory;
        private String title;
        private Instant startedAt;
        private Instant updatedAt;
        private Path file;
        private String conversation;
        private boolean copiesSet;
        private List<String> copiesValue;

        ForeignSessionBuilder() {
        }

        public ForeignSessionBuilder backendId(String backendId) {
            this.backendId = backendId;
            return this;
        }

        public ForeignSessionBuilder agentName(String agentName) {
            this.agentName = agentName;
            return this;
        }

        public ForeignSessionBuilder id(String id) {
            this.id = id;
            return this;
        }

        public ForeignSessionBuilder workingDirectory(Path workingDirectory) {
            this.workingDirectory = workingDirectory;
            return this;
        }

        public ForeignSessionBuilder title(String title) {
            this.title = title;
            return this;
        }

        public ForeignSessionBuilder startedAt(Instant startedAt) {
            this.startedAt = startedAt;
            return this;
        }

        public ForeignSessionBuilder updatedAt(Instant updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public ForeignSessionBuilder file(Path file) {
            this.file = file;
            return this;
        }

        public ForeignSessionBuilder conversation(String conversation) {
            this.conversation = conversation;
            return this;
        }

        public ForeignSessionBuilder copies(List<String> copies) {
            copiesValue = copies;
            copiesSet = true;
            return this;
        }

        public ForeignSession build() {
            List<String> copies = copiesValue;
            if (!copiesSet) {
                copies = List.of();
            }
            return new ForeignSession(backendId, agentName, id, workingDirectory, title, startedAt, updatedAt, file,
                    conversation, copies);
        }

        @Override
        public String toString() {
            return "ForeignSession.ForeignSessionBuilder(backendId=" + backendId + ", agentName=" + agentName + ""
                    + id + ", workingDirectory=" + workingDirectory + ", title=" + title + ", startedAt=" + startedAt
                    + ", updatedAt=" + updatedAt + ", file=" + file + ", conversation=" + conversation
                    + ", copies$value=" + copiesValue + ")";
        }
    }
}
