package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Runs a loader off screen and reports whether it throws, how long its
 * frames take, whether its pictures are empty and whether its music plays.
 */
public final class LoaderCheck {

    /** Frames the check runs. */
    public static final int FRAMES = 300;

    /** Frames at which pictures are taken. */
    static final int[] SNAPSHOTS = {30, 150, 290};

    /** How many times bigger than the strip the pictures are drawn. */
    static final int ZOOM = 3;

    /** Average frame time allowed, in milliseconds: the strip shares the
     *  window's thread with the chat. */
    public static final double SLOW_MS = 8.0;

    /** What a run of the loader looked like. */
    public record Result(boolean ok, String error, List<String> logs,
                         double averageMs, double slowestMs,
                         List<Path> snapshots, List<String> notes) {}

    private LoaderCheck() {
    }

    /**
     * Runs the loader for {@link #FRAMES} frames, with scripted agent events
     * and a key press. Pictures are taken into {@code pictures} when it is
     * given, emptied first.
     */
    public static Result run(Loader loader, Path pictures) throws IOException {
        List<String> notes = new ArrayList<>();
        List<Path> snapshots = new ArrayList<>();
        // Seeded, so every check runs the same way.
        ScriptScene scene = new ScriptScene(loader, null, 42L);
        scene.setSize(220, 36);
        if (pictures != null) {
            // Pictures from earlier checks are cleared first.
            LoaderLibrary.deleteTree(pictures);
            Files.createDirectories(pictures);
        }
        long slowest = 0;
        long total = 0;
        int timed = 0;
        for (int frame = 1; frame <= FRAMES && scene.failure() == null; frame++) {
            if (frame == 1) scene.agentEvent("turnStart", null);
            if (frame % 45 == 0) {
                scene.agentEvent(
                        frame % 90 == 0 ? "fileEdit" : "toolCall",
                        frame % 90 == 0 ? "Edit" : "Bash");
            }
            // Space goes down at frame 200 and up at frame 202.
            if (frame == 200) scene.key("Space", true);
            if (frame == 202) scene.key("Space", false);
            long started = System.nanoTime();
            scene.step(1.0 / 60);
            // Every frame is drawn and timed, whether pictures are taken or not.
            BufferedImage frameImage = new BufferedImage(
                    220 * ZOOM, 36 * ZOOM,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = frameImage.createGraphics();
            try {
                graphics.setColor(StripScene.night());
                graphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                graphics.scale(ZOOM, ZOOM);
                scene.paint(graphics);
            } finally {
                graphics.dispose();
            }
            long took = System.nanoTime() - started;
            // The first ten frames are warm-up and are not timed.
            if (frame > 10) {
                total += took;
                slowest = Math.max(slowest, took);
                timed++;
            }
            if (pictures != null && scene.failure() == null
                    && contains(SNAPSHOTS, frame)) {
                Path picture = pictures.resolve(String.format("frame-%03d.png", frame));
                ImageIO.write(frameImage, "png", picture.toFile());
                snapshots.add(picture);
            }
        }
        scene.agentEvent("turnEnd", null);

        notes.addAll(music(loader));
        double average = timed == 0 ? 0 : total / 1_000_000.0 / timed;
        double slowestMs = slowest / 1_000_000.0;
        // Speed and empty pictures are only judged for a loader that did not fail.
        if (scene.failure() == null) {
            if (average > SLOW_MS) {
                // The average decides it, not the slowest frame.
                notes.add(String.format(
                        "It takes %.1f ms a frame on average; keep it under %.0f ms"
                                + " - the strip shares the window's thread with the chat.",
                        average, SLOW_MS));
            }
            // Pictures are read back and judged: a strip that paints nothing
            // would otherwise pass every check above.
            if (blank(pictures, snapshots)) {
                notes.add("The pictures look empty: is draw() drawing inside"
                        + " the 220 x 36 strip?");
            }
        }
        return new Result(scene.failure() == null, scene.failure(), scene.logs(),
                average, slowestMs, snapshots, notes);
    }

    /**
     * Checks the music the manifest lists as playable: each local file must be
     * present and decode to some sound. Music given as a URL is not checked.
     */
    static List<String> music(Loader loader) {
        // Problems the manifest has already found.
        List<String> notes = new ArrayList<>(loader.manifest().musicProblems());
        for (String name : loader.manifest().playableMusic()) {
            try {
                if (RemoteMusic.isUrl(name)) {
                    continue;
                }
                byte[] bytes = loader.file(name);
                if (bytes == null) {
                    notes.add("Its music '" + name + "' is missing from its folder.");
                    continue;
                }
                try (Track track = Track.open(name, bytes)) {
                    long frames = 0;
                    for (short[] block = track.next();
                            block != null && frames < 48000L * 4;
                            block = track.next()) {
                        frames += block.length;
                    }
                    if (frames == 0) {
                        notes.add("Its music '" + name + "' holds no sound.");
                    }
                }
            } catch (IOException | RuntimeException e) {
                notes.add("Its music '" + name + "' will not play: " + e.getMessage());
            }
        }
        return notes;
    }

    private static boolean contains(int[] values, int value) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean blank(Path pictures, List<Path> snapshots) throws IOException {
        if (pictures == null || snapshots.isEmpty()) {
            return false;
        }
        for (Path picture : snapshots) {
            BufferedImage image = ImageIO.read(picture.toFile());
            int first = image.getRGB(0, 0);
            for (int y = 0; y < image.getHeight(); y += 3) {
                for (int x = 0; x < image.getWidth(); x += 3) {
                    if (image.getRGB(x, y) != first) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
