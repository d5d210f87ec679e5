package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindow;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.agent.UserCommands;
import dev.brivezo.plugin.core.ai.projects.connector.AgentConnector;
import dev.brivezo.plugin.core.ai.projects.connector.SkillCatalog;
import dev.brivezo.plugin.core.ai.projects.harness.AgentEnvironment;
import dev.brivezo.plugin.core.ai.projects.host.LocalHost;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.provider.AgentProvider;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteView;
import dev.brivezo.plugin.core.ai.projects.runtime.ModelSpend;
import dev.brivezo.plugin.core.ai.projects.runtime.SessionRecord;
import dev.brivezo.plugin.core.ai.projects.store.Json;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;
import dev.brivezo.plugin.core.ai.projects.ui.screen.ChatPreferences;
import lombok.extern.slf4j.Slf4j;

import java.awt.BorderLayout;
import java.io.IOException;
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
    private final Path folder;

    private final JPanel panel = new JPanel(new BorderLayout());
    private final ConversationView view;
    private final ChatHeader header;
    private final ChatComposer composer;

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

    ChatAgentWindow(ChatBackend backend, AgentWindowContext context) {
        this.backend = backend;
        this.context = context;
        this.host = context.host();
        this.agent = context.agent();
        this.store = context.store();
        this.record = store.session(agent.getId());
        this.preferences = new ChatPreferences(context.settings());
        this.connector = AgentProvider.byId(backend.id()).map(AgentProvider::connector).orElse(null);
        this.folder = AgentEnvironment.workingDirectory(agent, context.projectRoot(),
                AgentWindowContext.allowedRoots(context.project(), context.projectRoot()));
        this.view = new ConversationView(folder, this, new LinkMenu.Places() {
            @Override public void terminal(Path where) { host.openTerminal(where); }
            @Override public void filePanels(Path where) { host.openFilePanels(where); }
            @Override public void sound(String name) { host.playSound(name); }
        });
        this.header = new ChatHeader(accessModes());
        this.composer = new ChatComposer(this, panel);
        header.access.setSelectedItem(access);
        header.onPick(header.model, this::modelChoices, this::chooseModel);
        header.onPick(header.effort, () -> session == null ? List.of() : session.efforts(), this::chooseEffort);
        header.access.addActionListener(e -> chooseAccess((AccessMode) header.access.getSelectedItem()));
        header.interrupt.addActionListener(e -> interrupt());
        header.fresh.addActionListener(e -> newConversation());
        header.find.addActionListener(e -> view.findBar().open(null));
        header.showCost(record.getCostUsd());
        panel.add(header, BorderLayout.PAGE_START);
        panel.add(view, BorderLayout.CENTER);
        panel.add(composer, BorderLayout.PAGE_END);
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
        setStatus(AgentStatus.STARTING);
        Thread.ofVirtual().name("chat-start-" + agent.getId()).start(() -> {
            AgentSession started = null;
            try {
                started = open();
                started.start();
                AgentSession ready = started;
                SwingUtilities.invokeLater(() -> started(ready));
            } catch (IOException e) {
                if (started != null) {
                    started.close();
                }
                SwingUtilities.invokeLater(() -> failedToStart(e));
            }
        });
    }

    /** The session as the agent's launch decides it: its command, access and working folder. */
    private AgentSession open() throws IOException {
        String executable = agent.getCommand() == null || agent.getCommand().isBlank()
                ? backend.cli().executable() : agent.getCommand().strip().split("\\s+")[0];
        List<String> command = LaunchOverrides.apply(backend.command(executable), connector, model, effort);
        Optional<List<String>> withAccess = connector == null ? Optional.empty()
                : LaunchOverrides.applyAccess(command, connector, access);
        // The session is handed the whole environment: the host passes on nothing else.
        Map<String, String> environment = new HashMap<>(System.getenv());
        AgentSession opened = backend.open(new ChatBackend.Launch(LocalHost.INSTANCE, withAccess.orElse(command),
                environment, folder.toString(), record.getConversationId()), event -> SwingUtilities.invokeLater(() -> heard(event)));
        if (withAccess.isEmpty()) {
            // A CLI without access flags takes the mode in its protocol.
            opened.openWithAccess(access);
        }
        return opened;
    }

    private void started(AgentSession started) {
        session = started;
        if (missing != null) {
            missing.dropActions();
            missing = null;
        }
        setStatus(AgentStatus.IDLE);
        header.fill(header.effort, started.efforts(), effort);
        header.fill(header.model, modelChoices(), model);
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
        missing = new MissingCliCard(message, backend.cli().executable(), new MissingCliCard.Actions(
                this::start, host.editsAgents() ? () -> host.editAgent(agent.getId()) : null, others,
                kind -> host.changeConversationKind(agent.getId(), kind), null, null),
                ConversationView::font, ConversationView::error, ConversationView::muted);
        view.addCard(missing);
    }

    @Override
    public void stop() {
        stallTimer.stop();
        autoContinue.cancel();
        stall.reset();
        closeCompacting();
        if (session != null) {
            session.close();
            session = null;
        }
        saveReply();
        setStatus(AgentStatus.STOPPED);
    }

    @Override
    public void close() {
        stop();
        attentionCleared();
        RemoteView.shared().unregister(remote);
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
        if (session == null) {
            heard(new AgentEvent.Notice(Messages.tr("chat.not.running"), true));
            return false;
        }
        if (title == null) {
            titled(text.strip().lines().findFirst().orElse(""));
        }
        heard(new AgentEvent.UserMessage(text, attachments, Instant.now()));
        lastPrompt = text;
        lastAttachments = attachments;
        turnStarted = Instant.now();
        reply.setLength(0);
        stall.turnStarted();
        autoContinue.cancel();
        setStatus(AgentStatus.WORKING);
        String notes = host.promptNotes(agent.getId());
        String sent = notes == null || notes.isBlank() ? text : text + "\n\n" + notes;
        AgentSession to = session;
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
        history.clear();
        record.setConversationId(null);
        record.setCostUsd(0);
        record.setSpend(new ArrayList<>());
        store.markSessionDirty(agent.getId());
        header.showCost(0);
        header.context.setText("");
        save(new AgentEvent.Notice(NEW_CONVERSATION, false));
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

    private void attentionCleared() {
        host.attentionCleared(agent.getId());
    }

    // ------------------------------------------------------------------ events

    /** One event from the session (or the window itself), on the event thread. */
    void heard(AgentEvent event) {
        stall.heard();
        save(event);
        view.add(event);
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
            case AgentEvent.ToolCall call -> stall.toolStarted(call.id());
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
        setStatus(session == null ? AgentStatus.STOPPED : AgentStatus.IDLE);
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
            signIn.addActionListener(e -> host.openTerminal(folder, login.command()));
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
                .filter(mode -> mode != AccessMode.CUSTOM && connector.unsupportedReason(mode) == null).toList();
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
        store.transcripts().append(agent.getId(), Json.toJsonLine(event));
    }

    private void saveReply() {
        if (unsaved != null) {
            history.add(unsaved);
            store.transcripts().append(agent.getId(), Json.toJsonLine(unsaved));
            unsaved = null;
        }
    }

    /** Shows the conversation the transcript holds since its last new conversation. */
    private void restore() {
        List<AgentEvent> events = restored(store.transcripts().tail(agent.getId(), RESTORE_CHARS));
        for (AgentEvent event : events) {
            view.add(event);
            if (event instanceof AgentEvent.UserMessage message && title == null) {
                title = message.text().strip().lines().findFirst().orElse(null);
            }
        }
        history.addAll(events);
        // A prompt with no end after it was cut off when the window closed.
        cutShort = events.stream().anyMatch(AgentEvent.UserMessage.class::isInstance)
                && !(events.getLast() instanceof AgentEvent.TurnEnded);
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
