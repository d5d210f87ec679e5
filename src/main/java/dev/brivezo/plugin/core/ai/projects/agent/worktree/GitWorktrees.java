/*
 * Wraps the system git command line with the helpers the agent-worktree code builds on: finding
 * checkout and main-repository toplevels, finding the `.brivezo/worktrees` base folders of a
 * project, hiding a base from git through `info/exclude`, parsing worktree listings and status
 * output, and tearing worktree folders down. Every git call goes through `gitRaw`, which runs one
 * process with prompts disabled, standard error merged in, a timeout and capped output. `git`
 * strips that output and `succeeds` turns the call into a yes/no probe. Callers usually find a
 * toplevel with `checkoutTop` or `mainTop`, pick the folder with `base`, call `exclude` before
 * creating worktrees, inspect them with `list` and `uncommitted`, and clean up with
 * `removeFolder`. No mutable state is shared: every method works only from its arguments and the
 * constants.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Queries about the repositories a project has agent worktrees in, the one write every
 * agent worktree needs (telling git to ignore its folder), and a delete that keeps going
 * over a whole directory tree.
 *
 * <p>Everything here shells out to the system {@code git}.
 */
@Slf4j
public final class GitWorktrees {

    /** The folder agent worktrees live in, relative to the checkout or project root. */
    public static final String FOLDER = ".brivezo/worktrees";

    /** The git identity for commits made inside worktrees. */
    public static final Map<String, String> IDENTITY = Map.of(
            "GIT_AUTHOR_NAME", "Brivezo Commander", "GIT_AUTHOR_EMAIL", "bot@agents.example",
            "GIT_COMMITTER_NAME", "Brivezo Commander", "GIT_COMMITTER_EMAIL", "bot@agents.example");

    // Bound on one git invocation - a hung git must not wedge the caller.
    private static final int TIMEOUT_SECONDS = 120;

    // How many folder levels below the project root the nested-repository discovery looks.
    private static final int NESTED_DEPTH = 3;

    /**
     * Cap on characters kept from one git call's output, 1 << 20 = 1,048,576; the reader appends
     * at most this many characters of what it read.
     */
    private static final int OUTPUT_LIMIT = 1 << 20;
    /**
     * Only the first 8 * 1024 = 8192 characters of output go into a failure message, so an
     * exception stays readable.
     */
    private static final int ERROR_LIMIT = 8 * 1024;

    /** One registered worktree: where it is and which branch it holds. */
    public record Listed(Path folder, String branch) {}

    private GitWorktrees() {}

    /**
     * Toplevel of the checkout containing {@code folder} - for a plain folder that is the
     * repository itself, for a folder inside a linked worktree it is THAT worktree's
     * toplevel. Use {@link #mainTop} to get back to the repository the worktree belongs to.
     */
    public static Path checkoutTop(Path folder) throws IOException {
        // `toRealPath` resolves symbolic links, so the later `startsWith` checks in `base` compare
        // real paths on both sides; it throws if the printed path does not exist.
        return Path.of(git(folder, "rev-parse", "--show-toplevel")).toRealPath();
    }

    /**
     * Toplevel of the MAIN checkout {@code folder} belongs to: for a linked worktree, the
     * original repository (derived from git's shared {@code --git-common-dir}); the
     * checkout itself for anything else.
     */
    public static Path mainTop(Path folder) throws IOException {
        // `--path-format=absolute` makes both answers absolute, so they can be compared directly
        // below.
        Path own = Path.of(git(folder, "rev-parse", "--path-format=absolute", "--git-dir"));
        Path common = Path.of(git(folder, "rev-parse", "--path-format=absolute", "--git-common-dir"));
        // In a main checkout the git dir and the common dir are the same `.git` folder; in a
        // linked worktree the git dir is a private folder and only the common dir is the shared
        // one.
        if (own.normalize().equals(common.normalize())) {
            return checkoutTop(folder); // that IS the main checkout
        }
        // The main toplevel is taken as the parent of the shared git directory, e.g. `/repo/.git`
        // gives `/repo`.
        Path mainGit = common.getParent();
        // A null parent means the common dir is a filesystem root; the worktree's own toplevel is
        // then the only answer left.
        return mainGit == null ? checkoutTop(folder) : mainGit.toRealPath();
    }

