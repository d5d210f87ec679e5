package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.awt.Component;
import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Opens a file the chat shows (an attachment, a file a reply links): in the app where it has a
 * viewer, otherwise with the program the system keeps for it.
 */
final class Attachments {

    private Attachments() {
    }

    /** Opens the file with the system's program for it. Returns the failure message, {@code null} on success. */
    static String open(Path file) {
        if (file == null || !Files.exists(file)) {
            return Messages.tr("chat.link.gone");
        }
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                return Messages.tr("chat.attachment.no.system");
            }
            Desktop.getDesktop().open(file.toFile());
            return null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Opens the file in the app's own viewer when it has one (a Markdown page, a text file),
     * otherwise — folders included — with the system. Returns the failure message, {@code null}
     * on success.
     */
    static String open(Component over, Path file) {
        if (file != null && MarkdownViewer.canShow(file)) {
            return MarkdownViewer.show(over, file);
        }
        if (file != null && !Files.isDirectory(file) && MarkdownViewer.canShowPlain(file)) {
            return MarkdownViewer.showPlain(over, file);
        }
        return open(file);
    }
}
