package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.net.URI;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The files a reply names: where a written link target points, and the file citations some agents
 * write in their own notation, turned into links the renderer knows.
 */
final class GeneratedFiles {

    // ":12" or ":12:3" after a path: the line (and column) the model pointed at.
    private static final Pattern LINE = Pattern.compile(":\\d+(?::\\d+)?$");
    // Codex cites files as 【F:path†L12-L20】 (the line range is optional).
    private static final Pattern CITATION = Pattern.compile("【F:([^†】\\r\\n]+)(?:†L(\\d+)(?:-L\\d+)?)?】");

    private GeneratedFiles() {
    }

    /**
     * The file a link target names: a path, a {@code file:} address or a {@code ~/} path, with a
     * trailing line number left off. {@code null} when it is not a path at all.
     */
    static Path linkedFile(String written) {
        if (written == null || written.isBlank()) {
            return null;
        }
        String path = LINE.matcher(written.strip()).replaceFirst("");
        try {
            if (path.startsWith("file:")) {
                return Path.of(URI.create(path.replace(" ", "%20")));
            }
            if (path.startsWith("~/") || path.startsWith("~\\")) {
                return Path.of(System.getProperty("user.home"), path.substring(2));
            }
            return Path.of(path);
        } catch (IllegalArgumentException notAPath) {
            return null;
        }
    }

    /**
     * The reply with each file citation written as the renderer links it: an absolute path as a
     * Markdown link, a relative one as inline code, which the renderer resolves in the project.
     */
    static String citationsAsLinks(String markdown) {
        if (markdown == null || markdown.indexOf('【') < 0) {
            return markdown;
        }
        Matcher citation = CITATION.matcher(markdown);
        return citation.replaceAll(found -> {
            String path = found.group(1).strip();
            String target = found.group(2) == null ? path : path + ":" + found.group(2);
            boolean absolute = path.startsWith("/") || path.matches("[A-Za-z]:[\\\\/].*");
            String name = target.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
            return Matcher.quoteReplacement(absolute ? "[" + name + "](" + target + ")" : "`" + target + "`");
        });
    }
}
