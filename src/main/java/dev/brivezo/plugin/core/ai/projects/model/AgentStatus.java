package dev.brivezo.plugin.core.ai.projects.model;

import dev.brivezo.plugin.core.ai.projects.Messages;

/** Where an agent's window stands with its CLI. */
public enum AgentStatus {
    STARTING("starting"),
    /** Ready for a prompt. */
    IDLE("idle"),
    /** A turn is running. */
    WORKING("working"),
    /** A turn is running while the conversation is compacted. */
    COMPACTING("compacting"),
    /** A turn waits to be retried after a passing failure. */
    RETRYING("retrying"),
    /** The agent waits for the user: a permission or a question. */
    WAITING("waiting"),
    STOPPED("stopped"),
    FAILED("failed");

    private final String key;

    AgentStatus(String key) {
        this.key = key;
    }

    /** Whether the agent still runs: everything but stopped and failed. */
    public boolean isLive() {
        return this != STOPPED && this != FAILED;
    }

    /** The status as a person is shown it: the ways of working fold into one. */
    public AgentStatus shown() {
        return this == COMPACTING || this == RETRYING ? WORKING : this;
    }

    public String label() {
        return Messages.tr("agent.status." + key);
    }
}
