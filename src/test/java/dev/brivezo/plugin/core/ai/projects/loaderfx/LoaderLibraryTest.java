/*
 * Exercises LoaderLibrary and ScriptScene on a temporary folder. It covers the built-in loaders
 * passing LoaderCheck, a scan that skips broken or escaping manifests, and the refusal of archives
 * with .. paths. It also covers an export that imports back only after confirming, an install that
 * keeps extra files, and a script error that reports its line. The last test checks that script
 * storage lasts from one scene to the next.
 */
package dev.brivezo.plugin.core.ai.projects.loaderfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderLibraryTest {

    @TempDir
    Path root;

    @Test
    void everyBuiltInLoadsAndPassesItsCheck() throws IOException {
        List<Loader> builtIns = new LoaderLibrary(root).everyBuiltIn();
        // The built-ins come back in this fixed order.
        assertEquals(List.of("runner", "sleigh-ride", "pumpkin-patch"), builtIns.stream().map(Loader::id).toList());
        // An agent's check runs while the strip has been playing loaders, so Rhino and Java2D are compiled
        // by then; a cold JVM on a busy machine runs its first hundreds of frames many times slower.
        for (Loader loader : builtIns) {
            LoaderCheck.run(loader, null);
        }
        for (Loader loader : builtIns) {
            // The timed pass writes each loader's output under its own check-<id> folder; each
            // loader must pass with three snapshots and no note about emptiness.
            LoaderCheck.Result result = LoaderCheck.run(loader, root.resolve("check-" + loader.id()));
            assertTrue(result.ok(), loader.id() + ": " + result.error());
            assertEquals(3, result.snapshots().size());
            assertTrue(result.notes().stream().noneMatch(note -> note.contains("empty")), loader.id() + ": " + result.notes());
        }
    }

    @Test
    void theScanSkipsABrokenManifestAndKeepsTheRest() throws IOException {
        write(root.resolve("good"), "{\"id\":\"good\",\"name\":\"Good\"}");
        // A manifest cut off mid-object fails to parse.
        write(root.resolve("broken"), "{\"id\":\"broken\",");
        // This manifest parses, but an id containing .. is not valid, so the loader is skipped.
        write(root.resolve("escape"), "{\"id\":\"../escape\",\"name\":\"Escape\"}");

        assertEquals(List.of("good"), new LoaderLibrary(root).installed().stream().map(Loader::id).toList());
    }

    @Test
    void anArchiveWithDotDotInAPathIsRefused() throws IOException {
        // Map.of has no set order, so the bad entry may come before or after the others; either
        // way the import must throw and leave nothing installed.
        Path archive = zip(Map.of("loader.json", "{\"id\":\"sneaky\",\"name\":\"Sneaky\"}",
                "main.js", "function draw(ctx, api) {}",
                "../../outside.js", "boom"));
        LoaderLibrary library = new LoaderLibrary(root.resolve("loaders"));

        assertThrows(IOException.class, () -> library.importArchive(archive, true));
        assertTrue(library.installed().isEmpty());
        assertFalse(Files.exists(root.resolve("outside.js")));
    }

    @Test
    void anExportedLoaderImportsBackAndASecondImportAsksFirst() throws IOException {
        LoaderLibrary library = new LoaderLibrary(root.resolve("loaders"));
        // The id neon-snake, used by export below, is made from this name.
        Loader draft = library.createDraft("Neon snake", null, null);
        library.install(draft.id());
        Path archive = root.resolve("neon-snake.loaderfx");
        library.export("neon-snake", archive);

        // With replace false, importing an id that is already installed throws Conflict, and newer
        // is false since the archive holds the installed loader itself.
        LoaderLibrary.Conflict conflict = assertThrows(LoaderLibrary.Conflict.class,
                () -> library.importArchive(archive, false));
        assertFalse(conflict.newer());
        // With replace true the same archive installs and returns the loader.
        assertEquals("Neon snake", library.importArchive(archive, true).name());
    }

    @Test
    void aDraftOfAnInstalledLoaderKeepsItsOtherFilesThroughTheInstall() throws IOException {
        write(root.resolve("good"), "{\"id\":\"good\",\"name\":\"Good\"}");
        // A file that is neither the manifest nor the script.
        Files.writeString(root.resolve("good/notes.txt"), "kept");
        LoaderLibrary library = new LoaderLibrary(root);

        // The draft taken from the installed loader is installed back over it, and notes.txt must
        // survive that.
        library.install(library.draftFrom("good").id());

        assertEquals("kept", Files.readString(root.resolve("good/notes.txt")));
    }

    @Test
    void aScriptErrorStopsTheSceneWithItsLine() throws IOException {
        // The call on the undefined name sits on the third line of main.js.
        Loader draft = new LoaderLibrary(root).createDraft("Broken", null, null)
                .withCode("function draw(ctx, api) {\n  ctx.fillRect(0, 0, 1, 1);\n  nothing.here();\n}\n");
        ScriptScene scene = new ScriptScene(draft, null, 1L);
        // Painting does not throw; the error is kept and read back through failure().
        scene.paintScene(new java.awt.image.BufferedImage(220, 36, java.awt.image.BufferedImage.TYPE_INT_RGB)
                .createGraphics());

        assertTrue(scene.failure().contains("main.js line 3"), scene.failure());
    }

    @Test
    void storageSetByAScriptIsThereOnTheNextRun() throws IOException {
        LoaderLibrary library = new LoaderLibrary(root);
        Loader draft = library.createDraft("Counter", null, null).withCode(
                "function init(api) { api.storage.set('runs', api.storage.get('runs', 0) + 1); }\n"
                        + "function draw(ctx, api) {}\n");
        // Each scene's init adds one to runs, and flush saves it to the library, so after two
        // scenes the stored JSON holds 2.
        new ScriptScene(draft, library, 1L).flush();
        ScriptScene second = new ScriptScene(draft, library, 1L);
        second.flush();

        assertEquals("{\"runs\":2}", library.storage(draft.id()));
    }

    private static void write(Path folder, String manifest) throws IOException {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("loader.json"), manifest);
        Files.writeString(folder.resolve("main.js"), "function draw(ctx, api) {}");
    }

    /**
     * Writes each map entry as a zip entry under its exact name, .. segments included, into
     * test.loaderfx under root.
     */
    private Path zip(Map<String, String> files) throws IOException {
        Path archive = root.resolve("test.loaderfx");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return archive;
    }
}
