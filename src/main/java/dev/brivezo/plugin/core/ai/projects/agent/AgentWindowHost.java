/*
 * Defines the callbacks an agent window makes to its host, reporting status, turns, sessions and
 * titles, and asking for previews, terminals, conversations, tooling and worktree decisions. Only
 * statusChanged, attentionRequested and sessionUpdated must be written by every host. Each other
 * method has a fallback: a probe that answers false (or true for cache-reset confirmation), a
 * no-op, an empty value, or a narrower call such as opening a plain terminal or conversation.
 * Preview queries answer through a Consumer rather than a return value. Commander tooling and
 * loader building throw IllegalStateException when not overridden, so callers must expect that
 * exception.
 */
package dev.brivezo.plugin.core.ai.projects.agent;

import dev.brivezo.plugin.core.ai.projects.agent.worktree.WorktreeSetup;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.model.ServerSpec;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * What an agent window needs from whoever opened it — pure callbacks, so the window never
 * reaches into a plugin.
 *
 * Many of these methods default to "not here": a capability the host lacks simply does not
 * exist in the window.
 */
public interface AgentWindowHost {

    /**
     * Abstract, so every host has to take status changes; there is no fallback to ignore them.
     */
    void statusChanged(String agentId, AgentStatus status);
    /**
     * Abstract, while attentionCleared is a no-op by default, so a host that overrides only this
     * method keeps showing a request the agent has already dropped.
     */
    void attentionRequested(String agentId, String message);
    /** The agent's earlier request for attention no longer stands — the counterpart of
     *  {@link #attentionRequested}. */
    default void attentionCleared(String agentId) {}
    /** The agent's task is done, and this hands the host the summary to act on. A no-op
     *  by default. */
    default void taskCompleted(String agentId, String summary) {}
    /** How a turn ended: the reply, plus {@code failed} / {@code limited} flags for the reason,
     *  which the host must not re-derive from the text. {@code durationMs} is how long the
     *  turn took, or null when it wasn't measured. */
    record TurnEnd(boolean failed, boolean limited, String message, String reply, Long durationMs) {
        /** Convenience constructor for callers that don't meter duration. */
        public TurnEnd(boolean failed, boolean limited, String message, String reply) {
            // Passes null as durationMs, which is how "not measured" is signalled; the two flags
            // are primitives and always hold a value.
            this(failed, limited, message, reply, null);
        }
    }
    /**
     * Ignores the turn unless overridden; the failed and limited flags in the record are what a
     * host reads for the reason, not the reply text.
     */
    default void turnEnded(String agentId, TurnEnd end) {}
    /** The agent ended a turn having neither finished nor asked for help. */
    default void stalled(String agentId, String what) {}
    /** Extra notes for the agent's next prompt; empty by default. */
    default String promptNotes(String agentId) { return ""; }
    /** The agent's role briefing, which a conversation's first prompt carries; null for none. */
    default String instructions(String agentId) { return null; }
    /** The user asked for the agent's work to be reviewed. Default does nothing. */
    default void review(String agentId) {}
    /** The agent's session moved on. */
    void sessionUpdated(String agentId);

    /** The conversation's title just changed. {@code previous} is the old title. No-op where
     *  the title isn't synced out. */
    default void conversationTitled(String agentId, String previous, String title) {}

    /** An agent asked for a NEW conversation. Returns false to keep the conversation (the
     *  user said no). Default true. */
    default boolean beforeNewConversation(String agentId) { return true; }

    /** Whether this host's users get the cache-reset confirmation at all — on by default. */
    default boolean confirmsCacheResets() { return true; }
    /** Remember whether that confirmation should come again. */
    default void setConfirmsCacheResets(boolean wanted) {}

    /** Paint a thumbnail of {@code file} — non-blocking. The host calls {@code answer} when
     *  done. {@code cancelled} is flipped when the picture is no longer wanted, so a job that
     *  hasn't started yet can skip its decode. Default paints nothing. */
    default void thumbnail(Path file, int maxWidth, int maxHeight,
                           AtomicBoolean cancelled,
                           Consumer<BufferedImage> answer) {}

