/*
 * Runs agents on a remote server by sending shell commands through a RemoteShell. Each command is
 * one round trip handled by run, which pipes in the input, collects output and error text, and
 * closes the command after a minute. Every public operation first calls install, which uploads the
 * bundled script under a name hashed from its content and learns the home folder and whether the
 * user is root. Later calls invoke that script with a start, has, list or stop word. Hosts are
 * shared per connection through of, so install normally runs once per shell.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * A server reached over a {@link RemoteShell}, where agents are run by a
 * helper script.
 *
 * <p>The script is installed once per host object, on first use, and then
 * starts, lists and stops agents and checks for installed commands.</p>
 */
public final class SshHost implements AgentHost {

    /** A name for a variable an agent is given. */
    private static final Pattern VARIABLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** What an agent id looks like. */
    private static final Pattern AGENT_ID = Pattern.compile("[A-Za-z0-9_-]+");

    /**
     * Feeds newId, which makes both agent ids and the temporary names of partly uploaded scripts.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Each server command gets one minute before the command is severed outright. */
    private static final long COMMAND_SECONDS = 60;

    /** The agent script sent to each server. */
    private static final byte[] SCRIPT = script();

    /** Where this version's copy of the script lives, named for its own content. */
    static final String SCRIPT_PATH = ".brivezo/agents/brivezo-agent-" + hash(SCRIPT) + ".sh";

    /** A command line that runs the script with these words, each quoted. */
    public static String scriptCommand(String... words) {
        // "$HOME" is double-quoted so a home folder with spaces stays one word; SCRIPT_PATH needs
        // no quoting because it is fixed text plus hex. For example, scriptCommand("stop", "a1")
        // gives sh "$HOME"/.brivezo/agents/brivezo-agent-<hash>.sh 'stop' 'a1'.
        StringBuilder line = new StringBuilder("sh \"$HOME\"/").append(SCRIPT_PATH);
        for (String word : words) {
            line.append(' ').append(quote(word));
        }
        return line.toString();
    }

    /** One host per connection. */
    private static final Map<RemoteShell, SshHost> HOSTS = new ConcurrentHashMap<>();

    private final RemoteShell shell;
    /**
     * These three are written only inside install, under its lock; volatile lets unsynchronized
     * readers see them. home and root are meaningful only once installed is true.
     */
    private volatile boolean installed;
    private volatile String home;
    private volatile boolean root;

    /**
     * A host built here is not registered in HOSTS, so it tracks its own installation apart from
     * the one returned by of.
     */
    public SshHost(RemoteShell shell) {
        this.shell = shell;
    }

    /** The one host for this connection, so the script is installed once per connection. */
    public static SshHost of(RemoteShell shell) {
        // computeIfAbsent makes concurrent callers with the same shell get one instance, and
        // therefore share one installed flag.
        return HOSTS.computeIfAbsent(shell, SshHost::new);
    }

    @Override
    public String folder(String contains) throws IOException {
        // install must run first because home is null until it has.
        install();
        return resolve(home, contains);
    }

    /**
     * Home, except where a folder was written out: an absolute one is kept as
     * it is, while a relative one is taken relative to home.
     */
    static String resolve(String home, String contains) {
        // Examples with home "/home/u": null, "", "." or "~" give "/home/u"; "/opt/x" gives
        // "/opt/x"; "~/src" and "./src" both give "/home/u/src". With home "/", "src" gives "/src"
        // rather than "//src".
        String typed = contains == null ? "" : contains.strip();
        if (typed.isEmpty() || typed.equals(".") || typed.equals("~")) {
            return home;
        }
        if (typed.startsWith("/")) {
            return typed;
        }
        String relative = typed.startsWith("~/") ? typed.substring(2) : typed.startsWith("./") ? typed.substring(2) : typed;
        return home.endsWith("/") ? home + relative : home + "/" + relative;
    }

    public RemoteShell shell() {
        return shell;
    }

    @Override
    public AgentProcess start(List<String> argv, Map<String, String> environment, String folder) throws IOException {
        install();
        // newId yields 16 hex characters, which always match AGENT_ID.
        String id = newId();
        // The script's start word reads the text built by launch from its standard input.
        run("sh " + SCRIPT_PATH + " start " + id, launch(argv, environment, folder));
        return RemoteAgentProcess.attach(shell, id, 0, true);
    }

    public AgentProcess reattach(String id, long after) throws IOException {
        install();
        // Caller-supplied ids are checked here because they end up unquoted in server commands.
        return RemoteAgentProcess.attach(shell, checkedId(id), after, false);
    }

    /** Whether the server has this executable. */
    public boolean has(String command) throws IOException {
        install();
        // The command name comes from the caller, so it is quoted. Empty output or the word "no"
        // means absent; any other output counts as present.
        String said = run("sh " + SCRIPT_PATH + " has " + quote(command), new byte[0]).strip();
        return !said.isEmpty() && !said.equals("no");
    }

