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
 * Incognito for opencode: each launch gets a fresh data and state store through
 * XDG_DATA_HOME and XDG_STATE_HOME, seeded only with the credential and model
 * files copied from the user's own store. Earlier stores are deleted when the
 * next one is prepared.
 */
final class OpenCodeIncognito {

	/**
	 * Name of the folder holding the per-launch stores.
	 */
	static final String FOLDER = "opencode";

	private static final List<String> DATA_FILES = List.of("auth.json", "mcp-auth.json");
	private static final List<String> STATE_FILES = List.of("model.json");

	private OpenCodeIncognito() {
	}

	/**
	 * Points opencode's data and state directories at a new store of its own,
	 * seeded from the user's store.
	 *
	 * @param environment the launch environment, mutated in place
	 * @param opencode    the folder under which the stores are kept
	 */
	static void prepare(Map<String, String> environment, Path opencode) throws AgentLaunch.Refused {
		Path home = Path.of(System.getProperty("user.home"));
		Path durableData = xdg(environment, "XDG_DATA_HOME", home.resolve(".local").resolve("share"))
				.resolve("opencode");
		Path durableState = xdg(environment, "XDG_STATE_HOME", home.resolve(".local").resolve("state"))
				.resolve("opencode");
		Path root = opencode.resolve("opencode");
		IncognitoRoom.deleteTree(root);
		Path room = root.resolve(UUID.randomUUID().toString());
		Path data = room.resolve("data");
		Path state = room.resolve("state");
		try {
			copy(durableData, Files.createDirectories(data.resolve("opencode")), DATA_FILES);
			copy(durableState, Files.createDirectories(state.resolve("opencode")), STATE_FILES);
		} catch (IOException e) {
			throw new AgentLaunch.Refused(Messages.tr("chat.opencode.incognito.failed", e.getMessage()));
		}
		environment.put("XDG_DATA_HOME", data.toString());
		environment.put("XDG_STATE_HOME", state.toString());
	}

	private static Path xdg(Map<String, String> environment, String variable, Path fallback) {
		String value = environment.get(variable);
		return value == null || value.isBlank() ? fallback : Path.of(value);
	}

	private static void copy(Path source, Path room, List<String> files) throws IOException {
		for (String file : files) {
			Path from = source.resolve(file);
			if (Files.isRegularFile(from)) {
				Files.copy(from, room.resolve(file), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

}
