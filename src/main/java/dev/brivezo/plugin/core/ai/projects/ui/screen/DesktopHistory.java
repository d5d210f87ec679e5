package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.chat.LegacyConversations;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.store.ProjectStore;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * The project desktop's part in the conversation history: old transcripts carried over when the
 * project opens, the History command, and a chosen conversation opened in its agent's window.
 */
@Slf4j
final class DesktopHistory {

    private final ProjectDesktop desktop;
    private final ProjectStore store;
    /** The desktop's open frames by agent id. */
    private final Map<String, AgentFrame> frames;

    DesktopHistory(ProjectDesktop desktop, ProjectStore store, Map<String, AgentFrame> frames) {
        this.desktop = desktop;
        this.store = store;
        this.frames = frames;
    }

    /** Carries each chat agent's transcript from before the history into it; agents already carried are skipped. */
    void carry() {
        for (AgentDefinition agent : List.copyOf(store.project().getAgents())) {
            int carried = LegacyConversations.carry(store, agent);
            if (carried > 0) {
                log.info("Carried {} conversations of {} into the history", carried, agent.displayName());
            }
        }
    }

    /** The History command: the chosen conversation opens in its agent's window. */
    void show() {
        HistoryDialog.Choice choice = HistoryDialog.choose(desktop, store, Locale::getDefault, this::holder, this::delete);
        if (choice != null) {
            open(choice.conversationId(), choice.prompt());
        }
    }

    /** Brings the agent's window forward (opening it when closed) and has it show the conversation. */
    void open(String conversationId, int prompt) {
        String agentId = store.history().entry(conversationId).map(ConversationEntry::getAgentId).orElse(null);
        if (agentId == null) {
            return;
        }
        desktop.focusAgent(agentId);
        AgentFrame frame = frames.get(agentId);
        if (frame != null) {
            frame.window().showConversation(conversationId, prompt);
        }
    }

    /** The name of the open agent whose window holds the conversation, or null. */
    private String holder(String conversationId) {
        return frames.values().stream()
                .filter(frame -> conversationId.equals(store.session(frame.agentId()).getHistoryId()))
                .map(AgentFrame::agentName).findFirst().orElse(null);
    }

    /** Asks, then drops the conversation from the history, its text, and the search's index. */
    private boolean delete(Component parent, ConversationEntry entry) {
        String title = entry.getTitle() == null || entry.getTitle().isBlank()
                ? Messages.tr("screen.history.untitled") : entry.getTitle();
        if (!Dialogs.confirm(parent, Messages.tr("screen.history.delete"),
                Messages.tr("screen.history.delete.confirm", title))) {
            return false;
        }
        store.history().getConversations().remove(entry);
        store.markHistoryDirty();
        store.flush();
        try {
            Files.deleteIfExists(store.transcripts().conversationFile(entry.getId()));
        } catch (IOException e) {
            log.warn("Could not delete the conversation {}: {}", entry.getId(), e.getMessage());
        }
        List<ConversationEntry> left = List.copyOf(store.history().getConversations());
        // The index drops what the history no longer lists; off the event thread, as it writes.
        Thread.ofVirtual().name("brivezo-ai-history-drop").start(() -> {
            try {
                store.search().catchUp(left);
            } catch (IOException e) {
                log.warn("Could not drop the conversation from the search: {}", e.getMessage());
            }
        });
        return true;
    }
}
