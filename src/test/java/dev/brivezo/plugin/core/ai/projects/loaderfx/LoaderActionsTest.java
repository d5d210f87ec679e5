/*
 * Runs the NEW, CHECK and INSTALL actions in order against a library in a temporary folder. It
 * checks that the draft made from a name passes its check and ends up selected.
 */
package dev.brivezo.plugin.core.ai.projects.loaderfx;

import dev.brivezo.platform.plugin.DefaultBrivezoPluginCallback;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoaderActionsTest {

    @Test
    void anAgentMakesChecksAndInstallsADraft(@TempDir Path root) {
        LoaderLibrary library = new LoaderLibrary(root);
        // Binds the static actions to this library, so it comes before any run.
        LoaderActions.use(library);
        List<Map<String, Object>> results = new ArrayList<>();
        var cb = new DefaultBrivezoPluginCallback() {
            @Override
            public void onResult(Map<String, Object> r) {
                results.add(r);
            }
        };
        LoaderActions.run(LoaderActions.NEW, Map.of("name", "Neon snake"), cb);
        LoaderActions.run(LoaderActions.CHECK, Map.of("id", "neon-snake"), cb);
        LoaderActions.run(LoaderActions.INSTALL, Map.of("id", "neon-snake"), cb);
        assertEquals(true, results.get(1).get("ok"));
        assertEquals("neon-snake", library.settings().getSelected());
    }
}