    /**
     * The {@code .brivezo/worktrees} folder for a git checkout that relates to the project -
     * under the project root when the project lies inside the checkout, under the checkout
     * when the checkout is nested beneath the project root.
     *
     * @param top checkout toplevel (real path)
     * @return the base folder, or {@code null} when neither contains the other
     */
    public static Path base(Path top, Path projectRoot) throws IOException {
        // Made real so that it compares like with like against `top`, which callers pass as a real
        // path; a symbolic link in the project path would otherwise defeat `startsWith`.
        Path root = projectRoot.toRealPath();
        // Example: top `/r`, project `/r/app` gives `/r/app/.brivezo/worktrees`.
        if (root.startsWith(top)) {
            return root.resolve(FOLDER); // the normal case: project repository at root
        }
        // Example: project `/p`, top `/p/svc` gives `/p/svc/.brivezo/worktrees`.
        if (top.startsWith(root)) {
            return top.resolve(FOLDER); // umbrella folder, repository nested below
        }
        // Unrelated trees, e.g. top `/a` and project `/b`, share no base.
        return null;
    }

    /**
     * Bases of every repository the project keeps worktrees in: the project root's own
     * and those of the nested checkouts it contains ({@link #NESTED_DEPTH} folders deep;
     * anything with a {@code .git} entry counts as a checkout). Never recurses INTO a
     * checkout, and skips hidden folders, {@code node_modules} and symbolic links.
     */
    public static List<Path> bases(Path projectRoot) {
        var found = new ArrayList<Path>();
        // The root's own base counts only if it already exists as a folder; nothing is created
        // here.
        Path own = projectRoot.resolve(FOLDER);
        if (Files.isDirectory(own)) {
            found.add(own);
        }
        // Starting with a depth of 3 means the root's children, grandchildren and
        // great-grandchildren are examined, and nothing deeper.
        collectBases(projectRoot, NESTED_DEPTH, found);
        return found;
    }

