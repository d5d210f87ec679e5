/*
 * Dispatches the agent task tool actions by id through run. Each handler returns a result map,
 * which run passes to the callback's onResult and then onComplete; a Refusal or any other
 * RuntimeException goes to onError instead. Each handler first resolves the calling agent's seat
 * and its project's task board and checks its text arguments. It then reads or changes the board,
 * the desktop and the agents' message queues inside one AgentActions.onEventThread block.
 * Supervisor actions find a task by the caller's id plus a task id or name. Worker actions find
 * the one task whose worker is the caller, and refuse once it has ended.
 */
package dev.brivezo.plugin.core.ai.projects.agent.tasks;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentActions;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentMessage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task actions of AI agents: a supervisor agent starts a task that a worker agent carries out.
 *
 * <p>{@code ai.tasks.start}, {@code ai.tasks.list}, {@code ai.tasks.message} and {@code ai.tasks.stop}
 * are what the supervisor calls; {@code ai.tasks.progress}, {@code ai.tasks.done} and
 * {@code ai.tasks.ask} what the worker calls. Workers cannot start tasks of their own.
 */
public final class TaskActions {

    /**
     * Used only in run, to log failures that are not refusals.
     */
    private static final Logger log = LoggerFactory.getLogger(TaskActions.class);

    /** Starts a task with a worker agent. */
    public static final String START = "ai.tasks.start";
    /** The caller's tasks, with what each last reported. */
    public static final String LIST = "ai.tasks.list";
    /** Sends the worker of a task a message as its next prompt, also once the task has ended. */
    public static final String MESSAGE = "ai.tasks.message";
    /** Stops a task, or all running tasks of the caller. */
    public static final String STOP = "ai.tasks.stop";
    /** Progress in one short sentence. */
    public static final String PROGRESS = "ai.tasks.progress";
    /** Ends a task with a summary; with {@code status "failed"}, as failed. */
    public static final String DONE = "ai.tasks.done";
    /** Asks the supervisor something it must decide. */
    public static final String ASK = "ai.tasks.ask";

    /**
     * The set that handles checks against. Set.of throws at class initialisation if two of these
     * constants are ever equal, so every action id must stay distinct.
     */
    public static final Set<String> IDS = Set.of(START, LIST, MESSAGE, STOP, PROGRESS, DONE, ASK);

    /** The most characters a task name may have. */
    public static final int MAX_NAME = 80;

    /**
     * Holds only static members and is never instantiated.
     */
    private TaskActions() {}

    /**
     * The null check comes first because contains on a Set.of set throws NullPointerException for
     * a null argument.
     */
    public static boolean handles(String actionType) {
        return actionType != null && IDS.contains(actionType);
    }

