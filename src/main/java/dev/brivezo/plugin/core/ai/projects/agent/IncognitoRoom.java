/*
 * Gives each incognito agent chat its own folder under ROOT, named by the agent id, and guards it
 * with an exclusive lock on a `.lock` file inside. `open` creates the folder and takes the lock,
 * and the resulting object holds that lock for as long as it lives. The object also carries a
 * fresh session record with the agent id, a conversation index and a transcript store built over
 * the folder. `wipe` ends the room by closing the transcripts, giving up the lock and deleting the
 * tree. `sweep` walks ROOT and deletes every folder whose lock nobody holds, using the same
 * `deleteTree` that `wipe` and other callers use.
 */
package dev.brivezo.plugin.core.ai.projects.agent;

import dev.brivezo.plugin.core.ai.projects.runtime.ConversationIndex;
import dev.brivezo.plugin.core.ai.projects.runtime.SessionRecord;
import dev.brivezo.plugin.core.ai.projects.store.ProjectPaths;
import dev.brivezo.plugin.core.ai.projects.store.TranscriptStore;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// The whole life of an incognito chat: one throwaway folder that
/// carries the session record, the transcript archive and the runtime
/// files for the chat, and is deleted whole when the chat ends.
///
/// The folder is named for the agent whose chat lives in it.  Whether a
/// folder is still in use is told by a lock on a file inside it; a
/// folder whose lock nobody holds is abandoned and removed by [#sweep].
public final class IncognitoRoom {

    private static final Logger log = LoggerFactory.getLogger(IncognitoRoom.class);

    /// Folders every incognito chat works in, directly under the
    /// operating system's temporary folder so that the sweep has a
    /// single root to look under.
    static final Path ROOT = Path.of(System.getProperty("java.io.tmpdir", ".")).resolve("brivezo-incognito");

    /**
     * The same name is used by `open` to take the lock and by `abandoned` to test it, so the two
     * always look at the same file.
     */
    private static final String LOCK_FILE = ".lock";

    /**
     * Folders of rooms opened by this JVM and not yet wiped. Guarded by the class monitor. The sweep
     * skips them without opening another channel on their lock files.
     */
    private static final Set<Path> HELD = new HashSet<>();

    private final Path directory;
    private final TranscriptStore transcripts;
    private final SessionRecord session = new SessionRecord();
    private final ConversationIndex conversations = new ConversationIndex();
    /**
     * The channel stays open for the room's whole life, because closing it would also release the
     * lock and let `sweep` delete the folder of a live chat.
     */
    private final FileChannel lockChannel;
    private final FileLock lock;
    /**
     * Set by the first `wipe` so that later calls return at once. It is volatile so that a call
     * made on another thread sees the flag.
     */
    private volatile boolean wiped;

    private IncognitoRoom(Path projectRoot,
                          Path directory,
                          String agentId,
                          FileChannel lockChannel,
                          FileLock lock) {
        this.directory = directory;
        this.lockChannel = lockChannel;
        this.lock = lock;
        // The transcript store is given paths built from the project root and this room's folder,
        // which the class says holds the transcript archive.
        this.transcripts = new TranscriptStore(ProjectPaths.elsewhere(projectRoot, directory));
        this.session.setAgentId(agentId);
        conversations.normalise();
    }

