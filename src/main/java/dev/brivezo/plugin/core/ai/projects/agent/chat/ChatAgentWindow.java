package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindow;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.agent.CommanderTools;
import dev.brivezo.plugin.core.ai.projects.agent.IncognitoRoom;
import dev.brivezo.plugin.core.ai.projects.agent.UserCommands;
import dev.brivezo.plugin.core.ai.projects.agent.messages.AgentActions;
import dev.brivezo.plugin.core.ai.projects.agent.messages.ChatMail;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.AgentWorktrees;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.WorktreeSetup;
import dev.brivezo.plugin.core.ai.projects.agent.worktree.WorktreeStart;
import dev.brivezo.plugin.core.ai.projects.connector.AgentConnector;
import dev.brivezo.plugin.core.ai.projects.connector.SkillCatalog;
import dev.brivezo.plugin.core.ai.projects.host.LocalHost;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.model.McpServerSpec;
import dev.brivezo.plugin.core.ai.projects.profile.ProfilePlaces;
import dev.brivezo.plugin.core.ai.projects.profile.ProfileRef;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationIndex;

import dev.brivezo.plugin.core.ai.projects.remote.RemoteView;
import dev.brivezo.plugin.core.ai.projects.runtime.ModelSpend;
import dev.brivezo.plugin.core.ai.projects.runtime.SessionRecord;
import dev.brivezo.plugin.core.ai.projects.store.Json;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;
import dev.brivezo.plugin.core.ai.projects.store.TranscriptStore;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;
import dev.brivezo.plugin.core.ai.projects.ui.screen.ChatPreferences;
import dev.brivezo.plugin.core.ai.projects.ui.welcome.InstallHint;
import lombok.extern.slf4j.Slf4j;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * One agent's chat: the transcript above a composer, talking to one backend's session. Every
 * event the session reports is shown, saved to the agent's transcript as one JSON line, and
 * read by the rules for failures, limits, stalls and the context; what the host must know goes
 * out through its {@link AgentWindowHost}.
 */
@Slf4j
final class ChatAgentWindow implements AgentWindow, ConversationView.Actions, ChatComposer.Owner {

    /** Marks the start of a new conversation in the transcript (LegacyTranscript splits on it). */
    static final String NEW_CONVERSATION = "New conversation.";
    /** What an automatic send says: after a usage limit, a stall or an interrupted turn. */
    static final String CONTINUE = "continue";
    /** How much of the transcript's end a reopened window shows. */
    private static final int RESTORE_CHARS = 2_000_000;
    /** Retries of a turn that failed on something passing, each after a longer wait. */
    private static final int MOST_RETRIES = 3;
    private static final int RETRY_MS = 10_000;
    private static final int STALL_CHECK_MS = 15_000;
    private static final int TITLE_CHARS = 60;

    private final ChatBackend backend;
    private final AgentWindowContext context;
    private final AgentWindowHost host;
    private final AgentDefinition agent;
    private final ProjectStore store;
    private final SessionRecord record;
    private final ChatPreferences preferences;
    private final AgentConnector connector;
    /** Where the session runs: inside the agent's own worktree once it has one. */
    private Path folder;

    private final JPanel panel = new JPanel(new BorderLayout());
    private final ConversationView view;
    private final ChatHeader header;
    private final ChatComposer composer;
    private final ChatFiles files;
    /** The LM Studio banner of a Pi agent on an LM Studio model on this computer, else null. */
    private final LmStudioBanner lmStudio;
    /** That model, or null. */
    private final String lmStudioModel;
    private final ChatLoader loader;

    /** What the transcript holds since the last new conversation; the context hint reads it. */
    private final List<AgentEvent> history = new ArrayList<>();
    /** Reply chunks not yet saved: a reply is saved as one line once something else follows it. */
    private AgentEvent.MessageChunk unsaved;
    private final StringBuilder reply = new StringBuilder();
    private final StallWatch stall = new StallWatch(Instant::now);
    private final Timer stallTimer = new Timer(STALL_CHECK_MS, e -> checkStall());
    private final AutoContinue autoContinue = new AutoContinue(() -> prompt(CONTINUE), Instant::now);
    /** The window as the phone view sees it. */
    private final ChatRemote remote = new ChatRemote(this);

    private AgentSession session;
    /** An incognito agent's throwaway folder, opened when the window is built and wiped when it closes. */
    private volatile IncognitoRoom room;
    /** The agent's transcripts and conversations: the project's, or an incognito agent's room's. */
    private final TranscriptStore transcripts;
    private final ConversationIndex conversations;
    private AgentStatus status = AgentStatus.STOPPED;
    private String title;
    private String model;
    private String effort;
    private AccessMode access = AccessMode.ASK;
    private MissingCliCard missing;
    private CompactingDialog compacting;
    private Instant turnStarted;
    private String lastPrompt;
    private List<AgentEvent.Attachment> lastAttachments = List.of();
    private int retries;
    private boolean restored;
    /** Set when the transcript ended inside a turn: the window was closed while the agent worked. */
    private boolean cutShort;
    /** Set by a stop, so a start still making the agent's worktree gives up between its steps. */
    private AtomicBoolean calledOff = new AtomicBoolean();

