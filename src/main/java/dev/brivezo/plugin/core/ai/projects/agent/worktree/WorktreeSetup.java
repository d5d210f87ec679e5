/*
 * Runs a project's setup shell command in a worktree, but only once its exact stripped text has
 * been approved. command() normalises the project setting, and hash() and approved() compare a
 * SHA-256 hex digest of that text with the hash the Approvals store keeps for the project.
 * variables() builds the environment entries for the run. run() starts the wrapped command and
 * streams its merged output on a virtual reader thread into a bounded tail and the caller's
 * consumer. Meanwhile it polls for a stop request or the deadline, and kills the whole process
 * tree when either arrives.
 */
package dev.brivezo.plugin.core.ai.projects.agent.worktree;

import dev.brivezo.plugin.core.ai.projects.agent.CustomCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a project's worktree setup command in an agent's worktree: installing
 * dependencies, copying files from the main checkout, whatever the project
 * needs.
 *
 * The command is arbitrary shell. So:
 *
 * - it may run only once its exact command text has been approved in the
 *   project, checked by hash: an edited command asks again;
 * - it runs in the given directory, with stdin closed, bounded by a time
 *   limit and stoppable;
 * - {@code BRIVEZO_WORKTREE}, {@code BRIVEZO_WORKTREE_BRANCH} and
 *   {@code BRIVEZO_WORKTREE_SOURCE} tell it where it is and what sits under it;
 * - its output is streamed line by line to the caller while it runs.
 *
 * WHAT (command, folder) -> the run that came out.
 */
@Slf4j
public final class WorktreeSetup {

    /**
     * Give the setup ten minutes: installing dependencies can take a while,
     * but a hung command should give up rather than block forever.
     */
    public static final Duration LIMIT = Duration.ofMinutes(10);

    /** So the setup can program against where it is. */
    public static final String WORKTREE = "BRIVEZO_WORKTREE";
    /**
     * variables() sets these two to an empty string when the branch or source is null, so the
     * setup always sees all three names defined.
     */
    public static final String BRANCH = "BRIVEZO_WORKTREE_BRANCH";
    public static final String SOURCE = "BRIVEZO_WORKTREE_SOURCE";

    /** How many output lines survive for the failure message. */
    private static final int TAIL_LINES = 30;

    /**
     * Only static members are used; no instance is ever made.
     */
    private WorktreeSetup() {
    }

    /**
     * The command as it is run — stripped, or {@code null} when the project
     * has none worth running. This is also the text approval hashes: whitespace
     * around the command is not something to ask about.
     */
    public static String command(String project) {
        // Example: "  npm ci \n" becomes "npm ci", while null, "" or "   " become null. Both
        // hashing and running use this stripped form.
        return project == null || project.isBlank() ? null : project.strip();
    }

    /**
     * What makes an approval of this command "the same one": the hash, never
     * the text — the text does not belong in the store.
     */
    public static String hash(String command) {
        try {
            // The digest covers the UTF-8 bytes and is rendered as 64 lowercase hex characters. A
            // null command throws here, which is why approved() checks for null before calling.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(command.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);          // SHA-256 is always there
        }
    }

    /**
     * Whether this exact command has been approved in the project — so it may
     * run without asking.
     */
    public static boolean approved(Approvals approvals, String projectId, String command) {
        // Any null input, or a project with no stored hash, gives false. The text is hashed
        // exactly as given and is not stripped here, so only text produced by command() matches a
        // hash stored from command() text.
        return approvals != null && projectId != null && command != null
                && hash(command).equals(approvals.approved(projectId));
    }

    /**
     * The setup's view of where it is: which worktree, which branch, and the
     * checkout it was cut from.
     */
    public static Map<String, String> variables(Path worktree, String branch, Path source) {
        // Map.of rejects null values, hence the empty-string substitutes. The worktree must be
        // non-null, since toString is called on it. The returned map cannot be modified.
        return Map.of(
                WORKTREE, worktree.toString(),
                BRANCH, branch == null ? "" : branch,
                SOURCE, source == null ? "" : source.toString());
    }

