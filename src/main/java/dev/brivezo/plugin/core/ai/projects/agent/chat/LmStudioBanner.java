package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.agent.lmstudio.LmStudio;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The readiness banner of a Pi agent on an LM Studio model: what LM Studio lacks for the pinned
 * model, and the one fix {@link LmStudioFix} offers for it. It hides while the model is loaded
 * with room enough.
 */
final class LmStudioBanner extends JPanel {

    private final String pinned;
    private final JLabel text = new JLabel();
    private final JButton fix = new JButton();
    private LmStudioFix offered;

    LmStudioBanner(String pinned) {
        super(new BorderLayout(8, 0));
        this.pinned = pinned;
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        text.setForeground(ConversationView.error());
        add(text, BorderLayout.CENTER);
        add(fix, BorderLayout.LINE_END);
        fix.addActionListener(e -> runFix());
        setVisible(false);
    }

    /** Asks LM Studio for its state, away from the event thread (the probe blocks), and shows it. */
    void check() {
        Thread.ofVirtual().name("lmstudio-check").start(() -> {
            LmStudio.Status status = LmStudio.probe();
            LmStudioFix found = LmStudioFix.of(status, pinned);
            SwingUtilities.invokeLater(() -> show(status, found));
        });
    }

    private void show(LmStudio.Status status, LmStudioFix found) {
        offered = found;
        setVisible(status.loaded(pinned).filter(model -> !model.contextTooSmall()).isEmpty());
        text.setText(status.guidance());
        fix.setVisible(found != null);
        fix.setEnabled(true);
        if (found != null) {
            fix.setText(found.label());
        }
        revalidate();
    }

    /** Runs the fix in the background, then looks again: a fix may leave something else to do. */
    private void runFix() {
        LmStudioFix running = offered;
        fix.setEnabled(false);
        text.setText(running.progress());
        Thread.ofVirtual().name("lmstudio-fix").start(() -> {
            try {
                running.run();
                check();
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> {
                    text.setText(e.getMessage());
                    fix.setEnabled(true);
                });
            }
        });
    }
}
