/*
 * Stops the processes that keep a folder from being deleted. Only processes this program started
 * (its descendants: agent CLIs, setup commands, terminals) are looked at - never one the user
 * started himself. On Linux a process holds a folder when its working directory or one of its
 * open files lies inside it (read from /proc); elsewhere the only trace Java offers is a command
 * line naming a path inside the folder.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

/**
 * Finds the processes started from here that hold a folder, and stops them together with
 * whatever they started.
 */
@Slf4j
public final class FolderHolders {

    private FolderHolders() {}

    /**
     * Stops every process started from this program that holds {@code folder} (and its
     * descendants).
     *
     * @return how many holding processes were stopped; 0 means a retry cannot do better
     */
    public static int stop(Path folder) {
        Path target = real(folder);
        int stopped = 0;
        // A snapshot: stopping one process must not disturb the walk over the others.
        for (ProcessHandle process : ProcessHandle.current().descendants().toList()) {
            if (process.isAlive() && holds(process, target)) {
                log.info("Stopping process {}: it holds {}", process.pid(), target);
                // Its children first, since they cannot be reached through it once it is gone.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                if (process.destroyForcibly()) {
                    stopped++;
                }
            }
        }
        return stopped;
    }

    private static boolean holds(ProcessHandle process, Path folder) {
        Path proc = Path.of("/proc", String.valueOf(process.pid()));
        if (Files.isDirectory(proc)) {
            // Linux: the working directory and every open file are symbolic links here.
            if (inside(proc.resolve("cwd"), folder)) {
                return true;
            }
            try (var open = Files.list(proc.resolve("fd"))) {
                return open.anyMatch(link -> inside(link, folder));
            } catch (IOException | RuntimeException e) {
                // the process ended meanwhile, or its files are not ours to read
                return false;
            }
        }
        // Without /proc: a command line that names a path inside the folder.
        String named = folder.toString();
        return process.info().command()
                .map(command -> command.startsWith(named) && bounded(command, named.length())).orElse(false)
                || process.info().arguments()
                        .map(arguments -> Arrays.stream(arguments).anyMatch(argument -> names(argument, named)))
                        .orElse(false);
    }

    // True when the text holds the folder's path followed by its end or a separator.
    private static boolean names(String text, String named) {
        for (int at = text.indexOf(named); at >= 0; at = text.indexOf(named, at + 1)) {
            if (bounded(text, at + named.length())) {
                return true;
            }
        }
        return false;
    }

    // True when a path ending at {@code end} is whole there, not the start of a longer name.
    private static boolean bounded(String text, int end) {
        return end == text.length() || isSeparator(text.charAt(end))
                || (end > 0 && isSeparator(text.charAt(end - 1)));
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == File.separatorChar;
    }

    private static boolean inside(Path link, Path folder) {
        try {
            return Files.readSymbolicLink(link).startsWith(folder);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    // Links point at real paths, so the folder is compared in the same form.
    private static Path real(Path folder) {
        try {
            return folder.toRealPath();
        } catch (IOException e) {
            return folder.toAbsolutePath().normalize();
        }
    }
}
