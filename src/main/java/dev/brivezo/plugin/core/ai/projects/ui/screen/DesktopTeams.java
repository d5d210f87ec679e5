/*
 * Connects the team router to the project desktop, in both directions. The router calls the desk
 * methods here to add and release teammates, queue prompts, show plan and review cards, and write
 * the run report. The desktop's window callbacks (status changes, turn ends, closes) feed back
 * into the router. Every prompt for a window goes through the per-agent held queue and is sent on
 * the event thread only while that window is IDLE; each later IDLE status sends the next one. The
 * held, turnStarted and access maps, plus the catalogs filled by a background probe, are the
 * shared state, and refresh rebuilds the team list after each change.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.agent.chat.AgentEvent;
import dev.brivezo.plugin.core.ai.projects.agent.chat.ChatAgentWindowProvider;
import dev.brivezo.plugin.core.ai.projects.agent.chat.TranscriptEvents;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentMessage;
import dev.brivezo.plugin.core.ai.projects.agent.messages.Envelope;
import dev.brivezo.plugin.core.ai.projects.agent.review.ReviewChoice;
import dev.brivezo.plugin.core.ai.projects.agent.review.ReviewFindings;
import dev.brivezo.plugin.core.ai.projects.agent.review.ReviewJob;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamClis;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamLeadBriefing;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamLog;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamOutcomes;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamPlan;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamReport;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamRouter;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamRules;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamRuns;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamWorktrees;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeammateBriefing;
import dev.brivezo.plugin.core.ai.projects.connector.AgentConnector;
import dev.brivezo.plugin.core.ai.projects.harness.AgentEnvironment;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;
import dev.brivezo.plugin.core.ai.projects.ui.AgentAccents;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * The project desktop's side of teams and reviews: the {@link TeamRouter.Desk} the router works
 * against, the cards it puts on the windows, and the rows of the {@link TeamList}. A separate
 * class rather than the desktop itself, because the desk's {@code enqueue} and the agent
 * directory's clash in their return types.
 */
@Slf4j
final class DesktopTeams implements TeamRouter.Desk {

    /** How much of a transcript's end is read for a waiting request. */
    private static final int WAITING_CHARS = 20_000;

    private final ProjectDesktop desktop;
    private final ProjectStore store;
    private final TeamRouter router;
    /**
     * Run history and outcome summaries are kept in JSON files in the project's store directory,
     * next to the team log, and feed the lead's track record in instructions.
     */
    private final TeamRuns runs;
    private final TeamOutcomes outcomes;
    private final TeamList list;
    /** Prompts held until the agent's window is idle: a first task, a teammate's report. */
    private final Map<String, Queue<String>> held = new HashMap<>();
    /**
     * When each agent's current turn began: set on its first WORKING status, kept while WAITING,
     * and dropped on any other status; the elapsed column and turnStartedOf read it.
     */
    private final Map<String, Instant> turnStarted = new HashMap<>();
    /** The access each teammate was started with; other windows run as they start, asking. */
    private final Map<String, AccessMode> access = new HashMap<>();
    /** What the installed CLIs offer, asked once off the event thread; null until known. */
    private volatile List<ModelCatalog> catalogs;

    DesktopTeams(ProjectDesktop desktop, ProjectStore store) {
        this.desktop = desktop;
        this.store = store;
        Path folder = store.paths().directory();
        this.runs = TeamRuns.open(folder.resolve("team-runs.json"));
        this.outcomes = TeamOutcomes.open(folder.resolve("team-outcomes.json"));
        // The router gets this object as its desk, so the desk methods below are what it calls
        // back into.
        this.router = new TeamRouter(this, runs, outcomes, new TeamLog(folder.resolve("team.log"), ZoneId.systemDefault()));
        this.list = new TeamList(desktop);
        // Probing the CLIs blocks for up to 30 seconds each.
        Thread.ofVirtual().name("team-catalogs").start(() ->
                catalogs = TeamClis.catalogs(TeamClis.available(List.of())));
    }

