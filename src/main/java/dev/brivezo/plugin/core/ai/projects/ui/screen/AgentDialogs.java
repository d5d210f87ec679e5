/*
 * Builds the modal Swing forms of the agent screen: an agent editor that returns an edited copy of
 * an AgentDefinition, a prompt for one agent, and a broadcast prompt with a list of targets. The
 * editor links its fields through one-element arrays and Runnables. A profile change rebuilds the
 * kind combo, a kind change toggles the command, server and "Runs on" rows, and each visibility
 * change repacks the dialog once it has a window. All listeners are attached first, then the
 * Runnables run once to set the starting state, and the confirm dialog is shown again and again
 * until the input passes validation or is cancelled. Static helpers fill the server chooser, copy
 * definitions, work out the deciding provider, and build the renderers and grid rows that the
 * dialogs share.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowProvider;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowRegistry;
import dev.brivezo.plugin.core.ai.projects.agent.chat.ChatAgentWindowProvider;
import dev.brivezo.plugin.core.ai.projects.agent.lmstudio.LmStudio;
import dev.brivezo.plugin.core.ai.projects.host.NetServers;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.ServerSpec;
import dev.brivezo.plugin.core.ai.projects.profile.Profile;
import dev.brivezo.plugin.core.ai.projects.profile.ProfilePlaces;
import dev.brivezo.plugin.core.ai.projects.profile.ProfileRef;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.ui.AgentIcons;
import dev.brivezo.plugin.core.ai.projects.ui.CommanderConnections;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.Glyphs;
import dev.brivezo.plugin.core.ai.projects.ui.LmStudioPicker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Form dialogs of the agent screen — the new/edit agent form and the two instruction dialogs. */
public final class AgentDialogs {
	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private AgentDialogs() {
	}

