/*
 * Runs AgentSession through ChatBackend.CLAUDE_CODE against an executable, collecting every event
 * it emits in a blocking queue. start opens the session on the local host, with the process
 * environment and the temporary folder as working directory, and starts it; close() closes it
 * after each test. until gathers events up to the next of a given type and reply joins their
 * message chunks, so each test prompts, waits for a turn end or a permission request and then
 * checks the text, the files or the error. Tests also cover an executable that exits at once and
 * one that does not exist.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.host.LocalHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Sessions against the stand-in `claude` of stubs/bin, which the build has made runnable. */
class ClaudeCodeSessionTest {

    private static final Path CLAUDE = Path.of("stubs/bin/claude").toAbsolutePath();

    @TempDir
    Path folder;

    /**
     * Receives each event through events::add; until reads it in arrival order.
     */
    private final BlockingQueue<AgentEvent> events = new LinkedBlockingQueue<>();
    private AgentSession session;

    private AgentSession start(String executable) throws IOException {
        session = ChatBackend.CLAUDE_CODE.open(new ChatBackend.Launch(LocalHost.INSTANCE,
                ChatBackend.CLAUDE_CODE.command(executable), System.getenv(), folder.toString(), null), events::add);
        session.start();
        return session;
    }

    @AfterEach
    void close() {
        if (session != null) {
            session.close();
        }
    }

    /** The events up to the next one of the given type, that one last. */
    private List<AgentEvent> until(Class<? extends AgentEvent> type) throws InterruptedException {
        List<AgentEvent> seen = new ArrayList<>();
        while (true) {
            AgentEvent event = events.poll(30, TimeUnit.SECONDS);
            // Thirty seconds with no event fails the test, listing the events seen so far.
            assertNotNull(event, "no " + type.getSimpleName() + " after " + seen);
            seen.add(event);
            if (type.isInstance(event)) {
                return seen;
            }
        }
    }

    private static String reply(List<AgentEvent> events) {
        StringBuilder text = new StringBuilder();
        // Only MessageChunk texts are joined, in order; every other event is skipped.
        events.stream().filter(AgentEvent.MessageChunk.class::isInstance)
                .forEach(event -> text.append(((AgentEvent.MessageChunk) event).text()));
        return text.toString();
    }

    @Test
    void promptRoundTripRepeatsThePromptTwice() throws Exception {
        start(CLAUDE.toString()).prompt("hello there");
        List<AgentEvent> first = until(AgentEvent.TurnEnded.class);
        session.prompt("say: second");
        List<AgentEvent> second = until(AgentEvent.TurnEnded.class);

        assertInstanceOf(AgentEvent.SessionStarted.class, first.getFirst());
        assertEquals("You said: hello there", reply(first));
        assertEquals("second", reply(second));
        assertTrue(((AgentEvent.TurnEnded) second.getLast()).turnCostUsd() > 0);
        // models() must list three entries once turns have run.
        assertEquals(3, session.models().size());
    }

    @Test
    void writeAllowedOnceThenDenied() throws Exception {
        start(CLAUDE.toString()).prompt("ask write a.txt: one");
        AgentEvent.PermissionRequest asked = (AgentEvent.PermissionRequest) until(AgentEvent.PermissionRequest.class).getLast();
        // ALLOW lets a.txt be written; DENY for b.txt must leave no file and an error ToolResult.
        session.answerPermission(asked.requestId(), ClaudeStreamTranslator.ALLOW);
        until(AgentEvent.TurnEnded.class);
        session.prompt("ask write b.txt: two");
        asked = (AgentEvent.PermissionRequest) until(AgentEvent.PermissionRequest.class).getLast();
        session.answerPermission(asked.requestId(), ClaudeStreamTranslator.DENY);
        List<AgentEvent> denied = until(AgentEvent.TurnEnded.class);

        // title() of the second request carries the file name.
        assertEquals("b.txt", asked.title());
        assertEquals("one\n", Files.readString(folder.resolve("a.txt")));
        assertTrue(denied.stream().anyMatch(e -> e instanceof AgentEvent.ToolResult r && r.error()));
        assertTrue(Files.notExists(folder.resolve("b.txt")));
    }

    @Test
    void answeredQuestionReachesTheAgent() throws Exception {
        start(CLAUDE.toString()).prompt("question: Which colour? red | blue");
        AgentEvent.PermissionRequest asked = (AgentEvent.PermissionRequest) until(AgentEvent.PermissionRequest.class).getLast();
        // One list of answers per question; the single question is answered blue.
        session.answerQuestions(asked.requestId(), List.of(List.of("blue")));

        assertTrue(reply(until(AgentEvent.TurnEnded.class)).endsWith("You answered: blue"));
    }

    @Test
    void interruptedTurnEndsAsInterrupted() throws Exception {
        start(CLAUDE.toString()).prompt("slow 20");
        // Waiting for a first chunk ensures the turn is running before it is interrupted.
        until(AgentEvent.MessageChunk.class);
        session.interrupt();
        AgentEvent.TurnEnded ended = (AgentEvent.TurnEnded) until(AgentEvent.TurnEnded.class).getLast();

        assertTrue(ended.error());
        assertEquals(dev.brivezo.plugin.core.ai.projects.Messages.tr("chat.turn.interrupted"), ended.message());
    }

    @Test
    void newEffortResumesTheSameConversation() throws Exception {
        start(CLAUDE.toString()).prompt("one");
        String id = ((AgentEvent.SessionStarted) until(AgentEvent.SessionStarted.class).getLast()).sessionId();
        until(AgentEvent.TurnEnded.class);
        long before = session.pid();
        // A new effort starts a new CLI process, so the pid changes while SessionStarted repeats
        // the old session id.
        session.setEffort("high");
        session.prompt("two");

        assertEquals(id, ((AgentEvent.SessionStarted) until(AgentEvent.SessionStarted.class).getLast()).sessionId());
        assertTrue(session.pid() != before);
    }

    @Test
    void agentThatDiesEndsTheTurnWithItsLastWords() throws Exception {
        Path dying = folder.resolve("dying");
        // Reads two lines of input, writes a login error to stderr and exits 1; the turn must end
        // with an error whose message AgentLogins.isFailure recognises.
        Files.writeString(dying, "#!/bin/sh\nread init\nread prompt\necho 'Invalid API key - Please run /login' >&2\nexit 1\n");
        dying.toFile().setExecutable(true);
        start(dying.toString()).prompt("hello");
        AgentEvent.TurnEnded ended = (AgentEvent.TurnEnded) until(AgentEvent.TurnEnded.class).getLast();

        assertTrue(ended.error());
        assertTrue(AgentLogins.isFailure(ended.message()), ended.message());
    }

    @Test
    void missingExecutableIsNotInstalled() {
        // The path names nothing in the empty temporary folder; start must throw an IOException
        // whose cause is AgentLaunch.NotInstalled.
        IOException failed = assertThrows(IOException.class, () -> start(folder.resolve("claude").toString()));

        assertInstanceOf(AgentLaunch.NotInstalled.class, failed.getCause());
    }
}
