package dev.brivezo.plugin.core.ai.projects.agent.team;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentMessage;
import dev.brivezo.plugin.core.ai.projects.agent.messages.ChatMail;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Turns a Team Lead's /nu_team lines into what the Team asked for: proposals for the
 * user's card, teammates that start when it is approved, estimates, and release. It also
 * carries teammate replies back to their lead.
 */
public final class TeamRouter {

    /** The window and project state the router works against. */
    public interface Desk {

        /** The name of the Project the agents run in. */
        String projectName();

        /** Name of the agent in a window, or null when there is no such window. */
        String nameOf(String agentId);

        boolean isTeamLead(String agentId);

        String teamLeadOf(String agentId);

        /** The teammates a lead is at the head of. */
        List<String> teamOf(String agentLeadId);

        /** Names taken by agents, teammates included. */
        List<String> agentNames();

        AccessMode accessOf(String agentId);

        /** The models a teammate can be given. */
        ModelCatalog teammateModels();

        /**
         * The model catalogues a lead's teammates can be given. By default just
         * {@link #teammateModels()}, or empty when that is not known.
         */
        default List<ModelCatalog> teammateCatalogs(String agentId) {
            ModelCatalog base = teammateModels();
            return base == null ? List.of() : List.of(base);
        }

        /** Create a teammate and send it off to do {@code mate.job()}. Returns its id. */
        String addTeammate(String agentId, TeamRules.Teammate mate);

        void release(String agentId);

        /** Queue a message for an agent. */
        void enqueue(String agentId, AgentMessage message);

        /** Send a message to an agent as a prompt. */
        void prompt(String agentId, String text);

        /** Put a plan card on a lead's window for approval, or take it off with null. */
        void showPlan(String leadId, TeamPlan plan);

        /** What a teammate's turns have cost so far, or null while unknown. */
        default Double costOf(String agentId) {
            return null;
        }

        /** Which CLI a teammate runs on. Claude Code by default. */
        default AgentProvider cliOf(String agentId) {
            return AgentProvider.CLAUDE_CODE;
        }

        /**
         * Why this project cannot take worktrees or a branch right now, or null when it
         * can. This is what a lead is told its teammates will have to work without.
         */
        default String noWorktrees(String leadId) {
            return null;
        }

        // These describe the run as it happens, for its report.

        /** The text of a team's task. */
        default String titleOf(String leadId) {
            return null;
        }

        /** When a window's current turn began, or null while it is not working. */
        default Instant turnStartedOf(String agentId) {
            return null;
        }

        /** The branch a teammate's worktree is on, or null before there is one. */
        default String branchOf(String agentId) {
            return null;
        }

        /** The model and thinking of a lead. */
        default String modelOf(String leadId) {
            return null;
        }

        default String effortOf(String leadId) {
            return null;
        }

        /** True for a window that reviews another agent's work. */
        default boolean isReviewer(String agentId) {
            return false;
        }

        /** A reviewer's turn ended: its reply, or the failure message when it failed. */
        default void reviewed(String authorId, String reviewerId, String report, boolean failed) {}

        /**
         * Write the run down and show it where the user can find it. Only ever called for
         * a run that has a teammate, or had one.
         */
        default void runEnded(String leadId, TeamReport report) {}
    }

    /** How long the replies of a stopped agent are kept away from its team. */
    static final Duration STOP_GRACE = Duration.ofSeconds(15);

    private final Desk desk;
    private final TeamRuns runs;
    private final TeamOutcomes outcomes;
    private final TeamLog log;
    private final Clock clock;
    private final Map<String, Instant> stopping = new HashMap<>();
    private final Map<String, TeamPlan> plans = new HashMap<>();

    private final Map<String, TeamReport> reports = new HashMap<>();
    private final Map<String, Double> leadCosts = new HashMap<>();

    public TeamRouter(Desk desk, TeamRuns runs, TeamLog log) {
        this(desk, runs, TeamOutcomes.open(null), log);
    }

    public TeamRouter(Desk desk, TeamRuns runs, TeamOutcomes outcomes, TeamLog log) {
        this(desk, runs, outcomes, log, Clock.systemUTC());
    }

    /** Test seam: a fixed clock, so the run's timings are predictable. */
    TeamRouter(Desk desk, TeamRuns runs, TeamLog log, Clock clock) {
        this(desk, runs, TeamOutcomes.open(null), log, clock);
    }

    TeamRouter(Desk desk, TeamRuns runs, TeamOutcomes outcomes, TeamLog log, Clock clock) {
        this.desk = desk;
        this.runs = runs;
        this.outcomes = outcomes;
        this.log = log;
        this.clock = clock;
    }

    /** Record whether a retired teammate's work was brought in. */
    public void retired(String agentId, boolean broughtIn) {
        outcomes.broughtIn(agentId, broughtIn);
    }

