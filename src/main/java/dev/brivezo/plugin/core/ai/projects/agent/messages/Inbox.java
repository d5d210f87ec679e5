package dev.brivezo.plugin.core.ai.projects.agent.messages;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Messages waiting to be delivered, oldest first, kept on disk.
 *
 * <p>
 * {@link #poll} removes what it returns: a message is in this list until the
 * moment it is taken, then it is nowhere here.
 * </p>
 */
@Slf4j
public final class Inbox {

    /** The file name inside the runtime directory. */
    public static final String FILE = "inbox.json";

    /** How many messages may wait at once. */
    public static final int MAX_WAITING = 50;

    /** What {@link #FILE} holds. */
    @Data
    public static class Stored {
        private List<AgentMessage> messages = new ArrayList<>();
    }

    private final Path file;
    private final List<AgentMessage> messages = new ArrayList<>();

    private Inbox(Path file) {
        this.file = file;
    }

    /**
     * Loads what an earlier run left waiting, or starts an empty one if there
     * is nothing on disk.
     */
    public static Inbox open(Path runtimeDirectory) {
        Inbox inbox = new Inbox(runtimeDirectory == null ? null
                : runtimeDirectory.resolve(FILE));
        if (inbox.file == null || !Files.isRegularFile(inbox.file)) {
            return inbox;
        }
        Stored stored = Json.readOrDefault(inbox.file, Stored.class, null);
        if (stored != null && stored.getMessages() != null) {
            // Entries without an id cannot be addressed, so they are skipped.
            stored.getMessages().stream()
                    .filter(m -> m != null && m.getId() != null)
                    .forEach(inbox.messages::add);
        }
        return inbox;
    }

    /** Oldest first, which is the order they were added in. */
    public List<AgentMessage> list() {
        return List.copyOf(messages);
    }

    public int size() {
        return messages.size();
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    public void add(AgentMessage message) {
        if (messages.size() >= MAX_WAITING) {
            throw new IllegalStateException("already has " + MAX_WAITING + " messages waiting.");
        }
        messages.add(message);
        save();
    }

    /** Takes the oldest, or null. This is taking a message, not reading one. */
    public AgentMessage poll() {
        if (messages.isEmpty()) {
            return null;
        }
        AgentMessage next = messages.remove(0);
        save();
        return next;
    }

    /** False when there was no message with this id. */
    public boolean remove(String id) {
        boolean removed = messages.removeIf(m -> m.getId().equals(id));
        if (removed) save();
        return removed;
    }

    /**
     * Moves a message by the given steps, clamped to the list. False when it
     * is not found or does not move.
     */
    public boolean move(String id, int steps) {
        int at = indexOf(id);
        if (at < 0) {
            return false;
        }
        int to = Math.max(0, Math.min(messages.size() - 1, at + steps));
        if (to == at) {
            return false;
        }
        messages.add(to, messages.remove(at));
        save();
        return true;
    }

    public boolean moveToFront(String id) {
        return move(id, -messages.size());
    }

    private int indexOf(String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /** An empty inbox deletes the file; a failed save is logged, not thrown. */
    private void save() {
        if (file == null) {
            return;
        }
        try {
            if (messages.isEmpty()) {
                Files.deleteIfExists(file);
                return;
            }
            Stored stored = new Stored();
            stored.setMessages(new ArrayList<>(messages));
            Json.write(file, stored);
        } catch (IOException | RuntimeException e) {
            log.warn("Could not save the inbox {}: {}", file, e.getMessage());
        }
    }
}
