/*
 * Gives callers one view of a running agent wherever it lives: they write to input, read output
 * and errors as two separate streams, block in waitFor for the exit status, and end it with stop
 * or detach. Because detach falls back to stop, a host that cannot keep agents running behaves the
 * same either way.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The standard streams of an agent's running process, wherever the process
 * lives.
 */
public interface AgentProcess {

    /** What the terminal program sends to the agent. */
    OutputStream input();

    /** What the back end writes. */
    InputStream output();

    /** Back-end errors kept apart from the terminal output stream. */
    InputStream errors();

    /**
     * Blocks until the process ends.
     *
     * @return the exit status
     * @throws InterruptedException when waiting was interrupted
     */
    int waitFor() throws InterruptedException;

    /** The operating-system id of the process; 0 when unknown. */
    long pid();

    /** Stops the agent for good. */
    void stop();

    /**
     * Lets go of the agent without stopping it where a host can keep it
     * running; by default this stops the agent.
     */
    default void detach() {
        stop();
    }
}
