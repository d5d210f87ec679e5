package dev.brivezo.plugin.core.ai.projects.agent;

import dev.brivezo.plugin.core.ai.projects.model.HarnessSpec;

/**
 * Extension point for agent CLIs supported by AiProjects.
 */
public interface AgentWindowProvider {
    /** Stable profile kind. */
    String kind();

    /** Human-readable CLI name shown in menus. */
    String displayName();

    /** Optional description; empty by default. */
    default String description() {
        return "";
    }

    /** Whether the underlying CLI is usable in the current environment. */
    default boolean isAvailable() {
        return true;
    }

    /** Explanation for when {@link #isAvailable()} is false. */
    default String unavailableReason() {
        return null;
    }

    /** Default harness settings for this provider. */
    default HarnessSpec defaultHarness() {
        return new HarnessSpec();
    }

    /** Whether the CLI supports an incognito mode. */
    default boolean supportsIncognito() {
        return false;
    }

    /** Creates one window for this provider. */
    AgentWindow createWindow(AgentWindowContext context);
}
