/*
 * Reads and writes three on/off chat settings in the plugin's settings namespace, and falls back
 * to per-instance fields when no settings store was given. Each getter goes through stored(),
 * which prefers the stored value and uses the field only when the store is absent or holds nothing
 * readable. Each setter writes the field first and then the store.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.platform.BrivezoSettings;

/**
 * The chat window's remembered answers, kept in {@link BrivezoSettings}.
 *
 * <p>{@code settings} is <b>nullable on purpose</b>: without a store each value
 * falls back to an ordinary field, lasting the life of this object.
 */
public final class ChatPreferences {

    /** whether resetting the cache asks for confirmation first */
    static final String KEY_CONFIRM_CACHE_RESET = "chat.confirmCacheReset";

    /** whether an interrupted session is continued; off by default */
    static final String KEY_CONTINUE_INTERRUPTED = "chat.continueInterrupted";

    /** whether a completed reply is animated; on by default */
    static final String KEY_ANIMATE_REPLIES = "chat.animateReplies";

    /**
     * May be null, so every read and write checks it before touching the store.
     */
    private final BrivezoSettings settings;
    /** where {@link #setConfirmCacheReset} lands when there is no store to keep it */
    private boolean confirmCacheResetFallback = true;
    /**
     * These are the start values for the other two flags. Like confirmCacheResetFallback, each is
     * also what its getter returns when the store holds no usable value for the key.
     */
    private boolean continueInterruptedFallback = false;
    private boolean animateRepliesFallback = true;

    public ChatPreferences(BrivezoSettings settings) {
        this.settings = settings;
    }

    /** on until the user turns it off */
    public boolean confirmCacheReset() {
        return stored(KEY_CONFIRM_CACHE_RESET, confirmCacheResetFallback);
    }

    /** the stored flag, read as a Boolean or as text; anything else gives the fallback */
    private boolean stored(String key, boolean fallback) {
        if (settings == null) return fallback;
        Object stored = settings.get("dev.brivezo.plugin.core.ai.projects", key);
        if (stored instanceof Boolean flag) return flag;
        // The text is stripped first, so " true " reads as true. Any other non-blank text, such as
        // "yes" or "1", reads as false rather than as the fallback, because parseBoolean accepts
        // only "true" in any case.
        if (stored instanceof String text && !text.isBlank()) return Boolean.parseBoolean(text.strip());
        return fallback;
    }

    /** the fallback is updated too, so it never disagrees with what is stored */
    public void setConfirmCacheReset(boolean wanted) {
        confirmCacheResetFallback = wanted;
        if (settings != null) settings.set("dev.brivezo.plugin.core.ai.projects", KEY_CONFIRM_CACHE_RESET, wanted);
    }

    /** off until the user turns it on */
    public boolean continueInterrupted() {
        return stored(KEY_CONTINUE_INTERRUPTED, continueInterruptedFallback);
    }

    public void setContinueInterrupted(boolean wanted) {
        continueInterruptedFallback = wanted;
        if (settings != null) settings.set("dev.brivezo.plugin.core.ai.projects", KEY_CONTINUE_INTERRUPTED, wanted);
    }

    /** on until the user turns it off */
    public boolean animateReplies() {
        return stored(KEY_ANIMATE_REPLIES, animateRepliesFallback);
    }

    public void setAnimateReplies(boolean wanted) {
        animateRepliesFallback = wanted;
        if (settings != null) settings.set("dev.brivezo.plugin.core.ai.projects", KEY_ANIMATE_REPLIES, wanted);
    }
}
