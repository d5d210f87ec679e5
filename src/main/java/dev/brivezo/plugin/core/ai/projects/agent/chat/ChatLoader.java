package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.agent.AgentWindowHost;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderLibrary;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderMusic;
import dev.brivezo.plugin.core.ai.projects.loaderfx.LoaderStrip;

import java.awt.FlowLayout;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The Loader FX strip above a chat's composer: it plays while the agent's turn runs, hears the
 * turn's tool calls, edits, failures and questions, and brings the loader's music in with the
 * turn. The strip has no clock of its own, so this keeps its animation timer.
 */
final class ChatLoader {

    /** About 30 frames a second, as the loader editor's preview. */
    private static final int FRAME_MS = 33;
    /** The tools that change files: the strip hears them as file edits. */
    private static final Set<String> EDIT_TOOLS = Set.of("edit", "multiedit", "notebookedit", "write");
    /** The windows whose turn runs: the music is shared, so it fades out after the last of them. */
    private static final Set<ChatLoader> PLAYING = new HashSet<>();

    final LoaderStrip strip = new LoaderStrip(LoaderLibrary.shared());
    /** The strip at its own size, at the start of the row above the composer. */
    final JPanel row = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 2));
    private final Timer frames = new Timer(FRAME_MS, event -> strip.advance());

    ChatLoader(String agentId, AgentWindowHost host, Runnable focusReturn) {
        strip.setAgent(agentId);
        strip.setFocusReturn(focusReturn);
        // "Make a loader" starts a builder agent through the host; a host without one throws, which the strip shows.
        strip.setBuilder((request, basedOn) -> host.buildLoader(agentId, request, basedOn));
        row.add(strip);
    }

    void turnStarted() {
        strip.turnStarted();
        frames.start();
        PLAYING.add(this);
        LoaderMusic.shared().fadeIn(LoaderMusic.of(strip.shown()));
    }

    void turnEnded() {
        if (!frames.isRunning()) {
            return;
        }
        strip.turnEnded();
        strip.advance();
        frames.stop();
        // Idle: the clock stops and the script's storage is written.
        strip.pause();
        PLAYING.remove(this);
        if (PLAYING.isEmpty()) {
            LoaderMusic.shared().fadeOut();
        }
    }

    /** What the running loader hears of one of the session's events. */
    void heard(AgentEvent event) {
        switch (event) {
            case AgentEvent.ToolCall call -> strip.agentEvent(call.name() != null
                    && EDIT_TOOLS.contains(call.name().toLowerCase(Locale.ROOT)) ? "fileEdit" : "toolCall", call.name());
            case AgentEvent.ToolResult result when result.error() -> strip.agentEvent("toolError", null);
            case AgentEvent.PermissionRequest request -> strip.agentEvent("needsYou", request.toolName());
            default -> {
            }
        }
    }
}
