package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.DefaultBrivezoPluginCallback;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindow;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.agent.CommanderTools;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentActions;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentMessage;
import dev.brivezo.plugin.core.ai.projects.agent.messages.ChatMail;
import dev.brivezo.plugin.core.ai.projects.agent.messages.Envelope;
import dev.brivezo.plugin.core.ai.projects.agent.messages.Inbox;
import dev.brivezo.plugin.core.ai.projects.agent.messages.ScheduledTask;
import dev.brivezo.plugin.core.ai.projects.agent.messages.Schedules;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.AgentTask;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.TaskBoard;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.TaskBriefing;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.TaskRouter;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.profile.ProfilePlaces;
import dev.brivezo.plugin.core.ai.projects.profile.ProfileRef;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.runtime.SessionRecord;
import dev.brivezo.plugin.core.ai.projects.search.SearchHits;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Timer;

import lombok.extern.slf4j.Slf4j;

/**
 * The project desktop as the agents' messaging, scheduling and tasks see it: the
 * {@link AgentDirectory.Desktop} of one open project. It keeps each agent's inbox and hands the
 * next message over when the agent is idle, fires the scheduled prompts while the project is
 * open, opens the task workers' windows, and asks the host for each agent's Commander tools.
 */
@Slf4j
final class DesktopAgents implements AgentDirectory.Desktop {

    /** How often due scheduled prompts are looked for; cron's finest step is a minute. */
    private static final int SCHEDULE_CHECK_MS = 10_000;

    private final ProjectDesktop desktop;
    private final ProjectStore store;
    private final BrivezoEventBus bus;
    private final ProfilePlaces profiles;
    private final Schedules schedules;
    private final TaskBoard board;
    private final TaskRouter router;
    private final Map<String, Inbox> inboxes = new ConcurrentHashMap<>();
    /** A worker's first prompt, given once its agent has started. */
    private final Map<String, String> firstPrompts = new ConcurrentHashMap<>();
    /** What an agent is told with its next prompt: its /nu_chat lines that came to nothing. */
    private final Map<String, String> mailNotes = new ConcurrentHashMap<>();
    /** The Commander tools session of each agent that opened one. */
    private final Map<String, String> toolSessions = new ConcurrentHashMap<>();
    private final Timer scheduler = new Timer(SCHEDULE_CHECK_MS, event -> fireDue());

    DesktopAgents(ProjectDesktop desktop, ProjectStore store, BrivezoEventBus bus, ProfilePlaces profiles) {
        this.desktop = desktop;
        this.store = store;
        this.bus = bus;
        this.profiles = profiles;
        this.schedules = Schedules.open(store.paths().directory().resolve("schedules.json"), ZoneId.systemDefault());
        // Opening the board marks what was running when the project closed as interrupted.
        this.board = TaskBoard.open(store.paths().directory().resolve("tasks.json"), Instant.now());
        this.router = new TaskRouter(this, Clock.systemUTC());
        board.onChange(task -> desktop.tasksChanged());
    }

    /** The project opened: its agents can be reached and its prompts fire. */
    void open() {
        AgentDirectory.register(this);
        scheduler.start();
    }

    void close() {
        scheduler.stop();
        toolSessions.values().forEach(AgentDirectory::unbind);
        AgentDirectory.unregister(this);
    }

    // ------------------------------------------------------------------ AgentDirectory.Desktop

    @Override
    public String projectId() {
        return store.project().getId();
    }

    @Override
    public String projectName() {
        return store.project().displayName();
    }

    @Override
    public List<AgentDirectory.Member> members() {
        List<AgentDirectory.Member> members = new ArrayList<>();
        for (AgentDefinition agent : store.project().getAgents()) {
            AgentWindow window = desktop.window(agent.getId());
            AgentStatus status = window == null ? AgentStatus.STOPPED : window.status();
            boolean chat = agent.getWindowKind() != null && agent.getWindowKind().startsWith("chat.");
            members.add(new AgentDirectory.Member(agent.getId(), agent.displayName(), agent.getWindowKind(),
                    status.name().toLowerCase(java.util.Locale.ROOT), chat, chat, inbox(agent.getId()).size(),
                    store.session(agent.getId()).getCostUsd()));
        }
        return members;
    }

    @Override
    public int enqueue(String agentId, AgentMessage message) {
        Inbox inbox = inbox(agentId);
        // Counted before the delivery below, which may hand this very message over at once.
        int ahead = inbox.size();
        inbox.add(message);
        ProjectDesktop.onEventThread(() -> deliver(agentId, true));
        return ahead;
    }

    @Override
    public void promptFromUser(String agentId, String text) {
        AgentWindow window = desktop.window(agentId);
        if (window == null) {
            throw new IllegalStateException("its window is closed.");
        }
        window.prompt(text);
    }

