/*
 * Adds Maven and Gradle home settings to a child process environment when os starts with "Windows"
 * and a non-blank home is given; otherwise it hands back the given map itself. The result is a new
 * copy, so the caller's map is never changed.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

final class CodexSandboxHomes {

	private CodexSandboxHomes() {
	}

	static Map<String, String> add(Map<String, String> environment, Map<String, String> inherited,
			String os, String home) {
		if (!os.startsWith("Windows") || home == null || home.isBlank()) {
			return environment;
		}

		LinkedHashMap<String, String> result = new LinkedHashMap<>(environment);
		// A MAVEN_OPTS value set for the child wins over the inherited one. Nothing is added if
		// either already names -Duser.home=. A home with a space is quoted, so C:\My Home gives
		// -Duser.home="C:\My Home", appended after any existing options.
		String maven = environment.getOrDefault("MAVEN_OPTS", inherited.get("MAVEN_OPTS"));
		if (maven == null || !maven.contains("-Duser.home=")) {
			String option = "-Duser.home=" + (home.contains(" ") ? "\"" + home + "\"" : home);
			result.put("MAVEN_OPTS", maven == null || maven.isBlank() ? option : maven.strip() + " " + option);
		}
		// Added only when neither map sets it; home C:\h gives C:\h\.gradle.
		if (environment.get("GRADLE_USER_HOME") == null && inherited.get("GRADLE_USER_HOME") == null) {
			result.put("GRADLE_USER_HOME", Path.of(home, ".gradle").toString());
		}
		return result;
	}
}
