package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * What each model did on this project: one outcome per teammate, kept to the newest
 * {@value #KEPT}, and written as JSON to the store file when one is given.
 */
@Slf4j
public final class TeamOutcomes {

    /** The newest {@value} outcomes are kept; older ones are dropped first. */
    static final int KEPT = 200;

    /** One teammate's result. */
    @Data
    public static class Outcome {
        private String agentId;
        private String name;
        private String cli;
        private String model;
        private String effort;
        private String tier;
        private Instant at;
        /** "used" / "fixed" / "redone" / "dropped". */
        private String outcome;
        /** Whether this teammate's work reached the operator's folder: null when never asked. */
        private Boolean broughtIn;
        /** Turns the teammate spent working. */
        private int turns;
        /** Of those, turns that failed. */
        private int failedTurns;
        /** Messages sent to the teammate after their first report. */
        private int fixRounds;
        private long busyMs;
        private Double cost;
    }

    /** The on-disk document. */
    @Data
    public static class Stored {
        private List<Outcome> outcomes;
    }

    private final Path file;
    private final List<Outcome> outcomes = new ArrayList<>();

    private TeamOutcomes(Path file) {
        this.file = file;
    }

    /**
     * Open the store for a project, parsing {@code file} when it is a regular file.
     * A null file yields an empty store that records in memory and never touches disk.
     */
    public static TeamOutcomes open(Path file) {
        var opened = new TeamOutcomes(file);
        if (file != null && Files.isRegularFile(file)) {
            var stored = Json.readOrDefault(file, Stored.class, null);
            if (stored != null && stored.getOutcomes() != null) {
                stored.getOutcomes().stream()
                        .filter(each -> each != null && each.getModel() != null)
                        .forEach(opened.outcomes::add);
            }
        }
        return opened;
    }

    /** Record (or re-record) a teammate's outcome and persist the store when disk-backed. */
    public void record(Outcome outcome) {
        // One outcome per teammate id, so a second report replaces the first.
        outcomes.removeIf(each -> each.getAgentId() != null
                && each.getAgentId().equals(outcome.getAgentId()));
        outcomes.add(outcome);
        while (outcomes.size() > KEPT) {
            outcomes.removeFirst();
        }
        save();
    }

    /** Mark whether a teammate's work actually reached the operator's folder, and persist. */
    public void broughtIn(String agentId, boolean broughtIn) {
        for (var each : outcomes) {
            if (agentId.equals(each.getAgentId())) {
                each.setBroughtIn(broughtIn);
                save();
                return;
            }
        }
    }

    /** Every outcome, oldest first. */
    public List<Outcome> list() {
        return List.copyOf(outcomes);
    }

    /**
     * The track record as a markdown table, grouped by CLI and model, newest first.
     * Null when the project has no history yet.
     */
    public String summary() {
        if (outcomes.isEmpty()) {
            return null;
        }
        var byModel = new LinkedHashMap<String, List<Outcome>>();
        for (var each : outcomes.reversed()) {
            byModel.computeIfAbsent(each.getCli() + "\0" + each.getModel(),
                    key -> new ArrayList<>()).add(each);
        }
        var out = new StringBuilder();
        out.append("## How teammates' models did in this project\n\n");
        out.append("The last ").append(outcomes.size()).append(outcomes.size() == 1 ? " teammate" : " teammates")
                .append(", by model. Outcome is your verdict when you released them; brought in is whether"
                        + " their work reached your folder; fix rounds are the messages you sent after their"
                        + " first report.\n\n");
        out.append("| CLI | Model | Teammates | Tiers | Used | Fixed | Redone | Dropped |"
                + " Brought in | Fix rounds | At work |\n");
        out.append("|---|---|---|---|---|---|---|---|---|---|---|\n");
        for (var group : byModel.values()) {
            var first = group.getFirst();
            var tiers = group.stream().map(Outcome::getTier).filter(Objects::nonNull).distinct().toList();
            var told = group.stream().filter(each -> each.getBroughtIn() != null).toList();
            out.append("| ").append(cliName(first.getCli()))
                    .append(" | `").append(first.getModel())
                    .append("` | ").append(group.size())
                    .append(" | ").append(tiers.isEmpty() ? "-" : String.join(", ", tiers))
                    .append(" | ").append(count(group, "used"))
                    .append(" | ").append(count(group, "fixed"))
                    .append(" | ").append(count(group, "redone"))
                    .append(" | ").append(count(group, "dropped"))
                    .append(" | ").append(told.isEmpty() ? "-" : told.stream().filter(Outcome::getBroughtIn).count()
                            + " of " + told.size())
                    .append(" | ").append(String.format(Locale.ROOT, "%.1f",
                            group.stream().mapToInt(Outcome::getFixRounds).average().orElse(0)))
                    .append(" | ").append(TeamReport.duration(Duration.ofMillis(
                            (long) group.stream().mapToLong(Outcome::getBusyMs).average().orElse(0))))
                    .append(" average |\n");
        }
        out.append("\nA model whose work here was often redone, dropped or not brought in is a poor choice"
                + " for that tier of work: raise the tier, or name another model.\n");
        return out.toString();
    }

    private static long count(List<Outcome> group, String outcome) {
        return group.stream().filter(each -> outcome.equals(each.getOutcome())).count();
    }

    /** The label for a provider id, or the id itself when no supported CLI has it. */
    private static String cliName(String id) {
        return TeamClis.SUPPORTED.stream().filter(provider -> provider.id().equals(id))
                .findFirst().map(TeamClis::label).orElse(id == null ? "-" : id);
    }

    /** Rewrite the store file whole. A failed write is logged and dropped. */
    private void save() {
        if (file == null) {
            return;
        }
        try {
            var stored = new Stored();
            stored.setOutcomes(new ArrayList<>(outcomes));
            Json.write(file, stored);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not save the team outcomes {}: {}", file, e.getMessage());
        }
    }
}
