/*
 * Drives the task actions a supervisor and its workers call, relayed through TestDesktop.run as
 * the host would, and the TaskRouter that acts when a worker's turn ends. Each test starts with
 * project "Shop" and supervisor Ann as agent a1. A caller is known only by the sessionId in
 * _caller, so a worker acts by passing "session-" plus its id.
 */
package dev.brivezo.plugin.core.ai.projects.agent.tasks;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentDirectory;
import dev.brivezo.plugin.core.ai.projects.agent.messages.TestDesktop;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static dev.brivezo.plugin.core.ai.projects.agent.messages.TestDesktop.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskActionsTest {

    @TempDir Path folder;
    TestDesktop shop;
    Map<String, Object> ann;

    @BeforeEach
    void aProjectWithASupervisor() {
        // The directory is cleared before and after every test, because each TestDesktop registers
        // itself there and binds its agents' sessions in it.
        AgentDirectory.reset();
        shop = new TestDesktop("Shop", folder);
        ann = shop.agent("a1", "Ann");
    }

    @AfterEach
    void close() {
        AgentDirectory.reset();
    }

    @Test
    void aWorkerReportsProgressAndEndsItsTask() {
        var started = run("ai.tasks.start", Map.of("_caller", ann, "name", "count the files", "prompt", "Count them."), true);
        // The start answer holds the new worker's id under "worker", and TestDesktop seats every
        // agent as "session-" + id, so this map lets the calls below come from the worker.
        var worker = Map.<String, Object>of("sessionId", "session-" + ((Map<?, ?>) started.get("worker")).get("id"));

        run("ai.tasks.progress", Map.of("_caller", worker, "text", "halfway"), true);
        run("ai.tasks.done", Map.of("_caller", worker, "summary", "42 files"), true);

        AgentTask task = shop.tasks().find((String) started.get("taskId")).orElseThrow();
        assertEquals(TaskStatus.DONE, task.getStatus());
        assertEquals("42 files", task.getResult());
        // The summary from done becomes the result, while the last progress text stays readable on
        // its own.
        assertEquals("halfway", task.lastProgress().getText());
    }

    @Test
    void aWorkerAsksAndTheSupervisorAnswers() {
        AgentTask task = workerOf("count the files", "w1");

        // Asking sets the task to WAITING and puts the question in the supervisor's inbox; the
        // supervisor's reply, addressed by the task's name, lands in the worker's inbox and the
        // task runs again.
        run("ai.tasks.ask", Map.of("_caller", Map.of("sessionId", "session-w1"), "question", "Hidden files too?"), true);
        assertEquals(TaskStatus.WAITING, task.getStatus());
        assertTrue(shop.inbox("a1").list().getFirst().getText().contains("Hidden files too?"));

        run("ai.tasks.message", Map.of("_caller", ann, "task", "count the files", "text", "Yes."), true);
        assertEquals("Yes.", shop.inbox("w1").list().getFirst().getText());
        assertEquals(TaskStatus.RUNNING, task.getStatus());
    }

    @Test
    void theSupervisorStopsItsTasksAndListsThem() {
        workerOf("count the files", "w1");

        // "all" stops every task of the caller; the answer names the stopped tasks, and the
        // desktop records w1 as the agent it stopped.
        var stopped = run("ai.tasks.stop", Map.of("_caller", ann, "task", "all"), true);
        var listed = (List<?>) run("ai.tasks.list", Map.of("_caller", ann), true).get("tasks");

        assertEquals(List.of("count the files"), stopped.get("stopped"));
        assertEquals(List.of("w1"), shop.stopped);
        assertEquals(TaskStatus.STOPPED.label(), ((Map<?, ?>) listed.getFirst()).get("status"));
    }

    @Test
    void aWorkerCannotStartATaskOfItsOwn() {
        workerOf("count the files", "w1");

        var answer = run("ai.tasks.start", Map.of("_caller", Map.of("sessionId", "session-w1"), "name", "more", "prompt", "More."), true);

        assertTrue(((String) answer.get("error")).startsWith("You are a task's worker"));
    }

    @Test
    void theRouterEndsTheTaskOfAWorkerThatWentQuiet() {
        AgentTask task = workerOf("count the files", "w1");

        // This turn end carries only the worker's last reply and no report, so the task is closed
        // as done with those words quoted and the worker is stopped.
        new TaskRouter(shop, Clock.systemUTC()).turnEnded("w1", new AgentWindowHost.TurnEnd(false, false, null, "There are 42."));

        assertEquals(TaskStatus.DONE, task.getStatus());
        assertEquals("Ended without a report. Its last words: There are 42.", task.getResult());
        assertEquals(List.of("w1"), shop.stopped);
    }

    @Test
    void theRouterFailsTheTaskOfAFailedTurnAndTellsTheSupervisor() {
        AgentTask task = workerOf("count the files", "w1");

        // Set against the previous test, here the first flag is set and the third field holds "no
        // disk", which becomes the FAILED result and is also sent to Ann's inbox.
        new TaskRouter(shop, Clock.systemUTC()).turnEnded("w1", new AgentWindowHost.TurnEnd(true, false, "no disk", null));

        assertEquals(TaskStatus.FAILED, task.getStatus());
        assertEquals("Its turn failed: no disk", task.getResult());
        assertTrue(shop.inbox("a1").list().getFirst().getText().contains("no disk"));
    }

    /**
     * Seats a worker without ai.tasks.start: the task is added for supervisor a1 (Ann), the worker
     * joins as a chat agent with session "session-" + workerId, and workerOpened ties the two
     * together.
     */
    private AgentTask workerOf(String name, String workerId) {
        AgentTask task = AgentTask.of(name, "Count them.", "a1", "Ann", Instant.now());
        shop.tasks().add(task);
        shop.agent(workerId, "Worker");
        shop.tasks().workerOpened(task, workerId, "Worker");
        return task;
    }
}
