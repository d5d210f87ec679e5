package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.autolink.AutolinkType;
import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.ext.task.list.items.TaskListItemMarker;
import org.commonmark.ext.task.list.items.TaskListItemsExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.CustomBlock;
import org.commonmark.node.CustomNode;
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
import org.commonmark.node.SourceSpan;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.IncludeSourceSpans;
import org.commonmark.parser.Parser;

/**
 * Markdown renderer for the conversation view: CommonMark with tables,
 * strikethrough, task lists and autolinks, emitted as the small HTML subset
 * {@code JEditorPane} understands. Code blocks are rendered by a pluggable
 * function.
 */
final class MiniMarkdown {

	/**
	 * Scheme put in front of every file target this renderer emits as a link.
	 */
	static final String FILE_LINK_SCHEME = "brivezo-file:";
	// A markdown link whose target is a drive path, a rooted path or a file: URL.
	private static final Pattern FILE_LINK = Pattern.compile(
			"\\[([^\\]]+)]\\(((?:[A-Za-z]:[\\\\/]|/|file:)[^)\\r\\n]+)\\)");
	private static final Pattern FILE_TARGET = Pattern.compile(
			"^(?:[A-Za-z]:[\\\\/]|/|file:).*", Pattern.DOTALL);
	private static final Pattern WEB_TARGET = Pattern.compile(
			"^(?:https?:|mailto:).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// Inline code that is nothing but a web address.
	private static final Pattern CODE_ADDRESS = Pattern.compile(
			"https?://[^\\s<>\"`]+", Pattern.CASE_INSENSITIVE);
	static final Parser PARSER = Parser.builder()
			.extensions(List.of(TablesExtension.create(), StrikethroughExtension.create(),
					TaskListItemsExtension.create(),
					AutolinkExtension.builder()
							.linkTypes(AutolinkType.URL, AutolinkType.WWW).build()))
			.includeSourceSpans(IncludeSourceSpans.BLOCKS_AND_INLINES)
			.build();
	// The line closing a YAML front-matter block: "---" or "...".
	private static final Pattern FRONT_MATTER_END =
			Pattern.compile("\n(?:---|\\.\\.\\.)[ \\t]*(?=\n|$)");

	private MiniMarkdown() {
	}

	/**
	 * Code block renderer producing plain, unstyled {@code <pre>} blocks.
	 */
	private static final BiFunction<String, String, String> PLAIN =
			(code, language) -> "<pre>" + escape(code) + "</pre>";

	/**
	 * Renders Markdown with plain, unstyled code blocks.
	 *
	 * @param md Markdown source
	 */
	static String toHtml(String md) {
		return toHtml(md, PLAIN);
	}

	/**
	 * Renders Markdown with a pluggable code block renderer and no file resolver.
	 *
	 * @param md   Markdown source
	 * @param code renderer turning one code block's literal and its info string
	 *             (or null) into a complete HTML fragment
	 */
	static String toHtml(String md, BiFunction<String, String, String> code) {
		return toHtml(md, code, null);
	}

	/**
	 * Renders Markdown with a pluggable code block renderer and the given
	 * resolver for the file references found in the text.
	 *
	 * @param md      Markdown source
	 * @param code    renderer turning one code block's literal and its info
	 *                string (or null) into a complete HTML fragment
	 * @param resolve resolver handed to {@link TextLinks}; may be {@code null}
	 */
	static String toHtml(String md, BiFunction<String, String, String> code,
			UnaryOperator<String> resolve) {
		String src = frontMatterAsCode(GeneratedFiles.citationsAsLinks(md).replace("\r\n", "\n"));
		SwingHtml renderer = new SwingHtml(src, code, resolve);
		PARSER.parse(src).accept(renderer);
		return Glyphs.withFallbackFonts(renderer.html.toString());
	}

	/**
	 * The CSS rules sizing each heading level.
	 *
	 * @param bodyPt the body point size the rules scale from
	 */
	static List<String> headingRules(int bodyPt) {
		return List.of(
				"h3 { font-size: " + (bodyPt + 4) + "pt; margin-top: 10px; margin-bottom: 4px; }",
				"h4 { font-size: " + (bodyPt + 2) + "pt; margin-top: 10px; margin-bottom: 4px; }",
				"h5 { font-size: " + (bodyPt + 1) + "pt; margin-top: 8px; margin-bottom: 4px; }",
				"h6 { font-size: " + bodyPt + "pt; margin-top: 8px; margin-bottom: 4px; }");
	}

	/**
	 * The CSS rules styling the tables {@link #toHtml} emits: no outer border,
	 * cells separated by a bottom border, a shaded header row.
	 *
	 * @param header  background of the header row
	 * @param outline colour of the separator beneath each cell
	 */
	static List<String> tableRules(String header, String outline) {
		String cell = "padding: 4px 10px 4px 10px; border-style: solid;"
				+ " border-top-width: 0; border-left-width: 0; border-right-width: 0; ";
		return List.of("table { margin-top: 2px; margin-bottom: 8px; border-width: 0; }",
				"td { " + cell + "border-bottom-width: 1px; border-color: " + outline + "; }",
				"th { " + cell + "border-bottom-width: 2px; border-color: " + outline
						+ "; background-color: " + header + "; text-align: left; font-weight: bold; }");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Emits the HTML subset {@code JEditorPane} renders usefully.
	 */
	private static final class SwingHtml extends AbstractVisitor {
		private final String source;
		private final BiFunction<String, String, String> code;
		private final UnaryOperator<String> files;
		private final StringBuilder html = new StringBuilder();

		SwingHtml(String source, BiFunction<String, String, String> code,
				UnaryOperator<String> files) {
			this.source = source;
			this.code = code;
			this.files = files;
		}

		@Override
		public void visit(Heading heading) {
			int level = Math.min(6, heading.getLevel() + 2);
			html.append("<h").append(level).append('>');
			visitChildren(heading);
			html.append("</h").append(level).append('>');
		}

		@Override
		public void visit(Paragraph paragraph) {
			boolean tight = paragraph.getParent() instanceof ListItem li
					&& li.getParent() instanceof ListBlock list && list.isTight();
			if (!tight) {
				html.append("<p>");
			}
			visitChildren(paragraph);
			if (!tight) {
				html.append("</p>");
			}
		}

		@Override
		public void visit(BlockQuote quote) {
			html.append("<blockquote>");
			visitChildren(quote);
			html.append("</blockquote>");
		}

		@Override
		public void visit(BulletList list) {
			html.append("<ul>");
			visitChildren(list);
			html.append("</ul>");
		}

		@Override
		public void visit(OrderedList list) {
			html.append("<ol");
			if (list.getMarkerStartNumber() != null && list.getMarkerStartNumber() != 1) {
				html.append(" start=\"").append(list.getMarkerStartNumber()).append('"');
			}
			html.append('>');
			visitChildren(list);
			html.append("</ol>");
		}

		@Override
		public void visit(ListItem item) {
			html.append("<li>");
			visitChildren(item);
			html.append("</li>");
		}

		@Override
		public void visit(FencedCodeBlock block) {
			// The whole stripped info string is passed on; an empty one becomes null.
			String info = block.getInfo() == null ? "" : block.getInfo().strip();
			html.append(code.apply(withoutFinalNewline(block.getLiteral()),
					info.isEmpty() ? null : info));
		}

		@Override
		public void visit(IndentedCodeBlock block) {
			html.append(code.apply(withoutFinalNewline(block.getLiteral()), null));
		}

		@Override
		public void visit(HtmlBlock block) {
			html.append("<p>").append(escape(withoutFinalNewline(block.getLiteral())).replace("\n", "<br>")).append("</p>");
		}

		@Override
		public void visit(ThematicBreak thematicBreak) {
			html.append("<hr>");
		}

		@Override
		public void visit(Text text) {
			fileLinksIn(text);
		}

		@Override
		public void visit(Code code) {
			String literal = code.getLiteral();
			String whole = insideLink(code) ? null : TextLinks.wholePath(literal, files);
			if (whole != null) {
				// Inline code naming a whole file path opens that file, still shown as code.
				html.append("<a href=\"").append(escape(FILE_LINK_SCHEME + whole)).append("\">")
						.append("<code>").append(escape(literal)).append("</code></a>");
				return;
			}
			if (insideLink(code) || !CODE_ADDRESS.matcher(literal).matches()) {
				html.append("<code>").append(escape(literal)).append("</code>");
				return;
			}
			html.append("<a href=\"").append(escape(literal)).append("\">")
					.append("<code>").append(escape(literal)).append("</code></a>");
		}

		@Override
		public void visit(Emphasis emphasis) {
			html.append("<i>");
			visitChildren(emphasis);
			html.append("</i>");
		}

		@Override
		public void visit(StrongEmphasis strongEmphasis) {
			html.append("<b>");
			visitChildren(strongEmphasis);
			html.append("</b>");
		}

		@Override
		public void visit(HtmlInline htmlInline) {
			html.append(escape(htmlInline.getLiteral()));
		}

		@Override
		public void visit(SoftLineBreak softLineBreak) {
			html.append("<br>");
		}

		@Override
		public void visit(HardLineBreak hardLineBreak) {
			html.append("<br>");
		}

		@Override
		public void visit(Link link) {
			// A file link's target is taken as written in the source rather than
			// as parsed.
			Matcher inline = FILE_LINK.matcher(raw(link));
			String dest = inline.matches() ? inline.group(2).strip() : link.getDestination();
			String href = href(dest);
			if (href == null) {
				// No usable target: show the link exactly as it was written.
				String written = raw(link);
				if (written.isEmpty()) {
					visitChildren(link);
				} else {
					html.append(escape(written));
				}
				return;
			}
			html.append("<a href=\"").append(escape(href)).append("\">");
			visitChildren(link);
			html.append("</a>");
		}

		@Override
		public void visit(Image image) {
			// No inline images: the alt text, or the destination when there is
			// none, linked when the target is usable.
			String dest = image.getDestination();
			String href = href(dest);
			if (href != null) {
				html.append("<a href=\"").append(escape(href)).append("\">");
			}
			visitChildren(image);
			if (image.getFirstChild() == null) {
				html.append(escape(dest));
			}
			if (href != null) {
				html.append("</a>");
			}
		}

		@Override
		public void visit(CustomBlock node) {
			if (node instanceof TableBlock) {
				html.append("<table cellspacing=\"0\" border=\"0\">");
				visitChildren(node);
				html.append("</table>");
			} else {
				visitChildren(node);
			}
		}

		@Override
		public void visit(CustomNode node) {
			switch (node) {
				case TableRow row -> {
					html.append("<tr>");
					visitChildren(row);
					html.append("</tr>");
				}
				case TableCell cell -> {
					String tag = cell.isHeader() ? "th" : "td";
					html.append('<').append(tag);
					switch (cell.getAlignment()) {
						case null -> {}
						case LEFT -> html.append(" align=\"left\"");
						case CENTER -> html.append(" align=\"center\"");
						case RIGHT -> html.append(" align=\"right\"");
					}
					html.append('>');
					visitChildren(cell);
					html.append("</").append(tag).append('>');
				}
				case Strikethrough strike -> {
					html.append("<s>");
					visitChildren(strike);
					html.append("</s>");
				}
				case TaskListItemMarker marker -> html.append(marker.isChecked() ? "&#9745; " : "&#9744; ");
				default -> visitChildren(node);
			}
		}

		/**
		 * Turns the markdown file links and bare file paths in a text node into
		 * file links, using {@link TextLinks} to find the bare paths.
		 */
		private void fileLinksIn(Text text) {
			String literal = text.getLiteral();
			if (insideLink(text)) {
				// Already part of an enclosing link's label.
				html.append(escape(literal));
				return;
			}
			// Targets are taken from the raw source: file links there supply the
			// written targets of the links, and bare paths there (with the links
			// blanked out) supply the targets of the bare paths in the literal.
			String written = raw(text);
			Matcher raw = FILE_LINK.matcher(written);
			Iterator<TextLinks.Found> rawPaths =
					barePaths(FILE_LINK.matcher(written).replaceAll(l -> " ".repeat(l.group().length())),
							files).iterator();
			Matcher links = FILE_LINK.matcher(literal);
			int at = 0;
			while (links.find()) {
				String path = raw.find() ? raw.group(2) : links.group(2);
				barePathsIn(literal.substring(at, links.start()), rawPaths);
				html.append("<a href=\"").append(escape(FILE_LINK_SCHEME + path.strip())).append("\">")
						.append(escape(links.group(1))).append("</a>");
				at = links.end();
			}
			barePathsIn(literal.substring(at), rawPaths);
		}

		private void barePathsIn(String literal, java.util.Iterator<TextLinks.Found> rawPaths) {
			int at = 0;
			for (TextLinks.Found found : TextLinks.find(literal, files)) {
				if (found.kind() != TextLinks.Kind.FILE) {
					// Web addresses are left to the autolink extension.
					continue;
				}
				TextLinks.Found path = rawPaths.hasNext() ? rawPaths.next() : found;
				html.append(escape(literal.substring(at, found.start())))
						.append("<a href=\"").append(escape(FILE_LINK_SCHEME + path.target())).append("\">")
						.append(escape(path.written())).append("</a>");
				at = found.end();
			}
			html.append(escape(literal.substring(at)));
		}

		private static List<TextLinks.Found> barePaths(String literal, UnaryOperator<String> files) {
			return TextLinks.find(literal, files).stream()
					.filter(f -> f.kind() == TextLinks.Kind.FILE).toList();
		}

		private static boolean insideLink(Node node) {
			for (Node p = node.getParent(); p != null; p = p.getParent()) {
				if (p instanceof Link || p instanceof Image) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The node's own source text, or empty when its source spans are missing
		 * or do not fit the source.
		 */
		private String raw(Node link) {
			List<SourceSpan> spans = link.getSourceSpans();
			if (spans == null || spans.isEmpty()) {
				return "";
			}
			StringBuilder raw = new StringBuilder();
			for (SourceSpan span : spans) {
				int start = span.getInputIndex();
				if (start < 0 || start + span.getLength() > source.length()) {
					return "";
				}
				raw.append(source, start, start + span.getLength());
			}
			return raw.toString();
		}
	}

	/**
	 * The href for a link target: file targets behind {@link #FILE_LINK_SCHEME},
	 * web and mail targets as they are, and null for anything else.
	 */
	private static String href(String dest) {
		if (dest == null || dest.isBlank()) {
			return null;
		}
		if (FILE_TARGET.matcher(dest).matches()) {
			return FILE_LINK_SCHEME + dest;
		}
		return WEB_TARGET.matcher(dest).matches() ? dest : null;
	}

	/**
	 * Turns an opening YAML front-matter block into a fenced yaml code block,
	 * so commonmark does not read its fences as thematic breaks or headings.
	 * A block without a closing line is left as it is.
	 */
	private static String frontMatterAsCode(String source) {
		if (!source.startsWith("---\n")) {
			return source;
		}
		Matcher close = FRONT_MATTER_END.matcher(source);
		if (!close.find(4)) {
			return source;
		}
		return "```yaml\n" + source.substring(4, close.start() + 1)
				+ "```" + source.substring(close.end());
	}

	private static String withoutFinalNewline(String s) {
		return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
	}

}
