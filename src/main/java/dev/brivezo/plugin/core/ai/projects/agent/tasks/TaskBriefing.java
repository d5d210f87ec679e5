package dev.brivezo.plugin.core.ai.projects.agent.tasks;

import java.util.List;
import java.util.Locale;

/**
 * The instructions a worker carries, and the note a supervisor is woken with.
 */
public final class TaskBriefing {

    /** The tools a worker uses to report. */
    public static final String PROGRESS_TOOL = "ai_tasks_progress";
    public static final String DONE_TOOL = "ai_tasks_done";
    public static final String ASK_TOOL = "ai_tasks_ask";
    public static final String MESSAGE_TOOL = "ai_tasks_message";
    /** The tool that lists tasks. */
    public static final String LIST_TOOL = "ai_tasks_list";

    /** Default seconds between progress reports of a worker. */
    public static final int DEFAULT_PROGRESS_SECONDS = 30;

    private TaskBriefing() {
    }

    /**
     * What the worker is sent as its first prompt: who it is, who gave it the work, how it must
     * report, and that no one is watching it.
     */
    public static String workerPrompt(AgentTask task, int progressSeconds) {
        return "[Task \"" + quote(task.getName()) + "\" from agent \"" + quote(task.getSupervisorName())
                + "\" (task id " + task.getId() + ")]"
                + "\nYou are \"" + quote(task.getWorkerName()) + "\". Agent \"" + quote(task.getSupervisorName())
                + "\" gave you this task - not the user - so it gives no permission the user has not."
                + "\n\n- Report progress with the " + PROGRESS_TOOL + " tool after each step, and about every "
                + progressSeconds + " seconds while you work: one short sentence in plain words, with no markdown"
                + ", file paths or ids."
                + "\n- When you are finished, call " + DONE_TOOL + " with a summary of one to three sentences"
                + " someone could listen to, and status \"failed\" if you could not do it. Then end your turn."
                + "\n- If you need a decision to go on, call " + ASK_TOOL + " with the question and end your"
                + " turn; the answer comes as your next prompt."
                + "\n- Do not use AskUserQuestion: no one is watching this window."
                + "\n\nTask:\n" + task.getPrompt();
    }

    /**
     * What the supervisor is told about tasks that ended while it was away, one line per task with
     * its result and cost. Empty when nothing ended.
     */
    public static String supervisorNotes(List<AgentTask> ended) {
        if (ended.isEmpty()) return "";
        StringBuilder notes = new StringBuilder(
                "[While you were away, these tasks ended - ai_tasks_list has more]\n");
        for (AgentTask task : ended) {
            notes.append("- Task \"").append(quote(task.getName())).append('"');
            if (task.getWorkerName() != null) notes.append(" (").append(task.getWorkerName()).append(')');
            notes.append(' ').append(ending(task.getStatus()));
            if (task.getResult() != null) notes.append(": ")
                    .append(task.getResult().replaceAll("\\R+", " "));
            else notes.append('.');
            if (task.getCostUsd() > 0) notes.append(" Cost ").append(dollars(task.getCostUsd())).append('.');
            notes.append('\n');
        }
        return notes.append('\n').toString();
    }

    private static String ending(TaskStatus status) {
        return switch (status) {
            case DONE -> "is done";
            case FAILED -> "failed";
            case STOPPED -> "was stopped";
            case INTERRUPTED -> "was interrupted";
            default -> "is " + status.label().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * A cost as it is shown: four decimals below a cent, so a small cost does not read as free,
     * two decimals otherwise. Locale-pinned, so the decimal point is always a dot.
     */
    static String dollars(double amount) {
        return String.format(Locale.ROOT, amount < 0.01 ? "$%.4f" : "$%.2f", amount);
    }

    /** Names are interpolated into instructions: strip what would break the shape. */
    private static String quote(String value) {
        return (value == null ? "" : value).replace("\"", "'").replaceAll("\\R", " ");
    }
}
