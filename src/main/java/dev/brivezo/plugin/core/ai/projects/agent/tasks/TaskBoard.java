package dev.brivezo.plugin.core.ai.projects.agent.tasks;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Owns the background tasks of one project and keeps them in one file, pruned rather than
 * rotated.
 *
 * <p>Every milestone writes the file and tells the {@link #onChange listener}: everything that
 * must reflect a task is reached through that single place.
 */
@Slf4j
public final class TaskBoard {

    /** Live tasks at once across the project. */
    public static final int MAX_LIVE = 10;
    /** Tasks kept; the oldest endings go first. */
    public static final int MAX_KEPT = 100;
    /** Progress lines kept per task; older ones are dropped. */
    public static final int MAX_PROGRESS = 50;
    /** Longest progress line; a longer one is cut. */
    public static final int MAX_PROGRESS_CHARS = 500;

    /** The on-disk shape. */
    @Data
    public static class Stored {
        private List<AgentTask> tasks = new ArrayList<>();
    }

    private final Path file;
    private final List<AgentTask> tasks = new ArrayList<>();
    private Consumer<AgentTask> listener = task -> {};

    private TaskBoard(Path file) {
        this.file = file;
    }

    /**
     * Read the board, settling what a dead process left behind. A task caught mid-flight when
     * Brivezo was closed is marked {@code INTERRUPTED} once, and stays marked. A missing or
     * unreadable file starts an empty board rather than failing the project.
     */
    public static TaskBoard open(Path file, Instant now) {
        TaskBoard board = new TaskBoard(file);
        if (file == null || !Files.isRegularFile(file)) return board;
        Stored stored = Json.readOrDefault(file, Stored.class, null);
        if (stored == null || stored.getTasks() == null) return board;

        boolean interrupted = false;
        for (AgentTask task : stored.getTasks()) {
            if (task == null || task.getId() == null || task.getSupervisorAgentId() == null) continue;
            if (task.getStatus() == null || !task.getStatus().ended()) {
                task.setStatus(TaskStatus.INTERRUPTED);
                task.setEndedAt(now);
                task.setQuestion(null);
                task.setResult("Commander or the project closed while it was running.");
                task.setReported(false);
                interrupted = true;
            }
            board.tasks.add(task);
        }
        if (interrupted) board.save();
        return board;
    }

    /** Told after every change; {@code null} sets a listener that does nothing. */
    public void onChange(Consumer<AgentTask> listener) {
        this.listener = listener == null ? task -> {} : listener;
    }

    /** Newest first. */
    public List<AgentTask> list() {
        return List.copyOf(tasks).reversed();
    }

    public Optional<AgentTask> find(String id) {
        return tasks.stream().filter(task -> task.getId().equals(id)).findFirst();
    }

    /** The task a worker agent was opened for. */
    public Optional<AgentTask> ofWorker(String workerAgentId) {
        return tasks.stream().filter(task -> workerAgentId.equals(task.getWorkerAgentId())).findFirst();
    }

    /** Every task one supervisor spawned, newest first. */
    public List<AgentTask> ofSupervisor(String supervisorAgentId) {
        return list().stream().filter(task -> supervisorAgentId.equals(task.getSupervisorAgentId())).toList();
    }

    /**
     * Find a task of a supervisor's own by id or by name. An agent may only name its own tasks: a
     * task another agent spawned is not found.
     */
    public Optional<AgentTask> resolve(String supervisorAgentId, String idOrName) {
        List<AgentTask> own = ofSupervisor(supervisorAgentId);
        return own.stream().filter(task -> task.getId().equals(idOrName)).findFirst()
                .or(() -> own.stream().filter(task -> task.getName().equalsIgnoreCase(idOrName.strip()))
                        .findFirst());
    }

    /** Live tasks across the whole project — the figure {@link #MAX_LIVE} is counted against. */
    public List<AgentTask> live() {
        return list().stream().filter(task -> !task.getStatus().ended()).toList();
    }

    public void add(AgentTask task) {
        if (live().size() >= MAX_LIVE) {
            throw new IllegalStateException("the project already runs " + MAX_LIVE + " tasks.");
        }
        // Two live tasks of one supervisor may not share a name: a name is how a supervisor picks a
        // task out.
        boolean clash = ofSupervisor(task.getSupervisorAgentId()).stream()
                .anyMatch(other -> !other.getStatus().ended() && other.getName().equalsIgnoreCase(task.getName()));
        if (clash) {
            throw new IllegalStateException("you already have a running task called '" + task.getName()
                    + "'. Name this one differently.");
        }
        task.setStatus(TaskStatus.STARTING);
        tasks.add(task);
        trim();
        changed(task);
    }

    // ---- lifecycle: every milestone writes the file and tells the listener ----

    /** The worker exists and its session is live. */
    public void workerOpened(AgentTask task, String agentId, String workerName) {
        // An ended task cannot come back: it may have ended before the worker opened.
        if (task.getStatus().ended()) return;
        task.setWorkerAgentId(agentId);
        task.setWorkerName(workerName);
        task.setStatus(TaskStatus.RUNNING);
        changed(task);
    }

    /** One progress line, cut to {@link #MAX_PROGRESS_CHARS}; only the latest {@link #MAX_PROGRESS} are kept. */
    public void progress(AgentTask task, String text, Instant now) {
        requireLive(task);
        String line = text.strip();
        if (line.length() > MAX_PROGRESS_CHARS) line = line.substring(0, MAX_PROGRESS_CHARS - 1) + "…";
        task.getProgress().add(new AgentTask.Progress(now, line));
        while (task.getProgress().size() > MAX_PROGRESS) task.getProgress().removeFirst();
        changed(task);
    }

    /** The worker needs a decision: the task is {@code WAITING} for the answer. */
    public void ask(AgentTask task, String question) {
        requireLive(task);
        task.setQuestion(question.strip());
        task.setStatus(TaskStatus.WAITING);
        changed(task);
    }

    /** The supervisor answered; the worker is running again. */
    public void answered(AgentTask task) {
        if (task.getStatus() != TaskStatus.WAITING) return;
        task.setQuestion(null);
        task.setStatus(TaskStatus.RUNNING);
        changed(task);
    }

    /**
     * What the task has cost so far. The latest figure replaces the previous one; no history is
     * kept.
     */
    public void cost(AgentTask task, double costUsd) {
        if (costUsd == task.getCostUsd()) return;
        task.setCostUsd(costUsd);
        changed(task);
    }

    /** The one way into an ending. Returns whether it was the one that ended the task. */
    public boolean end(AgentTask task, TaskStatus status, String result, Instant now) {
        if (!status.ended()) throw new IllegalArgumentException(status + " is not an ending.");
        // First ending wins.
        if (task.getStatus().ended()) return false;
        task.setStatus(status);
        task.setEndedAt(now);
        task.setQuestion(null);
        task.setResult(result == null || result.isBlank() ? null : result.strip());
        task.setReported(false);
        changed(task);
        return true;
    }

    /** Endings the supervisor has not been told of, oldest first. */
    public List<AgentTask> unreported(String supervisorAgentId) {
        return ofSupervisor(supervisorAgentId).reversed().stream()
                .filter(task -> task.getStatus().ended() && !task.isReported()).toList();
    }

    public void reported(List<AgentTask> reportedTasks) {
        boolean any = false;
        for (AgentTask task : reportedTasks) {
            if (task.isReported()) continue;
            task.setReported(true);
            any = true;
        }
        if (any) save();
    }

    public boolean remove(AgentTask task) {
        if (!task.getStatus().ended()) return false;
        if (tasks.remove(task)) {
            save();
            listener.accept(task);
            return true;
        }
        return false;
    }

    // ---- internals -------------------------------------------------------------------------

    private void requireLive(AgentTask task) {
        if (task.getStatus().ended()) {
            throw new IllegalStateException("task '" + task.getName() + "' has already ended ("
                    + task.getStatus().label().toLowerCase(Locale.ROOT) + ").");
        }
    }

    /** Drop the oldest endings beyond {@link #MAX_KEPT}; a task that still runs is never dropped. */
    private void trim() {
        List<AgentTask> ended = tasks.stream().filter(task -> task.getStatus().ended()).toList();
        int excess = tasks.size() - MAX_KEPT;
        for (int i = 0; i < excess && i < ended.size(); i++) tasks.remove(ended.get(i));
    }

    private void changed(AgentTask task) {
        save();
        listener.accept(task);
    }

    private void save() {
        if (file == null) return;
        try {
            // An empty board reads exactly the same as no file, so remove it rather than write an
            // empty list.
            if (tasks.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Stored stored = new Stored();
            stored.setTasks(new ArrayList<>(tasks));
            Json.write(file, stored);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not save the tasks {}: {}", file, e.getMessage());
        }
    }
}
