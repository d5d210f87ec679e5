/*
 * Opens a piece of music held in memory and hands it back as a series of interleaved 16-bit
 * buffers. The decoder is chosen by the name's extension, or by magic bytes when the extension is
 * unknown. Callers pull buffers with next() until it returns null, reading rate() and channels()
 * alongside, and call close() when done. Mp3 wraps a JLayer bitstream and decoder, Ogg drives the
 * JOrbis sync, stream and DSP pipeline over the byte array, and Module renders an IBXM player at a
 * fixed rate.
 */
package dev.brivezo.plugin.core.ai.projects.loaderfx;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import ibxm.IBXM;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * A piece of music opened from memory: an MP3, an Ogg Vorbis file, or a MOD,
 * S3M or XM module. Each hands back its audio a buffer at a time as
 * interleaved 16-bit samples, together with its rate and channel count.
 *
 * <p>Modules are rendered and held to at most {@link #MODULE_MOST_SECONDS}.
 */
public abstract class Track implements AutoCloseable {

    /** The file extensions this class opens. */
    public static final Set<String> EXTENSIONS = Set.of("mp3", "ogg", "oga", "mod", "s3m", "xm");

    /** A module can loop forever; its rendering stops after this many seconds. */
    static final int MODULE_MOST_SECONDS = 15 * 60;

    public abstract int rate();
    public abstract int channels();

    /** The next stretch of audio, interleaved, or {@code null} at the end. */
    public abstract short[] next() throws IOException;

    /**
     * Does nothing by default; Module keeps this because its player holds nothing that needs
     * releasing.
     */
    @Override
    public void close() {
    }

    /**
     * Open {@code bytes} by the name's extension, or by their leading magic
     * bytes when the extension is not a known one.
     */
    public static Track open(String name, byte[] bytes) throws IOException {
        // Only the text after the last dot counts. For example, "song.backup.XM" gives "xm", and a
        // name with no dot gives "".
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String kind = switch (extension) {
            case "mp3" -> "mp3";
            case "ogg", "oga" -> "ogg";
            case "mod", "s3m", "xm" -> "module";
            // A known extension is believed without looking at the bytes, so contents that do not
            // match fail later, in the chosen constructor.
            default -> sniff(bytes);
        };
        Track track = switch (kind) {
            case "mp3" -> new Mp3(bytes);
            case "ogg" -> new Ogg(bytes);
            case "module" -> new Module(bytes);
            // An empty result from sniff lands here.
            default -> throw new IOException(name + " is not MP3, Ogg Vorbis or a MOD, S3M or XM module");
        };
        return track;
    }

    /**
     * Checks the Ogg capture pattern first, then an ID3 tag or an MPEG frame sync. After those
     * come the XM header text, the S3M signature at offset 44 and the "M.K." tag at offset 1080. A
     * MOD without that tag is only found by its extension.
     */
    private static String sniff(byte[] bytes) {
        if (starts(bytes, 0, "OggS")) {
            return "ogg";
        }
        // Frame sync needs the first byte to be 0xFF and the top three bits of the second to be
        // set. For example, FF FB passes, because 0xFB & 0xE0 is 0xE0.
        if (starts(bytes, 0, "ID3") || (bytes.length > 1
                && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xe0) == 0xe0)) {
            return "mp3";
        }
        if (starts(bytes, 0, "Extended Module: ") || starts(bytes, 44, "SCRM")
                || starts(bytes, 1080, "M.K.")) {
            return "module";
        }
        return "";
    }

    /**
     * ISO-8859-1 turns each character into exactly one byte. An input too short to hold the text
     * at that offset gives false rather than indexing past its end.
     */
    private static boolean starts(byte[] bytes, int at, String text) {
        byte[] wanted = text.getBytes(StandardCharsets.ISO_8859_1);
        if (bytes.length < at + wanted.length) {
            return false;
        }
        for (int i = 0; i < wanted.length; i++) {
            if (bytes[at + i] != wanted[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saturates instead of wrapping. For example, 40000 becomes 32767 and -40000 becomes -32768.
     */
    static short clamp(int sample) {
        return (short) Math.clamp(sample, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    // ------------------------------------------------------------------- mp3

    private static final class Mp3 extends Track {

        private final Bitstream bitstream;
        private final Decoder decoder = new Decoder();
        /**
         * These defaults are reported until the first next() decodes a frame and replaces them
         * with the stream's own values.
         */
        private int rate = 44100;
        private int channels = 2;

        Mp3(byte[] bytes) {
            bitstream = new Bitstream(new ByteArrayInputStream(bytes));
        }

        @Override
        public int rate() {
            return rate;
        }

        @Override
        public int channels() {
            return channels;
        }

        @Override
        public short[] next() throws IOException {
            try {
                // A null header means the bitstream has no more frames.
                Header header = bitstream.readFrame();
                if (header == null) {
                    return null;
                }
                try {
                    SampleBuffer frame =
                            (SampleBuffer) decoder.decodeFrame(header, bitstream);
                    rate = frame.getSampleFrequency();
                    channels = frame.getChannelCount();
                    // Only the first getBufferLength() samples are valid, so exactly that many are
                    // copied into a new array that the caller can keep.
                    short[] samples = new short[frame.getBufferLength()];
                    System.arraycopy(frame.getBuffer(), 0, samples, 0, samples.length);
                    return samples;
                } finally {
                    // Every readFrame must be paired with closeFrame before the next read, so this
                    // runs even when decoding throws.
                    bitstream.closeFrame();
                }
            } catch (JavaLayerException e) {
                throw new IOException("the MP3 would not decode: " + e.getMessage(), e);
            }
        }

        @Override
        public void close() {
            try {
                bitstream.close();
            } catch (BitstreamException ignored) {
            }
        }
    }

    // -------------------------------------------------------------------- ogg

    private static final class Ogg extends Track {

        private final byte[] bytes;
        /**
         * The count of bytes already handed to the sync layer; feed() advances it.
         */
        private int read;
        private final SyncState sync = new SyncState();
        private final StreamState stream = new StreamState();
        private final Page page = new Page();
        private final Packet packet = new Packet();
        private final Info info = new Info();
        private final Comment comment = new Comment();
        private final DspState dsp = new DspState();
        private final Block block = new Block(dsp);
        /**
         * A one-slot holder that synthesis_pcmout fills with one float array per channel, while
         * index receives each channel's start offset within it.
         */
        private final float[][][] pcm = new float[1][][];
        private int[] index;
        private boolean ended;

        Ogg(byte[] bytes) throws IOException {
            this.bytes = bytes;
            sync.init();
            info.init();
            comment.init();
            boolean started = false;
            int headers = 0;
            // A Vorbis stream opens with three header packets.
            while (headers < 3) {
                // pageout returns 1 only when a whole page is buffered; otherwise more bytes are
                // fed and the loop retries.
                if (sync.pageout(page) == 1) {
                    if (!started) {
                        // The stream is bound to the serial number of the first page seen.
                        stream.init(page.serialno());
                        started = true;
                    }
                    stream.pagein(page);
                    while (headers < 3 && stream.packetout(packet) == 1) {
                        // A negative result means the packet is not a valid Vorbis header.
                        if (info.synthesis_headerin(comment, packet) < 0) {
                            throw new IOException("it is not Ogg Vorbis");
                        }
                        headers++;
                    }
                } else if (!feed()) {
                    throw new IOException("the Ogg file ends inside its headers");
                }
            }
            // The DSP and block can only be set up once all three headers have filled info with
            // the rate and channel count.
            dsp.synthesis_init(info);
            block.init(dsp);
            index = new int[info.channels];
        }

        /**
         * Feeds at most 8192 bytes per call. For example, 20000 bytes go in as 8192, 8192 and
         * 3616, and the fourth call returns false.
         */
        private boolean feed() {
            if (read >= bytes.length) {
                return false;
            }
            int size = Math.min(8192, bytes.length - read);
            int at = sync.buffer(size);
            System.arraycopy(bytes, read, sync.data, at, size);
            sync.wrote(size);
            read += size;
            return true;
        }

        @Override
        public int rate() {
            return info.rate;
        }

        @Override
        public int channels() {
            return info.channels;
        }

        @Override
        public short[] next() throws IOException {
            for (;;) {
                // The loop works from the nearest source outward. It returns decoded PCM first,
                // then decodes a buffered packet, then takes a page, and only then feeds more
                // bytes.
                int count = dsp.synthesis_pcmout(pcm, index);
                if (count > 0) {
                    int channels = info.channels;
                    short[] samples = new short[count * channels];
                    for (int c = 0; c < channels; c++) {
                        float[] source = pcm[0][c];
                        int offset = index[c];
                        for (int i = 0; i < count; i++) {
                            // Frame i of channel c lands at i * channels + c. Vorbis floats near
                            // ±1 are scaled by 32767 and clamped, so 1.2 becomes 39320 and then
                            // 32767.
                            samples[i * channels + c] =
                                    clamp(Math.round(source[offset + i] * Short.MAX_VALUE));
                        }
                    }
                    // Marks these frames as consumed so the next synthesis_pcmout does not return
                    // them again.
                    dsp.synthesis_read(count);
                    return samples;
                }
                if (stream.packetout(packet) == 1) {
                    // A packet that block.synthesis rejects with a nonzero result is skipped
                    // rather than ending the stream.
                    if (block.synthesis(packet) == 0) {
                        dsp.synthesis_blockin(block);
                    }
                    continue;
                }
                // Checked only after PCM and packets are drained, so the audio from the final page
                // is still returned before null.
                if (ended) {
                    return null;
                }
                int got = sync.pageout(page);
                if (got == 1) {
                    stream.pagein(page);
                    if (page.eos() != 0) {
                        ended = true;
                    }
                } else if (!feed()) {
                    // Running out of bytes without an end-of-stream page also ends the track.
                    ended = true;
                }
            }
        }

        @Override
        public void close() {
            stream.clear();
            block.clear();
            dsp.clear();
            info.clear();
            sync.clear();
        }
    }

    // ---------------------------------------------------------------- modules

    private static final class Module extends Track {

        private static final int RATE = 48000;
        /** Scales the mix down before it is clamped to 16 bits. */
        private static final double GAIN = 0.6;

        private final IBXM player;
        private final int[] mix;
        private final long length;
        private long played;

        Module(byte[] bytes) throws IOException {
            try {
                player = new IBXM(new ibxm.Module(bytes), RATE);
            } catch (RuntimeException e) {
                throw new IOException("the module would not load: " + e, e);
            }
            player.setInterpolation(2);
            // getAudio fills this with interleaved stereo ints and returns how many frames it
            // wrote.
            mix = new int[player.getMixBufferLength()];
            // Song length in sample frames, capped at MODULE_MOST_SECONDS.
            length = Math.min(player.calculateSongDuration(), MODULE_MOST_SECONDS * (long) RATE);
        }

        @Override
        public int rate() {
            return RATE;
        }

        @Override
        public int channels() {
            return 2;
        }

        @Override
        public short[] next() {
            // The cap is tested before rendering, so the last buffer is returned whole and played
            // may pass length by up to one buffer.
            if (played >= length) {
                return null;
            }
            int count = player.getAudio(mix);
            played += count;
            short[] samples = new short[count * 2];
            for (int i = 0; i < samples.length; i++) {
                // Scaling leaves headroom before clamping. For example, a mix value of 50000
                // becomes 30000 and fits, while 60000 becomes 36000 and is clamped to 32767.
                samples[i] = clamp((int) Math.round(mix[i] * GAIN));
            }
            return samples;
        }
    }
}
