package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamClis;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamPlan;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamRules;
import dev.brivezo.plugin.core.ai.projects.agent.team.TeamTiers;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * The team plan, laid out as a table of teammates - one line each. Every row
 * is editable in place and can be taken out of, or put back into, the plan
 * before it is agreed. The table scrolls as a whole once it grows past
 * {@link #MAX_HEIGHT}.
 */
final class TeamPlanCard extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The table's ceiling, in pixels. */
	private static final int MAX_HEIGHT = 360;

	/**
	 * {@code "default"} sits first in the effort list: it maps to no effort
	 * at all and leaves the provider on its own default reasoning level.
	 */
	private static final String DEFAULT_THINKING = "default";

	/** One teammate row as shown (and edited) in this table. */
	private final class RowFields {

		final TeamPlan.Row proposed;
		final JTextField name;
		final JComboBox<AgentProvider> cli;
		final JComboBox<String> model = new JComboBox<>();
		final JComboBox<String> thinking = new JComboBox<>();
		final JComboBox<AccessMode> access = new JComboBox<>();
		final JTextArea job;
		/** The reason shown for the model - replaced when the CLI changes. */
		String why;
		/** The model the tier resolved to on the last CLI switch. */
		String resolved;
		boolean takenOut;

		RowFields(TeamPlan.Row row) {
			this.proposed = row;
			this.why = row.why();
			this.name = new JTextField(row.name(), 10);
			// Every CLI with a catalog, plus the row's own CLI.
			var clis = new ArrayList<AgentProvider>();
			plan.catalogs().forEach(catalog -> clis.add(catalog.provider()));
			if (!clis.contains(row.cli())) {
				clis.addFirst(row.cli()); // Even one without a catalog.
			}
			this.cli = new JComboBox<>(clis.toArray(AgentProvider[]::new));
			this.cli.setSelectedItem(row.cli());
			// The CLI shows its friendly name, not the enum constant.
			this.cli.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean selected, boolean focused) {
					var cell = super.getListCellRendererComponent(list, value, index, selected, focused);
					if (value instanceof AgentProvider cli) {
						setText(TeamClis.label(cli));
					}
					return cell;
				}
			});
			fillModels(row.model());
			fillThinking(row.effort());
			fillAccess(row.access());
			this.model.addActionListener(event -> {
				// Refilling the model list fires with no selection; that is skipped.
				if (this.model.getSelectedItem() != null) {
					// Levels and modes depend on the model: a new pick refills them.
					fillThinking(null);
					fillAccess(null);
				}
			});
			this.cli.addActionListener(event -> switchCli());
			this.access.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index,
						boolean selected, boolean focused) {
					var cell = super.getListCellRendererComponent(list, value, index, selected, focused);
					if (value instanceof AccessMode mode) {
						setText(mode.label());
						setToolTipText(mode.description());
					}
					return cell;
				}
			});
			this.job = new JTextArea(row.job(), 2, 40);
			this.job.setLineWrap(true);
			this.job.setWrapStyleWord(true);
		}

		AgentProvider cli() {
			return (AgentProvider) this.cli.getSelectedItem();
		}

		ModelCatalog catalog() {
			return plan.catalog(cli());
		}

		/** The chosen model id - empty until anything offers one. */
		String chosenModel() {
			var chosen = (String) this.model.getSelectedItem();
			return chosen == null ? "" : chosen;
		}

		void fillModels(String wanted) {
			var models = new ArrayList<String>();
			if (catalog() != null) {
				catalog().models().forEach(each -> models.add(each.id()));
			}
			if (wanted != null && !models.contains(wanted)) {
				models.addFirst(wanted); // A model the catalog does not list is still shown, not swapped.
			}
			this.model.removeAllItems();
			models.forEach(this.model::addItem);
			this.model.setSelectedItem(wanted);
			// The reason travels with the value, not as a line on its own.
			this.model.setToolTipText(this.why);
		}

		/**
		 * Switching back to the proposed CLI restores the leader's pick.
		 * Another CLI gets the row's tier resolved in its catalog, or the
		 * first model the catalog lists.
		 */
		void switchCli() {
			if (cli() == this.proposed.cli()) {
				this.why = this.proposed.why();
				fillModels(this.proposed.model());
				fillThinking(this.proposed.effort());
				return;
			}
			var catalog = catalog();
			if (catalog == null || catalog.models().isEmpty()) {
				return;
			}
			String effort = null;
			var chosen = catalog.models().getFirst().id();
			this.why = "CLI chosen by the user";
			if (this.proposed.tier() != null) {
				try {
					var pick = TeamTiers.resolve(this.proposed.tier(), catalog);
					chosen = pick.model();
					effort = pick.effort();
					this.why = "CLI chosen by the user; " + pick.reason();
				} catch (IllegalArgumentException ignored) {
					// The tier does not resolve in this catalog: the first model stays.
				}
			}
			this.resolved = chosen;
			fillModels(chosen);
			fillThinking(effort != null ? effort : DEFAULT_THINKING);
		}

		/**
		 * The modes the plan's ceiling and the chosen model allow. The
		 * tooltip tells when the wanted mode could not be kept.
		 */
		void fillAccess(AccessMode wanted) {
			var keep = wanted != null ? wanted : (AccessMode) this.access.getSelectedItem();
			var catalog = catalog();
			this.access.removeAllItems();
			var chosen = (AccessMode) null;
			for (var mode : TeamRules.allowed(plan.ceiling())) {
				if (catalog == null || fits(catalog, chosenModel(), mode)) {
					this.access.addItem(mode);
					if (keep == null || TeamRules.within(mode, keep)) {
						chosen = mode; // The last mode within the wanted one wins.
					}
				}
			}
			if (chosen == null && this.access.getItemCount() > 0) {
				chosen = this.access.getItemAt(0);
			}
			this.access.setSelectedItem(chosen);
			this.access.setToolTipText(keep != null && keep != chosen
					? Messages.tr("screen.plan.access.unsupported", chosenModel(), keep.id()) : null);
		}

		/** The local CLI has a fixed set of modes; any other asks its catalog. */
		boolean fits(ModelCatalog catalog, String model, AccessMode mode) {
			return catalog.provider() == TeamClis.LOCAL
					? TeamClis.LOCAL_ACCESS.contains(mode)
					: catalog.supports(model, mode);
		}

		/**
		 * The levels the catalog offers for the chosen model, after the
		 * default option, which is always there.
		 */
		void fillThinking(String wanted) {
			var keep = wanted != null ? wanted : (String) this.thinking.getSelectedItem();
			this.thinking.removeAllItems();
			var catalog = catalog();
			var levels = catalog == null ? List.<String>of() : catalog.effortsFor(chosenModel());
			this.thinking.addItem(DEFAULT_THINKING);
			levels.forEach(this.thinking::addItem);
			if (catalog == null && keep != null && !DEFAULT_THINKING.equals(keep)) {
				this.thinking.addItem(keep); // Without a catalog the wanted level is kept.
			}
			this.thinking.setSelectedItem(keep != null && (levels.contains(keep) || catalog == null) ? keep : DEFAULT_THINKING);
			// Disabled when the catalog knows no levels for this model.
			this.thinking.setEnabled(catalog == null || !levels.isEmpty());
		}

		/** The row as it stands now - {@code null} once taken out. */
		TeamPlan.Row row() {
			if (this.takenOut) {
				return null;
			}
			var level = (String) this.thinking.getSelectedItem();
			// The leader's reason stays for an unchanged pick, the resolved
			// one for the model a CLI switch picked.
			var chosen = chosenModel();
			var same = cli() == this.proposed.cli() && chosen.equals(this.proposed.model());
			var commanders = cli() != this.proposed.cli() && chosen.equals(this.resolved);
			return new TeamPlan.Row(
					this.name.getText().strip().isEmpty() ? this.proposed.name() : this.name.getText().strip(),
					this.proposed.tier(),
					chosen,
					// The default option means no effort.
					level != null && !DEFAULT_THINKING.equals(level) ? level : null,
					(AccessMode) this.access.getSelectedItem(),
					this.job.getText().strip().isEmpty() ? this.proposed.job() : this.job.getText().strip(),
					same ? this.proposed.why()
							: commanders ? this.why : "model chosen by the user",
					cli());
		}
	}

	private final transient TeamPlan plan;
	private final transient List<RowFields> fields = new ArrayList<>();

	TeamPlanCard(TeamPlan plan, Consumer<List<TeamPlan.Row>> approve, Runnable alone, Runnable changes) {
		super(new BorderLayout(0, 4));
		this.plan = plan;
		setOpaque(false);
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 1, 0, UIManager.getColor("Separator.foreground")),
				BorderFactory.createEmptyBorder(4, 0, 4, 0)));

		var heading = Glyphs.decorate(new JLabel(), Glyphs.TEAM, Messages.tr("screen.plan.heading",
				Messages.tr(plan.rows().size() == 1
						? "screen.plan.teammate" : "screen.plan.teammates",
						String.valueOf(plan.rows().size())) + (plan.aloneMinutes() == null ? ""
						: Messages.tr("screen.plan.alone", TeamPlanCard.minutes(plan.aloneMinutes()))) + (plan.teamMinutes() == null ? ""
						: Messages.tr("screen.plan.team", TeamPlanCard.minutes(plan.teamMinutes())))));
		heading.setFont(heading.getFont().deriveFont(Font.BOLD));
		if (plan.shared() == null) {
			add(heading, BorderLayout.NORTH);
		} else {
			// A warning line stacked under the heading.
			var top = new JPanel(new GridLayout(0, 1));
			top.setOpaque(false);
			top.add(heading);
			var shared = new JLabel(Messages.tr("screen.plan.no.worktrees", plan.shared()));
			shared.putClientProperty("html.disable", Boolean.TRUE); // Shown as plain text.
			// FlatLaf's warning colour, when the look and feel has one.
			var warning = UIManager.getColor("Component.warning.focusedBorderColor");
			if (warning != null) {
				shared.setForeground(warning);
			}
			shared.setToolTipText(Messages.tr("screen.plan.no.worktrees.tip"));
			top.add(shared);
			add(top, BorderLayout.NORTH);
		}

		var grid = new JPanel(new GridBagLayout());
		grid.setOpaque(false);
		var at = new GridBagConstraints();
		at.insets = new Insets(1, 2, 1, 2);
		at.anchor = GridBagConstraints.WEST;
		at.gridy = 0;
		// One CLI everywhere is not worth a column of it.
		var manyClis = plan.catalogs().size() > 1 || plan.rows().stream()
				.anyMatch(planRow -> planRow.cli() != AgentProvider.CLAUDE_CODE);
		var labels = manyClis
				? List.of(Messages.tr("screen.plan.name"), Messages.tr("screen.context.cli"),
						Messages.tr("screen.context.model"), Messages.tr("screen.context.thinking"),
						Messages.tr("screen.context.access"), "")
				: List.of(Messages.tr("screen.plan.name"), Messages.tr("screen.context.model"),
						Messages.tr("screen.context.thinking"), Messages.tr("screen.context.access"), "");
		for (var label : labels) {
			grid.add(new JLabel(label), at);
		}
		for (var row : plan.rows()) {
			var rowFields = new RowFields(row);
			this.fields.add(rowFields);
			at.gridy++;
			at.gridwidth = 1;
			at.fill = GridBagConstraints.HORIZONTAL;
			at.weightx = 0;
			grid.add(rowFields.name, at);
			if (manyClis) {
				grid.add(rowFields.cli, at);
			}
			grid.add(rowFields.model, at);
			grid.add(rowFields.thinking, at);
			grid.add(rowFields.access, at);
			var out = new JButton("✕");
			out.putClientProperty("JButton.buttonType", "toolBarButton");
			out.setToolTipText(Messages.tr("screen.plan.take.out"));
			out.addActionListener(event -> {
				rowFields.takenOut = !rowFields.takenOut;
				for (JComponent field : List.of(rowFields.name, rowFields.cli, rowFields.model,
						rowFields.thinking, rowFields.access, rowFields.job)) {
					field.setEnabled(!rowFields.takenOut);
				}
				out.setText(rowFields.takenOut ? "↺" : "✕");
				out.setToolTipText(rowFields.takenOut
						? Messages.tr("screen.plan.put.back") : Messages.tr("screen.plan.take.out"));
			});
			grid.add(out, at);
			// The job on its own line, spanning the whole row.
			at.gridy++;
			at.gridx = 0;
			at.gridwidth = labels.size();
			at.weightx = 1;
			var job = new JScrollPane(rowFields.job);
			job.setToolTipText(Messages.tr("screen.plan.job.tip"));
			grid.add(job, at);
			at.gridx = GridBagConstraints.RELATIVE;
		}
		var scroll = new JScrollPane(grid, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
			private static final long serialVersionUID = 1L;
			@Override
			public Dimension getPreferredSize() {
				var wanted = super.getPreferredSize();
				return new Dimension(wanted.width, Math.min(wanted.height, TeamPlanCard.MAX_HEIGHT));
			}
		};
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		add(scroll, BorderLayout.CENTER);

		var buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		buttons.setOpaque(false);
		var build = Glyphs.decorate(new JButton(), Glyphs.START, Messages.tr("screen.plan.build"));
		build.setToolTipText(Messages.tr("screen.plan.build.tip"));
		build.addActionListener(event -> approve.accept(this.fields.stream().map(RowFields::row).toList()));
		buttons.add(build);
		var workAlone = Glyphs.decorate(new JButton(), Glyphs.AGENT, Messages.tr("screen.plan.alone.button"));
		workAlone.setToolTipText(Messages.tr("screen.plan.alone.tip"));
		workAlone.addActionListener(event -> alone.run());
		buttons.add(workAlone);
		var ask = Glyphs.decorate(new JButton(), Glyphs.SEND, Messages.tr("screen.plan.ask"));
		ask.setToolTipText(Messages.tr("screen.plan.ask.tip"));
		ask.addActionListener(event -> changes.run());
		buttons.add(ask);
		buttons.add(new JLabel(Messages.tr("screen.plan.tiers",
				String.join(", ", TeamTiers.TIERS.keySet()))));
		add(buttons, BorderLayout.SOUTH);
	}

	/** The edited rows: taken-out ones as {@code null}, edits applied. */
	List<TeamPlan.Row> rows() {
		return this.fields.stream().map(RowFields::row).toList();
	}

	// Programmatic edits.
	void cli(int index, AgentProvider cli) {
		this.fields.get(index).cli.setSelectedItem(cli); // The listener resolves the tier into it.
	}

	void model(int index, String model) {
		this.fields.get(index).model.setSelectedItem(model);
	}

	void toggle(int index) {
		this.fields.get(index).takenOut = !this.fields.get(index).takenOut;
	}

	/** Minutes read the way people read them. */
	private static String minutes(int minutes) {
		return minutes < 60 ? Messages.tr("screen.duration.m", String.valueOf(minutes))
				: Messages.tr("screen.duration.h", String.valueOf(minutes / 60))
						+ (minutes % 60 == 0 ? "" : " " + Messages.tr("screen.duration.m", String.valueOf(minutes % 60)));
	}
}