    /**
     * Runs a task action, reporting the outcome through {@code callback}.
     *
     * @param id {@code ai.tasks.*}
     * @param args the caller's tool arguments
     * @param callback receives the outcome
     */
    public static void run(String id, Map<String, Object> args, BrivezoPluginCallback callback) {
        // A null argument map becomes an empty one, so the handlers' args.get calls do not throw.
        // Every required argument is then refused as missing.
        Map<String, Object> arguments = args == null ? Map.of() : args;
        try {
            // A switch on a null id throws NullPointerException inside this try, so it is reported
            // through the RuntimeException branch below.
            Map<String, Object> result = switch (id) {
                case START -> start(arguments);
                case LIST -> list(arguments);
                case MESSAGE -> message(arguments);
                case STOP -> stop(arguments);
                case PROGRESS -> progress(arguments);
                case DONE -> done(arguments);
                case ASK -> ask(arguments);
                default -> throw new AgentActions.Refusal("Unknown action '" + id + "'.");
            };
            // On success the callback gets onResult and then onComplete; on any failure it gets
            // onError alone.
            callback.onResult(result);
            callback.onComplete();
        } catch (AgentActions.Refusal refusal) {
            // Refusals carry a message written for the calling agent, so it is passed on as is and
            // nothing is logged.
            callback.onError(refusal.getMessage(), refusal);
        } catch (RuntimeException runtime) {
            // Unexpected failures are still reported through the callback.
            log.warn("Action {} failed: {}", id, runtime.toString(), runtime);
            // The message is prefixed with the action id, e.g. "ai.tasks.stop failed: …"; an
            // exception without a message yields "… failed: null".
            callback.onError(id + " failed: " + runtime.getMessage(), runtime);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Started by the supervisor.
    // ---------------------------------------------------------------------------------------------

    private static Map<String, Object> start(Map<String, Object> args) {
        // Refuses first when the tool call does not come from an agent seat, and second when the
        // project has no task board. Only then are the arguments checked.
        AgentDirectory.Seat caller = agent(args, START);
        TaskBoard board = board(caller);

        String name = text(args, "name");
        // The same test as text(args, "prompt"), written inline: a non-string or blank value
        // becomes null, and anything else is stripped.
        String prompt = args.get("prompt") instanceof String value && !value.isBlank() ? value.strip() : null;
        if (name == null) {
            throw new AgentActions.Refusal("Give the task a short name in 'name', e.g. \"Website-1 logs\": "
                    + "it is how you, the user and its card refer to it.");
        }
        // The length is measured after stripping. An 80-character name passes, and an 81-character
        // one is refused.
        if (name.length() > MAX_NAME) {
            throw new AgentActions.Refusal("'name' is " + name.length() + " characters; keep it under " + MAX_NAME + ".");
        }
        if (prompt == null) {
            throw new AgentActions.Refusal("'prompt' is empty: say what the worker is to do.");
        }
        // String.length counts UTF-16 chars, so 65536 chars pass and 65537 are refused. A
        // character outside the Basic Multilingual Plane counts as two.
        if (prompt.length() > 65536) {
            // A too long prompt is refused, never cut.
            throw new AgentActions.Refusal("'prompt' is " + prompt.length() + " characters; the most it may have is "
                    + 65536 + ". Put the long part in a file and give its path.");
        }

        // Read before the event-thread block so the lambda captures one desktop for all of its
        // steps.
        AgentDirectory.Desktop desktop = caller.desktop();
        // Changes the board and the desktop, so it runs on the event thread.
        AgentTask task = AgentActions.onEventThread(() -> {
            // The board is checked only after the caller is confirmed as a member of the desktop.
            AgentDirectory.Member sender = AgentActions.member(desktop, caller.agentId());
            if (sender == null) {
                throw new AgentActions.Refusal("You cannot start tasks: incognito agents cannot, and "
                        + "neither can one whose window has closed.");
            }
            // A caller that the board lists as some task's worker is refused, so a worker cannot
            // start a task of its own.
            if (board.ofWorker(caller.agentId()).isPresent()) {
                throw new AgentActions.Refusal("You are a task's worker, and workers cannot start tasks of "
                        + "their own. If more work is needed, say so with ai_tasks_ask.");
            }
            String profile;
            try {
                // The optional "profile" argument is passed as null when it is absent or blank,
                // and the desktop picks the worker profile. Its IllegalStateException becomes a
                // refusal the caller can read.
                profile = desktop.workerProfile(caller.agentId(), text(args, "profile"));
            } catch (IllegalStateException cannot) {
                throw new AgentActions.Refusal("Could not start the task: " + cannot.getMessage());
            }
            // The task takes the stripped name and prompt, the caller as supervisor with its
            // display name, and the current time.
            AgentTask created = AgentTask.of(name, prompt, caller.agentId(), sender.name(), Instant.now());
            created.setWorkerProfileId(profile);
            try {
                // The task goes on the board before its worker starts. If startWorker then throws,
                // the task is ended as FAILED with the reason, and the caller is still refused.
                board.add(created);
            } catch (IllegalStateException cannot) {
                throw new AgentActions.Refusal("Could not start the task: " + cannot.getMessage());
            }
            try {
                desktop.startWorker(created);
            } catch (RuntimeException cannot) {
                board.end(created, TaskStatus.FAILED, "Its worker could not be started: " + cannot.getMessage(),
                        Instant.now());
                throw new AgentActions.Refusal("Could not start the task: its worker could not be started: "
                        + cannot.getMessage());
            }
            return created;
        });

        // A LinkedHashMap keeps the keys in the order they are put: taskId, name, worker, note.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("taskId", task.getId());
        result.put("name", task.getName());
        result.put("worker", worker(task));
        result.put("note", "Started. " + task.getWorkerName() + " reports its progress on the task's card in "
                + "Brivezo Commander; you are not woken for it. How the task ends is put in front of your "
                + "next prompt, and ai_tasks_list shows it at any time. If " + task.getWorkerName()
                + " asks you something, the question reaches you as a message: answer it with "
                + "ai_tasks_message. Do not wait for the task: end your turn.");
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // The supervisor's own.
    // ---------------------------------------------------------------------------------------------

    private static Map<String, Object> list(Map<String, Object> args) {
        AgentDirectory.Seat caller = agent(args, LIST);
        TaskBoard board = board(caller);

        return AgentActions.onEventThread(() -> {
            // Only tasks whose supervisor is the caller are listed; the list may be empty.
            List<AgentTask> own = board.ofSupervisor(caller.agentId());
            ArrayList<Map<String, Object>> tasks = new ArrayList<>();
            for (AgentTask task : own) {
                // Each task is described before the board is changed, so the maps show the tasks
                // as they were when listed.
                tasks.add(describe(task));
            }
            // Ended tasks the caller has just listed count as reported.
            board.reported(own.stream().filter(task -> task.getStatus().ended()).toList());
            // The result is an immutable map around the new list.
            return Map.<String, Object>of("tasks", tasks);
        });
    }

    private static Map<String, Object> message(Map<String, Object> args) {
        AgentDirectory.Seat caller = agent(args, MESSAGE);
        TaskBoard board = board(caller);

        // The task's id or name, stripped; it is resolved only among the caller's own tasks.
        String which = text(args, "task");
        // Unlike the other arguments, the text is not stripped. Only an absent, non-string or
        // blank value is refused.
        String text = args.get("text") instanceof String value && !value.isBlank() ? value : null;
        if (which == null) {
            throw new AgentActions.Refusal("Say which task in 'task': its id or name from ai.tasks.list.");
        }
        if (text == null) {
            throw new AgentActions.Refusal("'text' is empty: there is nothing to send.");
        }
        if (text.length() > 65536) {
            // A too long text is refused, never cut.
            throw new AgentActions.Refusal("'text' is " + text.length() + " characters; the most a message may have is "
                    + 65536 + ". Put the long part in a file and send its path.");
        }

        AgentDirectory.Desktop desktop = caller.desktop();
        return AgentActions.onEventThread(() -> {
            // own does not look at the status, so an ended task can still be messaged, which
            // carries on its worker's conversation.
            AgentTask task = own(board, caller, which);
            AgentDirectory.Member sender = AgentActions.member(desktop, caller.agentId());
            // A task without a worker agent id is treated like a worker whose window has gone, and
            // is refused below.
            AgentDirectory.Member worker = task.getWorkerAgentId() == null ? null
                    : AgentActions.member(desktop, task.getWorkerAgentId());
            // An unknown task is refused before a closed caller window, because own runs first.
            if (sender == null) {
                throw new AgentActions.Refusal("You cannot send messages: your window has closed.");
            }
            if (worker == null || !worker.receives()) {
                // A worker without a window cannot be given the message.
                throw new AgentActions.Refusal("The worker of task '" + task.getName() + "' has no window any more. "
                        + "Its conversation is in the project's history; ai_conversations_search finds it.");
            }
            AgentMessage message = AgentMessage.of(caller.agentId(), sender.name(), desktop.projectName(),
                    worker.sends(), text);
            // The sender's cost goes with the message.
            message.setFromCostUsd(sender.costUsd());
            try {
                // If the queue refuses the message, the Refusal is thrown before board.answered. A
                // question the worker asked then stays open.
                desktop.enqueue(worker.agentId(), message);
            } catch (IllegalStateException cannot) {
                throw new AgentActions.Refusal("Could not send to " + worker.name() + ": " + cannot.getMessage());
            }

            // Marks a question the worker asked as answered.
            board.answered(task);

            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("messageId", message.getId());
            result.put("task", task.getName());
            result.put("worker", worker(task));
            // The note differs for an ended task: the message carries on the conversation rather
            // than starting the task again.
            result.put("note", "Queued. " + worker.name() + " is given it as its next prompt"
                    + (task.getStatus().ended()
                            ? "; the task has ended, so this carries on its conversation without starting the "
                                    + "task again." : ".")
                    + " Do not wait for it: end your turn.");
            return result;
        });
    }

    private static Map<String, Object> stop(Map<String, Object> args) {
        AgentDirectory.Seat caller = agent(args, STOP);
        TaskBoard board = board(caller);

        // The id, the name, or "all" in any letter case; an "all" given here never looks a task up
        // by name.
        String which = text(args, "task");
        if (which == null) {
            throw new AgentActions.Refusal("Say which task in 'task': its id or name from ai.tasks.list, "
                    + "or \"all\".");
        }

        AgentDirectory.Desktop desktop = caller.desktop();
        return AgentActions.onEventThread(() -> {
            AgentDirectory.Member sender = AgentActions.member(desktop, caller.agentId());
            // Gives the end reason, e.g. "Stopped by agent <name>.", or "Stopped by its
            // supervisor." when the caller is no longer a member.
            String by = sender == null ? "its supervisor" : "agent " + sender.name();
            List<AgentTask> chosen;
            if ("all".equalsIgnoreCase(which)) {
                // Only tasks still running are chosen. If there are none, the loop does nothing
                // and the note says nothing was running.
                chosen = board.ofSupervisor(caller.agentId()).stream()
                        .filter(task -> !task.getStatus().ended())
                        .toList();
            } else {
                AgentTask task = own(board, caller, which);
                // A single task that has ended is refused, while "all" simply skips ended tasks.
                if (task.getStatus().ended()) {
                    throw new AgentActions.Refusal("Task '" + task.getName() + "' has already ended ("
                            + task.getStatus().label().toLowerCase(Locale.ROOT) + ").");
                }
                chosen = List.of(task);
            }

            ArrayList<String> stopped = new ArrayList<>();
            for (AgentTask task : chosen) {
                // Only tasks for which board.end returns true are named in the result. The task is
                // still marked reported and its worker still stopped either way.
                if (board.end(task, TaskStatus.STOPPED, "Stopped by " + by + ".", Instant.now())) {
                    stopped.add(task.getName());
                }
                // The caller ended the task itself, so it is marked reported at once.
                board.reported(List.of(task));
                // Only a task with a known worker agent id has an agent to stop.
                if (task.getWorkerAgentId() != null) {
                    desktop.stopAgent(task.getWorkerAgentId());
                }
            }

            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("stopped", stopped);
            result.put("note", stopped.isEmpty() ? "No task of yours was running."
                    : "Stopped. Their windows stay open with what they did; ai.tasks.message carries on a "
                            + "conversation.");
            return result;
        });
    }

    // ---------------------------------------------------------------------------------------------
    // The worker's own: only valid on the task it was started for.
    // ---------------------------------------------------------------------------------------------

    private static Map<String, Object> progress(Map<String, Object> args) {
        AgentDirectory.Seat caller = agent(args, PROGRESS);
        TaskBoard board = board(caller);

        // Stripped, and refused only when it is absent or blank.
        String text = text(args, "text");
        if (text == null) {
            throw new AgentActions.Refusal("'text' is empty: say in one short sentence where you are.");
        }
        // The block returns null only because onEventThread takes a value-returning block; the
        // fixed note is returned after it.
        AgentActions.onEventThread(() -> {
            // Refuses a caller that is no task's worker, and a task that has ended.
            AgentTask task = ownTask(board, caller);
            board.progress(task, text, Instant.now());
            return null;
        });
        return Map.of("note", "Recorded.");
    }

    private static Map<String, Object> done(Map<String, Object> args) {
        AgentDirectory.Seat caller = agent(args, DONE);
        TaskBoard board = board(caller);

        String summary = text(args, "summary");
        // Optional: null is treated as "ok".
        String status = text(args, "status");
        if (summary == null) {
            throw new AgentActions.Refusal("'summary' is empty: say in one to three sentences how the task "
                    + "went.");
        }
        // Compared ignoring case, so "FAILED" counts as failed. Any value other than "ok" or
        // "failed", e.g. "done", is refused below.
        boolean failed = "failed".equalsIgnoreCase(status);
        if (status != null && !failed && !"ok".equalsIgnoreCase(status)) {
            throw new AgentActions.Refusal("'status' is \"" + status + "\"; it is \"ok\" or \"failed\".");
        }

        AgentActions.onEventThread(() -> {
            AgentTask task = ownTask(board, caller);
            // A task that has just failed is sent to its supervisor straight away.
            if (board.end(task, failed ? TaskStatus.FAILED : TaskStatus.DONE, summary, Instant.now()) && failed) {
                // Its return value is ignored. If the message cannot be queued, the task simply
                // stays unreported.
                tellSupervisor(caller.desktop(), board, task);
            }
            return null;
        });
        // The same note is returned whether or not board.end changed the task.
        return Map.of("note", "Recorded. End your turn now: there is nothing more to do, and your agent is "
                + "stopped once the turn ends.");
    }

    private static Map<String, Object> ask(Map<String, Object> args) {
        AgentDirectory.Seat caller = agent(args, ASK);
        TaskBoard board = board(caller);

        // Stripped, and refused when absent or blank, before the length check.
        String question = text(args, "question");
        if (question == null) {
            throw new AgentActions.Refusal("'question' is empty: say what you need decided.");
        }
        if (question.length() > 65536) {
            throw new AgentActions.Refusal("'question' is " + question.length() + " characters; the most it may "
                    + "have is " + 65536 + ". Put the long part in a file and give its path.");
        }

        AgentDirectory.Desktop desktop = caller.desktop();
        return AgentActions.onEventThread(() -> {
            AgentTask task = ownTask(board, caller);
            // May be null. The message then falls back to the task's worker name and carries no
            // cost.
            AgentDirectory.Member me = AgentActions.member(desktop, caller.agentId());
            AgentDirectory.Member supervisor = AgentActions.member(desktop, task.getSupervisorAgentId());
            // A supervisor that is gone, or whose member does not receive, cannot answer, so the
            // worker is told to decide or to fail the task.
            if (supervisor == null || !supervisor.receives()) {
                throw new AgentActions.Refusal("No one can answer: the window of agent " + task.getSupervisorName()
                        + ", which gave you the task, has closed. Decide for yourself, or end the task with "
                        + "ai_tasks_done and status \"failed\".");
            }
            // The question is wrapped in text that names the task and tells the supervisor to
            // answer with ai_tasks_message.
            AgentMessage message = AgentMessage.of(caller.agentId(),
                    me == null ? task.getWorkerName() : me.name(),
                    desktop.projectName(), true,
                    "Task \"" + task.getName() + "\" asks:\n\n" + question + "\n\nAnswer with "
                            + "ai_tasks_message, task \"" + task.getName() + "\". The worker waits until you do.");
            message.setFromCostUsd(me == null ? null : me.costUsd());
            try {
                desktop.enqueue(supervisor.agentId(), message);
            } catch (IllegalStateException cannot) {
                throw new AgentActions.Refusal("Could not ask " + supervisor.name() + ": " + cannot.getMessage());
            }
            // The question is recorded only after enqueue succeeds, so a refused send leaves no
            // open question on the board.
            board.ask(task, question);
            return Map.<String, Object>of("note", "Asked " + supervisor.name() + ". End your turn now: the answer "
                    + "comes as your next prompt.");
        });
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * Sends a task's supervisor a message saying how the task ended.
     *
     * @return whether the message was queued; only then is the task marked reported
     */
    static boolean tellSupervisor(AgentDirectory.Desktop desktop, TaskBoard board, AgentTask task) {
        // Returns false without sending when the supervisor is gone or not receiving. It also does
        // so when the task has no worker agent id to send from.
        AgentDirectory.Member supervisor = AgentActions.member(desktop, task.getSupervisorAgentId());
        if (supervisor == null || !supervisor.receives() || task.getWorkerAgentId() == null) {
            return false;
        }
        AgentDirectory.Member worker = AgentActions.member(desktop, task.getWorkerAgentId());
        // For a FAILED task "Logs" with result "disk full", this gives: Task "Logs" failed: disk
        // full. Any other status with a null result gives: Task "Logs" ended.
        String text = "Task \"" + task.getName() + "\" "
                + (task.getStatus() == TaskStatus.FAILED ? "failed" : "ended")
                + (task.getResult() == null ? "." : ": " + task.getResult());
        // The message comes from the worker. It falls back to the task's worker name and to false
        // for the flag when the worker is no longer a member.
        AgentMessage message = AgentMessage.of(task.getWorkerAgentId(),
                worker == null ? task.getWorkerName() : worker.name(), desktop.projectName(),
                worker != null && worker.sends(), text);
        message.setFromCostUsd(worker == null ? null : worker.costUsd());
        try {
            desktop.enqueue(supervisor.agentId(), message);
        } catch (IllegalStateException refused) {
            // Not queued: the task stays unreported.
            return false;
        }
        // Marked reported only after the message is queued.
        board.reported(List.of(task));
        return true;
    }

    // ---------------------------------------------------------------------------------------------

    /** A task as the callers see it. */
    static Map<String, Object> describe(AgentTask task) {
        // A LinkedHashMap keeps the key order stable and, unlike Map.of, accepts the null values
        // that a running task has.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("id", task.getId());
        result.put("name", task.getName());
        result.put("status", task.getStatus().label());
        result.put("worker", worker(task));
        // Instant.toString gives ISO-8601 text, e.g. "2024-…T10:15:30Z"; null for a task that has
        // not ended.
        result.put("startedAt", instant(task.getCreatedAt()));
        result.put("endedAt", instant(task.getEndedAt()));
        result.put("costUsd", task.getCostUsd());
        AgentTask.Progress last = task.lastProgress();
        // Only the text of the latest progress entry is shown, or null when there has been none.
        result.put("lastProgress", last == null ? null : last.getText());
        result.put("question", task.getQuestion());
        result.put("result", task.getResult());
        return result;
    }

    /**
     * A LinkedHashMap here too, because the worker id may be null.
     */
    private static Map<String, Object> worker(AgentTask task) {
        LinkedHashMap<String, Object> worker = new LinkedHashMap<>();
        worker.put("id", task.getWorkerAgentId());
        worker.put("name", task.getWorkerName());
        return worker;
    }

    // ---------------------------------------------------------------------------------------------
    // Guards.
    // ---------------------------------------------------------------------------------------------

    private static AgentDirectory.Seat agent(Map<String, Object> args, String action) {
        // The seat is taken from the tool arguments. The refusal names the action, so the agent
        // sees which tool it cannot use.
        AgentDirectory.Seat caller = AgentActions.caller(args);
        if (caller == null) {
            throw new AgentActions.Refusal(action + " can only be used by an agent running in an AI project, "
                    + "with Brivezo Commander tools on in its profile.");
        }
        return caller;
    }

    /** The project's task board, or a refusal if the project has none. */
    private static TaskBoard board(AgentDirectory.Seat caller) {
        // The board is fetched on the event thread. A project without one refuses every task
        // action.
        TaskBoard board = AgentActions.onEventThread(caller.desktop()::tasks);
        if (board == null) {
            throw new AgentActions.Refusal("Agents of project " + caller.desktop().projectName()
                    + " cannot run tasks.");
        }
        return board;
    }

    /** One of the caller's own tasks, named by id or by name. */
    private static AgentTask own(TaskBoard board, AgentDirectory.Seat caller, String which) {
        // The lookup is scoped to the caller's agent id, so a task id or name belonging to another
        // supervisor is refused like an unknown one.
        return board.resolve(caller.agentId(), which).orElseThrow(() -> new AgentActions.Refusal(
                "You have no task called or with the id '" + which + "'. ai.tasks.list lists your tasks."));
    }

    /** The worker's own task, or a refusal explaining why there is none. */
    private static AgentTask ownTask(TaskBoard board, AgentDirectory.Seat caller) {
        // A caller the board does not list as a task's worker is refused.
        AgentTask task = board.ofWorker(caller.agentId()).orElseThrow(() -> new AgentActions.Refusal(
                "Only a task's worker uses this, and you have no task: you were not started by ai.tasks.start."));
        if (task.getStatus().ended()) {
            throw new AgentActions.Refusal("Your task '" + task.getName() + "' has ended ("
                    + task.getStatus().label().toLowerCase(Locale.ROOT)
                    + "). Stop working on it and end your turn.");
        }
        return task;
    }

    private static String text(Map<String, Object> args, String name) {
        // Non-string values, such as numbers, count as absent. The value is stripped, so "  Logs
        // \n" becomes "Logs".
        return args.get(name) instanceof String value && !value.isBlank() ? value.strip() : null;
    }

    private static String instant(Instant instant) {
        // Null-safe, so a task that has not ended yields null.
        return instant == null ? null : instant.toString();
    }
}
