package dev.brivezo.plugin.core.ai.projects.harness;

import java.util.List;

/** An agent's context inventory, in the order the hierarchy contributed it. */
public record ResolvedContext(String agentId, List<ContextItem> items) {
}