    private static void collectBases(Path folder, int deeper, List<Path> found) {
        // The count drops by one per level, so a checkout four folders below the root is never
        // found.
        if (deeper == 0) {
            return;
        }
        // The filter keeps directories only, and it follows links; links are therefore excluded by
        // the explicit check below.
        try (var children = Files.newDirectoryStream(folder, Files::isDirectory)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                // Skipping hidden names also skips `.git` and `.brivezo` themselves; skipping
                // symbolic links keeps a loop of links from recursing and keeps the scan inside
                // the project.
                if (name.startsWith(".") || name.equals("node_modules") || Files.isSymbolicLink(child)) {
                    continue;
                }
                // `exists` accepts a `.git` directory as well as a `.git` file; a checkout ends
                // the descent, so its own subfolders are never searched.
                if (Files.exists(child.resolve(".git"))) {
                    Path base = child.resolve(FOLDER);
                    if (Files.isDirectory(base)) {
                        found.add(base);
                    }
                } else {
                    collectBases(child, deeper - 1, found);
                }
            }
        } catch (IOException e) {
            // An unreadable folder only loses its own subtree; its siblings are still scanned by
            // the caller's loop.
            log.debug("Could not look for repositories in {}: {}", folder, e.getMessage());
        }
    }

    /**
     * The closest ancestor of a folder (or the folder itself) that holds a {@code .git}
     * entry, or null when there is none. Works before anything is created.
     */
    public static Path walkTop(Path folder) {
        // Made absolute and normalized so that `getParent` climbs real ancestors and not just the
        // segments given; only `exists` touches the disk, so the folder itself need not exist yet.
        Path at = folder.toAbsolutePath().normalize();
        while (at != null) {
            if (Files.exists(at.resolve(".git"))) {
                return at;
            }
            // Past the filesystem root `getParent` returns null, which ends the loop with a null
            // result.
            at = at.getParent();
        }
        return null;
    }

    /** Whether a folder lies inside an agent worktree - under a {@link #FOLDER} base. */
    public static boolean isWorktree(Path folder) {
        // Backslashes become slashes so the match also works for Windows paths.
        String normalized = folder.toAbsolutePath().normalize().toString().replace('\\', '/');
        // A segment after the base is required: `.../.brivezo/worktrees` alone gives false,
        // `.../.brivezo/worktrees/x` gives true.
        return normalized.contains("/" + FOLDER + "/");
    }

    /** The worktree folder name for a display name: lowercase, runs of anything outside
     * [a-z0-9] joined with dashes, no leading or trailing dash, at most 30 chars. */
    public static String slug(String name) {
        // Example: `"Code Reviewer #2!"` lowercases to `"code reviewer #2!"`, becomes
        // `"code-reviewer-2-"` once the runs are replaced, and `"code-reviewer-2"` once the
        // trailing dash is trimmed.
        String slug = name.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+|-+$)", "");
        // A name with no letters or digits, such as `"!!!"`, trims to nothing and falls back to
        // `"agent"`.
        if (slug.isEmpty()) {
            return "agent";
        }
        // The cut happens after the trim and keeps the first 30 characters, dropping any dash the
        // cut leaves at the end.
        return slug.length() > 30 ? slug.substring(0, 30).replaceAll("-+$", "") : slug;
    }

    /**
     * Makes git ignore the worktrees folder inside the checkout, through git's own
     * {@code info/exclude} file rather than the user's {@code .gitignore}. The line is
     * appended only once.
     *
     * @param top  checkout toplevel (the same exclude file serves all of the repository's
     *             worktrees)
     * @param base the checkout's worktree folder
     */
    public static void exclude(Path top, Path base) throws IOException {
        // --git-common-dir may be relative: resolve it against the toplevel.
        Path common = Path.of(git(top, "rev-parse", "--git-common-dir"));
        // The common dir is shared by the main checkout and all its linked worktrees, so they all
        // write the same exclude file.
        Path file = (common.isAbsolute() ? common : top.resolve(common))
                .resolve("info").resolve("exclude");
        // Leading and trailing slashes anchor the pattern to that directory at the repository
        // root, e.g. top `/r` and base `/r/.brivezo/worktrees` give `/.brivezo/worktrees/`.
        String line = "/" + top.relativize(base).toString().replace('\\', '/') + "/";
        // A missing exclude file reads as no lines, so the entry gets written.
        var lines = Files.exists(file)
                ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.<String>of();
        // Lines are compared after `strip`, so an existing entry with stray spaces still counts
        // and a second call writes nothing.
        if (lines.stream().noneMatch(existing -> existing.strip().equals(line))) {
            Files.createDirectories(file.getParent());
            // The leading newline keeps the appended block off a last line that lacks its own
            // newline; `CREATE` with `APPEND` makes the file when needed and otherwise adds to its
            // end.
            Files.writeString(file, "\n# Brivezo Commander team worktrees\n" + line + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /** Whether a branch already exists in the checkout. */
    public static boolean branchExists(Path top, String branch) {
        // `--verify --quiet` prints nothing and exits 0 only when the ref resolves; any other exit
        // becomes false through `succeeds`.
        return succeeds(top, "rev-parse", "--verify", "--quiet", "refs/heads/" + branch);
    }

    /** The checkout's registered worktrees ({@code git worktree list --porcelain}). */
    public static List<Listed> list(Path top) throws IOException {
        var listed = new ArrayList<Listed>();
        Path folder = null;
        String branch = null;
        // Porcelain output holds one block per worktree that starts with `worktree <path>`,
        // optionally followed by a `branch refs/heads/<name>` line.
        for (String line : git(top, "worktree", "list", "--porcelain").split("\n")) {
            line = line.strip();
            if (line.startsWith("worktree ")) {
                // A new `worktree` line closes the previous block; `branch` is reset so a detached
                // worktree after a branched one gets null.
                if (folder != null) {
                    listed.add(new Listed(folder, branch));
                    branch = null;
                }
                // The path is kept exactly as git wrote it; callers compare it after resolving it
                // themselves.
                folder = Path.of(line.substring("worktree ".length()));
            } else if (line.startsWith("branch refs/heads/")) {
                // Detached records carry no such line, so their branch stays null.
                branch = line.substring("branch refs/heads/".length());
            }
        }
        // The last block has no following `worktree` line, so it is flushed here; empty output
        // gives an empty list.
        if (folder != null) {
            listed.add(new Listed(folder, branch));
        }
        return listed;
    }

    /**
     * The path a branch is currently checked out at, or null when no worktree of the
     * checkout holds it.
     */
    public static Path checkedOutAt(Path top, String branch) throws IOException {
        // The branch is compared by its short name, as `list` stores it, and the first worktree
        // that holds it wins.
        for (Listed each : list(top)) {
            if (branch.equals(each.branch())) {
                return each.folder();
            }
        }
        return null;
    }

    /**
     * Paths with uncommitted changes (modified, deleted, untracked, renamed - staged or
     * not) in a worktree, empty when the worktree is clean. The status runs with
     * {@code --no-optional-locks}, so it takes no optional locks in the worktree.
     */
    public static List<String> uncommitted(Path folder) throws IOException {
        var files = new ArrayList<String>();
        // Raw output (no strip): each entry is a two-character status plus the path, and a
        // stripped line loses that status column when the first entry starts with a space
        // (" M file") - its path would then read one character short.
        String[] entries = gitRaw(Map.of(), folder,
                "--no-optional-locks", "status", "--porcelain", "-z",
                "--untracked-files=all").split("\0");
        // With `-z`, entries are separated by NUL and paths are not quoted; the empty piece after
        // a trailing NUL is dropped by the length check.
        for (int index = 0; index < entries.length; index++) {
            String entry = entries[index];
            // The shortest real entry is the two status characters, a space and a one-character
            // path, i.e. 4 characters.
            if (entry.length() < 4) {
                continue;
            }
            // Everything from index 3 on is the path, e.g. `" M a.txt"` gives `"a.txt"`.
            files.add(entry.substring(3));
            // Only the first status column is checked: `R` or `C` there means the next
            // NUL-separated piece is the original path, so that piece is skipped and not listed as
            // a change of its own.
            if (entry.charAt(0) == 'R' || entry.charAt(0) == 'C') {
                index++; // rename/copy records carry their source path as the NEXT entry
            }
        }
        return files;
    }

    /**
     * Removes a worktree folder: first through {@code git worktree remove --force}, then
     * through a plain recursive delete of whatever is left, and finally prunes the
     * worktree registrations. Throws when the folder still exists afterwards, with git's
     * words when it had them.
     *
     * <p>When the first delete leaves the folder behind, the processes holding it are
     * stopped ({@link FolderHolders}) and the delete is retried for a short while.
     */
    public static void removeFolder(Path top, Path folder) throws IOException {
        IOException refused = null;
        // The git removal is tried only when a folder is there, and its error is kept so the final
        // exception can carry git's own words.
        if (Files.isDirectory(folder)) {
            try {
                git(top, "worktree", "remove", "--force", folder.toString());
            } catch (IOException e) {
                refused = e; // the fallback below deletes regardless
            }
        }
        // After a successful git removal the folder is normally gone, and this step is then
        // skipped.
        if (Files.exists(folder)) {
            deleteTree(folder);
        }
        // A retry happens only when `FolderHolders.stop` reports a positive count; otherwise there
        // is no reason to expect a second attempt to do better.
        if (Files.exists(folder) && FolderHolders.stop(folder) > 0) {
            // Freed locks settle in moments: retry the delete for a while.
            for (int attempt = 0; attempt < 20 && Files.exists(folder); attempt++) {
                // At most 20 rounds, sleeping 100 ms between them, so roughly two seconds; the
                // loop ends as soon as the folder is gone.
                deleteTree(folder);
                if (Files.exists(folder)) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interrupted) {
                        // The interrupt flag is restored and the waiting stops; the existence
                        // check at the end still decides the outcome.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // Prune runs whether or not the delete worked, so a registration pointing at a vanished
        // folder is dropped; a prune failure is only logged.
        try {
            git(top, "worktree", "prune"); // unregister anything left pointing here
        } catch (IOException e) {
            log.info("Could not prune the worktrees of {}: {}", top, e.getMessage());
        }
        // If the folder is still there, git's refusal is preferred as the error because it says
        // why.
        if (Files.exists(folder)) {
            throw refused != null ? refused
                    : new IOException("the folder " + folder + " could not be deleted.");
        }
    }

    /**
     * Deletes a directory tree as far as possible: read-only entries are made writable
     * before their delete, and whatever still holds out is left behind. Never throws: the
     * caller checks whether the folder is gone.
     */
    static void deleteTree(Path folder) {
        try {
            // Files go in `visitFile` and each directory in `postVisitDirectory`, after its
            // contents, so a directory is emptied before its own delete. `walkFileTree` does not
            // follow symbolic links by default, so a link is removed as a link and its target is
            // left alone.
            Files.walkFileTree(folder, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException failure) {
                    // An entry whose attributes could not be read gets one delete attempt anyway.
                    delete(file); // still try to delete what could not be read
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path directory, IOException failure) {
                    // A directory that still holds a surviving child fails to delete here; that is
                    // only logged, and the folder stays.
                    delete(directory);
                    return FileVisitResult.CONTINUE;
                }

                private void delete(Path path) {
                    try {
                        File file = path.toFile();
                        if (!file.canWrite()) {
                            // Clearing the read-only flag first lets files such as git's read-only
                            // object files be deleted on Windows.
                            file.setWritable(true); // unlocks read-only git objects on Windows
                        }
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        // The tree walk continues: one still-held file must not stop the
                        // deletion of everything else
                        log.debug("Could not delete {}: {}", path, e.getMessage());
                    }
                }
            });
        } catch (IOException e) {
            // Reached only when the walk itself fails, e.g. when the start folder cannot be
            // opened.
            log.debug("Could not delete {}: {}", folder, e.getMessage());
        }
    }

    /**
     * The nearest folder that exists between {@code folder} and the filesystem root -
     * where a command may run to create {@code folder} (and everything under it).
     *
     * @param folder the folder that may not exist yet
     * @return the closest existing folder among itself and its ancestors, or
     *         {@code folder} itself when none of them exists
     */
    public static Path existing(Path folder) {
        // Example: for `/a/b/c` where only `/a` exists, the loop climbs past `c` and `b` and stops
        // at `/a`.
        Path at = folder;
        while (at != null && !Files.isDirectory(at)) {
            at = at.getParent();
        }
        // When no ancestor exists, as for a relative path with none on disk, the input is returned
        // unchanged.
        return at == null ? folder : at;
    }

    /** Whether a git command run inside {@code directory} finishes with exit status 0 -
     * the cheap probe ("does the branch exist here", "is this a repository"). */
    public static boolean succeeds(Path directory, String... arguments) {
        try {
            // The output is discarded; a nonzero exit, a timeout, a missing git and an interrupt
            // all become false.
            git(directory, arguments);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs one git invocation inside {@code directory}, no extra environment. Failure
     * carries git's own output.
     *
     * @return the trimmed output (standard error included)
     */
    public static String git(Path directory, String... arguments) throws IOException {
        // An empty map adds no variables on top of the prompt switch.
        return git(Map.of(), directory, arguments);
    }

    /**
     * Runs one git invocation inside {@code directory} with extra environment variables,
     * such as {@link #IDENTITY}. GIT_TERMINAL_PROMPT=0 forbids every prompt.
     */
    public static String git(Map<String, String> environment, Path directory, String... arguments) throws IOException {
        // `strip` drops the trailing newline and any leading blanks; parsers that need the leading
        // columns call `gitRaw` instead.
        return gitRaw(environment, directory, arguments).strip();
    }

    // The RAW output of a git invocation (no strip): parsers that read a meaningful
    // leading column need the exact bytes git wrote.
    private static String gitRaw(Map<String, String> environment, Path directory, String... arguments) throws IOException {
        var command = new ArrayList<String>();
        command.add("git");
        // `--no-pager` keeps git from handing its output to a pager that could wait for input.
        command.add("--no-pager");
        command.addAll(List.of(arguments));
        // Standard error is merged into standard output, so a single reader drains both and git's
        // error text ends up in the failure message.
        var builder = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true);
        // With prompts off, a credential question makes git fail at once instead of blocking until
        // the timeout.
        builder.environment().put("GIT_TERMINAL_PROMPT", "0");
        // The caller's variables are applied last, so they can override anything set before.
        builder.environment().putAll(environment);
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            // A failed process start is reported as git being unavailable.
            throw new IOException("git is not installed or not on PATH.", e);
        }
        var output = new StringBuilder();
        // Output is drained on a separate virtual thread while this thread waits; without that, a
        // full pipe buffer would block git until the timeout.
        Thread reader = Thread.ofVirtual().start(() -> {
            try (InputStream in = process.getInputStream()) {
                String chunk = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (output) {
                    // Appended under a lock because the calling thread reads the builder after the
                    // join.
                    output.append(chunk, 0, Math.min(chunk.length(), OUTPUT_LIMIT));
                }
            } catch (IOException ignored) {
                // the output goes away with the process
            }
        });
        try {
            // `waitFor` returns false on timeout, and the process is then killed; the message
            // names `arguments[0]`, which for `uncommitted` is `--no-optional-locks` and not the
            // subcommand.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("git " + arguments[0] + " took longer than "
                        + TIMEOUT_SECONDS + " seconds.");
            }
            // Gives the reader up to 5 seconds after git exits to finish collecting the output.
            reader.join(5000);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running git " + arguments[0] + ".", e);
        }
        String text;
        synchronized (output) {
            text = output.toString();
        }
        // `exitValue` is available here because the process has already ended.
        if (process.exitValue() != 0) {
            // The error text is cut to `ERROR_LIMIT` characters and stripped; empty output leaves
            // only "failed.".
            String said = text.substring(0, Math.min(text.length(), ERROR_LIMIT)).strip();
            throw new IOException("git " + arguments[0] + " failed" + (said.isEmpty() ? "." : ": " + said));
        }
        return text;
    }
}
