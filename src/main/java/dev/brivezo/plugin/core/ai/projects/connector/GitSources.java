package dev.brivezo.plugin.core.ai.projects.connector;

import java.io.IOException;
import java.nio.file.Path;

/** Provides checkouts of Git repositories at a given ref. */
public interface GitSources {

    /** A checkout of the repository at the ref. */
    Checkout checkout(String repository, String ref) throws IOException;

    /** @param copy the checked-out copy.
     * @param cached true when the copy came from a cache. */
    record Checkout(Path copy, boolean cached, String reason) {
    }

    /** Fetches nothing: every checkout fails. */
    GitSources NONE = (repository, ref) -> {
        throw new IOException("git sources are fetched when an agent starts");
    };
}
