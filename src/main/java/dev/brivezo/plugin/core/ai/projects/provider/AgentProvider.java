package dev.brivezo.plugin.core.ai.projects.provider;

import dev.brivezo.plugin.core.ai.projects.connector.AgentConnector;

import java.util.List;
import java.util.Optional;

/** The agent CLIs a profile can run, each with its id, name, usual executable and connector. */
public enum AgentProvider {
    CLAUDE_CODE("claude-code", "Claude Code", "claude"),
    CODEX("codex", "Codex", "codex"),
    GROK("grok", "Grok", "grok"),
    ANTIGRAVITY("antigravity", "Antigravity", "agy"),
    PI("pi", "Pi", "pi");

    private final String id;
    private final String displayName;
    private final String defaultExecutable;

    AgentProvider(String id, String displayName, String defaultExecutable) {
        this.id = id;
        this.displayName = displayName;
        this.defaultExecutable = defaultExecutable;
    }

    /** The stable id, also the window kind's suffix ({@code chat.<id>}). */
    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** The executable looked up on PATH when a profile names none. */
    public String defaultExecutable() {
        return defaultExecutable;
    }

    /** The thinking levels the CLI knows, least first; a model may take fewer. */
    public List<String> efforts() {
        return connector().efforts();
    }

    /** What turns this CLI's settings into flags and asks it for its models. */
    public AgentConnector connector() {
        return AgentConnector.of(this);
    }

    /** The provider with this id; empty for a null or unknown id. */
    public static Optional<AgentProvider> byId(String id) {
        for (AgentProvider provider : values()) {
            if (provider.id.equals(id)) {
                return Optional.of(provider);
            }
        }
        return Optional.empty();
    }
}
