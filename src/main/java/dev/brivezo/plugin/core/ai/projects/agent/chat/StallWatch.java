/*
 * Watches one chat turn at a time and, each time check() is polled, decides whether the turn has
 * gone quiet long enough to act on. turnStarted starts the quiet timer, heard() refreshes it, and
 * open tool calls lengthen the allowed silence; turnEnded and reset stop watching. A first stall
 * asks for an interrupt, and a check after GRACE then asks for a restart. Once MOST_RECOVERIES
 * recoveries have been used without a clean finish, a stall gives up, and the check after GRACE
 * asks to stop.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/** Stall supervision for one pending chat turn. */
final class StallWatch {
    /**
     * Step tells the caller what to do on this check. Interrupted records why the turn was
     * interrupted and is reported back by turnEnded.
     */
    enum Step { NONE, INTERRUPT, RESTART, GIVE_UP, STOP }
    enum Interrupted { NONE, NUDGE, GIVE_UP }

    /**
     * QUIET applies while no tool is open; TOOL_QUIET applies while any tool id is open.
     */
    static final Duration QUIET      = Duration.ofMinutes(6);
    static final Duration TOOL_QUIET = Duration.ofMinutes(30);
    static final Duration GRACE      = Duration.ofMinutes(1);
    /**
     * The count carries across turns; turnStarted and reset leave it alone.
     */
    static final int MOST_RECOVERIES = 2;

    private final Supplier<Instant> clock;
    private final Set<String> openTools = new HashSet<>();
    /**
     * Null means no turn is being watched.
     */
    private Instant lastHeard;
    private Interrupted interrupted = Interrupted.NONE;
    private Instant interruptedAt;
    private int recoveries;

    StallWatch(Supplier<Instant> clock) {
        this.clock = clock;
    }

    void turnStarted() {
        lastHeard = clock.get();
        openTools.clear();
        interrupted = Interrupted.NONE;
        interruptedAt = null;
    }

    void heard() {
        // Refreshes only during a watched turn, so a late event does not restart the timer.
        if (lastHeard != null) lastHeard = clock.get();
    }

    void toolStarted(String id) {
        if (id != null) openTools.add(id);
    }

    void toolEnded(String id) {
        openTools.remove(id);
    }

    /**
     * Clears the count after a successful turn that was not interrupted, or after a give-up. A
     * failed or nudged turn keeps it, so repeated stalls escalate towards GIVE_UP.
     */
    Interrupted turnEnded(boolean failed) {
        Interrupted why = interrupted;
        interrupted = Interrupted.NONE;
        interruptedAt = null;
        lastHeard = null;
        openTools.clear();
        if (why == Interrupted.NONE && !failed) recoveries = 0;
        if (why == Interrupted.GIVE_UP) recoveries = 0;
        return why;
    }

    /**
     * Like turnEnded, but keeps recoveries and reports nothing.
     */
    void reset() {
        lastHeard = null;
        openTools.clear();
        interrupted = Interrupted.NONE;
        interruptedAt = null;
    }

    /**
     * With a turn started at 0:00 and no tools, a check at 6:00 returns INTERRUPT and a check at
     * 6:30 returns NONE. A check at 7:00 returns RESTART, and later checks return NONE until the
     * next turnStarted. Reaching a boundary exactly counts as expired.
     */
    Step check() {
        Instant now = clock.get();
        if (interruptedAt != null) {
            if (now.isBefore(interruptedAt.plus(GRACE))) return Step.NONE;
            boolean giveUp = interrupted == Interrupted.GIVE_UP;
            interruptedAt = null;
            interrupted = Interrupted.NONE;
            // Clearing lastHeard stops any further firing until a new turn starts.
            lastHeard = null;
            return giveUp ? Step.STOP : Step.RESTART;
        }
        if (lastHeard == null) return Step.NONE;
        if (now.isBefore(lastHeard.plus(openTools.isEmpty() ? QUIET : TOOL_QUIET))) return Step.NONE;
        interruptedAt = now;
        // Reached on the third stall in a row once two recoveries are spent.
        if (recoveries >= MOST_RECOVERIES) {
            interrupted = Interrupted.GIVE_UP;
            return Step.GIVE_UP;
        }
        recoveries++;
        interrupted = Interrupted.NUDGE;
        return Step.INTERRUPT;
    }

    /** Time since the turn was last heard from, or {@code null} when no turn is being watched. */
    Duration quietFor() {
        return lastHeard == null ? null : Duration.between(lastHeard, clock.get());
    }

    int recoveries() {
        return recoveries;
    }
}
