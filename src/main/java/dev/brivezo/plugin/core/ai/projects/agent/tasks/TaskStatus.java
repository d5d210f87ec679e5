package dev.brivezo.plugin.core.ai.projects.agent.tasks;

/**
 * Where a background task stands. A task is {@code STARTING} until its worker exists, lives for
 * as long as the worker's turns run, and the four ending states are terminal: a task never leaves
 * one.
 *
 * <p>{@code WAITING} is not an ending — the worker asked and waits for the answer — but it is
 * told apart from {@code RUNNING}.
 */
public enum TaskStatus {

    /** Created; its worker agent does not exist yet. */
    STARTING("Starting", false),
    /** Its worker's session is live and working. */
    RUNNING("Running", false),
    /** The worker asked; the task is waiting on an answer, which moves it back to {@code RUNNING}. */
    WAITING("Waiting for an answer", false),
    /** The worker reported it was done, or ended its turn without a report. */
    DONE("Done", true),
    /** The worker reported failure, its turn failed, or its agent ended in {@code FAILED}. */
    FAILED("Failed", true),
    /** Its agent was stopped or its window was closed. */
    STOPPED("Stopped", true),
    /** The program or the project closed while the task was running. */
    INTERRUPTED("Interrupted", true);

    private final String label;
    private final boolean ended;

    TaskStatus(String label, boolean ended) {
        this.label = label;
        this.ended = ended;
    }

    public String label() {
        return label;
    }

    public boolean ended() {
        return ended;
    }
}
