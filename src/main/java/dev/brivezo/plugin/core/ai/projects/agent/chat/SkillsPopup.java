/*
 * Builds and runs a modal Swing chooser over a skill catalog listing. show wires a filter field, a
 * JList drawn by SkillCell, a path label and action buttons, then blocks in setVisible until the
 * dialog is disposed. Each edit of the filter reruns one shared refilter closure, which rebuilds
 * the list model from the full listing and picks a selection. Selection listeners then update the
 * path label and enable or disable the buttons. Choosing or opening a skill disposes the dialog
 * before the entry goes to the caller, and asText gives a plain-text form of the same listing.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.connector.SkillCatalog;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.Reveal;
import dev.brivezo.plugin.core.ai.projects.ui.TextContextMenu;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Skills chooser: a popup listing the skills of a catalog listing with their scope
 * and description, a live filter and a path display.
 *
 * <p>Down/Up in the filter move the highlight while the filter keeps its caret,
 * Enter (or a double-click) chooses the highlighted skill, and focus starts in the
 * filter, which is pre-filled with the given filter text.
 */
final class SkillsPopup {

	/**
	 * Only static members are used, so no instance is ever made.
	 */
	private SkillsPopup() {}

	/**
	 * Shows the modal skills chooser over {@code parent}; when a skill is chosen the
	 * dialog closes and {@code onUse} receives it, when a file can't be opened
	 * {@code onError} receives a short message.
	 */
	static void show(Component parent, String agent, SkillCatalog.Listing listing, String initialFilter,
			Consumer<SkillCatalog.Entry> onUse, Consumer<String> onError) {
		// The full, unfiltered entries; refilter always filters from these, so both narrowing and
		// widening the filter work against the original list.
		List<SkillCatalog.Entry> all = listing.getSkills();
		// Tracking the viewport width keeps the list as wide as the scroll pane, so SkillCell
		// reads a real width from list.getWidth and wraps descriptions instead of scrolling
		// sideways.
		JList<SkillCatalog.Entry> table = new JList<>() {
			private static final long serialVersionUID = 1L;
			@Override public boolean getScrollableTracksViewportWidth() { return true; }
		};
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setVisibleRowCount(10);
		table.setCellRenderer(renderer());

		// With no parent the dialog gets no owner window.
		Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		JDialog dialog = new JDialog(owner, Messages.tr("chat.skills.title", agent), Dialog.ModalityType.APPLICATION_MODAL);

		JLabel path = new JLabel(" ");
		path.putClientProperty("FlatLaf.styleClass", "small");

		// The document listener is added only later, so this initial text triggers no refilter;
		// the explicit refilter.run() before showing applies it.
		JTextField filter = new JTextField(initialFilter);
		filter.putClientProperty("JTextField.placeholderText", Messages.tr("chat.skills.filter"));
		TextContextMenu.install(filter);
		Runnable refilter = () -> {
			// Stripped and lower-cased with Locale.ROOT so matching ignores case and spacing in a
			// locale-independent way, e.g. " Git " becomes "git".
			String needle = filter.getText().strip().toLowerCase(Locale.ROOT);
			// Read before setModel, because replacing the model clears the list's selection.
			SkillCatalog.Entry keepSelection = table.getSelectedValue();
			javax.swing.DefaultListModel<SkillCatalog.Entry> model = new javax.swing.DefaultListModel<>();
			model.addAll(all.stream().filter(skill -> matches(skill, needle)).toList());
			table.setModel(model);
			// Retype-driven rebuild: keep the highlight on the same skill when it survived.
			if (keepSelection != null && model.contains(keepSelection)) {
				table.setSelectedValue(keepSelection, true);
			} else if (!model.isEmpty()) {
				// Otherwise the first match is highlighted so Enter always has a target; an empty
				// model leaves nothing selected.
				table.setSelectedIndex(0);
			}
		};
		// Every kind of document change rebuilds the whole model.
		filter.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent event) { refilter.run(); }
			public void removeUpdate(DocumentEvent event) { refilter.run(); }
			public void changedUpdate(DocumentEvent event) { refilter.run(); }
		});

		table.addListSelectionListener(event -> {
			SkillCatalog.Entry selected = table.getSelectedValue();
			// A single space rather than an empty string keeps the label's height when nothing is
			// selected.
			path.setText(selected == null ? " " : selected.getFile().toString());
		});

		JButton use = new JButton(Messages.tr("chat.skills.use"));
		JButton open = new JButton(Messages.tr("chat.skills.open"));
		JButton reveal = new JButton(Messages.tr("chat.skills.reveal"));
		JButton close = new JButton(Messages.tr("chat.close"));
		Runnable choose = () -> {
			SkillCatalog.Entry selected = table.getSelectedValue();
			if (selected != null) {
				// The dialog is disposed before the caller acts on the choice.
				dialog.dispose();
				onUse.accept(selected);
			}
		};
		use.addActionListener(event -> choose.run());
		open.addActionListener(event -> {
			SkillCatalog.Entry selected = table.getSelectedValue();
			if (selected != null) {
				dialog.dispose();
				// edit returns null on success or a short reason, which is reported together with
				// the file path.
				String denial = edit(parent, selected.getFile());
				if (denial != null) {
					onError.accept(Messages.tr("chat.skills.open.failed", selected.getFile(), denial));
				}
			}
		});
		reveal.addActionListener(event -> {
			SkillCatalog.Entry selected = table.getSelectedValue();
			if (selected != null) {
				// Unlike use and open, reveal leaves the dialog open.
				Reveal.show(selected.getFile());
			}
		});
		close.addActionListener(event -> dialog.dispose());
		// The three selection-dependent buttons are enabled only while a skill is highlighted.
		table.addListSelectionListener(event -> {
			boolean any = table.getSelectedValue() != null;
			use.setEnabled(any);
			open.setEnabled(any);
			reveal.setEnabled(any);
		});
		table.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent event) {
				// The first click of a double-click already selects the row, so choose acts on the
				// clicked skill.
				if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
					choose.run();
				}
			}
		});
		// Bound WHEN_FOCUSED on the filter, so the arrows move the list highlight while focus and
		// caret stay in the text field.
		bind(filter, KeyEvent.VK_DOWN, "brivezo.skills.down", () -> move(table, 1));
		bind(filter, KeyEvent.VK_UP, "brivezo.skills.up", () -> move(table, -1));
		// Enter chooses via the dialog's default button, Escape closes through Dialogs.closeOnEscape.

		JPanel top = new JPanel(new BorderLayout(0, 4));
		top.add(filter, BorderLayout.CENTER);

		JScrollPane scroll = new JScrollPane(table);
		// Starting size only; pack uses it to size the dialog.
		scroll.setPreferredSize(new Dimension(620, 340));

		// Descriptions wrap across lines (see SkillCell), so the row height follows the
		// viewport's current width: auto-fit again whenever that width changes.
		scroll.getViewport().addComponentListener(new ComponentAdapter() {
			@Override public void componentResized(ComponentEvent event) {
				// Setting -1 alone would be no change when the height is already -1, so passing
				// through 1 forces JList to drop its cached row heights and ask the renderer again
				// at the new width.
				table.setFixedCellHeight(1);
				table.setFixedCellHeight(-1);
			}
		});

		JPanel footer = new JPanel(new BorderLayout(0, 4));
		footer.add(path, BorderLayout.NORTH);
		JLabel summary = new JLabel(summary(listing));
		// The tooltip lists the searched folders.
		summary.setToolTipText(searchedTip(listing));
		// Muted colour for the secondary summary text.
		summary.setForeground(javax.swing.UIManager.getColor("Label.disabledForeground"));
		footer.add(summary, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		buttons.add(use);
		buttons.add(open);
		buttons.add(reveal);
		buttons.add(close);
		footer.add(buttons, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(top, BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		content.add(footer, BorderLayout.SOUTH);

		// Fills the list before the first show.
		refilter.run(); // initial fill honours any filter text already given
		// If nothing was ever selected, an empty result fires no selection event, so the buttons
		// are disabled here instead.
		if (table.getModel().getSize() == 0) {
			use.setEnabled(false);
			open.setEnabled(false);
			reveal.setEnabled(false);
		}
		dialog.setContentPane(content);
		// Enter in the filter fires the default button, which runs choose.
		dialog.getRootPane().setDefaultButton(use);
		Dialogs.closeOnEscape(dialog, dialog::dispose);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.pack();
		// owner is a Window whenever it is non-null; otherwise centring falls back to parent.
		dialog.setLocationRelativeTo(owner instanceof Window ? owner : parent); // centre on the owner window
		// Deferred so the request runs once the modal dialog is showing.
		SwingUtilities.invokeLater(filter::requestFocusInWindow);
		// Modal, so this call returns only after the dialog is disposed.
		dialog.setVisible(true);
	}

	/**
	 * Opens a skill file in the built-in editor when it can edit it, else through
	 * {@code Attachments.open}; returns an error message, or null on success.
	 */
	private static String edit(Component parent, Path file) {
		try {
			// A LinkageError here means the editor classes could not be loaded, and the code falls
			// through to Attachments.open.
			if (FileEditor.canEdit(file)) {
				return FileEditor.open(parent, file, 0, null);
			}
		} catch (LinkageError ignored) {
			// editor unavailable - fall back to Attachments.open
		}
		return Attachments.open(file);
	}

	/** Plain-text rendition of the listing. */
	static String asText(SkillCatalog.Listing listing) {
		// Each skill becomes one line "name  (scope)  -  description", e.g. lint, USER, "Runs
		// checks" gives "lint  (user)  -  Runs checks"; a blank description drops the dash part.
		StringBuilder text = new StringBuilder(Messages.tr("chat.skills.heading"));
		for (SkillCatalog.Entry skill : listing.getSkills()) {
			text.append("\n").append(skill.getName()).append("  (").append(skill.getScope().toLowerCase(Locale.ROOT)).append(")");
			if (!skill.getDescription().isBlank()) {
				text.append("  -  ").append(skill.getDescription());
			}
		}
		// An empty listing adds the none-found line; searched folders follow, joined by ", ", and
		// any problem text comes last.
		if (listing.getSkills().isEmpty()) {
			text.append("\n").append(Messages.tr("chat.skills.none.found"));
		}
		if (!listing.getSearched().isEmpty()) {
			text.append("\n").append(Messages.tr("chat.skills.looked.in",
					listing.getSearched().stream().map(Object::toString).collect(Collectors.joining(", "))));
		}
		if (listing.getProblem() != null) {
			text.append("\n").append(listing.getProblem());
		}
		return text.toString();
	}

	private static String summary(SkillCatalog.Listing listing) {
		int count = listing.getSkills().size();
		// The count picks one of three messages; the folder count message is appended directly,
		// and a problem follows after ". ".
		String found = count == 0 ? Messages.tr("chat.skills.count.none")
				: count == 1 ? Messages.tr("chat.skills.count.one")
				: Messages.tr("chat.skills.count.many", String.valueOf(count));
		String folders = listing.getSearched().isEmpty() ? "" : Messages.tr("chat.skills.folders", String.valueOf(listing.getSearched().size()));
		String text = found + folders;
		return listing.getProblem() == null ? text : text + ". " + listing.getProblem();
	}

	private static String searchedTip(SkillCatalog.Listing listing) {
		if (listing.getSearched().isEmpty()) {
			// Null means the label shows no tooltip when no folders were searched.
			return null;
		}
		// One escaped folder per line.
		return "<html>" + listing.getSearched().stream().map(folder -> escape(folder.toString()))
				.collect(Collectors.joining("<br>")) + "</html>";
	}

	private static boolean matches(SkillCatalog.Entry skill, String needle) {
		// An empty needle matches everything; otherwise a substring of the lower-cased name,
		// description or scope counts. The full description is searched, so a match can lie past
		// the 240-character cut shown in the row.
		return needle.isEmpty()
				|| skill.getName().toLowerCase(Locale.ROOT).contains(needle)
				|| skill.getDescription().toLowerCase(Locale.ROOT).contains(needle)
				|| skill.getScope().toLowerCase(Locale.ROOT).contains(needle);
	}

	/**
	 * Moves the choice by {@code steps} rows, wrapping around both list ends, and keeps
	 * the new choice visible. Used by the filter's Down/Up bindings.
	 */
	private static void move(JList<?> table, int steps) {
		int size = table.getModel().getSize();
		if (size == 0) {
			return;
		}
		// floorMod wraps both ends: with size 5, Down from 4 gives 0 and Up from 0 gives 4; with
		// no selection (-1), Down gives 0 and Up gives floorMod(-2, 5) = 3.
		int next = Math.floorMod(table.getSelectedIndex() + steps, size);
		table.setSelectedIndex(next);
		table.ensureIndexIsVisible(next);
	}

	private static void bind(JComponent component, int keyCode, String id, Runnable action) {
		// Only while the component itself has focus, so these keys don't affect other components.
		component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(keyCode, 0), id);
		component.getActionMap().put(id, new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override public void actionPerformed(ActionEvent event) { action.run(); }
		});
	}

	private static ListCellRenderer<SkillCatalog.Entry> renderer() {
		// A single SkillCell is reused to paint every row.
		return new SkillCell();
	}

	/**
	 * One row of the skills list: the name in a bold accent line next to its scope, and
	 * the description wrapped under it as a text area, so a long description occupies
	 * several lines. Cell height follows the wrapped text via
	 * {@link #getPreferredSize()}; the row's width (hence the wrap width) is taken from
	 * the list, falling back to a fixed default before the first layout.
	 */
	private static final class SkillCell extends JPanel implements ListCellRenderer<SkillCatalog.Entry> {
		private static final long serialVersionUID = 1L;
		private final JLabel name = new JLabel();
		private final JLabel scope = new JLabel();
		private final JTextArea description = new JTextArea();
		/**
		 * Wrap width for getPreferredSize; 600 until the list has been laid out, then refreshed on
		 * every render call.
		 */
		private int width = 600;

		SkillCell() {
			super(new BorderLayout(0, 1));
			setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
			JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			head.setOpaque(false);
			head.add(name);
			head.add(Box.createHorizontalStrut(8));
			head.add(scope);
			add(head, BorderLayout.NORTH);
			description.setLineWrap(true);
			description.setWrapStyleWord(true);
			description.setEditable(false);
			description.setOpaque(false);
			description.setBorder(null);
			add(description, BorderLayout.CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends SkillCatalog.Entry> list, SkillCatalog.Entry skill,
				int index, boolean selected, boolean focus) {
			// All styling is reapplied on each call because the one component is reused for rows
			// with different selection states.
			java.awt.Font base = list.getFont();
			Color fore = selected ? list.getSelectionForeground() : list.getForeground();
			setBackground(selected ? list.getSelectionBackground() : list.getBackground());
			setOpaque(true);
			// The name is bold, 3 points larger than the list font, and in the accent colour
			// unless the row is selected.
			name.setFont(base.deriveFont(java.awt.Font.BOLD, base.getSize2D() + 3f));
			name.setForeground(selected ? fore : color("Component.accentColor", fore));
			scope.setFont(base.deriveFont(java.awt.Font.ITALIC));
			description.setFont(base);
			Color quiet = selected ? fore : color("Label.disabledForeground", fore);
			scope.setForeground(quiet);
			description.setForeground(quiet);
			name.setText(skill == null ? "" : skill.getName());
			scope.setText(skill == null ? "" : skill.getScope().toLowerCase(java.util.Locale.ROOT));
			String text = skill == null ? "" : shortened(skill.getDescription().strip());
			description.setText(text);
			// Hiding an empty description makes getPreferredSize add no body height for it.
			description.setVisible(!text.isEmpty());
			width = list.getWidth() > 0 ? list.getWidth() : 600;
			return this;
		}

		/** Wrap width = row width minus borders; preferred height = padding + name + wrapped description. */
		@Override
		public Dimension getPreferredSize() {
			Insets margin = getInsets();
			// The wrap width is kept to at least 100; e.g. width 600 with left and right insets of
			// 4 gives 592.
			int inner = Math.max(100, width - margin.left - margin.right);
			int nameHeight = name.getPreferredSize().height;
			int bodyHeight = 0;
			if (description.isVisible()) {
				// Giving the wrapping text area a width makes its preferred height count the
				// wrapped lines at that width.
				description.setSize(inner, Short.MAX_VALUE); // width set => preferred height already wraps
				// The extra 1 matches the BorderLayout vertical gap between the head and the
				// description; e.g. insets 3 and 3, a 20-pixel name and a 32-pixel body give 3 +
				// 20 + 33 + 3 = 59.
				bodyHeight = description.getPreferredSize().height + 1;
			}
			return new Dimension(width, margin.top + nameHeight + bodyHeight + margin.bottom);
		}
	}

	private static Color color(String key, Color fallback) {
		// Falls back when the look and feel defines no colour for the key.
		Color color = UIManager.getColor(key);
		return color == null ? fallback : color;
	}

	/** Caps a description at 240 characters, ending a cut one with an ellipsis. */
	private static String shortened(String description) {
		// 239 characters plus the ellipsis gives exactly 240; e.g. a 300-character description
		// keeps its first 239.
		return description.length() <= 240 ? description : description.substring(0, 239) + "…";
	}

	private static String escape(String text) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; null yields "".
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
