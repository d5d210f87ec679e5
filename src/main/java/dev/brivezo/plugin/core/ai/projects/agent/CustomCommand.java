package dev.brivezo.plugin.core.ai.projects.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A command line the user typed, run through the platform's shell so its quoting and pipes work. */
public final class CustomCommand {

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    private CustomCommand() {
    }

    /**
     * The line as a shell command, with {@code extraArgs} passed on as separate words: after the
     * line for cmd, and as the script's {@code "$@"} for sh, so no extra word is re-read by the shell.
     */
    public static List<String> wrap(String commandLine, List<String> extraArgs) {
        List<String> command = new ArrayList<>();
        if (WINDOWS) {
            StringBuilder line = new StringBuilder(commandLine);
            extraArgs.forEach(arg -> line.append(" \"").append(arg.replace("\"", "\"\"")).append('"'));
            command.addAll(List.of("cmd.exe", "/d", "/s", "/c", "\"" + line + "\""));
        } else {
            command.addAll(List.of("/bin/sh", "-c", extraArgs.isEmpty() ? commandLine : commandLine + " \"$@\"", "sh"));
            command.addAll(extraArgs);
        }
        return command;
    }
}
