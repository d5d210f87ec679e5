package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.CopyContextMenu;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;
import dev.brivezo.plugin.core.ai.projects.ui.Reveal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * View and save Markdown opened from a file reference in the chat.
 *
 * <p>Opens a non-modal dialog. Markdown files (and pasted message text)
 * render as rich text; any other text file shows as plain text, coloured
 * with the same highlighter the chat uses for fenced code when its language
 * is known. The view can search its text and save it under another name,
 * Markdown also as a standalone HTML page.</p>
 */
public final class MarkdownViewer {

	/** Largest document the viewer shows. */
	static final long MAX_BYTES = 4L * 1024 * 1024;

	/** Largest plain-text document that is coloured. */
	private static final int MAX_COLOURED_CHARS = 512 * 1024;

	private MarkdownViewer() {
	}

	static boolean isMarkdown(Path file) {
		Path name = file.getFileName();
		if (name == null) return false;
		String lower = name.toString().toLowerCase(Locale.ROOT);
		return lower.endsWith(".md") || lower.endsWith(".markdown")
				|| lower.endsWith(".mdown") || lower.endsWith(".mkd");
	}

	/** True when the file is Markdown, a regular file and small enough. */
	static boolean canShow(Path file) {
		try {
			return isMarkdown(file) && Files.isRegularFile(file)
					&& Files.size(file) <= MAX_BYTES;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * True when the file is a regular, small enough text file the viewer can
	 * show as plain text: no NUL in its first bytes, and not a format with a
	 * drawn representation (HTML, SVG).
	 */
	static boolean canShowPlain(Path file) {
		try {
			if (file == null || !Files.isRegularFile(file)
					|| Files.size(file) > MAX_BYTES) return false;
			String lower = String.valueOf(file.getFileName())
					.toLowerCase(Locale.ROOT);
			for (String drawn : RENDERED) {
				if (lower.endsWith(drawn)) return false;
			}
			try (InputStream in = Files.newInputStream(file)) {
				for (byte b : in.readNBytes(SNIFF_BYTES)) {
					if (b == 0) return false;    // NUL: a binary file
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Open {@code file} as plain text, coloured when its language is known.
	 * Always reads the file as text, whatever its extension. Returns a
	 * failure message, or null.
	 */
	static String showPlain(Component over, Path file) {
		String text;
		try {
			text = read(file);
		} catch (IOException | RuntimeException e) {
			return Messages.tr("chat.read.failed", e.getMessage());
		}
		if (!Dialogs.isHeadless()) {
			String title = String.valueOf(file.getFileName());
			show(over, new View(file, title, text, false), title);
		}
		return null;
	}

	/** Most a Markdown poll reads before deciding — enough to find the signs. */
	private static final int SNIFF_CHARS = 64 * 1024;

	/** Bytes read from a file to tell text from binary. */
	private static final int SNIFF_BYTES = 8192;

	/** Files with a drawn representation that the viewer must not re-render. */
	private static final String[] RENDERED = {".html", ".htm", ".xhtml", ".svg"};

	// ---------------------------------------------------- markdown sniffing
	//
	// Clipboard text has no name to poll and no filter to match, so it joins
	// the pool by sense: text that reads as a document with its markup. The
	// signs are Markdown's block and inline spans, counted conservatively —
	// one kind of span (a link, a heading …) proves nothing, two kinds do.

	private static final Pattern HEADING = Pattern.compile("#{1,6}[ \\t]+\\S.*");

	private static final Pattern FENCE = Pattern.compile("[ ]{0,3}(`{3,}|~{3,}).*");

	private static final Pattern LIST_ITEM = Pattern.compile("[ \\t]*(?:[-*+]|\\d{1,3}[.)])[ \\t]+\\S.*");

	private static final Pattern TABLE_RULE =
			Pattern.compile("[ \\t]*\\|?[ \\t]*:?-{3,}:?[ \\t]*(?:\\|[ \\t]*:?-{3,}:?[ \\t]*)+\\|?[ \\t]*");

	private static final Pattern QUOTE = Pattern.compile(">[ \\t]?\\S.*");

	private static final Pattern LINK = Pattern.compile("\\[[^\\]\\n]+]\\([^)\\s]+\\)");

	private static final Pattern EMPHASIS = Pattern.compile("(\\*\\*|__)\\S(?:[^\\n]*?\\S)?\\1");

	private static final Pattern INLINE_CODE = Pattern.compile("`[^`\\n]+`");

	/**
	 * Whether pasted text reads as a Markdown document: a table rule or two
	 * code fences seal it; otherwise at least two kinds of sign must be found.
	 */
	static boolean looksLikeMarkdown(String text) {
		if (text == null || text.isBlank()) return false;
		String sample = text.length() > SNIFF_CHARS ? text.substring(0, SNIFF_CHARS) : text;
		int signs = 0;
		int fences = 0;
		boolean heading = false;
		int listItems = 0;
		boolean quote = false;
		String previous = "";
		for (String line : sample.split("\\R", -1)) {
			if (FENCE.matcher(line).matches()) {
				fences++;
			} else if (TABLE_RULE.matcher(line).matches() && previous.indexOf('|') >= 0) {
				return true;            // a rule under a header row: a GFM table
			} else if (HEADING.matcher(line).matches() && previous.isBlank()) {
				// a heading counts only when a blank line precedes it
				heading = true;
			} else if (LIST_ITEM.matcher(line).matches()) {
				listItems++;
			} else if (QUOTE.matcher(line).matches()) {
				quote = true;
			}
			previous = line;
		}
		if (fences >= 2) return true;   // code fences pair up on their own
		signs += heading ? 1 : 0;
		signs += listItems >= 2 ? 1 : 0;
		signs += quote ? 1 : 0;
		signs += LINK.matcher(sample).find() ? 1 : 0;
		signs += EMPHASIS.matcher(sample).find() ? 1 : 0;
		signs += INLINE_CODE.matcher(sample).find() ? 1 : 0;
		return signs >= 2;
	}

	/** Open {@code file}; returns a failure message, or null. */
	public static String show(Component over, Path file) {
		String markdown;
		try {
			markdown = read(file);
		} catch (IOException | RuntimeException e) {
			return Messages.tr("chat.read.failed", e.getMessage());
		}
		return show(over, file, String.valueOf(file.getFileName()), markdown);
	}

	/**
	 * Auto-open a pasted file: render it when it reads as Markdown, show it
	 * as plain coloured text otherwise, and decline when it is not a regular
	 * file, is too large or cannot be read. Returns true when the file was
	 * accepted.
	 */
	static boolean showPaste(Component over, Path file, String title) {
		String text;
		try {
			if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) return false;
			text = read(file);
		} catch (IOException | RuntimeException e) {
			return false;
		}
		if (!Dialogs.isHeadless()) {
			View view = new View(file, title, text, looksLikeMarkdown(text));
			show(over, view, title);
		}
		return true;
	}

	/**
	 * Render pasted Markdown and open it in the viewer. There is no file on
	 * disk — the view offers Save As instead of the file-bound footer buttons.
	 */
	public static void showText(Component over, String title, String markdown) {
		if (!Dialogs.isHeadless()) {
			show(over, new View(null, title, markdown), title);
		}
	}

	private static String show(Component over, Path file, String title, String markdown) {
		if (Dialogs.isHeadless()) return null;
		show(over, new View(file, title, markdown), title);
		return null;
	}

	private static void show(Component over, View view, String title) {
		Window owner = over == null ? null : SwingUtilities.getWindowAncestor(over);
		JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setContentPane(view);
		view.bindKeys(dialog);
		int w = owner != null && owner.isShowing() ? (int) (owner.getWidth() * 0.6) : 900;
		int h = owner != null && owner.isShowing() ? (int) (owner.getHeight() * 0.85) : 700;
		dialog.setSize(Math.max(600, w), Math.max(400, h));
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		view.pane.requestFocusInWindow();
	}

	static String read(Path file) throws IOException {
		// Lenient to invalid UTF-8: show what we can instead of refusing the file.
		try {
			return Files.readString(file, StandardCharsets.UTF_8);
		} catch (CharacterCodingException e) {
			return Files.readString(file, StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * The viewer body: the rendered Markdown page or the plain text, read-only,
	 * with a find bar on top and a footer bar carrying the path, the status
	 * line, a wrap toggle for plain text, find and Save As buttons, and the
	 * reveal / external buttons when the file lives on disk. Ctrl+F searches
	 * the content via {@link FindBar}.
	 */
	static final class View extends JPanel {
		private static final long serialVersionUID = 1L;

		private final Path file;    // the source document; null for a paste
		private final String markdown;    // the source text; null for a plain (non-markdown) text
		final JTextComponent pane;  // the rendered page or the plain text
		private final JScrollPane scroll;  // the pane scrolls with the viewer
		final FindBar find;
		private final JLabel status = new JLabel();

		View(Path file, String markdown) {
			this(file, String.valueOf(file.getFileName()), markdown);
		}

		View(Path file, String title, String markdown) {
			this(file, title, markdown, true);
		}

		/**
		 * @param file shown on the footer, or null for in-memory text
		 * @param text the text to show — rendered when it is Markdown, shown
		 *             as plain coloured text otherwise
		 * @param asMarkdown whether {@code text} is a Markdown document; only
		 *             then is the rendered page built and the HTML page
		 *             offered on save
		 */
		View(Path file, String title, String text, boolean asMarkdown) {
			super(new BorderLayout());
			this.file = file;
			this.markdown = asMarkdown ? text : null;

			pane = asMarkdown ? markdownPane(text) : plainPane(text, CodeHighlighter.languageOfPath(title));
			pane.setCaretPosition(0);
			this.scroll = new JScrollPane(pane);
			this.scroll.setBorder(BorderFactory.createEmptyBorder());
			this.scroll.getVerticalScrollBar().setUnitIncrement(16);

			// Matches scroll into the viewport with a third of the free height above them.
			find = new FindBar(new FindBar.Page() {
				@Override
				public Container content() {
					return scroll.getViewport();
				}

				@Override
				public void reveal(JTextComponent where) {
					// `where` is the pane itself; nothing to reveal.
				}

				@Override
				public void show(JTextComponent where, Rectangle area) {
					Dimension viewport = scroll.getViewport().getExtentSize();
					int pad = Math.max(0, (viewport.height - area.height) / 3);
					where.scrollRectToVisible(new Rectangle(
							area.x, area.y - pad, area.width, area.height + 2 * pad));
				}

				@Override
				public int viewTop() {
					return 0;
				}
			});
			find.setPlaceholder(Messages.tr("chat.viewer.find.in", title));
			add(find, BorderLayout.PAGE_START);
			add(scroll, BorderLayout.CENTER);
			add(footer(), BorderLayout.PAGE_END);
		}

		/** The rendered page: read-only, link-aware, copy-able. */
		private JEditorPane markdownPane(String text) {
			JEditorPane html = new JEditorPane();
			html.setEditable(false);
			html.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
			html.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
			html.setEditorKit(new WrappingHtmlKit());
			html.addHyperlinkListener(event -> ConversationView.follow(html, event));
			CopyContextMenu.install(html, () -> null, () -> markdown);
			styles(html);
			CodeHighlighter highlighter =
					new CodeHighlighter(UIManager.getColor("TextArea.background"));
			html.setText("<html><body>" + MiniMarkdown.toHtml(text, (code, language) ->
					"<pre>" + highlighter.toHtml(code, language) + "</pre>") + "</body></html>");
			return html;
		}

		/**
		 * Plain (non-Markdown) text: coloured when the file's language is known
		 * and the text small enough, otherwise a plain monospaced area. Read-only.
		 */
		private static JTextComponent plainPane(String text, String language) {
			JTextPane coloured = text.length() <= MAX_COLOURED_CHARS ? colouredPane(text, language) : null;
			JTextComponent area = coloured != null ? coloured : new JTextArea(text);
			if (area instanceof JTextArea plain) {
				plain.setLineWrap(true);        // wrap long lines: no horizontal scroller
				plain.setWrapStyleWord(true);   // break on words
				// Four columns, not the 8-column default.
				plain.setTabSize(4);
			}
			area.setEditable(false);
			area.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
			if (coloured == null) area.setFont(monospaced());
			// Selectable but not editable: keep the caret visible while focused,
			// so selection range and match jumps show where they landed.
			area.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					area.getCaret().setVisible(true);
				}
			});
			CopyContextMenu.install(area, () -> null);
			return area;
		}

		/** The monospaced face at the text area's font size. */
		private static Font monospaced() {
			Font font = UIManager.getFont("TextArea.font");
			return new Font(Font.MONOSPACED, Font.PLAIN,
					Math.round(font == null ? 12 : font.getSize2D()));
		}

		/**
		 * A fully lexed text pane, or null when there is nothing worth lexing:
		 * no language is known for the file, the highlighter gives no tokens,
		 * or none of them is coloured.
		 */
		private static JTextPane colouredPane(String snippet, String language) {
			if (language == null) return null;
			CodeHighlighter highlighter = new CodeHighlighter(UIManager.getColor("TextArea.background"));
			List<String> source = List.of(snippet.replace("\r\n", "\n").split("\n", -1));
			List<List<CodeHighlighter.Token>> lines = highlighter.tokens(source, language);
			if (lines == null || lines.stream().flatMap(List::stream)
					.allMatch(token -> token.getColour() == null)) return null;  // nothing to paint

			JTextPane pane = new JTextPane();
			Font font = monospaced();
			pane.setFont(font);
			StyledDocument document = pane.getStyledDocument();
			SimpleAttributeSet base = new SimpleAttributeSet();
			StyleConstants.setFontFamily(base, font.getFamily());
			StyleConstants.setFontSize(base, font.getSize());
			// Tab stops four columns apart.
			float tab = pane.getFontMetrics(font).charWidth(' ') * 4f;
			TabStop[] stops = new TabStop[40];
			for (int i = 0; i < stops.length; i++) stops[i] = new TabStop(tab * (i + 1));
			StyleConstants.setTabSet(base, new TabSet(stops));
			try {
				for (int line = 0; line < lines.size(); line++) {
					if (line > 0) document.insertString(document.getLength(), "\n", base);
					int covered = 0;
					for (CodeHighlighter.Token token : lines.get(line)) {
						SimpleAttributeSet attributes = base;
						if (token.getColour() != null) {
							attributes = new SimpleAttributeSet(base);
							StyleConstants.setForeground(attributes, Color.decode(token.getColour()));
						}
						document.insertString(document.getLength(), token.getText(), attributes);
						covered += token.getText().length();
					}
					// Whatever the lexer did not cover is still shown.
					String rest = source.get(line);
					if (covered < rest.length())
						document.insertString(document.getLength(), rest.substring(covered), base);
				}
				// Apply the base attributes (tab stops) to every paragraph.
				document.setParagraphAttributes(0, document.getLength(), base, false);
				return pane;
			} catch (BadLocationException e) {
				return null;    // fall back to plain text
			}
		}

		/** The footer bar: path, status, optional wrap toggle, find, save-as, optional file buttons. */
		private JPanel footer() {
			Color bg = UIManager.getColor("TextArea.background");
			Color fg = UIManager.getColor("TextArea.foreground");
			JPanel bar = new JPanel(new BorderLayout(8, 0));
			bar.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(1, 0, 0, 0, tint(bg, fg, 0.18f)),
					BorderFactory.createEmptyBorder(2, 10, 2, 6)));

			// The file path is secondary information; keep it readable but quiet
			// so the action buttons stay the visual anchor of the footer.
			JLabel path = new JLabel(file == null ? " " : file.toString());
			Color muted = UIManager.getColor("Label.disabledForeground");
			path.setForeground(muted != null ? muted : Color.GRAY);
			path.setToolTipText(file == null ? null : file.toString());
			bar.add(path, BorderLayout.CENTER);

			JPanel line = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0));
			line.setOpaque(false);
			line.add(status);
			// Wrap toggle only for the plain text area.
			if (pane instanceof JTextArea area) line.add(wrapButton(area));
			line.add(button(Glyphs.ZOOM, Messages.tr("chat.viewer.find"), this::openFind));
			String saveTip = markdown == null ? Messages.tr("chat.save.as")
					: Messages.tr("chat.viewer.save.as.markdown");
			line.add(button(Glyphs.EXPORT, saveTip, this::saveAs));
			if (file != null) {
				line.add(button(Glyphs.ROOT, Messages.tr("chat.skills.reveal"), this::reveal));
				line.add(button(Glyphs.LINK, Messages.tr("chat.viewer.open.system"),
						this::openExternally));
			}
			bar.add(line, BorderLayout.EAST);
			return bar;
		}

		private static JButton button(String glyph, String tip, Runnable action) {
			JButton button = Glyphs.decorate(new JButton(), glyph, null);
			button.setToolTipText(tip);
			button.putClientProperty("JButton.buttonType", "toolBarButton");
			button.setFocusable(false);
			button.addActionListener(event -> action.run());
			return button;
		}

		/** Line-wrap toggle for the plain-text view — long lines versus one scroller. */
		private JToggleButton wrapButton(JTextArea area) {
			JToggleButton wrap = new JToggleButton("\u21B5", area.getLineWrap());
			wrap.setToolTipText(Messages.tr("chat.viewer.wrap"));
			wrap.getAccessibleContext().setAccessibleName(Messages.tr("chat.viewer.wrap"));
			wrap.putClientProperty("JButton.buttonType", "toolBarButton");
			wrap.setFocusable(false);
			wrap.addActionListener(event -> {
				area.setLineWrap(wrap.isSelected());
				find.contentChanged();
			});
			return wrap;
		}

		/** Ctrl+F / F3 / Esc for the find bar — install on its dialog once it exists. */
		void bindKeys(JDialog dialog) {
			JRootPane root = dialog.getRootPane();
			int mask = Dialogs.menuShortcutMask();
			key(root, KeyStroke.getKeyStroke(KeyEvent.VK_F, mask), "brivezo-markdown-find", this::openFind);
			key(root, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "brivezo-markdown-find-next",
					() -> { if (find.isVisible()) find.next(); else openFind(); });
			key(root, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK),
					"brivezo-markdown-find-previous",
					() -> { if (find.isVisible()) find.previous(); else openFind(); });
			Dialogs.closeOnEscape(dialog, () -> {
				// Esc closes the find bar first; a second Esc closes the viewer.
				if (find.isVisible()) find.close();
				else dialog.dispose();
			});
		}

		void openFind() {
			String selection = pane.getSelectedText();
			find.open(selection != null && !selection.isBlank()
					&& selection.indexOf('\n') < 0 && selection.length() <= 200 ? selection : null);
		}

		/**
		 * Save the current text to another file. Markdown → .md, or a
		 * standalone .html page rendered from the markdown source when the
		 * page type or an .html/.htm name is chosen; plain text → .txt. The
		 * viewer stays on this file.
		 */
		private void saveAs() {
			JFileChooser fc = Dialogs.fileChooser();
			fc.setDialogTitle(Messages.tr("chat.viewer.save.title"));
			// Markdown gets the .md/.html choice, plain text gets .txt.
			FileNameExtensionFilter asMarkdown =
					new FileNameExtensionFilter(markdown == null
							? Messages.tr("chat.viewer.type.text")
							: Messages.tr("chat.viewer.type.markdown"), markdown == null ? "txt" : "md");
			FileNameExtensionFilter asPage =
					new FileNameExtensionFilter(
							Messages.tr("chat.viewer.type.page"), "html", "htm");
			fc.addChoosableFileFilter(asMarkdown);
			if (markdown != null) fc.addChoosableFileFilter(asPage);
			fc.setFileFilter(asMarkdown);
			String suggested = file != null ? String.valueOf(file.getFileName())
					: safeName(SwingUtilities.getWindowAncestor(this) instanceof JDialog dialog
							? dialog.getTitle() : "") + (markdown == null ? ".txt" : ".md");
			fc.setSelectedFile(new File(fc.getCurrentDirectory(), suggested));
			if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

			Path target = fc.getSelectedFile().toPath();
			String name = String.valueOf(target.getFileName()).toLowerCase(Locale.ROOT);
			boolean html = markdown != null
					&& (fc.getFileFilter() == asPage || name.endsWith(".html") || name.endsWith(".htm"));
			if (!name.contains(".")) {
				target = target.resolveSibling(target.getFileName()
						+ (html ? ".html" : (markdown == null ? ".txt" : ".md")));
			} else if (html && !name.endsWith(".html") && !name.endsWith(".htm")) {
				target = target.resolveSibling(target.getFileName() + ".html");
			}
			// Refuse to save over the file being shown.
			if (file != null && target.toAbsolutePath().normalize()
					.equals(file.toAbsolutePath().normalize())) {
				status.setText(Messages.tr("chat.viewer.same.file"));
				return;
			}
			if (Files.exists(target) && !Dialogs.ask(this, Messages.tr("chat.viewer.save.title"),
					Messages.tr("chat.save.replace", target.getFileName()))) return;
			try {
				Files.writeString(target,
						html ? page(String.valueOf(target.getFileName())) : text(),
						StandardCharsets.UTF_8);
				status.setText(Messages.tr("chat.viewer.saved", target.getFileName()));
			} catch (IOException | RuntimeException e) {
				status.setText(Messages.tr("chat.save.failed", e.getMessage()));
			}
		}

		/** The exact text this view shows and saves — markdown source or plain text. */
		private String text() {
			return markdown != null ? markdown : pane.getText();
		}

		/** A complete, self-contained HTML page for the current Markdown source. */
		private String page(String title) {
			String body = MiniMarkdown.toHtml(markdown);
			return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>"
					+ title.replace("&", "&amp;").replace("<", "&lt;") + "</title>\n"
					+ "<style>body{font-family:system-ui,sans-serif;max-width:60em;margin:2em auto;"
					+ "padding:0 1em;line-height:1.5}table{border-collapse:collapse}"
					+ "th,td{border:1px solid #ccc;padding:4px 8px;text-align:left}"
					+ "th{background:#f3f3f3}pre,code{background:#f5f5f5;"
					+ "font-family:ui-monospace,monospace}pre{padding:8px;overflow-x:auto}"
					+ "blockquote{border-left:3px solid #ccc;margin-left:0;padding-left:1em;"
					+ "color:#555}</style></head>\n<body>\n" + body + "\n</body></html>\n";
		}

		/** A title made safe for use as a file name. */
		private static String safeName(String title) {
			String cleaned = title.replaceAll("[\\\\/:*?\"<>|]+", " ").strip();
			if (cleaned.isEmpty()) return "note";
			return cleaned.length() > 80 ? cleaned.substring(0, 80).strip() : cleaned;
		}

		private void reveal() {
			try {
				Reveal.show(file);
				status.setText("");
			} catch (RuntimeException e) {
				status.setText(Messages.tr("chat.viewer.reveal.failed", e.getMessage()));
			}
		}

		private void openExternally() {
			String error = Attachments.open(file);
			status.setText(error == null ? "" : error);
		}

		// --------------------------------------------------- markdown → HTML
		//
		// MiniMarkdown builds the markup; the stylesheet is the part only this
		// viewer has — it renders on the HTML kit, so every block needs a rule.

		private static void styles(JEditorPane pane) {
			Color bg = UIManager.getColor("TextArea.background");
			Color fg = UIManager.getColor("TextArea.foreground");
			Font font = UIManager.getFont("TextArea.font");
			pane.setFont(font);
			pane.setForeground(fg);
			pane.setBackground(bg);

			StyleSheet styles = ((HTMLDocument) pane.getDocument()).getStyleSheet();
			String codeBg = hex(tint(bg, fg, 0.10f));
			Color accent = UIManager.getColor("Component.accentColor");
			String linkFg = hex(accent != null ? accent : new Color(0x42A5F5));
			Font mono = new Font(Font.MONOSPACED, Font.PLAIN,
					Math.round(font == null ? 12 : font.getSize2D()));
			String monoCss = "font-family: " + mono.getFamily() + "; font-size: " + mono.getSize() + "pt; ";
			styles.addRule("p { margin-top: 0; margin-bottom: 8px; }");
			styles.addRule("pre { " + monoCss + "background-color: " + codeBg
					+ "; padding: 6px; margin-top: 2px; margin-bottom: 8px; }");
			styles.addRule("code { " + monoCss + "background-color: " + codeBg + "; }");
			styles.addRule("a { color: " + linkFg + "; }");
			styles.addRule("ul, ol { margin-top: 0; margin-bottom: 8px; margin-left-ltr: 18px; }");
			styles.addRule("blockquote { margin-left: 8px; border-left: 3px solid "
					+ codeBg + "; padding-left: 6px; }");
			MiniMarkdown.tableRules(codeBg,
					hex(tint(bg, fg, 0.22f))).forEach(styles::addRule);
			MiniMarkdown.headingRules(mono.getSize()).forEach(styles::addRule);
		}

		private static void key(JComponent component, KeyStroke stroke, String name, Runnable action) {
			component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, name);
			component.getActionMap().put(name, new AbstractAction() {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					action.run();
				}
			});
		}

		private static String hex(Color color) {
			return String.format("#%06x", color.getRGB() & 0xFFFFFF);
		}

		private static Color tint(Color base, Color toward, float amount) {
			if (base == null || toward == null) return Color.LIGHT_GRAY;
			return new Color(Math.round(base.getRed() + (toward.getRed() - base.getRed()) * amount),
					Math.round(base.getGreen() + (toward.getGreen() - base.getGreen()) * amount),
					Math.round(base.getBlue() + (toward.getBlue() - base.getBlue()) * amount));
		}
	}
}
