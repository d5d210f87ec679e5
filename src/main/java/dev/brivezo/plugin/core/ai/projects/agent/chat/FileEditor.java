package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;
import dev.brivezo.plugin.core.ai.projects.ui.panel.Timestamps;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import lombok.extern.slf4j.Slf4j;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchResult;

/**
 * A lightweight code editor for project files.
 *
 * <p>It is one non-modal window around {@link RSyntaxTextArea} (syntax colouring by extension, code folding,
 * a line-number gutter that theme-switches with the rest of the app) plus a find bar with highlight-all. Files are
 * read as UTF-8 and the file's own line endings and byte-order mark are restored on save.
 *
 * <p>Only one window is ever open per path: asking to open a file that is already being edited brings that window to
 * the front and moves its caret to the requested line instead of reading the file again.
 *
 * <p>Saving reports itself with a short-lived floating toast near the bottom-right of the editor, and after a save or
 * whenever the window regains focus the panel shows a history button beside the status bar that pops a menu of the
 * file's recent history, each entry of which shows its diff in the {@link DiffViewer} (see {@link FileHistory}).
 */
@Slf4j
public final class FileEditor {

	/** The id of the confirmation sound for a saved file. */
	public static final String SAVED_SOUND = "brivezo:confirmation";

	/** Files up to this size are editable. */
	static final long MAX_BYTES = 5 * 1024 * 1024;

	private static final int SNIFF_BYTES = 8 * 1024;

	private static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

	/** The open editors, one window per path, so a second request for an open file opens nothing new. */
	private static final Map<Path, FileEditor> OPEN = new HashMap<>();

