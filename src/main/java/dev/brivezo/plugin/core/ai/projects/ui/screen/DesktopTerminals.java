package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.platform.plugin.BrivezoTerminalSession;
import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.host.NetServers;
import dev.brivezo.plugin.core.ai.projects.model.ServerSpec;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.Component;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

/**
 * Terminals on an agent's server: the Net plug-in opens one in the server's folder (it shows it in
 * the Commander), and the command, such as a sign-in, is typed into it.
 */
final class DesktopTerminals {

    /** The size asked for; the Net plug-in's terminal follows its own panel afterwards. */
    private static final int COLUMNS = 120;
    private static final int ROWS = 32;

    private DesktopTerminals() {
    }

    /** Opens the terminal off the event thread, since the Net plug-in connects first. */
    static void onServer(Component owner, ServerSpec server, String command) {
        Thread.ofVirtual().name("server-terminal").start(() -> {
            try {
                BrivezoTerminalSession session = NetServers.terminal(server.getServer(), server.getFolder(), COLUMNS, ROWS);
                if (command != null && !command.isBlank()) {
                    session.input().write((command + "\n").getBytes(StandardCharsets.UTF_8));
                    session.input().flush();
                }
            } catch (IOException e) {
                String name = server.getServerName() != null ? server.getServerName() : server.getServer();
                SwingUtilities.invokeLater(() -> Dialogs.error(owner, Messages.tr("screen.terminal.server.title"),
                        Messages.tr("screen.terminal.server.failed", name, e.getMessage())));
            }
        });
    }
}
