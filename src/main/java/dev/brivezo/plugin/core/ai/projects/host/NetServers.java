/*
 * Reaches SSH servers that belong to the Net plugin only through request and answer events on the
 * platform event bus. install stores the bus, and list, shell(...).open and terminal each send a
 * request map through ask. They then turn the loosely typed answer map into Server records, a
 * RemoteShell.Command or a terminal session. An answer without the expected keys or types raises
 * IOException, while no answer at all raises NetPluginMissing, so callers can tell a missing
 * plugin from a failed request. passwordExpired classifies sshd error text by its wording.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.plugin.DefaultBrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoTerminalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * How this plugin sees the SSH servers configured in the Net plugin.
 *
 * <p>The servers and the remote shell live in that plugin. This one reaches
 * them only over Commander's event bus: it asks {@code net.agent.servers} for
 * the configured servers, {@code net.agent.exec} for a command on one and
 * {@code net.agent.terminal} for a terminal session.</p>
 */
public final class NetServers {

    /**
     * These event names must match the Net plugin's handlers exactly; a mismatch gets no answer
     * and is reported as NetPluginMissing.
     */
    static final String SERVERS = "net.agent.servers";
    static final String EXEC = "net.agent.exec";
    static final String TERMINAL = "net.agent.terminal";

    /**
     * It is volatile so a bus installed on one thread is seen by threads calling ask later; it
     * stays null until install gets a non-null bus.
     */
    private static volatile BrivezoEventBus eventBus;

    private NetServers() {
    }

    /** Remembers the event bus the Net plugin is reached over; null is ignored. */
    public static void install(BrivezoEventBus bus) {
        // A null argument is dropped rather than stored, so it can never disconnect a bus that is
        // already installed.
        if (bus != null) {
            eventBus = bus;
        }
    }

    /**
     * One configured server — only what the Agent plugin needs to see.
     *
     * @param auth how it is signed in to
     */
    public record Server(String id, String name, String host, int port, String username, String auth) {

        @Override
        public String toString() {
            // Turning a record into text shows only its name, which list always fills, falling
            // back to the id.
            return name;
        }
    }

    /**
     * The configured servers, in their own order.
     *
     * @throws IOException when the Net plugin did not answer
     */
    public static List<Server> list() throws IOException {
        var answer = ask(SERVERS, Map.of());
        var servers = new ArrayList<Server>();
        // An answer with no servers list gives an empty list, and entries that are not maps or
        // lack a string id are skipped. Example: {id "web", host "h", port 2222L} becomes a Server
        // named web on h with port 2222, because any Number is cut to an int; with no port the
        // port is 22.
        if (answer.get("servers") instanceof List<?> listed) {
            for (var each : listed) {
                if (each instanceof Map<?, ?> server && server.get("id") instanceof String id) {
                    servers.add(new Server(id, text(server.get("name"), id),
                            text(server.get("host"), ""),
                            server.get("port") instanceof Number port ? port.intValue() : 22,
                            text(server.get("username"), ""), text(server.get("auth"), "")));
                }
            }
        }
        return servers;
    }

    /** A shell on one server; a blank name falls back to the id. */
    public static RemoteShell shell(String id, String name) {
        // Example: shell("s1", "  ") gives a shell named s1, because a blank or null name is
        // replaced by the id.
        return new Shell(id, name != null && !name.isBlank() ? name : id);
    }

    /**
     * A terminal session running in a folder on one server.
     *
     * @param id      the configured server
     * @param folder  the folder on the server
     * @param columns the terminal width
     * @param rows    the terminal height
     * @throws IOException when the Net plugin did not answer
     */
    public static BrivezoTerminalSession terminal(String id, String folder, int columns, int rows) throws IOException {
        // This delegates with plain set to false.
        return terminal(id, folder, columns, rows, false);
    }

    /** As above; {@code plain} asks for a plain session. */
    public static BrivezoTerminalSession terminal(String id, String folder, int columns, int rows, boolean plain)
            throws IOException {
        // Map.of throws on null values, so a null folder is sent as blank text instead; a null id
        // would still throw here.
        var answer = ask(TERMINAL, Map.of("server", id, "folder", folder == null ? "" : folder,
                "columns", columns, "rows", rows, "plain", plain));
        // The session object must come back ready-made from the Net plugin; anything else is
        // treated as an answer format this code cannot read.
        if (answer.get("session") instanceof BrivezoTerminalSession session) {
            return session;
        }
        throw new IOException("the Net plugin answered in a way this version does not understand");
    }

