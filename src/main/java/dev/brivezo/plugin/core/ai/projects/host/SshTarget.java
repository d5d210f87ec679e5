/*
 * Describes an ssh destination, optional port and extra options, and turns them into the argument
 * list for the system ssh client. The compact constructor strips and checks the destination and
 * port and freezes the options. parse splits typed host:port text and adds identity options, and
 * command builds the ssh call that SystemSsh starts. A port of 0 means no -p flag, which leaves
 * the choice to ssh.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import java.util.ArrayList;
import java.util.List;

/** An SSH host to reach a server through. */
public record SshTarget(String destination, int port, List<String> options) {

    /** Protection against hosts going away silently. */
    private static final int ALIVE_SECONDS = 15;

    /** A hung TCP connect produces no error at all — without this, the first send just stops. */
    private static final int CONNECT_SECONDS = 15;

    /**
     * Port 0 passes the range check and means that no port was given.
     */
    public SshTarget {
        if (destination == null || destination.isBlank()) {
            throw new IllegalArgumentException("no SSH destination");
        }
        destination = destination.strip();
        // OpenSSH would read a leading "-" as an option, not a host.
        if (destination.startsWith("-") || destination.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("not an SSH destination: " + destination);
        }
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("not a port: " + port);
        }
        // The list is copied, so later changes by the caller do not reach the record; null becomes
        // empty.
        options = options == null ? List.of() : List.copyOf(options);
    }

    /** A target with no extra ssh options. */
    public SshTarget(String destination, int port) {
        this(destination, port, List.of());
    }

    /**
     * {@code host} or {@code host:port}.
     */
    public static SshTarget parse(String typed, String identityFile) {
        if (typed == null || typed.isBlank()) {
            throw new IllegalArgumentException("no SSH destination");
        }
        String destination = typed.strip();
        // Stays 0 when the text carries no port.
        int port = 0;
        int colon = destination.lastIndexOf(':');
        // More than one colon is an IPv6 address, which carries no port here.
        if (colon > 0 && destination.indexOf(':') == colon && colon < destination.length() - 1
                && destination.substring(colon + 1).chars().allMatch(Character::isDigit)
                && destination.length() - colon - 1 <= 5) {
            // "host:2222" gives host with 2222. "::1" keeps its colons, since there is more than
            // one. "host:" and "host:123456" stay whole. "host:99999" parses to 99999, which the
            // constructor rejects.
            port = Integer.parseInt(destination.substring(colon + 1));
            destination = destination.substring(0, colon);
        }
        // IdentitiesOnly=yes makes ssh offer only this key file rather than others it knows of.
        List<String> options = (identityFile == null || identityFile.isBlank())
                ? List.of()
                : List.of("-i", identityFile.strip(), "-o", "IdentitiesOnly=yes");
        return new SshTarget(destination, port, options);
    }

    /**
     * The ssh command that runs {@code remote} on this host, with its standard
     * input and output at the other end.
     *
     * <p>{@code BatchMode} keeps ssh from prompting for a password, which would
     * have nowhere to go.</p>
     */
    public List<String> command(String remote) {
        ArrayList<String> command = new ArrayList<>();
        command.add("ssh");
        // -T asks for no pseudo-terminal, so input and output bytes pass through unchanged.
        command.add("-T");
        command.addAll(options);
        command.add("-o");
        command.add("BatchMode=yes");
        // New host keys are accepted and remembered; changed ones are refused.
        command.add("-o");
        command.add("StrictHostKeyChecking=accept-new");
        command.add("-o");
        // With three missed replies allowed at 15 seconds each, a silent server is dropped after
        // about 45 seconds.
        command.add("ServerAliveInterval=" + ALIVE_SECONDS);
        command.add("-o");
        command.add("ServerAliveCountMax=3");
        command.add("-o");
        command.add("ConnectTimeout=" + CONNECT_SECONDS);
        // Without -p, ssh takes the port from its own configuration or default.
        if (port != 0) {
            command.add("-p");
            command.add(Integer.toString(port));
        }
        command.add(destination);
        // remote is one argument, placed after the destination, which ssh hands to the server's
        // shell.
        command.add(remote);
        return command;
    }

    @Override
    public String toString() {
        // Matches the form parse reads: a bare destination when no port is set.
        return port == 0 ? destination : destination + ":" + port;
    }
}
