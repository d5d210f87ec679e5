package dev.brivezo.plugin.core.ai.projects.loaderfx;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.chat.MarkdownViewer;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;

import lombok.extern.slf4j.Slf4j;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * <b>Loader Editor</b> — the live workbench for loader scripts. Built-in
 * loaders are never overwritten; the first save "saves as" a draft (a copy you
 * own). The editor handles <b>events</b> (fire agent acts to watch them),
 * <b>music</b> (wire a track), <b>logs</b> (console output → the panel below),
 * <b>errors</b> (a thrown script stops with a friendly message, shown in red,
 * and the editor keeps running) and <b>completion</b> (autocomplete over the
 * API).
 */
@Slf4j
public final class LoaderEditor {

	/** Quiet time after an edit before the preview reruns the buffer. */
	private static final int SETTLE_MS = 300;

	/** The preview is drawn at this integer scale — the code runs at a true
	 *  220 × 36 logical size, blown up crisp so the live loader reads at a
	 *  usable size, not a thumbnail. */
	private static final int ZOOM = 3;

	/** ~30 fps. */
	private static final int FRAME_MS = 33;

	/** Pulls the line number out of a script error ("main.js line N"). */
	private static final java.util.regex.Pattern LINE =
			java.util.regex.Pattern.compile("main\\.js line (\\d+)");

	/** One open editor per loader. */
	private static final java.util.Map<String, LoaderEditor> OPEN = new java.util.HashMap<>();

	private final LoaderLibrary library;
	private final String agentId;
	private Loader loader;
	/** Text as last saved/loaded — drives the modified marker. */
	private String saved;

	private final JDialog dialog;
	private final RSyntaxTextArea code = new RSyntaxTextArea(30, 100);
	private final Preview preview = new Preview();
	/** Status line — doubles as the error banner. Red + worded when last preview failed. */
	private final JLabel status = new JLabel(" ");
	private final JLabel speed = new JLabel(" ");
	private final JTextArea logs = new JTextArea(4, 40);
	/** Installs the working draft into the live set. */
	private final JButton install = new JButton(Messages.tr("loaderfx.install"));
	private final javax.swing.Timer settle = new javax.swing.Timer(SETTLE_MS, e -> run());
	private Object marked;
	/** 0-based line of the current error, for "click status to jump there". */
	private int errorLine = -1;
	/** Whether this loader's own track is playing through the editor. */
	private boolean listening;

	/** Opens the editor modelessly, or focuses the one already open for the
	 *  same loader. */
	public static void open(final Component owner, final LoaderLibrary library,
	                        final Loader loader, final String agentId) {
		final LoaderEditor open = OPEN.get(key(loader));
		if (open != null) {
			open.dialog.toFront();
			open.code.requestFocusInWindow();
			return;
		}
		try {
			new LoaderEditor(owner, library, loader, agentId).show();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(owner,
					Messages.tr("loaderfx.editor.unreadable", e.getMessage()),
					Messages.tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private LoaderEditor(final Component owner, final LoaderLibrary library,
	                     final Loader loader, final String agentId) throws IOException {
		this.library = library;
		this.agentId = agentId;
		this.loader = loader;
		this.saved = loader.source();

		final Window window = owner instanceof Window w ? w : SwingUtilities.getWindowAncestor(owner);
		// Modeless, so the rest of the app keeps running while the code is open.
		dialog = new JDialog(window, Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				close();
			}
		});

		theme(code);
		code.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
		code.setCodeFoldingEnabled(true);
		code.setAntiAliasingEnabled(true);
		code.setTabSize(2);
		code.setText(saved);
		code.setCaretPosition(0);
		code.discardAllEdits();
		code.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(final DocumentEvent e) { edited(); }
			@Override public void removeUpdate(final DocumentEvent e) { edited(); }
			@Override public void changedUpdate(final DocumentEvent e) { }
		});
		settle.setRepeats(false);

		final AutoCompletion completion = new AutoCompletion(new LoaderCompletions());
		completion.setAutoActivationEnabled(true);
		completion.setAutoActivationDelay(150);
		completion.setShowDescWindow(true);
		completion.setParameterAssistanceEnabled(true);
		completion.setAutoCompleteSingleChoices(false);
		completion.install(code);