    /** A team was stopped by the user. */
    public void teamStopped(String leadId) {
        teamStopped(leadId, false);
    }

    /**
     * A team stopped. {@code closed} when its window closed under it: the same end as a
     * stop, but the report records it as closed.
     */
    public void teamStopped(String leadId, boolean closed) {
        log.event(name(leadId), "team stopped: run ends, not counted against the estimate");
        runs.ended(leadId, clock.instant(), true);
        if (plans.remove(leadId) != null) desk.showPlan(leadId, null);
        finish(leadId, closed ? TeamReport.Ending.CLOSED : TeamReport.Ending.STOPPED);
    }

    /**
     * The user began a new conversation in a lead's window. The old team ends: its run,
     * and its plan if the user never answered it.
     */
    public void newConversation(String leadId) {
        if (plans.remove(leadId) != null) desk.showPlan(leadId, null);
        List<String> team = desk.teamOf(leadId);
        if (!team.isEmpty()) {
            log.event(name(leadId), "began a new conversation; its team is released: " + roster(leadId));
            if (reports.containsKey(leadId)) {
                reports.get(leadId).event(clock.instant(), name(leadId),
                        "began a new conversation, releasing " + roster(leadId));
            }
            team.forEach(this::release);
            runs.ended(leadId, clock.instant(), true);
        }
        finish(leadId, TeamReport.Ending.NEW_CONVERSATION);
        leadCosts.remove(leadId);
    }

    /**
     * A teammate's window is leaving the screen. Record its cost, branch and cut-off turn
     * on every run it is on, mark it released, and keep how it did.
     */
    public void windowClosed(String agentId) {
        for (TeamReport report : reports.values()) {
            if (!report.has(agentId) || report.leadId().equals(agentId) || report.hasLeft(agentId)) continue;
            report.cost(agentId, desk.costOf(agentId));
            report.branch(agentId, desk.branchOf(agentId));
            report.cutOff(agentId, desk.turnStartedOf(agentId), clock.instant());
            report.left(agentId, "released", clock.instant());
            TeamOutcomes.Outcome outcome = report.outcome(agentId, clock.instant());
            if (outcome != null) {
                outcomes.record(outcome);
                log.event("Commander", "kept how " + outcome.getName() + " did on "
                        + outcome.getModel() + ": "
                        + (outcome.getOutcome() == null ? "no verdict from its lead" : outcome.getOutcome())
                        + ", " + outcome.getTurns() + " turn(s), " + outcome.getFixRounds() + " round(s) of fixes");
            }
        }
    }

    /** Take a team's run out of the books. The run may be underway, alone, or absent. */
    private void finish(String leadId, TeamReport.Ending how) {
        TeamReport report = reports.remove(leadId);
        if (report == null) return;
        for (String id : desk.teamOf(leadId)) {
            report.cost(id, desk.costOf(id));
            report.branch(id, desk.branchOf(id));
            report.cutOff(id, desk.turnStartedOf(id), clock.instant());
        }
        // The lead's own cost and cut-off turn.
        report.cost(leadId, desk.costOf(leadId));
        report.cutOff(leadId, desk.turnStartedOf(leadId), clock.instant());
        Instant now = clock.instant();
        String lead = name(leadId);
        String last = switch (how) {
            case RELEASED -> "released the team; the run ends";
            case STOPPED -> "team stopped by the user; the run ends";
            case CLOSED -> "window closed; the run ends";
            case NEW_CONVERSATION -> "began a new conversation; the run ends";
        };
        report.event(now, lead, last);
        report.end(how, clock.instant());
        // Only a run that had teammates is handed on.
        if (report.hasTeammates()) desk.runEnded(leadId, report);
    }

    /**
     * The user stopped this window's current turn. Anything it reports in the next few
     * seconds is not passed on to its lead.
     */
    public void stopping(String agentId) {
        log.event(name(agentId), "stopped by the user");
        stopping.put(agentId, clock.instant().plus(STOP_GRACE));
    }

    /** The plan a lead is waiting on the user for, or null. */
    public TeamPlan pending(String leadId) {
        return plans.get(leadId);
    }

