/*
 * Checks that ProjectDesktop opens one frame per project agent through the registered window
 * provider, places each frame at the bounds kept in ProjectStore, and writes moved and iconified
 * state back when it closes. The first test writes a layout with ProjectStore.create and builds
 * the desktop on the event thread. It then drains queued openings with empty events, asserts,
 * changes the frames and closes the desktop. Last, it reopens the store from the same paths to
 * read the saved layout. The second test checks how workingDirectoryValue turns a path into its
 * stored form.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindow;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowProvider;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowRegistry;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: run under xvfb-run. */
class ProjectDesktopTest {

    /**
     * Each test gets a fresh directory, which holds both the project root and the home directory.
     */
    @TempDir
    Path temp;

    /** A window that only notes what the desktop asked of it. */
    static final class TestWindow implements AgentWindow {
        /**
         * The desktop places this panel in the agent's frame, so it only needs to exist.
         */
        final JPanel panel = new JPanel();
        /**
         * The first test asserts these two flags on every window the provider made: set by start
         * and close.
         */
        boolean started;
        boolean closed;

        @Override public JComponent component() { return panel; }
        @Override public void start() { started = true; }
        @Override public void stop() { }
        @Override public void prompt(String text) { }
        @Override public AgentStatus status() { return AgentStatus.IDLE; }
        @Override public String title() { return null; }
        @Override public void close() { closed = true; }
    }

    /**
     * Records each context it is given, in call order; its kind is the one agent() writes into
     * every definition.
     */
    static final class TestProvider implements AgentWindowProvider {
        final List<AgentWindowContext> contexts = new ArrayList<>();
        final List<TestWindow> windows = new ArrayList<>();

        @Override public String kind() { return "test.window"; }
        @Override public String displayName() { return "Test"; }
        @Override public AgentWindow createWindow(AgentWindowContext context) {
            contexts.add(context);
            TestWindow window = new TestWindow();
            windows.add(window);
            return window;
        }
    }

    @Test
    void opensOneFramePerAgentAndSavesTheLayoutItIsLeftIn() throws Exception {
        Path root = Files.createDirectories(temp.resolve("project"));
        Path home = temp.resolve("home");
        AiProject project = new AiProject();
        project.setId("p1");
        project.setRoot(root.toString());
        project.getAgents().add(agent("a1", "First"));
        project.getAgents().add(agent("a2", "Second"));
        // The same paths are opened again later, so the layout written here and the one saved on
        // close are read from one place.
        ProjectPaths paths = ProjectPaths.of(root, ProjectStorageMode.COMMANDER_PRIVATE, "p1", home);
        // The desktop later reads these bounds from a freshly opened store, so the test relies on
        // closing the store after markDesktopDirty to write the layout.
        try (ProjectStore created = ProjectStore.create(paths, project)) {
            ProjectStore.Window stored = created.desktop().windowOrCreate("a1");
            stored.setX(10);
            stored.setY(20);
            stored.setWidth(300);
            stored.setHeight(200);
            created.markDesktopDirty();
        }

        TestProvider provider = new TestProvider();
        AtomicReference<ProjectDesktop> desktop = new AtomicReference<>();
        AtomicReference<JFrame> shown = new AtomicReference<>();
        // Swing work runs on the event thread; invokeAndWait blocks until it ends, so desktop and
        // shown are set once it returns.
        SwingUtilities.invokeAndWait(() -> {
            try {
                desktop.set(new ProjectDesktop(ProjectStore.open(paths),
                        new AgentWindowRegistry(List.of(provider)), null, null, home));
            } catch (java.io.IOException e) {
                // A Runnable cannot throw a checked exception, so the IOException from open is
                // wrapped.
                throw new IllegalStateException(e);
            }
            JFrame frame = new JFrame();
            frame.add(desktop.get());
            frame.setSize(1000, 800);
            frame.setVisible(true);
            shown.set(frame);
            // Called once the frame is visible; the openings it queues are drained by the loop
            // below.
            desktop.get().openAgents();
        });
        // The agents open one per event; a few empty events let them all through.
        for (int i = 0; i < 5; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }

        // The contexts arrive in the project's agent order, a1 then a2.
        assertEquals(List.of("a1", "a2"), provider.contexts.stream().map(AgentWindowContext::agentId).toList());
        assertTrue(provider.windows.stream().allMatch(w -> w.started));
        // A copy, so the list used below no longer follows the desktop's own collection after
        // close.
        List<AgentFrame> frames = List.copyOf(desktop.get().frames());
        assertEquals(2, frames.size());
        // Only a1 had bounds stored, and its frame gets exactly 10, 20, 300, 200.
        assertEquals(new Rectangle(10, 20, 300, 200), frames.get(0).getBounds());

        SwingUtilities.invokeAndWait(() -> {
            // Moves a1 to 40, 50 while keeping its size, and iconifies a2; closing the desktop
            // must save both, so the reopened store expects 40, 50, 300, 200 for a1 and iconified
            // for a2.
            frames.get(0).setLocation(40, 50);
            frames.get(1).setIconified(true);
            desktop.get().close();
            shown.get().dispose();
        });

        assertTrue(provider.windows.stream().allMatch(w -> w.closed));
        try (ProjectStore reopened = ProjectStore.open(paths)) {
            ProjectStore.Window first = reopened.desktop().window("a1").orElseThrow();
            assertEquals(new Rectangle(40, 50, 300, 200),
                    new Rectangle(first.getX(), first.getY(), first.getWidth(), first.getHeight()));
            assertFalse(first.isIconified());
            assertTrue(reopened.desktop().window("a2").orElseThrow().isIconified());
        }
    }

    @Test
    void workingDirectoryIsStoredRelativeInsideTheProject() {
        Path root = temp.resolve("project");
        // The root itself is stored as null.
        assertEquals(null, ProjectDesktop.workingDirectoryValue(root, root));
        // A directory inside the root is stored relative, with the platform separator, hence
        // Path.of rather than a literal "src/app".
        assertEquals(Path.of("src", "app").toString(), ProjectDesktop.workingDirectoryValue(root.resolve("src/app"), root));
        // A directory outside the root is stored as its absolute path.
        assertEquals(temp.resolve("elsewhere").toAbsolutePath().toString(),
                ProjectDesktop.workingDirectoryValue(temp.resolve("elsewhere"), root));
    }

    private static AgentDefinition agent(String id, String name) {
        AgentDefinition agent = new AgentDefinition();
        agent.setId(id);
        agent.setName(name);
        // This matches TestProvider.kind(), so both agents' windows come from that provider.
        agent.setWindowKind("test.window");
        return agent;
    }
}
