/*
 * Holds one agent's saved record as a Lombok data bean that Jackson reads and writes. It covers
 * who the agent is and what it is called, how it starts (a direct command, or a ServerSpec with a
 * model), where it sits in a team and its worktree, and whether it is a reviewer. Legacy fields
 * are read but never written back, and the incognito flag stays out of JSON entirely.
 */
package dev.brivezo.plugin.core.ai.projects.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.Data;

/**
 * A self-contained agent entity: a chat window is a project's agent. Each
 * agent carries its launch definition in its own fields ({@link #command}
 * directly, or the {@link #server} + {@link #lmStudioModel} pair when run
 * through brivezo-server).
 *
 * <p>Backwards compatibility: {@code templateId}, {@link #harness} and
 * {@link #context} are legacy fields that are accepted when reading JSON but
 * never written back.</p>
 */
@Data
public class AgentDefinition {
    /**
     * displayName also falls back to this id, so an agent with no usable name still gets a label.
     */
    private String id;
    /** user-facing name shown in the sidebar/tab. */
    private String name;
    /** true while the display name should keep tracking the chat instead of sticking. */
    private boolean namedAfterConversation;
    /** Window kind, stored as a String. */
    private String windowKind;
    /** @deprecated legacy reference, read from JSON but never written. */
    @Deprecated
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String templateId;
    /** project folder this agent works in. */
    private String workingDirectory;
    private String profileId;

    // ---- the agent's own launch definition ----
    /** full binary launch command. */
    private String command;
    /** explicit model for the brivezo-server path. */
    private String lmStudioModel;
    /** the server-launched agent's instance config. */
    private ServerSpec server;

    // ---- legacy: read from JSON but never written ----
    /** @deprecated legacy harness settings, read from JSON but never written. */
    @Deprecated
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private HarnessSpec harness = new HarnessSpec();
    /** @deprecated legacy context block, read from JSON but never written. */
    @Deprecated
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private ContextSpec context = new ContextSpec();

    // ---- session defaults ----
    /** In-memory only - never persisted. */
    @JsonIgnore
    private boolean incognito;
    /** the id of the task assigned to this agent. */
    private String taskId;
    /** the name of the assigned task. */
    private String taskName;
    /** true for the agent that leads its team. */
    private boolean teamLead;
    /** id of the team lead agent. */
    private String teamLeadId;
    /** the shared team checkout this agent works in. */
    private String teamWorktree;
    /** the shared team branch the teammate works on. */
    private String teamBranch;
    /** true when this teammate runs on its own isolated worktree instead of the shared team checkout. */
    private boolean ownWorktree;
    /** Path of this teammate's own isolated worktree. */
    private String worktree;
    /** The teammate's isolated branch. */
    private String worktreeBranch;
    /** The branch the teammate stood on when its worktree was built. */
    private String worktreeStartBranch;
    /** The commit the teammate stood on when its worktree was built. */
    private String worktreeStartCommit;
    /** Whether the worktree has been built. */
    private boolean worktreeReady;
    /** true for a reviewer agent. */
    private boolean reviewer;

    /** accent colour for the sidebar group + tab dot. */
    private String accent;
    /**
     * The constructor sets this to the current instant. Jackson builds the object through the
     * no-arg constructor and then overwrites the value from JSON, so a record that lacks the field
     * gets its load time instead of staying null.
     */
    private Instant createdAt;

    public AgentDefinition() {
        createdAt = Instant.now();
    }

    /** Name to show everywhere: the explicit name, falling back to the id. */
    public String displayName() {
        // isBlank treats a whitespace-only name as missing, so a name of "  " with id "a1" yields
        // "a1". If both are unset the result is null, because id is returned without a check.
        return name == null || name.isBlank() ? id : name;
    }

}
