/*
 * Shows an agent behind a RemoteShell as an AgentProcess that survives dropped connections. Each
 * connection is a remote attach command carrying the agent id and the byte positions already read,
 * and two virtual threads pump its output and error streams into queues that Queued streams hand
 * to the reader. When a connection ends with LOST, ended reconnects with backoff until GIVE_UP;
 * any other status, a stop or a detach finishes the process. Input is cut into numbered frames
 * that flush writes and keeps, so connect can resend them over the newer link.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.extern.slf4j.Slf4j;

/**
 * An agent running on a remote host, seen as a local process.
 *
 * <p>When the connection drops, it connects again and resumes the output from
 * the position already read. Input is sent as numbered lines tagged with their
 * size, and kept so it can be sent again over the new connection.</p>
 */
@Slf4j
public final class RemoteAgentProcess implements AgentProcess {

    /** The status ssh gives up with when it could not connect. */
    static final int LOST = 255;

    /** How long reconnecting is tried before giving up. */
    static final Duration GIVE_UP = Duration.ofMinutes(10);

    /** A connection that lived this long starts a new round of reconnects when it drops. */
    private static final Duration WORKED = Duration.ofSeconds(30);

    /**
     * These are the pauses before each reconnect attempt, indexed by retries, and the last one
     * repeats. Attempts wait 1, 2, 5, 10 and 30 seconds, then 30 seconds each until GIVE_UP's ten
     * minutes run out.
     */
    private static final List<Duration> BACKOFF = List.of(Duration.ofSeconds(1),
            Duration.ofSeconds(2), Duration.ofSeconds(5), Duration.ofSeconds(10),
            Duration.ofSeconds(30));

    /** Queue marker: the output is over. */
    private static final byte[] END = new byte[0];

    private final RemoteShell shell;
    private final String id;
    /**
     * The lock guards link, generation and status, and every change to them is followed by
     * notifyAll, which wakes waitFor, pumpErrors and any flush waiting for a resend.
     */
    private final Object lock = new Object();

    // Bytes of the error stream read so far; negative when the error stream
    // is not followed by position.
    private long errorsPulled;

    /**
     * link is null until the first connect succeeds.
     */
    private RemoteShell.Command link;
    /**
     * generation counts the connections that became the link, starting at 1. Frames record the
     * generation they went over, so a flush can tell that a newer connection carried them.
     */
    private int generation;
    /**
     * status stays null while the agent runs; the first code recorded by finish or letGo wins.
     */
    private Integer status;
    /**
     * letGo is set only by stop or detach. It is volatile because the reconnect loop in ended
     * reads it outside the lock.
     */
    private volatile boolean letGo;

    // Bytes of output read from the remote side.
    private volatile long pulled;

    // Bytes of output handed to the reader.
    private volatile long received;

    // When the connection began failing, and how many reconnects were tried
    // since; cleared once output arrives.
    private long failingSince;
    /**
     * retries indexes BACKOFF, so resetting it when output arrives makes the next drop start again
     * with a one-second pause.
     */
    private int retries;

    /** Completes once the agent was stopped on the host. */
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();

    /**
     * Chunks pass from the pump threads to the Queued readers. These queues have no practical
     * bound, so a slow reader never blocks a pump.
     */
    private final LinkedBlockingQueue<byte[]> outputQueue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<byte[]> errorQueue = new LinkedBlockingQueue<>();
    /**
     * Only the output stream is counted, so received tracks output bytes handed out and never
     * error bytes.
     */
    private final InputStream output = new Queued(outputQueue, true);
    private final InputStream errors = new Queued(errorQueue, false);
    private final Input input = new Input();

    /**
     * offset is the output position to resume from. A process that is not fresh starts with a
     * negative errorsPulled, so its error stream is never requested by count.
     */
    private RemoteAgentProcess(RemoteShell shell, String id, long offset, boolean fresh) {
        this.shell = shell;
        this.id = id;
        this.pulled = offset;
        this.received = offset;
        this.errorsPulled = fresh ? 0 : -1;
    }