    public List<String> list() throws IOException {
        install();
        // Each non-blank line the script prints becomes one entry; an empty listing gives an empty
        // list.
        return run("sh " + SCRIPT_PATH + " list", new byte[0]).lines().filter(line -> !line.isBlank()).toList();
    }

    public void stop(String id) throws IOException {
        install();
        stop(shell, checkedId(id));
    }

    /** Does not check the id; callers do. */
    static void stop(RemoteShell shell, String id) throws IOException {
        // The id is appended unquoted, so every caller must pass it through checkedId first.
        run(shell, "sh " + SCRIPT_PATH + " stop " + id, new byte[0]);
    }

    /**
     * Writes the script, and asks in the same round trip for the user id and
     * the home folder.
     *
     * <p>The script is written under a name of its own and moved into place
     * afterwards, so a reader never sees a half-written file.</p>
     */
    private synchronized void install() throws IOException {
        // Because install is synchronized, the first caller uploads the script while others wait
        // and then return here. If the upload throws, installed stays false and the next call
        // tries again.
        if (installed) {
            return;
        }
        // A fresh random suffix keeps two uploads to the same server, from different hosts, from
        // writing into the same partial file.
        String part = SCRIPT_PATH + "." + newId() + ".part";
        // The && chain runs id -u and pwd only after the move succeeds. Any failure removes the
        // partial file and exits 1, so run throws. SCRIPT is piped in as cat's input, and the
        // whole chain is quoted into one argument for sh -c.
        String said = run("sh -c " + quote("mkdir -p .brivezo/agents && cat > " + part
                        + " && mv -f " + part + " " + SCRIPT_PATH + " && id -u && pwd"
                        + " || { rm -f " + part + "; exit 1; }"), SCRIPT)
                .strip();
        List<String> lines = said.lines().toList();
        // With no output at all, home falls back to ".".
        home = lines.isEmpty() ? "." : lines.getLast().strip();
        // The user id is the second-last line, the home folder the last.
        root = lines.size() >= 2 && lines.get(lines.size() - 2).strip().equals("0");
        // installed is set last, after home and root, so a thread that sees true also sees both
        // values.
        installed = true;
    }

    /** Whether commands on this server run as root. */
    public boolean root() throws IOException {
        install();
        return root;
    }

    /** One command, the input piped to its standard input, its output returned. */
    private String run(String command, byte[] input) throws IOException {
        return run(shell, command, input);
    }

    /** One command, closed if it has not finished within the time limit; a non-zero status fails. */
    static String run(RemoteShell shell, String command, byte[] input) throws IOException {
        // The command is opened, a watchdog is armed, standard error is drained, and the input is
        // written and closed. Then output is read to its end, the status is awaited, and a
        // non-zero status is turned into an IOException.
        RemoteShell.Command spoken = shell.open(command);
        AtomicBoolean finished = new AtomicBoolean();
        // Closes the command if it is still running when the time is up.
        Thread.ofVirtual().start(() -> {
            try {
                Thread.sleep(Duration.ofSeconds(COMMAND_SECONDS));
            } catch (InterruptedException e) {
                return;
            }
            // When a minute passes before finished is set, closing the command ends the blocked
            // reads below, so run returns or throws instead of hanging.
            if (!finished.get()) {
                spoken.close();
            }
        });
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Standard error is drained on its own thread, so a command that writes much of it cannot
        // stall while output is read here.
        Thread reading = Thread.ofVirtual().start(() -> copy(spoken.errors(), errors));
        // Closing the input after writing gives the command end-of-file; an empty array just
        // closes it.
        try (OutputStream in = spoken.input()) {
            in.write(input);
        } catch (IOException ignore) {
            // The command may close its input without reading it.
        }
        String output;
        int status;
        try {
            output = new String(spoken.output().readAllBytes(), StandardCharsets.UTF_8);
            status = spoken.waitFor();
            reading.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared before the failure is reported as
            // an IOException.
            Thread.currentThread().interrupt();
            spoken.close();
            throw new IOException("interrupted", e);
        } catch (IOException e) {
            spoken.close();
            throw e;
        } finally {
            // Set whether reading succeeded or not, so a late watchdog leaves the command alone.
            finished.set(true);
        }
        spoken.close();
        if (status != 0) {
            String said = errors.toString(StandardCharsets.UTF_8).strip();
            // Error text from the server wins. Without it, status 255 means the connection was
            // lost; any other status is named. For example, status 2 with no error text gives
            // "<name> failed with status 2".
            String why = !said.isEmpty() ? said
                    : status == 255 ? "lost the connection to " + shell.name()
                    : shell.name() + " failed with status " + status;
            throw new IOException(why);
        }
        return output;
    }

