/*
 * Checks the project store. A created project reopened through the catalog keeps its agents,
 * window layout and session; an unparsable projects.json is left untouched on register;
 * project-local records get distinct folders under the root. It also checks that transcripts
 * append and tail by whole lines, that Json falls back on broken or missing files, and which paths
 * a project owns. The home folder is redirected into the temp folder by a system property before
 * each test and cleared after.
 */
package dev.brivezo.plugin.core.ai.projects.store;

import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AiProject;
import dev.brivezo.plugin.core.ai.projects.model.ProjectStorageMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectStoreTest {

    @TempDir
    Path temp;

    @BeforeEach
    void home() {
        // Points defaultCommanderHome into the temp folder, so no test touches a real home;
        // clearing it afterwards keeps other tests from inheriting it.
        System.setProperty(ProjectPaths.HOME_PROPERTY, temp.resolve("home").toString());
    }

    @AfterEach
    void noHome() {
        System.clearProperty(ProjectPaths.HOME_PROPERTY);
    }

    @Test
    void aCreatedProjectIsFoundAgainWithItsAgents() throws IOException {
        ProjectCatalog catalog = new ProjectCatalog(ProjectPaths.defaultCommanderHome());
        AiProject project = ProjectCreator.define("App", temp.resolve("app"), ProjectStorageMode.COMMANDER_PRIVATE);
        try (ProjectStore store = ProjectCreator.create(project, catalog.commanderHome())) {
            AgentDefinition agent = new AgentDefinition();
            agent.setId("a1");
            agent.setName("Builder");
            store.project().getAgents().add(agent);
            // windowOrCreate makes agent a1's window entry if absent; reopening must bring back
            // its maximized flag.
            store.desktop().windowOrCreate("a1").setMaximized(true);
            store.session("a1").setConversationId("claude-session");
            // Session, project and desktop are each marked dirty before one flush; the reopened
            // store must show all three changes.
            store.markSessionDirty("a1");
            store.markProjectDirty();
            store.markDesktopDirty();
            store.flush();
            // Registers the created project's entry so a catalog can later find it by its root.
            catalog.register(ProjectCreator.entry(store));
        }

        // A fresh catalog reads the list from disk, so the lookup by root does not rest on the
        // first catalog's memory.
        List<ProjectEntry> listed = new ProjectCatalog(ProjectPaths.defaultCommanderHome()).entriesAt(temp.resolve("app"));
        assertEquals(1, listed.size());
        try (ProjectStore reopened = catalog.open(listed.getFirst())) {
            assertEquals(project.getId(), reopened.project().getId());
            assertEquals("Builder", reopened.project().getAgents().getFirst().getName());
            assertTrue(reopened.desktop().windowOrCreate("a1").isMaximized());
            assertEquals("claude-session", reopened.session("a1").getConversationId());
        }
    }

    /** A project list that can't be read when a project is registered is left as it is, not overwritten. */
    @Test
    void anUnreadableProjectListIsNotWrittenOver() throws IOException {
        ProjectCatalog catalog = new ProjectCatalog(ProjectPaths.defaultCommanderHome());
        Path file = Files.createDirectories(catalog.commanderHome()).resolve("projects.json");
        // Lacks its closing bracket and brace, so it cannot be parsed.
        String halfWritten = "{\"projects\": [{\"id\": \"p1\", \"root\": \"/work/app\"}";
        Files.writeString(file, halfWritten);

        catalog.register(new ProjectEntry("p2", "Web", temp.resolve("web").toString(), ProjectStorageMode.COMMANDER_PRIVATE, null));

        // The file must be unchanged byte for byte: register neither replaced it with a list
        // holding p2 nor repaired it.
        assertEquals(halfWritten, Files.readString(file));
    }

    @Test
    void projectLocalRecordsLiveInTheirOwnFolderUnderTheRoot() throws IOException {
        Path root = temp.resolve("shared");
        AiProject first = ProjectCreator.define("Web", root, ProjectStorageMode.PROJECT_LOCAL);
        // Same name, same root: the second gets folder web-2, and its project.json lands under
        // .brivezo/projects/web-2 in the root.
        AiProject second = ProjectCreator.define("Web", root, ProjectStorageMode.PROJECT_LOCAL);
        ProjectCreator.create(first, temp).close();
        ProjectCreator.create(second, temp).close();

        assertEquals("web", ProjectCreator.entry(first).folder());
        assertEquals("web-2", ProjectCreator.entry(second).folder());
        assertTrue(Files.isRegularFile(root.resolve(".brivezo/projects/web-2/project.json")));
    }

    @Test
    void transcriptsAppendAndReadBack() {
        TranscriptStore transcripts = new TranscriptStore(ProjectPaths.elsewhere(temp, temp.resolve("records")));
        transcripts.append("a1", "{\"type\":\"notice\",\"text\":\"one\"}");
        // The first line has no newline and the second has one; the store ends each with exactly
        // one, giving two lines.
        transcripts.append("a1", "{\"type\":\"notice\",\"text\":\"two\"}\n");

        // Each line is 31 bytes with its newline, 62 in all, so the unlimited tail returns both. A
        // 40-byte tail starts 9 bytes inside the first line, which is then dropped whole.
        assertEquals("{\"type\":\"notice\",\"text\":\"one\"}\n{\"type\":\"notice\",\"text\":\"two\"}\n",
                transcripts.tail("a1", Integer.MAX_VALUE));
        // A cut inside the first line drops it whole.
        assertEquals("{\"type\":\"notice\",\"text\":\"two\"}\n", transcripts.tail("a1", 40));
        // An agent with no transcript gives an empty string, not an error; readConversation on an
        // unknown id does the same.
        assertEquals("", transcripts.tail("nobody", 100));

        transcripts.writeConversation("c1", "text of c1");
        assertEquals("text of c1", transcripts.readConversation("c1"));
        assertEquals("", transcripts.readConversation("missing"));
    }

    @Test
    void aBrokenFileFailsToReadAndFallsBackToTheDefault() throws IOException {
        Path broken = temp.resolve("broken.json");
        Files.writeString(broken, "{\"id\": \"p1\", ");

        // read throws on the cut-off file, while readOrDefault returns the given fallback, and for
        // a missing file returns the default even when it is null.
        assertThrows(IOException.class, () -> Json.read(broken, AiProject.class));
        AiProject fallback = new AiProject();
        assertEquals(fallback, Json.readOrDefault(broken, AiProject.class, fallback));
        assertNull(Json.readOrDefault(temp.resolve("missing.json"), AiProject.class, null));
    }

    @Test
    void theProjectOwnsItsFolderAndRecordsOnly() {
        ProjectPaths paths = ProjectPaths.of(temp.resolve("app"), ProjectStorageMode.COMMANDER_PRIVATE, "p1",
                temp.resolve("home"));

        // owns covers files under the root and the project's folder under home/projects/p1, but
        // not another project's folder.
        assertTrue(paths.owns(temp.resolve("app/src/Main.java")));
        assertTrue(paths.owns(temp.resolve("home/projects/p1/skills/a.md")));
        assertFalse(paths.owns(temp.resolve("home/projects/p2")));
        // A relative path leading out of the root resolves only when its target folder is in the
        // allowed list given as the second argument.
        assertNull(paths.resolveDocument("../elsewhere/notes.md", List.of()));
        assertNotNull(paths.resolveDocument("../elsewhere/notes.md", List.of(temp.resolve("elsewhere").toString())));
    }
}
