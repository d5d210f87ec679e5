/*
 * Supplies one shared terminal connector with no process behind it. Reads report end-of-stream at
 * once, and writes and resizes are ignored. It reports itself as neither connected nor ready.
 */
package dev.brivezo.plugin.core.ai.projects.agent.terminal;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import org.jetbrains.annotations.NotNull;

/**
 * The connector a Transcript tab carries. It does nothing: reading returns end-of-stream and writes are dropped.
 */
final class NoOpTtyConnector implements TtyConnector {

    /**
     * One shared instance is enough because the connector holds no state, and the private
     * constructor keeps it the only one.
     */
    static final NoOpTtyConnector INSTANCE = new NoOpTtyConnector();

    private NoOpTtyConnector() {
    }

    @Override
    public int read(char[] buf, int offset, int length) {
        // Returning -1 signals end-of-stream, so a reader stops at once instead of blocking for
        // input.
        return -1;
    }

    @Override
    public void write(byte[] bytes) {
    }

    @Override
    public void write(String string) {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void resize(@NotNull TermSize termSize) {
    }

    @Override
    public int waitFor() {
        // Returns exit code 0 at once, because there is no process to wait for.
        return 0;
    }

    @Override
    public boolean ready() {
        return false;
    }

    @Override
    public String getName() {
        return "Transcript";
    }

    @Override
    public void close() {
    }
}
