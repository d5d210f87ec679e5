package dev.brivezo.plugin.core.ai.projects.agent;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.HarnessSpec;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * What a window is created with: its agent, the host it reports to, and the project's store,
 * settings and event bus.
 *
 * @param settings the host's settings; null where the host keeps none
 * @param bus      the host's event bus (sounds, servers, Commander tools)
 */
public record AgentWindowContext(AgentDefinition agent, AgentWindowHost host, ProjectStore store,
                                 BrivezoSettings settings, BrivezoEventBus bus) {

    public String agentId() {
        return agent.getId();
    }

    public AiProject project() {
        return store.project();
    }

    public Path projectRoot() {
        return store.paths().root();
    }

    /**
     * The folders beyond the root the project lets its agents reach: the project harness's
     * allowed roots, a relative one read against {@code root} (not the process's folder).
     */
    public static List<String> allowedRoots(AiProject project, Path root) {
        HarnessSpec harness = project == null ? null : project.getHarness();
        List<String> roots = new ArrayList<>();
        if (harness == null || harness.getAllowedRoots() == null) {
            return roots;
        }
        for (String configured : harness.getAllowedRoots()) {
            if (configured != null && !configured.isBlank()) {
                roots.add(root.resolve(configured.trim()).normalize().toString());
            }
        }
        return roots;
    }
}
