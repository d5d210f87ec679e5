/*
 * Turns diff text into a list of per-file `Line` records, then adds line numbers, add/remove
 * pairing and highlighting to them. `parse` drives a `Parser` over the text. Git hunks are
 * numbered from their `@@` headers. Runs of bare `- `/`+ ` lines are buffered, differed by
 * `lineDiff` and recorded in `FileDiff.unnumbered`. `finish` must follow `parse`, and for each
 * file it calls `number` (locates unnumbered blocks in the file on disk), `pair` (links similar
 * removed/added lines through `wordDiff`) and `colour`. `unified` and `side` render the model back
 * to text.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parsed model of a unified diff:
 *
 * <ul>
 *   <li>parsing turns raw {@code git diff} text (or bare {@code -}/{@code +}
 *       change lines) into per-file lines with old/new line numbers;</li>
 *   <li>{@link #finish} adds line numbers read from disk, line pairing
 *       (which removed line became which added line), word-level highlight
 *       ranges and syntax tokens;</li>
 *   <li>line text is tab-expanded when a line is created.</li>
 * </ul>
 */
final class DiffModel {

    /**
     * Ceiling on the old-lines × new-lines LCS table in `lineDiff` (for example 2000 × 2000);
     * larger blocks are emitted as all removals followed by all additions, with no common lines.
     */
    private static final int LINE_DIFF_LIMIT    = 4_000_000;
    /**
     * Token count per line above which `wordDiff` returns null, so such a pair is never linked.
     */
    private static final int WORD_DIFF_LIMIT    = 400;
    /**
     * When a removed or added run is longer than this, `pairChange` pairs lines by position
     * instead of by dynamic programming.
     */
    private static final int PAIRING_LIMIT      = 40;
    /**
     * Minimum likeness (share of non-blank token characters kept) for a removed/added pair to be
     * linked.
     */
    private static final double ALIKE           = 0.45;
    /**
     * Files larger than 4 MiB are not read when numbering blocks.
     */
    private static final long NUMBERING_LIMIT   = 4L * 1024 * 1024;
    /**
     * Tab-stop width used by `expand`.
     */
    private static final int TAB                = 4;

    /**
     * Groups: 1 old start, 2 old count, 3 new start, 4 new count, 5 trailing section text; a
     * missing count means 1.
     */
    private static final Pattern HUNK = Pattern.compile(
            "^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@ ?(.*)$");
    /**
     * The three alternatives together match every character, and DOTALL lets "." match line breaks
     * too, so the tokens joined back give the whole line and token lengths add up to character
     * offsets.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}_]+|\\s+|.", Pattern.DOTALL);
    /**
     * Git metadata lines; they end any buffered bare block but otherwise add nothing.
     */
    private static final Pattern GIT_HEADER = Pattern.compile(
            "^(?:index |new file mode|deleted file mode|old mode|new mode"
            + "|similarity index|dissimilarity index|rename from|rename to"
            + "|copy from|copy to|Binary files ).*");

    /**
     * GAP marks a hunk header or a break between blocks; its text is the header's section text or
     * empty.
     */
    enum Kind { CONTEXT, REMOVED, ADDED, GAP }

    /**
     * A line number of 0 means unknown; `partner` is set by `link` and `tokens` by `colour`.
     */
    static final class Line {
        final Kind kind;
        final String text;            // tab-expanded
        int oldNumber;
        int newNumber;
        /**
         * Half-open [start, end) character ranges into `text` that differ from the partner line.
         */
        final List<int[]> changes = new ArrayList<>();
        Line partner;                 // paired add<->remove line
        List<CodeHighlighter.Token> tokens;

        /**
         * Expanding here keeps every later offset (change ranges, tokens) relative to the expanded
         * text.
         */
        Line(final Kind kind, final String text) {
            this.kind = kind;
            this.text = expand(text);
        }

