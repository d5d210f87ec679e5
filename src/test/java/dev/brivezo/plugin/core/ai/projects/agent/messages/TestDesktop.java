package dev.brivezo.plugin.core.ai.projects.agent.messages;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.DefaultBrivezoPluginCallback;
import dev.brivezo.plugin.core.ai.projects.AiProjectsPlugin;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.AgentTask;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.TaskBoard;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A project desktop for tests: its agents are plain members with a real {@link Inbox} each, its
 * schedules and task board real files under {@code folder}; a started worker is a new member.
 */
public class TestDesktop implements AgentDirectory.Desktop {

    final String name;
    final Path folder;
    final List<AgentDirectory.Member> members = new ArrayList<>();
    final Map<String, Inbox> inboxes = new HashMap<>();
    public final List<String> stopped = new ArrayList<>();
    public final List<AgentDirectory.Conversation> history = new ArrayList<>();
    private final Schedules schedules;
    private final TaskBoard tasks;

    public TestDesktop(String name, Path folder) {
        this.name = name;
        this.folder = folder;
        this.schedules = Schedules.open(folder.resolve("schedules.json"), ZoneId.systemDefault());
        this.tasks = TaskBoard.open(folder.resolve("tasks.json"), Instant.now());
        AgentDirectory.register(this);
    }

    /** A chat agent of this project, seated as the session {@code id}; the session id is returned for {@code _caller}. */
    public Map<String, Object> agent(String id, String agentName) {
        members.add(new AgentDirectory.Member(id, agentName, "chat.claude-code", "idle", true, true, 0));
        AgentDirectory.bind("session-" + id, this, id);
        return Map.of("sessionId", "session-" + id);
    }

    public Inbox inbox(String agentId) {
        return inboxes.computeIfAbsent(agentId, id -> Inbox.open(folder.resolve(id)));
    }

    @Override public String projectId() { return name.toLowerCase(); }
    @Override public String projectName() { return name; }
    @Override public List<AgentDirectory.Member> members() { return List.copyOf(members); }

    @Override
    public int enqueue(String agentId, AgentMessage message) {
        inbox(agentId).add(message);
        return inbox(agentId).size() - 1;
    }

    @Override
    public AgentDirectory.History searchHistory(String query, int limit) {
        return new AgentDirectory.History(history.stream().filter(c -> c.title().contains(query)).limit(limit).toList(),
                List.of());
    }

    @Override
    public String showConversation(String conversationId, boolean focus) {
        return history.stream().filter(c -> c.id().equals(conversationId)).map(AgentDirectory.Conversation::heldBy)
                .findFirst().orElse(null);
    }

    @Override public Schedules schedules() { return schedules; }
    @Override public String conversationOf(String agentId) { return "conversation-" + agentId; }
    @Override public TaskBoard tasks() { return tasks; }
    @Override public String workerProfile(String supervisorAgentId, String nameOrId) { return "worker"; }

    @Override
    public String startWorker(AgentTask task) {
        String id = "worker-" + (members.size() + 1);
        agent(id, "Worker " + task.getName());
        tasks.workerOpened(task, id, "Worker " + task.getName());
        return id;
    }

    @Override public void stopAgent(String agentId) { stopped.add(agentId); }

    /** Runs an action through the plug-in, as the host relays a tool call, and gives what it answered: its result, or {@code error} with its refusal. */
    public static Map<String, Object> run(String id, Map<String, Object> args, boolean userSaysYes) {
        Map<String, Object> answer = new HashMap<>();
        var callback = new DefaultBrivezoPluginCallback() {
            @Override public void onResult(Map<String, Object> result) { answer.putAll(result); }
            @Override public void onError(String description, Exception ex) { answer.put("error", description); }
            @Override public boolean confirm(String title, String message, java.awt.Component owner) {
                answer.put("asked", message);
                return userSaysYes;
            }
        };
        // The plug-in names the caller from the session the tool call came from.
        Object caller = args.get(AgentActions.CALLER);
        plugin().run(id, args, caller == null ? null : (String) ((Map<?, ?>) caller).get("sessionId"), callback);
        return answer;
    }

    private static AiProjectsPlugin plugin;

    /** The plug-in as the host made it, which relays every action. */
    public static synchronized AiProjectsPlugin plugin() {
        if (plugin == null) {
            plugin = new AiProjectsPlugin(new BrivezoSettings(), new BrivezoEventBus());
        }
        return plugin;
    }
}