	/**
	 * Shows the new/edit agent form and returns the edited copy, or null when cancelled. A null {@code existing} means a
	 * new agent.
	 * <p>
	 * A profile whose harness has a conversation window among the providers decides the window kind, and a label under
	 * the kind field names the deciding agent. Pi windows offer "Runs on" — Pi or LM Studio — when LM Studio is present or
	 * a model is pinned; the local-model picker fills the row below it when LM Studio is chosen.
	 * <p>
	 * On a shared project, choosing a profile from the library shows a dismissable reminder that offers to copy the
	 * profile into the project.
	 *
	 * @param copyToProject copies a library profile into the project and returns its project-located copy, or empty when
	 *                      nothing was copied
	 */
	public static AgentDefinition editAgent(Component parent, AgentWindowRegistry registry, AgentDefinition existing,
			Path projectRoot, List<ProfilePlaces.Located> profiles, boolean sharedProject,
			Function<ProfilePlaces.Located, Optional<ProfilePlaces.Located>> copyToProject,
			Predicate<String> nameTaken, boolean ownWorktree) {
		// Fields the form never shows, such as the id, the worktree state and the creation time,
		// pass through this copy into the result unchanged.
		AgentDefinition draft = copyOf(existing);

		// Prefilled from displayName, while saving stores the trimmed text through setName.
		JTextField nameField = new JTextField(existing == null ? "" : existing.displayName(), 26);
		if (existing != null) {
			nameField.setToolTipText(Messages.tr("screen.agent.name.tip"));
		}

		JTextField workingDirectory = new JTextField(
				existing != null && existing.getWorkingDirectory() != null ? existing.getWorkingDirectory() : "", 26);
		workingDirectory.setToolTipText(Messages.tr("screen.agent.folder.tip"));
		JButton browse = new JButton(Messages.tr("screen.agent.browse"));
		browse.setToolTipText(Messages.tr("screen.agent.browse.tip"));
		// The button is the parent of the file chooser, so the chooser opens over the form.
		browse.addActionListener(event -> browseWorkingDirectory(browse, workingDirectory, projectRoot));
		JPanel workingDirectoryRow = new JPanel(new BorderLayout(4, 0));
		workingDirectoryRow.add(workingDirectory, BorderLayout.CENTER);
		workingDirectoryRow.add(browse, BorderLayout.EAST);

		// The combo's model order must match this list, because selectKind selects by an index
		// into the list it is given.
		List<AgentWindowProvider> providers = registry.providers();
		JComboBox<AgentWindowProvider> kindChoice = new JComboBox<>(providers.toArray(new AgentWindowProvider[0]));
		kindChoice.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Value can be null when the combo is empty, and then the cell shows no text.
				if (value instanceof AgentWindowProvider provider) {
					setText(provider.displayName()
							+ (provider.isAvailable() ? "" : Messages.tr("screen.agent.unavailable")));
					// A kind without its own icon gets the blank one.
					setIcon(AgentIcons.forKind(provider.kind()).orElseGet(AgentIcons::blank));
				} else {
					setText("");
				}
				return component;
			}
		});

		// The existing kind is preferred, and the registry default is used for a new agent or an
		// unset kind. A kind no provider has leaves the combo on its first entry.
		selectKind(kindChoice, providers, existing != null ? existing.getWindowKind() : null, registry.defaultKind());
		// Remembers the user's last pick across profile changes, so going back to "no profile"
		// restores it. It is an array so the lambdas can update it.
		String[] manualKind = { existing != null && existing.getWindowKind() != null ? existing.getWindowKind()
				: registry.defaultKind() };
		// Set while profileChanged rebuilds the combo, so a selection made by code is not mistaken
		// for a manual pick.
		boolean[] syncing = { false };
		kindChoice.addActionListener(event -> {
			if (!syncing[0] && kindChoice.getSelectedItem() instanceof AgentWindowProvider chosen) {
				manualKind[0] = chosen.kind();
			}
		});

		JLabel kindHint = new JLabel(" ");
		kindHint.setVisible(false);

		// The text is kept only while the field is enabled, which is only for conversation kinds,
		// and is dropped on save otherwise.
		JTextField commandField = new JTextField(existing != null && existing.getCommand() != null ? existing.getCommand() : "", 26);
		commandField.putClientProperty("JTextField.placeholderText", Messages.tr("screen.agent.command.placeholder"));
		commandField.setToolTipText(Messages.tr("screen.agent.command.tip"));

		// The original spec, which fillServers falls back to when the chooser has nothing
		// selected.
		ServerSpec server = existing == null ? null : existing.getServer();
		// Starts ticked only when the agent already has a spec whose server is set.
		JCheckBox useServer = new JCheckBox(Messages.tr("screen.agent.server.use"), server != null && server.isSet());
		useServer.setToolTipText(Messages.tr("screen.agent.server.tip"));
		JComboBox<Object> serverChoice = new JComboBox<>();
		// A listed server shows its name. A missing server shows a notice only when the list was
		// read without it, and shows its plain name when the list could not be read. String notice
		// entries show as they are.
		serverChoice.setRenderer(renderer(value -> value instanceof NetServers.Server saved ? saved.name()
				: value instanceof MissingServer missing
						? missing.gone() ? Messages.tr("screen.agent.server.missing", missing.name()) : missing.name()
						: value instanceof String said ? said : ""));
		// Each refill keeps the chooser's current selection first, and uses the original spec only
		// when nothing is selected.
		Runnable fillServers = () -> fillServers(serverChoice, server);
		fillServers.run();
		// The connection manager may change the servers; the list is refilled after it closes.
		JButton manageServers = new JButton(Messages.tr("screen.agent.server.manage"));
		manageServers.setToolTipText(Messages.tr("screen.agent.server.manage.tip"));
		// Hidden when the connection manager is not available.
		manageServers.setVisible(CommanderConnections.available());
		manageServers.addActionListener(event -> {
			CommanderConnections.open(manageServers);
			fillServers.run();
		});
		JPanel serverRow = new JPanel(new BorderLayout(4, 0));
		serverRow.add(serverChoice, BorderLayout.CENTER);
		serverRow.add(manageServers, BorderLayout.EAST);
		JTextField serverFolder = new JTextField(
				server != null && server.getFolder() != null ? server.getFolder() : "", 26);
		serverFolder.putClientProperty("JTextField.placeholderText",
				Messages.tr("screen.agent.server.folder.placeholder"));

		// The box gets suppliers rather than values, so every check reads the live folder text and
		// the live server state.
		OwnWorktreeBox worktree = new OwnWorktreeBox(existing, ownWorktree, projectRoot,
				workingDirectory::getText, () -> useServer.isEnabled() && useServer.isSelected());
		// A locked worktree choice freezes the folder, because both the field and the browse
		// button are disabled.
		if (worktree.locked()) {
			workingDirectory.setEnabled(false);
			browse.setEnabled(false);
		}
		// Debounces typing: each edit restarts a one-shot 350 ms timer, so typing five characters
		// within 350 ms of each other runs a single check after the last one.
		Timer worktreeTimer = new Timer(350, event -> worktree.check());
		worktreeTimer.setRepeats(false);
		workingDirectory.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent event) {
				worktreeTimer.restart();
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				worktreeTimer.restart();
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
				worktreeTimer.restart();
			}
		});
		// The server supplier needs the box to be both enabled and ticked, so changes to either
		// one trigger a check.
		useServer.addActionListener(event -> worktree.check());
		useServer.addPropertyChangeListener("enabled", event -> worktree.check());

		// Pi windows may run on LM Studio instead; the choice is offered when LM Studio is present or a model is
		// already pinned.
		String piKind = ChatAgentWindowProvider.kindFor(AgentProvider.PI);
		// A pinned model both preselects LM Studio and keeps the choice offered even when LM
		// Studio is absent.
		String pinned = existing == null ? null : existing.getLmStudioModel();
		// Worked out once when the form opens and not checked again while it is open.
		boolean offerLmStudio = pinned != null || LmStudio.present();
		JComboBox<String> runsOn = new JComboBox<>(new String[] {
				Messages.tr("screen.agent.runs.on.pi"), Messages.tr("screen.agent.runs.on.lmstudio") });
		runsOn.setToolTipText(Messages.tr("screen.agent.runs.on.tip"));
		// Index 1 is LM Studio; the index is also what save reads.
		runsOn.setSelectedIndex(pinned != null ? 1 : 0);
		// The model picker gets a row of its own under "Runs on".
		LmStudioPicker lmStudio = new LmStudioPicker(pinned, () -> {});
		JComponent lmStudioRow = lmStudio.component();
		// Guarantees at most one refresh per dialog, however often the row is shown and hidden.
		boolean[] lmStudioAsked = new boolean[1];
		Runnable runsOnChanged = () -> {
			boolean pi = kindChoice.getSelectedItem() instanceof AgentWindowProvider chosen
					&& piKind.equals(chosen.kind());
			// Shown only for the Pi conversation kind, and only when LM Studio is offered.
			runsOn.setVisible(offerLmStudio && pi);
			boolean local = runsOn.isVisible() && runsOn.getSelectedIndex() == 1;
			lmStudioRow.setVisible(local);
			if (local && !lmStudioAsked[0]) {
				lmStudioAsked[0] = true;
				lmStudio.refresh(); // load the models the first time the row shows
			}
			// Null until the dialog is showing, so the calls made while building the form skip the
			// repack.
			Window window = SwingUtilities.getWindowAncestor(runsOn);
			if (window != null) {
				window.pack();
			}
		};
		runsOn.addActionListener(event -> runsOnChanged.run());
		// Only a new agent may start incognito, and only in a kind whose CLI has a throwaway home of its own.
		JCheckBox incognito = new JCheckBox(Messages.tr("screen.agent.incognito"));
		incognito.setVisible(existing == null);
		// A chat agent may lead a team of its own; a teammate already has a lead.
		JCheckBox teamLead = new JCheckBox(Messages.tr("screen.agent.team.lead"), draft.isTeamLead());
		teamLead.setVisible(draft.getTeamLeadId() == null);
		// The command field applies to conversation windows only; the server to conversation and terminal windows.
		Runnable kindChanged = () -> {
			incognito.setEnabled(kindChoice.getSelectedItem() instanceof AgentWindowProvider chosen
					&& chosen.supportsIncognito());
			teamLead.setEnabled(kindChoice.getSelectedItem() instanceof AgentWindowProvider chosen
					&& chosen.kind().startsWith("chat."));
			// The kind prefix alone decides. A kind that starts with neither "chat." nor
			// "terminal." disables both the command field and the server box.
			boolean conversation = kindChoice.getSelectedItem() instanceof AgentWindowProvider chosen
					&& chosen.kind().startsWith("chat.");
			boolean terminal = kindChoice.getSelectedItem() instanceof AgentWindowProvider chosen
					&& chosen.kind().startsWith("terminal.");
			commandField.setEnabled(conversation);
			useServer.setEnabled(conversation || terminal);
			runsOnChanged.run(); // "Runs on" depends on the kind
		};
		kindChoice.addActionListener(event -> kindChanged.run());

		// Entries are the NO_PROFILE sentinel, the Located profiles in the given order, and
		// possibly one MissingProfile.
		JComboBox<Object> profileChoice = new JComboBox<>();
		profileChoice.addItem(NO_PROFILE);
		profiles.forEach(profileChoice::addItem);
		// A null or unparsable id gives null, so nothing matches below and the combo stays on its
		// first entry, NO_PROFILE.
		ProfileRef current = ProfileRef.parse(draft.getProfileId()).orElse(null);
		if (current != null && profiles.stream().noneMatch(each -> each.ref().equals(current))) {
			profileChoice.addItem(new MissingProfile(current));
		}
		profileChoice.setRenderer(renderer(value -> value instanceof ProfilePlaces.Located located
				? located.profile().displayName()
						+ AgentProvider.byId(located.profile().getHarness().getProvider())
								.map(provider -> "  (" + provider.displayName() + ")").orElse("")
						+ (located.ref().place() == ProfileRef.Place.PROJECT
								? Messages.tr("screen.agent.profile.project") : Messages.tr("screen.agent.profile.library"))
				: value instanceof MissingProfile missing
						? Messages.tr("screen.agent.profile.missing", missing.ref().place().label().toLowerCase(Locale.ROOT))
						: Messages.tr("screen.agent.profile.none")));
		// Matches by ref equality. Both the Located and the MissingProfile cases are checked
		// because either one can hold the current reference.
		for (int index = 0; index < profileChoice.getItemCount(); index++) {
			Object choice = profileChoice.getItemAt(index);
			if (choice instanceof ProfilePlaces.Located located && located.ref().equals(current)
					|| choice instanceof MissingProfile missing && missing.ref().equals(current)) {
				profileChoice.setSelectedIndex(index);
			}
		}

		// On a shared project a library profile gets a reminder that offers to copy it into the project; the copy
		// is added to the list and selected.
		JLabel reminder = new JLabel(Messages.tr("screen.agent.library.reminder"));
		reminder.setIcon(Glyphs.icon(Glyphs.MISSING));
		JButton copy = new JButton(Messages.tr("screen.agent.copy.into.project"));
		copy.setToolTipText(Messages.tr("screen.agent.copy.into.project.tip"));
		JButton dismiss = new JButton(Messages.tr("screen.review.dismiss"));
		dismiss.putClientProperty("JButton.buttonType", "borderless");
		JPanel reminderPanel = new JPanel(new BorderLayout(6, 4));
		JPanel reminderButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		reminderButtons.add(copy);
		reminderButtons.add(Box.createHorizontalStrut(6));
		reminderButtons.add(dismiss);
		reminderPanel.add(reminder, BorderLayout.CENTER);
		reminderPanel.add(reminderButtons, BorderLayout.SOUTH);
		boolean[] dismissed = new boolean[1];
		Runnable profileChanged = () -> {
			Object chosen = profileChoice.getSelectedItem();
			// Shown only for a library profile on a shared project, until the user dismisses it.
			// Copying selects a project profile, which hides it.
			reminderPanel.setVisible(sharedProject && !dismissed[0]
					&& chosen instanceof ProfilePlaces.Located located
					&& located.ref().place() == ProfileRef.Place.LIBRARY);
			// A deciding profile limits the kinds to its provider's conversation window, keeping the manual choice
			// where it fits. A profile that decides nothing offers every provider.
			AgentProvider decided = decidedBy(
				chosen instanceof ProfilePlaces.Located located ? located.profile() : null, manualKind[0], providers)
					.orElse(null);
			syncing[0] = true; // re-filling the model makes the combo jump; that is not a manual pick
			if (decided == null) {
				// With no deciding profile the full list comes back, and the last manual pick is
				// selected again, falling back to the registry default.
				kindChoice.setModel(new DefaultComboBoxModel<>(providers.toArray(new AgentWindowProvider[0])));
				selectKind(kindChoice, providers, manualKind[0], registry.defaultKind());
			} else {
				List<AgentWindowProvider> choices = kindsFor(decided, providers);
				kindChoice.setModel(new DefaultComboBoxModel<>(choices.toArray(new AgentWindowProvider[0])));
				// kindsFor keeps only the provider's conversation kind, so the manual pick
				// survives only if it equals that kind. For example, a manual terminal kind under
				// a Pi profile fails here, and the Pi conversation kind is then selected.
				if (!selectKind(kindChoice, choices, manualKind[0], null)) {
					selectKind(kindChoice, choices, ChatAgentWindowProvider.kindFor(decided), null);
				}
				kindHint.setText(Messages.tr("screen.agent.kind.by.profile", decided.displayName()));
			}
			syncing[0] = false;
			// a single entry leaves nothing to choose between
			kindChoice.setEnabled(kindChoice.getItemCount() > 1);
			kindHint.setVisible(decided != null);
			Window window = SwingUtilities.getWindowAncestor(reminderPanel);
			// no window yet before the dialog shows
			if (window != null) {
				window.pack();
			}
		};
		profileChoice.addActionListener(event -> profileChanged.run());
		dismiss.addActionListener(event -> {
			dismissed[0] = true;
			profileChanged.run();
		});
		// Only a Located entry can be copied; the reminder, and so the button, shows only for one.
		copy.addActionListener(event -> {
			if (profileChoice.getSelectedItem() instanceof ProfilePlaces.Located located) {
				copyToProject.apply(located).ifPresent(copied -> {
					// Starts at 1 to skip NO_PROFILE, then stops at the first entry that is not a
					// project profile. For example, [none, projA, projB, libC] gives 3, so the
					// copy lands between projB and libC.
					int at = 1; // after the no-profile entry and the project profiles
					for (; at < profileChoice.getItemCount(); at++) {
						Object slot = profileChoice.getItemAt(at);
						if (!(slot instanceof ProfilePlaces.Located each)
								|| each.ref().place() != ProfileRef.Place.PROJECT) {
							break;
						}
					}
					profileChoice.insertItemAt(copied, at);
					// The selection fires profileChanged, which hides the reminder because the
					// copy is a project profile.
					profileChoice.setSelectedItem(copied);
				});
			}
		});
		// Runs after every listener is attached, so the kind combo and the rows reflect the
		// starting profile. There is no window yet, so nothing is packed.
		profileChanged.run();

		// Two columns: labels at weight 0 and fields at weight 1, sharing one constraints object
		// through addRow.
		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets = new Insets(4, 4, 4, 4);
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		int row = 0;
		addRow(form, constraints, row++, Messages.tr("screen.plan.name"), nameField);
		addRow(form, constraints, row++, Messages.tr("screen.context.profile"), profileChoice);
		addRow(form, constraints, row++, "", reminderPanel);
		addRow(form, constraints, row++, Messages.tr("screen.agent.window.kind"), kindChoice);
		addRow(form, constraints, row++, "", kindHint);
		// the "Runs on" label follows the combo's visibility
		JLabel runsOnLabel = addRow(form, constraints, row++, Messages.tr("screen.agent.runs.on"), runsOn);
		addRow(form, constraints, row++, "", lmStudioRow);
		runsOn.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent event) {
				runsOnLabel.setVisible(true);
			}

			@Override
			public void componentHidden(ComponentEvent event) {
				runsOnLabel.setVisible(false);
			}
		});
		runsOnLabel.setVisible(runsOn.isVisible());
		addRow(form, constraints, row++, Messages.tr("screen.agent.command"), commandField);
		addRow(form, constraints, row++, Messages.tr("screen.agent.working.directory"), workingDirectoryRow);
		addRow(form, constraints, row++, "", worktree.component());
		addRow(form, constraints, row++, "", incognito);
		addRow(form, constraints, row++, "", teamLead);
		addRow(form, constraints, row++, "", useServer);
		// The server rows show only while the server box is enabled and ticked.
		List<JComponent> serverRows = List.of(
				addRow(form, constraints, row++, Messages.tr("screen.agent.server"), serverRow),
				serverRow,
				addRow(form, constraints, row, Messages.tr("screen.agent.server.folder"), serverFolder),
				serverFolder);
		Runnable serverShown = () -> {
			// The same condition that save uses for onServer, so hidden rows never contribute a
			// server.
			boolean shown = useServer.isEnabled() && useServer.isSelected();
			serverRows.forEach(each -> each.setVisible(shown));
			Window window = SwingUtilities.getWindowAncestor(form);
			if (window != null) {
				window.pack();
			}
		};
		// Focus moves to the chooser only when the box is ticked, not when it is cleared.
		useServer.addActionListener(event -> {
			serverShown.run();
			if (useServer.isSelected()) {
				serverChoice.requestFocusInWindow();
			}
		});
		useServer.addPropertyChangeListener("enabled", event -> serverShown.run());
		// Order matters: kindChanged sets whether the server box is enabled, then serverShown
		// reads that state, and the worktree check reads both.
		kindChanged.run();
		serverShown.run();
		worktree.check();
		AgentWindowProvider chosenKind;
		boolean onLmStudio;
		boolean onServer;
		Object chosenServer;
		// Each rejected input shows an error and reopens the same form with its entries kept. The
		// values are declared outside the loop so they are assigned when it breaks.
		while (true) {
			// A new agent opens with focus on the name field; an edit opens with default focus.
			int choice = Dialogs.showConfirmDialog(parent, form, existing == null ? Messages.tr("screen.agent.new") : Messages.tr("screen.agent.edit"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, existing == null ? nameField : null);
			if (choice != JOptionPane.OK_OPTION) {
				return null;
			}
			// Only a new agent needs a name. An edit with a blank name passes and is stored as an
			// empty string.
			if (existing == null && nameField.getText().isBlank()) {
				Dialogs.showMessageDialog(parent, Messages.tr("screen.agent.name.required"), Messages.tr("screen.agent.new"), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// The predicate receives the trimmed name and is never called for a blank one.
			if (!nameField.getText().isBlank() && nameTaken.test(nameField.getText().trim())) {
				Dialogs.showMessageDialog(parent, Messages.tr("screen.agent.name.taken", nameField.getText().trim()),
						existing == null ? Messages.tr("screen.agent.new") : Messages.tr("screen.agent.edit"), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// Null when the kind combo is empty; save then falls back to the registry default.
			chosenKind = (AgentWindowProvider) kindChoice.getSelectedItem();
			onLmStudio = runsOn.isVisible() && runsOn.getSelectedIndex() == 1;
			// Asked only when LM Studio is in use. A non-null problem is shown as the error and
			// blocks OK.
			String lmStudioProblem = onLmStudio ? lmStudio.problem() : null;
			if (lmStudioProblem != null) {
				Dialogs.showMessageDialog(parent, lmStudioProblem,
						existing == null ? Messages.tr("screen.agent.new") : Messages.tr("screen.agent.edit"), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			onServer = useServer.isEnabled() && useServer.isSelected();
			chosenServer = serverChoice.getSelectedItem();
			// A MissingServer is accepted, so an agent keeps its reference to a server that is
			// gone or could not be listed.
			if (onServer && !(chosenServer instanceof NetServers.Server) && !(chosenServer instanceof MissingServer)) {
				// the notice entries of the server list are not servers
				Dialogs.showMessageDialog(parent, Messages.tr("screen.agent.server.required"),
						existing == null ? Messages.tr("screen.agent.new") : Messages.tr("screen.agent.edit"), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			if (onServer && onLmStudio) {
				// a server and LM Studio cannot be combined
				Dialogs.showMessageDialog(parent, Messages.tr("screen.agent.server.lmstudio"),
						existing == null ? Messages.tr("screen.agent.new") : Messages.tr("screen.agent.edit"), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			break;
		}
		draft.setName(nameField.getText().trim());
		// Falls back to the registry default when no kind was selected.
		draft.setWindowKind(chosenKind == null ? registry.defaultKind() : chosenKind.kind());
		draft.setWorkingDirectory(blankToNull(workingDirectory.getText()));
		draft.setOwnWorktree(worktree.ticked());
		if (existing == null) {
			draft.setIncognito(incognito.isEnabled() && incognito.isSelected());
		}
		draft.setTeamLead(teamLead.isEnabled() && teamLead.isSelected());
		// Cleared for every kind that is not a conversation kind, even when the field still holds
		// text.
		draft.setCommand(commandField.isEnabled() ? blankToNull(commandField.getText()) : null);
		// A pinned model is dropped when the agent leaves LM Studio or the row is hidden.
		draft.setLmStudioModel(onLmStudio ? lmStudio.selected() : null);
		if (onServer) {
			// Built fresh rather than edited, so unticking the box or switching servers leaves no
			// stale fields.
			ServerSpec spec = new ServerSpec();
			if (chosenServer instanceof NetServers.Server saved) {
				spec.setServer(saved.id());
				spec.setServerName(saved.name());
			} else if (chosenServer instanceof MissingServer missing) {
				spec.setServer(missing.id());
				spec.setServerName(missing.name());
			}
			spec.setFolder(blankToNull(serverFolder.getText()));
			draft.setServer(spec);
		} else {
			draft.setServer(null);
		}
		Object chosenProfile = profileChoice.getSelectedItem();
		// NO_PROFILE falls to null, which clears the profile; a missing reference is written back
		// as it was.
		draft.setProfileId(chosenProfile instanceof ProfilePlaces.Located located ? located.ref().toString()
				: chosenProfile instanceof MissingProfile missing ? missing.ref().toString() : null);
		return draft;
	}

	/**
	 * Loads the known servers into the chooser, keeping the current choice selected; a chosen server the list lacks is
	 * added as missing. When the servers cannot be read, it shows only the chosen server (or a notice when there is none)
	 * and disables the chooser.
	 */
	private static void fillServers(JComboBox<Object> choice, ServerSpec current) {
		// Read before removeAllItems clears the selection. The order is the selected server, then
		// the selected missing one, then the original spec.
		Object keep = choice.getSelectedItem();
		String chosenId = keep instanceof NetServers.Server saved ? saved.id()
				: keep instanceof MissingServer missing ? missing.id()
				: current != null && current.isSet() ? current.getServer() : null;
		choice.removeAllItems();
		List<NetServers.Server> servers;
		try {
			servers = NetServers.list();
		} catch (IOException e) {
			if (chosenId != null) {
				MissingServer kept = new MissingServer(chosenId, name(current, chosenId), false);
				choice.addItem(kept);
				choice.setSelectedItem(kept);
			} else {
				choice.addItem(Messages.tr("screen.agent.server.no.net"));
			}
			choice.setEnabled(false);
			return;
		}
		choice.setEnabled(true);
		// The "none" notice appears only when there are no servers and nothing to keep, so a kept
		// missing server is never paired with it.
		if (servers.isEmpty() && chosenId == null) {
			choice.addItem(Messages.tr("screen.agent.server.none"));
		}
		servers.forEach(choice::addItem);
		if (chosenId != null) {
			// Matched by id, so a renamed server is still selected, under its new name.
			Optional<NetServers.Server> found =
					servers.stream().filter(each -> each.id().equals(chosenId)).findFirst();
			if (found.isPresent()) {
				choice.setSelectedItem(found.get());
			} else {
				// The list was read and lacks this id, so the entry is marked gone and the
				// renderer shows the missing notice.
				MissingServer missing = new MissingServer(chosenId, name(current, chosenId), true);
				choice.addItem(missing);
				choice.setSelectedItem(missing);
			}
		}
	}

	private static String name(ServerSpec current, String chosenId) {
		// Uses the spec's stored name only when the id is the spec's own. For example, a spec for
		// "s1" named "Build" gives "Build" for "s1" and "s2" for "s2".
		return current != null && chosenId.equals(current.getServer()) && current.getServerName() != null
				? current.getServerName() : chosenId;
	}

	/** A chosen server that is not in the current server list; {@code gone} when the list was read without it. */
	private record MissingServer(String id, String name, boolean gone) {
	}

	/**
	 * Lets the user pick a directory, starting at the field's folder when it exists under the project root, and writes
	 * the pick into the field as {@code ProjectDesktop.workingDirectoryValue} gives it.
	 */
	private static void browseWorkingDirectory(Component parent, JTextField field, Path projectRoot) {
		JFileChooser chooser = Dialogs.fileChooser();
		chooser.setDialogTitle(Messages.tr("screen.agent.choose.folder"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		Path root = projectRoot.toAbsolutePath().normalize();
		Path start = root;
		try {
			String current = field.getText().trim();
			if (!current.isEmpty()) {
				// A relative text resolves against the root. An absolute text resolves to itself,
				// because resolve returns an absolute argument unchanged.
				Path candidate = root.resolve(current).normalize();
				if (Files.isDirectory(candidate)) {
					start = candidate;
				}
			}
		} catch (InvalidPathException ignored) {
			// not a usable path; start at the project root
		}
		// The root itself may not exist, and then the chooser opens at its own default.
		if (Files.isDirectory(start)) {
			chooser.setSelectedFile(start.toFile());
		}
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			// A null result clears the field instead of writing "null".
			String value = ProjectDesktop.workingDirectoryValue(chooser.getSelectedFile().toPath(), root);
			field.setText(value == null ? "" : value);
		}
	}

	/**
	 * Opens the instruction dialog for one agent and returns the instruction, or null if cancelled or blank.
	 */
	public static String instruction(Component parent, String agent, PromptHistory history) {
		JTextArea text = new JTextArea(6, 52);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JPanel panel = new JPanel(new BorderLayout(4, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		panel.add(new JLabel(Messages.tr("screen.agent.send.to", agent)), BorderLayout.NORTH);
		panel.add(new JScrollPane(text), BorderLayout.CENTER);
		panel.add(recentBar(parent, history, text), BorderLayout.SOUTH);
		int choice = Dialogs.showConfirmDialog(parent, panel, Messages.tr("screen.agent.send.instruction"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel and a blank text both give null, and surrounding whitespace is stripped from the
		// sent text.
		return choice == JOptionPane.OK_OPTION && !text.getText().isBlank() ? text.getText().strip() : null;
	}

	/**
	 * One broadcast target offered by the dialog.
	 */
	public record Candidate(String agentId, String name) {
	}

	/**
	 * The broadcast dialog's answer: one instruction, the agents to give it to, and whether each gets a completing Enter.
	 */
	public record Broadcast(String instruction, List<String> agentIds, boolean appendNewline) {
	}

	/**
	 * Opens the broadcast dialog — an instruction field plus a list of target agents, all selected at first — and
	 * returns the answer, or null when there are no candidates, when cancelled, or when nothing would be sent.
	 */
	public static Broadcast broadcast(Component parent, List<Candidate> candidates, PromptHistory history) {
		// With no candidates the form is never built; an information message explains why.
		if (candidates.isEmpty()) {
			Dialogs.showMessageDialog(parent, Messages.tr("screen.agent.broadcast.nobody"),
					Messages.tr("screen.agent.broadcast"), JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		DefaultListModel<Candidate> model = new DefaultListModel<>();
		candidates.forEach(model::addElement);
		JList<Candidate> list = new JList<>(model);
		// Every candidate starts selected, in the order given.
		list.setSelectionInterval(0, candidates.size() - 1);
		list.setCellRenderer(renderer(value -> value instanceof Candidate candidate ? candidate.name() : ""));
		JButton selectAll = new JButton(Messages.tr("screen.agent.select.all"));
		selectAll.addActionListener(event -> list.setSelectionInterval(0, model.size() - 1));
		JButton selectNone = new JButton(Messages.tr("screen.agent.select.none"));
		selectNone.addActionListener(event -> list.clearSelection());
		JPanel selection = new JPanel(new BorderLayout(4, 4));
		JPanel selectionButtons = new JPanel();
		selectionButtons.add(selectAll);
		selectionButtons.add(selectNone);
		selection.add(new JLabel(Messages.tr("screen.agent.send.to.label")), BorderLayout.NORTH);
		selection.add(new JScrollPane(list), BorderLayout.CENTER);
		selection.add(selectionButtons, BorderLayout.SOUTH);
		// A fixed size keeps long agent names from widening the list column.
		selection.setPreferredSize(new Dimension(200, 220));
		JTextArea text = new JTextArea(6, 44);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JCheckBox appendNewline = new JCheckBox(Messages.tr("screen.agent.complete.line"), true);
		JPanel right = new JPanel(new BorderLayout(4, 4));
		right.add(new JScrollPane(text), BorderLayout.CENTER);
		JPanel footer = new JPanel(new BorderLayout());
		footer.add(appendNewline, BorderLayout.NORTH);
		footer.add(recentBar(parent, history, text), BorderLayout.SOUTH);
		right.add(footer, BorderLayout.SOUTH);
		JPanel form = new JPanel(new BorderLayout(6, 6));
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		form.add(selection, BorderLayout.WEST);
		form.add(right, BorderLayout.CENTER);
		int choice = Dialogs.showConfirmDialog(parent, form, Messages.tr("screen.agent.broadcast"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel or a blank instruction returns null silently, before the targets are looked at.
		if (choice != JOptionPane.OK_OPTION || text.getText().isBlank()) {
			return null;
		}
		// Ids come out in list order, not in the order they were clicked.
		List<String> targets = list.getSelectedValuesList().stream().map(Candidate::agentId).toList();
		if (targets.isEmpty()) {
			Dialogs.showMessageDialog(parent, Messages.tr("screen.agent.broadcast.none.selected"),
					Messages.tr("screen.agent.broadcast"), JOptionPane.INFORMATION_MESSAGE);
			return null;
		}
		// The stripped text is sent; the checkbox, ticked by default, tells the caller whether to
		// add the Enter.
		return new Broadcast(text.getText().strip(), targets, appendNewline.isSelected());
	}

	/**
	 * A bar with a Recent button that lists the history's prompts; picking one fills the text area without sending it.
	 */
	private static Component recentBar(Component parent, PromptHistory history, JTextArea target) {
		JPanel bar = new JPanel(new BorderLayout());
		JButton recent = new JButton(Messages.tr("screen.agent.recent"));
		// Disabled when there is no history or it is empty, so the listener below only runs with a
		// non-null history.
		recent.setEnabled(history != null && !history.isEmpty());
		recent.addActionListener(event -> {
			JPopupMenu menu = new JPopupMenu();
			for (String prompt : history.entries()) {
				// The menu shows a label made from the prompt, and the full prompt stays available
				// as the tooltip.
				JMenuItem item = new JMenuItem(PromptHistory.label(prompt));
				item.setToolTipText(prompt);
				item.addActionListener(chosen -> {
					target.setText(prompt);
					// Puts the caret at the end, so typing goes on after the recalled prompt.
					target.setCaretPosition(target.getDocument().getLength());
				});
				menu.add(item);
			}
			menu.show(recent, 0, recent.getHeight());
		});
		bar.add(recent, BorderLayout.WEST);
		bar.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
		return bar;
	}

	/**
	 * An independent copy of an agent; the dialog works on it, so a cancelled form changes nothing. A null agent gives
	 * a fresh definition.
	 */
	static AgentDefinition copyOf(AgentDefinition existing) {
		// The server spec is duplicated through its copy method because the form replaces it. The
		// other fields are assigned as they are.
		AgentDefinition copy = new AgentDefinition();
		if (existing == null) {
			return copy;
		}
		copy.setId(existing.getId());
		copy.setName(existing.getName());
		copy.setWindowKind(existing.getWindowKind());
		copy.setWorkingDirectory(existing.getWorkingDirectory());
		copy.setProfileId(existing.getProfileId());
		copy.setCommand(existing.getCommand());
		copy.setLmStudioModel(existing.getLmStudioModel());
		copy.setServer(existing.getServer() == null ? null : existing.getServer().copy());
		copy.setOwnWorktree(existing.isOwnWorktree());
		copy.setTeamLead(existing.isTeamLead());
		copy.setTeamLeadId(existing.getTeamLeadId());
		copy.setReviewer(existing.isReviewer());
		copy.setIncognito(existing.isIncognito());
		copy.setWorktree(existing.getWorktree());
		copy.setWorktreeBranch(existing.getWorktreeBranch());
		copy.setWorktreeStartBranch(existing.getWorktreeStartBranch());
		copy.setWorktreeStartCommit(existing.getWorktreeStartCommit());
		copy.setWorktreeReady(existing.isWorktreeReady());
		copy.setCreatedAt(existing.getCreatedAt());
		return copy;
	}

	/** The "no profile" entry of the profile choice. */
	private static final Object NO_PROFILE = new Object();

	/** A profile reference that no listed profile matches; kept selected so an untouched form does not erase it. */
	private record MissingProfile(ProfileRef ref) {
	}

	/**
	 * The provider a profile decides the window for: only for an unset, terminal or conversation kind, and only when the
	 * profile's provider has its conversation window among the providers.
	 */
	static Optional<AgentProvider> decidedBy(Profile profile, String kind, List<AgentWindowProvider> providers) {
		// A null kind, or any kind starting with "terminal." or "chat.", lets the profile decide.
		// Another kind, such as one the user chose by hand, keeps its window. For example, kind
		// null with a Pi profile gives Pi only when the Pi conversation kind is registered.
		if (profile == null || kind != null && !kind.startsWith("terminal.") && !kind.startsWith("chat.")) {
			return Optional.empty();
		}
		return AgentProvider.byId(profile.getHarness().getProvider())
				.filter(provider -> providers.stream().anyMatch(each -> each.kind().equals(ChatAgentWindowProvider.kindFor(provider))));
	}

	/**
	 * The window providers of the given provider's conversation kind.
	 */
	static List<AgentWindowProvider> kindsFor(AgentProvider provider, List<AgentWindowProvider> providers) {
		// Empty when the provider's conversation kind is not registered; decidedBy rules that case
		// out before this is called.
		String chat = ChatAgentWindowProvider.kindFor(provider);
		return providers.stream().filter(each -> each.kind().equals(chat)).toList();
	}

	/**
	 * Selects the entry with the wanted kind (the fallback when the kind is null) and returns whether there is one; a
	 * wanted kind not among the entries leaves the selection untouched, so a fallback can follow.
	 */
	private static boolean selectKind(JComboBox<AgentWindowProvider> choice, List<AgentWindowProvider> providers,
			String kind, String fallback) {
		// When both are null, wanted is null and equals never matches, so the method returns false
		// and selects nothing.
		String wanted = kind == null ? fallback : kind;
		for (int index = 0; index < providers.size(); index++) {
			if (providers.get(index).kind().equals(wanted)) {
				// The index refers to the given list, so the caller must pass the list that backs
				// the combo's model.
				choice.setSelectedIndex(index);
				return true;
			}
		}
		return false;
	}

	/** A list cell renderer whose text comes from the given function. */
	private static DefaultListCellRenderer renderer(Function<Object, String> label) {
		return new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Replaces the default toString text, including for null values and sentinel
				// entries.
				setText(label.apply(value));
				return component;
			}
		};
	}

	/** Puts a label and a field in one row of the form and returns the label. */
	private static JLabel addRow(JPanel form, GridBagConstraints constraints, int row, String label, java.awt.Component field) {
		// Mutates the caller's constraints, so each call sets every field it depends on. The
		// insets, anchor and fill set by the caller carry through.
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.weightx = 0;
		JLabel name = new JLabel(label);
		form.add(name, constraints);
		constraints.gridx = 1;
		constraints.weightx = 1;
		form.add(field, constraints);
		return name;
	}

	private static String blankToNull(String value) {
		// Trims kept text as well. For example, "  src  " gives "src" and "   " gives null.
		return value == null || value.isBlank() ? null : value.trim();
	}
}
