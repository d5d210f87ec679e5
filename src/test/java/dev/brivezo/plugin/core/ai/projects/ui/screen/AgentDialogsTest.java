/*
 * Drives AgentDialogs.editAgent on the test thread while a virtual thread plays the user. The user
 * waits for each dialog by title, enters a name already taken, reads and confirms the error, and
 * cancels the form that reopens. editAgent must then return null, after showing exactly one
 * name-taken message. Components are found by walking each dialog's container tree, and every
 * click and read runs on the Swing event thread through invokeAndWait.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowRegistry;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the modal editor as a user would. Needs a display: run under xvfb-run. */
class AgentDialogsTest {

    /**
     * Captions come from UIManager, the texts JOptionPane puts on its buttons, so button lookup by
     * text finds them.
     */
    private static final String OK = UIManager.getString("OptionPane.okButtonText");
    private static final String CANCEL = UIManager.getString("OptionPane.cancelButtonText");

    @TempDir
    Path temp;

    @Test
    void theEditorRefusesANameAnotherAgentHas() throws Exception {
        List<String> errors = new ArrayList<>();
        // Dialogs other tests left open in this JVM are not the editor's.
        seen.addAll(List.of(Window.getWindows()));
        // The user runs on its own thread because editAgent does not return until its dialogs
        // close.
        Thread user = Thread.ofVirtual().start(() -> {
            try {
                JDialog form = dialog(Messages.tr("screen.agent.new"));
                SwingUtilities.invokeAndWait(() -> {
                    fields(form).getFirst().setText("Builder");
                    button(form, OK).doClick();
                });
                // The error box has the same title as the form, and dialog skips windows already
                // seen, so this call finds the new one.
                JDialog error = dialog(Messages.tr("screen.agent.new"));
                SwingUtilities.invokeAndWait(() -> {
                    // The JOptionPane inside the error dialog holds the message; its text is
                    // recorded for the final check.
                    errors.add(String.valueOf(((JOptionPane) find(error, JOptionPane.class).getFirst()).getMessage()));
                    button(error, OK).doClick();
                });
                // The form comes back with the name kept; the user gives up.
                JDialog again = dialog(Messages.tr("screen.agent.new"));
                SwingUtilities.invokeAndWait(() -> button(again, CANCEL).doClick());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        var made = AgentDialogs.editAgent(null, new AgentWindowRegistry(List.of()), null, temp, List.of(), false,
                located -> Optional.empty(), Set.of("Builder")::contains, false);
        // Waits for the user thread, so its recorded error is in place before the asserts.
        user.join();

        assertNull(made);
        assertEquals(List.of(Messages.tr("screen.agent.name.taken", "Builder")), errors);
    }

    /** Waits for a new showing dialog with this title. */
    private static final Set<Window> seen = new java.util.HashSet<>();

    private static JDialog dialog(String title) throws InterruptedException {
        // Looks up to 600 times, 50 ms apart, about 30 seconds, then throws. seen.add is true only
        // for a window not yet in the set, so each dialog is returned once.
        for (int i = 0; i < 600; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())
                        && seen.add(dialog)) {
                    return dialog;
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("no dialog " + title);
    }

    private static List<JTextField> fields(Container root) {
        return find(root, JTextField.class).stream().map(JTextField.class::cast).toList();
    }

    private static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class).stream().map(AbstractButton.class::cast)
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Walks the tree depth first, adding each match and then searching inside every container,
     * including the children of a container that itself matched.
     */
    private static List<Component> find(Container root, Class<?> type) {
        List<Component> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container inner) {
                found.addAll(find(inner, type));
            }
        }
        return found;
    }
}
