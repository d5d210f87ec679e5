/*
 * Stand-in for Brivezo Commander's terminal session (the host program, which is not rebuilt here):
 * the plug-in only passes it on, so it carries the session's streams and nothing more.
 */
package dev.brivezo.platform.plugin;

import java.io.InputStream;
import java.io.OutputStream;

public interface BrivezoTerminalSession {

    InputStream output();

    OutputStream input();

    void close();
}
