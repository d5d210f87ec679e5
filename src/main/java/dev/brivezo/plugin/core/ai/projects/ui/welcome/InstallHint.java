/*
 * Maps each supported agent CLI id to the command that installs it, the executable used to sign in
 * and a reference link, with the install command already chosen for the current operating system.
 * The operating system is checked once when the class loads, and the two-spelling constructor
 * picks between the Windows and POSIX installers at that point. npm-based entries use one spelling
 * everywhere and are marked as needing Node. Callers look up a hint either by CLI id or by an
 * executable path, which sameCommand reduces to a bare name before comparing.
 */
package dev.brivezo.plugin.core.ai.projects.ui.welcome;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

/**
 * The commands that install an agent CLI and sign in to it, chosen for the operating system the IDE runs on.
 */
@Getter
public final class InstallHint {

    /** Whether the IDE runs on Windows, judged from the os.name property. */
    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");

    /** Install hints keyed by CLI profile id. */
    private static final Map<String, InstallHint> HINTS = Map.of(
            "claude-code", new InstallHint("npm install -g @anthropic-ai/claude-code",
                    "claude", "https://github.com/anthropics/claude-code"),
            "codex", new InstallHint("npm install -g @openai/codex",
                    "codex", "https://github.com/openai/codex"),
            "pi", new InstallHint("npm install -g @earendil-works/pi-coding-agent",
                    "pi", "https://github.com/badlogic/pi-mono"),
            "opencode", new InstallHint("npm install -g opencode-ai",
                    "opencode", "https://opencode.ai"),
            // Grok has separate Windows and POSIX installers.
            "grok", new InstallHint(
                    "powershell -c \"irm https://x.ai/cli/install.ps1 | iex\"",
                    "curl -fsSL https://x.ai/cli/install.sh | bash",
                    "grok", "https://docs.x.ai/build/overview"),
            // Antigravity signs in through the agy executable.
            "antigravity", new InstallHint(
                    "powershell -c \"irm https://antigravity.google/cli/install.ps1 | iex\"",
                    "curl -fsSL https://antigravity.google/cli/install.sh | bash",
                    "agy", "https://antigravity.google/docs/getting-started")
    );

    /** The install command for the operating system the IDE runs on. */
    private final String installCommand;

    /** The POSIX install command, regardless of the operating system the IDE runs on. */
    private final String serverInstallCommand;

    /** The executable the user runs to sign in; also used to match an executable to its hint. */
    private final String signInCommand;

    private final String url;

    /** Whether the install command goes through npm and so needs Node. */
    private final boolean needsNode;

    /** The npm spelling, which is the same on every operating system. */
    private InstallHint(String installCommand, String signInCommand, String url) {
        // npm installs need Node, and the server command equals the local one because npm spells
        // it the same everywhere.
        this(installCommand, installCommand, signInCommand, url, true);
    }

    /** The operating-system spelling, for installers that differ between Windows and POSIX. */
    private InstallHint(String windows, String posix, String signInCommand, String url) {
        // The Windows or POSIX spelling is fixed when the hint is built during class loading; the
        // server command is always the POSIX one, and these installers are not marked as needing
        // Node.
        this(WINDOWS ? windows : posix, posix, signInCommand, url, false);
    }

    private InstallHint(String installCommand, String serverInstallCommand, String signInCommand, String url,
                        boolean needsNode) {
        this.installCommand = installCommand;
        this.serverInstallCommand = serverInstallCommand;
        this.signInCommand = signInCommand;
        this.url = url;
        this.needsNode = needsNode;
    }

    /** Looks up the hint for a CLI profile id. */
    public static Optional<InstallHint> forCli(String cliId) {
        // A null id returns empty here because the maps built by Map.of throw NullPointerException
        // on a null key; unknown ids also give empty.
        return Optional.ofNullable(cliId == null ? null : HINTS.get(cliId));
    }

    /** Finds the hint whose sign-in command names the given executable. */
    public static Optional<InstallHint> forExecutable(String executable) {
        // The sign-in commands differ across all entries, so at most one hint matches even though
        // Map.of iterates in no fixed order; a null executable matches nothing.
        return HINTS.values().stream()
                .filter(hint -> sameCommand(hint.signInCommand, executable))
                .findFirst();
    }

    /**
     * Compares the executable name, without its directory and without the extension a Windows PATH lookup is
     * allowed to leave off, to a known command, ignoring case.
     */
    public static boolean sameCommand(String known, String command) {
        // A null on either side never matches.
        if (known == null || command == null) {
            return false;
        }
        String name = command.strip();
        // Keeps what follows the last slash or backslash; with neither, the index is -1 and the
        // whole name stays, while C:\tools\Claude.EXE becomes Claude.EXE.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // Removes one trailing extension in any case, so Claude.EXE becomes Claude and then
        // matches claude below; a name like agy.cmd.exe keeps agy.cmd and does not match.
        name = name.replaceFirst("(?i)\\.(exe|com|cmd|bat|ps1)$", "");
        return known.equalsIgnoreCase(name);
    }
}
