/*
 * Animates an opaque background, one frame per paint call. paint sizes the buffers through
 * ensureFrame, render draws the scene at reduced resolution into a feedback buffer and a vignetted
 * copy, and expand writes that copy through the scanline mask straight into a BufferedImage's
 * pixels. The image is then drawn stretched sideways by the divisor. The texture and lighting
 * tables are built once when the class loads, while the frame buffers belong to one instance and
 * are rebuilt when the size changes or reset clears them. Motion follows elapsed time, but the
 * trail depends on the frames rendered before.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen.background;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.stream.IntStream;

/* Demoscene-style background: a texture tunnel cross-fading into a rotozoomer,
   both sampling a procedural 256x256 texture. Every frame is blended with a
   slightly zoomed and turned copy of the previous one, rendered at reduced
   resolution and expanded to full height through an RGB scanline mask. */
final class X14VortexEffect implements DesktopBackgroundEffect {

    // render at a quarter of the output resolution or coarser
    private static final int DIVISOR = 4;

    /**
     * ensureFrame raises the divisor to keep within this width, so a 2000 pixel window gives
     * divisor 5 and 400 columns.
     */
    private static final int MAX_FRAME_WIDTH = 400;

    private static final int FRAME_DELAY_MILLIS = 50;

    // procedural 256x256 texture, addressed with wrapping 8-bit coordinates
    private static final int TEXTURE_BITS = 8;

    /**
     * With TEXTURE_MASK, wraps texel indices, so column 257 reads column 1.
     */
    private static final int TEXTURE_SIZE = 1 << TEXTURE_BITS;

    private static final int TEXTURE_MASK = TEXTURE_SIZE - 1;

    // one texture width in 8.8 fixed-point texel coordinates
    private static final double FIXED = 1 << (TEXTURE_BITS + 8);

    // keeps the tunnel angle coordinate positive before the fixed-point conversion
    private static final double FIXED_BIAS = 64.0;

    /**
     * Used only to wrap the wobble phase.
     */
    private static final double TAU = Math.PI * 2.0;

    // weight (out of 256) of the freshly rendered colour against the feedback trail
    private static final int FRESH = 110;

    // per-row RGB gains (256 = 1.0) of the three scanline mask rows
    private static final int[][] MASK = {
            {330, 150, 150},
            {150, 320, 150},
            {160, 150, 340}};

    // per mask row and channel: the masked channel value, already shifted into place
    private static final int[][][] MASK_TABLES = createMaskTables();

    // per-radius lighting tables with RADIAL_STEPS entries per unit of radius
    private static final int RADIAL_STEPS = 1024;

    /**
     * Tables cover radii below 2; render clamps larger distances to this last entry.
     */
    private static final int RADIAL_LAST = RADIAL_STEPS * 2 - 1;

    /**
     * Tunnel wall gain out of 256: about 486 at the centre, easing towards 205 far out.
     */
    private static final int[] WALL_LIGHT = new int[RADIAL_LAST + 1];

    /**
     * How deep the ring shadows cut: up to 128 near the centre, 0 beyond radius 0.55.
     */
    private static final int[] RING_DEPTH = new int[RADIAL_LAST + 1];

    /**
     * Weight towards GLOW: 256 inside radius 0.025, 0 beyond 0.11.
     */
    private static final int[] FAR_GLOW = new int[RADIAL_LAST + 1];

    /**
     * Rotozoomer gain, from about 1.3 at the centre down towards 0.95.
     */
    private static final int[] ROTO_LIGHT = new int[RADIAL_LAST + 1];

    // brightness of the rings along the tunnel depth
    private static final int RING_BITS = 10;

    private static final int RING_SIZE = 1 << RING_BITS;

    private static final int RING_MASK = RING_SIZE - 1;

    /**
     * 256 minus 256 times the squared sine ring: 192 at index 0, 0 at 256, 256 at 768.
     */
    private static final int[] RING_SHADOW = new int[RING_SIZE];