    /**
     * The first connect runs before this returns, so a failed first open reaches the caller as
     * IOException instead of going through the reconnect loop.
     */
    static RemoteAgentProcess attach(RemoteShell shell, String id, long offset, boolean fresh) throws IOException {
        var process = new RemoteAgentProcess(shell, id, offset, fresh);
        process.connect();
        return process;
    }

    /** Completes when the agent is gone on the host itself, not merely unreachable. */
    public CompletionStage<Void> stopped() {
        return stopped;
    }

    public String id() {
        return id;
    }

    public long received() {
        return received;
    }

    private void connect() throws IOException {
        // The output resumes where it was read up to; the error stream from its
        // own count, from the start on the first connect, or from its end once
        // it is no longer counted.
        long errorsFrom = errorsPulled;
        String errorsAt;
        synchronized (lock) {
            // Example: a fresh process that has read 120 error bytes sends " 120". One that is not
            // fresh adds nothing on its first connect and " end" on every later one.
            errorsAt = errorsFrom >= 0 ? " " + errorsFrom : generation == 0 ? "" : " end";
        }
        // Example: agent a1 with 4096 output bytes read and errorsAt " 120" opens "sh",
        // SshHost.SCRIPT_PATH, "attach a1 4096 120".
        var started = shell.open("sh " + SshHost.SCRIPT_PATH + " attach " + id + " " + pulled
                + errorsAt);
        // Flushes wait, so no line slips between switching the link and resending.
        synchronized (input.sending) {
            int opening;
            synchronized (lock) {
                // A stop, detach or final status that came in while the shell was opening means
                // the new command is closed and never becomes the link.
                if (letGo || status != null) {
                    started.close();
                    return;
                }
                link = started;
                generation++;
                opening = generation;
                // This wakes the previous link's pumpErrors, which sees that the link changed and
                // returns without ending the error stream.
                lock.notifyAll();
            }
            // The start time is taken per connection, so ended can tell how long this particular
            // link lived.
            var opened = System.nanoTime();
            Thread.ofVirtual().name("brivezo-agent-out-" + id)
                    .start(() -> pumpOutput(started, opened));
            Thread.ofVirtual().name("brivezo-agent-err-" + id)
                    .start(() -> pumpErrors(started));
            // Resent frames are stamped with this opening generation, which satisfies flushes
            // waiting in writtenAfter; a failed resend is left to this link's own drop and
            // reconnect.
            if (input.resend(started, opening)) {
                // Wake flushes waiting for their lines to go out over this connection.
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }

    private void pumpOutput(RemoteShell.Command from, long opened) {
        var buffer = new byte[8192];
        try (var in = from.output()) {
            int count;
            while ((count = in.read(buffer)) > 0) {
                // pulled advances before the chunk is queued, so a reconnect never asks again for
                // bytes already in the queue.
                pulled += count;
                // Output arrived, so the connection works again.
                failingSince = 0;
                retries = 0;
                outputQueue.add(Arrays.copyOf(buffer, count));
            }
        } catch (IOException ignored) {
            // A dropped connection ends here; ended() decides what follows.
        }
        // ended runs on this pump thread, so the reconnect pauses and the new connect happen on
        // the thread of the link that dropped.
        ended(from, opened);
    }

    private void pumpErrors(RemoteShell.Command from) {
        var buffer = new byte[8192];
        try (var in = from.errors()) {
            int count;
            while ((count = in.read(buffer)) > 0) {
                // Negative means the error stream is not counted.
                if (errorsPulled >= 0) {
                    errorsPulled += count;
                }
                errorQueue.add(Arrays.copyOf(buffer, count));
            }
        } catch (IOException ignored) {
            // Output reports the drop and decides whether the agent comes back.
        }
        synchronized (lock) {
            // A dropped connection is reopened and the next link takes over;
            // only a finished agent ends the error stream for good.
            while (link == from && status == null && !letGo) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // When a newer link took over, its own pump carries the stream on and this one adds no
            // END. Otherwise the agent finished or was let go, and END closes the error stream.
            if (link != from) {
                return;
            }
        }
        errorQueue.add(END);
    }

    private void ended(RemoteShell.Command from, long opened) {
        int code;
        try {
            // An interrupt while waiting counts as a lost connection and finishes at once, with no
            // retry.
            code = from.waitFor();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            finish(LOST);
            return;
        }
        synchronized (lock) {
            // Stopped, detached or finished meanwhile: nothing more to do.
            if (letGo || status != null) {
                return;
            }
            // Any status other than LOST is the agent's own exit and is final. For example, 0
            // finishes with 0 and no reconnect.
            if (code != LOST) {
                finish(code);
                return;
            }
        }
        // A new failure round starts when none is running or when this link lived longer than
        // WORKED. A link that dropped after 45 seconds resets retries, so the next pause is 1
        // second; one that dropped after 5 seconds keeps the earlier round's clock and pause.
        if (failingSince == 0 || System.nanoTime() - opened > WORKED.toNanos()) {
            failingSince = System.nanoTime();
            retries = 0;
            log.info("Lost the connection to agent {} on {}; connecting again", id, shell.name());
        }
        // Reconnect with growing pauses until it works or GIVE_UP has passed.
        while (System.nanoTime() - failingSince < GIVE_UP.toNanos() && !letGo) {
            try {
                Thread.sleep(BACKOFF.get(Math.min(retries++, BACKOFF.size() - 1)));
                // On success, connect has started new pumps, so this thread simply returns. A
                // failed open is logged, and the loop tries again after the next pause.
                connect();
                return;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                break;
            } catch (IOException ex) {
                log.debug("Could not connect to {} again: {}", shell.name(), ex.getMessage());
            }
        }
        // Tell the reader why the output ends, unless the agent was let go on purpose.
        if (!letGo) {
            // The note is queued before finish, so the reader sees why the output ends before the
            // stream closes.
            errorQueue.add(("\nbrivezo: lost the connection to " + shell.name()
                    + "; the agent may still be running there\n").getBytes(StandardCharsets.UTF_8));
        }
        finish(LOST);
    }

    private void finish(int code) {
        synchronized (lock) {
            if (status == null) {
                // The first recorded code is kept; later calls only wake waiters and add another
                // END, which a reader that already stopped never takes.
                status = code;
            }
            lock.notifyAll();
        }
        outputQueue.add(END);
    }

    @Override
    public OutputStream input() {
        return input;
    }

    @Override
    public InputStream output() {
        return output;
    }

    @Override
    public InputStream errors() {
        return errors;
    }

    @Override
    public int waitFor() throws InterruptedException {
        synchronized (lock) {
            // The loop absorbs spurious wakeups and returns only once finish or letGo has set a
            // status.
            while (status == null) {
                lock.wait();
            }
            return status;
        }
    }

    @Override
    public long pid() {
        // Remote pids belong to the remote host; passing one along would only
        // name some unrelated process of this computer.
        return 0;
    }

    @Override
    public void stop() {
        // 143 becomes the exit status unless the agent had already exited, and it is fixed before
        // the remote stop runs, so waitFor returns without waiting for it.
        var was = letGo(143);
        if (was == null) {
            return;
        }
        if (was != null) {
            was.close();
        }
        // Stop the agent on the host off the caller's thread.
        Thread.ofVirtual().name("brivezo-agent-stop-" + id).start(() -> {
            try {
                SshHost.stop(shell, id);
                stopped.complete(null);
            } catch (IOException ex) {
                log.warn("Could not stop agent {} on {}: {}", id, shell.name(), ex.getMessage());
                stopped.completeExceptionally(ex);
            }
        });
    }

    @Override
    public void detach() {
        // A detach records 0 as the status unless a real exit was recorded first.
        var was = letGo(0);
        if (was == null) {
            return;
        }
        // Close the link's input and the link without stopping the agent on the host.
        try {
            was.input().close();
        } catch (IOException ignored) {
            // The link is closed right below anyway.
        }
        was.close();
    }

    /**
     * Marks the process as let go, for a stop or a detach, and fixes its exit
     * status unless one was already recorded.
     *
     * @return the link to close, or {@code null} when it was already let go
     */
    private RemoteShell.Command letGo(int code) {
        RemoteShell.Command was;
        synchronized (lock) {
            // A second call returns null, so stop and detach together act at most once.
            if (letGo) {
                return null;
            }
            letGo = true;
            was = link;
            // Under the lock: a detach arriving late must not paint over a
            // real exit that finish just recorded.
            if (status == null) {
                status = code;
            }
            lock.notifyAll();
        }
        // END goes on both queues, so readers blocked in take return -1 at once, even while a
        // reconnect is in progress.
        outputQueue.add(END);
        errorQueue.add(END);
        return was;
    }

    /** A queue of byte chunks read as one continuous stream. */
    private final class Queued extends InputStream {

        private final LinkedBlockingQueue<byte[]> queue;
        private final boolean counted;
        private byte[] chunk;
        private int at;
        private boolean ended;

        Queued(LinkedBlockingQueue<byte[]> queue, boolean counted) {
            this.queue = queue;
            this.counted = counted;
        }

        @Override
        public int read() throws IOException {
            var one = new byte[1];
            // Masking with 0xFF maps the byte to 0 to 255, which keeps -1 free to mean end of
            // stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            while (true) {
                if (chunk != null && at < chunk.length) {
                    var count = Math.min(length, chunk.length - at);
                    System.arraycopy(chunk, at, buffer, offset, count);
                    at += count;
                    if (counted) {
                        received += count;
                    }
                    return count;
                }
                // Once END was seen, every later read returns -1 without touching the queue again.
                if (ended) {
                    return -1;
                }
                try {
                    chunk = queue.take();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", ex);
                }
                at = 0;
                if (chunk == END) {
                    ended = true;
                    chunk = null;
                    return -1;
                }
            }
        }
    }

    /**
     * A framed input line, kept for sending again after a reconnect. It is
     * waited on while its flush runs, and remembers when that ended and the
     * connection generation it was last written over.
     */
    private static final class Frame {

        final byte[] bytes;
        /**
         * A frame starts out waited on, so forgetOld keeps it until its flush returns. writtenOver
         * stays 0 until it is written, which is below any real generation.
         */
        volatile boolean waitedOn = true;
        volatile long releasedAt;
        volatile int writtenOver;

        Frame(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /** Input sent as numbered, sized lines that can go out again over a new connection. */
    private final class Input extends OutputStream {

        /** How long a frame is kept after nobody waits on it: GIVE_UP and one more minute. */
        private static final long KEPT = GIVE_UP.plusMinutes(1).toNanos();

        /**
         * Bytes collect here until flush, and any trailing partial line waits for its newline.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        /** Guards writing with remembering, so a write is remembered first. */
        final Object sending = new Object();
        private final ArrayDeque<Frame> recent = new ArrayDeque<>();
        private long sequence;

        @Override
        public synchronized void write(int b) {
            pending.write(b);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            pending.write(bytes, offset, length);
        }

        @Override
        public synchronized void flush() throws IOException {
            // Writes alone send nothing: only a flush sends, and only complete lines.
            var frames = frames();
            if (frames.isEmpty()) {
                return;
            }
            try {
                // Remember the frames and write them under the same guard as a
                // reconnect's resend.
                int seen;
                synchronized (sending) {
                    recent.addAll(frames);
                    forgetOld();
                    RemoteShell.Command to;
                    synchronized (lock) {
                        // A stopped, detached or finished process has no link to use, so the flush
                        // fails at once.
                        to = status == null && !letGo ? link : null;
                        seen = generation;
                    }
                    if (to == null) {
                        throw new IOException("the agent on " + shell.name()
                                + " is no longer reachable");
                    }
                    try {
                        write(to, frames, seen);
                        return;
                    } catch (IOException ex) {
                        // Wait below for a reconnect to send the frames again.
                    }
                }
                // Wait until a newer connection has written the frames, the
                // process ends, or GIVE_UP passes.
                var deadline = System.nanoTime() + GIVE_UP.toNanos();
                synchronized (lock) {
                    // writtenAfter needs a generation newer than seen, and only a reconnect's
                    // resend can produce one. A write that failed on generation 3 waits until its
                    // frames carry 4 or later.
                    while (!writtenAfter(frames, seen) && status == null && !letGo) {
                        var left = deadline - System.nanoTime();
                        if (left <= 0) {
                            break;
                        }
                        try {
                            // At least one millisecond is always passed, because wait(0) would
                            // wait with no time limit.
                            lock.wait(Math.max(1, left / 1_000_000));
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            throw new IOException("interrupted", ex);
                        }
                    }
                    if (!writtenAfter(frames, seen)) {
                        throw new IOException("the agent on " + shell.name()
                                + " is no longer reachable");
                    }
                    return;
                }
            } finally {
                // Written or not, nobody waits on these frames any longer.
                var now = System.nanoTime();
                for (var frame : frames) {
                    // releasedAt starts the KEPT clock that forgetOld measures.
                    frame.releasedAt = now;
                    frame.waitedOn = false;
                }
            }
        }

        private static boolean writtenAfter(java.util.List<Frame> frames, int seen) {
            // Every frame must have gone out over a connection newer than seen; one frame left
            // behind keeps the flush waiting.
            return frames.stream().allMatch(frame -> frame.writtenOver > seen);
        }

        /** Full lines, each with exact bytes and its own size; a trailing half stays. */
        private java.util.List<Frame> frames() {
            var bytes = pending.toByteArray();
            var frames = new java.util.ArrayList<Frame>();
            int from = 0;
            for (int at = 0; at < bytes.length; at++) {
                if (bytes[at] == '\n') {
                    // Numbers grow with each frame and never fall behind the clock.
                    sequence = Math.max(sequence + 1, System.currentTimeMillis() * 1000);
                    // Example: the line "ls" becomes "<seq> 2 ls" plus its newline. The size
                    // counts the line's bytes without the newline, which stays at the end of the
                    // frame.
                    var head = (sequence + " " + (at - from) + " ").getBytes(StandardCharsets.US_ASCII);
                    var frame = new byte[head.length + (at - from) + 1];
                    System.arraycopy(head, 0, frame, 0, head.length);
                    System.arraycopy(bytes, from, frame, head.length, (at - from) + 1);
                    frames.add(new Frame(frame));
                    from = at + 1;
                }
            }
            pending.reset();
            // Bytes after the last newline go back into pending for the next flush.
            pending.write(bytes, from, bytes.length - from);
            return frames;
        }

        /** Writes the remembered frames over a new connection; false when that failed. */
        boolean resend(RemoteShell.Command to, int over) {
            // Every kept frame is written again, not only those a flush is still waiting on.
            // connect calls this while it holds the sending guard.
            forgetOld();
            if (recent.isEmpty()) {
                return true;
            }
            try {
                write(to, recent, over);
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }

        private void forgetOld() {
            // Drop frames nobody waits on once they were kept for KEPT.
            var now = System.nanoTime();
            // Trimming stops at the first kept frame that is still waited on or too young, so such
            // a frame also keeps every newer frame behind it.
            while (!recent.isEmpty() && !recent.peekFirst().waitedOn
                    && now - recent.peekFirst().releasedAt > KEPT) {
                recent.removeFirst();
            }
        }

        private static void write(RemoteShell.Command to, java.util.Collection<Frame> frames, int over) throws IOException {
            var out = to.input();
            for (var frame : frames) {
                out.write(frame.bytes);
            }
            // writtenOver is set only after the single flush succeeds, so frames from a failed
            // write keep their older generation and stay unmet.
            out.flush();
            for (var frame : frames) {
                frame.writtenOver = over;
            }
        }

        @Override
        public void close() {
            // Closing leaves the connection to stop() and detach().
        }
    }
}
