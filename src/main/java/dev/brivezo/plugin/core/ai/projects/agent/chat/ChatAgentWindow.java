package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindow;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowContext;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** One agent's chat: the transcript above a composer, talking to one backend's session. */
final class ChatAgentWindow implements AgentWindow {

    private final ChatBackend backend;
    private final AgentWindowContext context;
    private final JPanel panel = new JPanel();

    ChatAgentWindow(ChatBackend backend, AgentWindowContext context) {
        this.backend = backend;
        this.context = context;
    }

    @Override public JComponent component() { return panel; }
    @Override public void start() { }
    @Override public void stop() { }
    @Override public void prompt(String text) { }
    @Override public AgentStatus status() { return AgentStatus.IDLE; }
    @Override public String title() { return null; }
    @Override public void close() { }
}