	private final Path file;
	private final JDialog dialog;
	private final RSyntaxTextArea code = new RSyntaxTextArea(30, 100);
	private final JLabel status = new JLabel(" ");
	private final JPanel findBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2));
	private final JTextField findField = new JTextField(24);
	private final JCheckBox matchCase = new JCheckBox(Messages.tr("chat.find.match.case"));
	private final JLabel findStatus = new JLabel(" ");

	/** The file content as last read or written - the save-if-changed baseline. */
	private String saved;

	private String lineEnd = "\n";

	private boolean bom;

	private FileTime stamp;

	/** Remembers the soft-wrap choice, separately for prose and code; on by default for prose (text, markdown). */
	private static final Preferences WRAP = Preferences.userNodeForPackage(FileEditor.class);

	private final JCheckBox wrap = new JCheckBox(Messages.tr("chat.editor.wrap"));

	private final Runnable onSaved;

	/** The history button - opens a menu of the file's history entries. */
	private final JButton changes = Glyphs.decorate(new JButton(), Glyphs.GIT, Messages.tr("chat.editor.changes"));

	/** The file's history entries; {@code null} until the background read lands. */
	private java.util.List<FileHistory.Entry> history;

	/** Identifies the latest history read, so a slower one from an earlier window activation cannot overwrite it. */
	private int historyRead;

	private Toast toast;

	private FileEditor(Component over, Path file, Runnable onSaved) {
		this.file = file;
		this.onSaved = onSaved;

		Window owner = over instanceof Window w ? w : over == null ? null : SwingUtilities.getWindowAncestor(over);
		dialog = new JDialog(owner, Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				close();
			}

			@Override
			public void windowActivated(WindowEvent event) {
				reloadIfChanged();
				readHistory();
			}
		});

		code.setSyntaxEditingStyle(styleOf(file));
		code.setCodeFoldingEnabled(true);
		code.setAntiAliasingEnabled(true);
		code.setTabSize(4);
		code.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent event) {
				changed();
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				changed();
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
			}
		});
		code.addCaretListener(event -> showStatus());

		RTextScrollPane scroll = new RTextScrollPane(code, true);
		scroll.setBorder(BorderFactory.createEmptyBorder());

		buildFindBar();

		JPanel south = new JPanel(new BorderLayout());
		south.add(findBar, BorderLayout.NORTH);
		status.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(status, BorderLayout.CENTER);
		changes.putClientProperty("JButton.buttonType", "toolBarButton");
		changes.setFocusable(false);
		changes.setVisible(false);
		changes.setToolTipText(Messages.tr("chat.editor.changes.tip"));
		changes.addActionListener(event -> showChanges());
		wrap.putClientProperty("JButton.buttonType", "toolBarButton");
		wrap.setFocusable(false);
		wrap.setToolTipText(Messages.tr("chat.editor.wrap.tip"));
		wrap.setSelected(WRAP.getBoolean(wrapKey(), prose()));
		wrap.addActionListener(event -> setWrap(wrap.isSelected()));
		setWrap(wrap.isSelected());

		JPanel tools = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));
		tools.setOpaque(false);
		tools.add(wrap);
		tools.add(changes);
		bottom.add(tools, BorderLayout.EAST);
		south.add(bottom, BorderLayout.SOUTH);

		JPanel root = new JPanel(new BorderLayout());
		root.add(scroll, BorderLayout.CENTER);
		root.add(south, BorderLayout.SOUTH);
		dialog.setContentPane(root);

		theme();
		key(root, "save", this::save,
				javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_S, menuMask()),
				javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		key(root, "find", this::showFind,
				javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F, menuMask()));
		key(root, "findNext", () -> find(true),
				javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		key(root, "findPrevious", () -> find(false),
				javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_DOWN_MASK));
		key(root, "escape", this::escape,
				javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		key(root, "wrap", wrap::doClick,
				javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.ALT_DOWN_MASK));

		Dimension size = owner == null ? new Dimension(1000, 700)
				: new Dimension(Math.max(640, (int) (owner.getWidth() * 0.7)),
						Math.max(420, (int) (owner.getHeight() * 0.8)));
		dialog.setSize(size);
		updateTitle();
	}

	/** Whether soft-wrap fits this file: prose reads better wrapped, code almost always wants horizontal scrolling. */
	private boolean prose() {
		String style = code.getSyntaxEditingStyle();
		return SyntaxConstants.SYNTAX_STYLE_NONE.equals(style) || SyntaxConstants.SYNTAX_STYLE_MARKDOWN.equals(style);
	}

	private String wrapKey() {
		return prose() ? "fileEditor.wrap.prose" : "fileEditor.wrap.code";
	}

	private void setWrap(boolean on) {
		code.setLineWrap(on);
		code.setWrapStyleWord(on);
		WRAP.putBoolean(wrapKey(), on);
	}

	private void buildFindBar() {
		findBar.setVisible(false);
		findBar.add(new JLabel(Messages.tr("chat.editor.find")));
		findBar.add(findField);
		findBar.add(matchCase);
		JButton next = new JButton(Messages.tr("chat.editor.next"));
		next.setToolTipText("F3");
		next.addActionListener(event -> find(true));
		JButton previous = new JButton(Messages.tr("chat.editor.previous"));
		previous.setToolTipText("Shift+F3");
		previous.addActionListener(event -> find(false));
		findBar.add(next);
		findBar.add(previous);
		findBar.add(findStatus);
		// Enter searches forwards, Shift+Enter backwards - the browser / IDE convention.
		findField.addActionListener(event -> find((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0));
		findField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent event) {
				markAll();
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				markAll();
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
			}
		});
		matchCase.addActionListener(event -> markAll());
	}

	// -------------------------------------------------------------------------------------------------------------
	// Reading and writing
	// -------------------------------------------------------------------------------------------------------------

	private String read() {
		try {
			byte[] bytes = Files.readAllBytes(file);
			boolean hadBom = startsWithBom(bytes);
			String text = decode(hadBom ? Arrays.copyOfRange(bytes, BOM.length, bytes.length) : bytes, false);
			if (text == null) {
				return Messages.tr("chat.editor.not.utf8");
			}
			bom = hadBom;
			lineEnd = text.contains("\r\n") ? "\r\n" : "\n";
			// The editor works in LF and restores the file's own separators on save.
			saved = text.replace("\r\n", "\n");
			stamp = Files.getLastModifiedTime(file);
			int caret = Math.min(code.getCaretPosition(), saved.length());
			code.setText(saved);
			code.setCaretPosition(caret);
			code.discardAllEdits();
			updateTitle();
			showStatus();
			return null;
		} catch (IOException | RuntimeException e) {
			return Messages.tr("chat.read.failed", e.getMessage());
		}
	}

	/**
	 * Writes the buffer to disk, first asking whether to overwrite if the file changed underneath us.
	 *
	 * @return whether the file was written ({@code false} also when the user declined to overwrite).
	 */
	private boolean save() {
		if (changedOnDisk()) {
			int choice = JOptionPane.showOptionDialog(dialog,
					Messages.tr("chat.editor.changed.on.disk", file.getFileName()),
					Messages.tr("chat.editor.changed.title"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
					new Object[]{Messages.tr("chat.editor.overwrite"), Messages.tr("chat.cancel")},
					Messages.tr("chat.cancel"));
			if (choice != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		String text = code.getText();
		try {
			byte[] body = text.replace("\n", lineEnd).getBytes(StandardCharsets.UTF_8);
			if (bom) {
				byte[] withBom = new byte[BOM.length + body.length];
				System.arraycopy(BOM, 0, withBom, 0, BOM.length);
				System.arraycopy(body, 0, withBom, BOM.length, body.length);
				body = withBom;
			}
			Files.write(file, body);
			saved = text;
			stamp = Files.getLastModifiedTime(file);
			updateTitle();
			status.setText(Messages.tr("chat.editor.saved.status", file));
			// A floating acknowledgement where the eye already is.
			showToast(Messages.tr("chat.editor.saved.toast", file.getFileName()));
			readHistory();
			if (onSaved != null) {
				onSaved.run();
			}
			return true;
		} catch (IOException | RuntimeException e) {
			JOptionPane.showMessageDialog(dialog,
					Messages.tr("chat.editor.save.failed", file, e.getMessage()),
					Messages.tr("chat.editor.save"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** When the window regains focus, picks up changes made outside it - unless there are unsaved edits to lose. */
	private void reloadIfChanged() {
		if (dirty() || !changedOnDisk() || !Files.isRegularFile(file)) {
			return;
		}
		String problem = read();
		if (problem == null) {
			status.setText(Messages.tr("chat.editor.reloaded"));
		}
	}

	private boolean changedOnDisk() {
		try {
			return stamp != null && !Files.getLastModifiedTime(file).equals(stamp);
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	private boolean dirty() {
		return saved != null && !saved.equals(code.getText());
	}

	private void changed() {
		updateTitle();
	}

	private void updateTitle() {
		dialog.setTitle((dirty() ? "* " : "") + file.getFileName() + "  -  " + file.getParent());
	}

	private void showStatus() {
		int caret = code.getCaretPosition();
		int line = code.getCaretLineNumber() + 1;
		int column;
		try {
			column = caret - code.getLineStartOffset(line - 1) + 1;
		} catch (BadLocationException e) {
			column = 1;
		}
		status.setText(Messages.tr("chat.editor.position", String.valueOf(line), String.valueOf(column), file));
	}

	/** Moves the caret to a 1-based line and brings it into view. */
	private void goTo(int line) {
		if (line <= 0) {
			return;
		}
		try {
			int target = Math.min(line, code.getLineCount()) - 1;
			code.setCaretPosition(code.getLineStartOffset(target));
			SwingUtilities.invokeLater(() -> {
				try {
					Rectangle2D shown = code.modelToView2D(code.getCaretPosition());
					Rectangle visible = code.getVisibleRect();
					if (shown != null) {
						// Put the line about a third of the way down rather than pinning it to the edge.
						int top = Math.max(0, (int) shown.getY() - visible.height / 3);
						code.scrollRectToVisible(new Rectangle(0, top, 1, visible.height));
					}
				} catch (BadLocationException ignored) {
				}
			});
		} catch (BadLocationException ignored) {
		}
	}

	/** Escape steps back out of the find bar first, so one press never throws away an open editor and its edits. */
	private void escape() {
		if (findBar.isVisible()) {
			findBar.setVisible(false);
			org.fife.ui.rtextarea.SearchEngine.markAll(code, new org.fife.ui.rtextarea.SearchContext(""));
			code.requestFocusInWindow();
		} else {
			close();
		}
	}

	// -------------------------------------------------------------------------------------------------------------
	// Git history
	// -------------------------------------------------------------------------------------------------------------

	/**
	 * Reads the file's recent history on a virtual thread - on opening, on activation and again after every save - and
	 * surfaces the button whenever there is anything to show (commits or an uncommitted change). Each read carries a
	 * sequence number so a slower, older read cannot overwrite a newer one's result.
	 */
	private void readHistory() {
		int read = ++historyRead;
		Thread.ofVirtual().name("file-history").start(() -> {
			java.util.List<FileHistory.Entry> entries = FileHistory.read(file);
			SwingUtilities.invokeLater(() -> {
				// Drop the result if the read is stale or the window closed while it was running.
				if (read != historyRead || !dialog.isDisplayable()) {
					return;
				}
				history = entries;
				changes.setVisible(entries != null && !entries.isEmpty());
				if (entries != null) {
					boolean uncommitted = !entries.isEmpty() && entries.get(0).isUncommitted();
					int commits = entries.size() - (uncommitted ? 1 : 0);
					String count = commits + (commits == 25 ? "+" : ""); // the list is capped at 25
					String commitWords = commits == 1 ? Messages.tr("chat.editor.commits.one", count)
							: Messages.tr("chat.editor.commits", count);
					changes.setText(uncommitted ? Messages.tr("chat.editor.uncommitted.and", commitWords) : commitWords);
				}
			});
		});
	}

	/** Pops a menu of the file's recent revisions; selecting one shows its diff. */
	private void showChanges() {
		if (history == null || history.isEmpty()) {
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		java.time.Instant now = java.time.Instant.now();
		for (FileHistory.Entry entry : history) {
			JMenuItem item;
			if (entry.isUncommitted()) {
				// Not a commit - just the working-tree edits git hasn't recorded yet.
				item = Glyphs.decorate(new JMenuItem(), Glyphs.EDIT, Messages.tr("chat.history.uncommitted"));
				item.setToolTipText(Messages.tr("chat.editor.uncommitted.tip"));
			} else {
				String subject = entry.subject().length() > 70 ? entry.subject().substring(0, 69) + "\u2026" : entry.subject();
				String when = entry.when() == null ? "" : Timestamps.relative(entry.when(), now);
				item = Glyphs.decorate(new JMenuItem(), Glyphs.GIT,
						entry.shortHash() + "  " + subject + "   \u00b7 " + entry.author() + (when.isEmpty() ? "" : " \u00b7 " + when));
				item.setToolTipText(entry.hash() + "  " + entry.subject());
			}
			item.addActionListener(event -> showDiff(entry));
			menu.add(item);
			// Under the working-tree row the history reads as "uncommitted changes, then what was committed".
			if (entry.isUncommitted() && history.size() > 1) {
				menu.addSeparator();
			}
		}
		menu.show(changes, changes.getWidth() - menu.getPreferredSize().width, -menu.getPreferredSize().height);
	}

	/**
	 * Reads the entry's diff off the EDT and shows it in the diff viewer, or reports in the status line why there is
	 * nothing to show.
	 */
	private void showDiff(FileHistory.Entry entry) {
		status.setText(Messages.tr("chat.editor.reading.diff"));
		Thread.ofVirtual().name("file-history-diff").start(() -> {
			String diff;
			String problem = null;
			try {
				diff = FileHistory.diff(file, entry);
			} catch (IOException e) {
				diff = "";
				problem = e.getMessage();
			}
			String shown = diff;
			String failed = problem;
			SwingUtilities.invokeLater(() -> {
				if (failed != null) {
					status.setText(Messages.tr("chat.editor.diff.failed", failed));
				} else if (shown.isBlank()) {
					status.setText(entry.isUncommitted() ? Messages.tr("chat.editor.no.uncommitted")
							: Messages.tr("chat.editor.commit.unchanged"));
				} else {
					showStatus();
					DiffViewer.show(dialog.getContentPane(), shown, file.toString());
				}
			});
		});
	}

	/** Closes the window, asking first if there are unsaved changes; only then is the instance forgotten. */
	private void close() {
		if (dirty()) {
			int choice = JOptionPane.showOptionDialog(dialog,
					Messages.tr("chat.editor.save.changes", file.getFileName()),
					Messages.tr("chat.editor.unsaved.title"),
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new Object[]{Messages.tr("chat.editor.save"), Messages.tr("chat.editor.discard"),
							Messages.tr("chat.cancel")},
					Messages.tr("chat.editor.save"));
			if (choice == JOptionPane.YES_OPTION) {
				if (!save()) {
					return;
				}
			} else if (choice != JOptionPane.NO_OPTION) {
				return;
			}
		}
		OPEN.remove(file);
		dialog.dispose();
	}

	// -------------------------------------------------------------------------------------------------------------
	// Save toast - a small floating label that fades, drawn over the layered pane rather than a dialog
	// -------------------------------------------------------------------------------------------------------------

	/** Shows (or restarts) the save confirmation as a floating rounded label, faded out a moment later. */
	private void showToast(String text) {
		JLayeredPane layers = dialog.getLayeredPane();
		if (toast != null) {
			toast.dismiss();
		}
		toast = new Toast(text);
		Dimension size = toast.getPreferredSize();
		int margin = 16;
		// Sit just above the bottom-right corner, clear of the find bar and the status line when they are showing.
		int bottom = layers.getHeight() - status.getHeight() - (findBar.isVisible() ? findBar.getHeight() : 0);
		toast.setBounds(layers.getWidth() - size.width - margin - 16, bottom - size.height - margin,
				size.width, size.height);
		layers.add(toast, JLayeredPane.POPUP_LAYER);
		toast.start();
	}

	/** The floating save confirmation: accent-coloured rounded chip, visible briefly, then fading out and removing itself. */
	private static final class Toast extends JLabel {

		private static final long serialVersionUID = 1L;

		/** How long the label holds at full opacity before it starts fading. */
		private static final int SHOWN_MS = 1400;

		/** The fade-out duration. */
		private static final int FADE_MS = 300;

		private static final int TICK_MS = 30;

		private float alpha = 1f;

		private final Timer timer;

		private long fadeFrom;

		Toast(String text) {
			super(text);
			setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
			setOpaque(false);
			Color accent = UIManager.getColor("Component.accentColor");
			setBackground(accent != null ? accent : new Color(0x3D7A3D));
			setForeground(Color.WHITE);
			setFont(getFont().deriveFont(Font.BOLD));
			timer = new Timer(TICK_MS, event -> tick());
		}

		/** Starts the hold-then-fade cycle. */
		void start() {
			fadeFrom = System.currentTimeMillis() + SHOWN_MS;
			timer.start();
		}

		/** Holds full opacity until the fade starts, then ramps alpha down and removes itself once invisible. */
		private void tick() {
			long now = System.currentTimeMillis();
			long sinceFade = now - fadeFrom;
			if (sinceFade < 0) {
				return;
			}
			alpha = Math.max(0f, 1f - sinceFade / (float) FADE_MS);
			if (alpha == 0f) {
				dismiss();
			} else {
				repaint();
			}
		}

		/** Stops fading and lifts itself out of the layered pane. */
		void dismiss() {
			timer.stop();
			Container parent = getParent();
			if (parent != null) {
				parent.remove(this);
				parent.repaint(getX(), getY(), getWidth(), getHeight());
			}
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(getBackground());
				g.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
				super.paintComponent(g);
			} finally {
				g.dispose();
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------
	// Find
	// -------------------------------------------------------------------------------------------------------------

	/** Shows the find bar, seeded with the current selection, and marks every match at once. */
	private void showFind() {
		findBar.setVisible(true);
		String selected = code.getSelectedText();
		if (selected != null && !selected.isEmpty() && !selected.contains("\n")) {
			findField.setText(selected);
		}
		findField.selectAll();
		findField.requestFocusInWindow();
		dialog.getContentPane().revalidate();
		markAll();
	}

	private org.fife.ui.rtextarea.SearchContext context(boolean forward) {
		org.fife.ui.rtextarea.SearchContext context = new org.fife.ui.rtextarea.SearchContext(findField.getText(),
				matchCase.isSelected());
		context.setSearchForward(forward);
		context.setSearchWrap(true);
		return context;
	}

	private void find(boolean forward) {
		if (findField.getText().isEmpty()) {
			showFind();
			return;
		}
		SearchResult result = org.fife.ui.rtextarea.SearchEngine.find(code, context(forward));
		findStatus.setText(result.wasFound()
				? (result.isWrapped() ? Messages.tr("chat.editor.wrapped") : " ")
				: Messages.tr("chat.editor.not.found"));
	}

	private void markAll() {
		SearchResult result = org.fife.ui.rtextarea.SearchEngine.markAll(code, context(true));
		String text = findField.getText();
		findStatus.setText(text.isEmpty() ? " "
				: result.getMarkedCount() == 0 ? Messages.tr("chat.editor.not.found")
						: result.getMarkedCount() == 1 ? Messages.tr("chat.editor.match.one")
								: Messages.tr("chat.editor.matches", String.valueOf(result.getMarkedCount())));
	}

	// -------------------------------------------------------------------------------------------------------------
	// Static helpers
	// -------------------------------------------------------------------------------------------------------------

	/**
	 * Whether a file can be opened in the code editor: a regular file, small enough to hold comfortably, readable as
	 * UTF-8 - tried on its first few kilobytes, with the only concession being that a multi-byte character cut off at the
	 * sample boundary is not treated as the file being binary.
	 */
	public static boolean canEdit(Path file) {
		try {
			if (file == null || !Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) {
				return false;
			}
			try (InputStream in = Files.newInputStream(file)) {
				byte[] head = in.readNBytes(SNIFF_BYTES);
				for (byte b : head) {
					if (b == 0) {
						return false;
					}
				}
				boolean maybeTruncated = head.length == SNIFF_BYTES && Files.size(file) > SNIFF_BYTES;
				return decode(head, maybeTruncated) != null;
			}
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Opens a file for editing, parented to the dialog or frame over which the click happened, and scrolls to a
	 * 1-based line when one is given. A file that is already open is brought to the front rather than re-read, so a
	 * second click on the same result just moves the view to the requested line.
	 *
	 * @param onSaved called after every successful save (may be {@code null}).
	 * @return {@code null} when the window is showing, otherwise a short reason the file could not be opened.
	 */
	public static String open(Component over, Path file, int line, Runnable onSaved) {
		Path key = file.toAbsolutePath().normalize();
		FileEditor open = OPEN.get(key);
		if (open == null) {
			open = new FileEditor(over, key, onSaved);
			String problem = open.read();
			if (problem != null) {
				open.dialog.dispose();
				return problem;
			}
			OPEN.put(key, open);
			open.readHistory();
			open.dialog.setLocationRelativeTo(open.dialog.getOwner());
			open.dialog.setVisible(true);
		} else {
			open.dialog.toFront();
		}
		open.goTo(line);
		open.code.requestFocusInWindow();
		return null;
	}

	/**
	 * Decodes the bytes as UTF-8, or returns {@code null} when they are not valid UTF-8.
	 *
	 * @param truncated whether the bytes are only the start of a file.
	 */
	private static String decode(byte[] bytes, boolean truncated) {
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		int length = bytes.length;
		if (truncated) {
			// A window cut mid-way through a multi-byte character is not evidence of a binary file: drop the dangling
			// start of that character before handing the buffer to the decoder.
			int back = 0;
			while (back < 3 && length - back - 1 >= 0 && (bytes[length - back - 1] & 0xC0) == 0x80) {
				back++;
			}
			if (length - back - 1 >= 0 && (bytes[length - back - 1] & 0xC0) == 0xC0) {
				length -= back + 1;
			}
		}
		try {
			return decoder.decode(ByteBuffer.wrap(bytes, 0, length)).toString();
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/** Picks a syntax style from the file name alone - the editor never guesses from the content. */
	static String styleOf(Path file) {
		String language = CodeHighlighter.languageOfPath(String.valueOf(file.getFileName()));
		String style = CodeHighlighter.styleOf(language);
		return style != null ? style : SyntaxConstants.SYNTAX_STYLE_NONE;
	}

	private static boolean startsWithBom(byte[] bytes) {
		return bytes.length >= BOM.length
				&& bytes[0] == BOM[0] && bytes[1] == BOM[1] && bytes[2] == BOM[2];
	}

	private static int menuMask() {
		try {
			return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		} catch (HeadlessException e) {
			return InputEvent.CTRL_DOWN_MASK;
		}
	}

	private static void key(JComponent root, String name, Runnable action, javax.swing.KeyStroke... strokes) {
		for (var stroke : strokes) {
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, name);
		}
		root.getActionMap().put(name, new javax.swing.AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent event) {
				action.run();
			}
		});
	}

	/** Re-themes every open editor: the highlighting theme switches between light and dark with the app. */
	static void updateThemes() {
		for (FileEditor editor : OPEN.values()) {
			javax.swing.SwingUtilities.updateComponentTreeUI(editor.dialog);
			editor.theme();
		}
	}

	/** Paints the editor from the CURRENT app theme: colours from the {@link UIManager}, code colours from a matching RSyntaxTextArea theme. */
	private void theme() {
		Color background = colour("Panel.background", code.getBackground());
		// The luminance of the panel background picks the dark or light token palette.
		boolean dark = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000 < 128;
		String scheme = dark ? "dark.xml" : "default.xml";
		try (InputStream in = RSyntaxTextArea.class.getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/" + scheme)) {
			if (in != null) {
				Theme.load(in).apply(code);
			}
		} catch (IOException e) {
			log.debug("Could not load the {} highlighting theme: {}", scheme, e.toString());
		}
		Font font = UIManager.getFont("defaultFont");
		code.setFont(font != null ? font : new Font(Font.MONOSPACED, Font.PLAIN, 13));

		Color foreground = colour("Panel.foreground", code.getForeground());
		code.setBackground(background);
		code.setForeground(foreground);
		code.setCaretColor(foreground);
		Color selection = colour("TextArea.selectionBackground", colour("Table.selectionBackground", code.getSelectionColor()));
		code.setSelectionColor(selection);
		code.setSelectedTextColor(colour("TextArea.selectionForeground", foreground));
		code.setUseSelectedTextColor(true);
		Color gutterBackground = colour("TableHeader.background", background);
		code.setCurrentLineHighlightColor(colour("Table.gridColor", gutterBackground));

		// The gutter is meant to contrast: a header-coloured strip with muted numbers.
		RTextScrollPane scroll = scroll();
		if (scroll != null) {
			Gutter gutter = scroll.getGutter();
			if (gutter != null) {
				gutter.setBackground(gutterBackground);
				gutter.setLineNumberColor(colour("Label.disabledForeground", colour("Label.foreground", foreground)));
				gutter.setLineNumberFont(code.getFont());
			}
			scroll.getViewport().setBackground(background);
			scroll.setBackground(background);
		}
		code.repaint();
	}

	private RTextScrollPane scroll() {
		var ancestor = SwingUtilities.getAncestorOfClass(RTextScrollPane.class, code);
		return ancestor instanceof RTextScrollPane scroll ? scroll : null;
	}

	private static Color colour(String key, Color fallback) {
		Color colour = UIManager.getColor(key);
		return colour != null ? colour : fallback;
	}

}
