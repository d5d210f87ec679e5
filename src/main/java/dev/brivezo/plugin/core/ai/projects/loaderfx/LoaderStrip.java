package dev.brivezo.plugin.core.ai.projects.loaderfx;

import static dev.brivezo.plugin.core.ai.projects.Messages.tr;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import lombok.extern.slf4j.Slf4j;

/**
 * The 220×36 strip that shows a loader animation.
 *
 * <ol>
 *   <li>It picks which {@link Loader} to show in {@link #look(boolean)}.</li>
 *   <li>It hosts whatever that loader's {@link StripScene} draws, and passes
 *       advance / pause / input through.</li>
 * </ol>
 *
 * <p>When a scene fails, the strip switches to {@link RunnerScene} and says
 * why in its tooltip and menu.</p>
 *
 * <p>The strip never discovers loaders itself: it reads the
 * {@link LoaderLibrary} and its settings.</p>
 */
@Slf4j
public final class LoaderStrip extends JComponent {

	private static final long serialVersionUID = 1L;

	/** How often the selection is looked at again. */
	private static final long LOOK_MS = 500;
	/** Idle time after a turn ended before a new turn may shuffle to another loader. */
	static final long SAME_RUN_MS = 30_000;

	/** Width of each click-to-step zone at either end. */
	private static final int ARROW = 10;

	private final transient LoaderLibrary library;

	/** Re-reads the settings on the EDT when the library changes. */
	private final transient Runnable libraryChanged = () -> SwingUtilities.invokeLater(this::reloadSettings);

	private transient Builder builder;
	/** Returns focus to the text field. See {@link #letGo()}. */
	private transient Runnable focusReturn;
	private String agentId;

	private StripScene scene;
	private transient Loader shown;
	private String shownKey; // the file key of what was last tried
	private String failedKey; // a failed key is not retried until something changes
	private String failure;
	private long lookedAt;

	private transient LoaderLibrary.Settings settings;

	/** System clock of the last finished turn. Far in the past, so the first turn may shuffle. */
	private long lastTurnEnded = Long.MIN_VALUE / 2;
	private boolean hovered;
	private boolean pressed;

	/** Keys the scene has seen go down and not up — released if we lose focus. */
	private final Set<String> held = new HashSet<>();

	public LoaderStrip(LoaderLibrary library) {
		this.library = library;
		setLayout(null);
		setOpaque(false);
		setFocusable(true);
		Dimension size = new Dimension(220, 36);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		settings = library.settings();
		listen();
		look(true);
	}

	/** Switch the agent session whose previewed draft, if any, is shown. */
	public void setAgent(String agentId) {
		this.agentId = agentId;
		look(true);
	}

	public void setBuilder(Builder builder) {
		this.builder = builder;
	}

	/**
	 * Where input goes back to when Escape is pressed. Without one, focus is
	 * transferred the usual way.
	 */
	public void setFocusReturn(Runnable focusReturn) {
		this.focusReturn = focusReturn;
	}

	/** The loader currently on screen, or {@code null} when it failed and the runner stands in. */
	public Loader shown() {
		return failure == null ? shown : null;
	}

	/** Why the loader above was replaced, or {@code null}. */
	public String failure() {
		return failure;
	}

	// --- events from the agent panel -----------------------------------------

	/**
	 * A turn is about to start.
	 *
	 * <p>If shuffle is on, no draft is being previewed, and nothing has run for
	 * at least {@link #SAME_RUN_MS}, another runnable loader is picked at
	 * random.</p>
	 */
	public void turnStarted() {
		reloadSettings(); // the settings may have been saved elsewhere
		long idle = System.currentTimeMillis() - lastTurnEnded;
		if (settings.isShuffle() && LoaderPreviews.of(agentId) == null && idle >= SAME_RUN_MS) {
			List<Loader> runnable = library.all().stream()
					.filter(loader -> loader.unrunnable() == null).toList();
			if (runnable.size() > 1) {
				Loader next;
				do {
					next = runnable.get(ThreadLocalRandom.current().nextInt(runnable.size()));
				} while (shown != null && next.id().equals(shown.id()));
				select(next);
			}
		}
		agentEvent("turnStart", null);
	}

