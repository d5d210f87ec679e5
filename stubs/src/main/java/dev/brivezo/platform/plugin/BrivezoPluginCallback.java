/*
 * Stand-in for Brivezo Commander's plug-in callback (the host program, which is not rebuilt here):
 * how a plug-in action reports its result, its end or its failure, and asks the user to confirm.
 */
package dev.brivezo.platform.plugin;

import java.awt.Component;
import java.util.Map;

public interface BrivezoPluginCallback {

    void onResult(Map<String, Object> result);

    void onComplete();

    void onError(String description, Exception ex);

    /** Asks the user; {@code owner} may be null. */
    boolean confirm(String title, String message, Component owner);
}
