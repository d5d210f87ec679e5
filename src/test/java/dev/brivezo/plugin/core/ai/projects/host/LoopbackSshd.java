package dev.brivezo.plugin.core.ai.projects.host;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Debian's OpenSSH server on 127.0.0.1, run as the current user with keys made for the run, standing
 * in for the server an agent runs on. Commands run in a temporary home, so the script never lands in
 * the real one.
 */
public final class LoopbackSshd implements AutoCloseable {

    private static final Path SSHD = Path.of("/usr/sbin/sshd");

    final Path home;
    final Path key;
    private final Path dir;
    private final int port;
    private final Process server;

    public LoopbackSshd(Path dir) throws IOException, InterruptedException {
        assumeTrue(Files.isExecutable(SSHD), "openssh-server is not installed");
        this.dir = dir;
        home = Files.createDirectories(dir.resolve("home"));
        key = dir.resolve("user_key");
        keygen(dir.resolve("host_key"));
        keygen(key);
        Files.copy(dir.resolve("user_key.pub"), dir.resolve("authorized_keys"));
        // sshd started by root wants its privilege separation folder, which only the service creates.
        if ("root".equals(System.getProperty("user.name"))) {
            Files.createDirectories(Path.of("/run/sshd"));
        }
        try (var free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path config = dir.resolve("sshd_config");
        Files.writeString(config, String.join("\n",
                "ListenAddress 127.0.0.1",
                "Port " + port,
                "HostKey " + dir.resolve("host_key"),
                "PidFile " + dir.resolve("sshd.pid"),
                "AuthorizedKeysFile " + dir.resolve("authorized_keys"),
                "StrictModes no",
                "UsePAM no",
                "PasswordAuthentication no",
                "KbdInteractiveAuthentication no",
                "PermitRootLogin prohibit-password",
                "ForceCommand cd " + home + " && HOME=" + home + " && export HOME && eval \"$SSH_ORIGINAL_COMMAND\"",
                ""));
        server = new ProcessBuilder(SSHD.toString(), "-D", "-e", "-f", config.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
        // Listening once a connection is accepted.
        for (int i = 0; i < 100; i++) {
            try (var probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        close();
        throw new IOException("sshd did not start: " + Files.readString(dir.resolve("sshd.log")));
    }

    /** The current user on this server, with the run's key and known-hosts file. */
    public SshTarget target() {
        return new SshTarget(System.getProperty("user.name") + "@127.0.0.1", port, List.of("-F", "/dev/null",
                "-i", key.toString(), "-o", "IdentitiesOnly=yes",
                "-o", "UserKnownHostsFile=" + dir.resolve("known_hosts")));
    }

    /** Cuts every open connection; the server keeps listening. */
    void cut() {
        server.descendants().forEach(ProcessHandle::destroyForcibly);
    }

    private static void keygen(Path file) throws IOException, InterruptedException {
        var made = new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", file.toString())
                .redirectErrorStream(true).start();
        made.getInputStream().readAllBytes();
        if (made.waitFor() != 0) {
            throw new IOException("ssh-keygen failed for " + file);
        }
    }

    @Override
    public void close() {
        server.descendants().forEach(ProcessHandle::destroyForcibly);
        server.destroyForcibly();
    }
}