    static {
        for (int i = 0; i <= RADIAL_LAST; i++) {
            // Each entry uses the radius at the centre of its 1/1024 cell.
            double r = (i + 0.5) / RADIAL_STEPS;
            WALL_LIGHT[i] = (int) (256 * (0.8 + 1.1 * Math.exp(-r * 5.0)));
            RING_DEPTH[i] = (int) (128 * (1.0 - smoothstep(0.22, 0.55, r)));
            FAR_GLOW[i] = (int) (256 * (1.0 - smoothstep(0.025, 0.11, r)));
            ROTO_LIGHT[i] = (int) (256 * (0.95 + 0.35 * Math.exp(-r * 4.0)));
        }
        for (int i = 0; i < RING_SIZE; i++) {
            double ring = 0.5 + 0.5 * Math.sin(Math.PI * 2.0 * i / RING_SIZE);
            RING_SHADOW[i] = (int) (256 * (1.0 - ring * ring));
        }
    }

    // colour the tunnel fades into at its far end
    private static final int GLOW = 0xD8704E;

    private static final int[] TEXTURE = createTexture();

    /**
     * Render resolution; frameWidth times divisor covers at least the output width.
     */
    private int frameWidth;

    private int frameHeight;

    private int divisor;

    private int outputHeight;

    // feedback buffers, swapped after every rendered frame
    private int[] previous;

    /**
     * Write target of render; after the swap it becomes previous.
     */
    private int[] current;

    // last rendered frame with the vignette applied, at render resolution
    private int[] shown;

    // pixels of frame: render-resolution columns, full output height
    private int[] expanded;

    // vignette factors (256 = 1.0)
    private int[] columnShade;

    private int[] rowShade;

    // per-column scratch values for render
    private double[] columnOffset;

    private double[] columnWobble;

    /**
     * Render width by full output height; its int raster is the expanded array.
     */
    private BufferedImage frame;

    // false until the feedback buffers hold a rendered frame
    private boolean primed;

    @Override
    public String id() {
        return "x14-vortex";
    }

    @Override
    public String displayName() {
        return "X14 Vortex";
    }

    @Override
    public String description() {
        return "A slow, smeared 1995 demoscene texture tunnel melting into a rotozoomer, behind an RGB scanline mask.";
    }

    /**
     * Every step up to the final drawImage writes only this instance's own buffers.
     */
    @Override
    public boolean renderOffEdt() {
        return true;
    }

    /**
     * The drawn image covers at least the whole area: width 1001 with divisor 4 draws 251 times 4,
     * 1004 columns, over the full height.
     */
    @Override
    public boolean paintsOpaque() {
        return true;
    }

    @Override
    public int frameDelayMillis() {
        return FRAME_DELAY_MILLIS;
    }

    /**
     * With frame null, the next paint reallocates everything, and the first frame afterwards has
     * no trail. The vignette tables are rebuilt there too.
     */
    @Override
    public void reset() {
        frame = null;
        previous = null;
        current = null;
        shown = null;
        expanded = null;
        primed = false;
    }

