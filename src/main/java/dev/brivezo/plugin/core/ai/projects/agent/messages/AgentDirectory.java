package dev.brivezo.plugin.core.ai.projects.agent.messages;

import dev.brivezo.plugin.core.ai.projects.agent.tasks.AgentTask;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.TaskBoard;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application-wide registry of open AI agent desktops, so agents of different projects
 * can send each other messages.
 *
 * <p>Desktops register and unregister themselves; sessions are bound to the agent they run
 * for, and messages between a pair of agents are counted until the user speaks to one of them.</p>
 */
public final class AgentDirectory
{

    /** How many messages may flow between one pair of agents without the user answering. */
    public static final int PAIR_LIMIT = 10;

    /**
     * The slice of an agent desktop that messaging (and the scheduler) needs: which agents it
     * holds, delivery to one of them, and the actions behind {@code ai_agents_*} and
     * {@code ai_schedule_*}.
     */
    public interface Desktop
    {

        /** The open project this desktop's agents belong to. */
        String projectId();

        /** Its name. */
        String projectName();

        /** The agents it holds right now, for {@code ai_agents_list}. */
        List<Member> members();

        /**
         * Puts a message into the agent's inbox. Returns how many messages are waiting.
         */
        int enqueue(String agentId, AgentMessage message);

        /**
         * Prompts one of this desktop's agents with text the user typed elsewhere. A desktop
         * that cannot do this rejects it, and the default does.
         */
        default void promptFromUser(String agentId, String text) {
            throw new IllegalStateException("agents of this project cannot be prompted from another window.");
        }

        /**
         * Searches the conversations of this desktop.
         *
         * @throws IOException if the messages cannot be read
         */
        History searchHistory(String query, int limit) throws IOException;

        /**
         * The `ai_agents_show` view of the conversation {@code conversationId} of this
         * desktop.
         */
        String showConversation(String conversationId, boolean focus);

        Schedules schedules();

        /** The project conversation id of an agent of this desktop. */
        String conversationOf(String agentId);

        // --------------------------------------------------------------------------------
        // Members' tasks (see tasks.AgentTask).
        // --------------------------------------------------------------------------------

        /** This desktop's task board, or null when there is none. */
        default TaskBoard tasks()
        {
            return null;
        }

        /**
         * Resolves the worker profile to run a task on for the supervising agent.
         *
         * @throws IllegalStateException when the agents of this desktop cannot run tasks
         */
        default String workerProfile(String supervisorAgentId, String nameOrId)
        {
            throw new IllegalStateException("agents of this project cannot run tasks.");
        }

        /** Starts one dispatched task as a member of this desktop, returning its id. */
        default String startWorker(AgentTask task)
        {
            throw new IllegalStateException("agents of this project cannot run tasks.");
        }

        /** The team lead of an agent, or null when it has none. */
        default String teamLeadOf(String agentId)
        {
            return null;
        }

        /** Whether the named agent was released by the lead; false by default. */
        default boolean released(String agentId, String name)
        {
            return false;
        }

        /** Stops the session of one of this desktop's agents; does nothing by default. */
        default void stopAgent(String agentId) { }
    }

    /** The operator-visible peers of one desktop, for {@code ai_agents_list}. */
    public static final class Member
    {
        private final String           agentId;
        private final String           name;
        private final String           kind;
        private final String           status;
        private final boolean          canAnswer;
        private final boolean          canSend;
        private final int              queued;
        private final Double           costUsd;

        public Member(final String agentId, final String name, final String kind, final String status,
                      final boolean canAnswer, final boolean canSend, final int queued)
        {
            this(agentId, name, kind, status, canAnswer, canSend, queued, null);
        }

        public Member(final String agentId, final String name, final String kind, final String status,
                      final boolean canAnswer, final boolean canSend, final int queued, final Double costUsd)
        {
            this.agentId   = agentId;
            this.name      = name;
            this.kind      = kind;
            this.status    = status;
            this.canAnswer = canAnswer;
            this.canSend   = canSend;
            this.queued    = queued;
            this.costUsd   = costUsd;
        }

        public String agentId()                { return agentId; }
        public String name()                   { return name; }
        public String kind()                   { return kind; }
        public String status()                 { return status; }
        public boolean receives()              { return canAnswer; }
        public boolean sends()                 { return canSend; }
        public int waiting()                   { return queued; }
        /** The cost so far, or null when unknown. */
        public Double costUsd()                { return costUsd; }
    }

    /** The result of searching the conversations of one desktop. */
    public static final class History
    {
        private final List<Conversation> conversations;
        private final List<String>       problems;

