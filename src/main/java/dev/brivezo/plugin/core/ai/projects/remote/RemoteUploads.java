package dev.brivezo.plugin.core.ai.projects.remote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * The files a viewer attached to the message it is still composing, written
 * piece by piece into temporary files until the message takes them.
 */
@Slf4j
final class RemoteUploads {

    /** Largest attached file. */
    static final long MOST_BYTES = 25L * 1024 * 1024;
    /** Data bytes in one piece. */
    static final int MOST_PART_BYTES = 34 * 1024;
    /** Attachments one message may carry. */
    static final int MOST_WAITING = 20;

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    private static final class Receiving {
        final String   name;
        final String   mediaType;
        final long     size;
        final int      parts;
        final Path     file;
        int    next;
        long   written;

        Receiving(String n, String t, long z, int p, Path f) {
            name = n; mediaType = t; size = z; parts = p; file = f;
        }

        boolean done() { return next == parts; }
    }

    // viewer → id → the file growing on disk
    private final Map<String, Map<String, Receiving>> byViewer = new HashMap<>();
    private Path folder;

    /** Take one piece, returning whether the file it belongs to is now complete.
     *  A piece that is not the next one of a file that was opened, and a file
     *  that arrives the wrong size, are both refused and the file is thrown
     *  away. */
    boolean receive(String viewer, String id, String name, String mediaType,
                    long size, int part, int parts, byte[] data) throws IOException {
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("That attachment has no usable id.");
        }
        Map<String, Receiving> waiting = byViewer.computeIfAbsent(viewer, ignored -> new LinkedHashMap<>());
        Receiving file = waiting.get(id);

        if (part == 0 && file == null) {
            if (waiting.size() >= MOST_WAITING) {
                throw new IllegalArgumentException("A message carries at most " + MOST_WAITING + " attachments.");
            }
            if (size < 0 || size > MOST_BYTES || parts < 1 || parts > size / 1024 + 2) {
                throw new IllegalArgumentException(
                        size > MOST_BYTES ? "That file is larger than 25 MB."
                                          : "That attachment did not say what it is.");
            }
            file = new Receiving(cleanName(name), cleanType(mediaType), size, parts,
                    Files.createTempFile(folder(), "upload-", ".part"));
            waiting.put(id, file);
        }

        if (file == null || file.done()
                || part != file.next
                || data.length > MOST_PART_BYTES
                || file.written + data.length > file.size) {
            drop(viewer, id);
            throw new IllegalArgumentException("A piece of an attachment went missing; send it again.");
        }
        Files.write(file.file, data, StandardOpenOption.APPEND);
        file.written += data.length;
        file.next++;

        if (file.done() && file.written != file.size) {
            drop(viewer, id);
            throw new IllegalArgumentException("An attachment arrived the wrong size; send it again.");
        }
        return file.done();
    }

    /** The finished files of the listed attachments, removed from waiting.  An
     *  id that is unknown or unfinished is refused before any file is removed. */
    List<RemoteView.Upload> take(String viewer, List<String> ids) {
        Map<String, Receiving> waiting = byViewer.getOrDefault(viewer, Map.of());
        for (String id : ids) {
            Receiving file = waiting.get(id);
            if (file == null || !file.done()) {
                throw new IllegalArgumentException("An attachment has not finished sending.");
            }
        }
        List<RemoteView.Upload> taken = new ArrayList<>();
        for (String id : ids) {
            Receiving file = waiting.remove(id);
            if (file != null) taken.add(new RemoteView.Upload(file.name, file.mediaType, file.file));
        }
        return taken;
    }

    /** Forget one file and delete what was written of it. */
    void drop(String viewer, String id) {
        Map<String, Receiving> waiting = byViewer.get(viewer);
        Receiving file = waiting == null ? null : waiting.remove(id);
        if (file != null) delete(file.file);
    }

    /** Forget everything waiting for one viewer and delete its files. */
    void forget(String viewer) {
        Map<String, Receiving> waiting = byViewer.remove(viewer);
        if (waiting != null) waiting.values().forEach(file -> delete(file.file));
    }

    /** Forget every viewer. */
    void forgetAll() {
        List.copyOf(byViewer.keySet()).forEach(this::forget);
    }

    /** How many attachments are waiting for one viewer. */
    int waiting(String viewer) {
        return byViewer.getOrDefault(viewer, Map.of()).size();
    }

    private Path folder() throws IOException {
        // A folder the system was allowed to delete must not leave us unable to
        // write the next attachment.
        if (folder == null || !Files.isDirectory(folder)) folder = Files.createTempDirectory("brivezo-remote-");
        return folder;
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.debug("Could not delete an attachment a phone sent: {}", e.getMessage());
        }
    }

    /** A file name with the folders, the leading dots and the control and
     *  unsafe characters taken off it, at most 120 characters long. */
    static String cleanName(String name) {
        String n = name == null ? "" : name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}<>:\"|?*]", "_").strip();
        while (n.startsWith(".")) n = n.substring(1);
        if (n.isBlank()) n = "attachment";
        return n.length() > 120 ? n.substring(n.length() - 120) : n;
    }

    private static String cleanType(String type) {
        return type != null && type.matches("[\\w.+-]{1,64}/[\\w.+-]{1,64}")
                ? type : "application/octet-stream";
    }
}