    /**
     * Run it: shell, {@code directory} as cwd, {@code variables} added to the
     * environment, stdin closed, output streamed line by line to
     * {@code output}, the whole process tree killed when {@code limit} runs
     * out or {@code stop} says the run should stop.
     *
     * Blocking: call it off the event dispatch thread. {@code output} is
     * called from the reader thread.
     */
    public static Run run(String command, Path directory, Map<String, String> variables,
                          Duration limit, BooleanSupplier stop, Consumer<String> output) {
        // Shared between the reader thread and this thread; every access synchronizes on the deque
        // itself.
        ArrayDeque<String> tail = new ArrayDeque<>();
        Process process;
        try {
            // Merging stderr into stdout lets the single reader see both streams in the order they
            // were written.
            var builder = new ProcessBuilder(shell(command))
                    .directory(directory.toFile())
                    .redirectErrorStream(true);
            // The entries are added to the inherited environment and replace any variables with
            // the same names.
            builder.environment().putAll(variables);
            // A command that prompts for input reads end of file at once instead of waiting
            // forever.
            builder.redirectInput(ProcessBuilder.Redirect.from(nullDevice()));
            process = builder.start();
        } catch (IOException | RuntimeException e) {
            // A start failure, such as a missing directory or shell, returns at once with exit
            // code -1 and the exception message as the tail (the string "null" if there is no
            // message).
            return new Run(false, false, false, -1, String.valueOf(e.getMessage()));
        }
        // Set once run is about to return, so the consumer is no longer called after that.
        AtomicBoolean finished = new AtomicBoolean();
        // The read runs on a separate virtual thread so the polling loop below is never blocked by
        // it. It ends when the output pipe reaches end of file, or when run closes the stream.
        Thread reader = Thread.ofVirtual().name("brivezo-ai-worktree-setup-output").start(() -> {
            try (var in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (tail) {
                        tail.addLast(line);
                        // Keeps only the newest 30 lines: the 31st line pushes out the first.
                        if (tail.size() > TAIL_LINES) tail.removeFirst();
                    }
                    // Called outside the lock, so a slow consumer never holds up the final read of
                    // the tail.
                    if (output != null && !finished.get()) output.accept(line);
                }
            } catch (IOException ignored) {
                // the process went away; exit code says the rest
            }
        });
        long deadline = System.nanoTime() + limit.toNanos();
        boolean timedOut = false;
        boolean stopped = false;
        try {
            // Polls every 200 ms, about 3000 polls for the ten-minute LIMIT. Stop is checked
            // first, so when both a stop and the deadline apply, the run counts as stopped.
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (stop != null && stop.getAsBoolean()) stopped = true;
                else if (System.nanoTime() - deadline >= 0) timedOut = true;
                else continue;
                // After killing, waits at most 10 s for the exit, then leaves the loop either way.
                destroyTree(process);
                process.waitFor(10, TimeUnit.SECONDS);
                break;
            }
            // Bounded at 3 s because a surviving descendant may still hold the pipe open, so late
            // lines can be missing from the tail.
            reader.join(3_000);
        } catch (InterruptedException e) {
            // An interrupt of the waiting thread kills the tree, counts as stopped, and restores
            // the interrupt flag for the caller.
            destroyTree(process);
            Thread.currentThread().interrupt();
            stopped = true;
        }
        finished.set(true);
        if (reader.isAlive()) {
            // A descendant may still hold the pipe open; closing the stream ends the reader.
            try {
                process.getInputStream().close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
        String text;
        synchronized (tail) {
            text = String.join("\n", tail);
        }
        // A timed-out or stopped run reports -1 even if the killed process left an exit code, so
        // ok is true only for a process that ended by itself with 0.
        int exitCode = process.isAlive() || timedOut || stopped ? -1 : process.exitValue();
        return new Run(exitCode == 0, timedOut, stopped, exitCode, text);
    }

    /** The setup line wrapped as a platform shell command. */
    private static List<String> shell(String command) {
        // Delegates to CustomCommand.wrap with no extra arguments.
        return CustomCommand.wrap(command, List.of());
    }

    /** The platform's "nothing" stdin — Redirect.from wants a real file. */
    private static File nullDevice() {
        // An os.name containing "win" selects NUL; a missing property reads as "" and selects
        // /dev/null.
        return new File(System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "NUL" : "/dev/null");
    }

    /** Kill the shell AND whatever it started — a setup forking a watcher must not leave it behind. */
    private static void destroyTree(Process process) {
        // The descendants are found and killed before the shell, because once the shell is gone
        // its children can no longer be reached through it.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /** Approval status for a setup command, kept per project. */
    public interface Approvals {

        /** The hash approved for the project, or {@code null}. */
        String approved(String projectId);

        /** Remember this command (by hash) for the project. */
        void approve(String projectId, String commandHash);
    }

    /** What came out of a run. */
    public record Run(boolean ok, boolean timedOut, boolean stopped, int exitCode, String tail) {
    }

    /** What the user answered for a command about to run. */
    public enum Decision {ALLOWED, DENIED}
}
