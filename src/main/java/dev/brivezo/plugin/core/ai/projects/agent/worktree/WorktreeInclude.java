/*
 * Reads the project's include list line by line, vets each line through `refusal`, and copies the
 * surviving paths into the new worktree through `transfer` and `copyFile`. A single byte budget,
 * held in a one-element array, is shared by every line, so each copy draws from the same
 * remainder; a line cap is checked before each line. The outcome is collected into a `Result` of
 * copied lines, skipped lines with their reasons, the budget that stopped processing, and the
 * bytes used. Git is asked about every candidate path through `GitWorktrees`.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Copies the paths listed in the project's {@code .worktreeinclude} into a fresh
 * worktree - untracked-but-needed files such as {@code .env} that a plain
 * {@code git worktree add} checkout would miss.
 *
 * <p>Paths are copied only when ALL of these hold, and everything else is skipped with
 * a reason:
 * <ul>
 *   <li>plain relative paths - no patterns ({@code !}, {@code *}, {@code ?}, {@code [}),
 *       no absolute paths, no {@code ..};</li>
 *   <li>the target exists and still resolves INSIDE the project once symbolic links are
 *       followed (a link planted to reach e.g. {@code ssh/id_rsa} refuses, even though
 *       its path starts inside the project);</li>
 *   <li>the target is not a git-managed path - never {@code .git}, never the worktrees
 *       folder, and never a TRACKED path (versioned files reach the worktree through the
 *       checkout itself);</li>
 *   <li>the target is IGNORED by the project's own git ({@code git check-ignore}), the
 *       same way {@link GitWorktrees#exclude} keeps the worktree folder itself from
 *       showing up. Anything else needs {@code git add} first.</li>
 * </ul>
 * Copies never overwrite an existing worktree path, and stay within a budget: at most
 * 200 lines of {@code .worktreeinclude} and 200 MB of copied files, counted across every
 * path of the file.
 */
@Slf4j
public final class WorktreeInclude {

    /** The file name, relative to the project root. */
    public static final String FILE = ".worktreeinclude";

    /** Lines of {@code .worktreeinclude} honored at most - the rest is reported as {@link Limit#LINES}. */
    public static final int MAX_LINES = 200;

    /** Total bytes copied per worktree across all paths of the file - beyond it {@link Limit#BYTES}. */
    public static final long MAX_BYTES = 200L * 1024 * 1024;

    private WorktreeInclude() {}

    /** Why a path of the file was not copied. */
    public enum Reason {
        /** A pattern or negation - never honored. */
        PATTERN,
        /** Absolute, outside the project (even through symbolic links), git internals or the worktrees folder. */
        OUTSIDE,
        /** Nothing at the target. */
        MISSING,
        /** The path is tracked by git - worktree contents come from the checkout. */
        TRACKED,
        /** Not ignored by the project's git - {@code git add} it or adjust the file. */
        NOT_IGNORED,
        /** Reading the file, asking git, or the copy itself failed. */
        FAILED
    }

    /** Which budget ran out. */
    public enum Limit { LINES, BYTES }

    /**
     * @param line   the path as written in the file
     * @param reason why it was skipped
     */
    public record Skipped(String line, Reason reason) {}

    /**
     * What a copy did.
     *
     * @param copied  the lines that were copied
     * @param skipped the paths that were not, with the reasons
     * @param limit   the budget that ran out (remaining lines were not even evaluated),
     *                or null when the whole file was processed
     * @param bytes   the total size of the copied files
     */
    public record Result(List<String> copied, List<Skipped> skipped, Limit limit, long bytes) {

        /** Whether nothing was skipped and no budget ran out. */
        public boolean silent() {
            return skipped.isEmpty() && limit == null;
        }
    }

    /**
     * Copies the included paths from the project root into the fresh worktree under the
     * default budget ({@link #MAX_LINES}, {@link #MAX_BYTES}).
     *
     * @param source   the project root carrying the file
     * @param worktree the fresh worktree
     * @return what was copied and what was skipped
     */
    public static Result copy(Path source, Path worktree) {
        // The overload with explicit limits is package-visible, so code in this package can run
        // the same copy under other limits.
        return copy(source, worktree, MAX_LINES, MAX_BYTES);
    }

