package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * What each team looked like, and how truthful the estimates were.
 */
@Slf4j
public final class TeamRuns {

    /** How many finished runs are kept, so the file cannot grow without bound. */
    static final int KEPT = 20;

    /** How many of them are read back into the lead's context: enough trend, not the whole history. */
    static final int LISTED = 5;

    private final Path file;

    /** One team's truth: what was estimated and how long it took. */
    @Data
    public static class Run {
        private String leadId;
        private String leadName;

        /** What the lead estimated, or null when it set no time limit. */
        private Integer estimateMinutes;

        private Instant startedAt;
        private Instant endedAt;

        /** How many teammates worked the board. */
        private int teammates;

        /** Whether it was stopped rather than finished: a stopped run says nothing about the estimate. */
        private boolean stopped;

        Duration took() {
            return endedAt == null ? null : Duration.between(startedAt, endedAt);
        }

        /** Whether the run is a finished one that ran to a stated estimate and so counts for it. */
        boolean counts() {
            return endedAt != null && !stopped && estimateMinutes != null && estimateMinutes > 0;
        }
    }

    /** The on-disk shape. */
    @Data
    public static class Stored {
        private List<Run> runs;
    }

    private final List<Run> runs = new ArrayList<>();

    private TeamRuns(Path file) {
        this.file = file;
    }

    /**
     * Reads the record in {@code file}. A missing or unreadable file is an empty record: a
     * project that has never run a team should not throw.
     */
    public static TeamRuns open(Path file) {
        TeamRuns opened = new TeamRuns(file);
        if (file == null || !Files.isRegularFile(file)) {
            return opened;
        }
        Stored stored = Json.readOrDefault(file, Stored.class, null);
        if (stored != null && stored.getRuns() != null) {
            for (Run run : stored.getRuns()) {
                if (run == null || run.getLeadId() == null || run.getStartedAt() == null) {
                    continue;
                }
                // A run still open when the file was written can belong to nothing any more.
                if (run.getEndedAt() == null) {
                    run.setStopped(true);
                    run.setEndedAt(run.getStartedAt());
                }
                opened.runs.add(run);
            }
        }
        return opened;
    }

    /**
     * Starts recording {@code leadId}'s team when it takes its first teammate, and counts every one
     * it takes.
     */
    public void added(String leadId, String leadName, Instant now) {
        Run run = open(leadId);
        if (run == null) {
            run = new Run();
            run.setLeadId(leadId);
            run.setLeadName(leadName);
            run.setStartedAt(now);
            runs.add(run);
        }
        run.setTeammates(run.getTeammates() + 1);
        save();
    }

    /** Records the estimate the lead gave, which closing the run compares against. */
    public boolean estimated(String leadId, int minutes) {
        Run run = open(leadId);
        if (run == null) {
            return false;
        }
        run.setEstimateMinutes(minutes);
        save();
        return true;
    }

    /**
     * Closes {@code leadId}'s open run. A {@code stopped} run is kept but does not count for the
     * track record, since a run cut short was never going to meet its estimate.
     */
    public void ended(String leadId, Instant now, boolean stopped) {
        Run run = open(leadId);
        if (run == null) {
            return;
        }
        run.setEndedAt(now);
        run.setStopped(stopped);

        // Keep a bounded tail, so the file cannot grow without bound.
        List<Run> finished = runs.stream().filter(each -> each.getEndedAt() != null).toList();
        for (int i = 0; i < finished.size() - KEPT; i++) {
            runs.remove(finished.get(i));
        }
        save();
    }

    public List<Run> list() {
        return List.copyOf(runs);
    }

    /**
     * The record of previous runs as the lead is shown it: what last time cost, and whether running
     * a team has come to more than working alone. Null when there is nothing to compare against.
     */
    public String trackRecord() {
        List<Run> counted = runs.stream().filter(Run::counts).toList();
        if (counted.isEmpty()) {
            return null;
        }
        double ratio = counted.stream()
                .mapToDouble(run -> run.took().toSeconds() / 60.0 / run.getEstimateMinutes())
                .average().orElse(1);
        List<Run> latest = counted.subList(Math.max(0, counted.size() - LISTED), counted.size());
        List<String> listed = latest.stream()
                .map(run -> minutes(run.getEstimateMinutes()) + " estimated, "
                        + minutes(Math.round(run.took().toSeconds() / 60.0)) + " taken")
                .toList();
        return "## Your track record\n\nThe team runs of this project, newest last: " + String.join("; ", listed)
                + ". Over the last " + counted.size() + (counted.size() == 1 ? " run" : " runs") + ", "
                + "a run took " + String.format(Locale.ROOT, "%.1f", ratio) + "× its estimate on average. "
                + "Take that into account when you estimate, and when you weigh a team against working alone.\n";
    }

    /** Whole minutes, as hours once they amount to one: what a person reads as a time. */
    static String minutes(long minutes) {
        return minutes < 60 ? minutes + "m"
                : minutes / 60 + "h" + (minutes % 60 == 0 ? "" : " " + minutes % 60 + "m");
    }

    /** The lead's open run, not the latest of its runs: the newest may belong to nothing. */
    private Run open(String leadId) {
        for (int i = runs.size() - 1; i >= 0; i--) {
            Run run = runs.get(i);
            if (run.getLeadId().equals(leadId) && run.getEndedAt() == null) {
                return run;
            }
        }
        return null;
    }

    private void save() {
        if (file == null) {
            return;
        }
        try {
            Stored stored = new Stored();
            stored.setRuns(new ArrayList<>(runs));
            Json.write(file, stored);
        } catch (IOException | RuntimeException e) {
            // Keeping the record is worth a warning, not the tool call that called for it.
            log.warn("Could not save the team runs {}: {}", file, e.getMessage());
        }
    }
}
