package dev.brivezo.plugin.core.ai.projects.remote;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * This desktop's connection to the relay: one WebSocket, each text message one JSON line. The
 * relay only forwards; what the phones say is sealed before it gets here. A dropped connection is
 * made again on its own, a little later each time, until {@link #close}.
 *
 * <p>Both consumers are called from the link's own threads.
 */
@Slf4j
final class RelayLink {

    private static final Duration FIRST_WAIT = Duration.ofSeconds(1);
    private static final Duration LONGEST_WAIT = Duration.ofSeconds(30);

    private final URI endpoint;
    private final String token;
    private final Consumer<String> onLine;
    private final Consumer<Boolean> onConnected;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    private volatile boolean closed;
    private volatile WebSocket socket;
    /** Completes when the current connection ends, however it ends. */
    private volatile CompletableFuture<Void> ended = new CompletableFuture<>();
    private Thread runner;
    /** The last send; each waits for the one before, as a WebSocket takes one at a time. */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    /** @throws IllegalArgumentException when the endpoint is not a ws or wss address */
    RelayLink(String endpoint, String token, Consumer<String> onLine, Consumer<Boolean> onConnected) {
        URI uri = URI.create(endpoint);
        if (!("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme())) || uri.getHost() == null) {
            throw new IllegalArgumentException("not a relay address: " + endpoint);
        }
        this.endpoint = uri;
        this.token = token;
        this.onLine = onLine;
        this.onConnected = onConnected;
    }

    void open() {
        runner = Thread.ofVirtual().name("remote-relay").start(this::run);
    }

    /** Sends one line; without a connection it is dropped, as the sessions end with it anyway. */
    synchronized void send(String line) {
        WebSocket ws = socket;
        if (ws == null) {
            return;
        }
        sending = sending.handle((done, failed) -> null)
                .thenCompose(ignored -> ws.sendText(line, true));
    }

    void close() {
        closed = true;
        WebSocket ws = socket;
        if (ws != null) {
            ws.abort();
        }
        // An aborted socket tells its listener nothing, so the wait is ended here.
        ended.complete(null);
        if (runner != null) {
            runner.interrupt();
        }
    }

    private void run() {
        Duration wait = FIRST_WAIT;
        while (!closed) {
            CompletableFuture<Void> ended = new CompletableFuture<>();
            this.ended = ended;
            try {
                socket = client.newWebSocketBuilder()
                        .header("Authorization", "Bearer " + token)
                        .buildAsync(endpoint, new Lines(ended)).join();
                if (closed) {
                    socket.abort();
                    socket = null;
                    return;
                }
                wait = FIRST_WAIT;
                onConnected.accept(true);
                ended.join();
            } catch (RuntimeException e) {
                log.debug("Remote view: the relay at {} is not answering: {}", endpoint.getHost(), e.getMessage());
            }
            boolean wasUp = socket != null;
            socket = null;
            if (wasUp) {
                onConnected.accept(false);
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return; // closed
            }
            wait = wait.multipliedBy(2).compareTo(LONGEST_WAIT) > 0 ? LONGEST_WAIT : wait.multipliedBy(2);
        }
    }

    /** Joins the pieces of each text message into its line. */
    private final class Lines implements WebSocket.Listener {

        private final CompletableFuture<Void> ended;
        private final StringBuilder part = new StringBuilder();

        Lines(CompletableFuture<Void> ended) {
            this.ended = ended;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                String line = part.toString();
                part.setLength(0);
                if (!closed) {
                    onLine.accept(line);
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
            ended.complete(null);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            ended.complete(null);
        }
    }
}
