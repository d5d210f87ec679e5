package dev.brivezo.plugin.core.ai.projects.ui;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/** The buttons of a project's ribbon: glyph above, label below, flat until hovered. */
public final class RibbonButtons {

    private RibbonButtons() {
    }

    /** A large ribbon button; {@code action} may be null when the caller wires its own. */
    public static JButton large(String glyph, String text, ActionListener action) {
        JButton button = Glyphs.decorate(new JButton(), glyph, text);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        button.setFocusable(false);
        button.setContentAreaFilled(false);
        button.setRolloverEnabled(true);
        // Fill only while the pointer is over it, as ribbon buttons do.
        button.getModel().addChangeListener(event -> button.setContentAreaFilled(button.getModel().isRollover()));
        if (action != null) {
            button.addActionListener(action);
        }
        return button;
    }
}
