/*
 * Moves an agent's transcript from before conversation history existed into new Conversation
 * entries. carry acts only on chat windows whose session has no history id and whose transcript is
 * not blank. LegacyTranscript.split cuts that transcript into pieces; each non-empty piece gets
 * the agent's settings through describe, has its text written under the entry's id, and is
 * appended to the store's history. The store is flushed once at the end, and only if something was
 * carried.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.runtime.SessionRecord;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;
import dev.brivezo.plugin.core.ai.projects.store.TranscriptStore;

/**
 * Carries transcripts written before conversation history was kept over to
 * it: the agent's single file becomes its first Conversation.
 *
 * The agent keeps its own transcript. The conversation is a copy under a new
 * id, so the two can diverge without one overwriting the other.
 */
public final class LegacyConversations {

    private LegacyConversations() {
    }

    /**
     * Carries the agent's old transcript over to its first Conversation.
     *
     * @param store the project store
     * @param agent the agent whose old transcript is carried over
     * @return how many Conversations were created
     */
    public static int carry(ProjectStore store, AgentDefinition agent) {
        String kind = agent.getWindowKind();
        // Only window kinds starting with "chat." are carried; all others return 0.
        if (kind == null || !kind.startsWith("chat.")) {
            return 0;
        }

        SessionRecord record = store.session(agent.getId());
        // A session with provider history already uses the current format.
        if (record.getHistoryId() != null) {
            return 0;
        }

        TranscriptStore transcripts = store.transcripts();
        // Integer.MAX_VALUE asks for the whole transcript, not just its recent end.
        String legacy = transcripts.tail(agent.getId(), Integer.MAX_VALUE);
        if (legacy.isBlank()) {
            return 0;
        }

        int carried = 0;
        // One transcript can yield several pieces; empty entries are skipped and not counted.
        for (LegacyTranscript.Piece piece : LegacyTranscript.split(legacy, record)) {
            ConversationEntry entry = piece.getEntry();
            if (entry.isEmpty()) {
                continue;
            }
            describe(entry, agent);
            // Each piece's text is stored under the entry's own id, apart from the agent's
            // transcript, which is left in place.
            transcripts.writeConversation(entry.getId(), piece.getText());
            store.history().getConversations().add(entry);
            carried++;
        }

        // The history is marked dirty before flushing so the new entries are written; when nothing
        // was carried, the store is left alone.
        if (carried > 0) {
            store.markHistoryDirty();
            store.flush();
        }
        return carried;
    }

    /**
     * Gives a carried-over Conversation the agent it came from, so listing,
     * resuming and opening it behave like any other Conversation.
     */
    static void describe(ConversationEntry entry, AgentDefinition agent) {
        // The entry takes the agent's identity, window kind, profile, directory, command, worktree
        // settings and model.
        entry.setAgentId(agent.getId());
        entry.setAgentName(agent.displayName());
        entry.setWindowKind(agent.getWindowKind());
        entry.setProfileId(agent.getProfileId());
        entry.setWorkingDirectory(agent.getWorkingDirectory());
        entry.setCommand(agent.getCommand());
        entry.setWorktree(agent.getWorktree());
        entry.setWorktreeBranch(agent.getWorktreeBranch());
        entry.setWorktreeStartBranch(agent.getWorktreeStartBranch());
        entry.setWorktreeStartCommit(agent.getWorktreeStartCommit());
        entry.setLmStudioModel(agent.getLmStudioModel());
        // A server that is absent or not set is stored as null; otherwise the entry gets the
        // result of copy().
        entry.setServer(agent.getServer() != null && agent.getServer().isSet()
                ? agent.getServer().copy() : null);
    }
}