    TeamRouter router() {
        return router;
    }

    /** The rows of what is moving, for the desktop to show. */
    TeamList list() {
        return list;
    }

    // ------------------------------------------------------------------ the windows' callbacks

    void statusChanged(String agentId, AgentStatus status) {
        // putIfAbsent keeps the first start time, so repeated WORKING updates within one turn do
        // not reset the elapsed clock.
        if (status.shown() == AgentStatus.WORKING) {
            turnStarted.putIfAbsent(agentId, Instant.now());
        } else if (status != AgentStatus.WAITING) {
            turnStarted.remove(agentId);
        }
        // IDLE is the only status that lets a held prompt go out, so each return to idle sends the
        // next one in the queue.
        if (status == AgentStatus.IDLE) {
            // Later, so the turn that just ended is reported before the next prompt clears it.
            SwingUtilities.invokeLater(() -> deliver(agentId));
        }
        // Every status change rebuilds the list rows, because the filter and status column depend
        // on it.
        refresh();
    }

    void turnEnded(String agentId, AgentWindowHost.TurnEnd end) {
        AgentDefinition agent = agent(agentId);
        // Only agents with a team worktree are committed, and only when the turn was not cut short
        // by a limit.
        if (agent != null && agent.getTeamWorktree() != null && !end.limited()) {
            try {
                // Whatever a teammate left uncommitted is on its branch for the lead to bring in.
                TeamWorktrees.commitLeftovers(Path.of(agent.getTeamWorktree()), agent.displayName());
            } catch (IOException e) {
                log.warn("Could not commit what {} left", agent.displayName(), e);
            }
        }
        // The router hears of the turn end only after any leftovers have been committed, or their
        // failure logged.
        router.turnEnded(agentId, end);
    }

    /**
     * Always allows the new conversation; for a lead, the router is told first.
     */
    boolean beforeNewConversation(String agentId) {
        if (isTeamLead(agentId)) {
            router.newConversation(agentId);
        }
        return true;
    }

    /** A window is leaving the desktop: a lead's team stops with it. */
    void windowClosed(String agentId) {
        router.windowClosed(agentId);
        // The team is stopped only when the closing window is a lead that still has members; held
        // prompts for the window are dropped either way.
        if (isTeamLead(agentId) && !teamOf(agentId).isEmpty()) {
            router.teamStopped(agentId, true);
        }
        held.remove(agentId);
        refresh();
    }

    /** The user let a teammate go from the team list. */
    void releasedByUser(String agentId) {
        // Unlike windowClosed, this also removes the agent's worktree, definition and desktop
        // entry through release.
        router.windowClosed(agentId);
        release(agentId);
    }

    /**
     * The briefing a conversation starts with: a lead's with its catalogues and track record, a
     * teammate's and a reviewer's with the names they work with; null for anyone else.
     */
    String instructions(String agentId) {
        AgentDefinition agent = agent(agentId);
        if (agent == null) {
            return null;
        }
        if (agent.isTeamLead()) {
            // Joins the track record and outcome summary with a newline and drops nulls; when both
            // are null the joined text is empty and null is passed on instead.
            String record = String.join("\n", java.util.stream.Stream.of(runs.trackRecord(), outcomes.summary())
                    .filter(Objects::nonNull).toList());
            return TeamLeadBriefing.text(teammateCatalogs(agentId), record.isEmpty() ? null : record, accessOf(agentId));
        }
        // An agent with no lead, or whose lead is not in the project, gets no briefing.
        String lead = nameOf(agent.getTeamLeadId());
        if (lead == null) {
            return null;
        }
        // A reviewer's lead is the author under review, so the same lead name serves both
        // briefings.
        return agent.isReviewer() ? ReviewJob.briefing(agent.displayName(), lead)
                : TeammateBriefing.text(agent.displayName(), lead);
    }

    // ------------------------------------------------------------------ the desk

