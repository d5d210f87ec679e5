package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.TokenMaker;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * Colours source code for the transcript, the viewers and the diffs, with RSyntaxTextArea's
 * lexers. The colours are those of the editor's own themes: the dark one on a dark background, the
 * default one otherwise, so code reads the same in the editor and in a reply.
 */
@Slf4j
final class CodeHighlighter {

    /** One lexed piece of a line; {@code colour} is {@code #rrggbb}, or null for the text colour. */
    @Value
    static class Token {
        String text;
        String colour;
    }

    // Language ids by the names fences and file extensions use for them.
    private static final Map<String, String> LANGUAGES = Map.ofEntries(
            Map.entry("java", "java"), Map.entry("kt", "kotlin"), Map.entry("kts", "kotlin"),
            Map.entry("kotlin", "kotlin"), Map.entry("scala", "scala"), Map.entry("groovy", "groovy"),
            Map.entry("gradle", "groovy"), Map.entry("py", "python"), Map.entry("python", "python"),
            Map.entry("js", "javascript"), Map.entry("mjs", "javascript"), Map.entry("cjs", "javascript"),
            Map.entry("jsx", "javascript"), Map.entry("javascript", "javascript"),
            Map.entry("ts", "typescript"), Map.entry("tsx", "typescript"), Map.entry("typescript", "typescript"),
            Map.entry("json", "json"), Map.entry("jsonc", "json"), Map.entry("xml", "xml"),
            Map.entry("pom", "xml"), Map.entry("svg", "xml"), Map.entry("html", "html"), Map.entry("htm", "html"),
            Map.entry("css", "css"), Map.entry("less", "less"), Map.entry("sql", "sql"),
            Map.entry("sh", "shell"), Map.entry("bash", "shell"), Map.entry("zsh", "shell"),
            Map.entry("shell", "shell"), Map.entry("console", "shell"), Map.entry("bat", "batch"),
            Map.entry("cmd", "batch"), Map.entry("c", "c"), Map.entry("h", "c"), Map.entry("cpp", "cpp"),
            Map.entry("cc", "cpp"), Map.entry("cxx", "cpp"), Map.entry("hpp", "cpp"), Map.entry("c++", "cpp"),
            Map.entry("cs", "csharp"), Map.entry("csharp", "csharp"), Map.entry("go", "go"),
            Map.entry("golang", "go"), Map.entry("rs", "rust"), Map.entry("rust", "rust"),
            Map.entry("rb", "ruby"), Map.entry("ruby", "ruby"), Map.entry("php", "php"), Map.entry("pl", "perl"),
            Map.entry("perl", "perl"), Map.entry("lua", "lua"), Map.entry("yaml", "yaml"),
            Map.entry("yml", "yaml"), Map.entry("md", "markdown"), Map.entry("markdown", "markdown"),
            Map.entry("properties", "properties"), Map.entry("ini", "ini"), Map.entry("toml", "ini"),
            Map.entry("dockerfile", "dockerfile"), Map.entry("makefile", "makefile"), Map.entry("mk", "makefile"),
            Map.entry("dart", "dart"), Map.entry("clj", "clojure"), Map.entry("clojure", "clojure"),
            Map.entry("lisp", "lisp"), Map.entry("tex", "latex"), Map.entry("latex", "latex"),
            Map.entry("proto", "proto"), Map.entry("tcl", "tcl"), Map.entry("vb", "vb"),
            Map.entry("csv", "csv"), Map.entry("d", "d"), Map.entry("f90", "fortran"));