        @Override
        public String toString() {
            final String prefix = switch (kind) {
                case CONTEXT -> " ";
                case REMOVED -> "-";
                case ADDED -> "+";
                case GAP -> "@";
            };
            return prefix + text;
        }
    }

    /**
     * One file's lines; the path is "" when no name was found, and `added`/`removed` are counted
     * only by `parse`.
     */
    static final class FileDiff {
        final String path;
        final List<Line> lines = new ArrayList<>();
        /** Ranges of {@link #lines} produced by differing two blocks of lines —
         *  the ones whose numbers must be read from the file on disk. */
        final List<int[]> unnumbered = new ArrayList<>();
        int added;
        int removed;

        FileDiff(final String path) {
            this.path = path == null ? "" : path;
        }

        /**
         * Takes the segment after the last '/' or '\\', so "dir\\sub/App.java" gives "App.java"; a
         * path with neither is returned whole.
         */
        String name() {
            final int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            return slash < 0 ? path : path.substring(slash + 1);
        }
    }

    /**
     * Files in the order first opened; `Parser.open` reuses an entry with the same non-empty path,
     * so repeated headers merge into it.
     */
    final List<FileDiff> files = new ArrayList<>();

    private DiffModel() {
    }

    int added() {
        return files.stream().mapToInt(file -> file.added).sum();
    }

    int removed() {
        return files.stream().mapToInt(file -> file.removed).sum();
    }

    boolean isEmpty() {
        // True for a model that has only context or gap lines.
        return added() == 0 && removed() == 0;
    }

    // ---------------------------------------------------------------------
    //  Parsing
    // ---------------------------------------------------------------------

    /** Parses diff text. Blocks without a file header use {@code fallbackPath}. */
    static DiffModel parse(final String text, final String fallbackPath) {
        final DiffModel model = new DiffModel();
        // CRLF becomes LF before splitting, so no line keeps a trailing '\r'; null text parses as
        // empty.
        new Parser(model, fallbackPath).read(text == null ? "" : text.replace("\r\n", "\n"));
        // Drops entries that got a header but no lines (for example a fallback entry opened by a
        // "--- /dev/null" line) before counting.
        model.files.removeIf(file -> file.lines.isEmpty());
        for (final FileDiff file : model.files) {
            for (final Line line : file.lines) {
                if (line.kind == Kind.ADDED) {
                    file.added++;
                } else if (line.kind == Kind.REMOVED) {
                    file.removed++;
                }
            }
        }
        return model;
    }

    /** Numbers, pairs and colours the changed lines of every file. */
    DiffModel finish(final CodeHighlighter highlighter) {
        // Pairing does not depend on the numbers; colouring is skipped when no highlighter is
        // given.
        for (final FileDiff file : files) {
            number(file);
            pair(file);
            if (highlighter != null) {
                colour(file, highlighter);
            }
        }
        return this;
    }

    /** Reconstructs a git-diff body from the model. */
    String unified() {
        final StringBuilder out = new StringBuilder();
        for (final FileDiff file : files) {
            // Unnamed files are written without a "---/+++" header.
            if (!file.path.isEmpty()) {
                out.append("--- a/").append(file.path).append("\n+++ b/").append(file.path).append('\n');
            }
            for (final Line line : file.lines) {
                final String entry = switch (line.kind) {
                    case CONTEXT -> " " + line.text;
                    case REMOVED -> "-" + line.text;
                    case ADDED -> "+" + line.text;
                    // Gap lines are written as "@@" plus section text, without line ranges.
                    case GAP -> "@@".concat(line.text.isEmpty() ? "" : " " + line.text);
                };
                out.append(entry).append('\n');
            }
        }
        return out.toString();
    }