    @Override
    public String projectName() {
        return store.project().displayName();
    }

    @Override
    public String nameOf(String agentId) {
        // This desk lookup and the ones below return null or false for an id that is not in the
        // project.
        AgentDefinition agent = agent(agentId);
        return agent == null ? null : agent.displayName();
    }

    @Override
    public boolean isTeamLead(String agentId) {
        AgentDefinition agent = agent(agentId);
        return agent != null && agent.isTeamLead();
    }

    @Override
    public String teamLeadOf(String agentId) {
        AgentDefinition agent = agent(agentId);
        return agent == null ? null : agent.getTeamLeadId();
    }

    @Override
    public List<String> teamOf(String agentLeadId) {
        // Linear scan over all agents; reviewers are included, because review sets their lead id
        // to the author.
        return store.project().getAgents().stream().filter(each -> agentLeadId.equals(each.getTeamLeadId()))
                .map(AgentDefinition::getId).toList();
    }

    @Override
    public List<String> agentNames() {
        return store.project().getAgents().stream().map(AgentDefinition::displayName).toList();
    }

    @Override
    public AccessMode accessOf(String agentId) {
        // A chat window starts asking; a teammate runs with the access it was given.
        return access.getOrDefault(agentId, AccessMode.ASK);
    }

    @Override
    public ModelCatalog teammateModels() {
        List<ModelCatalog> known = catalogs;
        // Null until the background probe finishes, and also when it found no catalogs.
        return known == null || known.isEmpty() ? null : known.getFirst();
    }

    @Override
    public List<ModelCatalog> teammateCatalogs(String agentId) {
        // The list of CLIs depends on the agent's own CLI, which available() puts first.
        List<AgentProvider> clis = TeamClis.available(List.of(), cliOf(agentId));
        List<ModelCatalog> known = catalogs;
        if (known == null) {
            // Before the probe has finished, catalogues are worked out for these CLIs directly.
            return TeamClis.catalogsNow(clis);
        }
        // The lead's own CLI first, as available() orders them.
        return clis.stream().flatMap(cli -> known.stream().filter(catalog -> catalog.provider() == cli)).toList();
    }

    @Override
    public String addTeammate(String agentId, TeamRules.Teammate mate) {
        AgentDefinition lead = agent(agentId);
        // A non-null reason means no worktree can be made; a failed creation below also becomes
        // the reason, which the teammate's first prompt carries.
        String why = noWorktrees(agentId);
        TeamWorktrees.Worktree worktree = null;
        if (why == null) {
            try {
                // The lead's folder is used here and below, so agentId is expected to name an
                // existing agent.
                worktree = TeamWorktrees.create(folderOf(lead), store.paths().root(), lead.displayName(), mate.name());
            } catch (IOException e) {
                why = e.getMessage();
            }
        }
        AgentDefinition made = new AgentDefinition();
        made.setId(UUID.randomUUID().toString());
        made.setName(mate.name());
        made.setWindowKind(ChatAgentWindowProvider.kindFor(mate.cli()));
        made.setTeamLeadId(agentId);
        // The plan's model, thinking and access make the teammate's own command, which its window runs.
        AgentConnector connector = AgentConnector.of(mate.cli());
        // The command is the CLI's executable, then model arguments, then effort arguments when an
        // effort is set, then any access arguments.
        List<String> launch = new ArrayList<>(List.of(mate.cli().defaultExecutable()));
        if (mate.cli() == TeamClis.LOCAL) {
            // The LOCAL CLI takes its model as a separate field, not as command arguments.
            made.setLmStudioModel(mate.model());
        } else {
            launch.addAll(connector.modelArguments(mate.model()));
        }
        launch.addAll(mate.effort() == null ? List.of() : connector.effortArguments(mate.effort()));
        connector.accessArguments(mate.access()).ifPresent(launch::addAll);
        made.setCommand(String.join(" ", launch));
        // Picks the next accent given every accent already in use in the project.
        made.setAccent(AgentAccents.next(store.project().getAgents().stream().map(AgentDefinition::getAccent).toList()));
        if (worktree != null) {
            made.setWorkingDirectory(worktree.workingDirectory().toString());
            made.setTeamWorktree(worktree.folder().toString());
            made.setTeamBranch(worktree.branch());
        } else {
            // Without a worktree it works in its lead's folder.
            made.setWorkingDirectory(lead.getWorkingDirectory());
        }
        // The definition is stored and flushed before the window opens, and the rollback below
        // undoes these steps if it fails.
        store.project().getAgents().add(made);
        store.markProjectDirty();
        store.flush();
        // Access is recorded before the window opens, so accessOf already answers for the new id.
        access.put(made.getId(), mate.access());
        // Held rather than sent, so the first task goes out once the new window first reaches
        // IDLE.
        hold(made.getId(), TeammateBriefing.firstPrompt(lead.displayName(), mate.job(), made.getTeamBranch(), why));
        // A null frame means no window could be opened for this kind: the definition, held prompt,
        // access and worktree are undone before throwing.
        if (desktop.openFrame(made) == null) {
            store.project().getAgents().remove(made);
            store.markProjectDirty();
            held.remove(made.getId());
            access.remove(made.getId());
            if (worktree != null) {
                TeamWorktrees.retire(worktree.folder(), worktree.branch());
            }
            throw new IllegalStateException(Messages.tr("screen.team.no.window", made.getWindowKind()));
        }
        refresh();
        return made.getId();
    }

