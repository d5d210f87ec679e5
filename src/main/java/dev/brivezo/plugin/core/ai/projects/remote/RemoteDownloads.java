package dev.brivezo.plugin.core.ai.projects.remote;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The files going down to viewers, a piece at a time. Only a few pieces are ahead of the
 * viewer's acknowledgements at any time, so a slow phone does not have a whole file queued at the
 * relay. The pieces are read from the file as they go; nothing is held in memory.
 */
final class RemoteDownloads {

    /** Largest file a phone may download; the same limit as an upload ({@code RemoteUploads}). */
    static final long MOST_BYTES = 25L * 1024 * 1024;
    /** Data bytes in one piece, as for uploads. */
    static final int PART_BYTES = 34 * 1024;
    /** Pieces sent ahead of the last acknowledged one. */
    static final int AHEAD = 4;
    /** Downloads one viewer may have going at once. */
    static final int MOST_GOING = 4;

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /** One piece of one file. */
    record Piece(String id, int part, int parts, byte[] data) {
    }

    private static final class Sending {
        final Path file;
        final long size;
        final int  parts;
        int next;  // the next piece to send

        Sending(Path f, long z, int p) {
            file = f; size = z; parts = p;
        }
    }

    // viewer → id → the file going down
    private final Map<String, Map<String, Sending>> byViewer = new HashMap<>();

    /** Starts sending {@code file}, returning the first pieces. A refusal is an
     *  {@link IllegalArgumentException} with the reason for the phone. */
    List<Piece> start(String viewer, String id, Path file) throws IOException {
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("That download has no usable id.");
        }
        Map<String, Sending> going = byViewer.computeIfAbsent(viewer, ignored -> new HashMap<>());
        if (going.size() >= MOST_GOING && !going.containsKey(id)) {
            throw new IllegalArgumentException("At most " + MOST_GOING + " files download at once.");
        }
        long size = Files.size(file);
        if (size > MOST_BYTES) {
            throw new IllegalArgumentException("That file is larger than 25 MB.");
        }
        // An empty file is still one (empty) piece, so the phone hears it is done.
        Sending sending = new Sending(file, size, (int) Math.max(1, (size + PART_BYTES - 1) / PART_BYTES));
        going.put(id, sending);
        return upTo(id, sending, AHEAD);
    }

    /** The viewer has {@code part}; returns the pieces that may go now. An acknowledgement of a
     *  download that finished or was cancelled releases nothing. */
    List<Piece> confirmed(String viewer, String id, int part) throws IOException {
        Map<String, Sending> going = byViewer.get(viewer);
        Sending sending = going == null ? null : going.get(id);
        if (sending == null) {
            return List.of();
        }
        if (part < 0 || part >= sending.next) {
            cancel(viewer, id);
            throw new IllegalArgumentException("The phone acknowledged a piece it was not sent.");
        }
        if (part == sending.parts - 1) {
            going.remove(id); // the last piece arrived
            return List.of();
        }
        return upTo(id, sending, part + 1 + AHEAD);
    }

    void cancel(String viewer, String id) {
        Map<String, Sending> going = byViewer.get(viewer);
        if (going != null) {
            going.remove(id);
        }
    }

    void forget(String viewer) {
        byViewer.remove(viewer);
    }

    void forgetAll() {
        byViewer.clear();
    }

    /** Reads and returns the pieces not yet sent, below {@code end}. */
    private static List<Piece> upTo(String id, Sending sending, int end) throws IOException {
        List<Piece> pieces = new ArrayList<>();
        try (FileChannel in = FileChannel.open(sending.file, StandardOpenOption.READ)) {
            for (; sending.next < Math.min(end, sending.parts); sending.next++) {
                long from = (long) sending.next * PART_BYTES;
                ByteBuffer data = ByteBuffer.allocate((int) Math.min(PART_BYTES, sending.size - from));
                while (data.hasRemaining() && in.read(data, from + data.position()) >= 0) {
                    // read until the piece is full or the file ends
                }
                if (data.hasRemaining()) {
                    throw new IOException("the file got shorter while it was being sent");
                }
                pieces.add(new Piece(id, sending.next, sending.parts, data.array()));
            }
        }
        return pieces;
    }
}
