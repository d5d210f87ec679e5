/*
 * Builds a panel with a combo box of model ids, a note line and two buttons, all driven by
 * LmStudio.probe() results. refresh probes on a virtual thread and passes the Status to answered
 * on the event thread. answered rebuilds the list, keeps the previous or pinned selection, then
 * calls describe and onChange. describe turns the state and the chosen model into a note or
 * warning and may arm the action button. run executes that button's work on another virtual thread
 * and calls refresh on success.
 */
package dev.brivezo.plugin.core.ai.projects.ui;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.lmstudio.LmStudio;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The model choice for agents that run on LM Studio.
 * <p>
 * Each state reported by {@link LmStudio#probe()} is shown as a note, next
 * to a button that can act on it where one is available.
 */
public final class LmStudioPicker {

	/**
	 * A background job that may throw IOException; run shows the exception message as a warning.
	 */
	@FunctionalInterface
	private interface Work {
		void run() throws IOException;
	}

	/**
	 * When non-null, this id stays listed and selectable even if the server does not report it
	 * loaded, and problem accepts it.
	 */
	private final String pinned;
	private final Runnable onChange;
	private final JPanel panel = new JPanel(new BorderLayout(0, 4));
	private final JComboBox<String> models = new JComboBox<>();
	private final JLabel note = new JLabel(" ");
	private final JButton action = new JButton();
	private final JButton again = new JButton(Messages.tr("ui.lmstudio.check.again"));

	/**
	 * Loaded models from the last answer, keyed by id in server order; a combo item absent from
	 * this map is the pinned id.
	 */
	private final Map<String, LmStudio.Model> known = new LinkedHashMap<>();

	// null until the first probe answers.
	private LmStudio.Status status;
	private boolean checking;
	/**
	 * True while run's background job is in flight; it keeps again disabled if a probe answer
	 * arrives in the meantime.
	 */
	private boolean working;
	/**
	 * Set while answered rebuilds the combo, so the action events from that rebuild do not run
	 * describe and onChange before the selection is settled.
	 */
	private boolean filling;
	/**
	 * Holds what the action button does now; describe clears it on every call, and offer or
	 * offerLoad set it.
	 */
	private Runnable actionWork;

	/**
	 * @param pinned a model id to keep listed even when it is not loaded.
	 *        Null means "follow what is loaded".
	 * @param onChange run on the event thread after the answer arrives and
	 *        whenever the choice is changed by hand.
	 */
	public LmStudioPicker(String pinned, Runnable onChange) {
		this.pinned = pinned;
		this.onChange = onChange;
		this.panel.setOpaque(false);

		this.models.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list,
					Object value, int index, boolean selected, boolean focus) {
				super.getListCellRendererComponent(list, value, index, selected, focus);
				// A null value means the combo is empty, so the text shows checking or no-model
				// depending on the checking flag.
				var model = value == null ? null : known.get(value);
				setText(value == null
					? (checking ? Messages.tr("ui.lmstudio.checking") : Messages.tr("ui.lmstudio.no.model"))
					: model != null
						? model.label() + "  (" + value + ")"
						: Messages.tr("ui.lmstudio.not.loaded.item", value));
				return this;
			}
		});
		this.models.addActionListener(event -> {
			if (filling) return;
			describe();
			onChange.run();
		});

		this.action.setVisible(false);
		this.action.addActionListener(event -> {
			if (actionWork != null) actionWork.run();
		});
		this.again.addActionListener(event -> refresh());

		var top = new JPanel(new BorderLayout(4, 0));
		top.setOpaque(false);
		top.add(models, BorderLayout.CENTER);
		var actions = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
		actions.setOpaque(false);
		actions.add(action);
		actions.add(again);
		top.add(actions, BorderLayout.EAST);
		panel.add(top, BorderLayout.NORTH);
		note.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 0, 2));
		panel.add(note, BorderLayout.CENTER);
	}

	public JComponent component() {
		return panel;
	}

	public LmStudio.Status status() {
		return status;
	}

	public String selected() {
		return (String) models.getSelectedItem();
	}

	/**
	 * The reason the current selection will fail, or null if it will not,
	 * judged from what the server last reported.
	 */
	public String problem() {
		// Before any answer, a pending probe reports still checking; with no status and no probe
		// running, the null-selection branch reports no answer.
		if (checking && status == null) return Messages.tr("ui.lmstudio.still.checking");
		var id = selected();
		if (id == null) return status == null ? Messages.tr("ui.lmstudio.no.answer") : status.guidance();
		var model = known.get(id);
		// An id missing from known can only be the pinned one, and it is accepted without any
		// check on its context.
		if (model == null) return id.equals(pinned) ? null : Messages.tr("ui.lmstudio.not.loaded", id);
		// A loaded model is rejected only when contextTooSmall, and the message quotes its context
		// length against 8192 tokens.
		return model.contextTooSmall()
			? Messages.tr("ui.lmstudio.too.small", id,
				LmStudio.tokens(model.contextLength()), LmStudio.tokens(8192))
			: null;
	}

	/** Probes the server again in the background. */
	public void refresh() {
		checking = true;
		again.setEnabled(false);
		note.setText(Messages.tr("ui.lmstudio.checking"));
		// With no status yet the combo is empty, so a repaint makes the renderer show the checking
		// text.
		if (status == null) models.repaint();
		// The probe runs off the event thread, and invokeLater hands its result back, so answered
		// and its Swing updates run on the event thread.
		Thread.ofVirtual().name("brivezo-lmstudio-probe").start(() -> {
			var found = LmStudio.probe();
			SwingUtilities.invokeLater(() -> answered(found));
		});
	}

	private void answered(LmStudio.Status found) {
		checking = false;
		status = found;
		again.setEnabled(!working);

		// The previous selection is read before the list is cleared, so it can be reselected if
		// the new list still holds it.
		String chosen = selected();
		filling = true;
		try {
			known.clear();
			models.removeAllItems();
			for (var model : found.loaded()) {
				known.put(model.id(), model);
				models.addItem(model.id());
			}
			// Keep a pinned model listed even when the server does not report it loaded.
			if (pinned != null && !known.containsKey(pinned)) models.addItem(pinned);

			// The new selection is the previous id if still listed, else the pinned id, else the
			// first loaded model whose context is large enough, else the first item. For example,
			// loaded [a (too small), b] with no pin and no previous choice selects b.
			String keep = chosen != null && indexOf(chosen) >= 0 ? chosen
				: pinned != null ? pinned
				: found.loaded().stream().filter(model -> !model.contextTooSmall())
					.map(LmStudio.Model::id).findFirst().orElse(null);
			if (keep != null) models.setSelectedItem(keep);
			else if (models.getItemCount() > 0) models.setSelectedIndex(0);
		} finally {
			filling = false;
		}
		// The combo is enabled only when there is more than one item to choose between.
		models.setEnabled(models.getItemCount() > 1);

		describe();
		onChange.run();
	}

	private int indexOf(String id) {
		for (int i = 0; i < models.getItemCount(); i++) {
			if (id.equals(models.getItemAt(i))) return i;
		}
		return -1;
	}

	/** Draws whatever the current selection needs a person to be told. */
	private void describe() {
		// Clearing first means an action offered for an earlier state never lingers.
		actionWork = null;
		action.setVisible(false);
		if (status == null) return;

		// offer shows nothing unless lms() returned a value, and the load offer below also
		// requires it.
		boolean lms = LmStudio.lms().isPresent();
		String id = selected();
		var model = id == null ? null : known.get(id);

		switch (status.state()) {
			case SERVER_OFF -> {
				warn(lms ? Messages.tr("ui.lmstudio.server.off")
					: Messages.tr("ui.lmstudio.server.off") + " " + Messages.tr("ui.lmstudio.server.start.hint"));
				offer(lms, Messages.tr("ui.lmstudio.start.server"), Messages.tr("ui.lmstudio.starting.server"),
					LmStudio::startServer);
			}
			case OUTDATED -> warn(status.guidance());
			case NO_MODEL, READY -> {
				// An id with no loaded model here is the pinned id.
				if (model == null && id != null) note(Messages.tr("ui.lmstudio.pinned"));
				else if (model == null) {
					warn(Messages.tr("ui.lmstudio.none.loaded") + " "
						+ (lms ? Messages.tr("ui.lmstudio.load.here") : Messages.tr("ui.lmstudio.load.there")));
				} else if (model.contextTooSmall()) {
					warn(Messages.tr("ui.lmstudio.context.small",
						LmStudio.tokens(model.contextLength())));
					offer(lms, Messages.tr("ui.lmstudio.reload", LmStudio.tokens(model.contextToLoad())), Messages.tr("ui.lmstudio.reloading"),
						() -> LmStudio.reload(model));
				} else if (!model.toolUse()) {
					warn(Messages.tr("ui.lmstudio.no.tools"));
				} else note(Messages.tr("ui.lmstudio.ready", LmStudio.tokens(model.contextLength())));

				// The load menu is offered only when no other action is shown, lms is present,
				// models exist on disk and no loaded model is selected.
				if (!action.isVisible() && lms && !status.onDisk().isEmpty()
						&& (model == null || id == null)) {
					offerLoad();
				}
			}
		}
		// The note text and the action button's visibility change the layout, so the panel is
		// revalidated.
		panel.revalidate();
	}

	private void note(String text) {
		note.setForeground(UIManager.getColor("Label.disabledForeground"));
		note.setText(wrapped(text));
	}

	private void warn(String text) {
		var tone = UIManager.getColor("Component.warning.focusedBorderColor");
		note.setForeground(tone != null ? tone : UIManager.getColor("Label.foreground"));
		note.setText(wrapped(text));
	}

	/**
	 * Wraps the text in HTML with a fixed width so the label wraps instead of
	 * growing to the full width of the text; {@code &} and {@code <} are
	 * escaped.
	 */
	private String wrapped(String text) {
		// The wrap width follows the combo's preferred width plus 120 pixels, with a floor of 260;
		// a 200-pixel combo gives 320.
		int width = Math.max(260, models.getPreferredSize().width + 120);
		return "<html><div style='width:" + width + "px'>"
			+ text.replace("&", "&amp;").replace("<", "&lt;") + "</div></html>";
	}

	/**
	 * The button appears only when lms is present; clicking it passes work to run with busy as the
	 * progress note.
	 */
	private void offer(boolean lms, String label, String busy, Work work) {
		if (!lms) return;
		action.setText(label);
		action.setVisible(true);
		actionWork = () -> run(busy, work);
	}

	/** Offers a popup menu of the models on disk to load. */
	private void offerLoad() {
		action.setText(Messages.tr("ui.lmstudio.load.model"));
		action.setVisible(true);
		// The menu is built at click time from status.onDisk(), and candidates without tool use
		// get a distinct label.
		actionWork = () -> {
			var menu = new JPopupMenu();
			for (var candidate : status.onDisk()) {
				var item = new JMenuItem(candidate.toolUse() ? candidate.displayName()
					: Messages.tr("ui.lmstudio.no.tool.training", candidate.displayName()));
				item.addActionListener(event -> run(Messages.tr("ui.lmstudio.loading", candidate.displayName()),
					() -> LmStudio.load(candidate.key(), candidate.contextToLoad())));
				menu.add(item);
			}
			menu.show(action, 0, action.getHeight());
		};
	}

	private void run(String busy, Work work) {
		// working keeps again disabled even if a probe answer arrives while the job runs.
		working = true;
		action.setEnabled(false);
		again.setEnabled(false);
		note(busy);

		// Only an IOException becomes a failure message, which is shown as a warning with again
		// re-enabled; success triggers refresh so the new server state is probed and described.
		Thread.ofVirtual().name("brivezo-lmstudio-lms").start(() -> {
			String failure = null;
			try {
				work.run();
			} catch (IOException e) {
				failure = e.getMessage();
			}
			// Copied into an effectively final local so the event-thread lambda can capture it.
			String outcome = failure;
			SwingUtilities.invokeLater(() -> {
				working = false;
				action.setEnabled(true);
				if (outcome != null) {
					again.setEnabled(true);
					warn(Messages.tr("ui.lmstudio.failed", outcome));
				} else refresh();
			});
		});
	}
}
