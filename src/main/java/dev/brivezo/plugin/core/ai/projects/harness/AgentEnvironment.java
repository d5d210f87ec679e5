package dev.brivezo.plugin.core.ai.projects.harness;

import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.store.PathContainment;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Where an agent runs and what the Commander tells it about itself through its environment. */
public final class AgentEnvironment {

    private AgentEnvironment() {
    }

    /**
     * The agent's working directory: its own setting, relative ones taken from the project root;
     * the root itself when it has none.
     */
    public static Path workingDirectory(AgentDefinition agent, Path root) {
        String set = agent == null ? null : agent.getWorkingDirectory();
        if (set == null || set.isBlank()) {
            return root.toAbsolutePath().normalize();
        }
        return root.toAbsolutePath().resolve(set.strip()).normalize();
    }

    /**
     * Like {@link #workingDirectory(AgentDefinition, Path)}, but a directory outside the project
     * and the allowed roots is not granted: the agent runs in the project root instead.
     */
    public static Path workingDirectory(AgentDefinition agent, Path root, List<String> allowedRoots) {
        Path directory = workingDirectory(agent, root);
        return PathContainment.contains(directory, List.of(root), allowedRoots)
            ? directory : root.toAbsolutePath().normalize();
    }

    /** The variables every agent process gets, naming its project, itself and where it runs. */
    public static Map<String, String> commanderVariables(AiProject project, AgentDefinition agent, Path workingDir) {
        Map<String, String> variables = new LinkedHashMap<>();
        if (project != null) {
            put(variables, "BRIVEZO_PROJECT_ID", project.getId());
            put(variables, "BRIVEZO_PROJECT_NAME", project.displayName());
            put(variables, "BRIVEZO_PROJECT_ROOT", project.getRoot());
        }
        if (agent != null) {
            put(variables, "BRIVEZO_AGENT_ID", agent.getId());
            put(variables, "BRIVEZO_AGENT_NAME", agent.displayName());
        }
        if (workingDir != null) {
            put(variables, "BRIVEZO_WORKING_DIRECTORY", workingDir.toString());
        }
        return variables;
    }

    private static void put(Map<String, String> variables, String name, String value) {
        if (value != null) {
            variables.put(name, value);
        }
    }
}