    ChatAgentWindow(ChatBackend backend, AgentWindowContext context) {
        this.backend = backend;
        this.context = context;
        this.host = context.host();
        this.agent = context.agent();
        this.store = context.store();
        try {
            // Nothing of an incognito chat goes to the project: its record and transcripts live in its room.
            this.room = agent.isIncognito() ? IncognitoRoom.open(context.projectRoot(), agent.getId()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.record = room != null ? room.session() : store.session(agent.getId());
        this.transcripts = room != null ? room.transcripts() : store.transcripts();
        this.conversations = room != null ? room.conversations() : store.history();
        this.preferences = new ChatPreferences(context.settings());
        this.connector = AgentProvider.byId(backend.id()).map(AgentProvider::connector).orElse(null);
        this.folder = AgentWorktrees.workingDirectory(agent, context.projectRoot(),
                AgentWindowContext.allowedRoots(context.project(), context.projectRoot()));
        this.view = new ConversationView(folder, this, !host.opensFolders() ? null : new LinkMenu.Places() {
            @Override public void terminal(Path where) { host.openTerminal(where); }
            @Override public void filePanels(Path where) { host.openFilePanels(where); }
            @Override public void sound(String name) { host.playSound(name); }
        });
        this.files = new ChatFiles(folder, host, store, agent, record,
                room != null ? room.directory() : store.paths().directory());
        this.header = new ChatHeader(accessModes());
        this.composer = new ChatComposer(this, panel);
        ChatFiles.Start fork = ChatFiles.takeStart(record.getHistoryId());
        if (fork != null) {
            model = fork.model();
            effort = fork.effort();
            access = fork.access();
            composer.insert(fork.draft());
        } else if (connector != null && agent.getCommand() != null) {
            // The definition's own command may name an access (a teammate's carries its plan's).
            access = LaunchOverrides.accessIn(List.of(agent.getCommand().strip().split("\\s+")), connector).orElse(access);
        }
        this.loader = new ChatLoader(agent.getId(), host, composer.input()::requestFocusInWindow);
        header.access.setSelectedItem(access);
        header.onPick(header.model, this::modelChoices, this::chooseModel);
        // "default" stays on offer, so an effort once picked can be dropped again.
        header.onPick(header.effort, () -> session == null ? List.of()
                : Stream.concat(Stream.of(ForkDialog.DEFAULT), session.efforts().stream()).toList(), this::chooseEffort);
        // Until an effort is picked the CLI's own default is in use.
        header.fill(header.effort, List.of(), ForkDialog.DEFAULT);
        header.access.addActionListener(e -> chooseAccess((AccessMode) header.access.getSelectedItem()));
        header.interrupt.addActionListener(e -> interrupt());
        header.fresh.addActionListener(e -> newConversation());
        header.find.addActionListener(e -> view.findBar().open(null));
        header.finish.addActionListener(e -> host.finishWorktree(agent.getId()));
        header.finish.setVisible(AgentWorktrees.folder(agent, context.projectRoot()) != null);
        // Ctrl+F (Cmd+F) anywhere in the window opens the find bar as well.
        panel.registerKeyboardAction(e -> view.findBar().open(null), javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_F, Dialogs.menuShortcutMask()), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        header.showCost(record.getCostUsd());
        this.lmStudioModel = backend == ChatBackend.PI && (agent.getServer() == null || !agent.getServer().isSet())
                ? agent.getLmStudioModel() : null;
        this.lmStudio = lmStudioModel == null ? null : new LmStudioBanner(lmStudioModel);
        JPanel top = new JPanel(new BorderLayout());
        top.add(header, BorderLayout.PAGE_START);
        if (lmStudio != null) {
            top.add(lmStudio, BorderLayout.PAGE_END);
        }
        panel.add(top, BorderLayout.PAGE_START);
        panel.add(view, BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(loader.row, BorderLayout.PAGE_START);
        bottom.add(composer, BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.PAGE_END);
        TypingSound.shared().setEnabled(preferences.animateReplies());
        RemoteView.shared().register(remote);
    }

    @Override
    public JComponent component() {
        return panel;
    }

    @Override
    public AgentStatus status() {
        return status;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String model() {
        // Without a pick, the model in use is the one the session reported.
        return model != null ? model : (String) header.model.getSelectedItem();
    }

    @Override
    public String effort() {
        return effort;
    }

    @Override
    public RemoteView.Source remote() {
        return remote;
    }

    AgentDefinition agent() {
        return agent;
    }

    ProjectStore store() {
        return store;
    }

    Instant turnStarted() {
        return turnStarted;
    }

    /** The conversation so far, with the reply still streaming in, for a phone that opens it. */
    List<AgentEvent> events() {
        List<AgentEvent> events = new ArrayList<>(history);
        if (unsaved != null) {
            events.add(unsaved);
        }
        return events;
    }

    // ------------------------------------------------------------------ the session's life

    @Override
    public void start() {
        if (!restored) {
            restored = true;
            restore();
        }
        if (session != null) {
            return;
        }
        if (lmStudio != null) {
            lmStudio.check();
        }
        setStatus(AgentStatus.STARTING);
        AtomicBoolean stopped = new AtomicBoolean();
        // A start still in flight hands on nothing: this one takes its place.
        calledOff.set(true);
        calledOff = stopped;
        // A fresh conversation may start in a worktree of its own; a resumed one stays where it ran.
        WorktreeStart.Need need = WorktreeStart.need(context, record.getConversationId() == null);
        Thread.ofVirtual().name("chat-start-" + agent.getId()).start(() -> {
            AgentSession started = null;
            try {
                if (need != WorktreeStart.Need.NONE && !worktreeReady(need, stopped)) {
                    return;
                }
                started = open();
                started.start();
                AgentSession ready = started;
                // A start called off meanwhile (the window stopped, closed or restarted) hands on nothing.
                SwingUtilities.invokeLater(() -> {
                    if (stopped.get()) {
                        ready.close();
                    } else {
                        started(ready);
                    }
                });
            } catch (IOException e) {
                if (started != null) {
                    started.close();
                }
                SwingUtilities.invokeLater(() -> failedToStart(e));
            }
        });
    }

    /**
     * Makes or prepares the agent's own worktree before its session starts, showing the notices
     * and the setup command's run in the transcript; false when the session must not start.
     */
    private boolean worktreeReady(WorktreeStart.Need need, AtomicBoolean stopped) {
        String setup = "worktree-setup-" + Instant.now().toEpochMilli();
        WorktreeStart.Result result = WorktreeStart.run(context, need, false, stopped::get, new WorktreeStart.Ui() {
            @Override public void notice(String message, boolean error) { later(new AgentEvent.Notice(message, error)); }
            @Override public void setupStarted(String command) {
                later(new AgentEvent.ToolCall(setup, null, Messages.tr("chat.worktree.setup"), command, null));
            }
            @Override public void setupOutput(String line) { later(new AgentEvent.ToolOutput(setup, line + "\n")); }
            @Override public void setupEnded(WorktreeSetup.Run run) {
                later(new AgentEvent.ToolResult(setup, !run.ok(), run.tail()));
            }
        });
        if (result.kind() == WorktreeStart.Kind.READY) {
            folder = AgentWorktrees.workingDirectory(agent, context.projectRoot(),
                    AgentWindowContext.allowedRoots(context.project(), context.projectRoot()));
            return !stopped.get();
        }
        if (result.message() != null) {
            SwingUtilities.invokeLater(() -> {
                setStatus(AgentStatus.FAILED);
                heard(new AgentEvent.Notice(result.message(), true));
            });
        }
        return false;
    }

    private void later(AgentEvent event) {
        SwingUtilities.invokeLater(() -> heard(event));
    }

    /** The session as the agent's launch decides it: its command, access and working folder. */
    private AgentSession open() throws IOException {
        List<String> own = agent.getCommand() == null || agent.getCommand().isBlank() ? List.of()
                : List.of(agent.getCommand().strip().split("\\s+"));
        String executable = own.isEmpty() ? backend.cli().executable() : own.getFirst();
        if (lmStudioModel != null && model == null) {
            // Pi reaches LM Studio as a provider of its models.json.
            PiLmStudio.register(PiLmStudio.modelsFile(), lmStudioModel);
        }
        // The definition's command runs with its options (a model, an effort); the pickers' choices override them.
        List<String> base = backend.command(executable);
        base.addAll(own.subList(Math.min(1, own.size()), own.size()));
        List<String> command = ChatFiles.forked(LaunchOverrides.apply(base, connector,
                        lmStudioModel != null && model == null ? PiLmStudio.model(lmStudioModel) : model, effort),
                backend, conversations.entry(record.getHistoryId()).orElse(null), record.getConversationId());
        Optional<List<String>> withAccess = connector == null ? Optional.empty()
                : LaunchOverrides.applyAccess(command, connector, access);
        // The session is handed the whole environment: the host passes on nothing else.
        Map<String, String> environment = new HashMap<>(System.getenv());
        List<String> launched = new ArrayList<>(withAccess.orElse(command));
        if (backend == ChatBackend.CLAUDE_CODE) {
            // How to message the project's other agents is part of the agent's instructions.
            launched.addAll(List.of("--append-system-prompt", ChatMail.BRIEFING));
        }
        List<McpServerSpec> servers = profileServers();
        if (connector != null && servers.stream().anyMatch(CommanderTools::is)) {
            // The profile turns the Commander tools on: the CLI reaches the host's endpoint as an MCP server.
            try {
                CommanderTools.Endpoint tools = host.openCommanderTools(agent.getId(), agent.displayName(), access.id());
                environment.put(CommanderTools.URL_VARIABLE, tools.url());
                environment.put(CommanderTools.TOKEN_VARIABLE, tools.token());
                AgentConnector.McpSetup mcp = connector.mcpSetup(CommanderTools.withCommander(servers), false,
                        List.of(), (room != null ? room.directory() : store.paths().directory())
                                .resolve("runtime").resolve(agent.getId()));
                launched.addAll(1, mcp.arguments());
                CommanderTools.withAddress(launched, tools.url());
                environment.putAll(mcp.environment());
            } catch (IllegalStateException e) {
                // A host without the tools starts the agent without them.
                log.warn("No Commander tools for {}: {}", agent.getId(), e.getMessage());
            }
        }
        if (agent.isIncognito()) {
            launched = incognito(launched, environment);
        }
        // An agent whose definition names a server runs its CLI there.
        ChatBackend.Launch launch = agent.getServer() != null && agent.getServer().isSet()
                ? ServerLaunch.on(agent.getServer(), launched, record.getConversationId())
                : new ChatBackend.Launch(LocalHost.INSTANCE, launched,
                        environment, folder.toString(), record.getConversationId());
        AgentSession opened = backend.open(launch, event -> SwingUtilities.invokeLater(() -> heard(event)));
        if (withAccess.isEmpty()) {
            // A CLI without access flags takes the mode in its protocol.
            opened.openWithAccess(access);
        }
        return opened;
    }

    /** Points the CLI at a fresh throwaway home inside the agent's room, so nothing of the chat stays in its own. */
    private List<String> incognito(List<String> launched, Map<String, String> environment) throws IOException {
        if (room == null) {
            room = IncognitoRoom.open(context.projectRoot(), agent.getId());
        }
        try {
            switch (backend) {
                case GROK -> GrokIncognito.prepare(environment, room.runtimeDirectory());
                case OPENCODE -> OpenCodeIncognito.prepare(environment, room.runtimeDirectory());
                case ANTIGRAVITY -> AntigravityIncognito.prepare(environment, room.runtimeDirectory());
                default -> { }
            }
        } catch (AgentLaunch.Refused e) {
            throw new IOException(e.getMessage(), e);
        }
        // Antigravity takes its home as flags; the others read it from the environment.
        return AntigravityIncognito.command(launched, environment);
    }

    /** The MCP servers of the agent's profile, from the project's or the library's profiles. */
    private List<McpServerSpec> profileServers() {
        ProfilePlaces places = new ProfilePlaces(store.paths().profilesDirectory(),
                ProjectPaths.defaultCommanderHome().resolve("profiles"));
        return ProfileRef.parse(agent.getProfileId()).flatMap(places::find)
                .map(located -> located.profile().getHarness().getMcpServers()).orElse(List.of());
    }

    private void started(AgentSession started) {
        session = started;
        if (missing != null) {
            missing.dropActions();
            missing = null;
        }
        setStatus(AgentStatus.IDLE);
        // A fresh conversation's start may just have made the agent's worktree.
        header.finish.setVisible(AgentWorktrees.folder(agent, context.projectRoot()) != null);
        header.fill(header.effort, started.efforts(), effort == null ? ForkDialog.DEFAULT : effort);
        // Without a pick, the model the session reported as it started (heard before this) stays shown.
        header.fill(header.model, modelChoices(), model());
        stallTimer.start();
        if (cutShort && preferences.continueInterrupted()) {
            cutShort = false;
            prompt(CONTINUE);
        }
    }

    private void failedToStart(IOException e) {
        setStatus(AgentStatus.FAILED);
        if (notInstalled(e) != null) {
            showMissing(notInstalled(e).getMessage());
        } else {
            heard(new AgentEvent.Notice(e.getMessage(), true));
            signInIfNeeded(e.getMessage());
        }
    }

    /** The "not installed" refusal behind a failed start, or null when it failed for another reason. */
    static AgentLaunch.NotInstalled notInstalled(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof AgentLaunch.NotInstalled missing) {
                return missing;
            }
        }
        return null;
    }

    private void showMissing(String message) {
        Map<String, String> others = new LinkedHashMap<>(host.installedConversationKinds());
        others.remove("chat." + backend.id());
        // The card offers install and ask-agent only for a CLI missing on the agent's server.
        InstallHint hint = InstallHint.forExecutable(backend.cli().executable()).orElse(null);
        String server = AgentLaunch.NotInstalled.serverIn(message).orElse(null);
        missing = new MissingCliCard(message, backend.cli().executable(), new MissingCliCard.Actions(
                this::start, host.editsAgents() ? () -> host.editAgent(agent.getId()) : null, others,
                kind -> host.changeConversationKind(agent.getId(), kind),
                hint == null ? null : () -> host.openTerminal(agent.getServer(), hint.getServerInstallCommand()),
                hint == null ? null : () -> host.delegate(agent.getId(), Messages.tr("chat.missing.server.ask.agent"),
                        Messages.tr("chat.missing.server.ask.agent.task", backend.cli().executable(), server,
                                hint.getServerInstallCommand()))),
                ConversationView::font, ConversationView::error, ConversationView::muted);
        view.addCard(missing);
    }

    @Override
    public void stop() {
        calledOff.set(true);
        stallTimer.stop();
        autoContinue.cancel();
        stall.reset();
        closeCompacting();
        if (session != null) {
            session.close();
            session = null;
        }
        saveReply();
        host.closeCommanderTools(agent.getId());
        loader.turnEnded();
        setStatus(AgentStatus.STOPPED);
    }

    @Override
    public void close() {
        stop();
        files.close();
        attentionCleared();
        RemoteView.shared().unregister(remote);
        if (room != null) {
            room.wipe();
        }
    }

    /** Starts the same conversation afresh, as after a stall or a new access mode. */
    private void restart() {
        if (session != null) {
            session.close();
            session = null;
        }
        start();
    }

    // ------------------------------------------------------------------ prompts

    @Override
    public void prompt(String text) {
        send(text, List.of());
    }

    @Override
    public boolean send(String text, List<AgentEvent.Attachment> attachments) {
        if (text == null || text.isBlank() && attachments.isEmpty()) {
            return false;
        }
        if (ChatMail.startsWithCommand(text)) {
            // The user's /nu_chat lines prompt other agents of the project, not this one.
            for (ChatMail.Letter letter : ChatMail.in(text)) {
                try {
                    String to = AgentActions.promptInProject(agent.getId(), letter.to() == null ? "" : letter.to(), letter.text());
                    heard(new AgentEvent.Notice(Messages.tr("chat.mail.sent", to), false));
                } catch (AgentActions.Refusal refusal) {
                    heard(new AgentEvent.Notice(refusal.getMessage(), true));
                }
            }
            return true;
        }
        if (session == null) {
            heard(new AgentEvent.Notice(Messages.tr("chat.not.running"), true));
            return false;
        }
        if (title == null) {
            titled(text.strip().lines().findFirst().orElse(""));
        }
        // Every CLI takes a prompt, so the role briefing goes with the conversation's first one.
        String briefing = history.stream().anyMatch(AgentEvent.UserMessage.class::isInstance) ? null
                : host.instructions(agent.getId());
        heard(new AgentEvent.UserMessage(text, attachments, Instant.now()));
        recordConversation();
        store.flush();
        lastPrompt = text;
        lastAttachments = attachments;
        turnStarted = Instant.now();
        reply.setLength(0);
        stall.turnStarted();
        autoContinue.cancel();
        setStatus(AgentStatus.WORKING);
        loader.turnStarted();
        String notes = host.promptNotes(agent.getId());
        String asked = briefing == null ? text : briefing + "\n\n" + text;
        String sent = notes == null || notes.isBlank() ? asked : asked + "\n\n" + notes;
        AgentSession to = session;
        files.turnStarts();
        Thread.ofVirtual().start(() -> {
            try {
                to.prompt(sent, attachments);
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> heard(new AgentEvent.TurnEnded(true, e.getMessage(), null, null, Instant.now())));
            }
        });
        return true;
    }

    @Override
    public void command(String name, String argument) {
        switch (name) {
            case "new" -> newConversation();
            case "skills" -> skills(argument);
            case "review" -> host.review(agent.getId());
            case "compact" -> {
                if (session != null && status == AgentStatus.IDLE) {
                    setStatus(AgentStatus.COMPACTING);
                    turnStarted = Instant.now();
                    stall.turnStarted();
                    compacting = CompactingDialog.show(panel);
                    background(() -> session.runCommand("compact", argument));
                }
            }
            default -> {
            }
        }
    }

    @Override
    public List<UserCommands.Entry> userCommands() {
        return host.userCommands();
    }

    private void skills(String filter) {
        if (connector == null) {
            return;
        }
        Path home = Path.of(System.getProperty("user.home"));
        SkillCatalog.Listing listing = SkillCatalog.list(connector.ownSkillFolders(home, List.of(folder)));
        SkillsPopup.show(panel, agent.displayName(), listing, filter,
                entry -> composer.insert("/" + entry.getName() + " "),
                problem -> heard(new AgentEvent.Notice(problem, true)));
    }

    void interrupt() {
        if (session != null) {
            background(session::interrupt);
        }
    }

    private void newConversation() {
        if (!host.beforeNewConversation(agent.getId())) {
            return;
        }
        stop();
        view.clear();
        record.setConversationId(null);
        // The next prompt records the new conversation under its own history entry.
        record.setHistoryId(UUID.randomUUID().toString());
        record.setCostUsd(0);
        record.setSpend(new ArrayList<>());
        store.markSessionDirty(agent.getId());
        header.showCost(0);
        header.context.setText("");
        save(new AgentEvent.Notice(NEW_CONVERSATION, false));
        // The notice closes the old conversation; the new one's text starts after it.
        history.clear();
        titled(null);
        host.sessionUpdated(agent.getId());
        start();
    }

    private void titled(String wanted) {
        String previous = title;
        title = wanted == null || wanted.length() <= TITLE_CHARS ? wanted : wanted.substring(0, TITLE_CHARS) + "\u2026";
        host.conversationTitled(agent.getId(), previous, title);
        RemoteView.shared().changed(remote);
    }

    // ------------------------------------------------------------------ answers from the transcript

    @Override
    public void answer(String requestId, String optionId) {
        remote.answered(requestId);
        answered(() -> session.answerPermission(requestId, optionId));
    }

    @Override
    public void answerQuestions(String requestId, List<List<String>> answers) {
        remote.answered(requestId);
        answered(() -> session.answerQuestions(requestId, answers));
    }

    private void answered(Call call) {
        if (session == null) {
            return;
        }
        attentionCleared();
        setStatus(AgentStatus.WORKING);
        background(call);
    }

    @Override
    public void fork(AgentEvent.UserMessage prompt) {
        if (backend != ChatBackend.CLAUDE_CODE) {
            heard(new AgentEvent.Notice(Messages.tr("chat.fork.unsupported", backend.cli().displayName()), true));
            return;
        }
        saveReply();
        // Without a pick, the model in use is the one the session reported.
        files.fork(panel, history, prompt, session, model(), effort, access,
                problem -> heard(new AgentEvent.Notice(problem, true)));
    }

    @Override
    public void restore(AgentEvent.FilesChanged changed, String path) {
        files.restore(panel, changed, path, problem -> heard(new AgentEvent.Notice(problem, true)));
    }

    private void attentionCleared() {
        host.attentionCleared(agent.getId());
    }

    // ------------------------------------------------------------------ events

    /** One event from the session (or the window itself), on the event thread. */
    void heard(AgentEvent event) {
        stall.heard();
        save(event);
        view.add(event);
        loader.heard(event);

        remote.heard(event);
        switch (event) {
            case AgentEvent.SessionStarted started -> {
                record.setConversationId(started.sessionId());
                if (started.model() != null && model == null) {
                    header.fill(header.model, modelChoices(), started.model());
                }
                store.markSessionDirty(agent.getId());
                host.sessionUpdated(agent.getId());
            }
            case AgentEvent.MessageChunk chunk -> {
                reply.append(chunk.text());
                TypingSound.shared().typing();
            }
            case AgentEvent.ToolCall call -> {
                stall.toolStarted(call.id());
                files.heard(call);
            }
            case AgentEvent.ToolResult result -> stall.toolEnded(result.id());
            case AgentEvent.PermissionRequest request -> {
                setStatus(AgentStatus.WAITING);
                host.attentionRequested(agent.getId(), request.title());
            }
            case AgentEvent.ContextUsage usage -> {
                header.context.setText(ContextTokens.label(usage, Locale.getDefault()));
                if (ContextHint.due(usage) && !ContextHint.given(history)) {
                    heard(new AgentEvent.Notice(ContextHint.text(usage, Locale.getDefault()), false));
                }
            }
            case AgentEvent.Notice notice when ContextHint.COMPACTED.equals(notice.text()) -> closeCompacting();
            case AgentEvent.TurnEnded end -> turnEnded(end);
            default -> {
            }
        }
    }

    private void turnEnded(AgentEvent.TurnEnded end) {
        closeCompacting();
        files.turnEnded(this::heard);
        double turnCost = AgentEvent.TurnEnded.costBetween(record.getCostUsd(), end.costUsd());
        if (end.costUsd() != null) {
            record.setCostUsd(end.costUsd());
            ModelSpend.add(record.getSpend(), model, effort, turnCost);
            header.showCost(record.getCostUsd());
            store.markSessionDirty(agent.getId());
        }
        StallWatch.Interrupted stalled = stall.turnEnded(end.error());
        boolean limited = false;
        String message = end.message();
        if (end.error()) {
            Instant now = Instant.now();
            Instant resets = limitReset(backend, message, now, ZoneId.systemDefault());
            limited = resets != null;
            Instant due = limited ? autoContinue.schedule(resets) : null;
            if (due != null) {
                heard(new AgentEvent.Notice(Messages.tr("chat.limit.continue",
                        AutoContinue.when(due, now, ZoneId.systemDefault())), false));
            } else if (!limited && stalled == StallWatch.Interrupted.NONE && !signInIfNeeded(message)
                    && TransientFailures.isTransient(message) && retries < MOST_RETRIES && lastPrompt != null) {
                retry();
                return;
            }
        } else {
            autoContinue.succeeded();
            retries = 0;
        }
        loader.turnEnded();
        setStatus(session == null ? AgentStatus.STOPPED : AgentStatus.IDLE);
        recordConversation();
        Long took = end.durationMs() != null ? end.durationMs()
                : turnStarted == null ? null : Duration.between(turnStarted, Instant.now()).toMillis();
        host.turnEnded(agent.getId(), new AgentWindowHost.TurnEnd(end.error(), limited, message, reply.toString(), took));
        host.sessionUpdated(agent.getId());
        switch (stalled) {
            case NUDGE -> prompt(CONTINUE);
            case GIVE_UP -> host.stalled(agent.getId(), Messages.tr("chat.stall.gave.up"));
            default -> {
            }
        }
    }

    /** When a usage limit named in a failure resets; null when the failure is no usage limit. */
    static Instant limitReset(ChatBackend backend, String message, Instant now, ZoneId zone) {
        return backend == ChatBackend.CODEX ? UsageLimits.fromCodexText(message, now, zone)
                : UsageLimits.fromClaudeText(message, now, zone);
    }

    /** A sign-in failure gets a notice with the command that signs in; false for any other failure. */
    private boolean signInIfNeeded(String message) {
        AgentLogins.Login login = AgentLogins.isFailure(message) ? AgentLogins.of(backend) : null;
        if (login == null) {
            return false;
        }
        heard(new AgentEvent.Notice(Messages.tr("chat.login.needed", login.agent(), login.command())
                + (login.then() == null ? "" : " " + login.then()), true));
        if (host.opensFolders()) {
            JButton signIn = new JButton(Messages.tr("chat.login.open"));
            // An agent on a server signs in there.
            signIn.addActionListener(e -> {
                if (agent.getServer() != null && agent.getServer().isSet()) {
                    host.openTerminal(agent.getServer(), login.command());
                } else {
                    host.openTerminal(folder, login.command());
                }
            });
            view.addCard(signIn);
        }
        return true;
    }

    /** Sends the failed turn's prompt again after a wait that grows with each try. */
    private void retry() {
        retries++;
        setStatus(AgentStatus.RETRYING);
        heard(new AgentEvent.Notice(Messages.tr("chat.retrying", retries, MOST_RETRIES), false));
        Timer later = new Timer(RETRY_MS * retries, e -> {
            if (status == AgentStatus.RETRYING) {
                setStatus(AgentStatus.IDLE);
                send(lastPrompt, lastAttachments);
            }
        });
        later.setRepeats(false);
        later.start();
    }

    private void checkStall() {
        switch (stall.check()) {
            case INTERRUPT, GIVE_UP -> {
                heard(new AgentEvent.Notice(Messages.tr("chat.stall.interrupt"), false));
                interrupt();
            }
            case RESTART -> {
                restart();
                // The restarted session takes the nudge once it runs.
                cutShort = true;
            }
            case STOP -> {
                stop();
                host.stalled(agent.getId(), Messages.tr("chat.stall.gave.up"));
            }
            default -> {
            }
        }
    }

    private void closeCompacting() {
        if (compacting != null) {
            compacting.close();
            compacting = null;
        }
    }

    private void setStatus(AgentStatus now) {
        if (status == now) {
            return;
        }
        status = now;
        header.interrupt.setEnabled(now == AgentStatus.WORKING || now == AgentStatus.COMPACTING || now == AgentStatus.WAITING);
        host.statusChanged(agent.getId(), now);
        RemoteView.shared().changed(remote);
    }

    // ------------------------------------------------------------------ pickers

    private List<String> modelChoices() {
        return session == null ? List.of() : session.models().stream().map(AgentSession.ModelOption::id).toList();
    }

    private void chooseModel(String chosen) {
        model = chosen;
        if (session != null) {
            background(() -> session.setModel(chosen));
        }
    }

    private void chooseEffort(String chosen) {
        if (ForkDialog.DEFAULT.equals(chosen)) {
            // The picked effort went into the launch or the session: without it the CLI starts anew.
            if (effort != null) {
                effort = null;
                if (session != null && status == AgentStatus.IDLE) {
                    restart();
                }
            }
            return;
        }
        effort = chosen;
        if (session != null) {
            background(() -> session.setEffort(chosen));
        }
    }

    private void chooseAccess(AccessMode chosen) {
        if (chosen == null || chosen == access) {
            return;
        }
        access = chosen;
        // Access is a launch flag for most CLIs: the conversation goes on in a new process.
        if (session != null && status == AgentStatus.IDLE) {
            restart();
        }
    }

    /** The access modes this CLI can be started with. */
    private List<AccessMode> accessModes() {
        return connector == null ? List.of() : Arrays.stream(AccessMode.values())
                .filter(mode -> mode != AccessMode.CUSTOM && connector.accessArguments(mode).isPresent()).toList();
    }

    // ------------------------------------------------------------------ the transcript

    /** Adds an event to the agent's transcript; a reply's chunks are joined into one line. */
    private void save(AgentEvent event) {
        if (event instanceof AgentEvent.MessageChunk chunk) {
            unsaved = unsaved == null ? chunk : unsaved.join(chunk);
            return;
        }
        saveReply();
        history.add(event);
        transcripts.append(agent.getId(), Json.toJsonLine(event));
    }

    private void saveReply() {
        if (unsaved != null) {
            history.add(unsaved);
            transcripts.append(agent.getId(), Json.toJsonLine(unsaved));
            unsaved = null;
        }
    }

    /** Shows the conversation the transcript holds since its last new conversation. */
    private void restore() {
        List<AgentEvent> events = restored(transcripts.tail(agent.getId(), RESTORE_CHARS));
        for (AgentEvent event : events) {
            view.add(event);
            if (event instanceof AgentEvent.UserMessage message && title == null) {
                title = message.text().strip().lines().findFirst().orElse(null);
            }
        }
        history.addAll(events);
        if (record.getHistoryId() == null) {
            // Carried over from an old transcript, the agent's newest conversation is this one.
            record.setHistoryId(conversations.getConversations().stream()
                    .filter(entry -> agent.getId().equals(entry.getAgentId())).reduce((older, newer) -> newer)
                    .map(ConversationEntry::getId).orElseGet(() -> UUID.randomUUID().toString()));
            store.markSessionDirty(agent.getId());
        }
        // A reopened conversation goes on with the model and effort its history entry holds.
        conversations.entry(record.getHistoryId()).ifPresent(entry -> {
            model = entry.getModel();
            effort = entry.getEffort();
        });
        // A prompt with no end after it was cut off when the window closed.
        cutShort = events.stream()
                .filter(event -> event instanceof AgentEvent.UserMessage || event instanceof AgentEvent.TurnEnded)
                .reduce((older, newer) -> newer).orElse(null) instanceof AgentEvent.UserMessage;
    }

    /**
     * Keeps the conversation's history entry and its stored text level with what the window holds,
     * so the history lists it and its search finds it. The entry is begun with the first prompt.
     */
    private void recordConversation() {
        ConversationEntry entry = conversations.entry(record.getHistoryId()).orElse(null);
        if (entry == null) {
            entry = ConversationEntry.begin(record.getHistoryId());
            LegacyConversations.describe(entry, agent);
            conversations.getConversations().add(entry);
        }
        entry.setLastActiveAt(Instant.now());
        entry.setPrompts((int) history.stream().filter(AgentEvent.UserMessage.class::isInstance).count());
        entry.setTitle(title);
        entry.setModel(model);
        entry.setEffort(effort);
        entry.setConversationId(record.getConversationId());
        entry.setCostUsd(record.getCostUsd());
        entry.setSpend(ModelSpend.copyOf(record.getSpend()));
        transcripts.writeConversation(entry.getId(),
                history.stream().map(Json::toJsonLine).collect(Collectors.joining("\n", "", "\n")));
        store.markHistoryDirty();
    }

    /**
     * Shows a conversation of the history and carries it on: its text replaces the window's, its
     * session is resumed, and the view scrolls to its {@code prompt}th prompt (0: where it ends).
     */
    @Override
    public void showConversation(String conversationId, int prompt) {
        ConversationEntry entry = conversations.entry(conversationId).orElse(null);
        if (entry != null && !conversationId.equals(record.getHistoryId())) {
            stop();
            view.clear();
            // The agent's transcript follows, so a reopened window shows this conversation.
            save(new AgentEvent.Notice(NEW_CONVERSATION, false));
            history.clear();
            for (AgentEvent event : TranscriptEvents.events(transcripts.readConversation(conversationId))) {
                save(event);
                view.add(event);
            }
            record.setHistoryId(conversationId);
            record.setConversationId(entry.getConversationId());
            record.setCostUsd(entry.getCostUsd());
            record.setSpend(ModelSpend.copyOf(entry.getSpend()));
            model = entry.getModel();
            effort = entry.getEffort();
            store.markSessionDirty(agent.getId());
            header.showCost(record.getCostUsd());
            titled(entry.getTitle());
            host.sessionUpdated(agent.getId());
            start();
        }
        // After the rows added above are laid out.
        SwingUtilities.invokeLater(() -> view.showPrompt(prompt));
    }

    /** The events of the current conversation in a transcript's text. */
    static List<AgentEvent> restored(String transcript) {
        List<AgentEvent> events = TranscriptEvents.events(transcript);
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i) instanceof AgentEvent.Notice notice && NEW_CONVERSATION.equals(notice.text())) {
                return events.subList(i + 1, events.size());
            }
        }
        return events;
    }

    /** A session call that may fail; its failure becomes a notice. */
    private interface Call {
        void run() throws IOException;
    }

    private void background(Call call) {
        Thread.ofVirtual().start(() -> {
            try {
                call.run();
            } catch (IOException e) {
                SwingUtilities.invokeLater(() -> heard(new AgentEvent.Notice(e.getMessage(), true)));
            }
        });
    }
}