    @Override
    public AgentDirectory.History searchHistory(String query, int limit) throws IOException {
        List<ConversationEntry> entries = List.copyOf(store.history().getConversations());
        store.search().catchUp(entries);
        SearchHits hits = store.search().search(query, entries, ZoneId.systemDefault(), LocalDate.now());
        List<AgentDirectory.Conversation> found = new ArrayList<>();
        for (SearchHits.Conversation hit : hits.conversations()) {
            if (found.size() == limit) {
                break;
            }
            ConversationEntry entry = store.history().entry(hit.conversationId()).orElse(null);
            if (entry == null) {
                continue;
            }
            found.add(new AgentDirectory.Conversation(entry.getId(), entry.getTitle(), entry.getAgentName(),
                    entry.getModel(), entry.getStartedAt(), entry.getLastActiveAt(), entry.getPrompts(),
                    hit.count(), hit.best() == null ? "" : hit.best().text(), heldBy(entry.getId())));
        }
        return new AgentDirectory.History(found, hits.problems());
    }

    /** The agent whose window holds this conversation now, or null. */
    private String heldBy(String conversationId) {
        return store.project().getAgents().stream()
                .filter(agent -> conversationId.equals(conversationOf(agent.getId())))
                .map(AgentDefinition::getId).findFirst().orElse(null);
    }

    @Override
    public String showConversation(String conversationId, boolean focus) {
        String agentId = heldBy(conversationId);
        if (agentId == null) {
            // A conversation no window holds opens in the agent that had it.
            agentId = store.history().entry(conversationId).map(ConversationEntry::getAgentId)
                    .filter(id -> desktop.agent(id) != null).orElse(null);
        }
        if (agentId != null && focus) {
            desktop.focusAgent(agentId);
        }
        return agentId;
    }

    @Override
    public Schedules schedules() {
        return schedules;
    }

    @Override
    public String conversationOf(String agentId) {
        SessionRecord record = store.session(agentId);
        return record.getHistoryId() != null ? record.getHistoryId() : record.getConversationId();
    }

    @Override
    public TaskBoard tasks() {
        return board;
    }

    @Override
    public String workerProfile(String supervisorAgentId, String nameOrId) {
        if (nameOrId == null || nameOrId.isBlank()) {
            AgentDefinition supervisor = desktop.agent(supervisorAgentId);
            return supervisor == null ? null : supervisor.getProfileId();
        }
        return profiles.list().stream()
                .filter(each -> nameOrId.equalsIgnoreCase(each.profile().displayName())
                        || nameOrId.equals(each.ref().toString()) || nameOrId.equals(each.profile().getId()))
                .map(each -> each.ref().toString()).findFirst()
                .orElseThrow(() -> new IllegalStateException("there is no profile called \"" + nameOrId + "\"."));
    }

    /** The worker is a new agent of the project, in the supervisor's kind and folder. */
    @Override
    public String startWorker(AgentTask task) {
        AgentDefinition supervisor = desktop.agent(task.getSupervisorAgentId());
        if (supervisor == null) {
            throw new IllegalStateException("the supervising agent is not in the project.");
        }
        AgentDefinition worker = new AgentDefinition();
        worker.setId(UUID.randomUUID().toString());
        worker.setName(workerName(task));
        worker.setWindowKind(supervisor.getWindowKind());
        worker.setWorkingDirectory(supervisor.getWorkingDirectory());
        worker.setCommand(supervisor.getCommand());
        worker.setProfileId(task.getWorkerProfileId());
        worker.setTaskId(task.getId());
        worker.setTaskName(task.getName());
        board.workerOpened(task, worker.getId(), worker.getName());
        firstPrompts.put(worker.getId(), TaskBriefing.workerPrompt(task, TaskBriefing.DEFAULT_PROGRESS_SECONDS));
        desktop.addAgent(worker);
        return worker.getId();
    }

    /** "Worker of <task>", numbered when the project already has one by that name. */
    private String workerName(AgentTask task) {
        String name = "Worker of " + task.getName();
        String unique = name;
        for (int n = 2; desktop.nameTaken(unique, null); n++) {
            unique = name + " " + n;
        }
        return unique;
    }

    @Override
    public void stopAgent(String agentId) {
        ProjectDesktop.onEventThread(() -> {
            AgentWindow window = desktop.window(agentId);
            if (window != null) {
                window.stop();
            }
        });
    }

    // ------------------------------------------------------------------ the windows' callbacks

    void statusChanged(String agentId, AgentStatus status) {
        router.statusChanged(agentId, status);
        if (status == AgentStatus.IDLE) {
            deliver(agentId, false);
        }
    }

    /** A finished reply's /nu_chat lines are sent; what came to nothing is told with the next prompt. */
    void turnEnded(String agentId, AgentWindowHost.TurnEnd end) {
        router.turnEnded(agentId, end);
        if (end.reply() == null) {
            return;
        }
        StringBuilder notes = new StringBuilder();
        for (ChatMail.Letter letter : ChatMail.in(end.reply())) {
            try {
                AgentActions.sendInProject(agentId, letter.to() == null ? "" : letter.to(), letter.text());
            } catch (AgentActions.Refusal refusal) {
                notes.append("[").append(letter.line()).append("] ").append(refusal.getMessage()).append('\n');
            }
        }
        if (!notes.isEmpty()) {
            mailNotes.merge(agentId, notes.toString(), String::concat);
        }
    }

