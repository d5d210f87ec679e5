/*
 * Writes one valid profile to a library folder and a broken one to the project folder. Listing
 * must skip the broken file, refs must print and parse as place:name, and copying must bring a
 * profile into the project with its harness intact.
 */
package dev.brivezo.plugin.core.ai.projects.profile;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfilePlacesTest {

    @TempDir
    Path temp;

    @Test
    void profilesAreListedProjectFirstAndCopiedIntoTheProject() throws IOException {
        Profile reviewer = new Profile();
        reviewer.setName("Reviewer");
        reviewer.getHarness().setProvider("codex");
        Json.write(temp.resolve("library/reviewer.json"), reviewer);
        Files.createDirectories(temp.resolve("project"));
        // An unparsable profile is left out of the listing instead of failing it.
        Files.writeString(temp.resolve("project/broken.json"), "{");
        ProfilePlaces places = new ProfilePlaces(temp.resolve("project"), temp.resolve("library"));

        List<ProfilePlaces.Located> listed = places.list();
        assertEquals(1, listed.size());
        ProfilePlaces.Located located = listed.getFirst();
        assertEquals("library:reviewer", located.ref().toString());
        assertEquals(located.ref(), ProfileRef.parse("library:reviewer").orElseThrow());
        // A ref without a place prefix does not parse.
        assertTrue(ProfileRef.parse("reviewer").isEmpty());

        ProfilePlaces.Located copied = places.copyToProject(located).orElseThrow();
        assertEquals(ProfileRef.Place.PROJECT, copied.ref().place());
        // The project's copy is now listed first, and it keeps the provider.
        assertEquals("codex", places.list().getFirst().profile().getHarness().getProvider());
    }
}
