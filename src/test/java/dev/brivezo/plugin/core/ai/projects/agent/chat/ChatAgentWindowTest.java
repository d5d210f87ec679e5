/*
 * Drives ChatAgentWindow end to end against executable scripts, some from stubs/bin and some
 * written into the temporary folder to record their process ids or arguments before running the
 * stubs/bin script. Each test builds its window through window(...), which sets up the project,
 * the store and an AgentWindowContext and keeps the window so close() can shut it and then the
 * store. The window reports to the anonymous host, which feeds two blocking queues: until reads
 * statuses, and tests poll ends to wait for a turn to finish. Every construction of and call on a
 * window runs through SwingUtilities.invokeAndWait, so its effects are in place before the test
 * goes on.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderLibrary;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderStrip;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Builds Swing components: run under xvfb-run. */
class ChatAgentWindowTest {

    /**
     * Made absolute once, so the wrapper scripts written into the temporary folder can exec it by
     * full path.
     */
    private static final Path CLAUDE = Path.of("stubs/bin/claude").toAbsolutePath();

    // Agents the test stopped may still be writing their session files as it ends.
    @TempDir(cleanup = org.junit.jupiter.api.io.CleanupMode.NEVER)
    Path temp;

    /**
     * Filled by statusChanged; until consumes it, with a timeout, to wait for a given status.
     */
    private final BlockingQueue<AgentStatus> statuses = new LinkedBlockingQueue<>();
    /**
     * Filled by turnEnded; tests poll it to know a reply has finished and to read how it ended.
     */
    private final BlockingQueue<AgentWindowHost.TurnEnd> ends = new LinkedBlockingQueue<>();
    /**
     * Created by the first window call of a test and reused by any later one, so a reopened window
     * sees the same transcripts and history; close() closes it.
     */
    private ProjectStore store;
    /**
     * The last window built; a test that closes its window itself sets this to null so close()
     * does not close it again.
     */
    private ChatAgentWindow window;
    /** Whether the next window's agent is incognito: then, as on the desktop, none of the project's. */
    private boolean incognito;

    /** A host that notes the status changes and turn ends the window reports. */
    private final AgentWindowHost host = new AgentWindowHost() {
        @Override public void statusChanged(String agentId, AgentStatus status) { statuses.add(status); }
        // Attention requests and session updates are ignored; no test waits on them.
        @Override public void attentionRequested(String agentId, String message) { }
        @Override public void sessionUpdated(String agentId) { }
        @Override public void turnEnded(String agentId, TurnEnd end) { ends.add(end); }
    };

    /**
     * A Claude Code window with no LM Studio model.
     */
    private ChatAgentWindow window(String command) throws Exception {
        return window(ChatBackend.CLAUDE_CODE, command, null);
    }

