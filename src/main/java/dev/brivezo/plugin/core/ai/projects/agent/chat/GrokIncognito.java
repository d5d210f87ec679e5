package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.agent.IncognitoRoom;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Gives an incognito Grok run its own disposable home through {@code GROK_HOME}. The user's
 * credentials and settings are copied in, so the run needs no new login; history is not.
 */
final class GrokIncognito {

    /** Grok's folder under the incognito staging area, cleared on every launch. */
    static final String FOLDER = "grok";

    /** What an incognito run keeps: credentials and settings, never history. */
    private static final List<String> FILES = List.of("auth.json", "config.toml");

    private GrokIncognito() {
    }

    /**
     * Prepares Grok for one incognito run: its own disposable home with the user's
     * credentials and settings copied in, and trace upload switched off.
     *
     * @param environment the child's environment, mutated in place
     * @param folder      this launch's staging folder, holding {@link #FOLDER}
     * @throws AgentLaunch.Refused when the home or its copied files cannot be staged
     */
    static void prepare(Map<String, String> environment, Path folder) throws AgentLaunch.Refused {
        // A GROK_HOME already set names the user's own home; otherwise it is ~/.grok.
        String own = environment.get("GROK_HOME");
        Path userHome = own != null && !own.isBlank()
                ? Path.of(own) : Path.of(System.getProperty("user.home")).resolve(".grok");
        Path staging = folder.resolve(FOLDER);
        IncognitoRoom.deleteTree(staging);
        Path home = staging.resolve(UUID.randomUUID().toString());
        try {
            Files.createDirectories(home);
            for (String name : FILES) {
                Path file = userHome.resolve(name);
                if (Files.isRegularFile(file)) {
                    Files.copy(file, home.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new AgentLaunch.Refused(Messages.tr("chat.grok.incognito.failed", e.getMessage()));
        }
        environment.put("GROK_HOME", home.toString());

        // Keeps Grok from uploading telemetry traces.
        environment.put("GROK_TELEMETRY_TRACE_UPLOAD", "false");
    }
}