	/** The turn finished; the shuffle idle period starts now. */
	public void turnEnded() {
		lastTurnEnded = System.currentTimeMillis();
		agentEvent("turnEnd", null);
	}

	/** One animation tick. */
	public void advance() {
		if (System.currentTimeMillis() - lookedAt > LOOK_MS) {
			look(false);
		}
		if (scene instanceof ScriptScene script && script.failure() != null && failure == null) {
			// The script failed while running.
			fallBack(script.failure());
		}
		scene.advance();
		repaint();
	}

	public void pause() {
		if (scene != null) {
			scene.pause();
		}
		if (scene instanceof ScriptScene script) {
			script.flush();
		}
	}

	/** Forward an agent event to whatever scene is running. The runner ignores every one. */
	public void agentEvent(String type, String detail) {
		if (scene instanceof ScriptScene script) {
			script.agentEvent(type, detail);
		}
	}

	// --- choosing ------------------------------------------------------------

	/** Re-read the settings and the selection. */
	private void reloadSettings() {
		settings = library.settings();
		look(true);
	}

	/**
	 * Work out which loader should show.
	 *
	 * @param force look the selection up again even if the running loader
	 *              still matches — used when the inputs changed, not by the
	 *              animation tick
	 */
	private void look(boolean force) {
		lookedAt = System.currentTimeMillis();

		String draftId = LoaderPreviews.of(agentId);
		Loader wanted = draftId == null ? null : library.draft(draftId).orElse(null);

		if (wanted == null) {
			String selected = settings.selectedOn(LocalDate.now());
			// Between forced looks, keep the loader already running if it is
			// still the selection.
			if (!force && shown != null && shown.origin() != Loader.Origin.DRAFT) {
				if (selected.equals(shown.id())) {
					wanted = shown;
				} else {
					wanted = library.find(selected).orElse(null);
				}
			} else {
				wanted = library.find(selected).orElse(null);
			}
		}

		if (wanted == null) {
			// Fall back to the built-in runner.
			wanted = library.find("runner").orElse(null);
		}
		if (wanted == null) {
			if (scene == null) {
				fallBack(tr("loaderfx.strip.none.installed"));
			}
			return;
		}

		String key = key(wanted);
		if (key.equals(shownKey) || key.equals(failedKey)) {
			return;
		}

		show(wanted);
	}

	private void show(Loader loader) {
		String key = key(loader);
		pause();
		shown = loader;
		shownKey = key;

		ScriptScene started = new ScriptScene(loader, library, ScriptScene.seed());
		if (started.failure() != null) {
			failedKey = key;
			fallBack(started.failure());
			return;
		}

		failedKey = null;
		failure = null;
		replace(started);

		setToolTipText(loader.origin() == Loader.Origin.DRAFT
				? tr("loaderfx.strip.tip.draft", loader.name())
				: tr("loaderfx.strip.tip", loader.name()));
	}

	private void fallBack(String why) {
		failure = why;
		failedKey = shownKey;
		replace(new RunnerScene());
		setToolTipText("<html>" + escape(why) + "<br>" + escape(tr("loaderfx.strip.fallback")) + "</html>");
	}

	private void replace(StripScene next) {
		if (scene != null) {
			remove(scene);
		}
		scene = next;
		scene.setBounds(0, 0, 220, 36);
		add(scene);
		revalidate();
		repaint();
	}

	private static String key(Loader loader) {
		return loader.origin() + ":" + loader.id() + ":" + loader.modified();
	}

	// --- input ---------------------------------------------------------------

	private void select(Loader loader) {
		settings.setSelected(loader.id());
		library.save(settings);
		show(loader);
	}

