/*
 * Holds the persisted record of one agent conversation as a mutable bean with value equality over
 * every field. A new record is created by begin, which stamps the start and last-active times with
 * one shared instant. The isEmpty flag is left out of JSON, so it is always derived from prompts
 * and never stored.
 */
package dev.brivezo.plugin.core.ai.projects.runtime;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.brivezo.plugin.core.ai.projects.model.ServerSpec;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One persisted conversation.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ConversationEntry {

	/** Stable id of this entry. */
	private String id;
	private String agentId;
	/** Display name of the agent this run used. */
	private String agentName;
	private String windowKind;
	private String profileId;
	/** Workspace root this run used. */
	private String workingDirectory;
	private String command;
	private String worktree;
	private String worktreeBranch;
	/** The worktree branch in effect when this run started. */
	private String worktreeStartBranch;
	/** The worktree commit when this run was created. */
	private String worktreeStartCommit;
	private String lmStudioModel;
	/** The remote server this conversation ran on (null for a local one). */
	private ServerSpec server;
	private Instant startedAt;
	/**
	 * Set equal to startedAt by begin; nothing in this class advances it afterwards.
	 */
	private Instant lastActiveAt;
	/** The latest topic/title of the conversation. */
	private String title;
	/** User-prompt count; zero means the entry is {@link #isEmpty() empty}. */
	private int prompts;
	/** The session id this entry followed last run. Null when unknown. */
	private String conversationId;
	/** Structured fork lineage - the conversation + turn this one was forked from.
	 *  Null for a conversation that was not made by a fork. */
	private ForkPoint fork;
	/** Human-readable fork marker. */
	private String forkedFrom;
	/** Turn index this fork started from. */
	private int forkedAt;
	/** The model this conversation runs on. */
	private String model;
	/** The picked reasoning-effort slug for {@link #model} (null for a model without one). */
	private String effort;
	/** Accumulated spend for this conversation. */
	private double costUsd;
	/** Per-model spend. */
	private List<ModelSpend> spend = new ArrayList<>();

	/** Begins recording a new conversation: sets the id and stamps the start and
	 *  last-active time with the current instant. */
	public static ConversationEntry begin(String id) {
		// Uses the no-arg constructor, so spend starts as an empty list and prompts as zero, which
		// makes the new entry empty.
		final ConversationEntry e = new ConversationEntry();
		e.setId(id);
		e.setStartedAt(Instant.now());
		// Reuses the stored instant so a fresh entry has startedAt exactly equal to lastActiveAt;
		// a second Instant.now() call could return a later time.
		e.setLastActiveAt(e.getStartedAt());
		return e;
	}

	/** True until the conversation gets its first prompt. */
	@JsonIgnore
	public boolean isEmpty() {
		// Only zero counts as empty; any other value set through the setter, including a negative
		// one, makes the entry non-empty.
		return prompts == 0;
	}
}
