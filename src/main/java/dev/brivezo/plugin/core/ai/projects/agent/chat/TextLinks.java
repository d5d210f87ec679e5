package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The entities the chat recognizes as links in plain text: files and URLs. */
final class TextLinks {
    /** Absolute paths only; bare relative names are never linked. */
    private static final String PATH = "(?:[A-Za-z]:[\\\\/]|\\\\\\\\[\\w.$-]+\\\\|~/|/[\\w.@+$-]+/|file:/)[^\\s<>\"'`|*?]*";
    private static final String WEB = "(?:https?://|www\\.)[^\\s<>\"'`]+";
    /** Relative project paths and bare file names; only linked after the underlying file resolves. */
    private static final String NAME = "(?:[\\w.@+$-]+(?:[\\\\/][\\w.@+$-]+)+[\\\\/]?"
            + "|[\\w@+$-][\\w.@+$-]*\\.[A-Za-z][A-Za-z0-9]{0,9})(?::\\d+(?::\\d+)?)?";

    enum Kind { FILE, WEB }

    static final class Found {
        private final int start, end;
        private final Kind kind;
        private final String target;
        private final String written;

        Found(int start, int end, Kind kind, String target) {
            this(start, end, kind, target, target);
        }

        Found(int start, int end, Kind kind, String target, String written) {
            this.start = start; this.end = end; this.kind = kind; this.target = target; this.written = written;
        }

        int start() { return start; }
        int end() { return end; }
        Kind kind() { return kind; }
        String target() { return target; }
        /** Text exactly as written in the message. */
        String written() { return written; }

        String href() {
            return kind == Kind.FILE ? "brivezo-file:" + target
                    : target.startsWith("www.") ? "https://" + target : target;
        }
    }

    private static final Pattern LINK = Pattern.compile(
            "(?<![\\w./\\\\:~@-])(?:(?<web>" + WEB + ")|(?<path>" + PATH + ")|(?<name>" + NAME + "))",
            Pattern.CASE_INSENSITIVE);

    private static final String TRAILING = ".,;:!?]}'\"";
    private static final Pattern WHOLE_PATH = Pattern.compile(PATH, Pattern.CASE_INSENSITIVE);
    private static final Pattern WHOLE_NAME = Pattern.compile(NAME, Pattern.CASE_INSENSITIVE);

    private TextLinks() { }

    static List<Found> find(String text) {
        return find(text, null);
    }

    /**
     * Finds file and URL links. {@code files} resolves a relative name to its full path, or
     * {@code null} for an unknown spelling; unresolved names stay plain so the underline means
     * precisely "will open the file", never a guess.
     */
    static List<Found> find(String text, UnaryOperator<String> files) {
        var found = new ArrayList<Found>();
        if (text == null || text.isEmpty()) return found;
        Matcher links = LINK.matcher(text);
        while (links.find()) {
            boolean web = links.group("web") != null;
            String target = trimmed(links.group());
            if (links.group("name") != null) {
                String file = files == null || target.isEmpty() ? null : files.apply(target);
                if (file != null) found.add(
                        new Found(links.start(), links.start() + target.length(), Kind.FILE, file, target));
                continue;
            }
            if (target.length() <= (web ? "www.x".length() : 2)) continue;
            found.add(new Found(
                    links.start(), links.start() + target.length(), web ? Kind.WEB : Kind.FILE, target));
        }
        return found;
    }

    static boolean isPath(String text) {
        return text != null && WHOLE_PATH.matcher(text.strip()).matches();
    }

    /**
     * The open target {@code text} amounts to, or {@code null} when it is neither an
     * absolute path nor a relative name the {@code files} lookup resolves.
     */
    static String wholePath(String text, UnaryOperator<String> files) {
        if (text == null) return null;
        String trimmed = text.strip();
        if (WHOLE_PATH.matcher(trimmed).matches()) return trimmed;
        return files != null && WHOLE_NAME.matcher(trimmed).matches() ? files.apply(trimmed) : null;
    }

    private static String trimmed(String match) {
        int end = match.length();
        while (end > 0) {
            char c = match.charAt(end - 1);
            if (c == ')') {
                // A closing paren stays only while the parens up to it are balanced.
                String link = match.substring(0, end);
                if (count(link, '(') >= count(link, ')')) break;
            } else if (TRAILING.indexOf(c) < 0) {
                break;
            }
            end--;
        }
        return match.substring(0, end);
    }

    private static int count(String text, char c) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == c) n++;
        return n;
    }
}
