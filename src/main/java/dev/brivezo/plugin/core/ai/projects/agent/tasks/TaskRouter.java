package dev.brivezo.plugin.core.ai.projects.agent.tasks;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentActions;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;

import java.time.Clock;
import java.util.List;

/**
 * Turns what happens to a worker agent — a turn ending, a status change, a closed window, a new
 * cost — into changes on the task board. A worker that ends without reporting still has its task
 * ended here.
 *
 * <p>Everything the board must then reflect is done by the board's {@link TaskBoard#onChange
 * listener}.
 */
public final class TaskRouter {

    /** How much of an agent's closing words is kept in a result report. */
    static final int MAX_REPLY_CHARS = 1000;

    private final AgentDirectory.Desktop desktop;
    private final Clock clock;

    public TaskRouter(AgentDirectory.Desktop desktop, Clock clock) {
        this.desktop = desktop;
        this.clock = clock;
    }

    /** A running total of what the worker has cost. */
    public void costChanged(String agentId, double costUsd) {
        TaskBoard board = desktop.tasks();
        if (board != null) board.ofWorker(agentId).ifPresent(task -> board.cost(task, costUsd));
    }

    /**
     * The worker's turn ended. A turn is not the task: a turn may end to ask, to wait, or because
     * the limit ran out. A failed turn ends the task as failed; a turn that ends with nothing left
     * to wait for ends it as done.
     */
    public void turnEnded(String agentId, AgentWindowHost.TurnEnd end) {
        TaskBoard board = desktop.tasks();
        AgentTask task = board == null ? null : board.ofWorker(agentId).orElse(null);
        if (task == null) return;
        if (task.getStatus().ended()) {
            // The task ended while its turn was in flight: the agent follows.
            desktop.stopAgent(agentId);
            return;
        }
        if (end.limited()) {
            board.progress(task, "Paused until the usage limit lifts; it carries on by itself.",
                    clock.instant());
            return;
        }
        if (end.failed()) {
            end(board, task, TaskStatus.FAILED, "Its turn failed"
                    + (end.message() == null || end.message().isBlank() ? "." : ": " + end.message().strip()));
            desktop.stopAgent(agentId);
            return;
        }
        // Asking is a turn ending, not answering: only an answer, or an ending, moves the task on.
        if (task.getStatus() == TaskStatus.WAITING) return;
        // A worker with prompts still queued is not finished.
        AgentDirectory.Member worker = AgentActions.member(desktop, agentId);
        if (worker != null && worker.waiting() > 0) return;

        // Ended without calling ai_tasks_done: the task is done, and the supervisor is told what
        // the agent last said, cut to its end.
        String reply = end.reply() == null ? "" : end.reply().strip();
        if (reply.length() > MAX_REPLY_CHARS) reply = "…" + reply.substring(reply.length() - MAX_REPLY_CHARS + 1);
        end(board, task, TaskStatus.DONE,
                reply.isEmpty() ? "Ended without a report." : "Ended without a report. Its last words: " + reply);
        desktop.stopAgent(agentId);
    }

    /** The worker's agent left the live set: failed or stopped. */
    public void statusChanged(String agentId, AgentStatus status) {
        if (status.isLive()) return;
        TaskBoard board = desktop.tasks();
        AgentTask task = board == null ? null : board.ofWorker(agentId).orElse(null);
        if (task == null || task.getStatus().ended()) return;
        if (status == AgentStatus.FAILED) end(board, task, TaskStatus.FAILED, "Its agent failed.");
        else end(board, task, TaskStatus.STOPPED, "Its agent was stopped in its window.");
    }

    /** The worker's window was closed: a task still live is stopped. */
    public void windowClosed(String agentId) {
        TaskBoard board = desktop.tasks();
        AgentTask task = board == null ? null : board.ofWorker(agentId).orElse(null);
        if (task != null && !task.getStatus().ended()) {
            end(board, task, TaskStatus.STOPPED, "Its window was closed.");
        }
    }

    /**
     * The notes a supervisor gets for tasks that ended while it was away. Marked reported so it is
     * not told the same thing twice.
     */
    public String promptNotes(String agentId) {
        TaskBoard board = desktop.tasks();
        if (board == null) return "";
        List<AgentTask> ended = board.unreported(agentId);
        if (ended.isEmpty()) return "";
        board.reported(ended);
        return TaskBriefing.supervisorNotes(ended);
    }

    private void end(TaskBoard board, AgentTask task, TaskStatus status, String result) {
        if (!board.end(task, status, result, clock.instant())) return;
        // A failure is told to the supervisor right away.
        if (status == TaskStatus.FAILED) TaskActions.tellSupervisor(desktop, board, task);
    }
}
