/*
 * Converts chat Markdown into two clipboard forms: Slack-style mrkdwn text and a small subset of
 * HTML. Both are built from a CommonMark tree produced by MiniMarkdown.PARSER, and each renderer
 * parses the input separately. Mrkdwn and Html walk that tree block by block and then inline,
 * recursing into containers. They share the static helpers for task-list checkboxes, tables laid
 * out as aligned monospaced text, plain-text flattening and web-target checks. Content returns the
 * text to string requests and the same HTML document to every HTML flavour.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.ext.task.list.items.TaskListItemMarker;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;

/** Serialises the chat's CommonMark dialect for Slack's classic-text and rich-text clipboard flavours. */
public final class SlackMarkdown {
    /**
     * Matches destinations that start with http:, https: or mailto: in any letter case. DOTALL
     * lets a destination that contains line breaks still match as a whole. Only these targets
     * become links; other targets fall back to their text.
     */
    private static final Pattern WEB_TARGET = Pattern.compile("^(?:https?:|mailto:).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Ten hyphens, used in both outputs in place of a thematic break.
     */
    private static final String RULE = "----------";

    private SlackMarkdown() { }

    /**
     * Both renderings are built eagerly, so clipboard reads only hand back stored strings.
     */
    public static Transferable transferable(String markdown) {
        return new Content(toHtml(markdown), toMrkdwn(markdown));
    }

    static String toMrkdwn(String markdown) {
        // Top-level blocks are joined with a blank line, because tight is false.
        return new Mrkdwn().blocks(parse(markdown), false);
    }

    static String toHtml(String markdown) {
        return "<html><body>" + new Html().blocks(parse(markdown), false) + "</body></html>";
    }

    private static Node parse(String markdown) {
        // Null becomes the empty document. CRLF is reduced to LF so that the later splits on "\n"
        // and the trailing-newline checks see no carriage returns; a lone CR is left as it is.
        return MiniMarkdown.PARSER.parse(markdown == null ? "" : markdown.replace("\r\n", "\n"));
    }

    private static final class Mrkdwn {
        /**
         * Drops null results so that a task marker leaves no empty gap. The rest are joined with
         * one newline when tight and with a blank line otherwise.
         */
        String blocks(Node parent, boolean tight) {
            ArrayList<String> parts = new ArrayList<>();
            for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
                String block = block(node);
                if (block != null) parts.add(block);
            }
            return String.join(tight ? "\n" : "\n\n", parts);
        }

        private String block(Node node) {
            return switch (node) {
                case Paragraph paragraph -> inline(paragraph, false);
                // Passing bold=true stops nested strong emphasis from adding a second pair of
                // asterisks, so "## Use **this**" becomes "*Use this*".
                case Heading heading -> "*" + inline(heading, true) + "*";
                // Each quoted line gets "> ", and blank lines get a bare ">" so they carry no
                // trailing space.
                case BlockQuote quote -> prefixed(blocks(quote, false), "> ", ">");
                case ListBlock list -> list(list);
                case FencedCodeBlock code -> fence(code.getLiteral());
                case IndentedCodeBlock code -> fence(code.getLiteral());
                case HtmlBlock html -> withoutFinalNewline(html.getLiteral());
                case ThematicBreak rule -> RULE;
                case TableBlock table -> fence(SlackMarkdown.table(table));
                // The checkbox is drawn by list() through task(); returning null keeps the marker
                // out of the joined text.
                case TaskListItemMarker marker -> null;
                // Other containers, such as the document itself, recurse as plain block sequences.
                default -> blocks(node, false);
            };
        }

        /**
         * Numbering starts at the ordered list's start number, or at 1 when it has none. Later
         * body lines are indented by the marker's length so they line up under the text: "3. "
         * with body "a\nb" gives "3. a\n   b".
         */
        private String list(ListBlock list) {
            var items = new ArrayList<String>();
            int number = list instanceof OrderedList ordered && ordered.getMarkerStartNumber() != null
                    ? ordered.getMarkerStartNumber() : 1;
            for (Node node = list.getFirstChild(); node != null; node = node.getNext()) {
                if (!(node instanceof ListItem item)) continue;
                String marker = list instanceof BulletList ? "\u2022 " : number++ + ". ";
                String task = SlackMarkdown.task(item);
                String body = blocks(item, list.isTight());
                if (task != null) marker = list instanceof BulletList ? task : marker + task;
                // Limit 2 splits off only the first line. prefixed() leaves blank lines in the
                // rest unindented.
                String[] lines = body.split("\n", 2);
                items.add(marker + lines[0]
                        + (lines.length > 1 ? "\n" + prefixed(lines[1], " ".repeat(marker.length()), "") : ""));
            }
            return String.join(list.isTight() ? "\n" : "\n\n", items);
        }

        /**
         * bold is true inside a heading or strong span, where Slack's asterisks are already open.
         * Emphasis and strikethrough pass it on, so "**a _b_**" renders as "*a _b_*".
         */
        private String inline(Node parent, boolean bold) {
            var text = new StringBuilder();
            for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
                switch (node) {
                    case Text plain -> text.append(plain.getLiteral());
                    case Code code -> text.append('`').append(code.getLiteral()).append('`');
                    case Emphasis emphasis -> text.append('_').append(inline(emphasis, bold)).append('_');
                    case StrongEmphasis strong -> text.append(bold
                            ? inline(strong, true) : "*" + inline(strong, true) + "*");
                    case Strikethrough strike -> text.append('~').append(inline(strike, bold)).append('~');
                    // An image's alt text serves both as the shown text and as the text compared
                    // with the destination.
                    case Image image -> text.append(link(plain(image), plain(image), image.getDestination()));
                    // The shown text keeps inline markup, while the plain form is the one compared
                    // with the destination.
                    case Link link -> text.append(link(inline(link, bold), plain(link), link.getDestination()));
                    case SoftLineBreak lineBreak -> text.append('\n');
                    case HardLineBreak lineBreak -> text.append('\n');
                    case HtmlInline html -> text.append(html.getLiteral());
                    default -> text.append(inline(node, bold));
                }
            }
            return text.toString();
        }

