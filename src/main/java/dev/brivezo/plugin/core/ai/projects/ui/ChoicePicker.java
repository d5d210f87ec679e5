/*
 * Shows a modal dialog that lists choices under a live text filter and returns the one the user
 * confirms, or empty when cancelled, headless or given no choices. pick builds a JList over a
 * ChoiceListModel, which narrows a fixed copy of the choices to those whose label, id or
 * description contains the filter text. A ChoiceRenderer draws each row as a bold label, an in-use
 * marker for currentId and an optional description. The dialog blocks inside setVisible(true), and
 * OK, Enter or a double-click on a row set a confirmed flag before hiding it. The dialog size is
 * read from user Preferences before it is shown and written back after it closes.
 */
package dev.brivezo.plugin.core.ai.projects.ui;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/** Modal searchable picker. */
public final class ChoicePicker {
	private static final int DEFAULT_WIDTH = 500;
	private static final int DEFAULT_HEIGHT = 380;
	/**
	 * These lower bounds serve as the dialog's minimum size and as the check that savedSize and
	 * saveSize apply to stored sizes.
	 */
	private static final int MIN_WIDTH = 360;
	private static final int MIN_HEIGHT = 260;
	/**
	 * These preference keys live under the user node for this class's package and are shared by
	 * savedSize and saveSize.
	 */
	private static final String WIDTH_KEY = "choicePicker.width";
	private static final String HEIGHT_KEY = "choicePicker.height";

	private ChoicePicker() {}

	public record Choice(String id, String label, String description) {}

	public static Optional<Choice> pick(Component parent, String title,
			String prompt, List<Choice> choices, String currentId) {
		// Both cases return before any component is built, so the caller gets no dialog and an
		// empty Optional.
		if (Dialogs.isHeadless() || choices.isEmpty()) return Optional.empty();

		var model = new ChoiceListModel(choices);
		var list = new JList<Choice>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The visible row count is clamped to 6..14: 3 choices give 6 rows and 20 choices give 14.
		list.setVisibleRowCount(Math.min(14, Math.max(6, choices.size())));
		list.setCellRenderer(renderer(currentId));
		int textHeight = list.getFontMetrics(list.getFont()).getHeight();
		boolean descriptions = choices.stream().anyMatch(choice -> choice.description() != null
				&& !choice.description().isBlank());
		list.setFixedCellWidth(460);
		// Rows are sized once from the list font: two text lines plus 12 pixels when any choice
		// has a non-blank description, otherwise one line plus 8. A 16-pixel font gives 44 or 24.
		list.setFixedCellHeight(descriptions ? textHeight * 2 + 12 : textHeight + 8);
		// Preselects the row whose id matches currentId, ignoring case, or else the first row.
		select(list, model, currentId);

		var filter = new JTextField();
		filter.putClientProperty("JTextField.placeholderText", Messages.tr("ui.choice.filter"));
		filter.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent event) { refilter(); }
			public void removeUpdate(javax.swing.event.DocumentEvent event) { refilter(); }
			public void changedUpdate(javax.swing.event.DocumentEvent event) { refilter(); }

