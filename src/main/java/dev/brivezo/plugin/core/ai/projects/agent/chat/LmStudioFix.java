package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.lmstudio.LmStudio;

import java.io.IOException;

/**
 * A fix the LM Studio readiness banner can offer for what it found: the button's label, what the
 * banner says while the fix runs, and the work itself.
 *
 * <p>An outdated LM Studio gets no fix.</p>
 */
final class LmStudioFix {

    private final String label;
    private final String progress;
    private final Work work;

    /** The fix's action; it may fail with an I/O error. */
    @FunctionalInterface
    interface Work {
        void run() throws java.io.IOException;
    }

    private LmStudioFix(String label, String progress, Work work) {
        this.label = label;
        this.progress = progress;
        this.work = work;
    }

    /**
     * The fix for the state found, or none: the server can be started, a loaded model with too
     * small a context can be reloaded, or a model on disk can be loaded.
     *
     * @param pinned the model the chat pins
     */
    static LmStudioFix of(LmStudio.Status studio, String pinned) {
        if (LmStudio.lms().isEmpty()) {
            return null; // no `lms` command: nothing could run the fix
        }
        return switch (studio.state()) {
            case SERVER_OFF -> new LmStudioFix(Messages.tr("chat.lmstudio.start"),
                    Messages.tr("chat.lmstudio.starting"), LmStudio::startServer);
            case NO_MODEL, READY -> {
                LmStudio.Model loaded = studio.loaded(pinned).orElse(null);
                if (loaded != null) {
                    yield !loaded.contextTooSmall() ? null
                            : new LmStudioFix(Messages.tr("chat.lmstudio.reload", LmStudio.tokens(loaded.contextToLoad())),
                                    Messages.tr("chat.lmstudio.reloading", pinned),
                                    () -> LmStudio.reload(loaded));
                }
                LmStudio.Model onDisk = studio.onDisk(pinned).orElse(null);
                yield onDisk == null ? null
                        : new LmStudioFix(Messages.tr("chat.lmstudio.load", onDisk.displayName()),
                                Messages.tr("chat.lmstudio.loading", onDisk.displayName()),
                                () -> LmStudio.load(onDisk.key(), onDisk.contextToLoad()));
            }
            case OUTDATED -> null;
        };
    }

    String label() {
        return label;
    }

    String progress() {
        return progress;
    }

    void run() throws IOException {
        work.run();
    }
}