    private static void copy(InputStream from, ByteArrayOutputStream to) {
        try (InputStream in = from) {
            // Closing the stream at the end lets the reading thread finish, which run waits on
            // with join.
            from.transferTo(to);
        } catch (IOException ignore) {
            // A stream that cannot be read is one that ended.
        }
    }

    /**
     * The shell text the script's start command reads from its input: it
     * changes into the folder, checks the executable, sets the variables and
     * then the arguments. {@code $0} stands for the agent's folder there.
     */
    static byte[] launch(List<String> argv, Map<String, String> environment, String folder) {
        // An empty argv is refused before any text is built, since the executable is argv's first
        // word.
        if (argv.isEmpty()) {
            throw new IllegalArgumentException("no command");
        }
        StringBuilder text = new StringBuilder();
        // Each check prints its message to standard error and returns non-zero, so none of the
        // later lines run.
        text.append("cd ").append(quote(folder)).append(" || { echo ")
                        .append(quote("brivezo-agent: no folder " + folder)).append(" >&2; return 1; }\n");
        // Checked up front, so a missing executable gets a clear message.
        String executable = argv.getFirst();
        // 127 is the status shells use for a command that is not found.
        text.append("command -v ").append(quote(executable)).append(" >/dev/null 2>&1")
                .append(" || { echo ").append(quote(executable + " is not installed on this server, or not on its PATH"))
                .append(" >&2; return 127; }\n");
        environment.forEach((name, value) -> {
            // Names go unquoted after export and into file names, so they must match VARIABLE.
            if (!VARIABLE.matcher(name).matches()) {
                throw new IllegalArgumentException("not a variable name: " + name);
            }
            // Variables with the file prefix are written as files into the agent's folder.
            if (name.startsWith(FILE_PREFIX) && name.length() > FILE_PREFIX.length()) {
                // For example, BRIVEZO_FILE_key with value abc becomes printf '%s' 'abc' >"$0/key"
                // || return 1. The suffix passed the VARIABLE check, so it holds no slash or
                // quote.
                text.append("printf '%s' ").append(quote(value))
                        .append(" >\"$0/").append(name.substring(FILE_PREFIX.length())).append("\" || return 1\n");
                return;
            }
            // The -1 limit keeps empty parts at either end. The value "@BRIVEZO_AGENT_FOLDER@/bin"
            // splits into "" and "/bin", giving export N=''"$0"'/bin', where $0 is left
            // unquoted-in-single-quotes so the shell expands it.
            String[] parts = value.split(Pattern.quote(AGENT_FOLDER), -1);
            text.append("export ").append(name).append('=');
            for (int i = 0; i < parts.length; i++) {
                text.append(i > 0 ? "\"$0\"" : "").append(quote(parts[i]));
            }
            text.append('\n');
        });
        // set -- replaces the positional parameters with argv, each word quoted, so arguments keep
        // their spaces and quotes.
        text.append("set --");
        argv.forEach(argument -> text.append(' ').append(quote(argument)));
        text.append('\n');
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Quotes a value for a POSIX shell. */
    static String quote(String text) {
        // Closes the quote, adds an escaped quote and reopens it. For example, it's becomes
        // 'it'\''s'.
        return "'" + text.replace("'", "'\\''") + "'";
    }

    private static String newId() {
        // 8 random bytes give 16 lowercase hex characters.
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return java.util.HexFormat.of().formatHex(bytes);
    }

    /** Refuses anything that could walk out of {@code .brivezo/agents}. */
    static String checkedId(String id) {
        // Dots and slashes are not in AGENT_ID, so ".." and paths are refused, as is null.
        if (id == null || !AGENT_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("not an agent id: " + id);
        }
        return id;
    }

    /** The script, with CRLF line endings turned into LF. */
    private static byte[] script() {
        try (InputStream in = SshHost.class.getResourceAsStream("brivezo-agent.sh")) {
            if (in == null) {
                throw new IllegalStateException("brivezo-agent.sh is missing from the plugin");
            }
            // Line endings are normalized before the hash is taken, so the same script text always
            // gets the same path, and sh on the server never sees carriage returns.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("brivezo-agent.sh cannot be read", e);
        }
    }

    private static String hash(byte[] content) {
        try {
            // The first 12 hex characters, or 48 bits, of SHA-256. A changed script gets a new
            // path, so a copy left on the server from other content is never reused.
            return java.util.HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(content))
                    .substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is reached only on a broken
            // runtime.
            throw new IllegalStateException(e);
        }
    }

    /** What gets spliced into an environment variable to mean the agent's folder. */
    public static final String AGENT_FOLDER = "@BRIVEZO_AGENT_FOLDER@";

    /** What names an environment variable as a file to write into the folder rather than a value to read. */
    public static final String FILE_PREFIX = "BRIVEZO_FILE_";
}