    private static final Map<String, String> STYLES = Map.ofEntries(
            Map.entry("java", SyntaxConstants.SYNTAX_STYLE_JAVA),
            Map.entry("kotlin", SyntaxConstants.SYNTAX_STYLE_KOTLIN),
            Map.entry("scala", SyntaxConstants.SYNTAX_STYLE_SCALA),
            Map.entry("groovy", SyntaxConstants.SYNTAX_STYLE_GROOVY),
            Map.entry("python", SyntaxConstants.SYNTAX_STYLE_PYTHON),
            Map.entry("javascript", SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT),
            Map.entry("typescript", SyntaxConstants.SYNTAX_STYLE_TYPESCRIPT),
            Map.entry("json", SyntaxConstants.SYNTAX_STYLE_JSON_WITH_COMMENTS),
            Map.entry("xml", SyntaxConstants.SYNTAX_STYLE_XML),
            Map.entry("html", SyntaxConstants.SYNTAX_STYLE_HTML),
            Map.entry("css", SyntaxConstants.SYNTAX_STYLE_CSS),
            Map.entry("less", SyntaxConstants.SYNTAX_STYLE_LESS),
            Map.entry("sql", SyntaxConstants.SYNTAX_STYLE_SQL),
            Map.entry("shell", SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL),
            Map.entry("batch", SyntaxConstants.SYNTAX_STYLE_WINDOWS_BATCH),
            Map.entry("c", SyntaxConstants.SYNTAX_STYLE_C),
            Map.entry("cpp", SyntaxConstants.SYNTAX_STYLE_CPLUSPLUS),
            Map.entry("csharp", SyntaxConstants.SYNTAX_STYLE_CSHARP),
            Map.entry("go", SyntaxConstants.SYNTAX_STYLE_GO),
            Map.entry("rust", SyntaxConstants.SYNTAX_STYLE_RUST),
            Map.entry("ruby", SyntaxConstants.SYNTAX_STYLE_RUBY),
            Map.entry("php", SyntaxConstants.SYNTAX_STYLE_PHP),
            Map.entry("perl", SyntaxConstants.SYNTAX_STYLE_PERL),
            Map.entry("lua", SyntaxConstants.SYNTAX_STYLE_LUA),
            Map.entry("yaml", SyntaxConstants.SYNTAX_STYLE_YAML),
            Map.entry("markdown", SyntaxConstants.SYNTAX_STYLE_MARKDOWN),
            Map.entry("properties", SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE),
            Map.entry("ini", SyntaxConstants.SYNTAX_STYLE_INI),
            Map.entry("dockerfile", SyntaxConstants.SYNTAX_STYLE_DOCKERFILE),
            Map.entry("makefile", SyntaxConstants.SYNTAX_STYLE_MAKEFILE),
            Map.entry("dart", SyntaxConstants.SYNTAX_STYLE_DART),
            Map.entry("clojure", SyntaxConstants.SYNTAX_STYLE_CLOJURE),
            Map.entry("lisp", SyntaxConstants.SYNTAX_STYLE_LISP),
            Map.entry("latex", SyntaxConstants.SYNTAX_STYLE_LATEX),
            Map.entry("proto", SyntaxConstants.SYNTAX_STYLE_PROTO),
            Map.entry("tcl", SyntaxConstants.SYNTAX_STYLE_TCL),
            Map.entry("vb", SyntaxConstants.SYNTAX_STYLE_VISUAL_BASIC),
            Map.entry("csv", SyntaxConstants.SYNTAX_STYLE_CSV),
            Map.entry("d", SyntaxConstants.SYNTAX_STYLE_D),
            Map.entry("fortran", SyntaxConstants.SYNTAX_STYLE_FORTRAN));

    private static volatile SyntaxScheme dark;
    private static volatile SyntaxScheme light;

    private final SyntaxScheme scheme;

    /** @param background the colour the code is shown on; null reads as light */
    CodeHighlighter(Color background) {
        boolean isDark = background != null
                && (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue()) < 128;
        this.scheme = scheme(isDark);
    }

