/*
 * Resolves an agent's context inside a project and checks each item's value and provenance. The
 * agent's max turns override the project's, while the project's sandbox stays. An instruction file
 * becomes a path under the root, and a working directory outside the project falls back to the
 * root.
 */
package dev.brivezo.plugin.core.ai.projects.harness;

import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContextResolverTest {

    @TempDir
    Path temp;

    @Test
    void theAgentsLevelWinsOverTheProjectsAndEachItemSaysWhereItCameFrom() {
        AiProject project = new AiProject();
        project.setId("p1");
        project.setRoot(temp.toString());
        project.getHarness().setSandbox("workspace-write");
        project.getHarness().setMaxTurns(10);
        project.getContext().getInstructions().add("AGENTS.md");
        AgentDefinition agent = new AgentDefinition();
        agent.setId("a1");
        agent.getHarness().setMaxTurns(3);
        // This path leads out of the project root, and no allowed root covers it here.
        agent.setWorkingDirectory("../outside");

        ProjectPaths paths = ProjectPaths.of(temp, ProjectStorageMode.COMMANDER_PRIVATE, "p1", temp.resolve("home"));
        List<ContextItem> items = ContextResolver.resolve(project, agent, paths).items();

        ContextItem turns = find(items, "Max turns");
        // The agent's 3 overrides the project's 10.
        assertEquals("3", turns.value());
        assertEquals(Provenance.AGENT, turns.source());
        assertEquals(Provenance.PROJECT, find(items, "Sandbox").source());
        ContextItem instruction = find(items, "AGENTS.md");
        // A relative instruction entry resolves against the project root.
        assertEquals(temp.resolve("AGENTS.md").toString(), instruction.value());
        // A working directory outside the project and every allowed root is not granted.
        assertEquals(temp.toString(), find(items, "BRIVEZO_WORKING_DIRECTORY").value());
        // Nothing outside the project was granted, so no item is marked external.
        assertTrue(items.stream().noneMatch(ContextItem::external));
    }

    /**
     * Matches the label exactly and takes the first hit; orElseThrow makes a missing item fail the
     * test.
     */
    private static ContextItem find(List<ContextItem> items, String label) {
        return items.stream().filter(item -> label.equals(item.label())).findFirst().orElseThrow();
    }
}
