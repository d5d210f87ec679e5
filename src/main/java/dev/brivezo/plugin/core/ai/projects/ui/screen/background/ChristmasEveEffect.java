/*
 * Draws an animated snowy village at night into a small integer-pixel frame and scales it up
 * nearest-neighbour onto the caller's surface. When the surface size changes, ensureFrame picks a
 * divisor and buildScene paints the static sky, ridge, village and foreground once into a colour
 * plane and a glow plane. The glow plane's red channel holds window light and its green channel
 * the tree star's light; buildScene also seeds the chimney, bulb, glint, flake and sleigh data.
 * Each paint call rebuilds the frame from the two planes with time-varying window and star gains.
 * It then layers smoke, snow glints, bulbs, the sleigh and snowflakes on top, each depending only
 * on the frame time and the seeded scene data. The planes, frame buffer and scene lists are shared
 * instance state, so buildScene must run before any draw step, and reset forces the next paint to
 * rebuild.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen.background;

import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * A snowy Christmas night, rendered at a reduced resolution and scaled up
 * with nearest-neighbour so every pixel stays chunky.
 *
 * <p>Almost everything is static. The sky, the hills, the village and the
 * glow of its windows are composed once per size into one colour plane and
 * one glow plane, and every frame recombines them before drawing the moving
 * parts on top:
 * <ul>
 *   <li><b>Windows flicker</b> by scaling their glow, not their full
 *       colour, so a window gutters and re-lights against the wall
 *       instead of strobing as a flat sticker.</li>
 *   <li><b>The star</b> only scales the glow of the tree's own star, so
 *       its rays flare and ease together.</li>
 *   <li><b>Smoke</b> recomposes the puffs drifting over each chimney.</li>
 *   <li><b>Santa's sleigh</b> arrives once every 90 seconds along a
 *       gentle rise past the moon, with Rudolph's nose lit as it passes.</li>
 *   <li><b>Snow</b> is flakes blown on the wind in three depth layers,
 *       blended over the frame.</li>
 * </ul>
 */
final class ChristmasEveEffect implements DesktopBackgroundEffect {

  /**
   * Smallest upscale factor; wide surfaces get a larger one so the low-resolution frame never
   * exceeds MAX_FRAME_WIDTH pixels across.
   */
  private static final int DIVISOR = 3;
  private static final int MAX_FRAME_WIDTH = 480;
  /**
   * Requested pause between frames, about twenty frames per second.
   */
  private static final int FRAME_DELAY_MILLIS = 50;

  /** Contributions dimmer than this are not visible; skipping them is free. */
  private static final int MIN_BLEND = 4;

  // Palette - a winter night with a warm golden pool at its heart.
  private static final int SILHOUETTE = 0x060A18;
  /**
   * Scene colours are packed 0xRRGGBB, the same layout as the TYPE_INT_RGB planes they are painted
   * into.
   */
  private static final int FAR_FOREST = 0x0E1634;
  private static final int PINE = 0x0B2119;
  private static final int PINE_SNOW = 0x8494C0;
  private static final int TREE = 0x0C2A1C;
  private static final int TIMBER = 0x2A1C24;
  private static final int STONE = 0x30283A;
  private static final int ROOF_SNOW = 0xB4C2E2;
  private static final int UNLIT_WINDOW = 0x6A4010;
  private static final int UNLIT_STAR = 0x7A5A10;
  private static final int SMOKE = 0x8E9CC4;

  /** Glow-plane groups: 0 = windows (red channel), 1 = the star (green channel). */
  private static final int WINDOWS = 0;
  /**
   * The group number picks the glow-plane channel through a shift of 16 - group * 8, so group 0
   * lands in red and group 1 in green.
   */
  private static final int STAR = 1;

  /**
   * Fairy-light colours for the tree; one is picked at random per bulb from a fixed seed.
   */
  private static final int[] LIGHT_COLOURS = {0xFF3A30, 0x40FF70, 0x4A8CFF, 0xFFC840, 0xFF60C0};
  /**
   * Shared by every eave bulb, which chase rather than twinkle.
   */
  private static final int EAVE_LIGHT = 0xFFD890;

  /**
   * The flake tables are indexed by depth layer, 0 far to 2 near: colour, mix weight out of 256,
   * fall and wind speed as fractions of frame height per second, and sideways sway in pixels.
   */
  private static final int[] FLAKE_COLOURS = {0xA8B8DC, 0xD8E4F8, 0xF4F8FF};
  private static final int[] FLAKE_AMOUNTS = {110, 190, 230};
  private static final double[] FLAKE_FALL = {0.035, 0.060, 0.100};
  private static final double[] FLAKE_WIND = {-0.006, -0.010, -0.018};
  private static final double[] FLAKE_SWAY = {0.8, 1.5, 2.5};

  /**
   * Smoke puffs per chimney, spread evenly around each chimney's cycle.
   */
  private static final int PUFFS = 6;
  /**
   * Seconds between sleigh passes; the sleigh is visible only for the first SLEIGH_FLIGHT seconds
   * of each period.
   */
  private static final double SLEIGH_PERIOD = 90;
  private static final double SLEIGH_FLIGHT = 15;

  // Frame state - rebuilt whenever the surface changes size.
  private int frameWidth;
  /**
   * Low-resolution frame size and the factor it is scaled up by when painted.
   */
  private int frameHeight;
  private int divisor;

  /**
   * The frame image backs pixels; writes to the array show up when the image is drawn.
   */
  private java.awt.image.BufferedImage frame;
  /**
   * pixels is the frame rebuilt every paint, while base and glow alias the backing arrays of the
   * scene images built once per size, so Graphics2D fills and direct array writes land in the same
   * memory.
   */
  private int[] pixels, base, glow;

  /**
   * Moon centre and radius in frame pixels, set by paintSky and reused by the star placement and
   * the sleigh path.
   */
  private double moonX, moonY, moonRadius;
  private List<Light> lights;
  /** {x, y, scale} of each chimney. */
  private List<double[]> chimneys;
  /**
   * Glint coordinates flattened as x, y pairs; glintPhases holds one phase per pair.
   */
  private int[] glints;
  private double[] glintPhases;
  /**
   * Flake start positions and sway phases; the current position is derived from these and the time
   * each frame.
   */
  private double[] flakeX, flakeY, flakePhases;
  private int[] flakeLayers;
  private Sprite sleigh;
  /**
   * Offset from the sleigh sprite's centre to the lead reindeer's nose, in frame pixels.
   */
  private double noseX, noseY;

  @Override public String id() { return "christmas-eve"; }
  @Override public String displayName() { return "Christmas Eve"; }

  @Override
    public String description() {
        return "A snowy Christmas night: a village with warm windows and chimney smoke, "
                + "a twinkling tree, a snowman, falling snow and Santa's sleigh across the moon.";
    }

  @Override public boolean renderOffEdt() { return true; }

  @Override public boolean paintsOpaque() { return true; }

  @Override public int frameDelayMillis() { return FRAME_DELAY_MILLIS; }

    /**
     * Drops the frame so the next paint rebuilds every plane and list; nulling frame alone is
     * enough to fail the size check in ensureFrame.
     */
    @Override
    public void reset() {
        frame = null;
        pixels = base = glow = null;
        lights = null;
        chimneys = null;
        glints = null;
        flakeX = null;
        sleigh = null;
    }

