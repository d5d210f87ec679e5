package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Borderless image viewer over a translucent backdrop. Pictures are centered when they fit and can be
 * panned otherwise. Zoom is anchored at the cursor (Ctrl+wheel) or at the center (+/-); the plain wheel
 * pans; dragging moves the picture. A viewer opened from a {@code JComponent} carrying a gallery entry
 * browses every entry under the given root (arrow keys, Page Up/Down, Home/End) and shows a position
 * counter.
 */
final class ImageLightbox {

    /* Headroom kept between a fitted picture and the window edge. */
    static final int MARGIN = 40;

    // Backdrop: translucent where the device supports it, otherwise opaque dark gray.
    private static final Color BACKDROP = new Color(0, 0, 0, 200);
    private static final Color BACKDROP_OPAQUE = new Color(24, 24, 24);

    /**
     * Client property on a picture's own {@code JComponent}; when present, opening a viewer from that
     * component opens the whole surrounding gallery and starts at this picture.
     */
    static final String ENTRY = "ImageLightbox.entry";

    private ImageLightbox() {}

    /** One menu entry appended to a viewer's context menu; receives the viewer itself. */
    @lombok.Value
    static class Command {
        String label;
        String glyph;
        Consumer<Component> action;
    }

    /** One picture of a browsable set: its name, where to fetch it, and what menu it carries. */
    @lombok.Value
    static class Entry {
        String name;
        Supplier<BufferedImage> image;
        Function<BufferedImage, List<Command>> commands;
    }

    /** Every visible gallery picture under {@code root}, in component-tree order — the order a viewer steps through. */
    static List<Entry> gallery(Container root) {
        var entries = new ArrayList<Entry>();
        collect(root, entries);
        return entries;
    }

