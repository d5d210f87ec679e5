/*
 * Decides whether a path lies inside one of several directories by bringing both sides to
 * canonical form before a prefix comparison. canonicalForContainment serves both real and
 * contains: it resolves symlinks in the deepest existing part of the path and reattaches the
 * missing remainder, so a file not yet created still resolves under its real parent. contains
 * checks owned directories first, then configured root strings.
 */
package dev.brivezo.plugin.core.ai.projects.store;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;

/**
 * Central filesystem containment checks for Projects storage.
 *
 * <p>Paths are compared in canonical form. Nonexistent paths are resolved through their nearest existing parent.
 */
public final class PathContainment {

    private PathContainment() {
    }

    /**
     * When resolving fails, falls back to the absolute normalized path, so a path is always
     * returned.
     */
    public static Path real(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        try {
            return canonicalForContainment(normalized);
        } catch (IOException ex) {
            return normalized;
        }
    }

    /** Whether {@code candidate} is inside an owned directory or an allowed root, compared canonically. */
    public static boolean contains(Path candidate, List<Path> owned, List<String> allowedRoots) {
        if (candidate == null) {
            return false;
        }
        Path resolved;
        try {
            resolved = canonicalForContainment(candidate);
        } catch (IOException | RuntimeException ex) {
            return false;
        }
        if (owned != null) {
            for (Path directory : owned) {
                if (directory == null) {
                    continue;
                }
                try {
                    // Path.startsWith compares whole name elements, so /data/projects-old is not
                    // inside /data/projects.
                    if (resolved.startsWith(canonicalForContainment(directory))) {
                        return true;
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Unresolved roots do not grant access.
                }
            }
        }
        if (allowedRoots == null) {
            return false;
        }
        for (String configured : allowedRoots) {
            if (configured == null || configured.isBlank()) {
                continue;
            }
            try {
                // Configured roots are trimmed and may be relative, in which case they resolve
                // against the working directory.
                if (resolved.startsWith(canonicalForContainment(Path.of(configured.trim())))) {
                    return true;
                }
            } catch (IOException | RuntimeException ignored) {
                // Invalid configured roots are skipped.
            }
        }
        return false;
    }

    private static Path canonicalForContainment(Path path) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        Path existing = normalized;
        // With NOFOLLOW_LINKS a dangling symlink counts as existing, so toRealPath then throws,
        // and contains answers false.
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        if (existing == null) {
            return normalized;
        }
        Path canonicalParent = existing.toRealPath();
        // If /tmp links to /private/tmp and /tmp/a/b does not exist, existing is /tmp and the
        // result is /private/tmp/a/b.
        return canonicalParent.resolve(existing.relativize(normalized)).normalize();
    }
}