    /**
     * Every window gets an agent with id a1 and the given command, in the project folder under the
     * temporary folder.
     */
    private ChatAgentWindow window(ChatBackend backend, String command, String lmStudioModel) throws Exception {
        Path root = Files.createDirectories(temp.resolve("project"));
        AgentDefinition agent = new AgentDefinition();
        agent.setId("a1");
        agent.setName("Claude");
        agent.setCommand(command);
        agent.setLmStudioModel(lmStudioModel);
        agent.setIncognito(incognito);
        AiProject project = new AiProject();
        project.setId("p1");
        project.setRoot(root.toString());
        // An incognito agent stays out of the project's agent list, so the store never records it.
        if (!incognito) {
            project.getAgents().add(agent);
        }
        // The store's home lies under the temporary folder rather than the user's own.
        ProjectPaths paths = ProjectPaths.of(root, ProjectStorageMode.COMMANDER_PRIVATE, "p1", temp.resolve("home"));
        // Only the first call creates the store, so a second window in one test shares the first's
        // files.
        if (store == null) {
            store = ProjectStore.create(paths, project);
        }
        AtomicReference<ChatAgentWindow> made = new AtomicReference<>();
        // The window is built on the event thread; the reference carries it back out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> made.set(new ChatAgentWindow(backend,
                new AgentWindowContext(agent, host, store, null, null))));
        window = made.get();
        return window;
    }

    @AfterEach
    void close() throws Exception {
        if (window != null) {
            // The window is closed before the store it was given.
            SwingUtilities.invokeAndWait(window::close);
        }
        if (store != null) {
            store.close();
        }
    }

    /** Every window's Loader FX strip reads the shared library: here it lives in a temporary folder. */
    @BeforeAll
    static void loadersAside() throws Exception {
        System.setProperty(LoaderLibrary.ROOT_PROPERTY, Files.createTempDirectory("loaderfx").toString());
    }

    /**
     * Reads statuses in order, dropping those before the wanted one, and fails once 30 seconds
     * pass with no new status, so a status never reached ends the test instead of hanging it. Each
     * status read is consumed, so a later call only sees statuses reported after this one.
     */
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
        // With a null command no CLI runs; events are fed straight into heard.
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
        // Reads a1's transcript back and rebuilds its events through restored.
        List<AgentEvent> read = ChatAgentWindow.restored(transcript);
        // The reply's two chunks are saved as one.
        assertEquals(List.of(said.get(0), new AgentEvent.MessageChunk("Writing it now.", at),
                said.get(3), said.get(4), said.get(5)), read);
    }

    @Test
    void promptRoundTripAndAnEmptyPromptIsNotSent() throws Exception {
        // The session must reach IDLE before any prompt is sent.
        ChatAgentWindow chat = window(CLAUDE.toString());
        SwingUtilities.invokeAndWait(chat::start);
        until(AgentStatus.IDLE);

        AtomicReference<Boolean> sent = new AtomicReference<>();
        // Text of only spaces and a newline makes send return false; the count below shows it was
        // not saved either.
        SwingUtilities.invokeAndWait(() -> sent.set(chat.send("  \n ", List.of())));
        assertFalse(sent.get());
        SwingUtilities.invokeAndWait(() -> sent.set(chat.send("hello there", List.of())));
        assertTrue(sent.get());

        AgentWindowHost.TurnEnd end = ends.poll(30, TimeUnit.SECONDS);
        assertNotNull(end);
        assertFalse(end.failed());
        // The reply contains the prompt's text, which shows the prompt reached the CLI.
        assertTrue(end.reply().contains("hello there"), end.reply());
        // Only the one prompt reached the transcript.
        assertEquals(1, ChatAgentWindow.restored(store.transcripts().tail("a1", 100_000)).stream()
                .filter(AgentEvent.UserMessage.class::isInstance).count());
    }

    @Test
    void theLoaderStripPlaysThroughATurnAndStopsAfterIt() throws Exception {
        // Compares painted frames: two 250 ms apart while a turn runs must differ, and two 400 ms
        // apart after it ends must match.
        ChatAgentWindow chat = window(CLAUDE.toString());
        SwingUtilities.invokeAndWait(chat::start);
        until(AgentStatus.IDLE);
        AtomicReference<LoaderStrip> strip = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> strip.set(find(chat.component(), LoaderStrip.class)));
        assertNotNull(strip.get());

        // The stand-in agent takes two seconds over this reply.
        SwingUtilities.invokeAndWait(() -> chat.send("slow 2", List.of()));
        int[] first = frame(strip.get());
        Thread.sleep(250);
        assertFalse(Arrays.equals(first, frame(strip.get())), "the strip stood still during the turn");
        // shown() must not be null during the turn; failure() supplies the assertion message.
        assertNotNull(strip.get().shown(), strip.get().failure());

        assertNotNull(ends.poll(30, TimeUnit.SECONDS));
        // A short pause after the turn end before the first still frame is taken.
        Thread.sleep(100);
        int[] after = frame(strip.get());
        Thread.sleep(400);
        assertTrue(Arrays.equals(after, frame(strip.get())), "the strip went on after the turn");
    }

    /** The strip's picture as it paints now, at the size its row gives it. */
    private static int[] frame(LoaderStrip strip) throws Exception {
        // A fixed 220 by 36 canvas; the strip is sized to its preferred size and painted into it.
        BufferedImage image = new BufferedImage(220, 36, BufferedImage.TYPE_INT_ARGB);
        SwingUtilities.invokeAndWait(() -> {
            strip.setSize(strip.getPreferredSize());
            var graphics = image.createGraphics();
            strip.paint(graphics);
            graphics.dispose();
        });
        // Reads the whole canvas with a scan width of 220, so equal arrays mean identical
        // pictures.
        return image.getRGB(0, 0, 220, 36, null, 0, 220);
    }

    @Test
    void aStartCalledOffBeforeItsSessionIsReadyLeavesNoCliRunning() throws Exception {
        // A claude that notes its process id, then is the stand-in.
        Path pids = temp.resolve("pids");
        Path claude = temp.resolve("claude");
        // $$ is the shell's process id, and exec runs the stubs/bin script in that same process,
        // so each line written is the id of a running CLI.
        Files.writeString(claude, "#!/bin/sh\necho $$ >>'" + pids + "'\nexec '" + CLAUDE + "' \"$@\"\n");
        claude.toFile().setExecutable(true);
        ChatAgentWindow chat = window(claude.toString());
        // Retry pressed twice, then the window closed (or History opened another conversation) as both start.
        SwingUtilities.invokeAndWait(() -> {
            // Two starts and a stop in one event-thread task, so nothing else runs between them.
            chat.start();
            chat.start();
            chat.stop();
        });
        // Waits up to about 30 seconds (300 tries of 100 ms) for both launches to record their
        // ids.
        for (int tries = 0; (!Files.exists(pids) || Files.readAllLines(pids).size() < 2) && tries < 300; tries++) {
            Thread.sleep(100);
        }
        for (String pid : Files.readAllLines(pids)) {
            // A process that has already ended gives an empty Optional and is passed over.
            Optional<ProcessHandle> cli = ProcessHandle.of(Long.parseLong(pid.strip()));
            if (cli.isPresent()) {
                // Each CLI still alive must exit within 30 seconds, or get throws a
                // TimeoutException and the test fails.
                cli.get().onExit().get(30, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void missingCliShowsTheNotInstalledCard() throws Exception {
        // A path inside the temporary folder that was never created.
        ChatAgentWindow chat = window(temp.resolve("nowhere/claude").toString());
        SwingUtilities.invokeAndWait(chat::start);
        // The window must report FAILED before the card is looked for.
        until(AgentStatus.FAILED);
        AtomicReference<MissingCliCard> card = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> card.set(find(chat.component(), MissingCliCard.class)));
        assertNotNull(card.get());
    }

    @Test
    void usageLimitSchedulesTheAutomaticContinue() throws Exception {
        ChatAgentWindow chat = window(null);
        // A reset time an hour ahead in epoch seconds, carried after the pipe in the turn end's
        // message.
        long resets = Instant.now().plusSeconds(3600).getEpochSecond();
        SwingUtilities.invokeAndWait(() -> chat.heard(new AgentEvent.TurnEnded(true,
                "Claude AI usage limit reached|" + resets, null, null, Instant.now())));

        // The turn end must report limited(); if none arrives within 5 seconds, poll gives null
        // and the call fails the test.
        assertTrue(ends.poll(5, TimeUnit.SECONDS).limited());
        List<AgentEvent> read = ChatAgentWindow.restored(store.transcripts().tail("a1", 100_000));
        // The last saved event must be a notice about the reached limit.
        AgentEvent.Notice notice = assertInstanceOf(AgentEvent.Notice.class, read.getLast());
        assertTrue(notice.text().startsWith("The usage limit was reached"), notice.text());
    }

    @Test
    void aTurnThatWritesAFileAddsItsFilesChangedRow() throws Exception {
        ChatAgentWindow chat = window(CLAUDE.toString());
        Path root = temp.resolve("project");
        // Makes the project folder a git repository; git must exit with 0.
        assertEquals(0, new ProcessBuilder("git", "init", "-q", root.toString()).inheritIO().start().waitFor());
        SwingUtilities.invokeAndWait(chat::start);
        until(AgentStatus.IDLE);
        SwingUtilities.invokeAndWait(() -> chat.send("write notes.txt: hello", List.of()));
        assertNotNull(ends.poll(30, TimeUnit.SECONDS));

        AgentEvent.FilesChanged changed = null;
        // The row may be saved after the turn end arrives, so the transcript is reread up to about
        // 100 times, 100 ms apart.
        for (int tries = 0; changed == null && tries < 100; tries++) {
            Thread.sleep(100);
            changed = ChatAgentWindow.restored(store.transcripts().tail("a1", 100_000)).stream()
                    .filter(AgentEvent.FilesChanged.class::isInstance).map(AgentEvent.FilesChanged.class::cast)
                    .findFirst().orElse(null);
        }
        assertNotNull(changed, "no files changed row");
        // The first changed file must be the one the prompt asked for.
        AgentEvent.ChangedFile file = changed.getFiles().getFirst();
        assertEquals("notes.txt", file.getPath());
        // The Write call named it: the change is the agent's.
        assertTrue(file.isAgent());
    }

    @Test
    void anIncognitoGrokWorksInItsRoomAndNothingOfItOutlivesTheWindow() throws Exception {
        // Set before window(...), so the agent is built incognito and kept out of the project.
        incognito = true;
        ChatAgentWindow chat = window(ChatBackend.GROK, Path.of("stubs/bin/grok").toAbsolutePath().toString(), null);
        SwingUtilities.invokeAndWait(chat::start);
        until(AgentStatus.IDLE);
        SwingUtilities.invokeAndWait(() -> chat.prompt("hello"));
        assertNotNull(ends.poll(30, TimeUnit.SECONDS));
        // The room sits in the system temporary folder under brivezo-incognito, named by the agent
        // id.
        Path room = Path.of(System.getProperty("java.io.tmpdir"), "brivezo-incognito", "a1");
        // Grok's throwaway home lies inside the room.
        assertTrue(Files.isDirectory(room.resolve("runtime").resolve(GrokIncognito.FOLDER)), room.toString());

        SwingUtilities.invokeAndWait(chat::close);
        // Already closed here, so close() must not close it again.
        window = null;
        // Closing the window removes the whole room.
        assertFalse(Files.exists(room));
        // Its record, transcript, conversation and history entry went with the room: the project's files never name it.
        store.flush();
        try (var files = Files.walk(store.paths().directory())) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Every regular file under the store's directory is checked, by path and by
                // content, for the id a1.
                assertFalse(file.toString().contains("a1") || Files.readString(file).contains("a1"), file.toString());
            }
        }
    }

    /**
     * Searches the component tree depth first, the root included, and returns the first component
     * of the type, or null if there is none.
     */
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

    @Test
    void aReopenedConversationStartsOnTheModelItsHistoryEntryHolds() throws Exception {
        // A claude that notes its arguments, then is the stand-in.
        Path args = temp.resolve("args");
        Path claude = temp.resolve("claude");
        // printf writes each argument on its own line and > overwrites the file, so args holds
        // only the latest launch's arguments.
        Files.writeString(claude, "#!/bin/sh\nprintf '%s\\n' \"$@\" >'" + args + "'\nexec '" + CLAUDE + "' \"$@\"\n");
        claude.toFile().setExecutable(true);
        ChatAgentWindow first = window(claude.toString());
        SwingUtilities.invokeAndWait(first::start);
        until(AgentStatus.IDLE);
        SwingUtilities.invokeAndWait(() -> first.send("hello", List.of()));
        assertNotNull(ends.poll(30, TimeUnit.SECONDS));
        // The user picks opus, and the next prompt records it in the conversation's history entry.
        SwingUtilities.invokeAndWait(() -> {
            // As the user's click does, opening the picker fills it with the session's models.
            ChatHeader header = find(first.component(), ChatHeader.class);
            header.model.firePopupMenuWillBecomeVisible();
            // The model choice is made on the event thread, as the user would make it.
            header.model.setSelectedItem("opus");
        });
        SwingUtilities.invokeAndWait(() -> first.send("again", List.of()));
        assertNotNull(ends.poll(30, TimeUnit.SECONDS));
        SwingUtilities.invokeAndWait(first::close);
        // Statuses left from the first window are dropped, so until waits for the reopened
        // window's own IDLE.
        statuses.clear();
        // Removing the file lets the wait below tell when the reopened launch has written it.
        Files.delete(args);

        // The reopened window shares the store the first window made, where its history entry was
        // saved.
        ChatAgentWindow reopened = window(claude.toString());
        SwingUtilities.invokeAndWait(reopened::start);
        until(AgentStatus.IDLE);
        // Claude's window is ready as its process starts, before the wrapper has noted the arguments.
        for (int tries = 0; !Files.exists(args) && tries < 100; tries++) {
            Thread.sleep(100);
        }
        List<String> launched = Files.readAllLines(args);
        // The argument after --model is the one the history entry held.
        assertEquals("opus", launched.get(launched.indexOf("--model") + 1));
    }

    @Test
    void aPiAgentOnAnLmStudioModelStartsPiOnThatModel() throws Exception {
        // A pi that notes its arguments, then is the stand-in.
        Path args = temp.resolve("args");
        Path pi = temp.resolve("pi");
        Files.writeString(pi, "#!/bin/sh\nprintf '%s\\n' \"$@\" >'" + args + "'\nexec '"
                + Path.of("stubs/bin/pi").toAbsolutePath() + "' \"$@\"\n");
        pi.toFile().setExecutable(true);
        // user.home points into the temporary folder only while the session starts, so pi's
        // models.json is written there; finally puts the old value back.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", temp.toString());
        try {
            ChatAgentWindow chat = window(ChatBackend.PI, pi.toString(), "qwen/qwen3-4b");
            SwingUtilities.invokeAndWait(chat::start);
            until(AgentStatus.IDLE);
        } finally {
            System.setProperty("user.home", home);
        }
        List<String> launched = Files.readAllLines(args);
        // The LM Studio model name gets an lmstudio/ prefix on pi's command line.
        assertEquals("lmstudio/qwen/qwen3-4b", launched.get(launched.indexOf("--model") + 1));
        // Pi finds the provider that model names in its models.json.
        String models = Files.readString(temp.resolve(".pi/agent/models.json"));
        // The file must name both the lmstudio provider and the model.
        assertTrue(models.contains("\"lmstudio\"") && models.contains("qwen/qwen3-4b"), models);
    }
}