    /** One side of the diff as text: context plus added lines ({@code newSide})
     *  or removed lines, with "..." between hunks. */
    String side(final boolean newSide) {
        final StringBuilder out = new StringBuilder();
        for (final FileDiff file : files) {
            for (final Line line : file.lines) {
                if (line.kind == Kind.GAP) {
                    // No "..." before the first hunk, only between content.
                    if (!out.isEmpty()) {
                        out.append("...\n");
                    }
                } else if (line.kind == Kind.CONTEXT || line.kind == (newSide ? Kind.ADDED : Kind.REMOVED)) {
                    out.append(line.text).append('\n');
                }
            }
        }
        return out.toString();
    }

    /**
     * A line-by-line state machine. `old`/`fresh` buffer pending bare removals and additions until
     * `flush` differs them into a block. `oldLeft`/`newLeft` count the lines a hunk header still
     * promises, and `oldNumber`/`newNumber` are the next numbers to assign.
     */
    private static final class Parser {
        private final DiffModel model;
        private final String path;
        private FileDiff file;
        private final List<String> old = new ArrayList<>();
        private final List<String> fresh = new ArrayList<>();
        private boolean inHunk;
        private int oldLeft, newLeft, oldNumber, newNumber;

        Parser(final DiffModel model, final String path) {
            this.model = model;
            this.path = path;
        }

        void read(final String text) {
            // The -1 limit keeps trailing empty strings, so text ending in "\n" yields a final
            // empty line, which a hunk with lines left on both sides takes as context.
            final String[] lines = text.split("\n", -1);
            for (int index = 0; index < lines.length; index++) {
                final String line = lines[index];
                // Hunk body lines win over every header check until the promised counts run out or
                // a line fits no kind.
                if (inHunk && hunkLine(line)) {
                    continue;
                }
                inHunk = false;
                final Matcher hunk = HUNK.matcher(line);
                // Flushes first so buffered bare lines land in the previous file; the name is
                // whatever follows the last " b/".
                if (line.startsWith("diff --git ")) {
                    flush();
                    file = null;
                    final int at = line.lastIndexOf(" b/");
                    open(at < 0 ? null : line.substring(at + 3));
                } else if (line.startsWith("+++ ")) {
                    // Renames the current file only while it is still empty; for a deletion
                    // ("/dev/null") the current file stays, and with none open the fallback path
                    // is used.
                    flush();
                    final String named = stripSide(line.substring(4));
                    if (file == null || file.lines.isEmpty() && !"/dev/null".equals(named)) {
                        open("/dev/null".equals(named) ? file == null ? null : file.path : named);
                    }
                } else if (line.startsWith("--- ") && index + 1 < lines.length
                        && lines[index + 1].startsWith("+++ ")) {
                    flush();
                    final String named = stripSide(line.substring(4));
                    if (file == null || !file.lines.isEmpty()) {
                        open("/dev/null".equals(named) ? null : named);
                    }
                } else if (hunk.matches()) {
                    flush();
                    ensureFile();
                    oldNumber = Integer.parseInt(hunk.group(1));
                    oldLeft = hunk.group(2) == null ? 1 : Integer.parseInt(hunk.group(2));
                    newNumber = Integer.parseInt(hunk.group(3));
                    newLeft = hunk.group(4) == null ? 1 : Integer.parseInt(hunk.group(4));
                    final Line gap = new Line(Kind.GAP, hunk.group(5).strip());
                    gap.oldNumber = oldNumber;
                    gap.newNumber = newNumber;
                    file.lines.add(gap);
                    inHunk = oldLeft > 0 || newLeft > 0;
                } else if (line.startsWith("- ") || line.equals("-")) {
                    if (!fresh.isEmpty()) {
                        flush();
                    }
                    old.add(line.length() > 1 ? line.substring(2) : "");
                } else if (line.startsWith("+ ") || line.equals("+")) {
                    fresh.add(line.length() > 1 ? line.substring(2) : "");
                } else if (GIT_HEADER.matcher(line).matches()) {
                    flush();
                    // metadata only
                } else {
                    // Any other line ends the buffered block; a lone path-like line such as
                    // "src/App.java" opens that file only when the next line starts a diff.
                    flush();
                    if (looksLikePath(line) && index + 1 < lines.length && startsDiff(lines[index + 1])) {
                        open(line.strip());
                    }
                }
            }
            flush();
        }

