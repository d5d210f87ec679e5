/*
 * Shows a wrapping row of toggle chips, one per agent window, and keeps it in step with what the
 * frames supplier returns. refresh() builds a text signature for every frame and rebuilds the
 * chips only when that list differs from the last one drawn. A click on a chip either minimises
 * its frame or passes it to the focus consumer, then refreshes at once. AccentChip paints the
 * frame's accent colour beneath the chip's content.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;
import dev.brivezo.plugin.core.ai.projects.ui.IncognitoColors;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * One button per agent window on the desktop, so that iconified or buried
 * windows can still be reached.
 *
 * <p>The strip is hidden while there are no windows.
 */
final class WindowStrip extends JPanel {

    private static final long serialVersionUID = 1L;

    private final transient Supplier<Collection<AgentFrame>> frames;
    private final transient Consumer<AgentFrame> focus;

    /** what was last drawn, so an unchanged set of windows is not laid out again */
    private transient List<String> shown = List.of();

    WindowStrip(Supplier<Collection<AgentFrame>> frames, Consumer<AgentFrame> focus) {
        super(new WrapLayout(4, 2));
        this.frames = frames;
        this.focus = focus;
        setBorder(BorderFactory.createEmptyBorder(2, 6, 0, 6));
        setVisible(false);
    }

    /** called on the EDT whenever the set of windows could have changed */
    void refresh() {
        // Copying once means the chips and the signature come from the same snapshot, even if the
        // supplier's collection changes in between.
        List<AgentFrame> open = List.copyOf(frames.get());
        List<String> signature = open.stream().map(WindowStrip::signature).toList();
        // List equality also compares order, so windows that merely change order still rebuild the
        // strip.
        if (signature.equals(shown)) return;
        shown = signature;
        removeAll();
        for (AgentFrame f : open) add(chip(f));
        setVisible(!open.isEmpty());
        revalidate();
        repaint();
    }

    /** everything about a frame that changes how its chip is drawn */
    private static String signature(AgentFrame f) {
        // The fields are joined with a NUL character, which keeps neighbouring values apart; for
        // example, a title ending in "true" cannot merge with the next flag.
        return String.join("\0", f.agentId(), f.getTitle(),
                String.valueOf(f.hasAttention()), String.valueOf(f.isSelected()),
                String.valueOf(f.isIcon()), String.valueOf(f.accent()),
                String.valueOf(f.hiddenTeammates()),
                String.valueOf(f.remotelyWatched()), String.valueOf(f.teamLead()),
                String.valueOf(f.incognito()), String.valueOf(f.agentName()),
                f.server() == null ? "" : f.server().getServerName() + "\0" + f.server().getServer());
    }

    private JToggleButton chip(AgentFrame f) {
        // The label is the watched glyph, the team glyph, the agent name, then "+n" when teammates
        // are hidden. For example, a team lead with two hidden teammates reads as the team glyph,
        // the name and " +2".
        AccentChip b = new AccentChip((f.remotelyWatched() ? Glyphs.WATCHED + " " : "")
                + (f.teamLead() ? Glyphs.TEAM + " " : "")
                + f.agentName() + (f.hiddenTeammates() > 0 ? " +" + f.hiddenTeammates() : ""), f.getFrameIcon(), f.accent());
        // the agent name is shown as plain text, never rendered as HTML
        b.putClientProperty("html.disable", Boolean.TRUE);
        // A minimised window never shows as pressed, even while it is still the selected frame.
        b.setSelected(f.isSelected() && !f.isIcon());
        b.setFocusable(false);
        b.setMargin(new Insets(1, 6, 1, 8));
        b.setToolTipText(f.getTitle() + (f.isIcon() ? Messages.tr("screen.strip.minimised") : ""));
        if (f.isIcon()) {
            b.setFont(b.getFont().deriveFont(Font.ITALIC));
            // looked up each time, so a theme switch is never read stale
            Color muted = UIManager.getColor("Label.disabledForeground");
            // A look and feel may define no such key; the default colour is kept then.
            if (muted != null) b.setForeground(muted);
        }
        // This is set after the muted colour, so an incognito window keeps its accent even when
        // minimised.
        if (f.incognito()) b.setForeground(IncognitoColors.accent());
        // name the server in the tooltip, falling back to its address
        if (f.server() != null) b.setToolTipText(b.getToolTipText() + " - " + (f.server().getServerName() != null && !f.server().getServerName().isBlank() ? f.server().getServerName() : f.server().getServer()));

        // clicking the chip of the front window minimises it; any other chip brings its window forward
        b.addActionListener(e -> {
            if (f.isSelected() && !f.isIcon()) f.setIconified(true);
            else focus.accept(f);
            // Refreshing straight away makes the pressed state and the italics follow the click
            // without waiting for another window event.
            refresh();
        });
        // the frame's own menu, on the platform's popup trigger
        b.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { maybeMenu(e); }
            @Override public void mouseReleased(MouseEvent e) { maybeMenu(e); }
            private void maybeMenu(MouseEvent e) {
                // Both press and release are checked because the popup trigger arrives on press on
                // some platforms and on release on others.
                if (e.isPopupTrigger()) f.menu().show(b, e.getX(), e.getY());
            }
        });
        return b;
    }

    /**
     * A chip with a bar in its window's accent colour along the bottom edge.
     */
    private static final class AccentChip extends JToggleButton {

        private static final long serialVersionUID = 1L;

        private static final int LINE = 3;

        private final Color accent;

        AccentChip(String text, Icon icon, Color accent) {
            super(text, icon);
            this.accent = accent;
        }

        /** the bar sits inside the insets, on the bottom edge */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (accent == null) return;
            Insets in = getInsets();
            // Drawing on a copy keeps the colour change out of the Graphics that the caller goes
            // on using.
            Graphics copy = g.create();
            try {
                copy.setColor(accent);
                // With insets of 2 on every side and a chip 30 pixels high, the bar fills rows 25
                // to 27, just above the bottom inset.
                copy.fillRect(in.left, getHeight() - in.bottom - LINE,
                        getWidth() - in.left - in.right, LINE);
            } finally {
                copy.dispose();
            }
        }
    }
}
