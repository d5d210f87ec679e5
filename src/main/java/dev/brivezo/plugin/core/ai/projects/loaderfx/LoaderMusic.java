package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import lombok.extern.slf4j.Slf4j;

/**
 * The music the loader plays while it is wanted.
 *
 * <p>A {@link Playlist} is a list of track names plus a way to fetch them, so
 * one track can sit in several playlists. Tracks are played in shuffled
 * rounds on a daemon thread through a plain {@link SourceDataLine}, faded in
 * and out. When no track of a playlist will play, the bundled
 * {@link #FALLBACK} plays instead, and when that fails too the music stays
 * silent. Any audio failure stops the music quietly instead of throwing.</p>
 */
@Slf4j
public final class LoaderMusic {

    /** Bundled tracks and their list live here. */
    private static final String FOLDER = "music/";

    /** How long the music takes to fade in. */
    private static final double FADE_IN_SECONDS = 2.0;

    /** How long the music takes to fade out. */
    private static final double FADE_OUT_SECONDS = 1.5;

    /** Master level of the music. */
    private static final double LEVEL = 0.5;

    /** Length of the output line's buffer. */
    private static final double LINE_SECONDS = 0.12;

    /** How long the silent player waits for a request before its thread ends. */
    private static final long IDLE_MS = 10_000;

    /**
     * The names of some tracks and the way to fetch them.
     *
     * @param key identifies the playlist, so an unchanged playlist is not restarted
     * @param names the track names
     * @param source how a track is fetched by name
     */
    public record Playlist(String key, List<String> names, Playlist.Source source) {

        public Playlist {
            names = List.copyOf(names);
        }

        public boolean isEmpty() {
            return names.isEmpty();
        }

        /** The one way to ask a playlist for a track's bytes. */
        public interface Source {
            byte[] read(String name) throws IOException;
        }
    }

    /** The tracks listed in {@code music/tracks.txt}. */
    public static final Playlist DEFAULT = new Playlist("default", listed(), LoaderMusic::bundled);

    /** The bundled stand-in when no track of a playlist will play. */
    public static final Playlist FALLBACK = new Playlist("fallback", List.of("music-1.mp3"), LoaderMusic::bundled);

    /** How long to skip remote tracks after the web turned out unreachable. */
    private static final long UNREACHABLE_MS = 5 * 60_000;

    private static byte[] bundled(String name) throws IOException {
        if (RemoteMusic.isUrl(name)) {
            return RemoteMusic.shared().read(name);
        }
        try (InputStream in = LoaderMusic.class.getResourceAsStream(FOLDER + name)) {
            if (in == null) {
                throw new IOException("missing " + FOLDER + name);
            }
            return in.readAllBytes();
        }
    }

    private static final LoaderMusic SHARED = new LoaderMusic();

    public static LoaderMusic shared() {
        return SHARED;
    }

    /** The loader's own music, or {@link #DEFAULT} when it brings none. */
    public static Playlist of(Loader loader) {
        List<String> music = loader == null ? List.of() : loader.manifest().playableMusic();
        if (music.isEmpty()) {
            return DEFAULT;
        }
        return new Playlist(loader.origin() + ":" + loader.id() + ":" + music, music,
                name -> RemoteMusic.isUrl(name) ? RemoteMusic.shared().read(name) : loader.file(name));
    }

    LoaderMusic() {}

    private final Object lock = new Object();

    /** Whether the music should be playing. */
    private boolean wanted;

    /** The playlist fade-in asked for. */
    private Playlist wantedPlaylist = DEFAULT;

    /** The player thread, when it is alive. */
    private Thread player;

    /** The playlist being played right now. */
    private Playlist current;

    /** The tracks of {@link #current} still to play in this round. */
    private final List<String> round = new ArrayList<>();

    /** Name of the track being played. */
    private String playing;

    private Track track;

    private double volume;

    /** Key of the playlist that was given up for {@link #FALLBACK}, if any. */
    private String fellBackFrom;

    /** Until when remote tracks are skipped. */
    private long unreachableUntil;

    public void fadeIn(Playlist playlist) {
        if (playlist == null || playlist.isEmpty()) {
            fadeOut();
            return;
        }
        synchronized (lock) {
            wanted = true;
            wantedPlaylist = playlist;
            lock.notifyAll();
            if (player == null) {
                player = Thread.ofPlatform().daemon().name("brivezo-loader-music").start(this::play);
            }
        }
    }

    public void fadeOut() {
        synchronized (lock) {
            wanted = false;
        }
    }

    /** Whether a player thread is alive. */
    boolean playing() {
        synchronized (lock) {
            return player != null;
        }
    }

