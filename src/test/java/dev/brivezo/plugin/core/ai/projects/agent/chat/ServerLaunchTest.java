/*
 * Starts the chat session of an agent bound to a named server, reaching a loopback SSH server that
 * is started once for the whole class. up lists that server in a BrivezoSettings, hooks the
 * settings and NetServers onto one event bus, and points the shared ServerSpec at the server's id
 * "loop". The tests then call ServerLaunch.on with that spec. down closes the SSH server after
 * every test has run, and the class-wide 90-second timeout ends a run whose remote side hangs.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.host.NetAgentServers;
import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.host.LoopbackSshd;
import dev.brivezo.plugin.core.ai.projects.host.NetServers;
import dev.brivezo.plugin.core.ai.projects.host.SshHost;
import dev.brivezo.plugin.core.ai.projects.model.ServerSpec;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * An agent whose definition names a server: its chat session starts through SshHost, over the shell
 * the stand-in host's Net answers give for a server in its settings, here a loopback OpenSSH server.
 */
@Timeout(90)
class ServerLaunchTest {

    @TempDir
    static Path dir;
    static LoopbackSshd sshd;
    /**
     * Filled in once by up and shared unchanged by both tests.
     */
    static ServerSpec server = new ServerSpec();

    @BeforeAll
    static void up() throws Exception {
        sshd = new LoopbackSshd(dir);
        BrivezoSettings settings = new BrivezoSettings();
        var target = sshd.target();
        // The destination has the form user@host and is split at the first '@': the part before it
        // becomes username and the part after it becomes host.
        int at = target.destination().indexOf('@');
        // The keys id, name, host, port, username and options describe the server. The id "loop"
        // is the value the ServerSpec refers to below.
        settings.set("net", "servers", List.of(Map.of("id", "loop", "name", "Loopback",
                "host", target.destination().substring(at + 1), "port", target.port(),
                "username", target.destination().substring(0, at), "options", target.options())));
        BrivezoEventBus bus = new BrivezoEventBus();
        // Both calls use the same bus; the first assertion of the first test checks that
        // NetServers.list then reports the server named in these settings.
        NetAgentServers.answer(bus, settings);
        NetServers.install(bus);
        server.setServer("loop");
        server.setServerName("Loopback");
        // "~" selects the remote user's home folder as the folder to work in.
        server.setFolder("~");
    }

    @AfterAll
    static void down() {
        // sshd stays null if the LoopbackSshd constructor threw, and the guard keeps a
        // NullPointerException here from hiding that setup failure.
        if (sshd != null) {
            sshd.close();
        }
    }

    @Test
    void thePiSessionRunsOnTheServer() throws Exception {
        assertEquals("Loopback", NetServers.list().getFirst().name());
        // The remote command runs the test's own java binary with the test classpath. The loopback
        // server runs on the same machine, so both paths resolve there.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = List.of(java, "-cp", System.getProperty("java.class.path"),
                "dev.brivezo.stubs.agent.StandInAgent", "pi");
        // Because the spec names a server, the returned launch must carry an SshHost rather than a
        // local host.
        ChatBackend.Launch launch = ServerLaunch.on(server, command, null);
        assertInstanceOf(SshHost.class, launch.host());

        BlockingQueue<AgentEvent> events = new LinkedBlockingQueue<>();
        // try-with-resources closes the session even when an assertion inside fails.
        try (AgentSession session = ChatBackend.PI.open(launch, events::add)) {
            session.start();
            session.prompt("hello from afar");
            StringBuilder reply = new StringBuilder();
            // Each poll waits up to 30 seconds and returns null on timeout. That null becomes an
            // AssertionError quoting the reply gathered so far. The loop stops at TurnEnded, keeps
            // only MessageChunk text and skips every other event.
            for (AgentEvent event = events.poll(30, TimeUnit.SECONDS); !(event instanceof AgentEvent.TurnEnded);
                    event = events.poll(30, TimeUnit.SECONDS)) {
                if (event == null) {
                    throw new AssertionError("No end of the turn; so far " + reply);
                }
                if (event instanceof AgentEvent.MessageChunk chunk) {
                    reply.append(chunk.text());
                }
            }
            // contains allows text around the echoed prompt. The second argument makes a failure
            // show the whole reply.
            assertTrue(reply.toString().contains("You said: hello from afar"), reply.toString());
        }
    }

    @Test
    void aMissingCliIsNotInstalledOnThatServer() {
        // No executable with this name exists on the server, so ServerLaunch.on throws an
        // IOException instead of returning a launch.
        IOException failed = assertThrows(IOException.class,
                () -> ServerLaunch.on(server, List.of("no-such-agent-cli", "--mode", "rpc"), null));
        // notInstalled turns the failure into a NotInstalled whose message names the server.
        // serverIn reads the name back as an Optional, and orElseThrow fails the test if it is
        // absent.
        AgentLaunch.NotInstalled missing = ChatAgentWindow.notInstalled(failed);
        assertEquals("Loopback", AgentLaunch.NotInstalled.serverIn(missing.getMessage()).orElseThrow());
    }
}
