package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a file's git history, following renames, and the diff of one commit for that file.
 *
 * <p>Every git call goes through {@link TurnChanges#run}. Everything here is best-effort:
 * a missing git, a dead repo or a garbled log degrades to the "not in git" state or to a
 * shorter timeline instead of throwing into the UI.
 */
final class FileHistory {

    /** How many commits back the timeline walks. */
    static final int COMMITS = 25;

    /** Wall-clock cap per git call, in seconds. */
    private static final long SECONDS = 15L;

    /** Cap on the output of any one read. */
    private static final int LIMIT = 8 << 20;

    private static final String FIELD = "\u001f";

    /** One step on the file's timeline. The uncommitted row has no hash, author or time. */
    static final class Entry {
        private final String hash;
        private final String shortHash;
        private final String subject;
        private final String author;
        private final Instant when;

        Entry(String hash, String shortHash, String subject, String author, Instant when) {
            this.hash = hash;
            this.shortHash = shortHash;
            this.subject = subject;
            this.author = author;
            this.when = when;
        }

        static Entry uncommitted() {
            return new Entry(null, null, Messages.tr("chat.history.uncommitted"), null, null);
        }

        boolean isUncommitted() {
            return hash == null;
        }

        /** The hash {@link #diff} addresses the commit by. {@code null} for the uncommitted step. */
        String hash() {
            return hash;
        }

        /** The short hash as git renders it. */
        String shortHash() {
            return shortHash;
        }

        String subject() {
            return subject;
        }

        String author() {
            return author;
        }

        /** The commit's time, or {@code null} for the uncommitted step or an unreadable timestamp. */
        Instant when() {
            return when;
        }
    }

    private FileHistory() {
    }

    /**
     * The file's timeline, newest-first. It leads with the uncommitted step when git reports
     * the file as changed, then the commits that touched it, followed across renames.
     *
     * @return the timeline, or {@code null} when the file is not tracked by git or git cannot
     * be asked; a failed status or log read leaves the timeline short, possibly empty
     */
    static List<Entry> read(Path file) {
        Path repo = file.toAbsolutePath().getParent();
        String relative = String.valueOf(file.getFileName());
        try {
            // An untracked file has no timeline to walk.
            if (git(repo, "ls-files", "--error-unmatch", "--", relative).isBlank()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        ArrayList<Entry> timeline = new ArrayList<>();
        try {
            // Only an actual difference earns the uncommitted step.
            if (!git(repo, "status", "--porcelain", "--", relative).isBlank()) {
                timeline.add(Entry.uncommitted());
            }
            timeline.addAll(parseLog(git(repo, "log", "--follow", "-n", String.valueOf(COMMITS),
                    "--format=%H%x1f%h%x1f%an%x1f%ct%x1f%s", "--", relative)));
        } catch (IOException timedOut) {
            // A failed read keeps whatever the timeline already has.
        }
        return timeline;
    }

    /**
     * One commit's diff for the file, or the working tree's diff against {@code HEAD} for the
     * uncommitted step.
     *
     * @throws IOException when git cannot be run or its output read
     */
    static String diff(Path file, Entry entry) throws IOException {
        Path repo = file.toAbsolutePath().getParent();
        String relative = String.valueOf(file.getFileName());
        if (entry.isUncommitted()) {
            return git(repo, "diff", "HEAD", "--", relative);
        }
        // The walk starts where the timeline's did, so --follow knows the file's name at each
        // commit, also before a rename; the commit's part is cut out of it.
        String hash = entry.hash();
        for (String commit : git(repo, "log", "--follow", "-n", String.valueOf(COMMITS), "-p",
                "--format=%x1e%H", "--", relative).split("\u001e")) {
            if (commit.startsWith(hash)) {
                return commit.substring(hash.length()).stripLeading();
            }
        }
        return "";
    }

    /**
     * Parses log records of five fields: hash, short hash, author, time and subject. A
     * record short of five fields is skipped, and a bad timestamp leaves the time
     * {@code null} rather than dropping the row.
     */
    static List<Entry> parseLog(String output) {
        ArrayList<Entry> timeline = new ArrayList<>();
        for (String line : output.split("\n")) {
            // Limit 5 keeps anything past the fourth separator inside the subject.
            String[] field = line.split(FIELD, 5);
            if (field.length < 5) {
                continue;
            }
            Instant when;
            try {
                when = Instant.ofEpochSecond(Long.parseLong(field[3].strip()));
            } catch (NumberFormatException badTime) {
                when = null;
            }
            timeline.add(new Entry(field[0].strip(), field[1].strip(), field[4].strip(), field[2].strip(), when));
        }
        return timeline;
    }

    /** Runs one git command in the given folder. */
    private static String git(Path repo, String... specific) throws IOException {
        return TurnChanges.run(repo,
                Map.of(), SECONDS, LIMIT, specific);
    }
}