        /**
         * Returns false to hand the line back to `read`'s header checks; a '+' needs new lines
         * left, a '-' needs old lines left, and context (including an empty line) needs both.
         */
        private boolean hunkLine(final String line) {
            if (line.startsWith("\\")) {
                // The marker line is consumed without creating a Line.
                return true;                            // "\ No newline at end of file"
            }
            final Kind kind;
            if (line.startsWith("+") && newLeft > 0) {
                kind = Kind.ADDED;
            } else if (line.startsWith("-") && oldLeft > 0) {
                kind = Kind.REMOVED;
            } else if ((line.startsWith(" ") || line.isEmpty()) && oldLeft > 0 && newLeft > 0) {
                kind = Kind.CONTEXT;
            } else {
                return false;
            }
            final Line entry = new Line(kind, line.isEmpty() ? "" : line.substring(1));
            // Removed lines take only an old number, added lines only a new one, context both.
            if (kind != Kind.ADDED) {
                entry.oldNumber = oldNumber++;
                oldLeft--;
            }
            if (kind != Kind.REMOVED) {
                entry.newNumber = newNumber++;
                newLeft--;
            }
            file.lines.add(entry);
            inHunk = oldLeft > 0 || newLeft > 0;
            return true;
        }

        /**
         * The block's lines get no numbers here; the range recorded in `unnumbered` lets `number`
         * fill them in later.
         */
        private void flush() {
            if (old.isEmpty() && fresh.isEmpty()) {
                return;
            }
            ensureFile();
            if (!file.lines.isEmpty()) {
                // A separator gap keeps this block apart from earlier lines of the same file.
                file.lines.add(new Line(Kind.GAP, ""));
            }
            final int from = file.lines.size();
            file.lines.addAll(lineDiff(old, fresh));
            file.unnumbered.add(new int[] {from, file.lines.size()});
            old.clear();
            fresh.clear();
        }

        /**
         * A null or empty name falls back to the parser's path; an empty result is never matched
         * against existing entries, so each such call adds a new unnamed FileDiff.
         */
        private void open(final String named) {
            final String wanted = named == null ? path : named;
            if (wanted != null && !wanted.isEmpty()) {
                for (final FileDiff known : model.files) {
                    if (known.path.equals(wanted)) {
                        file = known;
                        return;
                    }
                }
            }
            file = new FileDiff(wanted);
            model.files.add(file);
        }

        private void ensureFile() {
            if (file == null) {
                open(path);
            }
        }

        /**
         * For example "b/src/App.java" followed by a tab and a stamp becomes "src/App.java".
         */
        private static String stripSide(final String named) {
            String value = named.strip();
            final int tab = value.indexOf('\t');        // drop anything after a tab
            value = tab < 0 ? value : value.substring(0, tab);
            return value.startsWith("a/") || value.startsWith("b/") ? value.substring(2) : value;
        }

        /**
         * Accepts an unindented line under 400 characters that contains a separator or a dot and
         * no double space.
         */
        private static boolean looksLikePath(final String line) {
            final String path = line.strip();
            return !path.isEmpty() && path.equals(line) && path.length() < 400
                    && (path.contains("/") || path.contains("\\") || path.contains("."))
                    && !path.contains("  ");
        }

        private static boolean startsDiff(final String line) {
            return line.startsWith("- ") || line.equals("-") || line.startsWith("+ ") || line.equals("+")
                    || line.startsWith("@@") || line.startsWith("--- ") || line.startsWith("diff --git ");
        }
    }

    // ---------------------------------------------------------------------
    //  Tab expansion and line diffs
    // ---------------------------------------------------------------------

