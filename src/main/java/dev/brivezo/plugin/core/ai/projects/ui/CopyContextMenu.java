package dev.brivezo.plugin.core.ai.projects.ui;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.function.Supplier;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import dev.brivezo.plugin.core.ai.projects.Messages;

import lombok.extern.slf4j.Slf4j;

/**
 * The copy menu of read-only text: Copy (the selection, or everything when
 * nothing is selected) and Select all; rendered Markdown also offers its
 * source.
 */
@Slf4j
public final class CopyContextMenu {

    private CopyContextMenu() {
    }

    /**
     * Installs the menu. {@code whole} gives the text Copy takes when nothing is
     * selected; when it gives null, the component's visible text is taken.
     */
    public static void install(JTextComponent text, Supplier<String> whole) {
        install(text, whole, null);
    }

    /** As {@link #install(JTextComponent, Supplier)}, adding the Markdown entries when {@code markdown} is given. */
    public static void install(JTextComponent text, Supplier<String> whole, Supplier<String> markdown) {
        JPopupMenu menu = new JPopupMenu();
        item(menu, "ui.text.copy", () -> {
            String selected = text.getSelectedText();
            String chosen = selected != null && !selected.isEmpty() ? selected : whole.get();
            put(new StringSelection(chosen != null ? chosen : visibleText(text)));
        });
        if (markdown != null) {
            item(menu, "ui.copy.markdown", () -> put(new StringSelection(markdown.get())));
        }
        menu.addSeparator();
        item(menu, "ui.text.select.all", () -> {
            text.requestFocusInWindow();
            text.selectAll();
        });
        text.setComponentPopupMenu(menu);
    }

    /** The document's characters, without the markup an HTML pane's getText would give. */
    private static String visibleText(JTextComponent text) {
        try {
            return text.getDocument().getText(0, text.getDocument().getLength());
        } catch (BadLocationException e) {
            return text.getText();
        }
    }

    // Best effort: a clipboard held by another program must not break the menu.
    private static void put(Transferable content) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
        } catch (IllegalStateException | HeadlessException e) {
            log.debug("Could not copy: {}", e.getMessage());
        }
    }

    private static void item(JPopupMenu menu, String key, Runnable action) {
        JMenuItem item = new JMenuItem(Messages.tr(key));
        item.addActionListener(event -> action.run());
        menu.add(item);
    }
}
