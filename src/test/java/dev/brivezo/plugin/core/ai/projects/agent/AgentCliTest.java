/*
 * Checks that AgentCli.resolveOnPath searches each folder of a path-separator-joined list,
 * returning the absolute path of an executable found there, and an empty Optional for a name no
 * folder holds.
 */
package dev.brivezo.plugin.core.ai.projects.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentCliTest {

    @Test
    void findsAnExecutableOnTheGivenPathAndNotAnAbsentOne(@TempDir Path folder) throws Exception {
        Path empty = Files.createDirectory(folder.resolve("empty"));
        Path bin = Files.createDirectory(folder.resolve("bin"));
        Path cli = Files.writeString(bin.resolve("fakecli"), "#!/bin/sh\n");
        assertTrue(cli.toFile().setExecutable(true));
        // The empty folder comes first, so the match has to come from scanning on past a folder
        // without the name.
        String path = empty + File.pathSeparator + bin;

        assertEquals(Optional.of(cli.toAbsolutePath()), AgentCli.resolveOnPath("fakecli", path));
        assertTrue(AgentCli.resolveOnPath("absentcli", path).isEmpty());
    }
}
