package dev.brivezo.plugin.core.ai.projects.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import lombok.extern.slf4j.Slf4j;

/**
 * The message, question and option dialogs of the plug-in, and the small
 * window habits they share.
 *
 * <p>Every dialog here is safe in a headless JVM (tests, a server host): it is
 * not shown, the text goes to the log, and the answer is the one closing the
 * window would give.</p>
 */
@Slf4j
public final class Dialogs {

    private static final String ESCAPE = "brivezo.escape";

    private Dialogs() {
    }

    /** True when no window can be shown. */
    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /** Esc disposes the dialog. */
    public static void closeOnEscape(JDialog dialog) {
        closeOnEscape(dialog, dialog::dispose);
    }

    /** Esc runs {@code close}, for dialogs that hide or answer instead of disposing. */
    public static void closeOnEscape(JDialog dialog, Runnable close) {
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE);
        dialog.getRootPane().getActionMap().put(ESCAPE, new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                close.run();
            }
        });
    }

    /** A yes/no question; true only for yes. */
    public static boolean confirm(Component parent, String title, String message) {
        return showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /** A yes/no question about something that cannot be undone (replacing, overwriting); true only for yes. */
    public static boolean ask(Component parent, String title, String message) {
        return showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /** Information the user acknowledges. */
    public static void message(Component parent, String title, String message) {
        showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    /** A plain remark, without the information icon. */
    public static void notice(Component parent, String title, String message) {
        showMessageDialog(parent, message, title, JOptionPane.PLAIN_MESSAGE);
    }

    /** A failure the user acknowledges. */
    public static void error(Component parent, String title, String message) {
        showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /** {@link JOptionPane#showConfirmDialog}; {@link JOptionPane#CLOSED_OPTION} when headless. */
    public static int showConfirmDialog(Component parent, Object message, String title,
            int optionType, int messageType) {
        return showConfirmDialog(parent, message, title, optionType, messageType, null);
    }

    /**
     * {@link JOptionPane#showConfirmDialog} that gives {@code initialFocus} (when
     * not null) the focus once the dialog is shown, instead of its first button.
     */
    public static int showConfirmDialog(Component parent, Object message, String title,
            int optionType, int messageType, Component initialFocus) {
        if (headless(title, message)) {
            return JOptionPane.CLOSED_OPTION;
        }
        JOptionPane pane = new JOptionPane(message, messageType, optionType);
        Object value = show(pane, parent, title, initialFocus);
        return value instanceof Integer chosen ? chosen : JOptionPane.CLOSED_OPTION;
    }

    /** {@link JOptionPane#showMessageDialog}; only logged when headless. */
    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        if (!headless(title, message)) {
            JOptionPane.showMessageDialog(parent, message, title, messageType);
        }
    }

    /** {@link JOptionPane#showOptionDialog}; {@link JOptionPane#CLOSED_OPTION} when headless. */
    public static int showOptionDialog(Component parent, Object message, String title, int optionType,
            int messageType, Icon icon, Object[] options, Object initial) {
        if (headless(title, message)) {
            return JOptionPane.CLOSED_OPTION;
        }
        return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon,
                options, initial);
    }

    /** A file chooser for the plug-in's open and save dialogs. */
    public static JFileChooser fileChooser() {
        return new JFileChooser();
    }

    /** The platform's menu shortcut modifier (Cmd on macOS, Ctrl elsewhere), as an extended mask. */
    public static int menuShortcutMask() {
        return isHeadless() ? KeyEvent.CTRL_DOWN_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    }

    private static boolean headless(String title, Object message) {
        if (isHeadless()) {
            log.info("Headless, not shown: {}: {}", title, message);
            return true;
        }
        return false;
    }

    private static Object show(JOptionPane pane, Component parent, String title, Component initialFocus) {
        JDialog dialog = pane.createDialog(parent, title);
        if (initialFocus != null) {
            // Added after the pane's own listener, which focuses the first button on the
            // first focus gain; this one runs next and wins, once.
            dialog.addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowGainedFocus(WindowEvent event) {
                    initialFocus.requestFocusInWindow();
                    dialog.removeWindowFocusListener(this);
                }
            });
        }
        dialog.setVisible(true);
        dialog.dispose();
        return pane.getValue();
    }
}