    static String expand(final String line) {
        // Padding counts from the start of the output; the do-while adds at least one space, so
        // "ab\tc" becomes "ab  c" and a leading tab becomes four spaces.
        if (line.indexOf('\t') < 0) {
            return line;
        }
        final StringBuilder out = new StringBuilder(line.length() + 8);
        for (int at = 0; at < line.length(); at++) {
            final char character = line.charAt(at);
            if (character == '\t') {
                do {
                    out.append(' ');
                } while (out.length() % TAB != 0);
            } else {
                out.append(character);
            }
        }
        return out.toString();
    }

    /** LCS line diff with affix stripping: common head/tail lines stay
     *  context, changed runs emit all removals before all additions. */
    static List<Line> lineDiff(final List<String> old, final List<String> fresh) {
        final List<Line> out = new ArrayList<>();
        final int n = old.size();
        final int m = fresh.size();
        // The long product avoids int overflow for very large blocks.
        if ((long) n * m > LINE_DIFF_LIMIT) {
            old.forEach(text -> out.add(new Line(Kind.REMOVED, text)));
            fresh.forEach(text -> out.add(new Line(Kind.ADDED, text)));
            return out;
        }
        // The shared prefix and suffix are stripped before the LCS; `tail` is bounded by what
        // `head` left, so old [x, y] and new [x, y, y] give head 2 and tail 0.
        int head = 0;
        while (head < n && head < m && old.get(head).equals(fresh.get(head))) {
            head++;
        }
        int tail = 0;
        while (tail < n - head && tail < m - head && old.get(n - 1 - tail).equals(fresh.get(m - 1 - tail))) {
            tail++;
        }
        for (int at = 0; at < head; at++) {
            out.add(new Line(Kind.CONTEXT, fresh.get(at)));
        }
        final List<String> a = old.subList(head, n - tail);
        final List<String> b = fresh.subList(head, m - tail);
        final int[][] common = lcs(a, b);
        int i = 0;
        int j = 0;
        final List<Line> removed = new ArrayList<>();
        final List<Line> added = new ArrayList<>();
        while (i < a.size() || j < b.size()) {
            // A match is taken only when it lies on an LCS path; buffered removals, then
            // additions, are flushed before it, so each changed run shows removals first.
            if (i < a.size() && j < b.size() && a.get(i).equals(b.get(j))
                    && common[i][j] == common[i + 1][j + 1] + 1) {
                out.addAll(removed);
                out.addAll(added);
                removed.clear();
                added.clear();
                out.add(new Line(Kind.CONTEXT, b.get(j)));
                i++;
                j++;
            } else if (j < b.size() && (i == a.size() || common[i][j + 1] >= common[i + 1][j])) {
                added.add(new Line(Kind.ADDED, b.get(j++)));
            } else {
                removed.add(new Line(Kind.REMOVED, a.get(i++)));
            }
        }
        out.addAll(removed);
        out.addAll(added);
        for (int at = m - tail; at < m; at++) {
            out.add(new Line(Kind.CONTEXT, fresh.get(at)));
        }
        return out;
    }

    /**
     * table[i][j] is the LCS length of the suffixes a[i..] and b[j..]; the extra zero row and
     * column serve as the boundary.
     */
    private static <T> int[][] lcs(final List<T> a, final List<T> b) {
        final int[][] table = new int[a.size() + 1][b.size() + 1];
        for (int i = a.size() - 1; i >= 0; i--) {
            for (int j = b.size() - 1; j >= 0; j--) {
                table[i][j] = a.get(i).equals(b.get(j))
                        ? table[i + 1][j + 1] + 1
                        : Math.max(table[i + 1][j], table[i][j + 1]);
            }
        }
        return table;
    }

    // ---------------------------------------------------------------------
    //  Line numbers: read from the file on disk
    // ---------------------------------------------------------------------