    /// Opens a folder for one incognito chat and takes the lock that
    /// keeps the sweep away from it.
    ///
    /// @throws IOException when the folder could not be made or its lock
    ///                     is already held.
    public static synchronized IncognitoRoom open(Path projectRoot, String agentId) throws IOException {
        // `createDirectories(ROOT)` returns ROOT, so the room folder is ROOT/agentId. Two opens
        // with the same agent id therefore share one folder and one lock file.
        Path directory = Files.createDirectories(ROOT).resolve(agentId);
        Files.createDirectories(directory);
        // WRITE is needed because an exclusive lock requires a channel opened for writing. CREATE
        // makes the lock file on the first open.
        FileChannel channel = FileChannel.open(directory.resolve(LOCK_FILE),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // Another process holding the lock makes `tryLock` return null, which is turned into
            // an IOException below. If this same JVM already holds it, `tryLock` throws
            // OverlappingFileLockException instead.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                throw new IOException("The incognito folder is already in use: " + directory);
            }
            IncognitoRoom room = new IncognitoRoom(projectRoot, directory, agentId, channel, lock);
            HELD.add(directory);
            return room;
        } catch (IOException | RuntimeException failed) {
            channel.close();
            throw failed;
        }
    }

    public Path directory() {
        return directory;
    }

    /// Where the chat keeps the files it creates while it is running.
    public Path runtimeDirectory() {
        // This only builds the path; nothing here creates the folder.
        return directory.resolve("runtime");
    }

    /// The chat's briefing file, kept inside the folder.
    public Path briefingFile() {
        return directory.resolve("briefing.md");
    }

    public SessionRecord session() {
        return session;
    }

    public TranscriptStore transcripts() {
        return transcripts;
    }

    public ConversationIndex conversations() {
        return conversations;
    }

    /// Ends the chat and deletes the folder.
    ///
    /// The transcripts are closed, the lock is given up, and the folder
    /// goes last.  Safe to call more than once.
    public void wipe() {
        if (wiped) {
            return;
        }
        wiped = true;
        // The transcripts are closed before the tree goes, so the store no longer holds its files
        // open while they are being deleted.
        transcripts.close();
        try {
            if (lock != null) {
                lock.release();
            }
            // Closing the channel before deleting matters, because an open channel on the lock
            // file can stop that file from being removed on some platforms.
            lockChannel.close();
        } catch (IOException e) {
            // A failed release is only logged. The folder is still deleted, and `wiped` stays
            // true, so nothing tries again.
            log.debug("Could not release the incognito lock in {}: {}", directory, e.getMessage());
        }
        synchronized (IncognitoRoom.class) {
            HELD.remove(directory);
        }
        deleteTree(directory);
    }

    /// Deletes the folders that have no live incognito chat behind them.
    ///
    /// A folder whose lock cannot be taken belongs to a chat that is
    /// still running and is left alone; a folder whose lock is free or
    /// missing was left behind and is deleted.
    public static synchronized void sweep() {
        // A missing ROOT means no chat has ever opened a room, so there is nothing to sweep.
        if (!Files.isDirectory(ROOT)) {
            return;
        }
        try (Stream<Path> rooms = Files.list(ROOT)) {
            // The listing is collected into a list before anything is deleted, so deletions do not
            // disturb the open directory stream. Plain files lying directly in ROOT are ignored.
            for (Path room : rooms.filter(Files::isDirectory).toList()) {
                if (!HELD.contains(room) && abandoned(room)) {
                    deleteTree(room);
                }
            }
        } catch (IOException e) {
            log.debug("Could not look for incognito folders left behind in {}: {}", ROOT, e.getMessage());
        }
    }

    /// A folder is abandoned when nothing holds its lock: either its
    /// lock file is gone already, or the lock can be taken here for the
    /// moment of the check and is released again.  Anything else keeps
    /// the folder.
    private static boolean abandoned(Path room) {
        Path lockFile = room.resolve(LOCK_FILE);
        if (!Files.exists(lockFile)) {
            return true;
        }
        // The channel is opened with WRITE but without CREATE, so the check never makes a lock
        // file. If the file cannot be opened, for example because it vanished in between, the
        // folder counts as in use.
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return false;
            }
            // The lock is released at once so that the check itself does not keep the folder, and
            // the channel is closed by the try-with-resources.
            lock.release();
            return true;
        } catch (IOException | OverlappingFileLockException e) {
            return false;
        }
    }

    /// Removes the whole folder, its contents first and the folder last.
    public static void deleteTree(Path directory) {
        if (!Files.exists(directory)) {
            return;
        }
        try {
            // `walkFileTree` calls `postVisitDirectory` only after a directory's entries have been
            // visited, so each folder is deleted once it has been emptied. Links are not followed,
            // so a symbolic link is removed as the link itself.
            Files.walkFileTree(directory, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                    deleteQuietly(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException failure) {
                    // A file first catalogued by the scan can already be gone
                    // when the walk reaches it.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException failure) {
                    // If a child could not be deleted, this delete fails quietly and the folder
                    // stays behind.
                    deleteQuietly(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.debug("Could not delete the incognito folder {}: {}", directory, e.getMessage());
        }
    }

    /**
     * Deletes one path and swallows every IOException. `deleteIfExists` keeps a path that has
     * already vanished from counting as a failure.
     */
    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (AccessDeniedException e) {
            // A read-only file is made writable and tried once more.
            path.toFile().setWritable(true);
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
                // Best effort: what cannot be deleted is left behind.
            }
        } catch (IOException ignored) {
            // Best effort: what cannot be deleted is left behind.
        }
    }
}