		logs.setEditable(false);
		logs.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));

		status.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
		status.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				goToError();
			}
		});

		speed.setForeground(muted());

		// the preview stage over the event row — the work, visible above the code
		final JPanel top = new JPanel(new BorderLayout(0, 4));
		top.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
		final JPanel stage = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		stage.add(preview);
		top.add(stage, BorderLayout.CENTER);
		top.add(events(), BorderLayout.SOUTH);

		final RTextScrollPane editor = new RTextScrollPane(code, true);

		final JPanel bottom = new JPanel(new BorderLayout(0, 4));
		bottom.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
		final JPanel line = new JPanel(new BorderLayout(8, 0));
		line.add(status, BorderLayout.CENTER);
		line.add(buttons(), BorderLayout.EAST);
		bottom.add(new JScrollPane(logs), BorderLayout.CENTER);
		bottom.add(line, BorderLayout.SOUTH);

		final JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editor, bottom);
		split.setResizeWeight(0.85);
		split.setBorder(null);

		final JPanel content = new JPanel(new BorderLayout());
		content.add(top, BorderLayout.NORTH);
		content.add(split, BorderLayout.CENTER);
		dialog.setContentPane(content);

		final JRootPane root = dialog.getRootPane();
		key(root, "close", this::close, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		key(root, "save", this::save,
				KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK),
				KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.META_DOWN_MASK));
		key(root, "restart", this::run, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

		retitle();
		dialog.setSize(new Dimension(900, 820));
		dialog.setLocationRelativeTo(window);

		if (loader.origin() == Loader.Origin.DRAFT && agentId != null) {
			LoaderPreviews.working(agentId, loader.id());
		}
	}

	private void show() {
		OPEN.put(key(loader), this);
		run();
		preview.start();
		dialog.setVisible(true);
		code.requestFocusInWindow();
	}

	private static String key(final Loader loader) {
		return loader.origin() + ":" + loader.id();
	}

	private void edited() {
		retitle();
		settle.restart();
	}

	// MARK: running

	/**
	 * (Re)boots the preview from the buffer. A failed load keeps the current
	 * scene on screen, so half-typed code can't blank the preview.
	 */
	private void run() {
		settle.stop();
		final ScriptScene scene = new ScriptScene(loader.withCode(code.getText()), null,
				ScriptScene.seed());
		if (scene.failure() != null && preview.scene != null) {
			problem(scene.failure());
			return;
		}
		preview.use(scene);
		if (scene.failure() == null) {
			problem(null);
		}
	}

	private void problem(final String failure) {
		if (marked != null) {
			code.removeLineHighlight(marked);
			marked = null;
		}
		errorLine = -1;
		if (failure == null) {
			status.setForeground(muted());
			status.setText(dirty() ? Messages.tr("loaderfx.editor.running.unsaved")
					: Messages.tr("loaderfx.editor.running"));
			status.setToolTipText(null);
			return;
		}
		status.setForeground(new Color(224, 108, 108));
		// The failure string is dev-shaped; the status line shows what broke,
		// worded, with the line marked, and keeps the full text as tooltip.
		status.setText("⚠ " + failure.replaceFirst("^.*? stopped while ", "Stopped while "));
		status.setToolTipText(failure);
		final java.util.regex.Matcher matcher = LINE.matcher(failure);
		if (matcher.find()) {
			errorLine = Integer.parseInt(matcher.group(1)) - 1;
			try {
				marked = code.addLineHighlight(errorLine, new Color(224, 108, 108, 60));
			} catch (final BadLocationException e) {
				errorLine = -1;
			}
		}
	}

	/** Click the status line: jump to the line that threw. */
	private void goToError() {
		if (errorLine < 0) {
			return;
		}
		try {
			code.setCaretPosition(code.getLineStartOffset(errorLine));
			code.requestFocusInWindow();
		} catch (final BadLocationException ignored) {
			// buffer changed under us — nothing to jump to
		}
	}

	private boolean dirty() {
		return !code.getText().equals(saved);
	}

	// MARK: saving

	/** Built-ins save-as a new draft first (users never overwrite shipped loaders). */
	private void save() {
		final String text = code.getText();
		try {
			if (loader.origin() == Loader.Origin.BUILT_IN) {
				final Loader copy = library.draftFrom(loader.id());
				Files.writeString(copy.folder().resolve("main.js"), text, StandardCharsets.UTF_8);
				OPEN.remove(key(loader));
				loader = library.draft(copy.id()).orElseThrow();
				OPEN.put(key(loader), this);
				if (agentId != null) {
					LoaderPreviews.working(agentId, loader.id());
				}
				JOptionPane.showMessageDialog(dialog,
						Messages.tr("loaderfx.editor.saved.as.draft", loader.name()),
						Messages.tr("loaderfx.title"), JOptionPane.INFORMATION_MESSAGE);
			} else {
				Files.writeString(loader.folder().resolve("main.js"), text, StandardCharsets.UTF_8);
			}
			saved = text;
			retitle();
			problem(preview.scene == null ? null : preview.scene.failure());
		} catch (final IOException e) {
			JOptionPane.showMessageDialog(dialog,
					Messages.tr("loaderfx.editor.save.failed", e.getMessage()),
					Messages.tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Puts the working draft into the live set and selects it. Checks first: a
	 * draft that fails its check stays a draft. Saves unsaved edits on the way,
	 * so what gets installed is what is on screen.
	 */
	private void install() {
		if (dirty()) {
			save();
		}
		if (loader.origin() != Loader.Origin.DRAFT) {
			return;
		}
		try {
			final LoaderCheck.Result check = LoaderCheck.run(loader, null);
			if (!check.ok()) {
				JOptionPane.showMessageDialog(dialog,
						Messages.tr("loaderfx.editor.check.failed", check.error()),
						Messages.tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			final Loader installed = library.install(loader.id());
			LoaderPreviews.finished(loader.id());
			OPEN.remove(key(loader));
			loader = installed;
			OPEN.put(key(loader), this);
			retitle();
			final LoaderLibrary.Settings settings = library.settings();
			settings.setSelected(installed.id());
			library.save(settings);
		} catch (final IOException e) {
			JOptionPane.showMessageDialog(dialog,
					Messages.tr("loaderfx.install.failed", e.getMessage()),
					Messages.tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void close() {
		if (dirty()) {
			final int choice = JOptionPane.showOptionDialog(dialog,
					Messages.tr("loaderfx.editor.save.changes", loader.name()),
					Messages.tr("loaderfx.title"),
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new Object[]{Messages.tr("loaderfx.editor.save"),
							Messages.tr("loaderfx.editor.discard"), Messages.tr("common.cancel")},
					Messages.tr("loaderfx.editor.save"));
			if (choice == JOptionPane.YES_OPTION) {
				save();
				if (dirty()) {
					return; // the save failed; stay open
				}
			} else if (choice != JOptionPane.NO_OPTION) {
				return;
			}
		}
		settle.stop();
		preview.stop();
		if (listening) {
			LoaderMusic.shared().fadeOut();
		}
		OPEN.remove(key(loader));
		dialog.dispose();
	}

	// MARK: title, row, buttons

	private void retitle() {
		final String origin = switch (loader.origin()) {
			case BUILT_IN -> Messages.tr("loaderfx.editor.origin.builtin");
			case USER -> Messages.tr("loaderfx.editor.origin.user");
			case DRAFT -> Messages.tr("loaderfx.editor.origin.draft");
		};
		dialog.setTitle((dirty() ? "● " : "")
				+ Messages.tr("loaderfx.editor.title", loader.name(), origin));
		install.setVisible(loader.origin() == Loader.Origin.DRAFT);
	}

	private JComponent events() {
		final JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		final JLabel label = new JLabel(Messages.tr("loaderfx.editor.act"));
		label.setForeground(muted());
		row.add(label);
		final String[][] acts = {
				{Messages.tr("loaderfx.editor.act.turn.start"), "turnStart"},
				{Messages.tr("loaderfx.editor.act.tool.call"), "toolCall"},
				{Messages.tr("loaderfx.editor.act.file.edit"), "fileEdit"},
				{Messages.tr("loaderfx.editor.act.tool.error"), "toolError"},
				{Messages.tr("loaderfx.editor.act.needs.you"), "needsYou"},
				{Messages.tr("loaderfx.editor.act.turn.end"), "turnEnd"}};
		for (final String[] act : acts) {
			final JButton button = new JButton(act[0]);
			button.putClientProperty("JButton.buttonType", "toolBarButton");
			button.addActionListener(e -> preview.event(act[1]));
			row.add(button);
		}
		row.add(Box.createHorizontalGlue());
		final JButton restart = new JButton(Messages.tr("loaderfx.editor.restart"));
		restart.putClientProperty("JButton.buttonType", "toolBarButton");
		restart.addActionListener(e -> run());
		row.add(restart);
		row.add(Box.createHorizontalStrut(8));
		row.add(speed);
		return row;
	}

	private JComponent buttons() {
		final JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		final JButton guide = new JButton(Messages.tr("loaderfx.editor.api"));
		guide.addActionListener(e -> showGuide());
		final JButton music = new JButton(Messages.tr("loaderfx.editor.music"));
		music.setToolTipText(Messages.tr("loaderfx.editor.music.tip"));
		music.addActionListener(e -> musicMenu(music));
		final JButton save = new JButton(Messages.tr("loaderfx.editor.save"));
		save.setToolTipText("Ctrl+S");
		save.addActionListener(e -> save());
		install.addActionListener(e -> install());
		install.setToolTipText(Messages.tr("loaderfx.editor.install.tip"));
		final JButton close = new JButton(Messages.tr("common.close"));
		close.addActionListener(e -> close());
		row.add(guide);
		row.add(music);
		row.add(save);
		row.add(install);
		row.add(close);
		return row;
	}

	// MARK: music (bring-your-own, per loader)

	private void musicMenu(final JComponent anchor) {
		final JPopupMenu menu = new JPopupMenu();
		final java.util.List<String> tracks = loader.manifest().getMusic();
		if (tracks == null || tracks.isEmpty()) {
			final JMenuItem none = new JMenuItem(Messages.tr("loaderfx.editor.music.none"));
			none.setEnabled(false);
			menu.add(none);
		} else {
			for (final String name : tracks) {
				final String shown = RemoteMusic.isUrl(name)
						? name.substring(name.lastIndexOf('/') + 1) + "  (cdn.example)" : name;
				final JMenu track = new JMenu("♪ " + shown);
				final JMenuItem remove = new JMenuItem(Messages.tr("loaderfx.editor.music.remove"));
				remove.addActionListener(e -> removeTrack(name));
				track.add(remove);
				menu.add(track);
			}
		}
		menu.addSeparator();
		final JMenuItem add = new JMenuItem(Messages.tr("loaderfx.editor.music.add"));
		add.addActionListener(e -> addTrack());
		menu.add(add);
		final JCheckBoxMenuItem listen = new JCheckBoxMenuItem(
				Messages.tr("loaderfx.editor.music.listen"), listening);
		listen.addActionListener(e -> listen(listen.isSelected()));
		menu.add(listen);
		menu.show(anchor, 0, anchor.getHeight());
	}

	/** Preview plays the loader's own tracks — hear exactly what ships. */
	private void listen(final boolean on) {
		listening = on;
		if (on) {
			LoaderMusic.shared().fadeIn(LoaderMusic.of(loader));
		} else {
			LoaderMusic.shared().fadeOut();
		}
	}

	/** Copies a chosen audio file into the loader's folder and lists it in the manifest. */
	private void addTrack() {
		if (loader.origin() == Loader.Origin.BUILT_IN) {
			JOptionPane.showMessageDialog(dialog, Messages.tr("loaderfx.editor.music.builtin"),
					Messages.tr("loaderfx.title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(Messages.tr("loaderfx.editor.music.add.title", loader.name()));
		chooser.setFileFilter(new FileNameExtensionFilter(
				Messages.tr("loaderfx.editor.music.filter"),
				Track.EXTENSIONS.toArray(String[]::new)));
		if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final Path file = chooser.getSelectedFile().toPath();
		final String name = file.getFileName().toString();
		try {
			if (Files.size(file) > 10 * 1024 * 1024L) {
				throw new IOException(Messages.tr("loaderfx.editor.music.too.big", "10"));
			}
			// Decode a sample first, so a file that can't be read fails here,
			// with words, instead of later.
			final byte[] bytes = Files.readAllBytes(file);
			try (Track track = Track.open(name, bytes)) {
				for (int i = 0; i < 8 && track.next() != null; i++) {
					// decode a few frames
				}
			}
			final Path target = loader.folder().resolve(name);
			if (Files.exists(target) && JOptionPane.showConfirmDialog(dialog,
					Messages.tr("loaderfx.editor.music.replace", name),
					Messages.tr("loaderfx.title"), JOptionPane.YES_NO_OPTION)
					!= JOptionPane.YES_OPTION) {
				return;
			}
			Files.write(target, bytes);
			final LoaderManifest m = loader.manifest();
			final java.util.ArrayList<String> list = new java.util.ArrayList<>(
					m.getMusic() == null ? java.util.List.of() : m.getMusic());
			if (!list.contains(name)) {
				list.add(name);
			}
			m.setMusic(list);
			writeManifest(m);
		} catch (final IOException | RuntimeException e) {
			JOptionPane.showMessageDialog(dialog,
					Messages.tr("loaderfx.editor.music.add.failed", name, e.getMessage()),
					Messages.tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void removeTrack(final String name) {
		if (loader.origin() == Loader.Origin.BUILT_IN) {
			JOptionPane.showMessageDialog(dialog, Messages.tr("loaderfx.editor.music.builtin"),
					Messages.tr("loaderfx.title"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			final LoaderManifest m = loader.manifest();
			final java.util.ArrayList<String> list = new java.util.ArrayList<>(m.getMusic());
			list.remove(name);
			m.setMusic(list.isEmpty() ? null : list);
			writeManifest(m);
			if (!RemoteMusic.isUrl(name)) {
				Files.deleteIfExists(loader.folder().resolve(name));
			}
		} catch (final IOException e) {
			JOptionPane.showMessageDialog(dialog,
					Messages.tr("loaderfx.editor.music.remove.failed", e.getMessage()),
					Messages.tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Re-reads the loader through the library so the editor's copy is the truth. */
	private void writeManifest(final LoaderManifest manifest) throws IOException {
		Json.write(loader.folder().resolve("loader.json"), manifest);
		final Loader.Origin origin = loader.origin();
		final String id = loader.id();
		loader = (origin == Loader.Origin.DRAFT
				? library.draft(id) : library.find(id)).orElse(loader);
		if (listening) {
			LoaderMusic.shared().fadeIn(LoaderMusic.of(loader));
		}
	}

	/** Shows the bundled API guide in the markdown viewer. */
	private void showGuide() {
		String text;
		try (InputStream in = LoaderEditor.class.getResourceAsStream("guide.md")) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (final IOException | NullPointerException e) {
			text = Messages.tr("loaderfx.editor.guide.unreadable");
		}
		MarkdownViewer.showText(dialog.getContentPane(),
				Messages.tr("loaderfx.editor.guide.title"), text);
	}

	// MARK: helpers

	private static void key(final JComponent root, final String name, final Runnable action,
	                        final KeyStroke... strokes) {
		for (final KeyStroke stroke : strokes) {
			root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, name);
		}
		root.getActionMap().put(name, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				action.run();
			}
		});
	}

	private static void theme(final RSyntaxTextArea area) {
		final Color background = UIManager.getColor("Panel.background");
		final boolean dark = background != null
				&& (background.getRed() * 299 + background.getGreen() * 587
				+ background.getBlue() * 114) / 1000 < 128;
		final String theme = dark ? "dark.xml" : "default.xml";
		try (InputStream in = RSyntaxTextArea.class
				.getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/" + theme)) {
			if (in != null) {
				Theme.load(in).apply(area);
			}
		} catch (final IOException e) {
			log.debug("Could not load the {} highlighting theme: {}", theme, e.toString());
		}
	}

	private static Color muted() {
		final Color color = UIManager.getColor("Label.disabledForeground");
		return color != null ? color : Color.GRAY;
	}

	// MARK: preview

	/**
	 * The live preview: the scene drawn at its logical size and blown up by
	 * {@link #ZOOM}. Owns its own frame timer so the editor animates on its own.
	 */
	private final class Preview extends JComponent {

		private static final long serialVersionUID = 1L;

		/** What the event buttons drive — also what the timer ticks. */
		private ScriptScene scene;
		/** Last scene that survived its 30-frame grace — the fallback when an edit
		 *  breaks the live one mid-run. */
		private ScriptScene good;
		/** Whether the preview fell back to the last good scene. */
		private boolean fallen;
		private int ran;
		private final javax.swing.Timer frames = new javax.swing.Timer(FRAME_MS, e -> tick());
		private long spent;
		private int counted;
		/** Log lines shown so far; the log panel is only refreshed when this changes. */
		private int logged;

		Preview() {
			final Dimension size = new Dimension(
					220 * ZOOM, 36 * ZOOM);
			setPreferredSize(size);
			setMinimumSize(size);
			setFocusable(true);
			setToolTipText(Messages.tr("loaderfx.editor.preview.tip"));
			final MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(final MouseEvent e) {
					requestFocusInWindow();
					forward(e, true);
				}

				@Override
				public void mouseReleased(final MouseEvent e) {
					forward(e, false);
				}

				@Override
				public void mouseMoved(final MouseEvent e) {
					forward(e, false);
				}

				@Override
				public void mouseDragged(final MouseEvent e) {
					forward(e, true);
				}

				@Override
				public void mouseExited(final MouseEvent e) {
					if (scene != null) {
						scene.mouse(-1, -1, false, false);
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			// keys go to the scene
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(final KeyEvent e) {
					key(e, true);
				}

				@Override
				public void keyReleased(final KeyEvent e) {
					key(e, false);
				}
			});
		}

		void use(final ScriptScene next) {
			scene = next;
			fallen = false;
			ran = 0;
			// the logical canvas, at true size (220 × 36)
			scene.setSize(220, 36);
			spent = 0;
			counted = 0;
			logged = 0;
			logs.setText("");
			repaint();
		}

		void start() {
			frames.start();
		}

		void stop() {
			frames.stop();
		}

		/** Fires one agent act at the scene. */
		void event(final String type) {
			if (scene != null) {
				scene.agentEvent(type, type.equals("fileEdit") ? "Edit"
						: type.equals("toolCall") ? "Bash" : null);
			}
		}

		private void tick() {
			if (scene == null || !isShowing()) {
				return;
			}
			final long t0 = System.nanoTime();
			scene.advance();
			// paint now, so the preview animates at the timer's pace
			paintImmediately(0, 0, getWidth(), getHeight());
			spent += System.nanoTime() - t0;
			if (++counted == 30) {
				speed.setText(Messages.tr("loaderfx.editor.speed",
						String.format("%.1f", spent / 1e6 / counted)));
				speed.setForeground(spent / 1e6 / counted > 8
						? new Color(224, 108, 108) : muted());
				spent = 0;
				counted = 0;
			}
			// show new log lines
			final java.util.List<String> lines = scene.logs();
			if (lines.size() != logged) {
				logs.setText(String.join("\n", lines));
				logged = lines.size();
			}
			if (scene.failure() != null) {
				if (!status.getText().startsWith("⚠")) {
					problem(scene.failure());
				}
				// a script that throws mid-run falls back to the last scene
				// that survived its grace period
				if (good != null && good != scene && good.failure() == null) {
					scene = good;
					fallen = true;
				}
			} else if (++ran == 30) {
				good = scene;
			}
		}

		private void forward(final MouseEvent event, final boolean down) {
			if (scene != null) {
				// convert to the scene's logical coordinates
				scene.mouse(event.getX() / (double) ZOOM, event.getY() / (double) ZOOM, down, true);
			}
		}

		private void key(final KeyEvent event, final boolean down) {
			final String name = LoaderStrip.keyName(event);
			if (name != null && scene != null) {
				scene.key(name, down);
				event.consume();
			}
		}

		@Override
		protected void paintComponent(final Graphics graphics) {
			final Graphics2D g = (Graphics2D) graphics.create();
			try {
				g.setColor(StripScene.night());
				g.fillRect(0, 0, getWidth(), getHeight());
				if (scene != null) {
					final Graphics2D scaled = (Graphics2D) g.create();
					scaled.scale(ZOOM, ZOOM);
					scene.paint(scaled);
					scaled.dispose();
				}
				if (fallen) {
					// banner over the fallback scene: the new code stopped
					g.setColor(new Color(0, 0, 0, 150));
					g.fillRect(0, getHeight() - 18, getWidth(), 18);
					g.setColor(new Color(224, 108, 108));
					g.setFont(getFont().deriveFont(11f));
					g.drawString("⚠ " + Messages.tr("loaderfx.editor.new.code.stopped"),
							8, getHeight() - 5);
				}
			} finally {
				g.dispose();
			}
			if (isFocusOwner()) {
				graphics.setColor(StripScene.accent());
				graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}
	}
}