    /**
     * Blocks built by differing bare change lines carry no line numbers, so
     * they are taken from where each block occurs exactly once in the file's
     * current content, shifted by the line-count changes of earlier blocks.
     * A relative path, an unreadable or too large file, or an ambiguous match
     * leaves the block unnumbered.
     */
    private static void number(final FileDiff file) {
        if (file.unnumbered.isEmpty()) {
            return;
        }
        final String content;
        try {
            // `Path.of` can throw `InvalidPathException`, a `RuntimeException`, which the catch
            // below turns into leaving the file unnumbered.
            final Path on = Path.of(file.path);
            if (!on.isAbsolute() || !Files.isRegularFile(on) || Files.size(on) > NUMBERING_LIMIT) {
                return;
            }
            // The content is tab-expanded and joined with "\n" so it matches `Line.text` character
            // for character; `lines()` also drops '\r'.
            content = Files.readString(on, StandardCharsets.UTF_8)
                    .lines()
                    .map(DiffModel::expand)
                    .collect(Collectors.joining("\n"));
        } catch (IOException | RuntimeException ignored) {
            return;
        }
        final int count = file.unnumbered.size();
        final int[] starts = new int[count];
        final boolean[] made = new boolean[count];
        final int[] deltas = new int[count];
        for (int at = 0; at < count; at++) {
            final List<Line> lines = lines(file, at);
            // Net line-count change of the block: additions minus removals.
            deltas[at] = (int) (lines.stream().filter(line -> line.kind == Kind.ADDED).count()
                    - lines.stream().filter(line -> line.kind == Kind.REMOVED).count());
            // Excluding REMOVED leaves context plus additions, that is, the new text; failing
            // that, the old text (without ADDED) is searched.
            int found = uniqueIndex(content, side(lines, Kind.REMOVED));
            made[at] = found >= 0;                      // the change is already applied on disk
            if (found < 0) {
                found = uniqueIndex(content, side(lines, Kind.ADDED));
            }
            starts[at] = found < 0 ? 0 : lineOf(content, found);
        }
        for (int at = 0; at < count; at++) {
            // A start of 0 means the block was not found uniquely, and its lines keep number 0.
            if (starts[at] == 0) {
                continue;
            }
            int shift = 0;
            for (int other = 0; other < count; other++) {
                // Earlier blocks found on the same side shift the other side's numbers
                if (other != at && starts[other] > 0 && made[other] == made[at] && starts[other] < starts[at]) {
                    shift += deltas[other];
                }
            }
            int oldNumber = made[at] ? starts[at] - shift : starts[at];
            int newNumber = made[at] ? starts[at] : starts[at] + shift;
            final int[] range = file.unnumbered.get(at);
            // The separator gap before the block also gets the start numbers.
            if (range[0] > 0 && file.lines.get(range[0] - 1).kind == Kind.GAP) {
                file.lines.get(range[0] - 1).oldNumber = oldNumber;
                file.lines.get(range[0] - 1).newNumber = newNumber;
            }
            for (final Line line : lines(file, at)) {
                if (line.kind != Kind.ADDED) {
                    line.oldNumber = oldNumber++;
                }
                if (line.kind != Kind.REMOVED) {
                    line.newNumber = newNumber++;
                }
            }
        }
    }

    /**
     * A subList view, so numbering its lines updates the file's own lines.
     */
    private static List<Line> lines(final FileDiff file, final int edit) {
        final int[] range = file.unnumbered.get(edit);
        return file.lines.subList(range[0], range[1]);
    }

    private static String side(final List<Line> lines, final Kind without) {
        return lines.stream()
                .filter(line -> line.kind != without)
                .map(line -> line.text)
                .collect(Collectors.joining("\n"));
    }

    /** Position of text that occurs exactly once in the content, else -1. */
    private static int uniqueIndex(final String content, final String text) {
        // Blank text is rejected because it would match anywhere.
        if (text.isBlank()) {
            return -1;
        }
        final int first = content.indexOf(text);
        // The second search starts one character after the first hit, so overlapping repeats also
        // count as ambiguous.
        return first >= 0 && content.indexOf(text, first + 1) < 0 ? first : -1;
    }