    @Override
    public void release(String agentId) {
        AgentDefinition mate = agent(agentId);
        // An unknown id is ignored, so a second release of the same agent does nothing.
        if (mate == null) {
            return;
        }
        if (mate.getTeamWorktree() != null) {
            TeamWorktrees.Retired retired = TeamWorktrees.retire(Path.of(mate.getTeamWorktree()), mate.getTeamBranch());
            // The router hears what was brought in from the branch, if anything was.
            if (retired.broughtIn() != null) {
                router.retired(agentId, retired.broughtIn());
            }
            log.info("Released {}: {}", mate.displayName(), retired.note());
            // When the branch could not be deleted and retire gave a note, the note is queued for
            // the lead as a system message.
            if (!retired.branchDeleted() && retired.note() != null && mate.getTeamLeadId() != null) {
                // The lead is told what did not come in, as its briefing promises.
                hold(mate.getTeamLeadId(), "[From Brivezo Commander, not the user]\n\n" + retired.note());
            }
        }
        // The window goes first, then the definition and desktop entry, with both parts of the
        // store flagged dirty and flushed together.
        desktop.closeAgent(agentId);
        store.project().getAgents().remove(mate);
        store.desktop().remove(agentId);
        store.markProjectDirty();
        store.markDesktopDirty();
        store.flush();
        access.remove(agentId);
        refresh();
    }

    @Override
    public void enqueue(String agentId, AgentMessage message) {
        // A teammate message is wrapped in its envelope and joins the same idle-gated queue as
        // plain prompts.
        hold(agentId, Envelope.wrap(message));
    }

    @Override
    public void prompt(String agentId, String text) {
        // The router's prompts are never sent straight away; they wait for the window to be idle
        // like any other.
        hold(agentId, text);
    }

    @Override
    public void showPlan(String leadId, TeamPlan plan) {
        // A null plan takes the card off; otherwise the card's three actions go to the router's
        // approve, work-alone and change-request paths.
        card(leadId, plan == null ? null : new TeamPlanCard(plan, rows -> router.approve(leadId, rows),
                () -> router.workAlone(leadId), () -> askForChanges(leadId)));
    }