    @Override
    public void paint(Graphics2D graphics, int width, int height, long elapsedMillis) {
        // An empty area draws nothing and keeps the existing buffers.
        if (width <= 0 || height <= 0) {
            return;
        }
        ensureFrame(width, height);
        render(elapsedMillis / 1000.0);
        expand();
        // A copy takes the interpolation hint so it never reaches the caller's Graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // Keeps each render column a hard block of divisor pixels, so the mask rows stay
            // crisp.
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // Only the width is scaled; the image already has the output height, and the right
            // edge may overshoot by up to divisor minus 1 pixels.
            g.drawImage(frame, 0, 0, frameWidth * divisor, outputHeight, null);
        } finally {
            g.dispose();
        }
    }

    /**
     * For 1920 by 1080 the divisor is max(4, 5) = 5, giving 384 by 216 render pixels. Any change
     * rebuilds every buffer and clears primed, so the trail restarts.
     */
    private void ensureFrame(int width, int height) {
        // the render width never exceeds MAX_FRAME_WIDTH columns
        int d = Math.max(DIVISOR, (width + MAX_FRAME_WIDTH - 1) / MAX_FRAME_WIDTH);
        int w = Math.max(1, (width + d - 1) / d);
        int h = Math.max(1, (height + d - 1) / d);
        // outputHeight is compared as well because the image height depends on it, not on the
        // divisor.
        if (frame != null && w == frameWidth && h == frameHeight && d == divisor && height == outputHeight) {
            return;
        }
        divisor = d;
        frameWidth = w;
        frameHeight = h;
        outputHeight = height;
        previous = new int[w * h];
        current = new int[w * h];
        shown = new int[w * h];
        frame = new BufferedImage(w, height, BufferedImage.TYPE_INT_RGB);
        // expanded aliases the image's pixel array, so expand writes straight into what paint
        // draws.
        expanded = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
        columnOffset = new double[w];
        columnWobble = new double[w];
        primed = false;
        columnShade = new int[w];
        for (int x = 0; x < w; x++) {
            double u = (x + 0.5) / w * 2.0 - 1.0;
            // u runs from -1 to 1 across the columns; shade falls as u to the fourth power, from
            // about 256 in the middle to about 149 at the edges.
            columnShade[x] = (int) (256 * (1.0 - 0.42 * u * u * u * u));
        }
        rowShade = new int[h];
        for (int y = 0; y < h; y++) {
            double v = (y + 0.5) / h * 2.0 - 1.0;
            // Rows fall off more steeply, to about 128 at the top and bottom.
            rowShade[y] = (int) (256 * (1.0 - 0.5 * v * v * v * v));
        }
    }

    /**
     * Each row runs as its own parallel task. It reads only prevB and writes only its own slice of
     * wakeB and comp, so rows never depend on one another.
     */
    private void render(double seconds) {
        final int w = frameWidth;
        final int h = frameHeight;
        // Dividing both axes by the longer side keeps circles round whatever the aspect ratio.
        final double span = Math.max(w, h);
        // every motion is a slow sine or ramp of the elapsed time
        double t = seconds;
        // The vortex centre wanders up to 16% of the width and 13% of the height from the middle.
        double cx = w * (0.5 + 0.16 * Math.sin(t * 0.071));
        double cy = h * (0.5 + 0.13 * Math.sin(t * 0.053 + 1.1));
        double baseScroll = (t * 0.110) % 2.0;
        double spin = (t * 0.009) % 1.0;
        double twist = 0.060 * Math.sin(t * 0.037);
        double rotC = 0.023 * t + 0.6 * Math.sin(t * 0.011);
        double swell = 1.10 + 0.55 * Math.sin(seconds * 0.029);
        // Rotozoomer step per unit of normalised coordinate, in texels: swell sets the zoom, rotC
        // the angle.
        double rc = Math.cos(rotC) * swell * 256;
        double rs = Math.sin(rotC) * swell * 256;
        double driftX = (t * 9.0) % 256.0;
        double driftY = (t * 5.5) % 256.0;
        double wobbleP = (t * 0.21) % TAU;
        // cross-fade weight between the tunnel (0) and the rotozoomer (256)
        double wakeT = 0.5 + 0.5 * Math.sin(seconds * 0.019);
        // wakeT below 0.2 gives the pure tunnel (0), above 0.8 the pure rotozoomer (256), and
        // values between blend the two.
        final int morph = (int) (256 * smoothstep(0.2, 0.8, wakeT));
        final double[] cols = columnOffset;
        final double[] wobble = columnWobble;
        for (int x = 0; x < w; x++) {
            double fx = ((x + 0.5) - cx) / span;
            cols[x] = fx;
            // Shifts each column's rotozoomer v coordinate by up to 14 texels.
            wobble[x] = 14.0 * Math.sin(fx * 6.0 - wobbleP);
        }
        final boolean warm = primed;
        primed = true;
        // the feedback source is the previous frame, slightly zoomed and turned about the centre
        double scale = 0.975;
        double manualA = 0.006 * Math.sin(seconds * 0.031);
        double manualC = Math.cos(manualA) * scale;
        double manualS = Math.sin(manualA) * scale;
        final int[] prevB = previous;
        final int[] wakeB = current;
        final int[] comp = shown;
        final int[] colShade = columnShade;
        // mix returns its second colour at weight 256, so the first frame ignores the empty
        // feedback buffer.
        final int stir = warm ? FRESH : 256;
        IntStream.range(0, h).parallel().forEach(y -> {
            final double v = ((y + 0.5) - cy) / span * 1.25;
            final double v2 = v * v;
            // rotozoomer row start; the offset keeps the texture coordinates positive
            final double rotoX = -v * rs + driftX + 14.0 * Math.sin(v * 7.0 + wobbleP) + 16384.0;
            final double rotoY = v * rc + driftY + 16384.0;
            final double ry = y - cy;
            // The added 0.5 makes the later int casts round to the nearest pixel for non-negative
            // positions.
            final double bx = cx - ry * manualS + 0.5;
            final double by = cy + ry * manualC + 0.5;
            final int rowShadow = rowShade[y];
            final int off = y * w;
            for (int x = 0; x < w; x++) {
                final double u = cols[x];
                // The 0.015 keeps d above zero, so the depth 0.19 / d stays finite, at most about
                // 12.7, at the centre.
                double d = Math.sqrt(u * u + v2) + 0.015;
                int region = (int) (d * RADIAL_STEPS);
                if (region > RADIAL_LAST) {
                    region = RADIAL_LAST;
                }
                int radialWall = 0;
                // Each layer is skipped whenever morph gives it zero weight.
                if (morph < 256) {
                    double depth = 0.19 / d;
                    // atan2 / pi spans -1 to 1, so the texture wraps twice around the tunnel.
                    double wallU = atan2(v, u) * (1.0 / Math.PI) + twist * depth + spin + FIXED_BIAS;
                    double wallV = depth + baseScroll;
                    // Index wallV times 1536, wrapped to 1024 entries, repeats the rings every 2/3
                    // of a depth unit.
                    int pipes = RING_SHADOW[(int) (wallV * (RING_SIZE * 1.5)) & RING_MASK];
                    // At most 128 times 256 is subtracted from 65536, so ring shadows can halve
                    // the wall light but never black it out.
                    int light = WALL_LIGHT[region] * (65536 - RING_DEPTH[region] * pipes) >> 16;
                    radialWall = shade(sample((int) (wallU * FIXED), (int) (wallV * FIXED)), light);
                    int glowT = FAR_GLOW[region];
                    if (glowT > 0) {
                        radialWall = mix(radialWall, GLOW, glowT);
                    }
                }
                int rotoFar = 0;
                if (morph > 0) {
                    double pu = u * rc + rotoX;
                    double pv = u * rs + rotoY + wobble[x];
                    // pu and pv are in texels; times 256 gives the 8.8 fixed-point coordinates
                    // sample expects.
                    rotoFar = shade(sample((int) (pu * 256.0), (int) (pv * 256.0)), ROTO_LIGHT[region]);
                }
                int b = mix(radialWall, rotoFar, morph);
                double sx = x - cx;
                int fx2 = (int) (bx + sx * manualC);
                int fy2 = (int) (by + sx * manualS);
                // When the feedback source falls outside the buffer, the fresh colour is kept
                // unblended.
                if (fx2 >= 0 && fx2 < w && fy2 >= 0 && fy2 < h) {
                    // With stir 110, the pixel is about 43% fresh colour and 57% trail.
                    b = mix(prevB[fy2 * w + fx2], b, stir);
                }
                // Only the unvignetted colour is fed back; the vignette goes into comp alone, so
                // it never compounds over frames.
                wakeB[off + x] = b;
                // In a corner, 149 times 128 >> 8 = 74, under a third of full brightness.
                comp[off + x] = shade(b, colShade[x] * rowShadow >> 8);
            }
        });
        // The buffer just written becomes the next frame's source, and the old source is
        // overwritten next time.
        previous = wakeB;
        current = prevB;
    }
    private void expand() {
        // each render row fills divisor output rows: the first MASK.length rows get
        // the scanline mask, the rest repeat them
        final int w = frameWidth;
        final int d = divisor;
        final int[] src = shown;
        final int[] dst = expanded;
        final int height = outputHeight;
        // Repeated rows copy from rows of their own block, so parallel tasks never read each
        // other's output. Because the divisor is at least 4, every block gets all three masked
        // rows.
        IntStream.range(0, frameHeight).parallel().forEach(yy -> {
            final int base = yy * w;
            final int d0 = yy * d;
            final int dEnd = Math.min(d0 + d, height);
            for (int dy = d0; dy < dEnd; dy++) {
                final int out = dy * w;
                final int maskRow = dy - d0;
                if (maskRow >= MASK.length) {
                    System.arraycopy(dst, out - MASK.length * w, dst, out, w);
                    continue;
                }
                // The table is chosen by absolute output row, not by the row's position inside its
                // block.
                final int[][] tables = MASK_TABLES[dy % MASK.length];
                final int[] rRow = tables[0];
                final int[] gRow = tables[1];
                final int[] bRow = tables[2];
                for (int x = 0; x < w; x++) {
                    int c = src[base + x];
                    // Each table entry already sits in its own byte lane, so OR assembles the
                    // pixel.
                    dst[out + x] = rRow[(c >> 16) & 0xFF] | gRow[(c >> 8) & 0xFF] | bRow[c & 0xFF];
                }
            }
        });
    }
    /**
     * Bilinear lookup in 8.8 fixed point that wraps in both directions: fx 0x1280 reads halfway
     * between columns 18 and 19.
     */
    private static int sample(int fx, int fy) {
        int x0 = (fx >> 8) & TEXTURE_MASK;
        int x1 = (x0 + 1) & TEXTURE_MASK;
        int y0 = ((fy >> 8) & TEXTURE_MASK) << TEXTURE_BITS;
        // y0 is already a row offset; the mask 0xFF00 wraps row 255 back to row 0.
        int y1 = (y0 + TEXTURE_SIZE) & (TEXTURE_SIZE * TEXTURE_MASK);
        int tx = fx & 0xFF;
        int ty = fy & 0xFF;
        int top = mix(TEXTURE[y0 | x0], TEXTURE[y0 | x1], tx);
        int bottom = mix(TEXTURE[y1 | x0], TEXTURE[y1 | x1], tx);
        return mix(top, bottom, ty);
    }
    // fast polynomial approximation of Math.atan2
    private static double atan2(double y, double x) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        boolean swap = ay > ax;
        // The max guard makes z 0 instead of NaN when both inputs are 0.
        double z = swap ? ax / ay : ay / Math.max(ax, 1e-300);
        double z2 = z * z;
        // Odd polynomial for atan(z) with z between 0 and 1, i.e. angles up to pi/4; the steps
        // below mirror the result into the other octants.
        double a = z * (0.99997726
                + z2 * (-0.33262347
                + z2 * (0.19354346
                + z2 * (-0.11643287
                + z2 * (0.05265332
                + z2 * -0.01172120)))));
        if (swap) {
            a = Math.PI / 2 - a;
        }
        if (x < 0) {
            a = Math.PI - a;
        }
        return y < 0 ? -a : a;
    }

    /**
     * light 256 leaves the colour unchanged; higher gains saturate each channel at 255.
     */
    private static int shade(int c, int light) {
        int r = ((c >> 16) & 0xFF) * light >> 8;
        int g = ((c >> 8) & 0xFF) * light >> 8;
        int b = (c & 0xFF) * light >> 8;
        return Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    // blends two 0xRRGGBB colours by w/256, red and blue sharing one multiply
    private static int mix(int a, int b, int w) {
        int iw = 256 - w;
        int rb = ((((a & 0x00FF00FF) * iw + (b & 0x00FF00FF) * w) >>> 8) & 0x00FF00FF);
        int g = ((((a & 0x0000FF00) * iw + (b & 0x0000FF00) * w) >>> 8) & 0x0000FF00);
        return rb | g;
    }

    /**
     * Returns 0 below from and 1 above to, with an eased curve between; the midpoint gives 0.5.
     */
    private static double smoothstep(double from, double to, double t) {
        double x = Math.clamp((t - from) / (to - from), 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Entry is min(255, value times gain >> 8) shifted into its channel: red 200 on row 0
     * saturates to 255, green 200 on that row drops to 117.
     */
    private static int[][][] createMaskTables() {
        final int[][][] tables = new int[MASK.length][3][256];
        for (int line = 0; line < MASK.length; line++) {
            for (int channel = 0; channel < 3; channel++) {
                final int shift = 16 - channel * 8;
                for (int value = 0; value < 256; value++) {
                    tables[line][channel][value] = Math.min(255, value * MASK[line][channel] >> 8) << shift;
                }
            }
        }
        return tables;
    }

    private static int[] createTexture() {
        // cyclic colour ramp; the last stop blends back into the first
        final int[][] ramp = {{8, 4, 18}, {46, 14, 58}, {104, 34, 82}, {168, 46, 44}, {214, 104, 52}, {120, 116, 46}, {34, 70, 58}, {30, 58, 112}, {84, 64, 150}, {26, 12, 44}};
        final double frequency = 2.2;
        // domain-warped fBm noise picks the ramp position and the brightness
        final int[] texture = new int[TEXTURE_SIZE * TEXTURE_SIZE];
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                // Shifts the sampling point by up to 35 texels, so the density noise twists.
                double wx = x + 70.0 * (fbm(x, y, 0x0B) - 0.5);
                double wy = y + 70.0 * (fbm(x, y, 0x17) - 0.5);
                double density = fbm(wx, wy, 0x25);
                double hue = fbm(x, y, 0x33);
                // fbm stays within 0 to 1, so s lies below 10, i0 is at most 9, and the next stop
                // wraps to 0.
                double palette = (density * frequency + 0.9 * hue) % 1.0;
                double s = palette * ramp.length;
                int i0 = (int) s;
                int[] c0 = ramp[i0];
                int[] c1 = ramp[(i0 + 1) % ramp.length];
                double f = s - i0;
                f = f * f * (3.0 - 2.0 * f);
                // Dense areas brighten up to 1.15 times, which is why the channels are clamped
                // below; each is then pulled 35% towards its luminance.
                double lift = 0.55 + 0.60 * density;
                double r = (c0[0] + (c1[0] - c0[0]) * f) * lift;
                double g = (c0[1] + (c1[1] - c0[1]) * f) * lift;
                double b = (c0[2] + (c1[2] - c0[2]) * f) * lift;
                double lum = 0.30 * r + 0.55 * g + 0.15 * b;
                int ir = (int) Math.min(255.0, r + (lum - r) * 0.35);
                int ig = (int) Math.min(255.0, g + (lum - g) * 0.35);
                int ib = (int) Math.min(255.0, b + (lum - b) * 0.35);
                texture[(y << TEXTURE_BITS) | x] = ir << 16 | ig << 8 | ib;
            }
        }
        return texture;
    }

    /**
     * Five octaves with 4, 8, 16, 32 and 64 lattice cells across the texture, each at 0.52 times
     * the previous amplitude. Dividing by the amplitude sum keeps the result within the noise
     * range, and because every period divides the texture size, the texture tiles without seams.
     */
    private static double fbm(double x, double y, int seed) {
        double sum = 0.0;
        double amp = 0.5;
        double norm = 0.0;
        for (int octave = 0; octave < 5; octave++) {
            int period = 4 << octave;
            double scale = period / (double) TEXTURE_SIZE;
            sum += amp * noise(x * scale, y * scale, period, seed + octave * 0x65);
            norm += amp;
            amp *= 0.52;
        }
        return sum / norm;
    }

    /**
     * Value noise: corner values from lhasa, blended with an eased curve. The lattice wraps modulo
     * period, so warped coordinates outside 0 to 256 still tile.
     */
    private static double noise(double x, double y, int period, int seed) {
        double fx = Math.floor(x);
        double fy = Math.floor(y);
        int x0 = Math.floorMod((int) fx, period);
        int y0 = Math.floorMod((int) fy, period);
        int x1 = (x0 + 1) % period;
        int y1 = (y0 + 1) % period;
        double tx = x - fx;
        double ty = y - fy;
        tx = tx * tx * (3.0 - 2.0 * tx);
        ty = ty * ty * (3.0 - 2.0 * ty);
        double top = lhasa(x0, y0, seed) + (lhasa(x1, y0, seed) - lhasa(x0, y0, seed)) * tx;
        double bottom = lhasa(x0, y1, seed) + (lhasa(x1, y1, seed) - lhasa(x0, y1, seed)) * tx;
        return top + (bottom - top) * ty;
    }

    /**
     * Hashes a lattice point and seed with multiplies and xor-shifts, then maps the low 24 bits
     * into [0, 1).
     */
    private static double lhasa(int x, int y, int seed) {
        int h = x * 0x165667B1 + y * 0x27D4EB2F + seed * 0x7FFFFFFF;
        h = (h ^ (h >>> 13)) * 0x4BF19F61;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }
}
