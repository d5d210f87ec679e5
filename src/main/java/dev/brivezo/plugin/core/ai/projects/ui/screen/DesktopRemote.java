package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteView;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * An open project as the phone view sees it: registered with {@link RemoteView} while its desktop
 * is open, with the {@link RemoteBadge} in the ribbon, and the frames a phone watches marked. The
 * chat windows register themselves; this answers the project's own commands. A desktop holds one
 * chat per agent, so a phone's "new chat" for an agent goes on in that agent's window.
 */
final class DesktopRemote implements RemoteView.Project {

    private final ProjectDesktop desktop;
    private final Runnable onChange;
    private final RemoteBadge badge;

    DesktopRemote(ProjectDesktop desktop, Runnable onChange) {
        this.desktop = desktop;
        this.onChange = onChange;
        this.badge = new RemoteBadge(projectId(), projectName(), this::markWatched);
        RemoteView.shared().registerProject(this);
    }

    JButton badge() {
        return badge.button();
    }

    void close() {
        RemoteView.shared().unregisterProject(this);
        badge.dispose();
    }

    /** The remote view changed (the badge hears of every change): a frame a phone opened wears the mark. */
    private void markWatched() {
        // The remote view reports from the relay's thread too.
        SwingUtilities.invokeLater(() -> {
            for (AgentFrame frame : desktop.frames()) {
                RemoteView.Source source = frame.window().remote();
                frame.setRemotelyWatched(source != null && !RemoteView.shared().watchers(source).isEmpty());
            }
            onChange.run();
        });
    }

    @Override
    public String projectId() {
        return desktop.store().project().getId();
    }

    @Override
    public String projectName() {
        return desktop.store().project().displayName();
    }

    @Override
    public List<Map<String, Object>> agents() {
        return desktop.frames().stream().filter(frame -> frame.window().remote() != null).map(frame -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", frame.agentId());
            row.put("name", frame.agentName());
            return row;
        }).toList();
    }

    @Override
    public RemoteView.Source newChatLike(String agentId, String firstMessage, String who) {
        RemoteView.Source source = source(agentId);
        if (source != null && !firstMessage.isBlank()) {
            source.remoteNote(who);
            source.prompt(firstMessage);
        }
        return source;
    }

    @Override
    public List<Map<String, Object>> history(int most) {
        return desktop.store().history().getConversations().stream()
                .sorted(Comparator.comparing(ConversationEntry::getLastActiveAt,
                        Comparator.nullsLast(Comparator.reverseOrder())))
                .limit(most).map(entry -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", entry.getId());
                    row.put("agent", entry.getAgentName());
                    row.put("title", entry.getTitle());
                    Instant at = entry.getLastActiveAt();
                    row.put("at", at == null ? null : at.toEpochMilli());
                    return row;
                }).toList();
    }

    /** Only the conversation an agent's window holds now can be shown: that window comes to the front. */
    @Override
    public RemoteView.Source reopen(String id) {
        ConversationEntry entry = desktop.store().history().entry(id).orElse(null);
        if (entry == null || entry.getConversationId() == null || !Objects.equals(entry.getConversationId(),
                desktop.store().session(entry.getAgentId()).getConversationId())) {
            return null;
        }
        desktop.focusAgent(entry.getAgentId());
        return source(entry.getAgentId());
    }

    @Override
    public int broadcast(String text, String who) {
        int sent = 0;
        for (AgentFrame frame : List.copyOf(desktop.frames())) {
            RemoteView.Source source = frame.window().remote();
            if (source != null) {
                source.remoteNote(who);
            }
            frame.window().prompt(text);
            sent++;
        }
        return sent;
    }

    @Override
    public int stopAll(String who) {
        int stopped = 0;
        for (AgentFrame frame : List.copyOf(desktop.frames())) {
            RemoteView.Source source = frame.window().remote();
            if (source != null && frame.status().shown() == AgentStatus.WORKING) {
                source.remoteNote(who);
                source.interrupt();
                stopped++;
            }
        }
        return stopped;
    }

    private RemoteView.Source source(String agentId) {
        return desktop.frames().stream().filter(frame -> frame.agentId().equals(agentId))
                .map(frame -> frame.window().remote()).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