			private void refilter() {
				// The text is lowered with Locale.ROOT, as contains lowers each field, so matching
				// ignores case whatever the default locale is.
				String wanted = filter.getText().strip().toLowerCase(Locale.ROOT);
				// The selection is read before the model changes, so the same choice can be
				// reselected if it survives the filter; otherwise the first visible row is
				// selected.
				Choice selected = list.getSelectedValue();
				model.filter(wanted);
				if (selected != null && model.contains(selected)) {
					list.setSelectedValue(selected, true);
				} else if (model.getSize() > 0) {
					list.setSelectedIndex(0);
				}
			}
		});

		var content = new JPanel(new BorderLayout(0, 6));
		content.add(new JLabel(prompt), BorderLayout.NORTH);
		var center = new JPanel(new BorderLayout(0, 4));
		center.add(filter, BorderLayout.NORTH);
		var scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(460, 260));
		// Keeps the cell width equal to the viewport width so rows span the visible area as the
		// dialog is resized; a zero width before layout is skipped.
		scroll.getViewport().addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent event) {
				int width = scroll.getViewport().getWidth();
				if (width > 0 && width != list.getFixedCellWidth()) {
					list.setFixedCellWidth(width);
				}
			}
		});
		center.add(scroll, BorderLayout.CENTER);
		content.add(center, BorderLayout.CENTER);
		TextContextMenu.install(filter);

		var parentWindow = owner(parent);
		var dialog = new JDialog(parentWindow, title, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		dialog.setResizable(true);
		// A one-element array lets the listener lambdas set the flag that pick reads after
		// setVisible returns.
		var confirmed = new boolean[1];
		var ok = new JButton(Messages.tr("common.ok"));
		var cancel = new JButton(Messages.tr("common.cancel"));
		// Hiding instead of disposing ends the blocking setVisible(true) call while the list stays
		// readable for the result.
		ok.addActionListener(event -> { confirmed[0] = true; dialog.setVisible(false); });
		cancel.addActionListener(event -> dialog.setVisible(false));
		var buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
		buttons.add(ok);
		buttons.add(cancel);
		var root = new JPanel(new BorderLayout(0, 10));
		root.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
		root.add(content, BorderLayout.CENTER);
		root.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(root);
		list.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override public void mouseClicked(java.awt.event.MouseEvent event) {
				if (event.getClickCount() == 2 && !event.isConsumed()) {
					// locationToIndex returns the nearest row even for a click below the last one,
					// so the click counts only when it lies inside that row's bounds.
					int row = list.locationToIndex(event.getPoint());
					Rectangle bounds = list.getCellBounds(row, row);
					if (bounds != null && bounds.contains(event.getPoint())) {
						confirmed[0] = true;
						dialog.setVisible(false);
					}
				}
			}
		});
		dialog.getRootPane().setDefaultButton(ok);
		// Escape hides the dialog without setting confirmed, so it acts as cancel.
		Dialogs.closeOnEscape(dialog, () -> dialog.setVisible(false));
		TextContextMenu.installTree(root);
		dialog.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		// The size is applied after the content is set and before centring, so
		// setLocationRelativeTo works from the final size.
		applySavedSize(dialog, parentWindow);
		dialog.setLocationRelativeTo(parentWindow);
		// Blocks here until the dialog is hidden by OK, Cancel, Escape, a double-click or the
		// window close button.
		dialog.setVisible(true);
		// The selection is read only when confirmed; if the filter left no rows, a confirmed
		// dialog can still yield empty.
		var selected = confirmed[0] ? list.getSelectedValue() : null;
		// The size is saved whether the user confirmed or cancelled, and before dispose.
		saveSize(dialog);
		dialog.dispose();
		return Optional.ofNullable(selected);
	}

	private static Window owner(Component parent) {
		return parent == null ? null : SwingUtilities.getWindowAncestor(parent);
	}

	private static void applySavedSize(JDialog dialog, Window owner) {
		Dimension saved = savedSize();
		if (saved != null) { dialog.setSize(saved); return; }
		// Without a valid stored size, the width is half the owner's width and the height 60% of
		// its height, but never below 500 by 380. A 1600x900 owner gives 800x540, and an 800x500
		// owner gives 500x380. Without a showing owner the defaults apply.
		int width = owner != null && owner.isShowing()
			? Math.max(DEFAULT_WIDTH, (int) (owner.getWidth() * .5))
			: DEFAULT_WIDTH;
		int height = owner != null && owner.isShowing()
			? Math.max(DEFAULT_HEIGHT, (int) (owner.getHeight() * .6))
			: DEFAULT_HEIGHT;
		dialog.setSize(Math.max(MIN_WIDTH, width), Math.max(MIN_HEIGHT, height));
	}

	/** Returns a saved size only after both dimensions pass validation. */
	private static Dimension savedSize() {
		try {
			Preferences preferences = Preferences.userNodeForPackage(ChoicePicker.class);
			int width = preferences.getInt(WIDTH_KEY, -1);
			int height = preferences.getInt(HEIGHT_KEY, -1);
			// A missing key reads as -1 and fails this check, as does any stored size below the
			// minimum.
			if (width < MIN_WIDTH || height < MIN_HEIGHT) return null;
			return new Dimension(width, height);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private static void saveSize(JDialog dialog) {
		int width = dialog.getWidth();
		int height = dialog.getHeight();
		// Sizes below the minimum are not stored, which is the same rule savedSize applies when
		// reading.
		if (width < MIN_WIDTH || height < MIN_HEIGHT) return;
		try {
			Preferences preferences = Preferences.userNodeForPackage(ChoicePicker.class);
			preferences.putInt(WIDTH_KEY, width);
			preferences.putInt(HEIGHT_KEY, height);
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * An empty filter keeps every choice. Otherwise a choice matches when its label, id or
	 * description contains the already-lowered text, and a null field never matches.
	 */
	private static boolean matches(Choice choice, String wanted) {
		if (wanted.isEmpty()) return true;
		return contains(choice.label(), wanted)
			|| contains(choice.id(), wanted)
			|| contains(choice.description(), wanted);
	}

	private static boolean contains(String value, String wanted) {
		return value != null && value.toLowerCase(Locale.ROOT).contains(wanted);
	}

	private static final class ChoiceListModel extends AbstractListModel<Choice> {
		private static final long serialVersionUID = 1L;

		private final List<Choice> choices;
		/**
		 * Holds the rows shown now: either the full copy itself or a new filtered list.
		 */
		private List<Choice> visible;

		private ChoiceListModel(List<Choice> choices) {
			// The list is copied once, and every filter pass starts from this copy, so both
			// narrowing and widening the filter work from all the choices.
			this.choices = List.copyOf(choices);
			visible = this.choices;
		}

		@Override public int getSize() { return visible.size(); }
		@Override public Choice getElementAt(int index) { return visible.get(index); }
		private Choice get(int index) { return visible.get(index); }
		private boolean contains(Choice choice) { return visible.contains(choice); }

		private void filter(String wanted) {
			int previousSize = visible.size();
			List<Choice> next = wanted.isEmpty()
				? choices
				: choices.stream().filter(choice -> ChoicePicker.matches(choice, wanted)).toList();
			// An unchanged result fires no events, so typing that leaves the matches the same does
			// not disturb the list.
			if (next.equals(visible)) return;
			visible = next;
			int nextSize = visible.size();
			// Events are derived from the sizes alone. Going from 10 rows to 4 fires changed 0..3
			// and removed 4..9, and going from 4 to 10 fires changed 0..3 and added 4..9.
			int retained = Math.min(previousSize, nextSize);
			if (retained > 0) {
				fireContentsChanged(this, 0, retained - 1);
			}
			if (nextSize > previousSize) {
				fireIntervalAdded(this, previousSize, nextSize - 1);
			} else if (previousSize > nextSize) {
				fireIntervalRemoved(this, nextSize, previousSize - 1);
			}
		}
	}

	private static void select(JList<Choice> list, ChoiceListModel model, String currentId) {
		for (int i = 0; i < model.getSize(); i++) {
			// equalsIgnoreCase returns false for a null currentId, so a null id selects the first
			// row.
			if (model.get(i).id().equalsIgnoreCase(currentId)) {
				list.setSelectedIndex(i);
				list.ensureIndexIsVisible(i);
				return;
			}
		}
		// Reached when no id matches; the model is non-empty because pick returns early on empty
		// choices.
		list.setSelectedIndex(0);
	}

	private static ListCellRenderer<Choice> renderer(String currentId) {
		return new ChoiceRenderer(currentId);
	}

	/** Reusable two-line renderer for choices. */
	private static final class ChoiceRenderer extends JPanel implements ListCellRenderer<Choice> {
		private static final long serialVersionUID = 1L;

		private final String currentId;
		private final JPanel heading = new JPanel(new BorderLayout(8, 0));
		private final JLabel name = new JLabel();
		/**
		 * This label is shown only on the choice whose id equals currentId, ignoring case.
		 */
		private final JLabel current = new JLabel(Messages.tr("ui.choice.in.use"));
		private final JLabel description = new JLabel();

		private ChoiceRenderer(String currentId) {
			super(new BorderLayout(0, 2));
			this.currentId = currentId;
			setOpaque(true);
			setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 6, 4, 6));
			heading.setOpaque(true);
			// html.disable stops Swing from rendering a label or description that starts with
			// <html> as HTML.
			name.putClientProperty("html.disable", Boolean.TRUE);
			current.putClientProperty("html.disable", Boolean.TRUE);
			description.putClientProperty("html.disable", Boolean.TRUE);
			name.setFont(name.getFont().deriveFont(Font.BOLD));
			heading.add(name, BorderLayout.CENTER);
			heading.add(current, BorderLayout.EAST);
			add(heading, BorderLayout.NORTH);
			add(description, BorderLayout.SOUTH);
		}

		/**
		 * The same panel is returned for every row, so each label's text, visibility and colours
		 * must be reset on every call.
		 */
		@Override
		public Component getListCellRendererComponent(JList<? extends Choice> list,
				Choice choice, int index, boolean selected, boolean focused) {
			name.setText(choice.label());
			current.setVisible(choice.id().equalsIgnoreCase(currentId));
			description.setText(choice.description());
			// A null or blank description is hidden, but the fixed cell height set in pick stays
			// the same for every row.
			description.setVisible(choice.description() != null && !choice.description().isBlank());
			Color background = selected ? list.getSelectionBackground()
					: list.getBackground();
			Color foreground = selected ? list.getSelectionForeground()
					: list.getForeground();
			setBackground(background);
			// heading is opaque, so it needs the same background; otherwise it would paint its own
			// colour over the selection highlight.
			heading.setBackground(background);
			name.setForeground(foreground);
			current.setForeground(foreground);
			description.setForeground(foreground);
			return this;
		}
	}
}