    private record Shell(String id, String name) implements RemoteShell {

        @Override
        public Command open(String command) throws IOException {
            // Each open sends one exec request, and the returned Command hands out the Net
            // plugin's own stream and close objects without wrapping them.
            var answer = ask(EXEC, Map.of("server", id, "command", command));
            // All five entries must be present with these types, or the whole answer is rejected;
            // a partial answer is never used.
            if (answer.get("stdin") instanceof OutputStream input
                    && answer.get("stdout") instanceof InputStream output
                    && answer.get("stderr") instanceof InputStream errors
                    && answer.get("exit") instanceof CompletableFuture<?> exit
                    && answer.get("close") instanceof Runnable close) {
                return new Command() {

                    @Override
                    public OutputStream input() {
                        return input;
                    }

                    @Override
                    public InputStream output() {
                        return output;
                    }

                    @Override
                    public InputStream errors() {
                        return errors;
                    }

                    @Override
                    public int waitFor() throws InterruptedException {
                        try {
                            // A result that is not a Number, or a future that failed, is reported
                            // as LOST (255), so RemoteAgentProcess treats it as a dropped
                            // connection and tries to reconnect rather than finishing.
                            return exit.get() instanceof Number status ? status.intValue()
                                    : RemoteShell.LOST;
                        } catch (ExecutionException ex) {
                            return RemoteShell.LOST;
                        }
                    }

                    @Override
                    public void close() {
                        close.run();
                    }
                };
            }
            throw new IOException("the Net plugin answered in a way this version does not understand");
        }
    }

    /**
     * Asks the Net plugin over the bus and returns its answer; no answer at
     * all means the plugin is missing or too old.
     */
    private static Map<?, ?> ask(String type, Map<String, Object> request) throws IOException {
        // The volatile field is read once, so a concurrent install cannot swap the bus between the
        // null check and emit.
        BrivezoEventBus bus = eventBus;
        if (bus == null) {
            throw new IOException("Commander's event bus is not available here");
        }
        // One-element arrays let the callback store into these locals. They are read as soon as
        // emit returns, so only a result or error delivered during emit counts; a later callback
        // is lost and looks like no answer.
        Object[] answer = new Object[1];
        String[] failure = new String[1];
        bus.emit(NetServers.class, type, request, new DefaultBrivezoPluginCallback() {

            @Override
            public void onResult(Map<String, Object> result) {
                answer[0] = result;
            }

            @Override
            public void onError(String description, Exception ex) {
                // A blank description falls back to the exception's text, which is "null" when the
                // exception is missing too.
                failure[0] = description != null && !description.isBlank() ? description : String.valueOf(ex);
            }
        });
        // When both an error and a result were reported, the error wins.
        if (failure[0] != null) {
            throw new IOException(failure[0]);
        }
        // A handler that never called back is taken as a missing or outdated Net plugin, through a
        // subtype that callers can catch separately.
        if (answer[0] == null) {
            throw new NetPluginMissing();
        }
        return (Map<?, ?>) answer[0];
    }

    /** No handler, or an old one: the Net plugin is what the user should add. */
    public static final class NetPluginMissing extends IOException {

        private static final long serialVersionUID = 1L;

        NetPluginMissing() {
            super("the Net plugin did not answer; it is missing or needs updating");
        }
    }

    /**
     * Whether sshd's answer meant the account had to change its password before
     * it could do anything else — read from the message text.
     */
    public static boolean passwordExpired(String message) {
        if (message == null) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the match from changing under locales with special
        // casing. Example: "Your PASSWORD HAS EXPIRED." gives true, and a null or unrelated
        // message gives false.
        var lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("password has expired")
                || lower.contains("password change required")
                || lower.contains("you are required to change your password");
    }

    private static String text(Object value, String otherwise) {
        // Values that are not strings, or are blank, take the fallback, so a name made only of
        // spaces counts as missing.
        return value instanceof String text && !text.isBlank() ? text : otherwise;
    }
}
