package dev.brivezo.plugin.core.ai.projects.remote;

import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;

import java.util.Locale;

/**
 * The chat settings a phone may choose, checked before anything acts on them: a phone's word is
 * only a claim, and an unknown one must not reach an agent's command line.
 */
final class ChatChoices {

    private ChatChoices() {
    }

    /**
     * The id of the access a phone chose, {@code null} when it chose none. A custom access is made
     * on the desktop, never picked from a phone.
     *
     * @throws IllegalArgumentException with the line for the phone, for an access this build does
     *                                  not know
     */
    static String accessId(String access) {
        if (access == null) {
            return null;
        }
        return AccessMode.byId(access.strip().toLowerCase(Locale.ROOT))
                .filter(mode -> mode != AccessMode.CUSTOM)
                .map(AccessMode::id)
                .orElseThrow(() -> new IllegalArgumentException(
                        "This build of Commander does not know the access \"" + access + "\"."));
    }
}