    /**
     * 1-based line number: one plus the count of '\n' before the offset.
     */
    private static int lineOf(final String content, final int at) {
        int line = 1;
        for (int i = 0; i < at; i++) {
            if (content.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    // ---------------------------------------------------------------------
    //  Pairing and word-level ranges
    // ---------------------------------------------------------------------

    private static void pair(final FileDiff file) {
        // Each maximal run of removed/added lines, in any interleaving, is split into its removed
        // and added lines in order and paired separately.
        final List<Line> lines = file.lines;
        int at = 0;
        while (at < lines.size()) {
            if (lines.get(at).kind != Kind.REMOVED && lines.get(at).kind != Kind.ADDED) {
                at++;
                continue;
            }
            final List<Line> removed = new ArrayList<>();
            final List<Line> added = new ArrayList<>();
            while (at < lines.size() && (lines.get(at).kind == Kind.REMOVED || lines.get(at).kind == Kind.ADDED)) {
                (lines.get(at).kind == Kind.REMOVED ? removed : added).add(lines.get(at++));
            }
            pairChange(removed, added);
        }
    }

    /**
     * For runs of at most 40 lines, best[i][j] is the highest total likeness of an
     * order-preserving matching of removed[i..] with added[j..]; pairs below ALIKE score -1 so
     * they are never chosen.
     */
    private static void pairChange(final List<Line> removed, final List<Line> added) {
        if (removed.isEmpty() || added.isEmpty()) {
            return;
        }
        final int n = removed.size();
        final int m = added.size();
        if (n <= PAIRING_LIMIT && m <= PAIRING_LIMIT) {
            final WordDiff[][] words = new WordDiff[n][m];
            final double[][] best = new double[n + 1][m + 1];
            for (int i = n - 1; i >= 0; i--) {
                for (int j = m - 1; j >= 0; j--) {
                    words[i][j] = wordDiff(removed.get(i).text, added.get(j).text);
                    final double both = words[i][j] != null && words[i][j].likeness >= ALIKE
                            ? best[i + 1][j + 1] + words[i][j].likeness
                            : -1;
                    best[i][j] = Math.max(both, Math.max(best[i + 1][j], best[i][j + 1]));
                }
            }
            int i = 0;
            int j = 0;
            while (i < n && j < m) {
                final WordDiff w = words[i][j];
                // The equality tests reproduce the maximum that chose each cell, so the walk
                // follows the optimal matching.
                if (w != null && w.likeness >= ALIKE && best[i][j] == best[i + 1][j + 1] + w.likeness) {
                    link(removed.get(i++), added.get(j++), w);
                } else if (best[i][j] == best[i + 1][j]) {
                    i++;
                } else {
                    j++;
                }
            }
        } else {
            // For long runs, line k is paired with line k when alike enough.
            for (int at = 0; at < Math.min(n, m); at++) {
                final WordDiff words = wordDiff(removed.get(at).text, added.get(at).text);
                if (words != null && words.likeness >= ALIKE) {
                    link(removed.get(at), added.get(at), words);
                }
            }
        }
    }

    /**
     * Links both ways and copies each side's change ranges into its line.
     */
    private static void link(final Line removed, final Line added, final WordDiff words) {
        removed.partner = added;
        added.partner = removed;
        removed.changes.addAll(words.oldChanges);
        added.changes.addAll(words.newChanges);
    }

    /**
     * `likeness` lies in [0, 1]; the change lists hold [start, end) offsets of tokens outside the
     * common subsequence.
     */
    static final class WordDiff {
        double likeness;
        final List<int[]> oldChanges = new ArrayList<>();
        final List<int[]> newChanges = new ArrayList<>();
    }

    /** Word-level diff of a pair; {@code null} when the lines are too long to compare. */
    static WordDiff wordDiff(final String old, final String fresh) {
        final List<String> a = words(old);
        final List<String> b = words(fresh);
        if (a.size() > WORD_DIFF_LIMIT || b.size() > WORD_DIFF_LIMIT) {
            return null;
        }
        final int[][] common = lcs(a, b);
        final WordDiff result = new WordDiff();
        final boolean[] kept = new boolean[a.size()];
        final boolean[] keptNew = new boolean[b.size()];
        int i = 0;
        int j = 0;
        // Equal tokens are kept at once; otherwise the side whose skip keeps the longer LCS is
        // advanced, and ties skip the old token.
        while (i < a.size() && j < b.size()) {
            if (a.get(i).equals(b.get(j))) {
                kept[i++] = true;
                keptNew[j++] = true;
            } else if (common[i + 1][j] >= common[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        // Whitespace tokens weigh 0, others their length; "int a" vs "int b" keeps 3 of 4
        // characters on each side, giving 6/8 = 0.75.
        int shared = 0;
        int total = 0;
        for (int at = 0; at < a.size(); at++) {
            final int weight = a.get(at).isBlank() ? 0 : a.get(at).length();
            total += weight;
            shared += kept[at] ? weight : 0;
        }
        for (int at = 0; at < b.size(); at++) {
            final int weight = b.get(at).isBlank() ? 0 : b.get(at).length();
            total += weight;
            shared += keptNew[at] ? weight : 0;
        }
        // Two lines with only whitespace, or empty, count as fully alike.
        result.likeness = total == 0 ? 1 : (double) shared / total;
        ranges(a, kept, result.oldChanges);
        ranges(b, keptNew, result.newChanges);
        return result;
    }

    private static List<String> words(final String line) {
        final List<String> out = new ArrayList<>();
        final Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            out.add(matcher.group());
        }
        return out;
    }

    /**
     * Adjacent changed tokens merge into one range; then ranges with at most one character between
     * them merge, so "foo.bar" vs "baz.qux" gives [0, 7] on each side.
     */
    private static void ranges(final List<String> words, final boolean[] kept, final List<int[]> out) {
        int offset = 0;
        int[] last = null;
        for (int at = 0; at < words.size(); at++) {
            final int length = words.get(at).length();
            if (!kept[at]) {
                if (last != null && last[1] == offset) {
                    last[1] = offset + length;
                } else {
                    last = new int[] {offset, offset + length};
                    out.add(last);
                }
            }
            offset += length;
        }
        // Walking backwards lets removals happen without shifting indexes still to visit.
        for (int at = out.size() - 1; at > 0; at--) {
            if (out.get(at)[0] - out.get(at - 1)[1] <= 1) {
                out.get(at - 1)[1] = out.get(at)[1];
                out.remove(at);
            }
        }
    }

    // ---------------------------------------------------------------------
    //  Syntax highlighting
    // ---------------------------------------------------------------------

    private static void colour(final FileDiff file, final CodeHighlighter highlighter) {
        // No language for the path means no tokens; the old side is queried with removed lines
        // only and the new side with additions plus context.
        final String language = CodeHighlighter.languageOfPath(file.path);
        if (language == null) {
            return;
        }
        for (final boolean newSide : new boolean[] {false, true}) {
            // One token query per side
            final List<Line> lines = file.lines.stream()
                    .filter(line -> line.kind == (newSide ? Kind.ADDED : Kind.REMOVED)
                            || newSide && line.kind == Kind.CONTEXT)
                    .toList();
            if (lines.isEmpty()) {
                continue;
            }
            final List<List<CodeHighlighter.Token>> tokens =
                    highlighter.tokens(lines.stream().map(line -> line.text).toList(), language);
            if (tokens == null) {
                // A null result stops colouring, so any side not yet coloured keeps null tokens.
                return;
            }
            for (int at = 0; at < lines.size(); at++) {
                // Results are matched to lines by index.
                lines.get(at).tokens = tokens.get(at);
            }
        }
    }
}