    /**
     * Runs each time any agent finishes a turn. When the agent is a Team Lead, it may
     * have ended by writing /nu_team lines, which are carried out here.
     */
    public void turnEnded(String agentId, AgentWindowHost.TurnEnd end) {
        // A turn cut off by a usage limit is not over: it carries on when the limit
        // lifts, so nothing is reported now.
        if (end.limited()) {
            log.event(name(agentId), "turn stopped by a usage limit; it carries on when the limit lifts");
            return;
        }
        String lead = desk.teamLeadOf(agentId);
        // A failed turn carries no team lines.
        List<TeamCommands.Command> commands = end.failed() ? List.of() : TeamCommands.in(end.reply());
        boolean isLead = desk.isTeamLead(agentId);
        // Every turn a teammate finishes was paid for, and counts to the team whether or
        // not it turned out well. A lead's own turns are counted as well.
        if (isLead) countLeadTurn(agentId, end, commands);
        else if (lead != null && reports.containsKey(lead)) {
            reports.get(lead).turn(agentId, end.durationMs(), end.failed(), desk.costOf(agentId));
        }
        if (lead != null) report(agentId, lead, end);
        if (isLead) {
            TeamReport run = reports.get(agentId);
            // Nobody is reporting this turn to anyone; say so where the user was looking.
            if (end.failed()) {
                log.event(name(agentId), "turn failed: " + end.message());
                if (run != null) run.event(clock.instant(), name(agentId), "turn failed: " + end.message());
            }
            // Letters from the lead are arrangements with the team. Record them.
            for (ChatMail.Letter letter : end.failed() ? List.<ChatMail.Letter>of() : ChatMail.in(end.reply())) {
                log.event(name(agentId), "-> " + letter.to() + ": " + TeamLog.quote(letter.text()));
                // Only a letter to a teammate shows up on the report.
                String to = teammateNamed(agentId, letter.to());
                if (run != null && to != null) {
                    run.messaged(to);
                    run.event(clock.instant(), name(agentId),
                            "-> " + letter.to() + ": " + TeamReport.snippet(letter.text()));
                }
            }
        }
        if (commands.isEmpty()) return;
        if (desk.isTeamLead(agentId)) {
            log.event(name(agentId), "turn ended with " + commands.size() + " team line(s):\n"
                    + String.join("\n", commands.stream().map(TeamCommands.Command::line).toList()));
            carryOut(agentId, commands);
        } else {
            // A Teammate never builds its own team. Tell it so rather than ignore it silently.
            log.event(name(agentId), "wrote team lines, ignored: only a Team Lead can build a team");
            desk.prompt(agentId, fromCommander("Your /nu_team lines were ignored: only a Team Lead can"
                    + " build a team" + (lead == null ? "."
                    : ", and you are on " + desk.nameOf(lead) + "'s. Ask "
                    + desk.nameOf(lead) + " if you need help.")));
        }
    }

    /** An agent stalled on {@code what}. Record it in the log and on its team's report. */
    public void stalled(String agentId, String what) {
        String lead = desk.isTeamLead(agentId) ? agentId : desk.teamLeadOf(agentId);
        if (lead == null) return;
        log.event(name(agentId), "stalled: " + what);
        TeamReport run = reports.get(lead);
        if (run != null) run.event(clock.instant(), name(agentId), "stalled: " + what);
    }

    /**
     * The user approved the plan the lead proposed - possibly with rows changed or taken
     * out (null). Now the given plan runs.
     */
    public void approve(String leadId, List<TeamPlan.Row> rows) {
        TeamPlan plan = plans.remove(leadId);
        if (plan == null) {
            // An answer to a card that is not waiting starts nothing.
            log.event("User", "approved a plan for " + name(leadId)
                    + " that is no longer waiting; nothing started");
            return;
        }
        desk.showPlan(leadId, null);
        List<String> changed = changes(plan.rows(), rows);
        List<TeamPlan.Row> possible = rows.stream().filter(Objects::nonNull).toList();
        log.event("User", "approved the team plan of " + name(leadId) + " with "
                + possible.size() + " teammate(s)"
                + (changed.isEmpty() ? ", unchanged" : "; changes:\n" + String.join("\n", changed)));
        TeamReport run = reports.get(leadId);
        if (run != null) {
            run.changes(changed);
            run.event(clock.instant(), "User", "approved the plan with " + possible.size()
                    + " teammate(s)" + (changed.isEmpty() ? ", unchanged"
                    : ", changed: " + String.join("; ", changed)));
        }
        ArrayList<String> started = new ArrayList<>();
        ArrayList<String> problems = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            TeamPlan.Row row = rows.get(i);
            if (row == null) continue;
            LinkedHashMap<String, String> options = new LinkedHashMap<>();
            options.put("model", row.model());
            if (row.effort() != null) options.put("thinking", row.effort());
            options.put("access", row.access().id());
            options.put("cli", row.cli().defaultExecutable());
            if (row.tier() != null) options.put("tier", row.tier());
            TeamCommands.Command command = new TeamCommands.Command(
                    "add", row.name(), options, row.job(), "(plan)", null);
            // When the user changed the CLI, model or thinking of a row, the lead's reason
            // no longer stands alone: say the user set it.
            TeamPlan.Row proposed = i < plan.rows().size() ? plan.rows().get(i) : null;
            String why = proposed != null
                    && (proposed.cli() != row.cli()
                        || !Objects.equals(proposed.model(), row.model())
                        || !Objects.equals(proposed.effort(), row.effort()))
                    ? "model set by the user, over " + proposed.why() : row.why();
            // The plan keeps the catalogues it was written under; pick the one for the row's CLI.
            start(leadId, command, why, plan.catalog(row.cli()), plan.ceiling(), started, problems);
        }
        // The estimate belongs to the plan the user approved.
        if (plan.teamMinutes() != null && runs.estimated(leadId, plan.teamMinutes())) {
            log.event("Commander", "run of " + name(leadId) + " estimated at "
                    + TeamRuns.minutes(plan.teamMinutes()));
        }

