package dev.brivezo.plugin.core.ai.projects.agent;

import java.util.List;
import java.util.Optional;

/**
 * The window kinds this install can open, one provider each, in the order menus list them.
 * The first provider's kind is the default for a new agent.
 */
public final class AgentWindowRegistry {

    private final List<AgentWindowProvider> providers;

    public AgentWindowRegistry(List<AgentWindowProvider> providers) {
        this.providers = List.copyOf(providers);
    }

    public List<AgentWindowProvider> providers() {
        return providers;
    }

    /** The kind a new agent gets when nobody chose one; null when no kind is registered. */
    public String defaultKind() {
        return providers.isEmpty() ? null : providers.getFirst().kind();
    }

    public Optional<AgentWindowProvider> find(String kind) {
        return providers.stream().filter(p -> p.kind().equals(kind)).findFirst();
    }
}
