/*
 * Stand-in for the Net plug-in's answers to the AI Projects plug-in (Brivezo's Net plug-in, which is
 * not rebuilt here): the SSH servers configured in the host's settings, and a command or a terminal on
 * one of them, run through the user's own `ssh`.
 *
 * Servers are kept in the settings under namespace "net", key "servers": a list of
 *   {id, name, host, port, username, identityFile, options}
 * where options (a list of extra ssh arguments) may be left out.
 */
package dev.brivezo.platform.host;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoTerminalSession;
import dev.brivezo.plugin.core.ai.projects.host.RemoteShell;
import dev.brivezo.plugin.core.ai.projects.host.SshTarget;
import dev.brivezo.plugin.core.ai.projects.host.SystemSsh;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Answers {@code net.agent.servers}, {@code net.agent.exec} and {@code net.agent.terminal} on the bus,
 * synchronously inside {@code emit}, as the plug-in's {@code NetServers} expects.
 */
public final class NetAgentServers {

    static final String NAMESPACE = "net";
    static final String SERVERS = "servers";

    private final BrivezoSettings settings;

    private NetAgentServers(BrivezoSettings settings) {
        this.settings = settings;
    }

    /** Subscribes the three answers. */
    public static NetAgentServers answer(BrivezoEventBus bus, BrivezoSettings settings) {
        NetAgentServers net = new NetAgentServers(settings);
        bus.subscribe("net.agent.servers", (_, _, callback) -> net.servers(callback));
        bus.subscribe("net.agent.exec", (_, request, callback) -> net.exec(request, callback));
        bus.subscribe("net.agent.terminal", (_, request, callback) -> net.terminal(request, callback));
        return net;
    }

    /** The configured servers as the settings hold them. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> configured() {
        List<Map<String, Object>> servers = new ArrayList<>();
        if (settings.get(NAMESPACE, SERVERS) instanceof List<?> listed) {
            listed.stream().filter(Map.class::isInstance).forEach(each -> servers.add((Map<String, Object>) each));
        }
        return servers;
    }

    /** The Net plug-in's server editor, cut down to a name, {@code user@host[:port]} and a key file. */
    void addFromDialog(Component owner) {
        JTextField name = new JTextField();
        JTextField destination = new JTextField();
        JTextField key = new JTextField();
        Object[] fields = {"Name", name, "user@host[:port]", destination, "Key file (optional)", key};
        if (JOptionPane.showConfirmDialog(owner, fields, "Add SSH server", JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION || destination.getText().isBlank()) {
            return;
        }
        SshTarget target = SshTarget.parse(destination.getText(), null);
        int at = target.destination().indexOf('@');
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("id", UUID.randomUUID().toString());
        server.put("name", name.getText().isBlank() ? target.toString() : name.getText().strip());
        server.put("host", target.destination().substring(at + 1));
        server.put("port", target.port() == 0 ? 22 : target.port());
        server.put("username", at < 0 ? "" : target.destination().substring(0, at));
        server.put("identityFile", key.getText().isBlank() ? null : key.getText().strip());
        add(server);
    }

    /** Adds one server to the settings, as the Net plug-in's server editor would. */
    void add(Map<String, Object> server) {
        List<Map<String, Object>> servers = configured();
        servers.add(server);
        settings.set(NAMESPACE, SERVERS, servers);
    }

    private void servers(BrivezoPluginCallback callback) {
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Map<String, Object> server : configured()) {
            // Only what the plug-in reads: no key file or ssh options.
            Map<String, Object> seen = new LinkedHashMap<>();
            for (String key : List.of("id", "name", "host", "port", "username")) {
                if (server.get(key) != null) {
                    seen.put(key, server.get(key));
                }
            }
            seen.put("auth", server.get("identityFile") == null ? "agent" : "key");
            answer.add(seen);
        }
        callback.onResult(Map.of("servers", answer));
    }

