package dev.brivezo.plugin.core.ai.projects.runtime;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The saved state of one agent's live session: which conversation of its CLI it resumes, which
 * history entry records it, and what it has cost so far.
 */
@Data
public class SessionRecord {
    private String agentId;
    /** The CLI's own session (or thread) id, used to resume it. */
    private String conversationId;
    /** The {@link ConversationEntry} id this session is recorded under; null before the history existed. */
    private String historyId;
    /** The running cost of the session. */
    private double costUsd;
    private List<ModelSpend> spend = new ArrayList<>();
}
