/*
 * Drives SshHost against the loopback sshd, with a small shell loop as the agent. It covers
 * starting, listing and stopping an agent, and detaching then reattaching at a byte offset. It
 * also resumes after every connection is cut and checks the message for a command that is missing.
 * The server and host are made once and shared by all tests.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The helper script driven through SshHost over a real OpenSSH server on the loopback address. */
@Timeout(60)
class SshHostTest {

    /** Says ready, then answers each line it reads, and ends with status 3 on "bye". */
    private static final List<String> ECHO = List.of("sh", "-c",
            "echo ready; while read line; do echo \"got $line\"; [ \"$line\" = bye ] && exit 3; done");

    @TempDir
    static Path dir;
    static LoopbackSshd sshd;
    static SshHost host;

    @BeforeAll
    static void server() throws Exception {
        sshd = new LoopbackSshd(dir);
        host = new SshHost(new SystemSsh(sshd.target()));
    }

    @AfterAll
    static void down() {
        // The check covers a server that never started, as when sshd is not installed and the
        // class is skipped.
        if (sshd != null) {
            sshd.close();
        }
    }

    /**
     * Tests read just the lines they expect, since reading further would wait on the agent.
     */
    private static BufferedReader lines(AgentProcess process) {
        return new BufferedReader(new InputStreamReader(process.output(), StandardCharsets.UTF_8));
    }

    private static void say(AgentProcess process, String line) throws IOException {
        process.input().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Flushing sends the line at once; the shell loop answers only when a whole line arrives.
        process.input().flush();
    }

    @Test
    void anAgentStartsAnswersAndStops() throws Exception {
        var agent = (RemoteAgentProcess) host.start(ECHO, Map.of(), host.folder("~"));
        var out = lines(agent);
        assertEquals("ready", out.readLine());
        say(agent, "hello");
        assertEquals("got hello", out.readLine());
        // The listing gives one line per running agent, starting with its id and a space.
        assertTrue(host.list().stream().anyMatch(line -> line.startsWith(agent.id() + " ")));

        agent.stop();
        // 143 is 128 plus 15, the status of a shell ended by SIGTERM.
        assertEquals(143, agent.waitFor());
        agent.stopped().toCompletableFuture().get(30, TimeUnit.SECONDS);
        // After stopped completes, the agent is no longer listed.
        assertFalse(host.list().stream().anyMatch(line -> line.startsWith(agent.id() + " ")));
    }

    @Test
    void outputResumesFromAnOffsetAndEndsWithTheAgentsStatus() throws Exception {
        var first = (RemoteAgentProcess) host.start(ECHO, Map.of(), dir.toString());
        var out = lines(first);
        assertEquals("ready", out.readLine());
        say(first, "one");
        assertEquals("got one", out.readLine());
        // Detaching leaves the agent running on the server, which the reattach below relies on.
        first.detach();

        // "ready\n" is 6 bytes: the output picks up at "got one".
        var again = host.reattach(first.id(), 6);
        out = lines(again);
        assertEquals("got one", out.readLine());
        say(again, "bye");
        assertEquals("got bye", out.readLine());
        // The loop exits with 3 on bye, and that status reaches the reattached process.
        assertEquals(3, again.waitFor());
    }

    @Test
    void aCutConnectionIsResumedWithoutRepeatingInputOrOutput() throws Exception {
        var agent = host.start(ECHO, Map.of(), dir.toString());
        var out = lines(agent);
        assertEquals("ready", out.readLine());
        say(agent, "before");
        assertEquals("got before", out.readLine());

        // Kills only the server's child processes, so the client has to reconnect to the
        // still-listening server.
        sshd.cut();
        // The frame of "before" is sent again over the new connection; only "after" may reach the agent.
        say(agent, "after");
        assertEquals("got after", out.readLine());
        say(agent, "bye");
        assertEquals("got bye", out.readLine());
        assertEquals(3, agent.waitFor());
    }

    @Test
    void aMissingCommandIsReportedAsNotInstalled() {
        // The start fails with an IOException whose message names the command.
        var failed = assertThrows(IOException.class, () -> host.start(List.of("no-such-agent-cli"), Map.of(), dir.toString()));
        assertEquals("no-such-agent-cli is not installed on this server, or not on its PATH", failed.getMessage());
    }
}
