package dev.brivezo.plugin.core.ai.projects.ui.panel;

import java.awt.KeyboardFocusManager;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.swing.JFileChooser;

import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

/** The folder questions asked when a project is created or moved. */
public final class ProjectDialogs {

    private ProjectDialogs() {
    }

    /**
     * Asks for a project folder, starting at {@code initialText} when it names
     * an existing folder, over whichever window is active. Null when cancelled
     * or when no window can be shown.
     */
    public static Path chooseFolder(String title, String initialText) {
        if (Dialogs.isHeadless()) {
            return null;
        }
        JFileChooser chooser = Dialogs.fileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        try {
            Path start = initialText == null || initialText.isBlank() ? null : Path.of(initialText.strip());
            if (start != null && Files.isDirectory(start)) {
                chooser.setSelectedFile(start.toFile());
            }
        } catch (InvalidPathException ignored) {
            // not a usable path; the chooser opens at its own default
        }
        var owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION
                ? chooser.getSelectedFile().toPath() : null;
    }
}
