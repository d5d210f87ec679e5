/*
 * Carries out the agent and conversation actions that the plugin relays by id: `run` sends each
 * action to a handler, which returns a result map or throws `Refusal`, and `run` reports either to
 * the callback. Handlers find projects, agents and seats through `AgentDirectory` and read or
 * change desktop state only through `onEventThread`, which blocks the calling thread until the
 * Swing event thread has run the work. The caller is found from the session id in the `_caller`
 * argument and may be absent; sending and cron creation or deletion need one. Anything aimed at
 * another project waits for `cb.confirm` before it changes anything. `sendInProject` and
 * `promptInProject` apply the same rules for chat commands and throw `Refusal` to their own
 * callers.
 */
package dev.brivezo.plugin.core.ai.projects.agent.messages;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory.Conversation;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory.Desktop;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory.History;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory.Member;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory.Seat;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.AgentTask;
import dev.brivezo.plugin.core.ai.projects.agent.tasks.TaskBoard;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * The programmatic entry for the {@code ai.agents.*} and
 * {@code ai.conversations.*} actions.
 *
 * <p>Routing is by id: the plugin relays the id, the arguments, and
 * one extra argument, {@link #CALLER} — who asked, taken from the session it
 * is being asked from.</p>
 */
@Slf4j
public final class AgentActions {

    /**
     * The switch in run compares against these ids, and handles admits only what IDS holds, so a
     * new action needs a constant, an IDS entry and a switch case.
     */
    public static final String LIST = "ai.agents.list";
    public static final String SEND = "ai.agents.send";

    /** Look in the open projects' conversation histories. */
    public static final String SEARCH = "ai.conversations.search";

    /** Bring a history conversation into an agent's window. */
    public static final String OPEN = "ai.conversations.open";

    /** Set / list / cancel prompts to be sent on a schedule. */
    public static final String CRON_CREATE = "ai.agents.cron.create";
    /**
     * The cron actions take a five-field expression in local time, which CronSchedule.parse checks
     * before anything is stored.
     */
    public static final String CRON_LIST = "ai.agents.cron.list";
    public static final String CRON_DELETE = "ai.agents.cron.delete";

    /**
     * Set.of builds an unmodifiable set and fails at class initialisation if two constants ever
     * share a value.
     */
    public static final Set<String> IDS = Set.of(
            LIST, SEND, SEARCH, OPEN, CRON_CREATE, CRON_LIST, CRON_DELETE);

    /** The argument the plugin adds, naming who asked. */
    public static final String CALLER = "_caller";

    /** Longest message or scheduled prompt accepted. */
    public static final int MAX_TEXT = 65_536;

    /** Hits shown when 'limit' is absent. */
    public static final int DEFAULT_LIMIT = 10;

    /** The largest 'limit' accepted. */
    public static final int MAX_LIMIT = 50;

    /**
     * No instances are made; every entry point is static.
     */
    private AgentActions() {
        // static surface only
    }

    public static boolean handles(String actionType) {
        // The null test must come first, because contains(null) on a Set.of set throws
        // NullPointerException instead of returning false.
        return actionType != null && IDS.contains(actionType);
    }

    // =====================================================================
    //  Entry — plugin invoke thread
    // =====================================================================

    /**
     * Run one action for the plugin and report its result or refusal to
     * {@code cb}; the GUI is reached only on the event thread (see {@link #onEventThread}).
     */
    public static void run(String id, Map<String, Object> args, BrivezoPluginCallback cb) {
        // A missing argument map becomes an empty one so handlers can call get without null
        // checks; the handlers only read it.
        Map<String, Object> a = args == null ? Map.of() : args;
        try {
            // A null id makes the string switch throw NullPointerException, which the
            // RuntimeException branch reports as "null failed: ...".
            Map<String, Object> result = switch (id) {
                case LIST -> list(a);
                case SEND -> send(a, cb);
                case SEARCH -> search(a);
                case OPEN -> open(a);
                case CRON_CREATE -> cronCreate(a, cb);
                case CRON_LIST -> cronList(a);
                case CRON_DELETE -> cronDelete(a, cb);
                // An unknown id is a refusal, so it reaches the callback as plain text and is not
                // logged as a failure.
                default -> throw new Refusal("Unknown action '" + id + "'.");
            };
            // onComplete follows only a delivered result; the error paths call onError alone.
            cb.onResult(result);
            cb.onComplete();
        } catch (Refusal refusal) {
            // Refusal extends RuntimeException, so it is caught first and its message goes out
            // word for word with no log entry.
            cb.onError(refusal.getMessage(), refusal);
        } catch (RuntimeException e) {
            // Any other runtime failure is logged with its stack and reported prefixed by the
            // action id.
            log.warn("Action {} failed: {}", id, e.toString(), e);
            cb.onError(id + " failed: " + e.getMessage(), e);
        }
    }

    // =====================================================================
    //  ai.agents.list
    // =====================================================================

    private static Map<String, Object> list(Map<String, Object> args) {
        // The caller may be null here, since listing needs no seat; the "you" and "yours" flags
        // are then all false.
        Seat caller = caller(args);
        String wantedProject = text(args, "project");

        List<Map<String, Object>> projects = new ArrayList<>();
        for (Desktop desktop : AgentDirectory.desktops()) {
            // A filter matches the exact project id or the project name regardless of case.
            if (wantedProject != null && !matches(desktop, wantedProject)) continue;

            List<Map<String, Object>> agents = new ArrayList<>();
            // Each desktop's members are read in a separate event-thread call, so the lists are
            // not taken at one single moment.
            for (Member m : onEventThread(desktop::members)) {
                Map<String, Object> agent = new LinkedHashMap<>();
                agent.put("id", m.agentId());
                agent.put("name", m.name());
                agent.put("kind", m.kind());
                agent.put("status", m.status());
                agent.put("receivesMessages", m.receives());
                agent.put("sendsMessages", m.sends());
                agent.put("waiting", m.waiting());
                // Desktops are compared by identity, so "you" holds only when the caller's seat
                // points at this very desktop object.
                agent.put("you", caller != null && caller.desktop() == desktop
                        && caller.agentId().equals(m.agentId()));
                agents.add(agent);
            }

            Map<String, Object> project = new LinkedHashMap<>();
            project.put("id", desktop.projectId());
            project.put("name", desktop.projectName());
            project.put("yours", caller != null && caller.desktop() == desktop);
            project.put("agents", agents);
            projects.add(project);
        }

        // The refusal comes only when a filter was given and nothing matched; with no filter and
        // no open project the result is an empty list.
        if (wantedProject != null && projects.isEmpty()) {
            throw new Refusal("No open project is called or has the id '" + wantedProject
                    + "'. Call ai.agents.list without 'project' to see the open projects.");
        }
        // Map.of makes the outer result unmodifiable; the inner lists stay ordinary lists.
        return Map.of("projects", projects);
    }

    // =====================================================================
    //  ai.agents.send
    // =====================================================================

    private static Map<String, Object> send(Map<String, Object> args, BrivezoPluginCallback cb) {
        Seat caller = caller(args);
        // Sending needs a seat, because the sender, the budget and the self-check all come from
        // it.
        if (caller == null) {
            throw new Refusal("ai.agents.send can only be used by an agent running"
                    + " in an AI project, with Brivezo Commander tools on in its profile.");
        }

        String to = text(args, "to");
        // Unlike 'to', which text() strips, the message body is kept exactly as given, leading and
        // trailing spaces included.
        String text = args.get("text") instanceof String s ? s : null;
        if (to == null) {
            throw new Refusal("Say who to send to in 'to': an agent id or name from ai.agents.list.");
        }
        if (text == null || text.isBlank()) {
            throw new Refusal("'text' is empty: there is nothing to send.");
        }
        // Length counts UTF-16 chars, so 65,536 passes and 65,537 is refused, whatever the byte
        // size.
        if (text.length() > MAX_TEXT) {
            throw new Refusal("'text' is " + text.length() + " characters; the most a message"
                    + " may have is " + MAX_TEXT + ". Put the long part in a file and send its path.");
        }

        // member reads the desktop's current list again, so a seat whose agent is no longer listed
        // yields null here.
        Member sender = member(caller.desktop(), caller.agentId());
        if (sender == null) {
            throw new Refusal("You cannot send messages: incognito agents cannot, and neither"
                    + " can one whose window has closed.");
        }
        // resolve either returns a seat or throws a Refusal naming the failure, so target is never
        // null.
        Seat target = resolve(caller, to);
        // The self test needs both the same desktop object and the same id; an equal id in another
        // project is not "you".
        if (target.desktop() == caller.desktop() && target.agentId().equals(caller.agentId())) {
            throw new Refusal("That is you. Send to another agent; ai.agents.list lists them.");
        }

        Member receiver = member(target.desktop(), target.agentId());
        // Because the member list is read again, the receiver can be null if it left after resolve
        // found it.
        if (receiver == null || !receiver.receives()) {
            throw new Refusal("Agent '" + (receiver == null ? to : receiver.name())
                    + "' cannot be sent messages: only chat agents can (not terminal or incognito ones).");
        }

        boolean otherProject = target.desktop() != caller.desktop();
        if (otherProject) {
            // The user is asked before anything is queued, and only when the target desktop
            // differs from the caller's.
            boolean allowed = cb.confirm(
                    Messages.tr("messages.confirm.send.title", sender.name()),
                    Messages.tr("messages.confirm.send.message", sender.name(),
                            caller.desktop().projectName(), receiver.name(),
                            target.desktop().projectName(), text),
                    null);
            if (!allowed) {
                throw new Refusal("The user did not allow a message to another project; nothing was sent.");
            }
        }

        // queue may still refuse, on the exchange budget or when the receiver's queue rejects the
        // message.
        Queued queued = queue(caller, sender, target, receiver, text);
        int ahead = queued.ahead();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("messageId", queued.message().getId());
        Map<String, Object> toAgent = new LinkedHashMap<>();
        toAgent.put("id", receiver.agentId());
        toAgent.put("name", receiver.name());
        toAgent.put("project", target.desktop().projectName());
        result.put("to", toAgent);
        result.put("waitingAhead", ahead);
        // With ahead 0 the note reads "Queued. Bob is given it as its next prompt. ..."; with 1 it
        // adds ", after 1 other message", and with 3 it adds ", after 3 other messages".
        result.put("note", "Queued. " + receiver.name() + " is given it as its next prompt"
                + (ahead == 0 ? "" : ", after " + ahead + " other message" + (ahead == 1 ? "" : "s"))
                + (receiver.sends() ? ". If it answers, the answer reaches you as a message;"
                        + " do not wait for it." : ". It has no Commander tools, so it cannot answer you."));
        return result;
    }

    /** What queueing a message produced, for the caller to describe to whoever asked. */
    private record Queued(AgentMessage message, int ahead) {}

    /**
     * Queue {@code text} from {@code sender} to {@code receiver}, within the
     * pair's exchange budget unless an open task or a team link joins them.
     * Shared by the tool and {@code /nu_chat}, so it throws the refusal rather
     * than deciding what to tell anyone.
     */
    private static Queued queue(Seat caller, Member sender, Seat target,
                                Member receiver, String text) {
        // Tasks and team links are only looked up within one project, so a cross-project message
        // always goes through the budget check.
        boolean sameProject = target.desktop() == caller.desktop();
        // The board is fetched on the event thread and then searched in a second event-thread
        // call.
        TaskBoard tasks = sameProject ? onEventThread(caller.desktop()::tasks) : null;
        AgentTask task = tasks == null ? null : onEventThread(
                () -> taskBetween(tasks, caller.agentId(), target.agentId()));

        // A task or a team link between the two lets the message past the exchange budget.
        boolean team = sameProject && onEventThread(() -> caller.agentId()
                .equals(caller.desktop().teamLeadOf(target.agentId()))
                || target.agentId().equals(caller.desktop().teamLeadOf(caller.agentId())));

        // The && short-circuits, so AgentDirectory.allow is not called at all when a task or team
        // link joins the pair.
        if (task == null && !team && !AgentDirectory.allow(caller.agentId(), target.agentId())) {
            throw new Refusal("You and " + receiver.name() + " have exchanged "
                    + "10 messages without the user saying anything"
                    + " to either of you, so no more are sent between you until the user does."
                    + " If you need more, ask the user.");
        }

        // receiver.sends() goes into the message, matching the note's promise about whether an
        // answer can come back.
        AgentMessage message = AgentMessage.of(caller.agentId(), sender.name(),
                caller.desktop().projectName(), receiver.sends(), text);
        // Only same-project messages are marked to be answered in chat.
        message.setAnswerInChat(sameProject);
        message.setFromCostUsd(sender.costUsd());

        int ahead;
        try {
            // enqueue returns how many messages wait ahead of this one; an IllegalStateException
            // from it becomes a Refusal with its text.
            ahead = onEventThread(() -> target.desktop().enqueue(target.agentId(), message));
        } catch (IllegalStateException e) {
            throw new Refusal("Could not send to " + receiver.name() + ": " + e.getMessage());
        }

        // A supervisor's message to its worker answers the worker's open task.
        if (task != null && caller.agentId().equals(task.getSupervisorAgentId())) {
            onEventThread(() -> { tasks.answered(task); return null; });
        }
        return new Queued(message, ahead);
    }

    /**
     * Queue an agent-to-agent message from a chat command, under the same rules
     * as the tool: both agents in this project and not incognito, the receiver
     * a chat agent, and an agent on a team messaging only its lead.
     * <p>@param fromAgentId the commanding agent; everyone else is found by name
     * in its own project.
     * <p>@return the receiver's display name, to confirm the message was queued.
     * <p>@throws Refusal with an explanation in it for anything that may not be done.
     */
    public static String sendInProject(String fromAgentId, String to, String text) {
        // The sending project is the first open desktop whose member list holds fromAgentId.
        Desktop desktop = AgentDirectory.desktops().stream()
                .filter(d -> member(d, fromAgentId) != null).findFirst().orElse(null);
        if (desktop == null) {
            throw new Refusal("Only an agent of an open AI project can send messages;"
                    + " incognito ones cannot.");
        }
        Seat caller = new Seat(desktop, fromAgentId);
        Member sender = member(desktop, fromAgentId);

        // The length check comes before name lookup, so an oversized message is refused even when
        // the name is unknown.
        if (text.length() > MAX_TEXT) {
            throw new Refusal("The message to \"" + to + "\" is " + text.length()
                    + " characters; the most a message may have is " + MAX_TEXT
                    + ". Put the long part in a file and send its path.");
        }
        // Only the sender's own project is searched by name; no id or "Project/Agent" form is
        // accepted here.
        Seat target = byName(desktop, to);
        if (target == null) {
            // A released member is reported as released rather than as unknown.
            if (desktop.released(fromAgentId, to)) {
                throw new Refusal("\"" + to + "\" was released from your team, so nothing was sent."
                        + " Add it again with /nu_team add if there is more work for it.");
            }
            // The suggestion lists only agents that can receive messages, leaving out the sender.
            List<String> names = desktop.members().stream()
                    .filter(m -> m.receives() && !m.agentId().equals(fromAgentId))
                    .map(m -> "\"" + m.name() + "\"").toList();
            throw new Refusal("No agent of this project is called \"" + to + "\","
                    + " so nothing was sent. "
                    + (names.isEmpty() ? "No other agent of the project can be sent"
                            + " messages right now."
                            : "The agents you can send to: " + String.join(", ", names) + "."));
        }
        if (target.agentId().equals(fromAgentId)) {
            throw new Refusal("\"" + to + "\" is you, so nothing was sent.");
        }

        // byName just found this id in the same desktop, so the member lookup reads the list again
        // for the same agent.
        Member receiver = member(desktop, target.agentId());

        // An agent on a team may message its lead and no one else.
        String lead = onEventThread(() -> desktop.teamLeadOf(fromAgentId));
        if (lead != null && !lead.equals(target.agentId())) {
            // If the lead is no longer a member, the refusal falls back to the words "your team
            // lead".
            Member leadMember = member(desktop, lead);
            String leadName = leadMember == null ? "your team lead"
                    : "\"" + leadMember.name() + "\"";
            throw new Refusal("You are on " + leadName + "'s team, and can message only "
                    + leadName + ". Nothing was sent to \"" + receiver.name() + "\".");
        }

        // This check follows the team rule, so a team member naming a terminal agent hears about
        // the team rule first.
        if (!receiver.receives()) {
            throw new Refusal("\"" + receiver.name() + "\" cannot be sent messages: only chat"
                    + " agents can, not terminal ones. Nothing was sent.");
        }

        // Caller and target share a desktop, so no confirmation is asked; the Queued result is
        // dropped because the command only needs the name.
        queue(caller, sender, target, receiver, text);
        return receiver.name();
    }

    /**
     * Give another agent of the same project a prompt in its own window, as
     * the user's, for {@code /nu_chat}.
     * <p>@return the agent's display name, to confirm the prompt was queued.
     * <p>@throws Refusal with an explanation in it for anything that may not be done.
     */
    public static String promptInProject(String fromAgentId, String to, String text) {
        // This finds the project the same way sendInProject does, by the first desktop that lists
        // fromAgentId.
        Desktop desktop = AgentDirectory.desktops().stream()
                .filter(d -> member(d, fromAgentId) != null).findFirst().orElse(null);
        if (desktop == null) {
            throw new Refusal("Only a window of an open AI project can prompt its other agents;"
                    + " incognito ones cannot.");
        }
        Seat target = byName(desktop, to);
        if (target == null) {
            // Every other member is offered, not just chat ones, since here the prompt is given as
            // the user's and not as a message.
            List<String> names = desktop.members().stream()
                    .filter(m -> !m.agentId().equals(fromAgentId))
                    .map(m -> "\"" + m.name() + "\"").toList();
            throw new Refusal("No agent of this project is called \"" + to + "\","
                    + " so nothing was sent. "
                    + (names.isEmpty() ? "The project has no other agent open."
                            : "Its other agents: " + String.join(", ", names) + "."));
        }
        // Naming the sender's own window is refused so the text goes to it directly.
        if (target.agentId().equals(fromAgentId)) {
            throw new Refusal("\"" + to + "\" is this window: type the message without /nu_chat.");
        }

        Member receiver = member(desktop, target.agentId());
        try {
            // A prompt from the user skips the team rule, the length limit and the exchange budget
            // that messages go through.
            desktop.promptFromUser(target.agentId(), text);
        } catch (IllegalStateException e) {
            throw new Refusal("Could not send to " + receiver.name() + ": " + e.getMessage());
        }
        // Counted as the user speaking only once the prompt is accepted.
        AgentDirectory.userSpoke(target.agentId());
        return receiver.name();
    }

    // =====================================================================
    //  ai.conversations.search / ai.conversations.open
    // =====================================================================

    private static Map<String, Object> search(Map<String, Object> args) {
        // The query is stripped and must not be blank.
        String query = text(args, "query");
        if (query == null) {
            throw new Refusal("'query' is empty: say what to look for.");
        }
        // Any Number is accepted and cut by intValue, so 2.9 becomes 2; a missing value, or a
        // string such as "5", falls back to 10.
        int limit = args.get("limit") instanceof Number n ? n.intValue() : DEFAULT_LIMIT;
        // Example: 0 and 51 are refused; 1 through 50 pass.
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new Refusal("'limit' is " + limit + "; it must be from 1 to " + MAX_LIMIT + ".");
        }
        Seat caller = caller(args);

        List<Map<String, Object>> projects = new ArrayList<>();
        // Kept in order, and once per distinct line.
        Set<String> problems = new LinkedHashSet<>();
        // desktops() refuses right away if a 'project' filter matches nothing.
        for (Desktop desktop : desktops(text(args, "project"), SEARCH)) {
            History history;
            try {
                // A read failure in one project is recorded and the loop moves on, so the other
                // projects are still searched.
                history = desktop.searchHistory(query, limit);
            } catch (IOException e) {
                log.warn("Could not search the history of {}: {}", desktop.projectName(), e.toString());
                problems.add("The history of " + desktop.projectName()
                        + " could not be searched: " + e.getMessage());
                continue;
            }
            // Problems the history reports go into the same set, and repeated lines collapse into
            // one entry.
            problems.addAll(history.problems());
            // A project with no hits is left out of the result instead of being listed empty.
            if (history.conversations().isEmpty()) continue;

            // Window names as they are now, for the conversations held open in one.
            Map<String, String> names = new HashMap<>();
            // Names come from the live member list, so a window that holds a conversation but is
            // no longer a member gets a null name.
            for (Member m : onEventThread(desktop::members)) names.put(m.agentId(), m.name());

            List<Map<String, Object>> conversations = new ArrayList<>();
            for (Conversation found : history.conversations()) {
                Map<String, Object> conversation = new LinkedHashMap<>();
                conversation.put("id", found.id());
                conversation.put("title", found.title());
                conversation.put("agent", found.agentName());
                conversation.put("model", found.model());
                // These times are ISO-8601 in UTC, ending in Z, unlike the cron times, which are
                // local.
                conversation.put("startedAt", instant(found.startedAt()));
                conversation.put("lastActiveAt", instant(found.lastActiveAt()));
                conversation.put("prompts", found.prompts());
                conversation.put("matches", found.matches());
                conversation.put("snippet", found.snippet());
                if (found.heldBy() != null) {
                    Map<String, Object> window = new LinkedHashMap<>();
                    window.put("id", found.heldBy());
                    window.put("name", names.get(found.heldBy()));
                    window.put("you", caller != null && caller.desktop() == desktop
                            && caller.agentId().equals(found.heldBy()));
                    conversation.put("openIn", window);
                }
                conversations.add(conversation);
            }

            Map<String, Object> project = new LinkedHashMap<>();
            project.put("id", desktop.projectId());
            project.put("name", desktop.projectName());
            project.put("conversations", conversations);
            projects.add(project);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("projects", projects);
        // The set is copied into a list for the result, keeping the order the problems were first
        // seen.
        result.put("problems", new ArrayList<>(problems));
        return result;
    }

    private static Map<String, Object> open(Map<String, Object> args) {
        // The conversation id is stripped like the other text arguments.
        String id = text(args, "conversation");
        if (id == null) {
            throw new Refusal("Say which conversation in 'conversation': an id from ai.conversations.search.");
        }
        // Only a real Boolean true resumes the conversation; the string "true" counts as false.
        boolean start = Boolean.TRUE.equals(args.get("start"));

        // The first project that has the conversation shows it.
        for (Desktop desktop : desktops(text(args, "project"), OPEN)) {
            String agentId;
            try {
                // A null agent id means this project does not hold the conversation; an
                // IllegalStateException stops the search across all projects instead of trying the
                // next one.
                agentId = onEventThread(() -> desktop.showConversation(id, start));
            } catch (IllegalStateException e) {
                throw new Refusal("Could not open the conversation: " + e.getMessage());
            }
            if (agentId == null) continue;

            // If the showing agent is not among the members, its id stands in for the name and it
            // counts as not receiving.
            Member shownIn = member(desktop, agentId);
            String name = shownIn == null ? agentId : shownIn.name();
            boolean receives = shownIn != null && shownIn.receives();

            // How to carry it on depends on whether the agent can be sent
            // prompts, and on whether the caller is in the same project.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("conversation", id);
            Map<String, Object> project = new LinkedHashMap<>();
            project.put("id", desktop.projectId());
            project.put("name", desktop.projectName());
            result.put("project", project);
            Map<String, Object> agent = new LinkedHashMap<>();
            agent.put("id", agentId);
            agent.put("name", name);
            agent.put("status", shownIn == null ? null : shownIn.status());
            agent.put("receivesMessages", receives);
            result.put("agent", agent);

            // The caller only shapes the note, so a null caller still gets a result, with the
            // ai.agents.send hint.
            Seat caller = caller(args);
            boolean own = caller != null && caller.desktop() == desktop;
            // Example: start false, receiving agent Ann in the caller's own project gives "Shown
            // in Ann; its Start resumes it. To carry it on, end your reply with a line /nu_chat
            // "Ann" ...".
            result.put("note", "Shown in " + name
                    + (start
                            ? ", which resumes it"
                            : "; its Start resumes it")
                     + (!receives ? "."
                            : own ? ". To carry it on, end your reply with a line /nu_chat \""
                                    + name + "\" and the prompt after it - a stopped agent is"
                                    + " started for it."
                                  : ". To carry it on, send " + name + " a prompt with"
                                    + " ai.agents.send, 'to' " + agentId + " - a stopped agent is"
                                    + " started for it."));
            return result;
        }
        // This is reached when no project's showConversation returned an agent.
        throw new Refusal("No open project has conversation '" + id
                + "' in its history. " + SEARCH + " finds the conversations there.");
    }

    // =====================================================================
    //  ai.agents.cron.create / ai.agents.cron.list / ai.agents.cron.delete
    // =====================================================================

    private static Map<String, Object> cronCreate(Map<String, Object> args, BrivezoPluginCallback cb) {
        Seat caller = caller(args);
        // Creating a schedule needs a seat, because the task records who set it and from which
        // project.
        if (caller == null) {
            throw new Refusal("ai.agents.cron.create can only be used by an agent running"
                    + " in an AI project, with Brivezo Commander tools on in its profile.");
        }

        String cron = text(args, "cron");
        // The prompt is kept unstripped, like a message body.
        String prompt = args.get("prompt") instanceof String s ? s : null;
        // Without a Boolean true the task runs once.
        boolean recurring = Boolean.TRUE.equals(args.get("recurring"));
        if (cron == null) {
            throw new Refusal("Say when in 'cron': five fields, minute hour day-of-month month"
                    + " day-of-week, in local time - e.g. \"30 9 * * 1-5\" for 9:30 on weekdays.");
        }
        if (prompt == null || prompt.isBlank()) {
            throw new Refusal("'prompt' is empty: there is nothing to schedule.");
        }
        if (prompt.length() > MAX_TEXT) {
            throw new Refusal("'prompt' is " + prompt.length() + " characters; the most a prompt"
                    + " may have is " + MAX_TEXT + ". Put the long part in a file and give its path.");
        }
        try {
            // The parsed schedule is thrown away; this call only turns a bad expression into a
            // readable refusal before anything is stored.
            CronSchedule.parse(cron);
        } catch (IllegalArgumentException e) {
            throw new Refusal("'cron' does not read: " + e.getMessage());
        }

        Member sender = member(caller.desktop(), caller.agentId());
        if (sender == null) {
            throw new Refusal("You cannot schedule tasks: incognito agents cannot, and neither"
                    + " can one whose window has closed.");
        }
        // Without 'to' the prompt is for the caller itself.
        String to = text(args, "to");
        // With no 'to' the task targets the caller itself, so no cross-project confirmation can
        // happen.
        Seat target = to == null ? caller : resolve(caller, to);
        Member receiver = member(target.desktop(), target.agentId());
        // When the target is the caller and it cannot receive, 'to' is null and the refusal
        // message shows null as the name.
        if (receiver == null || !receiver.receives()) {
            throw new Refusal("Agent '" + (receiver == null ? to : receiver.name())
                    + "' cannot be given scheduled prompts: only chat agents can (not terminal or incognito ones).");
        }

        if (target.desktop() != caller.desktop()) {
            // The confirmation text depends on whether the task repeats.
            boolean allowed = cb.confirm(
                    Messages.tr("messages.confirm.cron.title", sender.name()),
                    Messages.tr(recurring ? "messages.confirm.cron.recurring" : "messages.confirm.cron.once",
                            sender.name(), caller.desktop().projectName(), receiver.name(),
                            target.desktop().projectName(), cron, prompt),
                    null);
            if (!allowed) {
                throw new Refusal("The user did not allow a task for another project; nothing was scheduled.");
            }
        }

        ScheduledTask task = ScheduledTask.of(cron.strip(), recurring, prompt);
        // The task stores the receiver's id and name and the sender's origin, which describe
        // reports later.
        task.setAgentId(receiver.agentId());
        task.setAgentName(receiver.name());
        task.setFromAgentId(caller.agentId());
        task.setFromName(sender.name());
        task.setFromProject(caller.desktop().projectName());

        Instant next;
        try {
            // Reading the receiver's conversation and adding the task happen in one event-thread
            // call, so both see the same desktop state.
            next = onEventThread(() -> {
                task.setConversationId(target.desktop().conversationOf(receiver.agentId()));
                // add returns the first run time computed from now; an IllegalArgumentException or
                // IllegalStateException from it becomes a refusal.
                return target.desktop().schedules().add(task, Instant.now());
            });
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new Refusal("Could not schedule it: " + e.getMessage());
        }

        // Self needs both the same desktop and the same id, and it changes the note's wording from
        // "its" to "your".
        boolean self = target.desktop() == caller.desktop() && target.agentId().equals(caller.agentId());
        Map<String, Object> result = describe(task, target.desktop(), caller);
        result.put("note", "Scheduled in Brivezo Commander, which keeps it across restarts. "
                + (self ? "You are" : receiver.name() + " is") + " given the prompt "
                + (recurring ? "first " : "") + "at " + local(next) + ", once "
                + (self ? "your" : "its") + " turn has ended and the user is not typing;"
                + " a closed window is reopened for it. It runs only while the project is open"
                + " - one that falls due while it is closed runs when it opens."
                + " ai_agents_cron_delete with id \"" + task.getId() + "\" cancels it."
                + " Do not wait for it: end your turn.");
        return result;
    }

    private static Map<String, Object> cronList(Map<String, Object> args) {
        // Listing needs no seat; with a null caller every "you" flag is false.
        Seat caller = caller(args);
        List<Map<String, Object>> tasks = new ArrayList<>();
        for (Desktop desktop : desktops(text(args, "project"), CRON_LIST)) {
            // Tasks from every selected project go into one flat list, each tagged with its
            // project name by describe.
            for (ScheduledTask task : onEventThread(() -> desktop.schedules().list())) {
                tasks.add(describe(task, desktop, caller));
            }
        }
        return Map.of("tasks", tasks);
    }

    private static Map<String, Object> cronDelete(Map<String, Object> args, BrivezoPluginCallback cb) {
        Seat caller = caller(args);
        // Cancelling needs a seat, because the confirmation names the caller's project.
        if (caller == null) {
            throw new Refusal("ai.agents.cron.delete can only be used by an agent running in an AI project.");
        }
        String id = text(args, "id");
        if (id == null) {
            throw new Refusal("Say which task in 'id': an id from ai.agents.cron.list.");
        }

        // There is no 'project' filter here: every open project is searched, and the first one
        // holding the id is used.
        for (Desktop desktop : AgentDirectory.desktops()) {
            ScheduledTask task = onEventThread(() -> desktop.schedules().find(id).orElse(null));
            if (task == null) continue;

            // Cancelling a task in another project needs the user's consent; one in the caller's
            // own project goes ahead without asking.
            if (desktop != caller.desktop()) {
                boolean allowed = cb.confirm(
                        Messages.tr("messages.confirm.cancel.title"),
                        Messages.tr("messages.confirm.cancel.message", caller.desktop().projectName(),
                                id, desktop.projectName(), task.getPrompt()),
                        null);
                if (!allowed) {
                    throw new Refusal("The user did not allow cancelling a task of another project; it is still set.");
                }
            }
            // The task is removed only after any confirmation; the description below comes from
            // the copy read before removal.
            onEventThread(() -> desktop.schedules().remove(id));
            Map<String, Object> result = describe(task, desktop, caller);
            result.put("note", "Cancelled; it will not run again.");
            return result;
        }
        throw new Refusal("No open project has a scheduled task with id '" + id
                + "'. ai.agents.cron.list lists them.");
    }

    /** A scheduled task as the cron actions report it. */
    private static Map<String, Object> describe(ScheduledTask task, Desktop desktop, Seat caller) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", task.getId());
        // Both run times may be null, and local() then passes null through.
        result.put("cron", task.getCron());
        result.put("recurring", task.isRecurring());
        result.put("nextRunAt", local(task.getNextRunAt()));
        result.put("lastRunAt", local(task.getLastRunAt()));
        Map<String, Object> agent = new LinkedHashMap<>();
        agent.put("id", task.getAgentId());
        agent.put("name", task.getAgentName());
        agent.put("project", desktop.projectName());
        // The agent's "you" needs the same desktop as well as the same id.
        agent.put("you", caller != null && caller.desktop() == desktop
                && caller.agentId().equals(task.getAgentId()));
        result.put("agent", agent);
        Map<String, Object> from = new LinkedHashMap<>();
        from.put("id", task.getFromAgentId());
        from.put("name", task.getFromName());
        // The setter's "you" compares only the agent id, with no desktop check.
        from.put("you", caller != null && caller.agentId().equals(task.getFromAgentId()));
        result.put("setBy", from);
        result.put("prompt", task.getPrompt());
        return result;
    }

    /** {@code instant} in the local time zone, to the second, or null. */
    private static String local(Instant instant) {
        // The output is a local offset date-time; as LocalTime prints it, seconds appear only when
        // they are nonzero, so a run at an exact minute shows hours and minutes only.
        return instant == null ? null
                : instant.atZone(ZoneId.systemDefault()).toOffsetDateTime()
                        .truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** The open projects, or those matching {@code wantedProject}; refuses when none does. */
    private static List<Desktop> desktops(String wantedProject, String action) {
        // With no filter the directory's list is returned as it is.
        List<Desktop> desktops = AgentDirectory.desktops();
        if (wantedProject == null) return desktops;

        // A filter can match several projects, for example two open projects with the same name.
        List<Desktop> wanted = desktops.stream().filter(d -> matches(d, wantedProject)).toList();
        if (wanted.isEmpty()) {
            throw new Refusal("No open project is called or has the id '" + wantedProject
                    + "'. Call " + action + " without 'project' to look in every open project.");
        }
        return wanted;
    }

    /**
     * Instant.toString gives ISO-8601 UTC with a Z suffix and keeps any fraction of a second.
     */
    private static String instant(java.time.Instant instant) {
        return instant == null ? null : instant.toString();
    }

    // =====================================================================
    //  Resolution / membership clearance
    // =====================================================================

    /**
     * Resolve {@code to}: an agent id anywhere wins; then a name in the
     * caller's own project; then a {@code "Project/Agent"} pair; then a name
     * in another open project, but only when exactly one open project has it.
     */
    private static Seat resolve(Seat caller, String to) {
        // The list is read once and reused for all the later steps.
        List<Desktop> desktops = AgentDirectory.desktops();

        // An id match in any project wins over a name, even a same-named agent in the caller's own
        // project.
        for (Desktop desktop : desktops) {
            for (Member m : onEventThread(desktop::members)) {
                if (m.agentId().equals(to)) return new Seat(desktop, m.agentId());
            }
        }

        Seat own = byName(caller.desktop(), to);
        if (own != null) return own;

        // The text splits at the first slash, so "A/B/C" looks for agent "B/C" in project "A"; a
        // leading slash skips this step.
        int slash = to.indexOf('/');
        if (slash > 0) {
            String projectName = to.substring(0, slash).strip();
            String agentName = to.substring(slash + 1).strip();
            for (Desktop desktop : desktops) {
                // Every project matching the name is tried in turn, and the first one with the
                // agent wins.
                if (matches(desktop, projectName)) {
                    Seat found = byName(desktop, agentName);
                    if (found != null) return found;
                }
            }
        }

        // The caller's own project is skipped here because the own-project name lookup has already
        // failed.
        List<Seat> elsewhere = new ArrayList<>();
        for (Desktop desktop : desktops) {
            if (desktop == caller.desktop()) continue;
            Seat found = byName(desktop, to);
            if (found != null) elsewhere.add(found);
        }
        // Exactly one hit resolves; two or more are refused as ambiguous, so nothing is sent to a
        // guess.
        if (elsewhere.size() == 1) return elsewhere.get(0);
        if (elsewhere.size() > 1) {
            throw new Refusal("More than one open project has an agent called '" + to
                    + "'. Use its id, or 'Project/Agent'; ai.agents.list lists them.");
        }
        throw new Refusal("No open agent is called or has the id '" + to
                + "'. ai.agents.list lists the agents you can send to.");
    }

    /** The agent in {@code desktop} called {@code name} (case-insensitively), or null. */
    private static Seat byName(Desktop desktop, String name) {
        // The first member in list order whose name matches wins, and members without a name are
        // skipped.
        for (Member m : onEventThread(desktop::members)) {
            if (m.name() != null && m.name().equalsIgnoreCase(name)) {
                return new Seat(desktop, m.agentId());
            }
        }
        return null;
    }

    /**
     * The open task linking the two — the supervisor's to a worker, with
     * either of them as the worker.
     * <p>@param tasks the board of their shared project.
     */
    private static AgentTask taskBetween(TaskBoard tasks, String a, String b) {
        // Each agent is tried as the worker in turn: with lead L and worker W, the first pass
        // checks L's task for supervisor W, and the second checks W's task for supervisor L.
        for (String worker : List.of(a, b)) {
            String supervisor = worker.equals(a) ? b : a;
            // ofWorker yields at most one task per worker, so only that task is checked.
            AgentTask task = tasks.ofWorker(worker).orElse(null);
            if (task != null && supervisor.equals(task.getSupervisorAgentId())) return task;
        }
        return null;
    }

    /** The agent in {@code desktop} with id {@code agentId}, or null. */
    public static Member member(Desktop desktop, String agentId) {
        // Each call reads the member list on the event thread and scans it for an exact,
        // case-sensitive id.
        for (Member m : onEventThread(desktop::members)) {
            if (m.agentId().equals(agentId)) return m;
        }
        return null;
    }

    private static boolean matches(Desktop desktop, String project) {
        // An id must match exactly; a name matches regardless of case, and a project without a
        // name matches only by id.
        return project.equals(desktop.projectId())
                || (desktop.projectName() != null && desktop.projectName().equalsIgnoreCase(project));
    }

    /**
     * Who is asking, as the chat layer reported it. Null unless a seat of a
     * live project backs it: a forged or stale id reaches nothing.
     */
    public static Seat caller(Map<String, Object> args) {
        // The argument must be a map with a String "sessionId"; any other shape gives null and no
        // error.
        if (args.get(CALLER) instanceof Map<?, ?> c && c.get("sessionId") instanceof String sessionId) {
            Seat seat = AgentDirectory.seat(sessionId);
            // The seat counts only while its desktop is still in the directory's open list.
            if (seat != null && AgentDirectory.desktops().contains(seat.desktop())) return seat;
        }
        return null;
    }

    private static String text(Map<String, Object> args, String name) {
        // Non-strings and blank strings become null, so a handler needs only one null test for a
        // missing argument.
        return args.get(name) instanceof String s && !s.isBlank() ? s.strip() : null;
    }

    // =====================================================================
    //  Event-thread bridge
    // =====================================================================

    /**
     * Run {@code work} on the event dispatch thread and wait for its result;
     * a thread that IS the event dispatch thread simply calls.
     */
    public static <T> T onEventThread(Callable<T> work) {
        // Calling invokeAndWait from the event thread throws an Error, so work already on that
        // thread runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions are wrapped so callers only see runtime exceptions.
                throw new IllegalStateException(e);
            }
        }
        // The lambda cannot assign local variables, so the result and any failure are carried out
        // through these holders.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        try {
            // Failures are caught inside the runnable, so invokeAndWait's
            // InvocationTargetException is left for errors that are not exceptions.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(work.call());
                } catch (RuntimeException e) {
                    failure.set(e);
                } catch (Exception e) {
                    failure.set(new IllegalStateException(e));
                }
            });
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the refusal, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new Refusal("Interrupted.");
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
        // A failure is thrown again on the calling thread unchanged, so a Refusal raised on the
        // event thread still reaches run as a Refusal.
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    /** Thrown when nothing may be done; the message is the answer the tool gives. */
    public static final class Refusal extends RuntimeException {
        /**
         * RuntimeException is Serializable, so a fixed serial version is declared.
         */
        private static final long serialVersionUID = 1L;

        public Refusal(String message) {
            super(message);
        }
    }
}