    private void askForChanges(String leadId) {
        String comments = JOptionPane.showInputDialog(desktop, Messages.tr("screen.plan.changes.message", nameOf(leadId)),
                Messages.tr("screen.plan.changes.title"), JOptionPane.QUESTION_MESSAGE);
        // A cancelled dialog gives null and blank text is ignored, so neither reaches the router.
        if (comments != null && !comments.isBlank()) {
            router.askForChanges(leadId, comments.strip());
        }
    }

    @Override
    public Double costOf(String agentId) {
        // Cost comes from the agent's stored session and is null for an unknown id.
        return agent(agentId) == null ? null : store.session(agentId).getCostUsd();
    }

    @Override
    public AgentProvider cliOf(String agentId) {
        AgentDefinition agent = agent(agentId);
        AgentProvider cli = agent == null ? null : TeamClis.ofKind(agent.getWindowKind());
        // Unknown agents and window kinds that map to no CLI both fall back to CLAUDE_CODE.
        return cli == null ? AgentProvider.CLAUDE_CODE : cli;
    }

    @Override
    public String noWorktrees(String leadId) {
        // Null means worktrees can be made from the lead's folder; otherwise this is the reason
        // they cannot.
        return TeamWorktrees.noWorktrees(folderOf(agent(leadId)), store.paths().root());
    }

    @Override
    public String titleOf(String leadId) {
        AgentFrame frame = frame(leadId);
        // This lookup and the model and effort ones below return null when the agent has no open
        // frame.
        return frame == null ? null : frame.window().title();
    }

    @Override
    public Instant turnStartedOf(String agentId) {
        return turnStarted.get(agentId);
    }

    @Override
    public String branchOf(String agentId) {
        AgentDefinition agent = agent(agentId);
        return agent == null ? null : agent.getTeamBranch();
    }

    @Override
    public String modelOf(String leadId) {
        AgentFrame frame = frame(leadId);
        return frame == null ? null : frame.window().model();
    }

    @Override
    public String effortOf(String leadId) {
        AgentFrame frame = frame(leadId);
        return frame == null ? null : frame.window().effort();
    }

    @Override
    public boolean isReviewer(String agentId) {
        AgentDefinition agent = agent(agentId);
        return agent != null && agent.isReviewer();
    }

    @Override
    public void reviewed(String authorId, String reviewerId, String report, boolean failed) {
        String reviewer = nameOf(reviewerId);
        String author = nameOf(authorId);
        // The card sits under the author's window; fixing clears it and queues a prompt naming the
        // reviewer with the chosen findings, one per line.
        card(authorId, new ReviewCard(reviewer, author, ReviewFindings.parse(report), failed,
                findings -> {
                    card(authorId, null);
                    hold(authorId, Messages.tr("screen.review.fix", reviewer, String.join("\n", findings)));
                },
                () -> card(authorId, null), () -> desktop.focusAgent(reviewerId)));
    }

    @Override
    public void runEnded(String leadId, TeamReport report) {
        ZoneId zone = ZoneId.systemDefault();
        // The report's file name comes from the system time zone and goes in the project root.
        Path file = store.paths().root().resolve(report.fileName(zone));
        try {
            Files.writeString(file, report.markdown(zone));
            // A write or open failure, including a platform without desktop support, is only
            // logged; the run has already ended.
            java.awt.Desktop.getDesktop().open(file.toFile());
        } catch (IOException | UnsupportedOperationException e) {
            log.warn("Could not write or open the team report {}", file, e);
        }
    }

    // ------------------------------------------------------------------ reviews

