package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.runtime.ForkPoint;
import dev.brivezo.plugin.core.ai.projects.runtime.SessionRecord;
import dev.brivezo.plugin.core.ai.projects.store.Json;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

/**
 * A chat window's file work: what each turn changed (a snapshot of the folder before the prompt,
 * the changes once the turn ended) and forking the conversation at a prompt, with the files the
 * later turns changed put back.
 */
final class ChatFiles {

    /** The tools whose titles name the file they edit (ClaudeStreamTranslator.title). */
    private static final Set<String> EDIT_TOOLS = Set.of("edit", "multiedit", "notebookedit", "write");

    /**
     * What a fork's new window starts with, by the fork's history entry: the window is made by the
     * desktop, which hands it only the entry.
     */
    private static final Map<String, Start> STARTS = new ConcurrentHashMap<>();

    /** The pickers' values and the prompt, as a draft, a forked conversation opens with. */
    record Start(String model, String effort, AccessMode access, String draft) {
    }

    private final TurnChanges turns;
    private final AgentWindowHost host;
    private final ProjectStore store;
    private final AgentDefinition agent;
    private final SessionRecord record;
    /** The snapshot taken when this turn's prompt went out; null between turns. */
    private CompletableFuture<String> before;
    private final Set<Path> touched = new LinkedHashSet<>();
    /** The fork dialog's put-back box as the user left it. */
    private boolean putBack = true;

    ChatFiles(Path folder, AgentWindowHost host, ProjectStore store, AgentDefinition agent, SessionRecord record,
            Path records) {
        // The snapshots' index and objects live with the agent's records (the project's, or an incognito
        // agent's room), one folder per agent.
        this.turns = new TurnChanges(folder, records.resolve("turns").resolve(agent.getId()));
        this.host = host;
        this.store = store;
        this.agent = agent;
        this.record = record;
    }

    // ------------------------------------------------------------------ each turn's changes

    /** A prompt goes out: the folder is recorded as it is now. */
    void turnStarts() {
        touched.clear();
        before = turns.snapshot();
    }

    /** An editing tool's call names the file it touches; such files show as the agent's. */
    void heard(AgentEvent.ToolCall call) {
        if (call.name() != null && EDIT_TOOLS.contains(call.name().toLowerCase(Locale.ROOT)) && call.title() != null) {
            for (String named : call.title().split(", ")) {
                if (!named.isBlank()) {
                    touched.add(turns.folder().resolve(named.strip()));
                }
            }
        }
    }

    /** The turn ended: what it changed reaches {@code heard} on the event thread, if anything did. */
    void turnEnded(Consumer<AgentEvent> heard) {
        if (before == null) {
            return;
        }
        turns.changesSince(before, touched).thenAccept(changed -> {
            if (changed != null) {
                SwingUtilities.invokeLater(() -> heard.accept(changed));
            }
        });
        before = null;
    }

    void close() {
        turns.close();
    }

    /**
     * Puts the files {@code changed} lists back as they were before its turn, or only {@code path} when
     * it is not null; files edited again since are overwritten only when the user says so.
     */
    void restore(Component over, AgentEvent.FilesChanged changed, String path, Consumer<String> failed) {
        TurnChanges.Restore plan;
        try {
            plan = plan(List.of(changed));
        } catch (CompletionException e) {
            failed.accept(e.getMessage());
            return;
        }
        if (plan != null && path != null) {
            plan = plan.only(path);
        }
        if (plan == null || plan.nothingToDo()) {
            failed.accept(Messages.tr("chat.view.files.restore.none"));
            return;
        }
        boolean overwrite = plan.changedSince.isEmpty() || Dialogs.ask(over, Messages.tr("chat.view.files.restore"),
                Messages.tr("chat.fork.overwrite", plan.changedSince.size()));
        turns.restore(plan, overwrite).exceptionally(e -> {
            SwingUtilities.invokeLater(() -> failed.accept(e.getMessage()));
            return null;
        });
    }

    // ------------------------------------------------------------------ forks

