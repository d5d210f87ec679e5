/*
 * Stand-in for Brivezo Commander's default plug-in callback (the host program, which is not rebuilt
 * here): every report is ignored and a confirmation is refused; callers override what they need.
 */
package dev.brivezo.platform.plugin;

import java.awt.Component;
import java.util.Map;

public class DefaultBrivezoPluginCallback implements BrivezoPluginCallback {

    @Override
    public void onResult(Map<String, Object> result) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(String description, Exception ex) {
    }

    @Override
    public boolean confirm(String title, String message, Component owner) {
        return false;
    }
}
