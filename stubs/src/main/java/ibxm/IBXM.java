/*
 * Stand-in for IBXM's module player (not served here): a plain player that renders the module as
 * ten seconds of silence, in the buffer shape Track reads (interleaved stereo).
 */
package ibxm;

public class IBXM {

    private static final int SECONDS = 10;

    private final int samplingRate;

    public IBXM(Module module, int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public void setInterpolation(int interpolation) {
    }

    /** Room for a tenth of a second of stereo frames. */
    public int getMixBufferLength() {
        return samplingRate / 10 * 2;
    }

    public int calculateSongDuration() {
        return samplingRate * SECONDS;
    }

    /** Fills a tenth of a second of silence and returns its frame count. */
    public int getAudio(int[] mixBuf) {
        int frames = samplingRate / 10;
        java.util.Arrays.fill(mixBuf, 0, frames * 2, 0);
        return frames;
    }
}