    String promptNotes(String agentId) {
        String mail = mailNotes.remove(agentId);
        return router.promptNotes(agentId) + (mail == null ? "" : mail);
    }

    void windowClosed(String agentId) {
        router.windowClosed(agentId);
    }

    void sessionUpdated(String agentId) {
        router.costChanged(agentId, store.session(agentId).getCostUsd());
    }

    /** Another agent of the project takes {@code task} over as a worker of {@code agentId}. */
    boolean delegate(String agentId, String title, String task) {
        AgentDefinition supervisor = desktop.agent(agentId);
        if (supervisor == null) {
            return false;
        }
        AgentTask made = AgentTask.of(title, task, agentId, supervisor.displayName(), Instant.now());
        made.setWorkerProfileId(supervisor.getProfileId());
        board.add(made);
        startWorker(made);
        return true;
    }

    // ------------------------------------------------------------------ Commander tools

    /** Asks the host for the agent's endpoint and binds its session to this desktop. */
    CommanderTools.Endpoint openCommanderTools(String agentId, String label, String mode) {
        Map<String, Object> answer = ask("commander.tools.open", Map.of("agentId", agentId, "label", label, "mode", mode));
        String sessionId = String.valueOf(answer.get("sessionId"));
        toolSessions.put(agentId, sessionId);
        AgentDirectory.bind(sessionId, this, agentId);
        return new CommanderTools.Endpoint(String.valueOf(answer.get("url")), String.valueOf(answer.get("token")));
    }

    void closeCommanderTools(String agentId) {
        AgentDirectory.unbind(toolSessions.remove(agentId));
        bus.emit(DesktopAgents.class, "commander.tools.close", Map.of("agentId", agentId),
                new DefaultBrivezoPluginCallback());
    }

    void answerCommanderApproval(String approvalId, boolean approved) {
        bus.emit(DesktopAgents.class, "commander.tools.approval", Map.of("approvalId", approvalId, "approved", approved),
                new DefaultBrivezoPluginCallback());
    }

    /** The host's answer to a request; no answer means the host serves no tools. */
    private Map<String, Object> ask(String type, Map<String, Object> request) {
        @SuppressWarnings("unchecked")
        Map<String, Object>[] answer = new Map[1];
        String[] failure = new String[1];
        bus.emit(DesktopAgents.class, type, request, new DefaultBrivezoPluginCallback() {
            @Override public void onResult(Map<String, Object> result) { answer[0] = result; }
            @Override public void onError(String description, Exception ex) { failure[0] = description; }
        });
        if (answer[0] == null) {
            throw new IllegalStateException(failure[0] != null ? failure[0]
                    : "Brivezo Commander tools are not available here.");
        }
        return answer[0];
    }

    // ------------------------------------------------------------------ delivery and schedules

    private Inbox inbox(String agentId) {
        return inboxes.computeIfAbsent(agentId,
                id -> Inbox.open(store.paths().directory().resolve("inboxes").resolve(id)));
    }

    /**
     * Gives an idle agent its worker briefing or its next message as a prompt. A message for a
     * stopped agent starts it when {@code wake}; the prompt follows once it is idle.
     */
    private void deliver(String agentId, boolean wake) {
        AgentWindow window = desktop.window(agentId);
        if (window == null || window.status() != AgentStatus.IDLE) {
            if (wake && window != null && !window.status().isLive()) {
                window.start();
            }
            return;
        }
        String first = firstPrompts.remove(agentId);
        if (first != null) {
            window.prompt(first);
            return;
        }
        AgentMessage next = inbox(agentId).poll();
        if (next != null) {
            window.prompt(Envelope.wrap(next));
        }
    }

    /** Due prompts become messages to their agents; each task then moves to its next run. */
    private void fireDue() {
        Instant now = Instant.now();
        for (ScheduledTask task : schedules.due(now)) {
            boolean ran = run(task);
            schedules.advance(task, now, ran);
        }
    }

    /** Queues the task's prompt for its agent; false when the agent is gone. */
    private boolean run(ScheduledTask task) {
        if (desktop.agent(task.getAgentId()) == null) {
            return false;
        }
        enqueue(task.getAgentId(), task.message(task.getNextRunAt(), true));
        return true;
    }

    /** The scheduled tasks dialog's actions on this project's schedules. */
    ScheduledTasksDialog.Actions scheduleActions() {
        return new ScheduledTasksDialog.Actions() {
            @Override public List<ScheduledTask> tasks() { return schedules.list(); }

            @Override
            public String runNow(String id) {
                ScheduledTask task = schedules.find(id).orElse(null);
                if (task == null) {
                    return "it was cancelled.";
                }
                if (!run(task)) {
                    return "its agent is no longer in the project.";
                }
                schedules.advance(task, Instant.now(), true);
                return null;
            }

            @Override public void cancel(String id) { schedules.remove(id); }
        };
    }
}
