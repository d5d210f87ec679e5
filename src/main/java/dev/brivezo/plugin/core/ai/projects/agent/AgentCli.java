package dev.brivezo.plugin.core.ai.projects.agent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * An agent CLI Brivezo knows by name, and the PATH lookup that tells whether one is installed.
 *
 * @param id          the chat backend id ({@code chat.<id>} is its window kind)
 * @param displayName the product's name
 * @param executable  the command it is installed as
 */
public record AgentCli(String id, String displayName, String executable) {

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    /** Every CLI Brivezo can chat with. */
    public static final List<AgentCli> BUILT_IN = List.of(
            new AgentCli("claude-code", "Claude Code", "claude"),
            new AgentCli("codex", "Codex", "codex"),
            new AgentCli("pi", "Pi", "pi"),
            new AgentCli("opencode", "OpenCode", "opencode"),
            new AgentCli("grok", "Grok", "grok"),
            new AgentCli("antigravity", "Antigravity", "agy"));

    public static Optional<AgentCli> byId(String id) {
        return BUILT_IN.stream().filter(cli -> cli.id().equals(id)).findFirst();
    }

    /** Whether the executable can be found: as a path of its own, or on PATH. */
    public static boolean isInstalled(String executable) {
        return resolveOnPath(executable).isPresent();
    }

    /** The file that runs for {@code executable}, looked up on this process's PATH. */
    public static Optional<Path> resolveOnPath(String executable) {
        return resolveOnPath(executable, System.getenv("PATH"));
    }

    /**
     * The file that runs for {@code executable} under {@code path}. A name with a folder in it is
     * taken as it is; on Windows each PATHEXT ending is tried too, since {@code claude} is
     * installed as {@code claude.cmd} there.
     */
    static Optional<Path> resolveOnPath(String executable, String path) {
        if (executable == null || executable.isBlank()) {
            return Optional.empty();
        }
        List<String> endings = new ArrayList<>(List.of(""));
        if (WINDOWS) {
            String pathExt = System.getenv("PATHEXT");
            endings.addAll(List.of((pathExt == null ? ".COM;.EXE;.BAT;.CMD" : pathExt).toLowerCase(Locale.ROOT).split(";")));
        }
        try {
            if (executable.contains("/") || executable.contains(File.separator)) {
                return runnable(Path.of(executable), endings);
            }
            for (String folder : (path == null ? "" : path).split(File.pathSeparator)) {
                if (folder.isBlank()) {
                    continue;
                }
                Optional<Path> found;
                try {
                    found = runnable(Path.of(folder).resolve(executable), endings);
                } catch (InvalidPathException e) {
                    continue;
                }
                if (found.isPresent()) {
                    return found;
                }
            }
        } catch (InvalidPathException e) {
            // A PATH entry or name the file system can't hold names nothing that runs.
        }
        return Optional.empty();
    }

    private static Optional<Path> runnable(Path file, List<String> endings) {
        for (String ending : endings) {
            Path candidate = file.resolveSibling(file.getFileName() + ending);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return Optional.of(candidate.toAbsolutePath());
            }
        }
        return Optional.empty();
    }
}
