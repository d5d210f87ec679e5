package dev.brivezo.plugin.core.ai.projects.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Builds Swing components: run under xvfb-run. */
class ChatAgentWindowTest {

    private static final Path CLAUDE = Path.of("stubs/bin/claude").toAbsolutePath();

    @TempDir
    Path temp;

    private final BlockingQueue<AgentStatus> statuses = new LinkedBlockingQueue<>();
    private final BlockingQueue<AgentWindowHost.TurnEnd> ends = new LinkedBlockingQueue<>();
    private ProjectStore store;
    private ChatAgentWindow window;

    /** A host that notes the status changes and turn ends the window reports. */
    private final AgentWindowHost host = new AgentWindowHost() {
        @Override public void statusChanged(String agentId, AgentStatus status) { statuses.add(status); }
        @Override public void attentionRequested(String agentId, String message) { }
        @Override public void sessionUpdated(String agentId) { }
        @Override public void turnEnded(String agentId, TurnEnd end) { ends.add(end); }
    };

    private ChatAgentWindow window(String command) throws Exception {
        Path root = Files.createDirectories(temp.resolve("project"));
        AgentDefinition agent = new AgentDefinition();
        agent.setId("a1");
        agent.setName("Claude");
        agent.setCommand(command);
        AiProject project = new AiProject();
        project.setId("p1");
        project.setRoot(root.toString());
        project.getAgents().add(agent);
        ProjectPaths paths = ProjectPaths.of(root, ProjectStorageMode.COMMANDER_PRIVATE, "p1", temp.resolve("home"));
        if (store == null) {
            store = ProjectStore.create(paths, project);
        }
        AtomicReference<ChatAgentWindow> made = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> made.set(new ChatAgentWindow(ChatBackend.CLAUDE_CODE,
                new AgentWindowContext(agent, host, store, null, null))));
        window = made.get();
        return window;
    }

    @AfterEach
    void close() throws Exception {
        if (window != null) {
            SwingUtilities.invokeAndWait(window::close);
        }
        if (store != null) {
            store.close();
        }
    }

    private AgentStatus until(AgentStatus wanted) throws InterruptedException {
        for (AgentStatus seen = statuses.poll(30, TimeUnit.SECONDS); ; seen = statuses.poll(30, TimeUnit.SECONDS)) {
            assertNotNull(seen, "never " + wanted);
            if (seen == wanted) {
                return seen;
            }
        }
    }

    @Test
    void transcriptIsSavedAndReadBackIntoTheSameEvents() throws Exception {
        ChatAgentWindow first = window(null);
        Instant at = Instant.parse("2025-05-01T10:00:00Z");
        List<AgentEvent> said = List.of(
                new AgentEvent.UserMessage("Write a file", List.of(), at),
                new AgentEvent.MessageChunk("Writing ", at),
                new AgentEvent.MessageChunk("it now.", at),
                new AgentEvent.ToolCall("t1", null, "Write", "notes.txt", "hello"),
                new AgentEvent.ToolResult("t1", false, "written"),
                new AgentEvent.TurnEnded(false, null, 0.25, 1200L, at, 0.25));
        SwingUtilities.invokeAndWait(() -> said.forEach(first::heard));

        String transcript = store.transcripts().tail("a1", 100_000);
        List<AgentEvent> read = ChatAgentWindow.restored(transcript);
        // The reply's two chunks are saved as one.
        assertEquals(List.of(said.get(0), new AgentEvent.MessageChunk("Writing it now.", at),
                said.get(3), said.get(4), said.get(5)), read);
    }

    @Test
    void promptRoundTripAndAnEmptyPromptIsNotSent() throws Exception {
        ChatAgentWindow chat = window(CLAUDE.toString());
        SwingUtilities.invokeAndWait(chat::start);
        until(AgentStatus.IDLE);

        AtomicReference<Boolean> sent = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> sent.set(chat.send("  \n ", List.of())));
        assertFalse(sent.get());
        SwingUtilities.invokeAndWait(() -> sent.set(chat.send("hello there", List.of())));
        assertTrue(sent.get());

        AgentWindowHost.TurnEnd end = ends.poll(30, TimeUnit.SECONDS);
        assertNotNull(end);
        assertFalse(end.failed());
        assertTrue(end.reply().contains("hello there"), end.reply());
        // Only the one prompt reached the transcript.
        assertEquals(1, ChatAgentWindow.restored(store.transcripts().tail("a1", 100_000)).stream()
                .filter(AgentEvent.UserMessage.class::isInstance).count());
    }

    @Test
    void missingCliShowsTheNotInstalledCard() throws Exception {
        ChatAgentWindow chat = window(temp.resolve("nowhere/claude").toString());
        SwingUtilities.invokeAndWait(chat::start);
        until(AgentStatus.FAILED);
        AtomicReference<MissingCliCard> card = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> card.set(find(chat.component(), MissingCliCard.class)));
        assertNotNull(card.get());
    }

    @Test
    void usageLimitSchedulesTheAutomaticContinue() throws Exception {
        ChatAgentWindow chat = window(null);
        long resets = Instant.now().plusSeconds(3600).getEpochSecond();
        SwingUtilities.invokeAndWait(() -> chat.heard(new AgentEvent.TurnEnded(true,
                "Claude AI usage limit reached|" + resets, null, null, Instant.now())));

        assertTrue(ends.poll(5, TimeUnit.SECONDS).limited());
        List<AgentEvent> read = ChatAgentWindow.restored(store.transcripts().tail("a1", 100_000));
        AgentEvent.Notice notice = assertInstanceOf(AgentEvent.Notice.class, read.getLast());
        assertTrue(notice.text().startsWith("The usage limit was reached"), notice.text());
    }

    private static <T> T find(Component in, Class<T> type) {
        if (type.isInstance(in)) {
            return type.cast(in);
        }
        if (in instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
