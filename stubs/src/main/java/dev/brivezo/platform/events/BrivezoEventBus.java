/*
 * Stand-in for Brivezo Commander's event bus (the host program, which is not rebuilt here):
 * an in-memory bus whose handlers run synchronously inside emit, so an answer given through the
 * callback is there when emit returns, as the plug-in's callers expect.
 */
package dev.brivezo.platform.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import dev.brivezo.platform.plugin.BrivezoPluginCallback;

public class BrivezoEventBus {

    /** What a subscriber does with one event; {@code callback} may be null for events that want no answer. */
    @FunctionalInterface
    public interface Handler {
        void handle(Class<?> source, Map<String, Object> payload, BrivezoPluginCallback callback);
    }

    private final Map<String, List<Handler>> handlers = new ConcurrentHashMap<>();

    public void subscribe(String eventType, Handler handler) {
        handlers.computeIfAbsent(eventType, _ -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void emit(Class<?> source, String eventType, Map<String, Object> payload) {
        emit(source, eventType, payload, null);
    }

    /** Runs every handler of {@code eventType} now; with none, the callback hears nothing. */
    public void emit(Class<?> source, String eventType, Map<String, Object> payload, BrivezoPluginCallback callback) {
        for (Handler handler : handlers.getOrDefault(eventType, List.of())) {
            handler.handle(source, payload, callback);
        }
    }
}
