package dev.brivezo.plugin.core.ai.projects.agent.messages;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Prompts scheduled on {@link CronSchedule}, kept in one file.
 *
 * <p>
 * This class only knows when a task is due: {@link #due} lists them and
 * {@link #advance} moves a task on after it fired.
 * </p>
 */
@Slf4j
public final class Schedules {

    /** How many tasks may be held. */
    public static final int MAX_TASKS = 50;

    /** What the file holds. */
    @Data
    public static class Stored {
        private List<ScheduledTask> tasks = new ArrayList<>();
    }

    private final Path file;
    private final ZoneId zone;
    private final List<ScheduledTask> tasks = new ArrayList<>();

    private Schedules(Path file, ZoneId zone) {
        this.file = file;
        this.zone = zone;
    }

    /**
     * Loads what an earlier run left scheduled. A task whose cron string no
     * longer parses is dropped.
     */
    public static Schedules open(Path file, ZoneId zone) {
        Schedules schedules = new Schedules(file, zone);
        if (file == null || !Files.isRegularFile(file)) {
            return schedules;
        }
        Stored stored = Json.readOrDefault(file, Stored.class, null);
        if (stored == null || stored.getTasks() == null) {
            return schedules;
        }
        for (ScheduledTask t : stored.getTasks()) {
            if (t == null || t.getId() == null || t.getNextRunAt() == null) {
                continue;
            }
            try {
                CronSchedule.parse(t.getCron());
                schedules.tasks.add(t);
            } catch (IllegalArgumentException e) {
                log.warn("Dropping scheduled task {}: {}", t.getId(), e.getMessage());
            }
        }
        return schedules;
    }

    /** Next to fire is first. */
    public List<ScheduledTask> list() {
        return tasks.stream().sorted(Comparator.comparing(ScheduledTask::getNextRunAt)).toList();
    }

    public int size() {
        return tasks.size();
    }

    public Optional<ScheduledTask> find(String id) {
        return tasks.stream().filter(t -> t.getId().equals(id)).findFirst();
    }

    /**
     * Fails when the limit is reached or the cron never matches.
     *
     * @return When it will next fire.
     */
    public Instant add(ScheduledTask task, Instant now) {
        if (tasks.size() >= MAX_TASKS) {
            throw new IllegalStateException("the project already has "
                    + MAX_TASKS + " scheduled tasks.");
        }
        Instant next = next(task.getCron(), now);
        if (next == null) {
            // Valid as an expression, never true: `0 0 31 2 *`.
            throw new IllegalArgumentException("'" + task.getCron()
                    + "' never matches in the next five years.");
        }
        task.setNextRunAt(next);
        tasks.add(task);
        save();
        return next;
    }

    /** False when there was no such task. */
    public boolean remove(String id) {
        boolean removed = tasks.removeIf(t -> t.getId().equals(id));
        if (removed) save();
        return removed;
    }

    /** The tasks whose next run is at or before {@code now}, next to fire first. */
    public List<ScheduledTask> due(Instant now) {
        return list().stream().filter(t -> !t.getNextRunAt().isAfter(now)).toList();
    }

    /**
     * After firing: a one-off task, or one with no further match, is removed;
     * otherwise its next run is set.
     *
     * @param ran Only a delivered message moves {@code lastRunAt}.
     */
    public void advance(ScheduledTask task, Instant now, boolean ran) {
        if (ran) task.setLastRunAt(now);
        Instant next = task.isRecurring() ? next(task.getCron(), now) : null;
        if (next == null) {
            tasks.remove(task);
        } else {
            task.setNextRunAt(next);
        }
        save();
    }

    /** Saves after a task was changed in place. */
    public void changed() {
        save();
    }

    private Instant next(String cron, Instant after) {
        ZonedDateTime next = CronSchedule.parse(cron).next(after.atZone(zone));
        return next == null ? null : next.toInstant();
    }

    /** An empty list deletes the file; a failed save is logged, not thrown. */
    private void save() {
        if (file == null) return;
        try {
            if (tasks.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Stored stored = new Stored();
            stored.setTasks(new ArrayList<>(tasks));
            Json.write(file, stored);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not save the scheduled tasks {}: {}", file, e.getMessage());
        }
    }
}