    @Override
    public void paint(Graphics2D surface, int width, int height, long frameTimeMillis) {
        // An empty surface would give no frame size to build, so nothing is drawn.
        if (width <= 0 || height <= 0) return;

        ensureFrame(width, height);
        // Every animated part works in seconds from this single time value, so the same time
        // always yields the same frame.
        double t = frameTimeMillis / 1000.0;

        // render overwrites every pixel from the static planes, which erases the previous frame's
        // moving parts before they are redrawn; the later calls layer in this order, so snow ends
        // up on top of the sleigh and everything else.
        render(t);
        drawSmoke(t);
        drawGlints(t);
        drawLights(t);
        drawSleigh(t);
        drawSnow(t);

    // A copy of the surface graphics keeps the interpolation hint from leaking to the caller, and
    // dispose runs even if drawing throws.
    Graphics2D g = (Graphics2D) surface.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // The scaled image spans frameWidth * divisor, which rounds up and so covers at least
            // the whole surface.
            g.drawImage(frame, 0, 0, frameWidth * divisor, frameHeight * divisor, null);
        } finally {
            g.dispose();
        }
    }

  /** Rebuilds the scene when the surface size changes. */
    private void ensureFrame(int width, int height) {
    // d is the larger of DIVISOR and width/480 rounded up, so the frame stays within 480 pixels
    // wide; for 1920 x 1080, d = 4 and the frame is 480 x 270, while for 1000 wide, d = 3 and the
    // frame is 334 wide.
    int d = Math.max(DIVISOR, (width + MAX_FRAME_WIDTH - 1) / MAX_FRAME_WIDTH);
    int w = Math.max(1, (width + d - 1) / d);
    int h = Math.max(1, (height + d - 1) / d);
        // Rebuilding is costly (sky per pixel, shape fills, sprite rasterising), so it runs only
        // when the frame is missing or its size or divisor changed.
        if (frame != null && w == frameWidth && h == frameHeight && d == divisor) return;
        divisor = d;
        frameWidth = w;
        frameHeight = h;
        frame = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Taking the image's int array lets every draw step write pixels directly instead of going
        // through Graphics2D.
        pixels = ((java.awt.image.DataBufferInt) frame.getRaster().getDataBuffer()).getData();
        // Must follow the frame allocation, since the scene sizes its planes and data to w and h.
        buildScene(w, h);
    }

  // -------------------------------------------------------------------------
  // Composition
  // -------------------------------------------------------------------------

    private void render(double t) {
        // Each output pixel is its base colour plus two tinted contributions from the glow plane:
        // the red channel scaled by the window gain and the green channel by the star gain.
        int w = frameWidth;
    // With liveliness 0.25 the window gain stays roughly between 194 and 240 out of 256.
    int windows = flicker(t, 0.0, 0.25);
    // The star gain wobbles between about 0.64 and 1.0 of full, 163 to 256.
    int star = (int) (256 * (0.82 + 0.12 * Math.sin(t * 1.3) + 0.06 * Math.sin(t * 3.7)));
        int[] out = pixels;
        int[] colours = base;
        int[] glows = glow;

        // Rows are split across parallel tasks; each task reads and writes only its own row's
        // indices, so no two tasks touch the same pixel.
        IntStream.range(0, frameHeight).parallel().forEach(y -> {
        int offset = y * w;
            for (int x = 0; x < w; x++) {
        int i = offset + x;
        int c  = colours[i];
        int lit = glows[i];
                // Zero-glow pixels, most of the frame, skip the multiplies.
                if (lit != 0) {
        // Window light is tinted warm orange; for glow red 220 and gain 218, warm = 187, which
        // adds (187, 102, 29).
        int warm = ((lit >> 16) & 0xFF) * windows >> 8;
                    if (warm > 0) c = add(c, warm, warm * 140 >> 8, warm * 40 >> 8);
        // Star light is tinted gold; for glow green 255 at full gain, gold = 255 adds (255, 209,
        // 89).
        int gold = ((lit >> 8) & 0xFF) * star >> 8;
                    if (gold > 0) c = add(c, gold, gold * 210 >> 8, gold * 90 >> 8);
                }
                out[i] = c;
            }
        });
    }

  /** Window brightness in 1/256 steps, wobbling gently around 0.85. */
    private static int flicker(double t, double seed, double liveliness) {
        // Three sines at unrelated rates give an irregular wobble within about ±0.36; seed shifts
        // the pattern and liveliness scales its depth.
        double wobble = 0.17 * Math.sin(t * 6.3 + seed)
                + 0.11 * Math.sin(t * 15.7 + seed * 2.3)
                + 0.08 * Math.sin(t * 2.9 + seed * 0.7);
        // Clamped to 0..300, so a livelier call can push slightly past full brightness before add
        // saturates the channels.
        return (int) Math.clamp(256 * (0.85 + wobble * liveliness), 0, 300);
    }

  // -------------------------------------------------------------------------
  // Moving parts
  // -------------------------------------------------------------------------

    private void drawSmoke(double t) {
    // Chimney entries are {x, y, scale}, recorded by cottage while the scene is built.
    for (double[] ch : chimneys) {
        double x = ch[0], y = ch[1], u = ch[2];
            for (int p = 0; p < PUFFS; p++) {
                // Each puff rises on its own clock, fades out and grows.
        double age = (t * 0.12 + p / (double) PUFFS + x * 0.013) % 1.0;
        // A puff drifts right by up to 6 scale units and rises up to 14 as it ages, with a sway
        // that grows with age; the x * 0.013 term in age puts each chimney on its own cycle.
        double px = x + age * u * 6 + Math.sin(t * 0.7 + p * 1.3 + x) * u * 0.6 * age;
        double py = y - age * u * 14;
        // At age 0.5 a puff has radius 1.6 scale units and alpha 70; alpha fades in over the first
        // sixth of the cycle, peaks near 117 at age 1/6, then falls linearly to zero.
        double radius = u * (0.5 + age * 2.2);
        double alpha = 140 * (1 - age) * Math.min(1, age * 6);
                disc(px, py, radius, SMOKE, alpha);
            }
        }
    }

    /**
     * Each glint flashes only near the peak of its own sine; the rate varies with g % 7 between
     * 0.6 and 1.5 radians per second.
     */
    private void drawGlints(double t) {
        for (int g = 0; g < glintPhases.length; g++) {
        double s = Math.sin(t * (0.6 + g % 7 * 0.15) + glintPhases[g]);
            if (s < 0.93) continue;
        // Maps s from 0.93..1.0 onto 0..256; s = 0.965 gives 128.
        int amount = (int) ((s - 0.93) / 0.07 * 256);
            // Glints are white and spill a quarter of their strength into the four neighbours.
            glow(glints[g * 2], glints[g * 2 + 1], 0xFFFFFF, amount, 4);
        }
    }

    private void drawLights(double t) {
    // The chase counter advances three times per second.
    int chase = (int) Math.floor(t * 3.0);
        for (Light light : lights) {
        int amount;
            // Bulbs with chase at or above zero take part in the chase; -1 marks an independently
            // twinkling tree bulb.
            if (light.chase >= 0) {
                // Chase lights: every third bulb is lit, stepping once per chase tick.
                amount = Math.floorMod(light.chase - chase, 3) == 0 ? 256 : 60;
            } else {
                // The twinkle is squared so bulbs linger dim and flash briefly; the amount runs
                // from 64 to 256, for example 112 at s = 0.5.
                double s = 0.5 + 0.5 * Math.sin(t * light.speed + light.phase);
                amount = (int) (256 * (0.25 + 0.75 * s * s));
            }
            // Bulbs spill a third of their strength into neighbouring pixels.
            glow(light.x, light.y, light.colour, amount, 3);
        }
    }

    private void drawSleigh(double t) {
        // Passes repeat every period; outside the first SLEIGH_FLIGHT seconds, or before a sprite
        // exists, nothing is drawn.
        double time = t % SLEIGH_PERIOD;
        if (time > SLEIGH_FLIGHT || sleigh == null) return;

        double progress = time / SLEIGH_FLIGHT;
    // The sleigh centre travels from one sprite width past the right edge to one sprite width past
    // the left, so it enters and leaves fully offscreen.
    int span = frameWidth + sleigh.width * 2;
    double x = frameWidth + sleigh.width - span * progress;
    // Height follows a line through a point just below the moon's centre and rises as x shrinks,
    // so the right-to-left pass climbs; at mid-flight on a 480 x 270 frame, x = 240 and y = 54 +
    // 0.2R + 20.25, plus a small bob.
    double y = moonY + moonRadius * 0.2 + (x - moonX) / frameWidth * frameHeight * 0.25
            + frameHeight * 0.006 * Math.sin(time * 2.1);

        // The sprite is positioned by its centre, which is also the origin of noseX and noseY, so
        // the nose glow stays on the lead reindeer.
        sleigh.draw(pixels, frameWidth, frameHeight, (int) x, (int) y);
    // The red nose pulses between 144 and 256 in strength.
    int nose = (int) (200 + 56 * Math.sin(t * 5));
        glow((int) (x + noseX), (int) (y + noseY), 0xFF2A1A, nose, 2);
    }

    private void drawSnow(double t) {
        int w = frameWidth;
        int h = frameHeight;
        int[] out = pixels;
        for (int f = 0; f < flakeX.length; f++) {
        int layer = flakeLayers[f];
        double phase = flakePhases[f];
        // Fall wraps with period h + 4 and is offset by 2, so a flake leaves two rows below the
        // frame and re-enters two rows above it; those rows are skipped.
        int y = (int) ((flakeY[f] + h * FLAKE_FALL[layer] * t) % (h + 4)) - 2;
            if (y < 0 || y >= h) continue;
        // Wind is negative, so flakes drift left; on a 270-high frame a middle-layer flake falls
        // 16.2 px/s and drifts 2.7 px/s.
        double drift = flakeX[f] + h * FLAKE_WIND[layer] * t
                + FLAKE_SWAY[layer] * Math.sin(t * (0.8 + phase % 0.7) + phase);
        // Adding w before the second modulo wraps negative drift back into 0..w-1.
        int x = (int) ((drift % w) + w) % w;

        int colour = FLAKE_COLOURS[layer];
        int amount = FLAKE_AMOUNTS[layer];
        int i = y * w + x;
            out[i] = mix(out[i], colour, amount);
            // Only near flakes get a plus-shaped halo at half weight, making them larger than
            // distant ones.
            if (layer == 2) {
        int edge = amount / 2;
                if (x > 0) out[i - 1] = mix(out[i - 1], colour, edge);
                if (x + 1 < w) out[i + 1] = mix(out[i + 1], colour, edge);
                if (y > 0) out[i - w] = mix(out[i - w], colour, edge);
                if (y + 1 < h) out[i + w] = mix(out[i + w], colour, edge);
            }
        }
    }

  // -------------------------------------------------------------------------
  // Pixel primitives
  // -------------------------------------------------------------------------

  /** Adds a spot of light to the frame, spilling a little into its four neighbours. */
    private void glow(int x, int y, int colour, int amount, int spread) {
        // Adds light rather than blending, so overlapping spots brighten each other; the centre
        // gets the full amount and each neighbour gets amount / spread.
        int w = frameWidth;
        int h = frameHeight;
        // Off-frame spots and spots too faint to see are dropped, which also keeps the index
        // inside the array.
        if (x < 0 || y < 0 || x >= w || y >= h || amount < MIN_BLEND) return;
        int[] out = pixels;
        int i = y * w + x;
            out[i] = addScaled(out[i], colour, amount);

    // With amount 256 and spread 3, each neighbour gets 85; edges below MIN_BLEND are skipped.
    int edge = amount / spread;
            if (edge < MIN_BLEND) return;
            if (x > 0) out[i - 1] = addScaled(out[i - 1], colour, edge);
            if (x + 1 < w) out[i + 1] = addScaled(out[i + 1], colour, edge);
            if (y > 0) out[i - w] = addScaled(out[i - w], colour, edge);
            if (y + 1 < h) out[i + w] = addScaled(out[i + w], colour, edge);
    }

  /**
   * Scales each channel of colour by amount/256 and adds it to c; colour 0xFF3A30 at 128 adds
   * (127, 29, 24).
   */
  private static int addScaled(int c, int colour, int amount) {
    return add(c, ((colour >> 16) & 0xFF) * amount >> 8,
        ((colour >> 8) & 0xFF) * amount >> 8,
        (colour & 0xFF) * amount >> 8);
    }

  /**
   * Saturating per-channel add; each channel is clamped to 0..255, so bright overlaps flatten at
   * white instead of overflowing into the next channel.
   */
  private static int add(int c, int red, int green, int blue) {
    int r = Math.clamp(((c >> 16) & 0xFF) + red, 0, 255);
    int g = Math.clamp(((c >> 8) & 0xFF) + green, 0, 255);
    int b = Math.clamp((c & 0xFF) + blue, 0, 255);
        return (r << 16) | (g << 8) | b;
    }

  /** Lerps {@code a} towards {@code b} by {@code amount} (0..256). */
  private static int mix(int a, int b, int amount) {
        // Red and blue are blended together in one multiply because the zero gap between them
        // absorbs each product; the unsigned shift keeps red's top bits from sign-extending.
        // amount 0 returns a, 256 returns b, and mixing black and white at 128 gives 0x7F7F7F.
        int keep = 256 - amount;
        int redBlue = ((a & 0xFF00FF) * keep + (b & 0xFF00FF) * amount >>> 8) & 0xFF00FF;
        int green = ((a & 0xFF00) * keep + (b & 0xFF00) * amount >>> 8) & 0xFF00;
        return redBlue | green;
    }

    /**
     * Soft round blob mixed over the frame with a parabolic falloff, full alpha at the centre and
     * zero at the radius.
     */
    private void disc(double cx, double cy, double radius, int colour, double alpha) {
        if (alpha < MIN_BLEND) return;
        int w = frameWidth;
        int h = frameHeight;
        int[] out = pixels;
    // The bounding box is clamped to the frame, so discs partly or wholly offscreen are cut or
    // skipped.
    int top = Math.max(0, (int) (cy - radius));
    int bottom = Math.min(h - 1, (int) (cy + radius));
    int left = Math.max(0, (int) (cx - radius));
    int right = Math.min(w - 1, (int) (cx + radius));
    double inverse = 1 / (radius * radius);
        for (int y = top; y <= bottom; y++) {
        double dy = y + 0.5 - cy;
            for (int x = left; x <= right; x++) {
        double dx = x + 0.5 - cx;
        // Samples at pixel centres; halfway out, falloff is 0.75, so the pixel gets three quarters
        // of alpha.
        double falloff = 1 - (dx * dx + dy * dy) * inverse;
                if (falloff <= 0) continue;
        int amount = (int) (alpha * falloff);
                if (amount < MIN_BLEND) continue;
        int i = y * w + x;
                out[i] = mix(out[i], colour, amount);
            }
        }
    }

  // -------------------------------------------------------------------------
  // Scene construction
  // -------------------------------------------------------------------------

    private void buildScene(int w, int h) {
        // Fresh lists are needed because cottage and christmasTree append to them while painting.
        lights = new ArrayList<>();
        chimneys = new ArrayList<>();

        BufferedImage colourImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        BufferedImage glowImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The plane arrays alias these images' buffers, so paintSky's direct writes and the Scene
        // fills below combine in one plane; the glow plane starts all zero.
        base = ((java.awt.image.DataBufferInt) colourImage.getRaster().getDataBuffer()).getData();
        glow = ((java.awt.image.DataBufferInt) glowImage.getRaster().getDataBuffer()).getData();

        // The sky goes first because it writes every base pixel directly; the layers after it
        // paint back to front.
        paintSky(w, h);
    Scene scene = new Scene(colourImage, glowImage);
        try {
            paintFarRidge(scene, w, h);
            paintVillage(scene, w, h);
            paintForeground(scene, w, h);
        } finally {
            // Disposes the two Graphics2D contexts even if painting throws.
            scene.dispose();
        }

        // Glints read the finished base plane to find bright snow, so they must follow the
        // foreground.
        buildGlints(w, h);
        buildFlakes(w, h);
        buildSleigh(h);
    }

    private void paintSky(int w, int h) {
        // The moon radius is 8% of height or 5.5% of width, whichever is smaller, but at least 4
        // pixels; a 480 x 270 frame gives radius 21.6 at (96, 54).
        moonRadius = Math.max(4, Math.min(h * 0.08, w * 0.055));
        moonX = w * 0.20;
        moonY = h * 0.20;

        // Four broad maria give the disc dimension; they are sampled in
        // the disc's normalised space so any size works.
        double[][] maria = {{-0.30, -0.20, 0.35}, {0.25, 0.15, 0.28}, {0.10, -0.42, 0.18}, {-0.15, 0.38, 0.20}};

        // The sky brightens downwards in two eased steps, towards a pale band near the ridge line.
        for (int y = 0; y < h; y++) {
        double v = (y + 0.5) / h;
        int sky = lerp(0x040818, 0x0E1C44, smoothstep(0.0, 0.45, v));
            sky = lerp(sky, 0x2A3C70, smoothstep(0.35, 0.65, v));
            for (int x = 0; x < w; x++) {
        double dx = x + 0.5 - moonX;
        double dy = y + 0.5 - moonY;
        double distance = Math.sqrt(dx * dx + dy * dy);

        // The halo brightens only outside the disc, with a tight and a wide exponential term; at
        // the rim it adds (93, 107, 129).
        double outside = Math.max(0, distance - moonRadius);
        double halo = 0.40 * Math.exp(-outside / (moonRadius * 0.45))
           + 0.15 * Math.exp(-outside / (moonRadius * 2.4));
        int c = add(sky, (int) (halo * 170), (int) (halo * 195), (int) (halo * 235));

        // cover is 1 inside the disc and falls to 0 across the outermost half pixel, which
        // antialiases the rim.
        double cover = Math.clamp(moonRadius - distance + 0.5, 0, 1);
                if (cover > 0) {
        double r = Math.min(1, distance / moonRadius);
                    // Limb darkening: shade is 1 at the centre and 0.74 at the rim.
                    double shade = 0.74 + 0.26 * Math.sqrt(1 - r * r);
                    for (double[] mare : maria) {
        double mx = dx / moonRadius - mare[0];
        double my = dy / moonRadius - mare[1];
                        // The edges are reversed so each mare darkens fully within 0.6 of its size
                        // and fades out by 1.0, at most 12% each.
                        shade *= 1 - 0.12 * smoothstep(1.0, 0.6, Math.sqrt(mx * mx + my * my) / mare[2]);
                    }
        int moon = rgb((int) (236 * shade), (int) (240 * shade), (int) (250 * shade));
                    c = mix(c, moon, (int) (cover * 256));
                }
                base[y * w + x] = c;
            }
        }

        // Stars
        var random = new Random(2363941L);
        // One star per 300 pixels, 432 on a 480 x 270 frame; the fixed seed gives the same sky on
        // every rebuild of the same size.
        int stars = (w * h) / 300;
        for (int s = 0; s < stars; s++) {
        int x = random.nextInt(w);
            // Concentrate them away from the horizon glow.
        int y = (int) (h * 0.55 * random.nextDouble() * random.nextDouble());
        // The product of two uniforms pushes stars towards the top, and any landing within 2.6
        // moon radii are dropped, so the count is an upper bound.
        double dx = x - moonX, dy = y - moonY;
            if (dx * dx + dy * dy < sq(moonRadius * 2.6)) continue;
        int brightness = 60 + random.nextInt(140);

        int i = y * w + x;
            // Each star is slightly blue, with red 20 and green 10 below the blue level.
            base[i] = add(base[i], brightness - 20, brightness - 10, brightness);
        }
    }

    /**
     * Far ridge silhouette filled with a vertical gradient, topped with small pines whose gaps
     * cluster where the sine is low.
     */
    private static void paintFarRidge(Scene scene, int w, int h) {
    java.awt.geom.Path2D.Double ridge = new java.awt.geom.Path2D.Double();
        ridge.moveTo(0, h);
        for (int x = 0; x <= w + 2; x += 2) ridge.lineTo(x, ridgeY(x, w, h));
        ridge.lineTo(w + 2, h);
        ridge.closePath();
        scene.solid(ridge, vertical(h * 0.56, 0x34446E, h * 0.75, 0x1C2850));

        // A thin forest fringe along the top of the ridge.
        var random = new Random(32485L);
    // Pines sit every 2 to 5 pixels, each sunk slightly below the ridge line so no sky shows
    // beneath it; the sine term plus random noise decides which to skip.
    java.awt.geom.Path2D.Double forest = new java.awt.geom.Path2D.Double();
        for (double x = 0; x < w; x += 2 + random.nextInt(4)) {
            if (Math.sin(x / w * 9.0 + 1.0) + random.nextDouble() * 0.8 < 0.2) continue;
            forest.append(pine(x, ridgeY(x, w, h) + h * 0.008, h * (0.025 + random.nextDouble() * 0.035)), false);
        }
        scene.solid(forest, FAR_FOREST);
    }

  /**
   * Ridge height as a fraction of h, about 0.585 with three sine ripples adding up to ±0.045.
   */
  private static double ridgeY(double x, int w, int h) {
    double u = x / w;
    return h * (0.585 + 0.028 * Math.sin(u * 6.3 + 0.5)
            + 0.012 * Math.sin(u * 15.0 + 1.2) + 0.005 * Math.sin(u * 41.0));
    }

    /**
     * Middle hill, backdrop pines and the buildings; every building rests on hillY at its own x,
     * so they follow the curve of the dip.
     */
    private void paintVillage(Scene scene, int w, int h) {
    java.awt.geom.Path2D.Double hill = new java.awt.geom.Path2D.Double();
        hill.moveTo(0, h);
        for (int x = 0; x <= w + 2; x += 2) hill.lineTo(x, hillY(x, w, h));
        hill.lineTo(w + 2, h);
        hill.closePath();
        scene.solid(hill, vertical(h * 0.64, 0x5A6A9C, h * 0.85, 0x34426E));

        // Trees flanking the buildings give the village a backdrop to sit in.
        snowyPine(scene, w * 0.29, hillY(w * 0.29, w, h) + h * 0.010, h * 0.060);
        // All backdrop pines are sunk 0.01h into the hill.
        snowyPine(scene, w * 0.385, hillY(w * 0.385, w, h) + h * 0.010, h * 0.050);
        snowyPine(scene, w * 0.645, hillY(w * 0.645, w, h) + h * 0.010, h * 0.045);

    // On a 270-high frame a unit is about 2.8 pixels; building sizes scale from it, from 0.85 to
    // 1.05 units.
    double unit = h * 0.0105; // cottage scale; everything is built from it

        cottage(scene, w * 0.34, hillY(w * 0.34, w, h) + unit * 0.6, unit * 0.9, false);
        cottage(scene, w * 0.425, hillY(w * 0.425, w, h) + unit * 0.6, unit, true);
        church(scene, w * 0.530, hillY(w * 0.53, w, h) + unit * 0.6, unit);
        cottage(scene, w * 0.600, hillY(w * 0.60, w, h) + unit * 0.6, unit * 1.05, true);
        cottage(scene, w * 0.685, hillY(w * 0.685, w, h) + unit * 0.6, unit * 0.85, false);
    }

  /** The village sits along a gentle dip in the hill. */
  private static double hillY(double x, int w, int h) {
    // A Gaussian dip of 0.045h centred mid-frame, with two small sines for irregularity.
    double u = x / w;
    return h * (0.715 - 0.045 * Math.exp(-sq((u - 0.5) / 0.18))
            + 0.008 * Math.sin(u * 11.0 + 2.0) + 0.010 * Math.sin(u * 5.0));
    }

    /**
     * Each cottage paints its halo first, so the opaque fills that follow black out the glow on
     * its own walls and roof, leaving the warm light only on the ground and sky around it.
     */
    private void cottage(Scene scene, double x, double baseY, double u, boolean eaveLights) {
        scene.halo(x, baseY - 3 * u, 9 * u, WINDOWS, 46);

        // Geometry is in units of u measured from the base centre, with y growing downwards.
        scene.solid(new java.awt.geom.Rectangle2D.Double(x - 5 * u, baseY - 6 * u, 10 * u, 6 * u), TIMBER);
        // Chimney
        scene.solid(new java.awt.geom.Rectangle2D.Double(x + 2.6 * u, baseY - 11.2 * u, 1.7 * u, 4 * u), STONE);
        // Gable roof
        scene.solid(polygon(x - 6.4 * u, baseY - 5.4 * u, x, baseY - 10.6 * u, x + 6.4 * u, baseY - 5.4 * u,
            x + 6.4 * u, baseY - 4.8 * u, x - 6.4 * u, baseY - 4.8 * u), ROOF_SNOW);
        // Snow cap on the chimney.
        scene.solid(new java.awt.geom.Rectangle2D.Double(x + 2.4 * u, baseY - 11.7 * u, 2.1 * u, 0.8 * u), ROOF_SNOW);
            // The chimney record is the centre of the chimney top, 2.6u + 1.7u / 2 = 3.45u to the
            // right, just above the snow cap, where drawSmoke starts its puffs.
            chimneys.add(new double[]{x + 3.45 * u, baseY - 11.8 * u, u});

        // Two lit windows and a dark door.
        scene.emit(new java.awt.geom.Rectangle2D.Double(x - 3.8 * u, baseY - 4.3 * u, 2.2 * u, 2.0 * u), UNLIT_WINDOW, WINDOWS, 220);
        // Windows go in the colour plane as unlit amber and in the red glow channel at 220, so
        // render can flicker them.
        scene.emit(new java.awt.geom.Rectangle2D.Double(x + 1.6 * u, baseY - 4.3 * u, 2.2 * u, 2.0 * u), UNLIT_WINDOW, WINDOWS, 220);
        scene.solid(new java.awt.geom.Rectangle2D.Double(x - 0.8 * u, baseY - 3.4 * u, 1.6 * u, 3.4 * u), 0x140C12);

            // Only cottages asked for lights get eave bulbs.
            if (!eaveLights) return;
        // Eave lights strung along both sides of the roof line.
        int count = (int) Math.max(3, (6.4 * u) / (1.3));
        // index runs on across both sides of one cottage, so the chase climbs one slope and
        // carries on down the other; each cottage restarts at 0.
        int index = 0;
        // Bulb count per side is 6.4u / 1.3, at least 3: 13 for u = 2.835 and 14 for u = 2.977.
        for (int side : new int[]{-1, 1}) {
            for (int i = 0; i < count; i++) {
        double f = i / (double) count;
                // Bulbs run from the eave corner at f = 0 towards the ridge; f stays below 1, so
                // the peak itself gets none.
                lights.add(new Light((int) (x + side * 6.2 * u * (1 - f)),
            (int) (baseY - 4.9 * u - 5.2 * u * f), EAVE_LIGHT, 0, 0, index++));
            }
        }
    }

    /**
     * Church with a tower and spire on its left; like cottage it paints its halo before its
     * solids, and it adds no chimney or bulbs.
     */
    private static void church(Scene scene, double x, double baseY, double u) {
        scene.halo(x, baseY - 5 * u, 13 * u, WINDOWS, 40);

        // Nave
        scene.solid(new java.awt.geom.Rectangle2D.Double(x - 6 * u, baseY - 8 * u, 13 * u, 8 * u), STONE);
        // The nave roof is offset right of centre to meet the tower side.
        scene.solid(polygon(x - 6.8 * u, baseY - 7.6 * u, x + 0.5 * u, baseY - 12.5 * u, x + 7.8 * u, baseY - 7.6 * u,
            x + 7.8 * u, baseY - 7.0 * u, x - 6.8 * u, baseY - 7.0 * u), ROOF_SNOW);
        // Tower and spire
        scene.solid(new java.awt.geom.Rectangle2D.Double(x - 9.5 * u, baseY - 17 * u, 5 * u, 17 * u), STONE);
        // Spire, then a snow band around its base.
        scene.solid(polygon(x - 10.1 * u, baseY - 17 * u, x - 7 * u, baseY - 27 * u, x - 3.9 * u, baseY - 17 * u), 0x22182A);
        scene.solid(polygon(x - 10.1 * u, baseY - 17 * u, x - 9.4 * u, baseY - 19.2 * u, x - 4.6 * u, baseY - 19.2 * u,
            x - 3.9 * u, baseY - 17 * u), ROOF_SNOW);
        // A cross atop the spire.
    java.awt.geom.Path2D.Double cross = new java.awt.geom.Path2D.Double();
        // Cross made from two overlapping bars painted as one silhouette.
        cross.append(new java.awt.geom.Rectangle2D.Double(x - 7.25 * u, baseY - 30 * u, 0.5 * u, 3.2 * u), false);
        cross.append(new java.awt.geom.Rectangle2D.Double(x - 7.9 * u, baseY - 29.2 * u, 1.8 * u, 0.5 * u), false);
        scene.solid(cross, SILHOUETTE);
        // Round tower window, glowing at 230 in the window group.
        scene.emit(new java.awt.geom.Ellipse2D.Double(x - 7.9 * u, baseY - 14.5 * u, 1.8 * u, 1.8 * u), UNLIT_WINDOW, WINDOWS, 230);

        // Nave windows with arched tops.
            for (int i = 0; i < 3; i++) {
        // Three nave windows four units apart, each a rectangle topped by a circle to form an
        // arch.
        double wx = x - 3.6 * u + i * 4 * u;
        java.awt.geom.Path2D.Double arch = new java.awt.geom.Path2D.Double();
                arch.append(new java.awt.geom.Rectangle2D.Double(wx, baseY - 5.8 * u, 1.6 * u, 3.0 * u), false);
                arch.append(new java.awt.geom.Ellipse2D.Double(wx, baseY - 6.6 * u, 1.6 * u, 1.6 * u), false);
            scene.emit(arch, UNLIT_WINDOW, WINDOWS, 230);
            }
            // The door sits at the foot of the tower.
            scene.solid(new java.awt.geom.Rectangle2D.Double(x - 7.8 * u, baseY - 3.6 * u, 1.6 * u, 3.6 * u), 0x140C12);
    }

    /**
     * The nearest ground, big edge pines, snowman and tree; painted last, so the ground fill
     * blacks out any village glow that reached this low.
     */
    private void paintForeground(Scene scene, int w, int h) {
        java.awt.geom.Path2D.Double ground = new java.awt.geom.Path2D.Double();
        ground.moveTo(0, h);
        for (int x = 0; x <= w + 2; x += 2) ground.lineTo(x, groundY(x, w, h));
        ground.lineTo(w + 2, h);
        ground.closePath();
        scene.solid(ground, vertical(h * 0.84, 0x7A8AB6, h, 0x56648E));

        // Large pines at the edges.
        snowyPine(scene, w * 0.045, groundY(w * 0.045, w, h) + h * 0.020, h * 0.34);
        // Edge pines are sunk 0.02h below the ground line.
        snowyPine(scene, w * 0.125, groundY(w * 0.125, w, h) + h * 0.020, h * 0.24);
        snowyPine(scene, w * 0.975, groundY(w * 0.975, w, h) + h * 0.020, h * 0.26);

        snowman(scene, w * 0.660, groundY(w * 0.66, w, h) + h * 0.012, h);
        christmasTree(scene, w * 0.840, groundY(w * 0.84, w, h) + h * 0.015, h * 0.42);
    }

  /**
   * Foreground ground height, about 0.86h with gentle waves.
   */
  private static double groundY(double x, int w, int h) {
    double u = x / w;
    return h * (0.860 + 0.018 * Math.sin(u * 4.2 + 1.0) + 0.007 * Math.sin(u * 13.0 + 0.5));
    }

    private void christmasTree(Scene scene, double x, double baseY, double height) {
        // Two halos are painted first: a wide, faint one in the window group and a brighter one at
        // the star in the star group; the foliage fill then blacks them out under the tree,
        // leaving a glow around its outline.
        scene.halo(x, baseY - height * 0.35, height * 0.60, WINDOWS, 28);
        // The star centre sits at 97.5% of the tree height.
        double starY = baseY - height * 0.975;
        scene.halo(x, starY, height * 0.20, STAR, 110);

        // Trunk
        scene.solid(new java.awt.geom.Rectangle2D.Double(x - height * 0.04, baseY - height * 0.10, height * 0.08, height * 0.10), 0x1E1410);

        // Four stacked skirts, each a little narrower - boughs reaching out.
    java.awt.geom.Path2D.Double foliage = new java.awt.geom.Path2D.Double();
            // Four overlapping tiers, each 0.34 high and 0.20 above the one below, 21% narrower
            // each step; the top tier stretches to 0.95 of the height.
            for (int i = 0; i < 4; i++) {
        double bottom = baseY - height * (0.08 + i * 0.20);
        double top = i == 3 ? baseY - height * 0.95 : bottom - height * 0.34;
        double half = height * 0.36 * (1 - i * 0.21);
                // A bottom edge that scallops into bough tips.
        java.awt.geom.Path2D.Double tier = new java.awt.geom.Path2D.Double();
                // Tier outline: apex, right corner, then six notches back to the left corner, each
                // rising 0.035 of the height.
                tier.moveTo(x, top);
                tier.lineTo(x + half, bottom);
        int scallops = 6;
                for (int s = 1; s <= scallops; s++) {
        double sx = x + half - 2 * half * (s - 0.5) / scallops;
                    tier.lineTo(sx, bottom - height * 0.035);
        double ex = x + half - 2 * half * s / scallops;
                    tier.lineTo(ex, bottom);
                }
                tier.closePath();
            // Tiers go into one path so a single fill paints them and contains() can test bulb
            // positions against the whole tree.
            foliage.append(tier, false);
            }
        scene.solid(foliage, TREE);

        // Fairy lights scattered over the foliage, kept a touch apart so
        // they read as points of light rather than a smear.
        var random = new Random(4645L);
    // Bulb target is 0.55 bulbs per pixel of tree height, 62 for a 113-pixel tree.
    int target = (int) (height * 0.55);
        List<int[]> placed = new ArrayList<>();
        // Rejection sampling: a point is kept only inside the foliage and far enough from earlier
        // bulbs; after 4000 tries fewer bulbs may be placed.
        for (int attempt = 0; attempt < 4000 && placed.size() < target; attempt++) {
        double px = x + (random.nextDouble() - 0.5) * height * 0.72;
        double py = baseY - height * (0.10 + random.nextDouble() * 0.80);
            if (!foliage.contains(px, py)) continue;
        int ix = (int) px, iy = (int) py;
            // A squared distance under 7 is rejected, so bulbs two pixels apart in a straight line
            // or (1, 2) apart are refused, while (2, 2) is allowed.
            boolean tooClose = placed.stream().anyMatch(p -> sq(p[0] - ix) + sq(p[1] - iy) < 7);
            if (tooClose) continue;
            placed.add(new int[]{ix, iy});
            // Tree bulbs take a random phase and a speed between 1.2 and 3.2, with chase -1 so
            // they twinkle on their own.
            lights.add(new Light(ix, iy, LIGHT_COLOURS[random.nextInt(LIGHT_COLOURS.length)],
            random.nextDouble() * Math.PI * 2, 1.2 + random.nextDouble() * 2.0, -1));
        }

        // The star: a plain colour plane plus glow ONLY in the star's own
        // group, scaled on its own by render(), so the spike rays flare
        // and ease together without the whole tree having to move.
        scene.emit(star(x, starY, height * 0.055, height * 0.023), UNLIT_STAR, STAR, 255);

        // A few presents under the tree.
            present(scene, x - height * 0.17, baseY, height * 0.11, height * 0.08, 0x5A1620, height);
            // Each present stands on baseY; the third is nudged 0.01 lower so it sits in front of
            // the others.
            present(scene, x + height * 0.07, baseY, height * 0.09, height * 0.11, 0x184634, height);
            present(scene, x - height * 0.04, baseY + height * 0.01, height * 0.08, height * 0.06, 0x24306A, height);
    }

    /**
     * Presents use lit, which leaves the glow plane untouched, so the tree's window-group halo
     * beneath them keeps flickering over their colour.
     */
    private static void present(Scene scene, double left, double baseY, double width, double height, int colour, double treeHeight) {
        double top = baseY - height;
        scene.lit(new java.awt.geom.Rectangle2D.Double(left, top, width, height), colour);
        // The ribbon is at least one pixel wide so it survives at small sizes.
        double ribbon = Math.max(1.0, treeHeight * 0.012);
    java.awt.geom.Path2D.Double bow = new java.awt.geom.Path2D.Double();
        bow.append(new java.awt.geom.Rectangle2D.Double(left + width / 2 - ribbon / 2, top, ribbon, height), false);
        bow.append(new java.awt.geom.Rectangle2D.Double(left, top + height / 2 - ribbon / 2, width, ribbon), false);
        scene.lit(bow, 0xA08838);
    }

    /**
     * Three stacked balls of shrinking radius, each overlapping the one below by 0.2 of its own
     * radius, with arms, scarf, hat and face on top.
     */
    private static void snowman(Scene scene, double x, double baseY, int h) {
    double r1 = h * 0.030, r2 = h * 0.021, r3 = h * 0.015;
    double y1 = baseY - r1;
    double y2 = y1 - r1 - r2 * 0.8;
    double y3 = y2 - r2 - r3 * 0.8;

        // Twig arms.
    BasicStroke twig = new BasicStroke((float) Math.max(1.0, h * 0.003), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    // Arms are painted before the balls so the body covers their inner ends; the left arm has a
    // short twig branching off.
    java.awt.geom.Path2D.Double arms = new java.awt.geom.Path2D.Double();
        arms.moveTo(x - r2 * 0.8, y2);
        arms.lineTo(x - r2 * 2.3, y2 - r2 * 1.1);
        arms.moveTo(x - r2 * 1.8, y2 - r2 * 0.8);
        arms.lineTo(x - r2 * 2.0, y2 - r2 * 1.5);
        arms.moveTo(x + r2 * 0.8, y2);
        arms.lineTo(x + r2 * 2.3, y2 - r2 * 0.2);
        scene.solid(twig.createStrokedShape(arms), 0x2A1C16);

        // Each ball is shaded from pale upper-left to darker lower-right by a diagonal gradient.
        for (double[] ball : new double[][]{{y1, r1}, {y2, r2}, {y3, r3}}) {
        double r = ball[1], cy = ball[0];
            scene.solid(new java.awt.geom.Ellipse2D.Double(x - r, cy - r, r * 2, r * 2),
                    new GradientPaint((float) (x - r), (float) (cy - r), new java.awt.Color(0xB8C6E8),
                            (float) (x + r * 0.6), (float) (cy + r), new java.awt.Color(0x7686B2)));
        }

        // Scarf and hat.
    double neck = y2 - r2 * 0.95;
    // Scarf: a band round the neck plus a short tail hanging from the right.
    java.awt.geom.Path2D.Double scarf = new java.awt.geom.Path2D.Double();
        scarf.append(new java.awt.geom.Rectangle2D.Double(x - r2 * 0.85, neck - r2 * 0.18, r2 * 1.7, r2 * 0.36), false);
        scarf.append(new java.awt.geom.Rectangle2D.Double(x + r2 * 0.25, neck, r2 * 0.35, r2 * 0.9), false);
        scene.solid(scarf, 0x8A1A22);

    // Hat: a brim just above the head, plus a crown rising above it.
    double headTop = y3 - r3;
    java.awt.geom.Path2D.Double hat = new java.awt.geom.Path2D.Double();
        hat.append(new java.awt.geom.Rectangle2D.Double(x - r3 * 1.1, headTop + r3 * 0.05, r3 * 2.2, r3 * 0.30), false);
        hat.append(new java.awt.geom.Rectangle2D.Double(x - r3 * 0.7, headTop - r3 * 1.0, r3 * 1.4, r3 * 1.15), false);
        scene.solid(hat, SILHOUETTE);

        // Carrot nose, coal eyes and buttons.
        scene.solid(polygon(x, y3 - r3 * 0.05, x + r3 * 1.0, y3 + r3 * 0.12, x, y3 + r3 * 0.30), 0xC8641E);
    // Eyes and buttons are at least one pixel across so they stay visible on small frames.
    java.awt.geom.Path2D.Double coal = new java.awt.geom.Path2D.Double();
    double eye = Math.max(1.0, r3 * 0.28);
        coal.append(new java.awt.geom.Ellipse2D.Double(x - r3 * 0.5, y3 - r3 * 0.45, eye, eye), false);
        coal.append(new java.awt.geom.Ellipse2D.Double(x + r3 * 0.2, y3 - r3 * 0.45, eye, eye), false);
    double button = Math.max(1.0, r2 * 0.22);
            for (int i = 0; i < 3; i++) {
                coal.append(new java.awt.geom.Ellipse2D.Double(x - button / 2, y2 - r2 * 0.45 + i * r2 * 0.45, button, button), false);
            }
            scene.solid(coal, SILHOUETTE);
    }

    /**
     * snowyPine repeats pine's tier formulas, so each snow cap lands on its matching tier;
     * changing one without the other would misplace the caps.
     */
    private static void snowyPine(Scene scene, double x, double baseY, double height) {
        scene.solid(pine(x, baseY, height), PINE);
        java.awt.geom.Path2D.Double snow = new java.awt.geom.Path2D.Double();
            for (int i = 0; i < 3; i++) {
        double bottom = baseY - height * (0.12 + i * 0.26);
        double top = i == 2 ? baseY - height : bottom - height * 0.40;
        double half = height * 0.30 * (1 - i * 0.25);
        double th = bottom - top;
                // A thin ragged cap lying on each tier.
                snow.append(polygon(x, top, x + half * 0.45, top + 0.45 * th, x + half * 0.25, top + 0.36 * th,
            x + half * 0.05, top + 0.46 * th, x - half * 0.20, top + 0.37 * th, x - half * 0.45, top + 0.45 * th), false);
            }
        // Snow caps cover the upper part of each tier, down to 45% of its height.
        scene.solid(snow, PINE_SNOW);
    }

    /**
     * A trunk plus three stacked triangles, each narrower by a quarter; the top one reaches the
     * full height.
     */
    private static java.awt.Shape pine(double x, double baseY, double height) {
    java.awt.geom.Path2D.Double shape = new java.awt.geom.Path2D.Double();
        shape.append(new java.awt.geom.Rectangle2D.Double(x - height * 0.04, baseY - height * 0.13, height * 0.08, height * 0.13), false);
            for (int i = 0; i < 3; i++) {
        double bottom = baseY - height * (0.12 + i * 0.26);
        double top = i == 2 ? baseY - height : bottom - height * 0.40;
        double half = height * 0.30 * (1 - i * 0.25);
                shape.append(polygon(x - half, bottom, x, top, x + half, bottom), false);
            }
            return shape;
    }

  /**
   * Ten vertices alternating outer and inner radius, 36 degrees apart, starting straight up, give
   * a five-pointed star.
   */
  private static java.awt.Shape star(double x, double y, double outer, double inner) {
    java.awt.geom.Path2D.Double star = new java.awt.geom.Path2D.Double();
        for (int point = 0; point < 10; point++) {
    double angle = -Math.PI / 2 + point * Math.PI / 5;
    double r = point % 2 == 0 ? outer : inner;
            if (point == 0) star.moveTo(x + Math.cos(angle) * r, y + Math.sin(angle) * r);
            else star.lineTo(x + Math.cos(angle) * r, y + Math.sin(angle) * r);
        }
        star.closePath();
        return star;
    }

    /**
     * Picks up to w / 6 points on the foreground snow, 80 for a 480-wide frame, with four attempts
     * per wanted point.
     */
    private void buildGlints(int w, int h) {
        var random = new Random(368801L);
    int count = Math.max(1, w / 6);
        List<int[]> points = new ArrayList<>();
            for (int attempt = 0; attempt < count * 4 && points.size() < count; attempt++) {
        int x = random.nextInt(w);
        // Points start two rows below the ground line so they stay off its edge.
        int top = (int) groundY(x, w, h) + 2;
                if (top >= h) continue;
        int y = top + random.nextInt(h - top);
                // The blue channel tests brightness; points falling on pines, presents or the
                // snowman are rejected.
                if ((base[y * w + x] & 0xFF) < 128) continue; // only on bright snow
                points.add(new int[]{x, y});
            }
            glints = new int[points.size() * 2];
            glintPhases = new double[points.size()];
            for (int i = 0; i < points.size(); i++) {
                glints[i * 2] = points.get(i)[0];
                glints[i * 2 + 1] = points.get(i)[1];
                // Phases span up to 10π so glints with the same rate still flash at different
                // times.
                glintPhases[i] = random.nextDouble() * Math.PI * 10;
            }
    }

    /**
     * One flake per 120 pixels, 1080 on a 480 x 270 frame, with a fixed seed.
     */
    private void buildFlakes(int w, int h) {
        var random = new Random(20727L);
    int count = Math.max(1, (w * h) / 120);
        flakeX = new double[count];
        flakeY = new double[count];
        flakePhases = new double[count];
        flakeLayers = new int[count];
        for (int i = 0; i < count; i++) {
            flakeX[i] = random.nextDouble() * w;
            // Start heights span h + 4, the same range drawSnow wraps over.
            flakeY[i] = random.nextDouble() * (h + 4);
            flakePhases[i] = random.nextDouble() * Math.PI * 2;
        double depth = random.nextDouble();
            // About half the flakes are far, 35% middle and 15% near.
            flakeLayers[i] = depth < 0.50 ? 0 : depth < 0.85 ? 1 : 2;
        }
    }

    private void buildSleigh(int h) {
        // The sprite is built around the origin in units of u, at least 1.2 and 1.755 on a
        // 270-high frame; the team faces left, towards negative x.
        double u = Math.max(1.2, h * 0.0065);
    java.awt.geom.Path2D.Double team = new java.awt.geom.Path2D.Double();
    // Line widths have pixel minimums so runners, legs and reins don't vanish at small sizes.
    double line = Math.max(0.9, u * 0.45);
    BasicStroke thin = new BasicStroke((float) Math.max(0.8, u * 0.25), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    BasicStroke thick = new BasicStroke((float) line, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        // Runners.
    java.awt.geom.Path2D.Double runner = new java.awt.geom.Path2D.Double();
        // One runner with an upturned front tip, plus two struts up to the body.
        runner.moveTo(5 * u, 1.8 * u);
        runner.lineTo(-4.2 * u, 1.8 * u);
        runner.quadTo(-5.8 * u, 1.8 * u, -5.6 * u, 0.2 * u);
        runner.moveTo(-2.5 * u, 1.8 * u);
        runner.lineTo(-2.5 * u, 0.8 * u);
        runner.moveTo(2.8 * u, 1.8 * u);
        runner.lineTo(2.8 * u, 0.8 * u);
        team.append(thick.createStrokedShape(runner), false);

        // Body: a curling high prow behind him, flat foot at the front.
    java.awt.geom.Path2D.Double body = new java.awt.geom.Path2D.Double();
        // The sleigh body is a closed outline filled as part of the silhouette.
        body.moveTo(-4.4 * u, -0.6 * u);
        body.lineTo(-3.4 * u, 1.0 * u);
        body.lineTo(4.4 * u, 1.0 * u);
        body.quadTo(5.6 * u, 0.2 * u, 5.4 * u, -2.6 * u);
        body.lineTo(4.4 * u, -2.4 * u);
        body.lineTo(3.6 * u, -0.6 * u);
        body.closePath();
        team.append(body, false);

        // Santa and his sack, head and hat, as one silhouette.
        team.append(new java.awt.geom.Ellipse2D.Double(3.0 * u, -4.2 * u, 2.8 * u, 3.4 * u), false);
        // Santa and the sack are overlapping ellipses with a hat polygon, merged into the one
        // filled team path.
        team.append(new java.awt.geom.Ellipse2D.Double(0.6 * u, -3.6 * u, 3.2 * u, 3.4 * u), false);
        team.append(new java.awt.geom.Ellipse2D.Double(1.2 * u, -5.2 * u, 1.8 * u, 1.8 * u), false);
        team.append(polygon(1.0 * u, -4.7 * u, 3.1 * u, -4.9 * u, 4.9 * u, -5.3 * u, 2.6 * u, -6.4 * u), false);

        // Rein line to the lead reindeer.
    java.awt.geom.Path2D.Double reins = new java.awt.geom.Path2D.Double();
        // Reins run from Santa's hands forward to about -27u, reaching the lead reindeer.
        reins.moveTo(1.0 * u, -2.6 * u);
        reins.lineTo(-1.6 * u, -2.0 * u);
        reins.quadTo(-14 * u, -0.5 * u, -27 * u, -1.6 * u);
        team.append(thin.createStrokedShape(reins), false);

        // Four reindeer, each a touch higher than the one behind it.
    double leadX = 0, leadY = 0;
            // Reindeer sit 6.5u apart, each 0.3u higher; after the loop leadX and leadY hold the
            // front animal, i = 3 at x = -29u.
            for (int i = 0; i < 4; i++) {
                leadX = -9.5 * u - i * 6.5 * u;
                leadY = -0.3 * u * i;
                reindeer(team, leadX, leadY, u, i % 2 == 0, thick, thin);
            }

        // The whole team tilts slightly; the lead reindeer's nose is carried
        // through the same tilt so its glow stays on the sprite.
    AffineTransform tilt = AffineTransform.getRotateInstance(0.14);
    // Rotating by 0.14 radians lifts the front of the team, matching the climb as the sleigh flies
    // left.
    java.awt.Shape shape = tilt.createTransformedShape(team);
    // The point is the front of the lead reindeer's head, so the nose glow must go through the
    // same rotation as the shape.
    java.awt.geom.Point2D nose = tilt.transform(new java.awt.geom.Point2D.Double(leadX - 4.6 * u, leadY - 2.65 * u), null);

    // Rasterised once here; drawSleigh only moves the resulting mask each frame.
    sleigh = Sprite.of(shape, SILHOUETTE);
    java.awt.geom.Rectangle2D bounds = shape.getBounds2D();
        // Sprite.of centres the shape in its mask, so offsets from the shape's bounds centre are
        // offsets from the sprite centre.
        noseX = nose.getX() - bounds.getCenterX();
        noseY = nose.getY() - bounds.getCenterY();
    }

    /**
     * Appends one reindeer to the team path around (x, y), facing left; strokes become filled
     * outlines so the whole team fills as one shape.
     */
    private static void reindeer(java.awt.geom.Path2D.Double team, double x, double y, double u, boolean stride, BasicStroke legs, BasicStroke antlers) {
        // Body and neck.
        team.append(new java.awt.geom.Ellipse2D.Double(x - 2.6 * u, y - 1.1 * u, 5.2 * u, 2.2 * u), false);
        // The neck rises forward and up from the body to the head.
        team.append(polygon(x - 2.2 * u, y - 0.7 * u, x - 3.5 * u, y - 2.6 * u, x - 2.6 * u, y - 2.9 * u, x - 1.3 * u, y - 1.0 * u), false);
        team.append(new java.awt.geom.Ellipse2D.Double(x - 4.6 * u, y - 3.2 * u, 2.2 * u, 1.1 * u), false); // head
        team.append(polygon(x + 2.4 * u, y - 0.8 * u, x + 3.2 * u, y - 1.4 * u, x + 2.7 * u, y - 0.3 * u), false); // tail

        // Antlers.
    java.awt.geom.Path2D.Double horns = new java.awt.geom.Path2D.Double();
        // Three antler strokes: a main tine and two branches.
        horns.moveTo(x - 2.8 * u, y - 3.1 * u);
        horns.lineTo(x - 2.2 * u, y - 4.8 * u);
        horns.moveTo(x - 2.4 * u, y - 4.2 * u);
        horns.lineTo(x - 1.6 * u, y - 4.5 * u);
        horns.moveTo(x - 2.6 * u, y - 3.7 * u);
        horns.lineTo(x - 3.2 * u, y - 4.5 * u);
        team.append(antlers.createStrokedShape(horns), false);

        // Two legs forward, two back, spread wider on alternate reindeer.
    double reach = stride ? 0.4 * u : 0;
    // With stride the outer legs reach 0.4u further, so alternate reindeer look mid-gallop.
    java.awt.geom.Path2D.Double limbs = new java.awt.geom.Path2D.Double();
        limbs.moveTo(x - 1.9 * u, y + 0.6 * u);
        limbs.lineTo(x - 3.5 * u - reach, y + 1.6 * u);
        limbs.moveTo(x - 1.4 * u, y + 0.7 * u);
        limbs.lineTo(x - 2.6 * u, y + 1.9 * u + reach);
        limbs.moveTo(x + 1.8 * u, y + 0.5 * u);
        limbs.lineTo(x + 3.6 * u + reach, y + 1.4 * u);
        limbs.moveTo(x + 1.3 * u, y + 0.7 * u);
        limbs.lineTo(x + 2.9 * u, y + 1.9 * u - reach);
        team.append(legs.createStrokedShape(limbs), false);
    }

    /**
     * Top-to-bottom gradient between two heights; x plays no part, so it runs purely vertically.
     */
    private static GradientPaint vertical(double fromY, int from, double toY, int to) {
        return new GradientPaint(0, (float) fromY, new java.awt.Color(from), 0, (float) toY, new java.awt.Color(to));
    }

    // -------------------------------------------------------------------------
    // Supporting types
    // -------------------------------------------------------------------------

  /**
   * A point light. {@code chase} is a bulb's position in a chase sequence
   * (-1 means independent twinkling); every third bulb lights in turn,
   * advancing once per chase tick.
   */
    private record Light(int x, int y, int colour, double phase, double speed, int chase) {
    }

  /**
   * Builds a scene once into the static colour and glow planes. The same
   * coordinates paint both: {@link #solid} paints the colour plane and
   * blacks out the glow plane beneath it, {@link #emit} paints both, and
   * {@link #halo} adds light only to the glow plane, tagged with the group
   * {@code render} keys its brightness off.
   */
    private static final class Scene {
        /**
         * Both contexts draw at the same frame coordinates, so one shape covers the same pixels in
         * both planes.
         */
        private final Graphics2D colour;
        private final Graphics2D glow;

        Scene(BufferedImage colourImage, BufferedImage glowImage) {
            colour = antialiased(colourImage);
            glow = antialiased(glowImage);
        }

        /**
         * Opaque fill: sets the colour and zeroes the glow under the shape, so light painted
         * earlier does not show through it.
         */
        void solid(java.awt.Shape shape, int rgb) {
            solid(shape, new java.awt.Color(rgb));
        }

        void solid(java.awt.Shape shape, Paint paint) {
            colour.setPaint(paint);
            colour.fill(shape);
            glow.setColor(java.awt.Color.BLACK);
            glow.fill(shape);
        }

        /**
         * Colour only, keeping whatever glow is already underneath.
         */
        void lit(java.awt.Shape shape, int rgb) {
            colour.setColor(new java.awt.Color(rgb));
            colour.fill(shape);
        }

        void emit(java.awt.Shape shape, int rgb, int group, int strength) {
            colour.setColor(new java.awt.Color(rgb));
            colour.fill(shape);
            // strength << (16 - group * 8) puts the strength in red for windows and green for the
            // star; 220 in group 0 becomes 0xDC0000.
            glow.setColor(new java.awt.Color(strength << 16 - group * 8));
            glow.fill(shape);
        }

        void halo(double x, double y, double radius, int group, int strength) {
            // Halos under a pixel wide are skipped.
            if (radius < 1) return;
    int shift = 16 - group * 8;
            float[] stops = {0f, 0.35f, 1f};
            // The glow falls to 40% of strength at 0.35 of the radius and to fully transparent at
            // the rim, so the halo blends into the glow already in the plane.
            java.awt.Color[] colours = {new java.awt.Color(strength << shift), new java.awt.Color((strength * 2 / 5) << shift),
                new java.awt.Color(0, true)};
            glow.setPaint(new java.awt.RadialGradientPaint((float) x, (float) y, (float) radius, stops, colours));
            glow.fill(new java.awt.geom.Ellipse2D.Double(x - radius, y - radius, radius * 2, radius * 2));
        }

        void dispose() {
            colour.dispose();
            glow.dispose();
        }

        /**
         * Antialiasing softens the edges of scene shapes, so edge pixels blend with the layer
         * beneath.
         */
        private static Graphics2D antialiased(BufferedImage image) {
    Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            return g;
        }
    }

  /**
   * A shape rasterised once into a coverage mask plus a constant colour,
   * so animation can move it per frame without re-rasterising anything.
   */
    private record Sprite(int width, int height, int[] coverage, int colour) {

        /**
         * Renders the shape in white on a transparent image and keeps only its alpha as coverage.
         */
        static Sprite of(java.awt.Shape shape, int colour) {
    java.awt.geom.Rectangle2D bounds = shape.getBounds2D();
    // Two extra pixels leave room for antialiased edges.
    int width = (int) Math.ceil(bounds.getWidth()) + 2;
    int height = (int) Math.ceil(bounds.getHeight()) + 2;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                // Centres the shape in the image, which draw relies on when it positions the
                // sprite by its centre.
                g.translate(width / 2.0 - bounds.getCenterX(), height / 2.0 - bounds.getCenterY());
                g.setColor(java.awt.Color.WHITE);
                g.fill(shape);
            } finally {
                g.dispose();
            }

    int[] argb = ((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData();
    int[] coverage = new int[argb.length];
            for (int i = 0; i < argb.length; i++) {
    int alpha = argb[i] >>> 24;
                // Alpha is stretched from 0..255 to 0..256 so full coverage equals mix's full
                // weight: 255 becomes 256 and 128 becomes 129; alpha under 4 counts as empty.
                coverage[i] = alpha < 4 ? 0 : alpha + (alpha >> 7); // 0..256
            }
            return new Sprite(width, height, coverage, colour);
        }

        /**
         * Places the sprite's centre at the given pixel; rows and columns outside the target are
         * clipped by the loop bounds.
         */
        void draw(int[] target, int targetWidth, int targetHeight, int centreX, int centreY) {
    int left = centreX - width / 2;
    int top = centreY - height / 2;
            for (int y = Math.max(0, -top); y < height && top + y < targetHeight; y++) {
    int row = (top + y) * targetWidth;
                for (int x = Math.max(0, -left); x < width && left + x < targetWidth; x++) {
    int amount = coverage[y * width + x];
                    if (amount == 0) continue;
    int i = row + left + x;
                    // Full coverage writes the colour directly; partial coverage mixes it over the
                    // pixel.
                    target[i] = amount >= 256 ? colour : ChristmasEveEffect.mix(target[i], colour, amount);
                }
            }
        }
    }

  /**
   * Packs three channels, clamping each to 0..255.
   */
  private static int rgb(int r, int g, int b) {
        return (Math.clamp(r, 0, 255) << 16) | (Math.clamp(g, 0, 255) << 8) | Math.clamp(b, 0, 255);
    }

  /**
   * Colour interpolation with t in 0..1, turned into mix's 0..256 weight.
   */
  private static int lerp(int a, int b, double t) {
    return ChristmasEveEffect.mix(a, b, (int) (t * 256));
    }

  private static double sq(double value) { return value * value; }

    /** Hermite ease between two edges; 0 below, 1 above. */
    private static double smoothstep(double from, double to, double value) {
    // With from greater than to the curve runs backwards, 1 below to and 0 above from, as
    // paintSky's maria use it.
    double t = Math.clamp((value - from) / (to - from), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Closed path through x, y pairs; needs an even count of at least two values.
     */
    private static java.awt.geom.Path2D.Double polygon(double... points) {
    java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        path.closePath();
        return path;
    }
}