        StringBuilder text = new StringBuilder();
        text.append("[From Brivezo Commander: the user approved your team plan]\n\n");
        text.append("Started: ").append(started.isEmpty() ? "nobody" : String.join("; ", started)).append(".\n");
        // What they have to work without, said to the lead too.
        if (plan.shared() != null && !started.isEmpty()) {
            text.append("They have no worktrees or branches (").append(plan.shared())
                .append("): they work in your folder side by side, and were told not to commit. Keep them to files"
                    + " that do not overlap, and commit their work yourself.\n");
        }
        if (!changed.isEmpty()) {
            text.append("\nThe user changed the plan:\n");
            changed.forEach(change -> text.append("- ").append(change).append('\n'));
        }
        if (!problems.isEmpty()) {
            text.append("\nNot started:\n");
            problems.forEach(problem -> text.append("- ").append(problem).append('\n'));
        }
        text.append("\nYour teammates are at work, and their reports reach you as messages."
                + " Do the parts the plan leaves to you - with the work of any teammate the"
                + " user took out or that did not start - then end your turn.");
        desk.prompt(leadId, text.toString());
    }

    /** The user chose to have a lead work alone: forget the plan, add nobody. */
    public void workAlone(String leadId) {
        if (plans.remove(leadId) == null) return;
        desk.showPlan(leadId, null);
        log.event("User", "chose: " + name(leadId) + " works alone");
        TeamReport run = reports.get(leadId);
        if (run != null && !run.hasTeammates()) reports.remove(leadId);
        desk.prompt(leadId, "[From Brivezo Commander: the user chose to have you work alone]\n\n"
                + "Do the whole task yourself, in your plan's order. Do not add teammates"
                + " unless the user asks for them.");
    }

    /** The plan card had comments. Send them to the lead to turn into a new plan. */
    public void askForChanges(String leadId, String comments) {
        if (plans.remove(leadId) == null) return;
        desk.showPlan(leadId, null);
        log.event("User", "asked " + name(leadId) + " to change its plan: " + TeamLog.quote(comments));
        if (reports.containsKey(leadId)) {
            reports.get(leadId).event(clock.instant(), "User",
                    "asked for changes to the plan: " + TeamReport.snippet(comments));
        }
        desk.prompt(leadId, "The user wants changes to your team plan:\n\n" + comments
                + "\n\nReply with the revised plan, as new /nu_team propose lines.");
    }

    /**
     * A teammate finished its turn: hand its words or its failure to its lead, unless it
     * was a reviewer's turn, whose words go to {@link Desk#reviewed}.
     */
    private void report(String agentId, String lead, AgentWindowHost.TurnEnd end) {
        Instant stopped = stopping.remove(agentId);
        if (stopped != null && clock.instant().isBefore(stopped)) {
            // The user asked it to stop. Its replies are not the team's business now.
            log.event(name(agentId), "turn ended by its stop; not reported to "
                    + name(lead));
            return;
        }
        String name = desk.nameOf(agentId);
        String leader = desk.nameOf(lead);
        if (name == null || leader == null) return;
        if (desk.isReviewer(agentId)) {
            // A reviewer's words are not reported to the lead: they are handed on as the review.
            log.event(name, end.failed()
                    ? "review failed: " + end.message()
                    : "reviewed " + leader + "'s work: "
                    + TeamLog.quote(end.reply() == null ? "" : end.reply()));
            desk.reviewed(lead, agentId, end.failed() ? end.message() : end.reply(), end.failed());
            return;
        }
        String text;
        if (end.failed()) {
            // Say what happened, so the lead is not left guessing.
            text = "My turn failed" + (end.message() == null || end.message().isBlank()
                ? "." : ": " + end.message());
        } else {
            String reply = end.reply() == null ? "" : end.reply().strip();
            // Their letters are arrangements, not reports: record them all in the log,
            // but when some are bound for the lead, only those are reported.
            List<ChatMail.Letter> letters = ChatMail.in(reply);
            for (ChatMail.Letter letter : letters) {
                log.event(name, "-> " + letter.to() + ": " + TeamLog.quote(letter.text()));
            }
            List<ChatMail.Letter> letters_to_lead = letters.stream()
                    .filter(letter -> leader.equalsIgnoreCase(letter.to())).toList();
            if (!letters_to_lead.isEmpty()) {
                String written = String.join("\n\n",
                        letters_to_lead.stream().map(ChatMail.Letter::text).toList());
                reportedTo(lead, agentId, name, written);
                return;
            }
            text = reply.isEmpty() ? "(I ended my turn without saying anything.)" : reply;
        }
        log.event(name, (end.failed() ? "turn failed" : "turn ended")
                + "; reported to " + leader + ": " + TeamLog.quote(text));
        reportedTo(lead, agentId, name, text);
        AgentMessage message = AgentMessage.of(agentId, name, desk.projectName(), false, text);
        // The lead answers in its chat rather than by letter.
        message.setAnswerInChat(true);
        try {
            desk.enqueue(lead, message);
        } catch (IllegalStateException closing) {
            log.event("Commander", "could not report " + name + "'s turn to " + leader
                    + ": " + closing.getMessage());
        }
    }

    /** Let a teammate go: record it leaving on the run first, then release its window. */
    private void release(String agentId) {
        windowClosed(agentId);
        desk.release(agentId);
    }

    /** A teammate's words reached its lead: record them on the run's report. */
    private void reportedTo(String lead, String agentId, String name, String text) {
        TeamReport run = reports.get(lead);
        if (run != null) {
            run.reported(agentId, text);
            run.event(clock.instant(), name, "reported: " + TeamReport.snippet(text));
        }
    }

    /**
     * Work a Team Lead's commands. Whatever was not done is collected and sent back to
     * the lead. A plan a lead proposes is shown for approval before anything starts.
     */
    private void carryOut(String lead, List<TeamCommands.Command> all) {
        ArrayList<String> problems = new ArrayList<>();
        ArrayList<String> started = new ArrayList<>();
        ArrayList<String> retired = new ArrayList<>();
        ArrayList<TeamPlan.Row> rows = new ArrayList<>();
        boolean team_at_work = !desk.teamOf(lead).isEmpty();
        // The catalogues this lead can name models from, and the ceiling everyone on the
        // team is held to.
        List<ModelCatalog> catalogs = desk.teammateCatalogs(lead);
        AccessMode ceiling = TeamRules.ceiling(desk.accessOf(lead));
        Integer team = null;
        Integer alone = null;
        for (TeamCommands.Command command : all) {
            if (command.problem() != null) {
                problems.add(command.problem());
                continue;
            }
            // While a plan waits on the user, an add cannot start anyone.
            if (command.verb().equals("add") && (plans.containsKey(lead) || team_at_work && !rows.isEmpty())) {
                problems.add("\"" + command.name() + "\" was not added: your plan is waiting on"
                        + " the user's card, and nothing starts until they approve it. To change"
                        + " the plan, propose it again in full.");
                continue;
            }
            // A team at work takes "add" as an order: start now.
            if (command.verb().equals("add") && team_at_work) {
                try {
                    Resolved resolved = resolve(command, catalogs);
                    start(lead, resolved.command(), resolved.why(), resolved.catalog(), ceiling, started, problems);
                } catch (IllegalArgumentException bad) {
                    problems.add("\"" + command.name() + "\" was not added: " + bad.getMessage());
                }
                continue;
            }
            // Without a team at work, a proposal and an add both go on the plan for the
            // user to approve.
            if (command.verb().equals("propose") || command.verb().equals("add")) {
                if (command.verb().equals("add")) problems.add("\"" + command.name() + "\" was not"
                        + " started: you have no team at work, so it went on the user's card as a"
                        + " proposal - an add only grows a team the user approved.");
                try {
                    Resolved resolved = resolve(command, catalogs);
                    // Names on the plan are taken too, though nobody wears them yet.
                    ArrayList<String> taken = new ArrayList<>(desk.agentNames());
                    rows.forEach(row -> taken.add(row.name()));
                    TeamRules.Teammate mate = TeamRules.check(resolved.command(), resolved.catalog(),
                            ceiling, taken, desk.teamOf(lead).size() + rows.size());
                    rows.add(new TeamPlan.Row(mate.name(), command.options().get("tier"),
                            mate.model(), mate.effort(), mate.access(), mate.job(), resolved.why(), mate.cli()));
                } catch (IllegalArgumentException bad) {
                    problems.add(bad.getMessage().startsWith("\"") ? bad.getMessage()
                            : "\"" + command.name() + "\" was not proposed: " + bad.getMessage());
                }
                continue;
            }
            switch (command.verb()) {
                case "estimate" -> {
                    team = Integer.valueOf(command.options().get("team"));
                    alone = command.options().containsKey("alone")
                            ? Integer.valueOf(command.options().get("alone")) : null;
                }
                default -> retired.addAll(release(lead,
                        command.name(), command.options().get("outcome"), problems));
            }
        }

        if (!rows.isEmpty()) {
            TeamPlan plan = new TeamPlan(lead, rows, alone, team, catalogs, ceiling,
                    desk.noWorktrees(lead));
            plans.put(lead, plan);
            ArrayList<String> listed = new ArrayList<>();
            for (TeamPlan.Row row : rows) {
                listed.add(row.name() + ": " + TeamClis.label(row.cli()) + " / " + row.model()
                        + (row.effort() == null ? "" : " / " + row.effort())
                        + " / " + row.access().id() + " - " + row.why()
                        + " - job " + TeamLog.quote(row.job()));
            }
            log.event("Commander", "team plan of " + name(lead) + " shown for approval"
                    + " (alone " + (alone == null ? "?" : TeamRuns.minutes(alone))
                    + ", team " + (team == null ? "?" : TeamRuns.minutes(team))
                    + ", access up to " + ceiling.id() + "):\n"
                    + String.join("\n", listed));
            desk.showPlan(lead, plan);
            TeamReport run = reports.get(lead);
            if (run != null) {
                run.plan(null, alone, team);
                run.event(clock.instant(), name(lead), "proposed a team of " + rows.size() + ": "
                        + String.join(", ", rows.stream()
                        .map(row -> row.name() + " (" + row.model()
                                + (row.effort() == null ? "" : ", " + row.effort()) + ")").toList()));
            }
        } else if (team != null) {
            // An estimate on its own is only recorded for a run that is underway.
            if (runs.estimated(lead, team)) {
                if (reports.containsKey(lead)) reports.get(lead).estimate(team);
                log.event("Commander", "run of " + name(lead) + " estimated at "
                        + TeamRuns.minutes(team));
            } else {
                problems.add("Your estimate was not recorded: you have no team at work. Give it with your plan.");
            }
        }
        // Everyone on the team was let go: close the run. The next team is a new one.
        if (team_at_work && !retired.isEmpty()
                && desk.teamOf(lead).stream().allMatch(retired::contains)) {
            TeamRuns.Run finished = runs.list().stream()
                    .filter(run -> lead.equals(run.getLeadId()) && run.getEndedAt() == null)
                    .reduce((a, b) -> b).orElse(null);
            runs.ended(lead, clock.instant(), false);
            log.event("Commander", "run of " + name(lead) + " ended: team released"
                    + (finished == null || finished.getStartedAt() == null ? ""
                        : " after " + TeamReport.duration(
                            java.time.Duration.between(finished.getStartedAt(), clock.instant()))
                        + (finished.getEstimateMinutes() == null ? ""
                            : ", estimated " + TeamRuns.minutes(finished.getEstimateMinutes()))));
            finish(lead, TeamReport.Ending.RELEASED);
        }

        if (!problems.isEmpty()) {
            log.event("Commander", "told " + name(lead) + " what was not done:\n"
                    + String.join("\n", problems));
            StringBuilder note = new StringBuilder();
            if (!started.isEmpty()) {
                note.append("Added: ").append(String.join("; ", started)).append(".\n\n");
            }
            note.append("Not done:\n");
            for (String problem : problems) note.append("- ").append(problem).append('\n');
            note.append("\nYour team now: ").append(roster(lead)).append('.');
            if (plans.containsKey(lead)) {
                int n = plans.get(lead).rows().size();
                note.append(" Your plan of ").append(n).append(n == 1 ? " teammate" : " teammates")
                        .append(" is on the user's card; nothing starts until they approve it."
                                + " To change it, propose the whole plan again.");
            }
            desk.prompt(lead, fromCommander(note.toString()));
        }
    }

    private record Resolved(TeamCommands.Command command, String why, ModelCatalog catalog) {}

    /**
     * Turn a {@code tier} into a concrete model before anyone is checked or a card
     * shown: the card must show the model a teammate will run, not the tier it was
     * asked for. A named model stands as it is.
     */
    private static Resolved resolve(TeamCommands.Command command, List<ModelCatalog> catalogs) {
        // The catalogue of the CLI named in the command.
        ModelCatalog catalog = TeamClis.catalogFor(command.options().get("cli"), catalogs);
        String tier = command.options().get("tier");
        if (command.options().containsKey("model")) {
            return new Resolved(command, "model named by the lead", catalog);
        }
        if (catalog == null) {
            throw new IllegalArgumentException("the models are not known yet, so tier "
                    + tier + " cannot be chosen; name a model instead.");
        }
        AccessMode access = command.options().get("access") == null ? null
                : AccessMode.byId(command.options().get("access").toLowerCase(Locale.ROOT))
                .orElse(null);
        TeamTiers.Choice choice = TeamTiers.resolve(tier, catalog,
                access == AccessMode.CUSTOM ? null : access);
        LinkedHashMap<String, String> options = new LinkedHashMap<>(command.options());
        options.put("model", choice.model());
        if (!options.containsKey("thinking") && choice.effort() != null)
            options.put("thinking", choice.effort());
        return new Resolved(new TeamCommands.Command(command.verb(), command.name(),
                options, command.text(), command.line(), null), choice.reason(), catalog);
    }

    /** Check one teammate against the ceilings and start it, or say why not. */
    private void start(String lead, TeamCommands.Command command, String why, ModelCatalog catalog,
            AccessMode ceiling, List<String> started, List<String> problems) {
        try {
            TeamRules.Teammate mate = TeamRules.check(command, catalog, ceiling, desk.agentNames(),
                    desk.teamOf(lead).size());
            // LM Studio runs only so many teammates at a time on a model; turn away one
            // more than it has slots for.
            int slots = mate.cli() == TeamClis.LOCAL ? TeamClis.localSlots(mate.model()) : 0;
            if (mate.cli() == TeamClis.LOCAL && desk.teamOf(lead).stream()
                    .filter(member -> desk.cliOf(member) == TeamClis.LOCAL).count() >= slots) {
                throw new IllegalArgumentException("\"" + mate.name() + "\" was not added:"
                        + " LM Studio has room for " + (slots == 1 ? "one teammate" : slots + " teammates")
                        + " at a time on " + mate.model() + ", and you already have "
                        + (slots == 1 ? "a teammate" : slots + " teammates")
                        + " there. Release one first, or give this job to another CLI.");
            }
            String id = desk.addTeammate(lead, mate);
            runs.added(lead, desk.nameOf(lead), clock.instant());
            String summary = mate.name() + " (" + TeamClis.label(mate.cli()) + ": " + mate.model()
                    + (mate.effort() == null ? "" : ", thinking " + mate.effort())
                    + ", " + mate.access().id() + " access"
                    // The real branch: the briefing's team/<lead>/<name> is slugged and may carry -2.
                    + (id == null || desk.branchOf(id) == null ? "" : ", branch " + desk.branchOf(id)) + ")";
            started.add(summary);
            TeamReport run = reports.get(lead);
            if (run != null && id != null) {
                Double cost = mate.cli() == AgentProvider.CLAUDE_CODE ? desk.costOf(id) : null;
                // A Codex teammate's cost stays unknown; any other starts at zero when none is known.
                run.joined(id, mate.name(), mate.model(), mate.effort(), mate.access().id(), why, mate.job(),
                        cost == null && mate.cli() != AgentProvider.CODEX ? Double.valueOf(0) : cost, clock.instant());
                run.kind(id, mate.cli().id(), command.options().get("tier"));
                run.event(clock.instant(), "Commander", "started " + summary);
            }
            log.event("Commander", "started " + summary + " for " + name(lead)
                    + " - " + why + " - job " + TeamLog.quote(mate.job()));
        } catch (IllegalArgumentException cannot) {
            problems.add(cannot.getMessage());
            notStarted(lead, cannot.getMessage());
        } catch (IllegalStateException cannot) {
            // A host that could not open the window: nobody is seated, and the lead is told.
            problems.add("\"" + command.name() + "\" could not be started: " + cannot.getMessage());
            notStarted(lead, "\"" + command.name() + "\" could not be started: " + cannot.getMessage());
        }
    }

    /** Write an add that never seated anyone down on the lead's report. */
    private void notStarted(String lead, String why) {
        TeamReport run = reports.get(lead);
        if (run != null) run.event(clock.instant(), "Commander", why);
    }

    /**
     * What the user changed between the plan the lead proposed and the one approved.
     * A null row in the approved plan was taken out.
     */
    static List<String> changes(List<TeamPlan.Row> proposed, List<TeamPlan.Row> approved) {
        ArrayList<String> changes = new ArrayList<>();
        for (int i = 0; i < proposed.size(); i++) {
            TeamPlan.Row before = proposed.get(i);
            TeamPlan.Row after = i < approved.size() ? approved.get(i) : null;
            if (after == null) {
                changes.add(before.name() + " was taken out: do its job yourself");
                continue;
            }
            ArrayList<String> what = new ArrayList<>();
            if (!before.job().equals(after.job())) {
                what.add("job rewritten: " + TeamLog.quote(after.job()));
            }
            if (!before.name().equals(after.name())) {
                what.add("renamed " + after.name());
            }
            // A CLI changed on the card decides where the teammate runs now.
            if (before.cli() != after.cli()) {
                what.add("CLI " + TeamClis.label(before.cli()) + " -> " + TeamClis.label(after.cli()));
            }
            if (!Objects.equals(before.model(), after.model())) {
                what.add("model " + before.model() + " -> " + after.model());
            }
            // Thinking is not a model: the same model at another effort is another change.
            if (!Objects.equals(before.effort(), after.effort())) {
                what.add("thinking " + (before.effort() == null ? "none" : before.effort())
                        + " -> " + (after.effort() == null ? "none" : after.effort()));
            }
            if (before.access() != after.access()) {
                what.add("access " + before.access().id() + " -> " + after.access().id());
            }
            if (!what.isEmpty()) changes.add(before.name() + ": " + String.join(", ", what));
        }
        return changes;
    }

    /**
     * Let teammates go. Names one, or all.
     *
     * {@code outcome} is the lead's verdict on the work, recorded on the report.
     *
     * @return the teammates let go.
     */
    private List<String> release(String lead, String name, String outcome, List<String> problems) {
        List<String> team = desk.teamOf(lead);
        TeamReport run = reports.get(lead);
        String verdict = outcome == null ? "" : " (outcome: " + outcome + ")";
        if ("all".equalsIgnoreCase(name)) {
            log.event(name(lead), "released its whole team: " + roster(lead) + verdict);
            if (run != null) {
                run.event(clock.instant(), name(lead), "released its whole team: " + roster(lead) + verdict);
                team.forEach(id -> run.verdict(id, outcome));
            }
            team.forEach(this::release);
            return team;
        }
        for (String id : team) {
            if (name.equalsIgnoreCase(desk.nameOf(id))) {
                log.event(name(lead), "released " + desk.nameOf(id) + verdict);
                if (run != null) {
                    run.event(clock.instant(), name(lead), "released " + desk.nameOf(id) + verdict);
                    run.verdict(id, outcome);
                }
                release(id);
                return List.of(id);
            }
        }
        problems.add("\"" + name + "\" is not on your team, so nothing was released.");
        return List.of();
    }

    /**
     * Count a turn the lead itself spent, and open a report when it started a run: the
     * cost of the turn that opened a team is part of what the team cost.
     */
    private void countLeadTurn(String leadId, AgentWindowHost.TurnEnd end, List<TeamCommands.Command> commands) {
        Instant now = clock.instant();
        Double cost = desk.costOf(leadId);
        TeamReport run = reports.get(leadId);
        // A valid propose or add opens a report.
        boolean proposes = commands.stream().anyMatch(command ->
                command.problem() == null
                        && (command.verb().equals("propose") || command.verb().equals("add")));
        if (run == null && proposes) {
            run = new TeamReport(leadId, name(leadId), desk.projectName(),
                    end.durationMs() == null ? now : now.minusMillis(end.durationMs()));
            run.task(desk.titleOf(leadId));
            // What the lead runs on.
            AccessMode access = desk.accessOf(leadId);
            run.lead(desk.modelOf(leadId), desk.effortOf(leadId),
                    access == null ? null : access.id(), leadCosts.get(leadId),
                    // Whether the lead runs on Claude Code.
                    desk.cliOf(leadId) == AgentProvider.CLAUDE_CODE);
            reports.put(leadId, run);
        }
        if (run != null) {
            run.turn(leadId, end.durationMs(), end.failed(), cost);
            // A turn that proposes, or adds while there is no team yet, is the planning
            // turn; any other turn that did not fail is what the lead said.
            boolean noTeam = desk.teamOf(leadId).isEmpty();
            if (commands.stream().anyMatch(command -> command.verb().equals("propose")
                    || noTeam && command.verb().equals("add"))) {
                run.plan(prose(end.reply()), null, null);
            } else if (!end.failed()) {
                run.leadSaid(prose(end.reply()));
            }
        }
        if (cost != null) leadCosts.put(leadId, cost);
    }

    /**
     * The prose of a reply: everything before its first /nu_team line or mail command.
     */
    static String prose(String reply) {
        StringBuilder prose = new StringBuilder();
        for (String line : (reply == null ? "" : reply).split("\\R", -1)) {
            String stripped = line.strip();
            if (stripped.startsWith("/nu_team") || ChatMail.startsCommand(stripped)) break;
            prose.append(line).append('\n');
        }
        return prose.toString().strip();
    }

    /** The id of the lead's teammate with this name, or null. */
    private String teammateNamed(String lead, String name) {
        for (String id : desk.teamOf(lead)) {
            if (name != null && name.equalsIgnoreCase(desk.nameOf(id))) return id;
        }
        return null;
    }

    private String roster(String lead) {
        List<String> names = desk.teamOf(lead).stream().map(desk::nameOf)
                .filter(Objects::nonNull).toList();
        return names.isEmpty() ? "nobody" : String.join(", ", names);
    }

    private String name(String agentId) {
        String name = desk.nameOf(agentId);
        return name == null ? agentId : name;
    }

    /** Text the router sends to an agent: labelled, so the agent knows who spoke. */
    private static String fromCommander(String text) {
        return "[From Brivezo Commander, not the user]\n\n" + text;
    }
}