	private void step(int direction) {
		List<Loader> loaders = library.all().stream()
				.filter(loader -> loader.unrunnable() == null).toList();
		if (loaders.isEmpty()) {
			return;
		}
		int at = shown == null ? -1 : indexOf(loaders, shown.id());
		select(loaders.get(Math.floorMod(at + direction, loaders.size())));
	}

	private static int indexOf(List<Loader> loaders, String id) {
		for (int i = 0; i < loaders.size(); i++) {
			if (loaders.get(i).id().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private void listen() {
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent event) {
				hovered = true;
				forward(event, false);
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent event) {
				hovered = false;
				forward(event, false);
				repaint();
			}

			@Override
			public void mouseMoved(MouseEvent event) {
				forward(event, false);
			}

			@Override
			public void mouseDragged(MouseEvent event) {
				forward(event, true);
			}

			@Override
			public void mousePressed(MouseEvent event) {
				if (event.isPopupTrigger()) {
					menu(event);
					return;
				}
				if (!SwingUtilities.isLeftMouseButton(event)) {
					return;
				}
				if (event.getX() < ARROW) {
					step(-1);
					return;
				}
				if (event.getX() >= getWidth() - ARROW) {
					step(1);
					return;
				}
				requestFocusInWindow();
				pressed = true;
				forward(event, true);
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					menu(event);
					return;
				}
				pressed = false;
				forward(event, false);
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
					letGo();
					event.consume();
					return;
				}
				key(event, true);
			}

			@Override
			public void keyReleased(KeyEvent event) {
				key(event, false);
			}
		});

		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) { repaint(); }

			@Override
			public void focusLost(FocusEvent event) {
				// A key held when focus goes would stay down forever; release it.
				for (String name : held) {
					if (scene instanceof ScriptScene script) {
						script.key(name, false);
					}
				}
				held.clear();
				repaint();
			}
		});
	}

	private void forward(MouseEvent event, boolean down) {
		if (scene instanceof ScriptScene script) {
			script.mouse(event.getX(), event.getY(), down || pressed, hovered);
		}
	}

	private void key(KeyEvent event, boolean down) {
		String name = keyName(event);
		if (name == null) {
			return;
		}
		if (down) {
			held.add(name);
		} else {
			held.remove(name);
		}
		if (scene instanceof ScriptScene script) {
			script.key(name, down);
		}
		event.consume();
	}

	/** Return the keyboard to whatever owns it normally. */
	private void letGo() {
		if (focusReturn != null) {
			focusReturn.run();
		} else {
			transferFocus();
		}
	}

	/** Browser-style key names, or {@code null} for keys a loader does not see. */
	static String keyName(KeyEvent event) {
		return switch (event.getKeyCode()) {
			case KeyEvent.VK_SPACE -> "Space";
			case KeyEvent.VK_ENTER -> "Enter";
			case KeyEvent.VK_LEFT -> "ArrowLeft";
			case KeyEvent.VK_RIGHT -> "ArrowRight";
			case KeyEvent.VK_UP -> "ArrowUp";
			case KeyEvent.VK_DOWN -> "ArrowDown";
			case KeyEvent.VK_SHIFT -> "Shift";
			case KeyEvent.VK_CONTROL -> "Control";
			case KeyEvent.VK_TAB -> "Tab";
			case KeyEvent.VK_BACK_SPACE -> "Backspace";
			default -> {
				int code = event.getKeyCode();
				if (code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
					yield String.valueOf((char) ('a' + code - KeyEvent.VK_A));
				}
				if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
					yield String.valueOf((char) ('0' + code - KeyEvent.VK_0));
				}
				yield null;
			}
		};
	}

	// --- painting: the scene, then whatever does not belong to it -------------

	@Override
	public void paint(Graphics graphics) {
		super.paint(graphics);

		if (!hovered && !isFocusOwner()) {
			return;
		}
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color accent = StripScene.accent();

			if (hovered) {
				// Small arrows at both ends mark the step zones.
				g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 170));
				double middle = 18.0;
				Path2D.Double left = new Path2D.Double();
				left.moveTo(7, middle - 4);
				left.lineTo(3, middle);
				left.lineTo(7, middle + 4);
				left.closePath();
				g.fill(left);

				Path2D.Double right = new Path2D.Double();
				right.moveTo(getWidth() - 7, middle - 4);
				right.lineTo(getWidth() - 3, middle);
				right.lineTo(getWidth() - 7, middle + 4);
				right.closePath();
				g.fill(right);
			}
			if (isFocusOwner()) {
				g.setColor(accent);
				g.fillRect(ARROW, getHeight() - 1, getWidth() - 2 * ARROW, 1);
			}
		} finally {
			g.dispose();
		}
	}

	// --- the menu -------------------------------------------------------------

	private void menu(MouseEvent event) {
		JPopupMenu menu = new JPopupMenu();

		JMenuItem header = new JMenuItem(tr("loaderfx.title"));
		header.setEnabled(false);
		menu.add(header);
		if (failure != null) {
			JMenuItem problem = new JMenuItem("⚠ " + shorten(failure, 70));
			problem.setToolTipText(failure);
			problem.setEnabled(false);
			menu.add(problem);
		}

		ButtonGroup group = new ButtonGroup();
		List<Loader> builtIns = library.builtIns();
		List<Loader> installed = library.installed();
		for (List<Loader> list : List.of(builtIns, installed)) {
			if (list == installed && !installed.isEmpty()) {
				menu.addSeparator();
			}
			for (Loader loader : list) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(
						loader.unrunnable() != null
								? tr("loaderfx.strip.needs.newer", loader.name())
								: loader.name());
				item.setSelected(shown != null && shown.origin() != Loader.Origin.DRAFT
						&& shown.id().equals(loader.id()));
				item.setEnabled(loader.unrunnable() == null);
				if (loader.manifest().getDescription() != null) {
					item.setToolTipText(loader.manifest().getDescription());
				}
				item.addActionListener(e -> select(loader));
				group.add(item);
				menu.add(item);
			}
		}
		List<Loader> drafts = library.drafts();
		if (!drafts.isEmpty()) {
			JMenu draftsMenu = new JMenu(tr("loaderfx.strip.drafts"));
			for (Loader draft : drafts) {
				JMenu draftItem = new JMenu(draft.name());
				JMenuItem edit = new JMenuItem(tr("loaderfx.strip.edit.code"));
				edit.addActionListener(e -> LoaderEditor.open(this, library, draft, agentId));
				JMenuItem preview = new JMenuItem(tr("loaderfx.strip.show.here"));
				preview.addActionListener(e -> preview(draft));
				JMenuItem install = new JMenuItem(tr("loaderfx.install"));
				install.addActionListener(e -> installDraft(draft));
				JMenuItem delete = new JMenuItem(tr("loaderfx.strip.delete"));
				delete.addActionListener(e -> deleteLoader(draft));
				draftItem.add(edit);
				draftItem.add(preview);
				draftItem.add(install);
				draftItem.add(delete);
				draftsMenu.add(draftItem);
			}
			menu.add(draftsMenu);
		}
		if (shown != null && shown.origin() == Loader.Origin.DRAFT) {
			JMenuItem back = new JMenuItem(tr("loaderfx.strip.stop.draft"));
			back.addActionListener(e -> {
				LoaderPreviews.forget(agentId);
				look(true);
			});
			menu.add(back);
		}

		menu.addSeparator();
		JCheckBoxMenuItem shuffle = new JCheckBoxMenuItem(tr("loaderfx.strip.shuffle"), settings.isShuffle());
		shuffle.addActionListener(e -> {
			settings.setShuffle(shuffle.isSelected());
			library.save(settings);
		});
		menu.add(shuffle);

		menu.addSeparator();
		JMenuItem make = new JMenuItem("＋ " + tr("loaderfx.strip.make"));
		make.setEnabled(builder != null);
		make.setToolTipText(builder == null
				? tr("loaderfx.strip.make.unavailable")
				: tr("loaderfx.strip.make.tip"));
		make.addActionListener(e -> make(null));
		menu.add(make);

		// Make a draft by hand, starting from a blank one in the editor.
		JMenuItem blank = new JMenuItem(tr("loaderfx.strip.blank"));
		blank.setToolTipText(tr("loaderfx.strip.blank.tip"));
		blank.addActionListener(e -> blank());
		menu.add(blank);

		if (shown != null) {
			JMenuItem edit = new JMenuItem(tr("loaderfx.strip.edit.code.of", shorten(shown.name(), 30)));
			edit.addActionListener(e -> LoaderEditor.open(this, library, shown, agentId));
			menu.add(edit);
		}
		if (shown != null && failure == null) {
			JMenuItem better = new JMenuItem(tr("loaderfx.strip.ask.change", shorten(shown.name(), 30)));
			better.setEnabled(builder != null);
			better.addActionListener(e -> make(shown));
			menu.add(better);
		}

		menu.addSeparator();
		JMenuItem importItem = new JMenuItem(tr("loaderfx.strip.import"));
		importItem.addActionListener(e -> importLoader());
		menu.add(importItem);
		if (shown != null) {
			JMenuItem export = new JMenuItem(tr("loaderfx.strip.export", shorten(shown.name(), 30)));
			export.addActionListener(e -> exportLoader(shown));
			menu.add(export);
			if (shown.origin() == Loader.Origin.USER) {
				JMenuItem delete = new JMenuItem(tr("loaderfx.strip.delete.named", shorten(shown.name(), 30)));
				delete.addActionListener(e -> deleteLoader(shown));
				menu.add(delete);
			}
		}
		JMenuItem folder = new JMenuItem(tr("loaderfx.strip.open.folder"));
		folder.addActionListener(e -> openFolder());
		menu.add(folder);

		menu.show(this, event.getX(), event.getY());
	}

	private void make(Loader from) {
		String request = (String) JOptionPane.showInputDialog(this,
				from == null ? tr("loaderfx.strip.make.question")
						: tr("loaderfx.strip.change.question", from.name()),
				from == null ? tr("loaderfx.strip.make.title") : tr("loaderfx.strip.change.title"),
				JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (request == null || request.isBlank()) {
			return;
		}
		try {
			builder.build(request.strip(), from == null ? null : from.id());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, tr("loaderfx.strip.make.failed", e.getMessage()),
					tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Make a loader by hand: create a blank draft and open it in the editor. */
	private void blank() {
		String name = (String) JOptionPane.showInputDialog(this,
				tr("loaderfx.strip.blank.question"), tr("loaderfx.strip.blank.title"),
				JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (name == null || name.isBlank()) {
			return;
		}
		try {
			Loader draft = library.createDraft(name.strip(), null, System.getProperty("user.name"));
			LoaderEditor.open(this, library, draft, agentId);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, tr("loaderfx.strip.blank.failed", e.getMessage()),
					tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void preview(Loader draft) {
		if (agentId != null) {
			LoaderPreviews.working(agentId, draft.id());
			look(true);
		} else {
			// No agent to attach the preview to: show the draft here directly.
			show(draft);
		}
	}

	/**
	 * Check a draft, then install it and show it.
	 */
	private void installDraft(Loader draft) {
		LoaderCheck.Result check = runCheck(draft);
		if (check == null) {
			return;
		}
		if (!check.ok()) {
			JOptionPane.showMessageDialog(this,
					tr("loaderfx.strip.check.failed", draft.name(), check.error()),
					tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			Loader installed = library.install(draft.id());
			LoaderPreviews.finished(draft.id());
			select(installed);
		} catch (java.io.IOException e) {
			JOptionPane.showMessageDialog(this, tr("loaderfx.install.failed", e.getMessage()),
					tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private LoaderCheck.Result runCheck(Loader loader) {
		try {
			return LoaderCheck.run(loader, null);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, tr("loaderfx.strip.check.error", e.getMessage()),
					tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
			return null;
		}
	}

	private void importLoader() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(tr("loaderfx.strip.import.title"));
		chooser.setFileFilter(new FileNameExtensionFilter(
				tr("loaderfx.strip.import.filter", "*.loaderfx"),
				LoaderLibrary.EXTENSION.substring(1)));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		Path file = chooser.getSelectedFile().toPath();
		try {
			Loader imported;
			try {
				imported = library.importArchive(file, false);
			} catch (LoaderLibrary.Conflict conflict) {
				// Ask before overwriting, saying whether the incoming one is newer.
				LoaderManifest incoming = conflict.incoming();
				String question = conflict.newer()
						? tr("loaderfx.strip.import.update", incoming.getName(),
								conflict.existing().manifest().getVersion(), incoming.getVersion())
						: tr("loaderfx.strip.import.replace", incoming.getName(),
								conflict.existing().manifest().getVersion(), incoming.getVersion());
				if (JOptionPane.showConfirmDialog(this, question, tr("loaderfx.strip.import.title"),
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
				imported = library.importArchive(file, true);
			}
			select(imported);
			if (imported.unrunnable() != null) {
				// Imported something this host cannot run: say so now.
				JOptionPane.showMessageDialog(this,
						tr("loaderfx.strip.import.unrunnable", imported.name(), imported.unrunnable()),
						tr("loaderfx.title"), JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, tr("loaderfx.strip.import.failed", e.getMessage()),
					tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void exportLoader(Loader loader) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(tr("loaderfx.strip.export.title", loader.name()));
		chooser.setSelectedFile(new File(loader.id() + LoaderLibrary.EXTENSION));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		Path target = chooser.getSelectedFile().toPath();
		if (!target.getFileName().toString().endsWith(LoaderLibrary.EXTENSION)) {
			target = target.resolveSibling(target.getFileName() + LoaderLibrary.EXTENSION);
		}
		try {
			library.export(loader.id(), target);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, tr("loaderfx.strip.export.failed", e.getMessage()),
					tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void deleteLoader(Loader loader) {
		if (JOptionPane.showConfirmDialog(this,
				tr("loaderfx.strip.delete.question", loader.name()),
				tr("loaderfx.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			library.delete(loader);
			if (shown != null && shown.id().equals(loader.id())) {
				shownKey = null; // it is gone; pick again
				look(true);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, tr("loaderfx.strip.delete.failed", e.getMessage()),
					tr("loaderfx.title"), JOptionPane.WARNING_MESSAGE);
		}
	}

	private void openFolder() {
		try {
			Files.createDirectories(library.root());
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(library.root().toFile());
			}
		} catch (java.io.IOException | UnsupportedOperationException e) {
			// No file manager (a headless image, say) is not a failure.
			log.debug("Could not open {}: {}", library.root(), e.toString());
		}
	}

	private static String shorten(String text, int most) {
		return text.length() <= most ? text : text.substring(0, most - 1) + "…";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** How "make / change" builds — injected so the UI knows nothing of the provider. */
	public interface Builder {
		/**
		 * Build a loader from what the user typed, optionally based on the
		 * loader with the given id.
		 */
		void build(String request, String basedOn) throws Exception;
	}

	// --- lifecycle ------------------------------------------------------------

	@Override
	public void addNotify() {
		super.addNotify();
		library.onChange(libraryChanged);
	}

	@Override
	public void removeNotify() {
		library.removeListener(libraryChanged);
		pause();
		super.removeNotify();
	}
}
