/*
 * Prepares a throwaway Antigravity home for an incognito chat and carries its path through the
 * launch environment map. `prepare` deletes earlier homes under the given folder, makes a new
 * uniquely named one, and copies over whichever FILES exist in the user's own folder, keeping
 * their relative layout. It then records the new path in the map. `command` must run afterwards
 * with the same map, and it appends the home and the telemetry flag to the launch command.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.agent.IncognitoRoom;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/// Gives an incognito Antigravity chat a throwaway home: a fresh folder
/// inside the incognito folder, seeded with the user's own settings and
/// rules, which the CLI is pointed at with `--gemini-dir`.
final class AntigravityIncognito {

    /// The folder, under the incognito folder, that holds the throwaway
    /// homes.
    static final String FOLDER = "antigravity";

    /// The environment entry that carries the throwaway home from
    /// [#prepare] to [#command].
    static final String GEMINI_DIR = "BRIVEZO_AGY_GEMINI_DIR";

    /// The files copied from the user's own home into the throwaway one,
    /// where present.
    private static final List<String> FILES = List.of(
            "antigravity-cli/settings.json",
            "config/mcp_config.json",
            "config/hooks.json",
            "config/AGENTS.md",
            "config/GEMINI.md",
            "AGENTS.md",
            "GEMINI.md");

    private AntigravityIncognito() {
    }

    /// Prepares a throwaway home under `folder`, carrying in the user's
    /// own settings and rules from `~/.gemini`, and records it in the
    /// environment.  Homes made earlier are deleted first.
    static void prepare(Map<String, String> environment, Path folder) throws AgentLaunch.Refused {
        // The user's folder comes from `user.home`. It is not checked here, and a missing folder
        // just means nothing is copied.
        prepare(environment, folder, Path.of(System.getProperty("user.home")).resolve(".gemini"));
    }

    /// Same, with the settings read from `own`.
    static void prepare(Map<String, String> environment, Path folder, Path own) throws AgentLaunch.Refused {
        Path homes = folder.resolve(FOLDER);
        // Every home made earlier under this folder is removed before the new one is created, so
        // only the latest remains.
        IncognitoRoom.deleteTree(homes);
        // A random UUID name means a new home never lands on the path of an earlier one.
        Path home = homes.resolve(UUID.randomUUID().toString());
        try {
            Files.createDirectories(home);
            // Only files the user actually has are copied.
            for (String name : FILES) {
                Path file = own.resolve(name);
                if (Files.isRegularFile(file)) {
                    Path copy = home.resolve(name);
                    // Parent folders are created because some entries, such as
                    // `config/hooks.json`, sit in subfolders.
                    Files.createDirectories(copy.getParent());
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // Any IO failure becomes a Refused with a translated message. The environment entry is
            // only written after a full success, so a failed prepare leaves `command` unchanged.
            throw new AgentLaunch.Refused(Messages.tr("chat.antigravity.incognito.failed", e.getMessage()));
        }
        environment.put(GEMINI_DIR, home.toString());
    }

    /// The command pointed at the throwaway home, with telemetry disabled.
    /// Unchanged when no throwaway home was prepared.
    static List<String> command(List<String> launched, Map<String, String> environment) {
        // A null map, or a missing or blank entry, returns the very list that was passed in.
        String home = environment == null ? null : environment.get(GEMINI_DIR);
        if (home == null || home.isBlank()) {
            return launched;
        }
        // A copy is made so the caller's list is not modified. For example, `[agy]` with a home H
        // becomes `[agy, --gemini-dir, H, --disable-telemetry]`.
        var command = new ArrayList<>(launched);
        command.addAll(List.of("--gemini-dir", home, "--disable-telemetry"));
        return command;
    }
}
