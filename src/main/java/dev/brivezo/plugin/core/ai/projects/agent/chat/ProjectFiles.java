package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Resolves an assistant-written relative path to the real file it names inside a project
 * root: a direct hit first, else a search-by-name fallback across the tree so a path
 * written without the worktree prefix (i.e. `packages/.../EntityRow.svelte` when the
 * real file lives at `.worktrees/branch/packages/.../EntityRow.svelte`) still opens.
 */
@Slf4j
final class ProjectFiles {

    /** An index is reused for two minutes before a lookup rebuilds it in the background. */
    private static final long STALE_MS = 120_000L;

    /** The most files indexed in one tree. */
    private static final int MAX_FILES = 300_000;

    // Deep enough for Java package layouts and generated monorepo files like
    // `.worktrees/<branch>/packages/app/src/main/java/com/.../Repository.java`.
    // The scanner skips dependency/build trees so the limit can stay generous.
    private static final int MAX_DEPTH = 30;

    private static final Set<String> SKIPPED = Set.of(
            ".git", ".hg", ".svn", "node_modules", "target", "build", "dist", "out",
            ".gradle", ".idea", ".vscode", ".venv", "venv", "__pycache__", ".next",
            ".nuxt", ".cache", "obj", ".terraform");

    private static final Pattern LINE_SUFFIX = Pattern.compile(":\\d+(?::\\d+)?$");

    /** One shared index per project, so an index built for one caller serves them all. */
    private static final Map<Path, ProjectFiles> SHARED = new ConcurrentHashMap<>();

    private final Path root;
    private volatile Map<String, List<String>> byName;
    private volatile long indexedAt;
    private final AtomicBoolean indexing = new AtomicBoolean();
    private final List<Runnable> whenIndexed = new CopyOnWriteArrayList<>();

    private ProjectFiles(Path root) {
        this.root = root;
    }

    /** The shared index for a project. */
    static ProjectFiles of(Path root) {
        return SHARED.computeIfAbsent(root.toAbsolutePath().normalize(), ProjectFiles::new);
    }

    /** An index built synchronously on the calling thread. */
    static ProjectFiles indexedNow(Path root) {
        ProjectFiles files = new ProjectFiles(root.toAbsolutePath().normalize());
        files.index();
        return files;
    }

    /** Whether the tree has been indexed yet. */
    boolean ready() {
        return byName != null;
    }

    /**
     * Runs the action once the tree has been indexed: now when it already has been,
     * otherwise as soon as the background walk does.
     */
    void whenIndexed(Runnable action) {
        if (ready()) {
            action.run();
        } else {
            whenIndexed.add(action);
            refresh();
        }
    }

    /** @return absolute path for {@code written}, or null if it cannot be located */
    String resolve(String written) {
        if (written == null || written.isBlank()) {
            return null;
        }

        Matcher line = LINE_SUFFIX.matcher(written);
        String suffix = line.find() ? line.group() : "";
        String relative = written.substring(0, written.length() - suffix.length())
                .replace('\\', '/');
        while (relative.startsWith("./")) {
            relative = relative.substring(2);
        }
        if (relative.isEmpty() || relative.startsWith("/") || relative.startsWith("../")) {
            return null;
        }

        try {
            Path direct = root.resolve(relative);
            if (Files.exists(direct)) {
                return direct.normalize() + suffix;
            }
        } catch (RuntimeException ignored) {
            return null;
        }

        Map<String, List<String>> index = byName;
        if (index == null || System.currentTimeMillis() - indexedAt > STALE_MS) {
            refresh();
        }
        if (index == null) {
            return null;
        }

        String clean = relative.endsWith("/")
                ? relative.substring(0, relative.length() - 1) : relative;
        String nm = clean.substring(clean.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        List<String> candidates = index.get(nm);
        if (candidates == null) {
            return null;
        }

        // Only a single candidate ending in the written path counts; two make it ambiguous.
        String relativeTail = "/" + clean.toLowerCase(Locale.ROOT);
        String found = null;
        for (String candidate : candidates) {
            String key = "/" + candidate.toLowerCase(Locale.ROOT);
            if (key.endsWith(relativeTail)) {
                if (found != null) {
                    return null;
                }
                found = candidate;
            }
        }
        return found == null ? null : root.resolve(found).normalize() + suffix;
    }

    private void refresh() {
        if (indexing.compareAndSet(false, true)) {
            Thread.ofVirtual().name("project-files-index").start(() -> {
                try {
                    index();
                } finally {
                    indexing.set(false);
                }
                for (Runnable action : whenIndexed) {
                    whenIndexed.remove(action);
                    try {
                        action.run();
                    } catch (RuntimeException e) {
                        // One failing action must not stop the others.
                        log.debug("Could not act on the new index of {}: {}", root, e.toString());
                    }
                }
            });
        }
    }

    private void index() {
        Map<String, List<String>> found = new HashMap<>();
        int[] counted = new int[1];
        try {
            Files.walkFileTree(root, Set.of(), MAX_DEPTH, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    Path name = dir.getFileName();
                    return !dir.equals(root) && name != null && SKIPPED.contains(name.toString())
                            ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        String relative = root.relativize(file).toString().replace('\\', '/');
                        found.computeIfAbsent(
                                file.getFileName().toString().toLowerCase(Locale.ROOT),
                                ignored -> new ArrayList<>(1)).add(relative);
                    }
                    return ++counted[0] >= MAX_FILES ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException ex) {
            log.debug("Could not index {}: {}", root, ex.toString());
        }
        byName = found;
        indexedAt = System.currentTimeMillis();
    }

}
