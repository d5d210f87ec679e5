package dev.brivezo.plugin.core.ai.projects.connector;

import dev.brivezo.plugin.core.ai.projects.agent.terminal.WindowsCommandLine;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import tools.jackson.databind.JsonNode;

/**
 * A short talk with a CLI that speaks JSON lines on its standard streams: send a message, then
 * wait for the line that answers it. Output is read on virtual threads, so a wait keeps its
 * deadline even when the CLI says nothing; closing ends the process.
 */
public final class JsonLineProcess implements AutoCloseable {

    /**
     * Queued by the reader when the output ends. Compared by identity, so no line read from the
     * process can be mistaken for it.
     */
    private static final String ENDED = new String("ended");

    private final Process process;
    private final Writer in;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    private JsonLineProcess(Process process) {
        this.process = process;
        this.in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Starts the command; standard error is drained and dropped so neither pipe can stall it. */
    public static JsonLineProcess start(List<String> command) throws IOException {
        JsonLineProcess started = new JsonLineProcess(
                new ProcessBuilder(WindowsCommandLine.forProcessBuilder(command)).redirectErrorStream(false).start());
        started.read();
        return started;
    }

    private void read() {
        Thread.ofVirtual().start(() -> {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // The output ended; nothing more to read.
            }
            lines.add(ENDED); // wakes a waiting await
        });
        Thread.ofVirtual().start(() -> {
            try (InputStream err = process.getErrorStream()) {
                err.transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // Nothing left to drain.
            }
        });
    }

    /** Writes one message as a JSON line and sends it at once. */
    public void send(Map<String, Object> message) throws IOException {
        in.write(Json.toJsonLine(message));
        in.write('\n');
        in.flush();
    }

    /**
     * The first line that matches, skipping the others and any that are not JSON.
     *
     * @param what names the awaited answer in the failure message
     * @throws IOException the time ran out or the process ended first
     */
    public JsonNode await(Predicate<JsonNode> match, Duration timeout, String what) throws IOException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            String line;
            try {
                line = lines.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted.", e);
            }
            if (line == null) {
                throw new IOException("No " + what + " within " + timeout.toSeconds() + " seconds.");
            }
            if (line == ENDED) {
                throw new IOException("The program ended before its " + what + ".");
            }
            JsonNode message = node(line);
            if (message != null && match.test(message)) {
                return message;
            }
        }
    }

    private static JsonNode node(String line) {
        try {
            JsonNode node = Json.fromJson(line, JsonNode.class);
            return node != null && node.isObject() ? node : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Closes the CLI's input, gives it 2 seconds to exit, then kills it and what it started. */
    @Override
    public void close() throws IOException {
        try {
            in.close();
        } finally {
            try {
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }
    }
}
