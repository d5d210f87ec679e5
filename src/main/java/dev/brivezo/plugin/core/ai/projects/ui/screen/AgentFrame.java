package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentWindow;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.model.ServerSpec;
import dev.brivezo.plugin.core.ai.projects.ui.AgentAccents;
import dev.brivezo.plugin.core.ai.projects.ui.AgentIcons;

import java.awt.Color;
import java.beans.PropertyVetoException;
import java.util.List;

import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * One agent's window on the project desktop: a frame around the {@link AgentWindow} its provider
 * made, titled with the agent's name, its conversation and its status.
 */
final class AgentFrame extends JInternalFrame {

    private static final long serialVersionUID = 1L;

    /**
     * What the frame's menu and the team list ask of the desktop, each by agent id, so neither
     * holds the desktop itself.
     */
    interface AgentFrameActions {
        /** Brings the agent's window to the front, restoring it when minimised. */
        void focusAgent(String agentId);

        /** Asks for an instruction and sends it to the agent. */
        void sendInstruction(String agentId);

        /** Opens the agent's editor. */
        void editAgent(String agentId);

        /** Closes the agent's window; the agent stays in the project. */
        void closeAgent(String agentId);

        /** Takes the agent out of the project, after asking. */
        void removeAgent(String agentId);

        void stopTeammate(String agentId);

        void releaseTeammate(String agentId);

        /** The last {@code entries} lines of the agent's transcript, oldest first. */
        List<String> peek(String agentId, int entries);

        /** Answers a teammate's waiting permission request or question with one of its options. */
        void answerTeammate(String agentId, String requestId, String optionId);
    }

    private final transient AgentDefinition agent;
    private final transient AgentWindow window;
    private final transient AgentFrameActions actions;

    private transient AgentStatus status = AgentStatus.STARTING;
    private transient String conversation;
    private boolean attention;
    /** Set by the team's seam: teammates folded into their lead's chip. */
    private int hiddenTeammates;
    /** Set by the remote view's seam while a phone watches this window. */
    private boolean remotelyWatched;

    AgentFrame(AgentDefinition agent, AgentWindow window, AgentFrameActions actions) {
        super(agent.displayName(), true, true, true, true);
        this.agent = agent;
        this.window = window;
        this.actions = actions;
        // The close box asks the desktop, which closes the window and disposes the frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setFrameIcon(AgentIcons.forKind(agent.getWindowKind()).orElseGet(AgentIcons::blank));
        setContentPane(window.component());
        retitle();
    }

    AgentDefinition agent() {
        return agent;
    }

    AgentWindow window() {
        return window;
    }

    String agentId() {
        return agent.getId();
    }

    String agentName() {
        return agent.displayName();
    }

    /** The agent's accent, null when it has none. */
    Color accent() {
        return AgentAccents.color(agent.getAccent());
    }

    AgentStatus status() {
        return status;
    }

    void setStatus(AgentStatus status) {
        this.status = status;
        retitle();
    }

    void setConversation(String title) {
        conversation = title;
        retitle();
    }

    boolean hasAttention() {
        return attention;
    }

    void setAttention(boolean attention) {
        this.attention = attention;
    }

    int hiddenTeammates() {
        return hiddenTeammates;
    }

    void setHiddenTeammates(int hiddenTeammates) {
        this.hiddenTeammates = hiddenTeammates;
    }

    boolean remotelyWatched() {
        return remotelyWatched;
    }

    void setRemotelyWatched(boolean remotelyWatched) {
        this.remotelyWatched = remotelyWatched;
    }

    boolean teamLead() {
        return agent.isTeamLead();
    }

    boolean incognito() {
        return agent.isIncognito();
    }

    ServerSpec server() {
        return agent.getServer();
    }

    /** Minimises or restores the frame; the desktop pane never vetoes it. */
    void setIconified(boolean iconified) {
        try {
            setIcon(iconified);
        } catch (PropertyVetoException e) {
            // Only a VetoableChangeListener could refuse, and the desktop adds none.
        }
    }

    /** Name, then the conversation's title when it has one, then the status. */
    void retitle() {
        String name = agent.displayName();
        String text = conversation == null || conversation.isBlank() || conversation.equals(name)
                ? name : name + " \u2014 " + conversation;
        setTitle(Messages.tr("screen.frame.title", text, status.shown().label()));
    }

    /** The frame's own menu, built fresh each time so it follows the frame's state. */
    JPopupMenu menu() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(item(Messages.tr("screen.agent.send.instruction"), () -> actions.sendInstruction(agentId())));
        menu.add(item(Messages.tr("screen.agent.edit"), () -> actions.editAgent(agentId())));
        menu.add(isIcon() ? item(Messages.tr("screen.frame.restore"), () -> actions.focusAgent(agentId()))
                : item(Messages.tr("screen.frame.minimise"), () -> setIconified(true)));
        menu.addSeparator();
        menu.add(item(Messages.tr("screen.frame.close"), () -> actions.closeAgent(agentId())));
        menu.add(item(Messages.tr("screen.frame.remove"), () -> actions.removeAgent(agentId())));
        return menu;
    }

    private static JMenuItem item(String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(event -> action.run());
        return item;
    }
}