    static Result copy(Path source, Path worktree, int maxLines, long maxBytes) {
        var copied = new ArrayList<String>();
        var skipped = new ArrayList<Skipped>();
        Path list = source.resolve(FILE);
        // A project without the include file gets an empty Result with no skips and no limit, i.e.
        // a silent one.
        if (!Files.isRegularFile(list)) {
            return new Result(copied, skipped, null, 0);
        }
        List<String> lines;
        Path real;
        try {
            lines = Files.readAllLines(list, StandardCharsets.UTF_8);
            // The root is resolved once, so `refusal` compares every target against the same real
            // root, even when the project path runs through a symbolic link.
            real = source.toRealPath(); // every path is checked against the resolved root
        } catch (IOException e) {
            log.info("Could not read {}: {}", list, e.getMessage());
            // A read failure is reported once, under the file's own name, and nothing is copied.
            skipped.add(new Skipped(FILE, Reason.FAILED));
            return new Result(copied, skipped, null, 0);
        }
        // A one-element array so `transfer` and `copyFile` can lower the one shared remainder.
        long[] budget = {maxBytes};
        Limit limit = null;
        // A non-null limit ends the loop, so after `BYTES` no further line is looked at.
        for (int index = 0; index < lines.size() && limit == null; index++) {
            // Every raw line counts, blanks and comments included; with 200 allowed, reaching a
            // 201st line sets `LINES`.
            if (index >= maxLines) {
                limit = Limit.LINES; // the remaining paths are not even evaluated
                break;
            }
            String line = lines.get(index).strip();
            // Blank and `#` lines are passed over without a Skipped entry.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A null reason means the line passed every check; any other value is recorded and the
            // line is not copied.
            Reason reason = refusal(real, line);
            if (reason != null) {
                skipped.add(new Skipped(line, reason));
                continue;
            }
            // The same normalization `refusal` used, so e.g. `config/` maps to `config` on both
            // the source and the target side.
            String relative = relative(line);
            try {
                // The source is resolved against the real root and the target against the
                // worktree.
                if (transfer(real.resolve(relative), worktree.resolve(relative), budget)) {
                    copied.add(line);
                } else {
                    // Files copied before the budget ran out stay in the worktree and count in
                    // `bytes`, but the line is not listed as copied.
                    limit = Limit.BYTES; // the byte budget ran out
                }
            } catch (IOException e) {
                log.info("Could not copy {} into {}: {}", line, worktree, e.getMessage());
                // A failed copy skips only this line; the loop goes on with the next one.
                skipped.add(new Skipped(line, Reason.FAILED));
            }
        }
        // Bytes used are the starting budget minus what is left, e.g. a 200 MB budget with 3 MB
        // left gives 197 MB.
        return new Result(copied, skipped, limit, maxBytes - budget[0]);
    }

