/*
 * Runs agent commands as child processes of this computer through ProcessBuilder, after passing
 * the command list through WindowsCommandLine.forProcessBuilder. The child gets exactly the
 * supplied environment and starts in the given folder. Its record wrapper forwards the streams,
 * the exit wait and the pid straight to the Process, and stopping it kills every descendant before
 * the process itself.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import dev.brivezo.plugin.core.ai.projects.agent.terminal.WindowsCommandLine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Works directly on this computer.
 */
@Slf4j
public final class LocalHost implements AgentHost {

    /**
     * The constructor is private, so every caller shares this one stateless instance.
     */
    public static final LocalHost INSTANCE = new LocalHost();

    private LocalHost() {
    }

    @Override
    public AgentProcess start(List<String> command, Map<String, String> environment, String workingDirectory)
            throws IOException {
        var builder = new ProcessBuilder(WindowsCommandLine.forProcessBuilder(command))
                .directory(new File(workingDirectory));
        // Clearing first means nothing from this JVM's own environment leaks into the child; only
        // the entries of the given map reach it, and an empty map starts it with no variables at
        // all.
        builder.environment().clear();
        builder.environment().putAll(environment);
        return new Child(builder.start());
    }

    /**
     * A local process whose stop ends its whole process tree, not only the
     * top-level process.
     */
    private record Child(Process process) implements AgentProcess {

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
            return process.waitFor();
        }

        @Override
        public long pid() {
            return process.pid();
        }

        @Override
        public void stop() {
            try {
                var handle = process.toHandle();
                // Descendants are stopped in reverse order, then the process itself.
                handle.descendants().toList().reversed().forEach(ProcessHandle::destroyForcibly);
                handle.destroyForcibly();
            } catch (RuntimeException ex) {
                // Platforms can reject ProcessHandle access; fall back to
                // stopping the top-level process.
                log.debug("Could not stop the full process tree: {}", ex.getMessage());
                // On this path only the top-level process is killed; any children it started are
                // left as they are.
                process.destroyForcibly();
            }
        }
    }
}
