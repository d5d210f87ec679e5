package dev.brivezo.plugin.core.ai.projects.agent.terminal;

import dev.brivezo.plugin.core.ai.projects.agent.AgentCli;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Makes a command startable by {@link ProcessBuilder} on Windows. npm installs the agent CLIs
 * there as {@code .cmd} shims, which CreateProcess can't start by themselves: they run through
 * {@code cmd.exe}, with every word quoted for it. Elsewhere a command is left as it is.
 */
public final class WindowsCommandLine {

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    private WindowsCommandLine() {
    }

    /** The command as ProcessBuilder should be given it on this operating system. */
    public static List<String> forProcessBuilder(List<String> command) {
        if (!WINDOWS || command.isEmpty()) {
            return command;
        }
        Path program = AgentCli.resolveOnPath(command.getFirst()).orElse(null);
        String name = program == null ? "" : program.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".cmd") && !name.endsWith(".bat")) {
            return command;
        }
        List<String> words = new ArrayList<>(command);
        words.set(0, program.toString());
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            line.append(line.isEmpty() ? "" : " ").append(quote(word));
        }
        // /s keeps cmd from stripping anything but the outer quotes around the whole line.
        return List.of("cmd.exe", "/d", "/v:off", "/s", "/c", "\"" + line + "\"");
    }

    /**
     * A word quoted for cmd: inside quotes its metacharacters are plain, quotes are doubled, and percent signs can't expand.
     * No quoting carries a line break, at which cmd would end the whole command, so each becomes a space.
     */
    private static String quote(String word) {
        if (!word.isEmpty() && word.chars().noneMatch(c -> " \t\r\n\"&|<>()^%!,;=".indexOf(c) >= 0)) {
            return word;
        }
        return "\"" + word.replaceAll("\\R", " ").replace("\"", "\"\"").replace("%", "%%cd:~,%") + "\"";
    }
}
