package dev.brivezo.plugin.core.ai.projects.ui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Shows a file in the system's file manager: selected in Explorer or Finder,
 * its folder opened elsewhere (file managers there have no common way to
 * select one entry).
 */
public final class Reveal {

    private Reveal() {
    }

    /** Reveals {@code file}; a failure to start the file manager is thrown unchecked. */
    public static void show(Path file) {
        Path target = file.toAbsolutePath();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        ProcessBuilder command;
        if (os.startsWith("windows")) {
            command = new ProcessBuilder("explorer", "/select," + target);
        } else if (os.contains("mac")) {
            command = new ProcessBuilder("open", "-R", target.toString());
        } else {
            Path folder = Files.isDirectory(target) || target.getParent() == null ? target : target.getParent();
            command = new ProcessBuilder("xdg-open", folder.toString());
        }
        try {
            command.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