    private static void collect(Component component, List<Entry> entries) {
        if (!component.isVisible()) {
            return;
        }
        if (component instanceof JComponent holder
                && holder.getClientProperty(ENTRY) instanceof Entry entry) {
            entries.add(entry);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, entries);
            }
        }
    }

    /**
     * Opens the viewer for the picture carried by {@code over}, browsing the whole {@code root}
     * gallery when there is one.
     *
     * @return {@code false} when {@code over} carries no entry or the entry's image could not be fetched
     */
    static boolean showAmong(JComponent over, Container root) {
        if (over.getClientProperty(ENTRY) instanceof Entry entry) {
            var entries = gallery(root);
            int start = -1;
            for (int i = 0; i < entries.size() && start < 0; i++) {
                if (entries.get(i) == entry) {
                    start = i;
                }
            }
            return start < 0 ? show(over, java.util.List.of(entry), 0) : show(over, entries, start);
        }
        return false;
    }

    /**
     * Shows {@code entries} starting at {@code start}, fitted to the owner window (or the screen); Esc,
     * a click on the viewer or focus moving to another window closes it.
     *
     * @return {@code false} when {@code start} is out of range or its image is missing — the viewer was not shown
     */
    static boolean show(Component over, List<Entry> entries, int start) {
        if (start < 0 || start >= entries.size()) {
            return false;
        }
        var image = entries.get(start).getImage().get();
        if (image == null) {
            return false;
        }
        if (Dialogs.isHeadless()) {
            return true;                             // nothing to show without a display
        }
        var owner = SwingUtilities.getWindowAncestor(over);
        var dialog = new JDialog(owner, Dialog.ModalityType.MODELESS);
        dialog.setUndecorated(true);
        boolean translucent = translucent(dialog);
        if (translucent) {
            dialog.setBackground(new Color(0, 0, 0, 0));
        }
        var bounds = owner != null && owner.isShowing() ? owner.getBounds() : screen(dialog);
        dialog.setBounds(bounds);
        var viewer = new Viewer(entries, start, image, translucent ? BACKDROP : BACKDROP_OPAQUE,
                dialog::dispose);
        dialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent event) {
                // A click anywhere outside this dialog should dismiss it. Keep it alive while the
                // newly focused window belongs to this dialog (for example its menu).
                var opposite = event.getOppositeWindow();
                if (opposite == null || !SwingUtilities.isDescendingFrom(opposite, dialog)) {
                    dialog.dispose();
                }
            }
        });
        dialog.setContentPane(viewer);
        dialog.setVisible(true);
        viewer.requestFocusInWindow();
        return true;
    }

    private static boolean translucent(Window window) {
        try {
            return window.getGraphicsConfiguration().getDevice()
                    .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
        } catch (RuntimeException ex) {
            return false;                            // no device to ask
        }
    }

    private static Rectangle screen(Window window) {
        var gc = window.getGraphicsConfiguration();
        var bounds = gc.getBounds();
        var insets = window.getToolkit().getScreenInsets(gc);
        return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                bounds.width - insets.left - insets.right,
                bounds.height - insets.top - insets.bottom);
    }

    /** The viewer surface. A picture point lands on screen at {@code point × scale + (x, y)}. */
    static final class Viewer extends JPanel {

        private static final long serialVersionUID = 1L;

        static final double STEP = 1.25;             // one wheel notch / +
        static final double MIN_SCALE = 0.1;
        static final double MAX_SCALE = 32;

        private static final int DRAG_SLOP = 4;      // how far a press may drift before it's a drag

        private static final int WHEEL_PAN = 60;     // px per notch of plain-wheel panning

        private final List<Entry> entries;           // the browsable set; one entry for a lone picture
        private int index;                           // the entry on screen
        private BufferedImage image;                 // the current entry's picture
        private String caption;
        private final Color fill;
        private final Runnable close;

        // View state. Scale 1 draws at actual size. Fitted means "centered at the scale needed to see
        // everything", recomputed whenever the viewer is resized.
        private boolean fitted = true;
        private double scale = 1;
        private double x;
        private double y;
        private Point pressed;
        private boolean dragged;                     // a drag moved the picture; suppresses click-to-close
        private boolean menuDismissed;               // this press dismissed a menu; press must not close
        private Image smooth;                        // cached smooth-scaled view below 100% — see paintPicture
        private int smoothWidth;
        private int smoothHeight;

        Viewer(BufferedImage image, String name, Color fill, Runnable close) {
            this(java.util.List.of(new Entry(name, () -> image, read -> java.util.List.of())),
                    0, image, fill, close);
        }

        /** At {@code start} in {@code entries}, whose pixels are already in {@code image}. */
        Viewer(List<Entry> entries, int start, BufferedImage image, Color fill, Runnable close) {
            super(null);
            this.entries = java.util.List.copyOf(entries);
            this.fill = fill;
            this.close = close;
            setOpaque(false);
            setFocusable(true);
            picture(start, image);

            var mouse = new MouseAdapter() {
                @Override public void mousePressed(MouseEvent event) {
                    pressed = menuDismissed ? null : event.getPoint();
                    menuDismissed = false;
                    dragged = false;
                }

                @Override public void mouseDragged(MouseEvent event) {
                    if (pressed == null || !SwingUtilities.isLeftMouseButton(event)) {
                        return;
                    }
                    int dx = event.getX() - pressed.x;
                    int dy = event.getY() - pressed.y;
                    if (!dragged && Math.abs(dx) < DRAG_SLOP && Math.abs(dy) < DRAG_SLOP) {
                        return;                      // still a click candidate
                    }
                    dragged = true;
                    moveBy(dx, dy);
                    pressed = event.getPoint();
                }

                @Override public void mouseReleased(MouseEvent event) {
                    // Only a left-button press that did not turn into a drag is a dismissal.
                    boolean click = pressed != null && !dragged && SwingUtilities.isLeftMouseButton(event);
                    pressed = null;
                    if (click) {
                        close.run();
                    }
                }

                @Override public void mouseMoved(MouseEvent event) {
                    updateCursor();
                }

                @Override public void mouseWheelMoved(MouseWheelEvent event) {
                    // Precise rotation, so fractional trackpad input zooms and pans proportionally.
                    double rotation = event.getPreciseWheelRotation();
                    if ((event.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0) {
                        zoomAt(Math.pow(STEP, -rotation), event.getX(), event.getY());
                    } else if (event.isShiftDown()) {
                        moveBy(-rotation * WHEEL_PAN, 0);
                    } else {
                        moveBy(0, -rotation * WHEEL_PAN);
                    }
                }
            };
            addMouseListener(mouse);
            addMouseMotionListener(mouse);
            addMouseWheelListener(mouse);

            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent event) {
                    place();
                }
            });

            // Image-viewer key conventions, bound while the viewer's window is focused.
            int shortcut = Dialogs.menuShortcutMask();
            key("close", this::closeNow, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
            key("fit", this::fit,
                    KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), KeyStroke.getKeyStroke(KeyEvent.VK_0, shortcut),
                    KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, 0));
            key("actual", this::actualSize,
                    KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), KeyStroke.getKeyStroke(KeyEvent.VK_1, shortcut),
                    KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, 0));
            key("in", () -> zoomAt(STEP, getWidth() / 2.0, getHeight() / 2.0),
                    KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, shortcut),
                    KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, shortcut),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ADD, shortcut),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
            key("out", () -> zoomAt(1 / STEP, getWidth() / 2.0, getHeight() / 2.0),
                    KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, shortcut),
                    KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, shortcut),
                    KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));
            key("previous", this::previous,
                    KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                    KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0),
                    KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
            key("next", this::next,
                    KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                    KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0),
                    KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
            key("first", this::first, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
            key("last", this::last, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
        }

        /** Steps to the previous gallery picture; {@code false} at the first or on a failed load. */
        boolean previous() {
            return turnFrom(index - 1, -1);
        }

        /** Steps to the next gallery picture; {@code false} at the last or on a failed load. */
        boolean next() {
            return turnFrom(index + 1, 1);
        }

        /** Jumps to the first gallery picture; {@code false} when already there. */
        boolean first() {
            return index > 0 && turnFrom(0, 1);
        }

        /** Jumps to the last gallery picture; {@code false} when already there. */
        boolean last() {
            return index < entries.size() - 1 && turnFrom(entries.size() - 1, -1);
        }

        /**
         * Turns to the first decodable entry from {@code from} walking by {@code direction}, stopping at
         * the current entry; a picture that fails to load is skipped.
         *
         * @return {@code false} when no entry in that direction decodes, leaving the viewer untouched
         */
        private boolean turnFrom(int from, int direction) {
            for (int i = from; i >= 0 && i < entries.size() && i != index; i += direction) {
                var read = entries.get(i).getImage().get();
                if (read != null) {
                    picture(i, read);
                    return true;
                }
            }
            return false;
        }

        /** Makes {@code at}'s already-loaded {@code read} the on-screen picture (caption, menu, fit). */
        private void picture(int at, BufferedImage read) {
            var entry = entries.get(at);
            index = at;
            image = read;
            caption = entry.getName() + "  " + read.getWidth() + "x" + read.getHeight();
            smooth = null;                           // the previous picture's cached scaled view is stale now
            // The context menu belongs to the entry on screen, so it is rebuilt on every turn.
            setComponentPopupMenu(menu(entry.getCommands().apply(read)));
            fit();
        }

        /** Index of the entry on screen. */
        int index() {
            return index;
        }

        /** How many entries are browsable; one means there is nothing to page through. */
        int count() {
            return entries.size();
        }

        /** The name-and-size line shown beneath the picture. */
        String caption() {
            return caption;
        }

        private void key(String name, Runnable action, KeyStroke... strokes) {
            for (var stroke : strokes) {
                getInputMap(WHEN_IN_FOCUSED_WINDOW).put(stroke, name);
            }
            getActionMap().put(name, new AbstractAction() {
                private static final long serialVersionUID = 1L;

                @Override public void actionPerformed(ActionEvent event) {
                    action.run();
                }
            });
        }

        private void closeNow() {
            // With a menu open, Esc only closes the menu.
            var chain = javax.swing.MenuSelectionManager.defaultManager().getSelectedPath();
            if (chain.length > 0) {
                javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
                return;
            }
            close.run();
        }

        /** The viewer's menu: the entry's commands first, the lightbox's own view commands after them. */
        JPopupMenu menu(List<Command> commands) {
            var menu = new JPopupMenu();
            for (var command : commands) {
                menu.add(item(command.getLabel(), command.getGlyph(), () -> command.getAction().accept(this)));
            }
            if (!commands.isEmpty()) {
                menu.addSeparator();
            }
            menu.add(item(Messages.tr("chat.lightbox.zoom.in"), Glyphs.ZOOM,
                    () -> zoomAt(STEP, getWidth() / 2.0, getHeight() / 2.0)));
            menu.add(item(Messages.tr("chat.lightbox.zoom.out"), null,
                    () -> zoomAt(1 / STEP, getWidth() / 2.0, getHeight() / 2.0)));
            menu.add(item(Messages.tr("chat.lightbox.fit"), null, this::fit));
            menu.add(item(Messages.tr("chat.lightbox.actual"), null, this::actualSize));
            menu.addSeparator();
            menu.add(item(Messages.tr("chat.close"), Glyphs.CLOSE, close));
            // A press outside the menu only dismisses the menu; without noticing that here, releasing
            // it would close the whole viewer too.
            menu.addPopupMenuListener(new PopupMenuListener() {
                @Override public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                }

                @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                }

                @Override public void popupMenuCanceled(PopupMenuEvent event) {
                    menuDismissed = true;
                    javax.swing.SwingUtilities.invokeLater(() -> menuDismissed = false);
                }
            });
            return menu;
        }

        private static javax.swing.JMenuItem item(String label, String glyph, Runnable action) {
            var entry = Glyphs.decorate(new javax.swing.JMenuItem(), glyph, label);
            entry.addActionListener(event -> action.run());
            return entry;
        }

        /** Scale that fits the picture within the margins and above the caption, but never beyond 100%. */
        double fitScale() {
            int roomWidth = getWidth() - 2 * MARGIN;
            int roomHeight = getHeight() - 2 * MARGIN - captionHeight();
            if (roomWidth <= 0 || roomHeight <= 0) {
                return 1;
            }
            return Math.min(1, Math.min((double) roomWidth / image.getWidth(),
                    (double) roomHeight / image.getHeight()));
        }

        void fit() {
            fitted = true;
            place();
        }

        void actualSize() {
            zoomAt(1 / scale, getWidth() / 2.0, getHeight() / 2.0);
        }

        /** Multiplies the scale keeping {@code atX:atY} stationary on screen. */
        void zoomAt(double factor, double atX, double atY) {
            // Never below the smaller of MIN_SCALE and the fitted scale, never above MAX_SCALE.
            double min = Math.min(MIN_SCALE, fitScale());
            double next = Math.max(min, Math.min(MAX_SCALE, scale * factor));
            if (scale < 1 && next > 1 || scale > 1 && next < 1) {
                next = 1;                            // crossing 100% stops at 100%
            }
            if (next == scale && !fitted) {
                return;
            }
            double pictureX = (atX - x) / scale;     // the picture point currently under the anchor
            double pictureY = (atY - y) / scale;
            scale = next;
            fitted = false;
            x = atX - pictureX * scale;
            y = atY - pictureY * scale;
            clamp();
            updateCursor();
            repaint();
        }

        /** Pans by a screen delta; clamped, so it goes no further than the picture does. */
        void moveBy(double dx, double dy) {
            if (fitted && !movable()) {
                return;
            }
            x += dx;
            y += dy;
            clamp();
            repaint();
        }

        private void place() {
            if (fitted) {
                scale = fitScale();
                x = (getWidth() - drawnWidth()) / 2.0;
                y = (getHeight() - captionHeight() - drawnHeight()) / 2.0;
            } else {
                clamp();
            }
            updateCursor();
            repaint();
        }

        /** Keeps the picture inside the viewport: small axes center, large axes cannot expose backdrop. */
        private void clamp() {
            double width = drawnWidth();
            double height = drawnHeight();
            x = width <= getWidth() ? (getWidth() - width) / 2.0
                    : Math.max(getWidth() - width, Math.min(0, x));
            y = height <= getHeight() - captionHeight()
                    ? (getHeight() - captionHeight() - height) / 2.0
                    : Math.max(getHeight() - height, Math.min(0, y));
        }

        /** Whether there is something to drag: the drawn picture overflows the viewport. */
        boolean movable() {
            return drawnWidth() > getWidth() || drawnHeight() > getHeight() - captionHeight();
        }

        private void updateCursor() {
            setCursor(java.awt.Cursor.getPredefinedCursor(movable()
                    ? java.awt.Cursor.MOVE_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
        }

        private double drawnWidth() {
            return image.getWidth() * scale;
        }

        private double drawnHeight() {
            return image.getHeight() * scale;
        }

        /** Zoom readout: one decimal below 10%, whole percent otherwise. */
        String percent() {
            double value = scale * 100;
            return (value < 10 ? String.format(java.util.Locale.ROOT, "%.1f", value)
                    : String.valueOf(Math.round(value))) + "%";
        }

        /** Current screen scale. */
        double scale() {
            return scale;
        }

        /** Where the picture's top-left sits in the viewer. */
        Point origin() {
            return new Point((int) Math.round(x), (int) Math.round(y));
        }

        private int captionHeight() {
            var metrics = getFontMetrics(captionFont());
            return 2 * metrics.getHeight() + 12;     // the name line, the hint line beneath it, padding
        }

        /** The look and feel's label font in plain style; SansSerif 13 when there is none. */
        private Font captionFont() {
            var font = javax.swing.UIManager.getFont("Label.font");
            return font != null ? font.deriveFont(Font.PLAIN) : new Font(Font.SANS_SERIF, Font.PLAIN, 13);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            var g = (Graphics2D) graphics.create();
            try {
                g.setColor(fill);
                g.fillRect(0, 0, getWidth(), getHeight());

                paintPicture(g);

                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                paintCaption(g);
                paintPercent(g);
                paintPosition(g);
            } finally {
                g.dispose();
            }
        }

        private void paintPicture(Graphics2D g) {
            int width = (int) Math.round(drawnWidth());
            int height = (int) Math.round(drawnHeight());
            int left = (int) Math.round(x);
            int top = (int) Math.round(y);
            if (width <= 0 || height <= 0) {
                return;
            }
            if (scale < 1) {
                // Below 100% draw a smoothly scaled copy, prepared once per drawn size and cached.
                if (smooth == null || smoothWidth != width || smoothHeight != height) {
                    smooth = image.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
                    smoothWidth = width;
                    smoothHeight = height;
                }
                g.drawImage(smooth, left, top, this);
                return;
            }
            // From 300% up, nearest neighbour keeps pixels crisp; bilinear below that.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, scale >= 3
                    ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Paint only the part of the picture that's actually on screen, worked out in source-pixel
            // space and mapped back to device coordinates.
            var drawable = new Rectangle(left, top, width, height)
                    .intersection(new Rectangle(0, 0, getWidth(), getHeight()));
            if (drawable.isEmpty()) {
                return;
            }
            int sx1 = (int) Math.floor((drawable.x - x) / scale);
            int sy1 = (int) Math.floor((drawable.y - y) / scale);
            int sx2 = Math.min(image.getWidth(), (int) Math.ceil((drawable.x + drawable.width - x) / scale));
            int sy2 = Math.min(image.getHeight(), (int) Math.ceil((drawable.y + drawable.height - y) / scale));
            int dx1 = (int) Math.round(x + sx1 * scale);
            int dy1 = (int) Math.round(y + sy1 * scale);
            int dx2 = (int) Math.round(x + sx2 * scale);
            int dy2 = (int) Math.round(y + sy2 * scale);
            g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, this);
        }

        private void paintCaption(Graphics2D g) {
            var font = captionFont();
            g.setFont(font);
            var metrics = g.getFontMetrics();
            int baseline = getHeight() - 20 - metrics.getHeight() - metrics.getDescent();

            // Over a bright picture a bare light-gray string is unreadable, so it always carries a dark
            // shadow one pixel down and to the right.
            shadowed(g, caption, (getWidth() - metrics.stringWidth(caption)) / 2, baseline, new Color(225, 225, 225));

            g.setFont(font.deriveFont(font.getSize2D() - 1));
            var small = g.getFontMetrics();
            String hint = entries.size() > 1 ? Messages.tr("chat.lightbox.hint.gallery")
                    : Messages.tr("chat.lightbox.hint");
            shadowed(g, hint, (getWidth() - small.stringWidth(hint)) / 2, baseline + metrics.getHeight(),
                    new Color(160, 160, 160));
        }

        private void paintPercent(Graphics2D g) {
            paintPill(g, percent(), false);
        }

        private void paintPosition(Graphics2D g) {
            // Shown only when there is more than one picture to page through.
            if (entries.size() > 1) {
                paintPill(g, (index + 1) + " / " + entries.size(), true);
            }
        }

        /** A dark rounded pill in a top corner of the viewport, clear of the bottom caption block. */
        private void paintPill(Graphics2D g, String text, boolean leftSide) {
            var font = captionFont().deriveFont(Font.BOLD);
            g.setFont(font);
            var metrics = g.getFontMetrics();
            int width = metrics.stringWidth(text) + 20;
            int height = metrics.getHeight() + 8;
            int left = leftSide ? 16 : getWidth() - width - 16;
            int top = 16;

            g.setColor(new Color(0, 0, 0, 170));
            g.fillRoundRect(left, top, width, height, height, height);
            g.setColor(new Color(255, 255, 255, 60));
            g.drawRoundRect(left, top, width - 1, height - 1, height, height);
            g.setColor(Color.WHITE);
            g.drawString(text, left + 10, top + 4 + metrics.getAscent());
        }

        private static void shadowed(Graphics2D g, String text, int x, int y, Color color) {
            g.setColor(new Color(0, 0, 0, 200));
            g.drawString(text, x + 1, y + 1);
            g.setColor(color);
            g.drawString(text, x, y);
        }
    }
}
