package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;
import dev.brivezo.plugin.core.ai.projects.ui.Reveal;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * The menu a link in the transcript offers, and the actions behind its items: a file link gets
 * the file's actions, any other link the browser and the clipboard.
 */
final class LinkMenu {

    /** The sound handed to the editor a link opens. */
    static final String SAVED_SOUND = "brivezo:confirmation";

    /**
     * Where a path can be placed into the app. {@code null} when no project is behind the chat,
     * so both places are off.
     */
    interface Places {
        void terminal(Path folder);
        void filePanels(Path folder);

        /** Plays a sound by its id. Optional — answered with silence. */
        default void sound(String name) {
        }
    }

    private LinkMenu() {
    }

    /**
     * @param over  where the click happened, the menu's anchor
     * @param href  the destination — {@code brivezo-file:} followed by the path the model wrote for a
     *              file, the address untouched for everything else
     */
    static void show(Component over, int x, int y, String href, LinkMenu.Places places, Clipboard clipboard) {
        JPopupMenu menu = href.startsWith("brivezo-file:")
                ? fileMenu(over, href.substring("brivezo-file:".length()), places, clipboard)
                : webMenu(over, href, clipboard);
        menu.show(over, x, y);
    }

    /** What a link shows before it is clicked: the file it names, spelled out. */
    static String tip(String href) {
        if (!href.startsWith("brivezo-file:")) {
            return href;
        }
        String written = href.substring("brivezo-file:".length());
        Path file = GeneratedFiles.linkedFile(written);
        return file != null ? file.toAbsolutePath().toString() : written;
    }

    private static JPopupMenu fileMenu(Component over, String written, LinkMenu.Places places, Clipboard clipboard) {
        JPopupMenu menu = new JPopupMenu();
        Path file = GeneratedFiles.linkedFile(written);
        boolean exists = file != null && Files.exists(file);
        Path folder = !exists ? null : Files.isDirectory(file) ? file : file.toAbsolutePath().getParent();
        String statusTip = file == null ? Messages.tr("chat.link.not.path") : Messages.tr("chat.link.gone");
        boolean directory = exists && Files.isDirectory(file);

        JMenuItem preview = item(Messages.tr("chat.open"), Glyphs.EDIT, () -> say(over, open(over, file, line(written), places)));
        preview.setToolTipText(directory ? null : Messages.tr("chat.link.open.tip"));
        JMenuItem open = item(Messages.tr("chat.link.open.system"), Glyphs.LINK, () -> say(over, Attachments.open(file)));
        JMenuItem reveal = item(revealLabel(), Glyphs.FOLDER, () -> Reveal.show(file));
        JMenuItem terminal = item(Messages.tr("chat.link.terminal"), Glyphs.TERMINAL, () -> places.terminal(folder));
        JMenuItem panels = item(Messages.tr("chat.link.panels"), Glyphs.WINDOWS, () -> places.filePanels(folder));
        for (JMenuItem it : new JMenuItem[] { preview, open, reveal, terminal, panels }) {
            it.setEnabled(exists);
            if (!exists) {
                it.setToolTipText(statusTip);
            }
        }
        // The terminal and the file panels need a project to place the folder into.
        if (places == null) {
            terminal.setEnabled(false);
            panels.setEnabled(false);
            terminal.setToolTipText(Messages.tr("chat.link.project.only"));
            panels.setToolTipText(Messages.tr("chat.link.project.only"));
        } else if (exists) {
            terminal.setToolTipText(Messages.tr("chat.link.terminal.tip", folder));
            panels.setToolTipText(Messages.tr("chat.link.panels.tip", folder));
        }

        // A missing absolute path may be one the model means to write; offer to create the file.
        if (!exists && file != null && file.isAbsolute()) {
            JMenuItem put = item(Messages.tr("chat.link.create"), Glyphs.EDIT,
                    () -> say(over, create(over, file, places)));
            put.setToolTipText(Messages.tr("chat.link.create.tip", file));
            menu.add(put);
        }

        menu.add(preview);
        if (!directory) {
            menu.add(open);
        }
        menu.add(reveal);
        menu.add(terminal);
        menu.add(panels);
        menu.addSeparator();
        menu.add(item(Messages.tr("chat.copy.path"), Glyphs.COPY, () -> copy(over, clipboard, file != null ? file.toString() : written)));
        return menu;
    }

