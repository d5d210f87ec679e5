/*
 * Describes the remote commands RemoteAgentProcess relies on: open runs one command and returns
 * its streams, exit wait and close, and name labels the host in messages. A waitFor result of LOST
 * is treated as a dropped connection, not as the command's own status.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A shell on a remote host, provided from outside this plugin.
 */
public interface RemoteShell {

    /** ssh giving up short of the remote shell's status. */
    int LOST = 255;

    /** Runs a command on the host. */
    Command open(String command) throws IOException;

    /** The host's name, for messages. */
    String name();

    /** A running remote command, seen the way a local {@link Process} is seen. */
    interface Command {

        OutputStream input();

        InputStream output();

        /** Its standard error, apart from the output stream. */
        InputStream errors();

        int waitFor() throws InterruptedException;

        /** Lets go of the command. */
        void close();
    }
}