    private void play() {
        SourceDataLine line = null;
        int failures = 0;
        try {
            while (true) {
                boolean want;
                Playlist playlist;
                synchronized (lock) {
                    want = wanted;
                    playlist = wantedPlaylist;
                }
                if (!want && volume <= 0) {
                    if (line != null) {
                        line.drain();
                        line.close();
                        line = null;
                    }
                    if (!awaitWanted()) {
                        return;
                    }
                    if (fellBackFrom != null && System.currentTimeMillis() >= unreachableUntil) {
                        fellBackFrom = null;
                    }
                    continue;
                }
                // A playlist that was given up for the fallback is not retried while the fallback plays.
                if (current == null || !current.key().equals(playlist.key()) && !playlist.key().equals(fellBackFrom)) {
                    switchTo(playlist);
                }
                short[] chunk = nextChunk();
                if (chunk == null) {
                    failures++;
                    if (failures > current.names().size()) {
                        if (current != FALLBACK && !FALLBACK.isEmpty()) {
                            log.debug("No track of {} would play; playing the bundled music", current.key());
                            switchTo(FALLBACK);
                            failures = 0;
                            continue;
                        }
                        log.debug("No track of {} would play; the strip stays silent", current.key());
                        synchronized (lock) {
                            wanted = false;
                        }
                        volume = 0;
                    }
                    continue;
                }
                failures = 0;
                if (chunk.length == 0) {
                    continue;
                }
                int rate = track.rate();
                int channels = track.channels();
                if (line == null || line.getFormat().getSampleRate() != rate
                        || line.getFormat().getChannels() != channels) {
                    if (line != null) {
                        line.drain();
                        line.close();
                    }
                    AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
                    line = AudioSystem.getSourceDataLine(format);
                    line.open(format, (int) (rate * LINE_SECONDS) * channels * 2);
                    line.start();
                }
                byte[] bytes = shape(chunk, channels, rate, want);
                line.write(bytes, 0, bytes.length);
            }
        } catch (Exception | LinkageError e) {
            // No audio device or codec: the music stays silent instead of failing.
            log.debug("Loader music stopped: {}", e.toString());
            volume = 0;
        } finally {
            if (line != null) {
                line.close();
            }
            synchronized (lock) {
                if (player == Thread.currentThread()) {
                    player = null;
                }
            }
        }
    }

    /** Waits for the music to be wanted again; false once {@link #IDLE_MS} passed and the player ends. */
    private boolean awaitWanted() throws InterruptedException {
        long deadline = System.currentTimeMillis() + IDLE_MS;
        synchronized (lock) {
            while (!wanted) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) {
                    player = null;
                    return false;
                }
                lock.wait(left);
            }
            return true;
        }
    }

    private void switchTo(Playlist playlist) {
        closeTrack();
        fellBackFrom = playlist == FALLBACK && current != null && current != FALLBACK ? current.key() : null;
        current = playlist;
        round.clear();
        playing = null;
    }

    /** Scale one decoded chunk by the fading volume and serialise it for the line. */
    private byte[] shape(short[] samples, int channels, int rate, boolean want) {
        double step = 1.0 / (rate * (want
                ? FADE_IN_SECONDS
                : FADE_OUT_SECONDS));
        byte[] bytes = new byte[samples.length * 2];
        for (int frame = 0; frame < samples.length; frame += channels) {
            volume = want
                    ? Math.min(1, volume + step)
                    : Math.max(0, volume - step);
            double gain = volume * volume * LEVEL;
            for (int channel = 0; channel < channels && frame + channel < samples.length; channel++) {
                int sample = (int) (samples[frame + channel] * gain);
                bytes[(frame + channel) * 2] = (byte) sample;
                bytes[(frame + channel) * 2 + 1] = (byte) (sample >> 8);
            }
        }
        return bytes;
    }

    /** Next buffer of the current playlist, opening its next track when one ends; null when a track failed. */
    private short[] nextChunk() {
        try {
            if (track == null) {
                open(nextTrack());
            }
            short[] chunk = track.next();
            if (chunk == null) {
                closeTrack();
                open(nextTrack());
                chunk = track.next();
            }
            return chunk;
        } catch (IOException | RuntimeException e) {
            log.debug("Track {} would not play: {}", playing, e.toString());
            if (e instanceof RemoteMusic.Unreachable) {
                unreachableUntil = System.currentTimeMillis() + UNREACHABLE_MS;
            }
            closeTrack();
            return null;
        }
    }

    /** The next track of the shuffled round, skipping remote ones while the web is unreachable. */
    private String nextTrack() {
        if (round.isEmpty()) {
            round.addAll(current.names());
            Collections.shuffle(round);
            // Don't repeat the track that just ended.
            if (round.size() > 1 && round.getFirst().equals(playing)) {
                round.add(round.removeFirst());
            }
        }
        while (!round.isEmpty()) {
            String name = round.removeFirst();
            if (!unreachable(name)) {
                return name;
            }
        }
        return null;
    }

    private boolean unreachable(String name) {
        return RemoteMusic.isUrl(name) && System.currentTimeMillis() < unreachableUntil
                && !RemoteMusic.shared().cached(name);
    }

    private void open(String name) throws IOException {
        if (name == null) {
            throw new IOException("no track can be fetched while the web is out of reach");
        }
        playing = name;
        byte[] bytes = current.source().read(name);
        if (bytes == null) {
            throw new IOException("missing " + name);
        }
        track = Track.open(name, bytes);
    }

    private void closeTrack() {
        if (track != null) {
            track.close();
            track = null;
        }
    }

    /** The names listed in {@code music/tracks.txt}, blank and {@code #} lines ignored. */
    private static List<String> listed() {
        InputStream in = LoaderMusic.class.getResourceAsStream(FOLDER + "tracks.txt");
        if (in == null) {
            return List.of();
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return parse(reader);
        } catch (IOException e) {
            log.debug("Could not read the music list: {}", e.toString());
            return List.of();
        }
    }

    /** The names in a {@code tracks.txt}, blank and {@code #} lines ignored. */
    static List<String> parse(Reader list) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        try (BufferedReader lines = new BufferedReader(list)) {
            for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                String name = line.strip();
                if (!name.isEmpty() && !name.startsWith("#")) {
                    names.add(name);
                }
            }
        }
        return names;
    }
}
