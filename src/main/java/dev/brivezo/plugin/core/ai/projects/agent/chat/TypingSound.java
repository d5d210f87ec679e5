/*
 * Plays synthesized keystroke clicks on one shared daemon thread while callers keep reporting
 * keystrokes. Each typing() call pushes a shared deadline forward under a lock and either starts
 * the player thread or wakes it. The player writes one click-plus-silence buffer from tick per
 * loop, to a line it opens lazily. After the deadline passes it waits up to IDLE_MS for more
 * keystrokes, then clears its own reference and returns, closing the line.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import lombok.extern.slf4j.Slf4j;

/**
 * Synthesized keyboard clicks played while text is being typed out.
 *
 * <p>Synthesized, not sampled: every keystroke gets a slightly different
 * pitch and loudness, with the occasional longer pause between keys.</p>
 *
 * <p>The line is opened on the first click and closed after a few quiet
 * seconds.</p>
 */
@Slf4j
final class TypingSound {

    private static final float RATE = 44100f;

    /** How long one call to {@link #typing()} keeps the clicks going. */
    private static final long HOLD_MS = 260;

    /** Quiet for this long, the player closes the line and ends. */
    private static final long IDLE_MS = 4_000;

    /** The loudest a keystroke can be. */
    static final float CEILING = 0.09f;

    private static final TypingSound SHARED = new TypingSound();

    /** The one instance shared by all callers. */
    static TypingSound shared() {
        return SHARED;
    }

    private final Object lock = new Object();

    /**
     * Volatile because setEnabled writes it without the lock and typing() reads it before taking
     * the lock.
     */
    private volatile boolean enabled;

    /** Until this time there is audio to write. */
    private long until;

    /** The one player, or null while the line is closed. */
    private Thread player;

    void setEnabled(boolean on) {
        this.enabled = on;
    }

    boolean enabled() {
        return enabled;
    }

    /**
     * One keystroke: extends the current burst, or starts the player if
     * there is none. Cheap and non-blocking.
     */
    void typing() {
        if (!enabled) {
            return;
        }
        synchronized (lock) {
            // The deadline is reset to now plus 260 ms, not added to, so a fast run of keystrokes
            // makes one burst that ends about 260 ms after the last one.
            until = System.currentTimeMillis() + HOLD_MS;
            if (player == null) {
                player = Thread.ofPlatform().daemon()
                        .name("brivezo-typing-sound").start(this::play);
            } else {
                lock.notifyAll();
            }
        }
    }

    /** Plays while there are keystrokes; closes the line after a quiet spell. */
    private void play() {
        SourceDataLine line = null;
        try {
            while (true) {
                synchronized (lock) {
                    if (!enabled || System.currentTimeMillis() >= until) {
                        long idleUntil = System.currentTimeMillis() + IDLE_MS;
                        // Loops because wait can return early; a keystroke that moved the deadline
                        // ends the loop and playback resumes, while reaching idleUntil with no
                        // keystroke ends the thread.
                        while (!enabled || System.currentTimeMillis() >= until) {
                            long left = idleUntil - System.currentTimeMillis();
                            if (left <= 0) {
                                // Cleared under the lock before returning, so a later typing()
                                // starts a new player instead of notifying one that is leaving.
                                player = null;
                                return;
                            }
                            lock.wait(left);
                        }
                    }
                }
                if (line == null) {
                    AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
                    line = AudioSystem.getSourceDataLine(format);
                    // About 60 ms of 16-bit mono audio.
                    line.open(format, 5292);
                    line.start();
                }
                ThreadLocalRandom random = ThreadLocalRandom.current();
                // A longer pause now and then; otherwise a quick run of keys.
                int gapMs = random.nextInt(7) == 0
                        ? random.nextInt(170, 230) : random.nextInt(90, 141);
                byte[] tick = tick(random.nextFloat(), random.nextFloat(),
                        random.nextLong(), gapMs);
                // write blocks until the small line buffer has room, which paces the loop to real
                // time; the deadline is checked only between ticks, so a burst can run up to one
                // tick past it.
                line.write(tick, 0, tick.length);
            }
        } catch (Exception | LinkageError e) {
            // No audio device or no sound support: the sound just stops.
            log.debug("Typing sound stopped: {}", e.toString());
            // Any failure, including an interrupt during wait, lands here and clears player so a
            // later keystroke can start again.
            synchronized (lock) {
                player = null;
            }
        } finally {
            if (line != null) {
                line.close();
            }
        }
    }

    /**
     * One keystroke followed by silence up to {@code gapMs}, as 16-bit
     * little-endian mono samples. Pitch and loudness are in [0,1] and the
     * seed shapes the noise, so the same call always gives the same bytes.
     */
    static byte[] tick(float pitch, float loudness, long seed, int gapMs) {
        // Example: gapMs 100 gives 4410 samples and 8820 bytes; the click takes round(308.7) = 309
        // samples, and the bytes after it stay zero as silence.
        int samples = Math.round(RATE * gapMs / 1000f);
        byte[] bytes = new byte[samples * 2];
        int clickSamples = Math.min(samples, Math.round(RATE * 7 / 1000f));
        // Pitch 0 gives 1700 Hz and pitch 1 gives 2600 Hz; loudness 0 gives amplitude 0.0495 and
        // loudness 1 gives CEILING.
        float tone = 1700f + 900f * pitch;
        float amplitude = CEILING * (0.55f + 0.45f * loudness);
        Random noise = new Random(seed);
        float smoothed = 0;
        for (int i = 0; i < clickSamples; i++) {
            float t = i / RATE;
            /* A key strike is a sharp decaying transient, not a steady tone. */
            float envelope = (float) Math.exp(-t * 900f);
            // One-pole low-pass over noise in [-1,1]: each step moves smoothed 35% of the way
            // toward the new random value.
            smoothed += 0.35f * (noise.nextFloat() * 2 - 1 - smoothed);
            float value = envelope
                    * (0.6f * smoothed + 0.4f * (float) Math.sin(2 * Math.PI * tone * t));
            // Clamped before scaling so the short cannot overflow; the low byte is written first
            // to match the little-endian format opened in play.
            short sample = (short) Math.round(Math.max(-1f, Math.min(1f, value * amplitude)) * Short.MAX_VALUE);
            bytes[2 * i] = (byte) sample;
            bytes[2 * i + 1] = (byte) (sample >> 8);
        }
        return bytes;
    }
}