        public History(final List<Conversation> conversations, final List<String> problems)
        {
            this.conversations = List.copyOf(conversations);
            this.problems = List.copyOf(problems);
        }

        public List<Conversation> conversations() { return conversations; }
        public List<String>       problems()      { return problems; }
    }

    /** A searchable transcript and the identifiers needed to bring it back to the operator. */
    public static final class Conversation
    {
        private final String               id;
        private final String               title;
        private final String               agentName;
        private final String               model;
        private final Instant              startedAt;
        private final Instant              lastActiveAt;
        private final int                  prompts;
        private final int                  matches;
        private final String               snippet;
        private final String               heldBy;

        public Conversation(final String id, final String title,
                            final String agentName, final String model, final Instant startedAt, final Instant lastActiveAt, final int prompts, final int matches, final String snippet, final String heldBy)
        {
            this.id           = id;
            this.title        = title;
            this.agentName    = agentName;
            this.model        = model;
            this.startedAt    = startedAt;
            this.lastActiveAt = lastActiveAt;
            this.prompts      = prompts;
            this.matches      = matches;
            this.snippet      = snippet;
            this.heldBy       = heldBy;
        }
        public String id()         { return id; }
        public String title()      { return title; }
        public String agentName()  { return agentName; }
        public String model()      { return model; }
        public Instant startedAt() { return startedAt; }
        public Instant lastActiveAt() { return lastActiveAt; }
        public int prompts()       { return prompts; }
        public int matches()       { return matches; }
        public String snippet()    { return snippet; }
        public String heldBy()     { return heldBy; }
    }

    /** The desktop and agent a session is bound to. */
    public static final class Seat
    {
        private final Desktop                desktop;
        private final String                           agentId;

        Seat(final Desktop desktop, final String agentId)
        {
            this.desktop = desktop;
            this.agentId = agentId;
        }

        public Desktop desktop() { return desktop; }
        public String agentId()                              { return agentId; }
    }

    private static final List<Desktop> DESKTOPS = new CopyOnWriteArrayList<>();
    private static final Map<String, Seat>  SEATS    = new ConcurrentHashMap<>();
    /** Agent-to-agent messages per pair; kept in memory only. */
    private static final Map<String, Integer>                         PAIRS    = new ConcurrentHashMap<>();

    private AgentDirectory()
    {
    }

    public static void register(final Desktop desktop)
    {
        if (!DESKTOPS.contains(desktop))
        {
            DESKTOPS.add(desktop);
        }
    }

    public static void unregister(final Desktop desktop)
    {
        DESKTOPS.remove(desktop);
        SEATS.values().removeIf(seat -> seat.desktop == desktop);
    }

    /** A snapshot of the registered desktops. */
    public static List<Desktop> desktops()
    {
        return new ArrayList<>(DESKTOPS);
    }

    /** Binds the agent behind {@code sessionId} to its desktop. */
    public static void bind(final String sessionId, final Desktop desktop, final String agentId)
    {
        SEATS.put(sessionId, new Seat(desktop, agentId));
    }

    /** Removes the binding made by {@link #bind}. */
    public static void unbind(final String sessionId)
    {
        if (sessionId != null)
        {
            SEATS.remove(sessionId);
        }
    }

    /** The binding of the agent behind {@code sessionId}, or null when there is none. */
    public static Seat seat(final String sessionId)
    {
        return sessionId == null ? null : SEATS.get(sessionId);
    }

    /**
     * Counts one agent-to-agent message between two agents.
     *
     * @return false when the pair has been exchanged {@link #PAIR_LIMIT} times already
     */
    public static synchronized boolean allow(final String fromConversationId, final String toConversationId)
    {
        final String key = pair(fromConversationId, toConversationId);
        int sent = PAIRS.getOrDefault(key, 0);
        if (sent >= PAIR_LIMIT)
        {
            return false;
        }
        PAIRS.put(key, sent + 1);
        return true;
    }

    /** Clears the counters of every pair the agent is part of, since the user talked to it. */
    public static synchronized void userSpoke(final String conversationId)
    {
        PAIRS.keySet().removeIf(key -> key.startsWith(conversationId + "|")
                                    || key.endsWith("|" + conversationId));
    }

    private static String pair(final String a, final String b)
    {
        return a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
    }

    /** Forgets all desktops, bindings and counters. */
    public static synchronized void reset()
    {
        DESKTOPS.clear();
        SEATS.clear();
        PAIRS.clear();
    }
}
