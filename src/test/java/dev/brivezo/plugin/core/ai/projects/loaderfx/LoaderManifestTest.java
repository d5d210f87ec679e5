/*
 * Checks LoaderManifest's static rules: ids made from names, version comparison, and which music
 * tracks may be played.
 */
package dev.brivezo.plugin.core.ai.projects.loaderfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LoaderManifestTest {

    @Test
    void anIdMadeFromANameIsASafeFolderName() {
        // Other characters turn into hyphens and the ends are trimmed, so "  Neon Snake #2!" gives
        // neon-snake-2.
        assertEquals("neon-snake-2", LoaderManifest.idFrom("  Neon Snake #2!"));
        // A null name falls back to loader.
        assertEquals("loader", LoaderManifest.idFrom(null));
        assertTrue(LoaderManifest.validId(LoaderManifest.idFrom("../../etc")));
        assertFalse(LoaderManifest.validId("../etc"));
    }

    @Test
    void versionsCompareNumberByNumber() {
        assertTrue(LoaderManifest.compareVersions("1.10.0", "1.9.2") > 0);
        // Parts compare as numbers, so 10 beats 9, and a missing part counts as zero.
        assertEquals(0, LoaderManifest.compareVersions("1.0", "1.0.0"));
    }

    @Test
    void onlyPlainTracksOfAKnownKindArePlayable() {
        LoaderManifest manifest = new LoaderManifest();
        manifest.setMusic(List.of("theme.ogg", "../up.mp3", "notes.txt", "https://elsewhere.example/a.mp3"));

        assertEquals(List.of("theme.ogg"), manifest.playableMusic());
        // Each of the three rejected tracks gives one problem: the parent path, the unknown kind
        // and the remote link.
        assertEquals(3, manifest.musicProblems().size());
    }
}