        private static String link(String text, String plainText, String destination) {
            if (!isWeb(destination)) return text.isEmpty() && destination != null ? destination : text;
            if (text.isEmpty() || plainText.equals(destination)
                    || ("mailto:" + plainText).equalsIgnoreCase(destination)) return destination;
            return text + " (" + destination + ")";
        }

        /**
         * Drops one trailing newline from the literal so that the closing fence sits directly
         * under the last code line.
         */
        private static String fence(String code) {
            return "```\n" + withoutFinalNewline(code) + "\n```";
        }
    }

    /**
     * Emits only p, b, i, s, code, pre, blockquote, ul/ol/li, a and br, with all literal text
     * escaped through MiniMarkdown.escape.
     */
    private static final class Html {
        /**
         * Blocks are concatenated with no separator. tight is passed down so that paragraphs
         * inside tight list items come out without <p>.
         */
        String blocks(Node parent, boolean tight) {
            var html = new StringBuilder();
            for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
                html.append(block(node, tight));
            }
            return html.toString();
        }

        private String block(Node node, boolean tight) {
            return switch (node) {
                // A tight paragraph yields bare inline content, so a tight list item holds no
                // paragraph element.
                case Paragraph paragraph -> tight ? inline(paragraph) : "<p>" + inline(paragraph) + "</p>";
                // Headings become bold paragraphs; no h1–h6 tags are produced.
                case Heading heading -> "<p><b>" + inline(heading) + "</b></p>";
                case BlockQuote quote -> "<blockquote>" + blocks(quote, false) + "</blockquote>";
                case ListBlock list -> list(list);
                case FencedCodeBlock code -> pre(code.getLiteral());
                case IndentedCodeBlock code -> pre(code.getLiteral());
                // Raw HTML blocks are shown as escaped text with <br> for line breaks; they are
                // never passed through as markup.
                case HtmlBlock html -> "<p>" + escape(withoutFinalNewline(html.getLiteral()))
                        .replace("\n", "<br>") + "</p>";
                case ThematicBreak rule -> "<p>" + RULE + "</p>";
                case TableBlock table -> pre(SlackMarkdown.table(table));
                case TaskListItemMarker marker -> "";
                default -> blocks(node, tight);
            };
        }

        /**
         * <ol> gets a start attribute only when a start number is set and differs from 1. Each
         * item's checkbox character goes before its content.
         */
        private String list(ListBlock list) {
            var html = new StringBuilder();
            if (list instanceof OrderedList ordered) {
                html.append("<ol");
                if (ordered.getMarkerStartNumber() != null && ordered.getMarkerStartNumber() != 1) {
                    html.append(" start=\"").append(ordered.getMarkerStartNumber()).append('"');
                }
                html.append('>');
            } else html.append("<ul>");
            for (Node node = list.getFirstChild(); node != null; node = node.getNext()) {
                if (!(node instanceof ListItem item)) continue;
                String task = SlackMarkdown.task(item);
                html.append("<li>").append(task == null ? "" : task)
                        .append(blocks(item, list.isTight())).append("</li>");
            }
            return html.append(list instanceof OrderedList ? "</ol>" : "</ul>").toString();
        }

        /**
         * Text, code and raw inline HTML are escaped here; soft and hard breaks both become <br>.
         */
        private String inline(Node parent) {
            var html = new StringBuilder();
            for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
                switch (node) {
                    case Text text -> html.append(escape(text.getLiteral()));
                    case Code code -> html.append("<code>").append(escape(code.getLiteral())).append("</code>");
                    case Emphasis emphasis -> html.append("<i>").append(inline(emphasis)).append("</i>");
                    case StrongEmphasis strong -> html.append("<b>").append(inline(strong)).append("</b>");
                    case Strikethrough strike -> html.append("<s>").append(inline(strike)).append("</s>");
                    // The alt text is escaped here because plain() returns raw literals. A link's
                    // text comes from inline(), which has already escaped it.
                    case Image image -> html.append(link(escape(plain(image)), image.getDestination()));
                    case Link link -> html.append(link(inline(link), link.getDestination()));
                    case SoftLineBreak lineBreak -> html.append("<br>");
                    case HardLineBreak lineBreak -> html.append("<br>");
                    case HtmlInline raw -> html.append(escape(raw.getLiteral()));
                    default -> html.append(inline(node));
                }
            }
            return html.toString();
        }

        /**
         * A non-web target never becomes an anchor: its text is kept, or its escaped destination
         * when the text is empty. A web target's href is escaped and is also shown when the text
         * is empty.
         */
        private static String link(String text, String destination) {
            if (!isWeb(destination)) return text.isEmpty() && destination != null ? escape(destination) : text;
            String href = escape(destination);
            return "<a href=\"" + href + "\">" + (text.isEmpty() ? href : text) + "</a>";
        }

        private static String pre(String code) {
            return "<pre>" + escape(withoutFinalNewline(code)) + "</pre>";
        }

        private static String escape(String text) { return MiniMarkdown.escape(text); }
    }

    /**
     * Looks among the item's direct children for the first task marker. It returns a ballot-box
     * character plus a space (checked or empty), or null for an ordinary item.
     */
    private static String task(ListItem item) {
        for (Node node = item.getFirstChild(); node != null; node = node.getNext()) {
            if (node instanceof TaskListItemMarker marker) return marker.isChecked() ? "\u2611 " : "\u2610 ";
        }
        return null;
    }

    /**
     * Gathers rows from every section of the table as stripped plain-text cells. Rows are laid out
     * with two spaces between columns, and a dash rule follows the header row. For example, with
     * Qty right-aligned, the header "Name  Qty" is followed by "----  ---" and then "pen     2".
     */
    private static String table(TableBlock table) {
        var rows = new ArrayList<List<String>>();
        var right = new ArrayList<Boolean>();
        int header = -1;
        for (Node section = table.getFirstChild(); section != null; section = section.getNext()) {
            for (Node row = section.getFirstChild(); row != null; row = row.getNext()) {
                if (!(row instanceof TableRow)) continue;
                var cells = new ArrayList<String>();
                for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNext()) {
                    if (!(cell instanceof TableCell tableCell)) continue;
                    // rows.size() is the index this row will take. If several rows contain header
                    // cells, the last one gets the rule.
                    if (tableCell.isHeader()) header = rows.size();
                    // A column's alignment comes from the first row that reaches that column.
                    if (right.size() <= cells.size()) {
                        right.add(tableCell.getAlignment() == TableCell.Alignment.RIGHT);
                    }
                    cells.add(plain(tableCell).strip());
                }
                rows.add(cells);
            }
        }
        // There is one width per column of the widest row. Shorter rows are padded with empty
        // cells below.
        var widths = new int[right.size()];
        for (var row : rows) {
            for (int column = 0; column < row.size() && column < widths.length; column++) {
                widths[column] = Math.max(widths[column], width(row.get(column)));
            }
        }
        var lines = new ArrayList<String>();
        for (int index = 0; index < rows.size(); index++) {
            var row = rows.get(index);
            var line = new StringBuilder();
            for (int column = 0; column < widths.length; column++) {
                String cell = column < row.size() ? row.get(column) : "";
                // Widths are counted in code points, so each supplementary character counts once.
                String pad = " ".repeat(widths[column] - width(cell));
                if (column > 0) line.append("  ");
                // Right-aligned cells are padded on the left; trailing spaces are then stripped
                // from each line.
                line.append(right.get(column) ? pad + cell : cell + pad);
            }
            lines.add(line.toString().stripTrailing());
            if (index == header) {
                var rule = new StringBuilder();
                for (int column = 0; column < widths.length; column++) {
                    // At least one dash is kept for a column whose cells are all empty.
                    rule.append(column > 0 ? "  " : "").append("-".repeat(Math.max(1, widths[column])));
                }
                lines.add(rule.toString());
            }
        }
        return String.join("\n", lines);
    }

    /**
     * Flattens a subtree to text: code and raw HTML keep their literals without markers, and line
     * breaks become spaces. It is used for alt text, link comparison and table cells.
     */
    private static String plain(Node parent) {
        var text = new StringBuilder();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNext()) {
            switch (node) {
                case Text plain -> text.append(plain.getLiteral());
                case Code code -> text.append(code.getLiteral());
                case HtmlInline html -> text.append(html.getLiteral());
                case SoftLineBreak lineBreak -> text.append(' ');
                case HardLineBreak lineBreak -> text.append(' ');
                default -> text.append(plain(node));
            }
        }
        return text.toString();
    }

    private static int width(String text) { return text.codePointCount(0, text.length()); }

    private static boolean isWeb(String destination) {
        return destination != null && WEB_TARGET.matcher(destination).matches();
    }

    /**
     * Limit -1 keeps trailing empty lines. An empty line gets emptyPrefix instead of prefix, which
     * avoids trailing whitespace.
     */
    private static String prefixed(String text, String prefix, String emptyPrefix) {
        String[] lines = text.split("\n", -1);
        var out = new StringBuilder();
        for (int index = 0; index < lines.length; index++) {
            if (index > 0) out.append('\n');
            out.append(lines[index].isEmpty() ? emptyPrefix : prefix).append(lines[index]);
        }
        return out.toString();
    }

    /**
     * Removes at most one newline.
     */
    private static String withoutFinalNewline(String text) {
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }

    private record Content(String html, String text) implements Transferable {
        /**
         * The HTML flavours come before stringFlavor, following Transferable's
         * most-descriptive-first ordering.
         */
        private static final DataFlavor[] FLAVORS = {
                DataFlavor.allHtmlFlavor, DataFlavor.fragmentHtmlFlavor,
                DataFlavor.selectionHtmlFlavor, DataFlavor.stringFlavor};

        @Override
        public DataFlavor[] getTransferDataFlavors() { return FLAVORS.clone(); }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (DataFlavor supported : FLAVORS) {
                if (supported.equals(flavor)) return true;
            }
            return false;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            // stringFlavor gets the mrkdwn text; each HTML flavour gets the same full html/body
            // document.
            if (DataFlavor.stringFlavor.equals(flavor)) return text;
            if (isDataFlavorSupported(flavor)) return html;
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