    // The line as a relative path: forward slashes, no trailing slash.
    private static String relative(String line) {
        // Backslashes become slashes, so Windows-style lines are checked and resolved alike, e.g.
        // `a\b/` becomes `a/b`.
        String path = line.replace('\\', '/');
        // All trailing slashes are removed, so `/` or `///` turns into an empty string, which
        // `refusal` rejects.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Why the line is NOT honored, or null when it may be copied: patterns, escapes,
     * git-managed paths, missing targets, links leading outside the project, tracked
     * paths and paths git does not ignore are refused.
     */
    private static Reason refusal(Path source, String line) {
        // Checked on the raw line: a leading `!` is a negation, and `*`, `?` or `[` anywhere marks
        // a pattern.
        if (line.startsWith("!") || line.indexOf('*') >= 0 || line.indexOf('?') >= 0 || line.indexOf('[') >= 0) {
            return Reason.PATTERN; // patterns are not honored - say so out loud
        }
        String relative = relative(line);
        // Refuses an empty result, a leading slash, a drive prefix such as `C:...`, and the `~`
        // home shorthand.
        if (relative.isEmpty() || relative.startsWith("/") || relative.matches("^[A-Za-z]:.*") || line.startsWith("~")) {
            return Reason.OUTSIDE;
        }
        // Any `..` segment is refused, even one that would stay inside, such as `a/../b`.
        for (String part : relative.split("/")) {
            if (part.equals("..")) {
                return Reason.OUTSIDE;
            }
        }
        // Adding a slash makes `.brivezo/worktrees` itself and everything below it match, but not a
        // sibling like `.brivezo/worktreesX`.
        if (relative.equals(".git") || relative.startsWith(".git/")
                || (relative + "/").startsWith(GitWorktrees.FOLDER + "/")) {
            return Reason.OUTSIDE; // git internals and the worktrees folder
        }
        Path path;
        try {
            // Resolving can throw `InvalidPathException`, a RuntimeException, for characters the
            // filesystem rejects.
            path = source.resolve(relative).normalize();
        } catch (RuntimeException e) {
            return Reason.OUTSIDE;
        }
        // A second guard after normalizing: the resolved path must still begin with the real root.
        if (!path.startsWith(source)) {
            return Reason.OUTSIDE; // the path steps above the project root
        }
        // Compared on normalized paths, so `./` segments and parents of the worktrees folder are
        // caught as well.
        Path folder = source.resolve(GitWorktrees.FOLDER).normalize();
        if (path.startsWith(folder) || folder.startsWith(path) || path.startsWith(source.resolve(".git"))) {
            return Reason.OUTSIDE; // git internals, the worktrees folder or a folder holding it
        }
        // With `NOFOLLOW_LINKS` a dangling link still counts as present; the `toRealPath` call
        // below then fails and reports it as MISSING.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return Reason.MISSING;
        }
        try {
            // `toRealPath` follows every link on the way, so a link inside the project that leads
            // out is refused here; `source` is already real.
            if (!path.toRealPath().startsWith(source)) {
                return Reason.OUTSIDE; // a link that resolves outside the project is refused
            }
        } catch (IOException e) {
            // `toRealPath` fails for a broken link or for a path removed since the check above.
            return Reason.MISSING; // a broken link, or deleted in the meantime
        }
        // The tracked check comes first: a tracked but gitignored file is still tracked.
        try {
            // `ls-files` prints any tracked path that matches, so a directory containing even one
            // tracked file counts as TRACKED; `--` keeps the path from being read as an option.
            if (!GitWorktrees.git(source, "ls-files", "--", relative).isEmpty()) {
                return Reason.TRACKED;
            }
        } catch (IOException e) {
            // A git failure, such as the root not being a repository, gives FAILED rather than
            // letting the line through.
            return Reason.FAILED;
        }
        // --quiet writes nothing; exit 0 means ignored. Exit 1 (not ignored) and exit 128
        // (not inside a repository at all) both land in NOT_IGNORED.
        return GitWorktrees.succeeds(source, "check-ignore", "--quiet", "--", relative)
                ? null : Reason.NOT_IGNORED;
    }

    /**
     * Copies a file or a directory tree under the remaining byte budget; inside a
     * directory only regular files are copied.
     *
     * @return false when the budget ran out before the target was fully copied
     */
    private static boolean transfer(Path from, Path to, long[] budget) throws IOException {
        // A non-directory, including a link to a file, goes to `copyFile`; `Files.size` and
        // `Files.copy` follow the link, so the target's contents are copied.
        if (!Files.isDirectory(from)) { // a link target arrives as a regular file (followed)
            return copyFile(from, to, budget);
        }
        // A one-element array because the anonymous visitor cannot assign a local variable.
        boolean[] fitted = {true};
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                // Rebuilt from a string relative to `from`, so every source directory, empty ones
                // included, gets its twin under `to`.
                Files.createDirectories(to.resolve(from.relativize(directory).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                // The walk does not follow links, so a link inside the directory reports as
                // non-regular and is left out.
                if (!attributes.isRegularFile()) {
                    return FileVisitResult.CONTINUE; // links and specials are not copied
                }
                // The first file that does not fit stops the whole walk; files copied before it
                // stay.
                if (!copyFile(file, to.resolve(from.relativize(file).toString()), budget)) {
                    fitted[0] = false;
                    return FileVisitResult.TERMINATE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return fitted[0];
    }

    private static boolean copyFile(Path from, Path to, long[] budget) throws IOException {
        // An existing target, even a dangling link, counts as success and uses no budget.
        if (Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
            return true; // never overwritten - an existing path wins
        }
        // The size is read before copying and is what the budget is charged.
        long size = Files.size(from);
        // Example: 5 MB left and a 6 MB file gives false, and the file is not copied.
        if (size > budget[0]) {
            return false;
        }
        // Parent folders are created as needed, so a single file deep in a tree can land in a
        // fresh worktree.
        if (to.getParent() != null) {
            Files.createDirectories(to.getParent());
        }
        // `COPY_ATTRIBUTES` carries the timestamps and, where the platform supports it, the
        // permissions.
        Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
        // The remainder drops only after the copy succeeded, so a failed copy charges nothing.
        budget[0] -= size;
        return true;
    }
}
