/*
 * Sends sound requests over the event bus instead of playing audio here: play emits a play event
 * carrying a sound id, and select emits a selection event carrying the owner, title, current
 * choice and a callback that receives the user's pick. Without a bus, both do nothing.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.plugin.core.ai.projects.Messages;

import java.awt.Component;
import java.util.Map;
import java.util.function.Consumer;

/** Commander sound-bus events: playing a sound and choosing one. */
final class SoundEvents {

    static final String SILENT = "brivezo:silent";
    static final String DEFAULT_COMPLETED = "brivezo:process-complete";

    private static final String PLAY = "commander.sound.play";
    private static final String SELECT = "commander.sound.select";

    private SoundEvents() {}

    static void play(BrivezoEventBus bus, String soundId) {
        // A blank id or SILENT emits nothing, so silence needs no listener.
        if (bus == null || soundId == null || soundId.isBlank() || SILENT.equals(soundId)) {
            return;
        }
        bus.emit(SoundEvents.class, PLAY, Map.of("soundId", soundId));
    }

    static void select(BrivezoEventBus bus, Component owner, String selected, Consumer<String> receiver) {
        if (bus == null || receiver == null) {
            return;
        }
        // A null choice is sent as SILENT, and allowSilent lets the chooser offer it.
        bus.emit(SoundEvents.class, SELECT, Map.of(
            "owner", owner,
            "title", Messages.tr("screen.sound.completed.title"),
            "soundId", selected == null ? SILENT : selected,
            "allowSilent", true,
            "receiver", receiver));
    }
}