    private void exec(Map<String, Object> request, BrivezoPluginCallback callback) {
        Optional<RemoteShell> shell = shell(request.get("server"));
        if (shell.isEmpty()) {
            callback.onError("No server " + request.get("server") + " is configured.", null);
            return;
        }
        try {
            RemoteShell.Command command = shell.get().open(String.valueOf(request.get("command")));
            // The exit status as a future, completed by a thread that waits for ssh.
            CompletableFuture<Integer> exit = new CompletableFuture<>();
            Thread.ofVirtual().name("net-exec").start(() -> {
                try {
                    exit.complete(command.waitFor());
                } catch (InterruptedException e) {
                    exit.completeExceptionally(e);
                }
            });
            Runnable close = command::close;
            callback.onResult(Map.of("stdin", command.input(), "stdout", command.output(),
                    "stderr", command.errors(), "exit", exit, "close", close));
        } catch (IOException e) {
            callback.onError(e.getMessage(), e);
        }
    }

    /** A plain shell in the folder; the stand-in has no terminal emulator, so no pseudo-terminal either. */
    private void terminal(Map<String, Object> request, BrivezoPluginCallback callback) {
        Optional<RemoteShell> shell = shell(request.get("server"));
        if (shell.isEmpty()) {
            callback.onError("No server " + request.get("server") + " is configured.", null);
            return;
        }
        String folder = String.valueOf(request.getOrDefault("folder", ""));
        String cd = folder.isBlank() ? "" : "cd '" + folder.replace("'", "'\\''") + "' && ";
        try {
            RemoteShell.Command command = shell.get().open(cd + "exec \"${SHELL:-sh}\" -i");
            BrivezoTerminalSession session = new BrivezoTerminalSession() {
                @Override public InputStream output() { return command.output(); }
                @Override public OutputStream input() { return command.input(); }
                @Override public void close() { command.close(); }
            };
            // The Net plug-in shows its terminal in the Commander; the stand-in shows the output in a
            // plain window of its own, so the plug-in only types into the session.
            if (!GraphicsEnvironment.isHeadless()) {
                SwingUtilities.invokeLater(() -> show(String.valueOf(request.get("server")), session));
            }
            callback.onResult(Map.of("session", session));
        } catch (IOException e) {
            callback.onError(e.getMessage(), e);
        }
    }

    /** The session's output in a text area, and a line to type into it. */
    private static void show(String server, BrivezoTerminalSession session) {
        JTextArea output = new JTextArea(24, 100);
        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JTextField typed = new JTextField();
        typed.addActionListener(_ -> {
            try {
                session.input().write((typed.getText() + "\n").getBytes(StandardCharsets.UTF_8));
                session.input().flush();
                typed.setText("");
            } catch (IOException e) {
                output.append("\n[" + e.getMessage() + "]\n");
            }
        });
        JFrame window = new JFrame("Terminal on " + server + " (stand-in)");
        window.add(new JScrollPane(output), BorderLayout.CENTER);
        window.add(typed, BorderLayout.PAGE_END);
        window.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) { session.close(); }
        });
        window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        window.pack();
        window.setVisible(true);
        Thread.ofVirtual().name("net-terminal").start(() -> {
            byte[] chunk = new byte[4096];
            try (InputStream in = session.output()) {
                for (int read = in.read(chunk); read >= 0; read = in.read(chunk)) {
                    String text = new String(chunk, 0, read, StandardCharsets.UTF_8);
                    SwingUtilities.invokeLater(() -> output.append(text));
                }
            } catch (IOException ended) {
                // The shell ended with its connection.
            }
        });
    }

    /** The user's ssh to the server of this id, when one is configured. */
    private Optional<RemoteShell> shell(Object id) {
        return configured().stream().filter(server -> String.valueOf(server.get("id")).equals(String.valueOf(id)))
                .findFirst().map(NetAgentServers::ssh);
    }

    private static RemoteShell ssh(Map<String, Object> server) {
        String user = server.get("username") instanceof String name && !name.isBlank() ? name + "@" : "";
        int port = server.get("port") instanceof Number number ? number.intValue() : 0;
        List<String> options = new ArrayList<>();
        if (server.get("identityFile") instanceof String key && !key.isBlank()) {
            options.addAll(List.of("-i", key, "-o", "IdentitiesOnly=yes"));
        }
        if (server.get("options") instanceof List<?> more) {
            more.forEach(option -> options.add(String.valueOf(option)));
        }
        return new SystemSsh(new SshTarget(user + server.get("host"), port, options));
    }
}
