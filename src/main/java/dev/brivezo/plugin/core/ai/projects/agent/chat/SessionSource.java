package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Read-only access to one agent's on-disk session store, as used by the session
 * picker and transcript restore.
 */
interface SessionSource {
	/** Id of the backend this store belongs to. */
	String backendId();
	/** Human name of the agent. */
	String agentName();
	/** This agent's sessions accepted by {@code matches}. */
	java.util.List<ForeignSession> list(Predicate<Path> matches) throws IOException;
	/** One session's transcript, mapped to renderable {@link AgentEvent}s. */
	java.util.List<AgentEvent> history(ForeignSession session) throws IOException;
}