    private static JPopupMenu webMenu(Component over, String address, Clipboard clipboard) {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem open = item(Messages.tr("chat.link.browser"), Glyphs.LINK, () -> {
            try {
                Desktop.getDesktop().browse(URI.create(address));
            } catch (Exception ignored) {
                // Nothing was opened.
            }
        });
        // Browsing is offered only where the desktop supports it; the label names the address.
        open.setEnabled(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        open.setText(withAddress(Messages.tr("chat.link.browser"), address));
        open.setToolTipText(address);
        menu.add(open);
        menu.add(item(Messages.tr("chat.link.copy"), Glyphs.COPY, () -> copy(over, clipboard, address)));
        return menu;
    }

    /**
     * Opens a file link: directories and pages the previewer can show in the app, a file we can
     * edit in the editor, anything else with the system handler. Returns the failure message,
     * {@code null} on success.
     */
    static String open(Component over, Path file, int line, LinkMenu.Places places) {
        if (!Files.isDirectory(file) && !MarkdownViewer.canShow(file)) {
            try {
                if (FileEditor.canEdit(file)) {
                    return FileEditor.open(over, file, line,
                            places == null ? null : () -> places.sound(SAVED_SOUND));
                }
            } catch (LinkageError noTextComponent) {
                // The editor is unavailable; the system handler still is.
            }
            return Attachments.open(file);
        }
        return Attachments.open(over, file);
    }

    /**
     * Creates the file a link named, with its parent folders, then opens it in the editor or,
     * failing that, with the system handler. Returns the failure message, {@code null} on success.
     */
    static String create(Component over, Path file, LinkMenu.Places places) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.createFile(file);
        } catch (FileAlreadyExistsException raced) {
            // Created between offer and click — just as editable.
        } catch (IOException | RuntimeException whyNot) {
            return whyNot.getMessage() != null ? whyNot.getMessage() : whyNot.toString();
        }
        try {
            if (FileEditor.canEdit(file)) {
                return FileEditor.open(over, file, 0, places == null ? null : () -> places.sound(SAVED_SOUND));
            }
        } catch (LinkageError noTextComponent) {
            // The editor is unavailable; the system handler still is.
        }
        return Attachments.open(file);
    }

    /** The line number a destination ends with, zero when it names none (or none we can read). */
    static int line(String written) {
        Matcher line = LINE.matcher(written.strip());
        if (!line.find()) {
            return 0;
        }
        try {
            return Integer.parseInt(line.group(1));
        } catch (NumberFormatException tooLong) {
            return 0;
        }
    }

    private static final Pattern LINE = Pattern.compile(":(\\d+)(?::\\d+)?$");

    /** Shows a failure as the component's tool tip. */
    private static void say(Component over, String problem) {
        if (problem != null && over instanceof JComponent loud) {
            loud.setToolTipText(Messages.tr("chat.link.failed", problem));
        }
    }

    private static String revealLabel() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            return Messages.tr("chat.reveal.explorer");
        } else {
            return os.contains("mac") ? Messages.tr("chat.reveal.finder") : Messages.tr("chat.reveal.other");
        }
    }

    // Best-effort — a blocked or headless clipboard must not take the pane down with a menu item.
    private static void copy(Component over, Clipboard clipboard, String text) {
        try {
            Clipboard target = clipboard != null ? clipboard : over.getToolkit().getSystemClipboard();
            target.setContents(new StringSelection(text), null);
        } catch (IllegalStateException | HeadlessException blocked) {
            // Nothing was copied.
        }
    }

    /** The menu item's HTML label: the action in the item's own foreground, the address muted after it. */
    static String withAddress(String label, String address) {
        Color muted = UIManager.getColor("Label.disabledForeground");
        String colour = muted == null ? "#808080"
                : String.format("#%02x%02x%02x", muted.getRed(), muted.getGreen(), muted.getBlue());
        return "<html>"
                + MiniMarkdown.escape(label)
                + "&nbsp;&nbsp;<font color='" + colour + "'>"
                + MiniMarkdown.escape(address)
                + "</font></html>";
    }

    private static JMenuItem item(String label, String glyph, Runnable action) {
        JMenuItem entry = Glyphs.decorate(new JMenuItem(), glyph, label);
        entry.addActionListener(whenChosen -> action.run());
        return entry;
    }
}