    /**
     * Sends a reviewer onto an agent's work: a reviewer window on a worktree of the author's
     * folder, on the best model another CLI offers, a team member of the author.
     */
    void review(String authorId) {
        AgentDefinition author = agent(authorId);
        List<ReviewChoice> choices = ReviewChoice.of(cliOf(authorId), teammateCatalogs(authorId));
        String why = noWorktrees(authorId);
        // A worktree reason is shown in preference to the generic message when both apply.
        if (author == null || choices.isEmpty() || why != null) {
            JOptionPane.showMessageDialog(desktop, why != null ? why : Messages.tr("screen.review.none"),
                    Messages.tr("screen.review.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The first of the review choices is taken, with no prompt to the user.
        ReviewChoice choice = choices.getFirst();
        // A name no agent wears yet: the second review of an author is its reviewer 2.
        String name = Messages.tr("screen.review.name", author.displayName());
        // Suffixes count up from 2 until the name is free: if the base name and "… 2" are both
        // taken, the reviewer becomes "… 3".
        for (int n = 2; agentNames().contains(name); n++) {
            name = Messages.tr("screen.review.name", author.displayName()) + " " + n;
        }
        TeamWorktrees.Worktree worktree;
        try {
            // Unlike a teammate, a reviewer needs its own worktree, so a creation failure stops
            // the review with a message.
            worktree = TeamWorktrees.create(folderOf(author), store.paths().root(), author.displayName(), name);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(desktop, e.getMessage(), Messages.tr("screen.review.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        AgentDefinition made = new AgentDefinition();
        made.setId(UUID.randomUUID().toString());
        made.setName(name);
        made.setWindowKind(ChatAgentWindowProvider.kindFor(choice.cli()));
        // The author becomes the reviewer's lead, which puts the reviewer in the author's team and
        // in the team list.
        made.setTeamLeadId(authorId);
        made.setReviewer(true);
        // The review's model and thinking make the reviewer's own command, as a teammate's plan does.
        AgentConnector connector = AgentConnector.of(choice.cli());
        List<String> launch = new ArrayList<>(List.of(choice.cli().defaultExecutable()));
        // Unlike a teammate's command, a reviewer's never gets access arguments; its access is
        // recorded as AUTO below.
        launch.addAll(connector.modelArguments(choice.model()));
        launch.addAll(choice.effort() == null ? List.of() : connector.effortArguments(choice.effort()));
        made.setCommand(String.join(" ", launch));
        made.setWorkingDirectory(worktree.workingDirectory().toString());
        made.setTeamWorktree(worktree.folder().toString());
        made.setTeamBranch(worktree.branch());
        made.setAccent(AgentAccents.next(store.project().getAgents().stream().map(AgentDefinition::getAccent).toList()));
        store.project().getAgents().add(made);
        store.markProjectDirty();
        store.flush();
        access.put(made.getId(), AccessMode.AUTO);
        AgentFrame frame = frame(authorId);
        // The review prompt names the author's current window title when a frame is open, and
        // carries the worktree's uncommitted state.
        hold(made.getId(), ReviewJob.prompt(author.displayName(), frame == null ? null : frame.window().title(),
                worktree.uncommitted()));
        // On a failed window every step is undone, the store is flushed, and the user is told
        // instead of an exception being thrown.
        if (desktop.openFrame(made) == null) {
            store.project().getAgents().remove(made);
            store.markProjectDirty();
            store.flush();
            held.remove(made.getId());
            access.remove(made.getId());
            TeamWorktrees.retire(worktree.folder(), worktree.branch());
            JOptionPane.showMessageDialog(desktop, Messages.tr("screen.team.no.window", made.getWindowKind()),
                    Messages.tr("screen.review.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        refresh();
    }

    // ------------------------------------------------------------------ the team list

    /** Puts the rows of every agent that is working, waiting or on a team onto the list. */
    void refresh() {
        List<TeamList.Row> rows = new ArrayList<>();
        for (AgentFrame frame : desktop.frames()) {
            AgentDefinition agent = frame.agent();
            AgentStatus status = frame.window().status();
            // An agent counts as on a team when it has a lead or leads anyone, reviewers included.
            boolean team = agent.getTeamLeadId() != null || !teamOf(agent.getId()).isEmpty();
            // Agents off any team appear only while working or waiting.
            if (!team && status.shown() != AgentStatus.WORKING && status != AgentStatus.WAITING) {
                continue;
            }
            Instant since = turnStarted.get(agent.getId());
            String lead = nameOf(agent.getTeamLeadId());
            // Each row carries a lead glyph or agent glyph, the "team of" text, the status label,
            // the elapsed time, the branch and, for a waiting window only, its open request.
            rows.add(new TeamList.Row(agent.getId(), agent.displayName(),
                    agent.isTeamLead() ? Glyphs.TEAM : Glyphs.AGENT,
                    lead == null ? "" : Messages.tr("screen.team.of", lead),
                    status.shown().label(),
                    since == null ? "" : elapsed(Duration.between(since, Instant.now())),
                    agent.getTeamBranch(), status == AgentStatus.WAITING ? waiting(agent.getId()) : null));
        }
        list.update(rows);
    }

    private static String elapsed(Duration took) {
        long seconds = took.toSeconds();
        // Under a minute shows seconds only, for example 59 → "59s"; otherwise minutes and
        // seconds, for example 125 → "2m 5s".
        return seconds < 60 ? seconds + "s" : seconds / 60 + "m " + seconds % 60 + "s";
    }

    /** The request a waiting window holds open: the last one its transcript shows. */
    private AgentEvent.PermissionRequest waiting(String agentId) {
        // Only the last WAITING_CHARS of the transcript are parsed, then scanned from the end, so
        // the newest request wins; none found gives null.
        List<AgentEvent> events = TranscriptEvents.events(store.transcripts().tail(agentId, WAITING_CHARS));
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i) instanceof AgentEvent.PermissionRequest request) {
                return request;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    /** Queues a prompt for a window and sends it as soon as the window is idle. */
    private void hold(String agentId, String text) {
        // Queues are made on first use, and texts for one agent go out in the order they were
        // added.
        held.computeIfAbsent(agentId, id -> new ArrayDeque<>()).add(text);
        // Delivery runs later on the event thread; a window that is not idle keeps the text until
        // statusChanged sees IDLE.
        SwingUtilities.invokeLater(() -> deliver(agentId));
    }

    private void deliver(String agentId) {
        Queue<String> waiting = held.get(agentId);
        AgentFrame frame = frame(agentId);
        // At most one prompt per call, and only while the window is IDLE.
        if (waiting != null && !waiting.isEmpty() && frame != null && frame.window().status() == AgentStatus.IDLE) {
            frame.window().prompt(waiting.poll());
        }
    }

    /** Puts a card below an agent's window, in place of the one there; null takes it off. */
    private void card(String agentId, JComponent card) {
        // An agent with no open frame is skipped, so its card is lost rather than queued.
        AgentFrame frame = frame(agentId);
        if (frame == null) {
            return;
        }
        // Resetting the content pane to the window's component removes any earlier card holder, so
        // a new card always replaces the old one.
        if (card == null) {
            frame.setContentPane(frame.window().component());
        } else {
            JPanel holder = new JPanel(new BorderLayout());
            holder.add(frame.window().component(), BorderLayout.CENTER);
            holder.add(card, BorderLayout.PAGE_END);
            frame.setContentPane(holder);
        }
        // Revalidate and repaint make the swapped content pane lay out and show at once.
        frame.revalidate();
        frame.repaint();
    }

    private Path folderOf(AgentDefinition agent) {
        Path root = store.paths().root();
        // Resolves the agent's working folder against the project root and the roots the project
        // allows.
        return AgentEnvironment.workingDirectory(agent, root, AgentWindowContext.allowedRoots(store.project(), root));
    }

    private AgentFrame frame(String agentId) {
        // The first open frame with that agent id, or null when none is open.
        return desktop.frames().stream().filter(frame -> frame.agentId().equals(agentId)).findFirst().orElse(null);
    }

    private AgentDefinition agent(String agentId) {
        // A null id gives null without a search; otherwise it is a linear scan over the project's
        // agents.
        return agentId == null ? null : store.project().getAgents().stream()
                .filter(each -> each.getId().equals(agentId)).findFirst().orElse(null);
    }
}
