package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Claude Code files each conversation in a projects folder named after its working directory.
 * When a command resumes a conversation that lives in another folder, this copies its transcript
 * into the folder of the new working directory so it can be resumed there.
 */
@Slf4j
final class ClaudeSessionRelocation {

	// Longer folder names are not handled.
	private static final int MAX_NAME = 200;

	private ClaudeSessionRelocation() {
	}

	static void bringAlong(Path projects, List<String> command, Path workingDirectory) {
		String sessionId = resumed(command);
		if (sessionId == null || workingDirectory == null || !Files.isDirectory(projects)) {
			return;
		}
		String name = folderName(workingDirectory);
		if (name.length() > MAX_NAME) {
			return;
		}
		Path target = projects.resolve(name);
		String file = sessionId + ".jsonl";
		if (Files.exists(target.resolve(file))) {
			return;
		}
		try {
			Path source = find(projects, file);
			if (source == null) {
				return;
			}
			Files.createDirectories(target);
			Files.copy(source, target.resolve(file));
			// The session's companion folder, if any, is copied along too.
			Path companion = source.resolveSibling(sessionId);
			if (Files.isDirectory(companion)) {
				copyTree(companion, target.resolve(sessionId));
			}
			log.info("Copied Claude Code conversation {} from {} to {} so it can be resumed",
					sessionId, source.getParent().getFileName(), name);
		} catch (FileAlreadyExistsException ignored) {
			// Already carried over; nothing more to do.
		} catch (IOException e) {
			log.warn("Could not carry Claude Code conversation {} over to {}: {}",
					sessionId, name, e.getMessage());
		}
	}

	/** The projects folder Claude Code uses for a working directory, e.g. {@code C:\Foo\bar} becomes {@code C--Foo-bar}. */
	static String folderName(Path workingDirectory) {
		return workingDirectory.toAbsolutePath().normalize().toString().replaceAll("[^A-Za-z0-9]", "-");
	}

	private static String resumed(List<String> command) {
		int at = command.indexOf("--resume");
		if (at < 0 || at + 1 >= command.size()) {
			return null;
		}
		String id = command.get(at + 1);
		return id != null && id.matches("[A-Za-z0-9-]+") ? id : null;
	}

	private static Path find(Path projects, String file) throws IOException {
		try (Stream<Path> folders = Files.list(projects)) {
			for (Path folder : folders.filter(Files::isDirectory).toList()) {
				Path candidate = folder.resolve(file);
				if (Files.isRegularFile(candidate)) {
					return candidate;
				}
			}
		}
		return null;
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path path : walk.toList()) {
				Path copy = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(copy);
				} else if (!Files.exists(copy)) {
					Files.copy(path, copy);
				}
			}
		}
	}

}