    /** The language of a file by its name ({@code Main.java}, {@code Dockerfile}), or null. */
    static String languageOfPath(String pathOrName) {
        if (pathOrName == null) {
            return null;
        }
        String name = pathOrName.substring(Math.max(pathOrName.lastIndexOf('/'), pathOrName.lastIndexOf('\\')) + 1)
                .toLowerCase(Locale.ROOT);
        if (name.equals("dockerfile") || name.equals("makefile") || name.equals("gnumakefile")) {
            return name.equals("dockerfile") ? "dockerfile" : "makefile";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : LANGUAGES.get(name.substring(dot + 1));
    }

    /** RSyntaxTextArea's style for a language id, or null (also for a null language). */
    static String styleOf(String language) {
        return language == null ? null : STYLES.get(language);
    }

    /**
     * The lines split into coloured tokens, one list per line; null when the language has no
     * lexer. Lexer state runs on from line to line (open comments, text blocks).
     */
    List<List<Token>> tokens(List<String> lines, String language) {
        String style = styleOf(language(language));
        if (style == null) {
            return null;
        }
        TokenMaker maker = TokenMakerFactory.getDefaultInstance().getTokenMaker(style);
        List<List<Token>> result = new ArrayList<>(lines.size());
        int state = org.fife.ui.rsyntaxtextarea.Token.NULL;
        for (String line : lines) {
            Segment segment = new Segment(line.toCharArray(), 0, line.length());
            List<Token> tokens = new ArrayList<>();
            for (org.fife.ui.rsyntaxtextarea.Token t = maker.getTokenList(segment, state, 0);
                    t != null && t.isPaintable(); t = t.getNextToken()) {
                tokens.add(new Token(t.getLexeme(), colour(t.getType())));
            }
            state = maker.getLastTokenTypeOnLine(new Segment(line.toCharArray(), 0, line.length()), state);
            result.add(tokens);
        }
        return result;
    }

    /**
     * The code as HTML for the inside of a {@code <pre>}: coloured spans where the language is
     * known, escaped text otherwise.
     *
     * @param language a language id, a file extension or a whole fence info string ({@code java title="x"}); may be null
     */
    String toHtml(String code, String language) {
        List<String> lines = List.of(code.replace("\r\n", "\n").split("\n", -1));
        List<List<Token>> tokens = tokens(lines, language);
        if (tokens == null) {
            return MiniMarkdown.escape(code);
        }
        StringBuilder html = new StringBuilder();
        for (int at = 0; at < lines.size(); at++) {
            if (at > 0) {
                html.append('\n');
            }
            int covered = 0;
            for (Token token : tokens.get(at)) {
                String text = MiniMarkdown.escape(token.getText());
                html.append(token.getColour() == null ? text
                        : "<font color=\"" + token.getColour() + "\">" + text + "</font>");
                covered += token.getText().length();
            }
            // Whatever the lexer did not cover is still shown.
            if (covered < lines.get(at).length()) {
                html.append(MiniMarkdown.escape(lines.get(at).substring(covered)));
            }
        }
        return html.toString();
    }

    /** The language id a fence info string or extension names: its first word, known names only. */
    private static String language(String written) {
        if (written == null) {
            return null;
        }
        String word = written.strip().split("[\\s{,]", 2)[0].toLowerCase(Locale.ROOT);
        word = word.startsWith(".") ? word.substring(1) : word;
        return STYLES.containsKey(word) ? word : LANGUAGES.get(word);
    }

    private String colour(int type) {
        Style style = type >= 0 && type < scheme.getStyleCount() ? scheme.getStyle(type) : null;
        Color colour = style == null ? null : style.foreground;
        return colour == null ? null : String.format("#%02x%02x%02x", colour.getRed(), colour.getGreen(), colour.getBlue());
    }

    private static SyntaxScheme scheme(boolean isDark) {
        SyntaxScheme cached = isDark ? dark : light;
        if (cached != null) {
            return cached;
        }
        // The editor's theme files; the library's built-in scheme if one cannot be read.
        String file = isDark ? "/org/fife/ui/rsyntaxtextarea/themes/dark.xml" : "/org/fife/ui/rsyntaxtextarea/themes/default.xml";
        try (InputStream in = Theme.class.getResourceAsStream(file)) {
            cached = Theme.load(in).scheme;
        } catch (IOException | RuntimeException e) {
            log.debug("No syntax theme {}: {}", file, e.toString());
            cached = new SyntaxScheme(true);
        }
        if (isDark) {
            dark = cached;
        } else {
            light = cached;
        }
        return cached;
    }
}
