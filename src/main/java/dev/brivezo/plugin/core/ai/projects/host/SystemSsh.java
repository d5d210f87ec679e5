/*
 * Runs each remote command as a separate local ssh process for the target, exposing that process's
 * pipes as the command's input, output and errors. Closing destroys the process, and the status -1
 * is mapped to ssh's connection-failure status.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import dev.brivezo.plugin.core.ai.projects.agent.terminal.WindowsCommandLine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The user's own {@code ssh}. */
public record SystemSsh(SshTarget target) implements RemoteShell {

    @Override
    public Command open(String remote) throws IOException {
        // Every open starts a new ssh process; nothing is shared between commands here.
        Process process = new ProcessBuilder(WindowsCommandLine.forProcessBuilder(target.command(remote))).start();
        return new Command() {
            @Override
            public OutputStream input() {
                return process.getOutputStream();
            }

            @Override
            public InputStream output() {
                return process.getInputStream();
            }

            @Override
            public InputStream errors() {
                return process.getErrorStream();
            }

            @Override
            public int waitFor() throws InterruptedException {
                int status = process.waitFor();
                // A status of -1 is reported as ssh's own connection error status, 255.
                return status == -1 ? 255 : status;
            }

            @Override
            public void close() {
                // Destroying the process closes its pipes, which is what ends blocked reads when
                // SshHost.run's time limit passes.
                process.destroy();
            }
        };
    }

    @Override
    public String name() {
        // Shows up in SshHost error messages, such as "lost the connection to host:2222".
        return target.toString();
    }
}