    /** Can this host show {@code file} as a QuickView preview? Default answers false. */
    default void quickViewSupports(Path file, Consumer<Boolean> answer) {
        // The answer is given at once on the calling thread, so the caller's consumer has already
        // run, with false, when this method returns.
        answer.accept(false);
    }

    /** Open a saved conversation — the host decides where. No-op where the host keeps no
     *  sessions. */
    default void openConversation(String conversationId, int prompt) {}

    /** Open a brand-new conversation forked from {@code conversationId} with the chosen
     *  model+effort+access, with {@code draft} as its first message draft. Default falls back
     *  to a plain open. */
    default void openFork(String conversationId, String model, String effort,
                          String access, String draft) { openConversation(conversationId, 0); }

    /** Can this host fix an agent's setup? Off where there's no agent record to edit. */
    default boolean editsAgents() { return false; }

    /** Ask for the agent's setup to be fixed in place. */
    default void editAgent(String agentId) {}

    /** The AI tools this install has. Empty where there's no tool to pick. */
    default Map<String, String> installedConversationKinds() { return Map.of(); }

    /** Re-open an existing conversation in another AI tool. */
    default void changeConversationKind(String agentId, String kind) {}

    /** The host's slash commands, already expanded — what {@code /} offers on top of the
     *  built-ins. Empty where the host keeps none. */
    default List<UserCommands.Entry> userCommands() {
        // List.of() is unmodifiable, so a caller that tries to add to the returned list gets
        // UnsupportedOperationException.
        return List.of();
    }

    /** Can THIS window open folders and terminals at all? Default false. */
    default boolean opensFolders() { return false; }

    /** Open a terminal in {@code folder}. Default does nothing. */
    default void openTerminal(Path folder) {}

    /** Open a terminal in {@code folder} AND run {@code command} there. Default drops the
     *  command — the folder still opens. */
    default void openTerminal(Path folder, String command) { openTerminal(folder); }

    /** Open a terminal on {@code server} and run {@code command} there. Default does nothing. */
    default void openTerminal(ServerSpec server, String command) {}

    /** Hand {@code task}, titled {@code title}, over as a new task for {@code agentId}.
     *  Returns true when that was done. Default does nothing. */
    default boolean delegate(String agentId, String title, String task) { return false; }

    /** Open this folder as file panels. Default does nothing. */
    default void openFilePanels(Path folder) {}

    /** Play one of the host's sounds. Default no-op. */
    default void playSound(String soundId) {}

    /** Open the agent's Brivezo Commander tooling and return the endpoint to use. Default means
     *  unavailable. */
    default CommanderTools.Endpoint openCommanderTools(
            String agentId, String label, String mode) {
        // No matching probe method exists here, so callers find out the tooling is missing only by
        // catching this exception; there is no null endpoint to test for.
        throw new IllegalStateException("Brivezo Commander tools are not available here.");
    }
    /**
     * A no-op by default, so closing after a failed or skipped open does nothing and raises
     * nothing.
     */
    default void closeCommanderTools(String agentId) {}
    /**
     * The approval answer is dropped unless overridden; nothing is sent back to the approval with
     * this id.
     */
    default void answerCommanderApproval(String approvalId, boolean approved) {}

    /** The agent's worktree changed. */
    default void worktreeChanged(String agentId) {}

    /** The agent asked to finish its worktree. Default does nothing. */
    default void finishWorktree(String agentId) {}

    /** Has this worktree setup command already been approved? Default false. */
    default boolean worktreeSetupApproved(String command) { return false; }

    /** Ask for permission to run one worktree setup command in {@code folder}. Default denies. */
    default WorktreeSetup.Decision askWorktreeSetup(
            String agentId, String command, Path folder) {
        // Together with worktreeSetupApproved answering false, a host that overrides neither
        // reports no command as approved and denies every request.
        return WorktreeSetup.Decision.DENIED;
    }

    /** Build a loader for {@code agentId} from {@code request}. Throws where loaders can't be
     *  made. */
    default void buildLoader(String agentId, String request, String fromId) {
        // The method returns nothing, so success shows only as the absence of an exception;
        // without an override every call throws.
        throw new IllegalStateException("loaders cannot be made from here.");
    }
}
