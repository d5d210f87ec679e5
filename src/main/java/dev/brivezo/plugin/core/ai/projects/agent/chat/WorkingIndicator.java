package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.time.Duration;

/**
 * The clock of the chat's "working…" line, shared with the other waits that show how long they
 * have run (compacting).
 */
final class WorkingIndicator {

    private WorkingIndicator() {
    }

    /** Elapsed time as a clock: {@code 0:07}, {@code 12:30}, {@code 1:02:03}. */
    static String elapsed(Duration elapsed) {
        long seconds = Math.max(0, elapsed.toSeconds());
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