    /**
     * Forks the conversation just before {@code prompt}: asks for the model, effort and put-back,
     * finds the cut in the CLI's own record, puts the files back and has the host open the fork,
     * with the prompt as its draft. A refusal reaches {@code failed}.
     */
    void fork(Component over, List<AgentEvent> history, AgentEvent.UserMessage prompt, AgentSession session,
              String model, String effort, AccessMode access, Consumer<String> failed) {
        int at = indexOf(history, prompt);
        if (at < 0 || session == null) {
            return;
        }
        List<String> prompts = new ArrayList<>();
        history.stream().filter(AgentEvent.UserMessage.class::isInstance)
                .forEach(each -> prompts.add(((AgentEvent.UserMessage) each).text()));
        int cut = (int) history.subList(0, at).stream().filter(AgentEvent.UserMessage.class::isInstance).count();
        List<AgentEvent> after = history.subList(at, history.size());
        List<AgentEvent.FilesChanged> changed = after.stream().filter(AgentEvent.FilesChanged.class::isInstance)
                .map(AgentEvent.FilesChanged.class::cast).toList();
        TurnChanges.Restore plan;
        try {
            plan = plan(changed);
        } catch (CompletionException e) {
            failed.accept(e.getMessage());
            plan = null;
        }
        int restorable = plan == null ? 0 : plan.changes.size();
        ForkDialog.Choice choice = ForkDialog.ask(over, prompt.text(), cut + 1,
                session.models().stream().map(AgentSession.ModelOption::id).toList(), model,
                session.efforts(), effort, ForkDialog.editedFiles(after), restorable, putBack);
        if (choice == null) {
            return;
        }
        ForkPoint point;
        try {
            point = ConversationForks.forkBefore(agent.displayName(), ConversationForks.claudePrompts(
                    Path.of(System.getProperty("user.home"), ".claude", "projects"), record.getConversationId()),
                    record.getConversationId(), prompts, cut);
        } catch (AgentLaunch.Refused refused) {
            failed.accept(refused.getMessage());
            return;
        }
        if (restorable > 0) {
            putBack = choice.isPutBack();
            if (putBack) {
                // Files the user edited after the agent are overwritten only when the user says so.
                boolean overwrite = plan.changedSince.isEmpty() || Dialogs.ask(over, Messages.tr("chat.fork.title"),
                        Messages.tr("chat.fork.overwrite", plan.changedSince.size()));
                turns.restore(plan, overwrite).exceptionally(e -> {
                    SwingUtilities.invokeLater(() -> failed.accept(e.getMessage()));
                    return null;
                });
            }
        }
        String forkModel = choice.getModel() != null ? choice.getModel() : model;
        String forkEffort = choice.getEffort() != null ? choice.getEffort() : effort;
        ConversationEntry entry = ConversationEntry.begin(UUID.randomUUID().toString());
        LegacyConversations.describe(entry, agent);
        entry.setFork(point);
        entry.setForkedFrom(record.getHistoryId());
        entry.setForkedAt(cut);
        entry.setTitle(prompts.getFirst());
        entry.setPrompts(cut);
        entry.setModel(forkModel);
        entry.setEffort(forkEffort);
        // The fork resumes the source conversation, cut at the point, under an id of its own.
        entry.setConversationId(point == null ? null : point.getSource());
        store.transcripts().writeConversation(entry.getId(), history.subList(0, at).stream()
                .map(Json::toJsonLine).collect(Collectors.joining("\n", "", "\n")));
        store.history().getConversations().add(entry);
        store.markHistoryDirty();
        store.flush();
        STARTS.put(entry.getId(), new Start(forkModel, forkEffort, access, prompt.text()));
        host.openFork(entry.getId(), forkModel, forkEffort, access.name(), prompt.text());
    }

    /** What putting back the files of these turns would do; null when there is nothing to put back. */
    private TurnChanges.Restore plan(List<AgentEvent.FilesChanged> changed) {
        if (changed.isEmpty()) {
            return null;
        }
        TurnChanges.Restore plan = turns.planRestore(changed).join();
        return plan.nothingToDo() ? null : plan;
    }

    private static int indexOf(List<AgentEvent> history, AgentEvent event) {
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i) == event) {
                return i;
            }
        }
        return -1;
    }

    /** The start a fork's window takes once, when it shows the fork's entry; null for any other. */
    static Start takeStart(String conversationId) {
        return conversationId == null ? null : STARTS.remove(conversationId);
    }

    /**
     * The launch of a conversation that is a fork not yet begun (it still resumes the source):
     * Claude Code resumes the source up to the fork point under a new session id.
     */
    static List<String> forked(List<String> command, ChatBackend backend, ConversationEntry entry, String resume) {
        ForkPoint fork = entry == null ? null : entry.getFork();
        if (backend != ChatBackend.CLAUDE_CODE || fork == null || resume == null || !resume.equals(fork.getSource())) {
            return command;
        }
        List<String> forked = new ArrayList<>(command);
        forked.addAll(List.of("--fork-session", "--resume-session-at", fork.getKeepThrough()));
        return forked;
    }
}
