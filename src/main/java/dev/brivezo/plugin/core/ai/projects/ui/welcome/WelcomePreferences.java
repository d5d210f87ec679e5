/*
 * Stores one "greeted" flag in the plugin's settings and reads it back to decide whether the
 * welcome screen appears; with no settings store, it never greets and records nothing.
 */
package dev.brivezo.plugin.core.ai.projects.ui.welcome;

import dev.brivezo.platform.BrivezoSettings;

/**
 * Whether the welcome screen has been shown, persisted in the plugin's settings.
 */
public final class WelcomePreferences {

    static final String KEY_GREETED = "welcome.greeted";

    private final BrivezoSettings settings;

    public WelcomePreferences(BrivezoSettings settings) {
        this.settings = settings;
    }

    /** Should the welcome screen still be shown? */
    public boolean shouldGreet() {
        if (settings == null) {
            return false; // no settings store to remember in - do not nag every launch
        }
        Object flag = settings.get("dev.brivezo.plugin.core.ai.projects", KEY_GREETED);
        // Accepts either a Boolean true or a string that reads as true after trimming,
        // case-insensitively; a missing or any other value means greet.
        return !(Boolean.TRUE.equals(flag)
                || (flag instanceof String s && Boolean.parseBoolean(s.strip())));
    }

    /** Record that the user has been greeted. */
    public void greeted() {
        if (settings != null) {
            settings.set("dev.brivezo.plugin.core.ai.projects", KEY_GREETED, true);
        }
    }
}
