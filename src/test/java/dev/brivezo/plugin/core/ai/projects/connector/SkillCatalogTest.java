/*
 * Checks SkillCatalog.list on real folders. Only folders that exist are searched, and each
 * subfolder holding a SKILL.md becomes an entry named by its front matter or else by the folder. A
 * connector's project skill folder is listed with its scope. A SKILL.md that fails to read is
 * reported as a problem without hiding the other entries.
 */
package dev.brivezo.plugin.core.ai.projects.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkillCatalogTest {

    @Test
    void listsTheSkillsOfTheFoldersThatExist(@TempDir Path folder) throws Exception {
        Path user = Files.createDirectory(folder.resolve("skills"));
        Files.writeString(Files.createDirectory(user.resolve("lint")).resolve("SKILL.md"),
                "---\nname: Lint\ndescription: \"Runs the checks\"\n---\nBody\n");
        // Without front matter the entry takes the folder name and an empty description.
        Files.writeString(Files.createDirectory(user.resolve("plain")).resolve("SKILL.md"), "No front matter.\n");
        // A subfolder with no SKILL.md yields no entry.
        Files.createDirectory(user.resolve("notes"));

        SkillCatalog.Listing listing = SkillCatalog.list(List.of(
                new SkillCatalog.Folder(user, "USER"), new SkillCatalog.Folder(folder.resolve("absent"), "PROJECT")));

        // The absent PROJECT folder is left out of the searched list instead of raising an error.
        assertEquals(List.of(user), listing.getSearched());
        assertEquals(List.of("Lint", "plain"), listing.getSkills().stream().map(SkillCatalog.Entry::getName).toList());
        // The quotes around the front matter description are dropped when it is read.
        assertEquals(List.of("Runs the checks", ""),
                listing.getSkills().stream().map(SkillCatalog.Entry::getDescription).toList());
        // A missing folder or a missing SKILL.md is not a problem.
        assertNull(listing.getProblem());
    }

    /** Claude Code's /skills lists the skills of the project's .claude/skills folder. */
    @Test
    void claudeCodeListsTheProjectsSkills(@TempDir Path folder) throws Exception {
        Path skills = Files.createDirectories(folder.resolve("project/.claude/skills"));
        Files.writeString(Files.createDirectory(skills.resolve("one")).resolve("SKILL.md"), "One.\n");
        Files.writeString(Files.createDirectory(skills.resolve("two")).resolve("SKILL.md"), "Two.\n");

        // The home folder holds no skills, so every entry here comes from the project's folder.
        SkillCatalog.Listing listing = SkillCatalog.list(
                new ClaudeCodeConnector().ownSkillFolders(folder.resolve("home"), List.of(folder.resolve("project"))));

        assertEquals(List.of("one", "two"), listing.getSkills().stream().map(SkillCatalog.Entry::getName).toList());
        assertEquals("PROJECT", listing.getSkills().getFirst().getScope());
    }

    @Test
    void aSkillThatDoesNotReadLeavesTheRestOfItsFolderListed(@TempDir Path folder) throws Exception {
        // This SKILL.md holds bytes that fail to read, so only this entry is skipped.
        Files.write(Files.createDirectory(folder.resolve("broken")).resolve("SKILL.md"), new byte[] {(byte) 0xC3, '('});
        Files.writeString(Files.createDirectory(folder.resolve("lint")).resolve("SKILL.md"), "Lint.\n");

        SkillCatalog.Listing listing = SkillCatalog.list(List.of(new SkillCatalog.Folder(folder, "USER")));

        assertEquals(List.of("lint"), listing.getSkills().stream().map(SkillCatalog.Entry::getName).toList());
        // The problem text names the skill that failed.
        assertTrue(listing.getProblem().contains("broken"), listing.getProblem());
    }
}
