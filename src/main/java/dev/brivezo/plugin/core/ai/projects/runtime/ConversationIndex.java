package dev.brivezo.plugin.core.ai.projects.runtime;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Data;

/** Root of the JSON document. */
@Data
public class ConversationIndex {

    private int schemaVersion = 1;
    private List<ConversationEntry> conversations = new CopyOnWriteArrayList<>();

    /**
     * Copies the list into a fresh copy-on-write list, drops anything without an id and
     * makes sure every entry's {@code spend} is a non-null list.
     */
    public void normalise() {
        conversations = conversations == null ? new CopyOnWriteArrayList<>() : new CopyOnWriteArrayList<>(conversations);
        conversations.removeIf(entry -> entry == null || entry.getId() == null);
        for (ConversationEntry entry : conversations) {
            if (entry.getSpend() == null) {
                entry.setSpend(new ArrayList<>());
            }
        }
    }

    public Optional<ConversationEntry> entry(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return conversations.stream().filter(entry -> id.equals(entry.getId())).findFirst();
    }

    @JsonIgnore
    public boolean isEmpty() {
        return conversations.isEmpty();
    }
}
