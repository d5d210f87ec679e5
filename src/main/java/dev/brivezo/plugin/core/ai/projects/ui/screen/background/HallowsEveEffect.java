package dev.brivezo.plugin.core.ai.projects.ui.screen.background;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * A demoscene-style Halloween night: a haunted manor on a hill, a graveyard
 * with tombstones, a fence and jack-o'-lanterns, under a full moon.
 *
 * <p>The static scene is painted once per frame size into three buffers:
 * colour, per-pixel metadata (fog depth, cloud cover, moonlight) and warm
 * light per light group. Each frame recomposes it with flickering lights,
 * two scrolling noise fields for clouds and ground fog, and sprites for the
 * bats and the occasional witch crossing the sky.</p>
 */
final class HallowsEveEffect implements DesktopBackgroundEffect {

    /** Smallest scale factor from frame pixels to screen pixels. */
    private static final int DIVISOR = 3;
    private static final int MAX_FRAME_WIDTH = 480;
    private static final int FRAME_DELAY_MILLIS = 50;

    // --- procedural textures ---------------------------------------------
    private static final int TEXTURE_BITS = 8;
    private static final int TEXTURE_SIZE = 1 << TEXTURE_BITS;
    private static final int TEXTURE_MASK = TEXTURE_SIZE - 1;
    /** Blend amounts below this are skipped. */
    private static final int MIN_BLEND = 4;
    private static final int[] CLOUD_TEXTURE = createNoise(11);
    private static final int[] MIST_TEXTURE = createNoise(47);

    // density curves shaping raw noise into cloud and fog cover
    private static final int[] CLOUD_CURVE = curve(0.46, 0.62, 225);
    private static final int[] FOG_CURVE = curve(0.44, 0.74, 256);

    // dark-to-light tints for clouds and mist, indexed by moonlight
    private static final int[] CLOUD_COLOURS =
            ramp(0x1C1428, 0xB4A8C4);
    private static final int[] FOG_COLOURS =
            ramp(0x3A3050, 0x6A6080);

    // --- palette ---------------------------------------------------------
    private static final int SILHOUETTE = 0x050308;
    private static final int FAR_HILLS = 0x2A1A38;
    private static final int MANOR_HILL = 0x150C1E;
    private static final int FOREGROUND = 0x0A060E;
    private static final int STONE = 0x2A2236;
    private static final int UNLIT_WINDOW = 0x6A4010;
    private static final int UNLIT_FACE = 0x7A3006;
    private static final int PUMPKIN = 0x4A1C06;

    // --- warm-light groups -------------------------------------------------
    // Each group owns one 8-bit channel of the glow buffer (group 0 = red,
    // 1 = green, 2 = blue) and flickers independently.
    private static final int WINDOWS = 0;
    private static final int LANTERN_A = 1;
    private static final int LANTERN_B = 2;

    // --- flyers ------------------------------------------------------------
    private static final int BAT_COUNT = 7;
    private static final int BAT_FRAMES = 4;
    private static final double WITCH_PERIOD = 95.0;
    private static final double WITCH_FLIGHT = 16.0;

    // --- per-size frame state ----------------------------------------------
    private int frameWidth;
    private int frameHeight;
    private int divisor;
    private BufferedImage frame;
    private int[] pixels;

    /** The static scene colour, without warm light or moving fields. */
    private int[] base;
    /**
     * Packed per-pixel metadata: red = fog depth (0 where fog never reaches),
     * green = cloud cover, blue = moonlight, which also picks the cloud and
     * fog tint.
     */
    private int[] info;
    /** Warm-light strength per pixel, one 8-bit channel per light group. */
    private int[] glow;

    /** Fog weight per row, 0..256. */
    private int[] fogBand;
    private int cloudRows;

    private double moonX;
    private double moonY;
    private double moonRadius;

    private Sprite[][] bats; // [size][frame]
    private Sprite witch;

    /** {@inheritDoc} */
    @Override
    public String id() {
        return "hallows-eve";
    }

    /** {@inheritDoc} */
    @Override
    public String displayName() {
        return "Hallows' Eve";
    }

    /** {@inheritDoc} */
    @Override
    public String description() {
        return "A demoscene Halloween night: haunted manor, graveyard, jack-o'-lanterns, fog, bats and a witch across the moon.";
    }

    /** {@inheritDoc} */
    @Override
    public boolean renderOffEdt() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean paintsOpaque() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int frameDelayMillis() {
        return FRAME_DELAY_MILLIS;
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {
        frame = null;
        pixels = null;
        base = null;
        info = null;
        glow = null;
        bats = null;
        witch = null;
    }

    /** {@inheritDoc} */
    @Override
    public void paint(Graphics2D graphics, int width, int height, long elapsedMillis) {
        if (width <= 0 || height <= 0) {
            return;
        }
        ensureFrame(width, height);
        final double seconds = elapsedMillis / 1000.0;
        render(seconds);
        drawBats(seconds);
        drawWitch(seconds);

        final Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(frame, 0, 0,
                    frameWidth * divisor, frameHeight * divisor, null);
        } finally {
            g.dispose();
        }
    }

    /**
     * Reallocates the frame and re-paints the immutable scene only when the
     * surface dimensions actually change.
     */
    private void ensureFrame(int width, int height) {
        final int d = Math.max(DIVISOR, (width + MAX_FRAME_WIDTH - 1) / MAX_FRAME_WIDTH);
        final int w = Math.max(1, (width + d - 1) / d);
        final int h = Math.max(1, (height + d - 1) / d);
        if (frame != null && w == frameWidth && h == frameHeight && d == divisor) {
            return;
        }
        divisor = d;
        frameWidth = w;
        frameHeight = h;
        frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        pixels = ((DataBufferInt) frame.getRaster().getDataBuffer()).getData();
        buildScene(w, h);
    }

    /**
     * Renders the effect into the frame buffer.
     *
     * <p>Each pixel starts from the static scene, is brightened by the
     * flickering warm lights, then gets clouds and ground fog blended over it:
     * bilinear samples of small tiling textures scrolled at different speeds,
     * folded through density curves and tinted by the local moonlight. Rows
     * run in parallel.</p>
     */
    private void render(double t) {
        final int w = frameWidth;
        final int h = frameHeight;

        // scroll offsets, wrapped to the texture size
        final double cu1 = (t * 2.4) % TEXTURE_SIZE;
        final double cv1 = (t * 0.30) % TEXTURE_SIZE;
        final double cu2 = (t * 3.9) % TEXTURE_SIZE;
        final double cv2 = (t * 0.55) % TEXTURE_SIZE;
        final double fu1 = (t * 4.5) % TEXTURE_SIZE;
        final double fu2 = TEXTURE_SIZE - (t * 2.7) % TEXTURE_SIZE;
        final double fv = TEXTURE_SIZE + 6.0 * Math.sin(t * 0.13);

        final int windows = flicker(t, 0.0, 0.25);
        final int lanternA = flicker(t, 1.7, 1.0);
        final int lanternB = flicker(t, 4.1, 1.0);
        // texture scale per frame pixel, held fixed on narrow frames
        final double sxc = 160.0 / Math.max(w, 160);
        final double sxf = 220.0 / Math.max(w, 160);

        final int[] px = pixels;
        final int[] b = base;
        final int[] inf = info;
        final int[] g = glow;
        final int[] band = fogBand;
        final int cRows = cloudRows;
        IntStream.range(0, h).parallel().forEach(y -> {
            final int o = y * w;
            final boolean clouds = y < cRows;
            final int fogWt = band[y];

            final int row1 = (int) ((y * 1.6 * sxc + cv1) * TEXTURE_SIZE);
            final int row2 = (int) ((y * 3.4 * sxc + cv2 + 97) * TEXTURE_SIZE);
            final int row3 = (int) ((y * 2.4 * sxf + fv) * TEXTURE_SIZE);
            final int row4 = (int) ((y * 3.6 * sxf + fv + 41) * TEXTURE_SIZE);

            for (int x = 0; x < w; x++) {
                final int i = o + x;
                int c = b[i];
                final int lit = g[i];
                if (lit != 0) {
                    final int amount = ((lit >> 16) & 0xFF) * windows
                            + ((lit >> 8) & 0xFF) * lanternA
                            + (lit & 0xFF) * lanternB >> 8;
                    if (amount > 0) {
                        c = warm(c, amount);
                    }
                }
                final int inf0 = inf[i];
                final int sky = inf0 >> 8 & 0xFF;

                if (clouds && sky != 0) {
                    // 3:1 blend of two cloud octaves
                    final int raw = (sample(CLOUD_TEXTURE,
                            (int) ((x * sxc + cu1) * TEXTURE_SIZE), row1) * 3
                            + sample(CLOUD_TEXTURE,
                                    (int) ((x * 2.1 * sxc + cu2) * TEXTURE_SIZE), row2)) >> 2;
                    final int cover = CLOUD_CURVE[raw] * sky >> 8;
                    if (cover >= MIN_BLEND) {
                        c = mix(c, CLOUD_COLOURS[inf0 & 0xFF], cover);
                    }
                }
                final int fogCancel = inf0 >>> 16 & 0xFF;

                if (fogWt != 0 && fogCancel != 0) {
                    final int n = (sample(MIST_TEXTURE,
                            (int) ((x * sxf + fu1) * TEXTURE_SIZE), row3)
                            + sample(MIST_TEXTURE,
                                    (int) ((x * 1.7 * sxf + fu2) * TEXTURE_SIZE), row4)) >> 1;
                    final int cover = FOG_CURVE[n] * fogWt * fogCancel >> 16;
                    if (cover >= MIN_BLEND) {
                        c = mix(c, FOG_COLOURS[inf0 & 0xFF], cover);
                    }
                }
                px[i] = c;
            }
        });
    }

    /** Candle flicker: a fast wobble with the occasional tall, slow gust. */
    private static int flicker(double t, double seed, double gain) {
        final double calm = 0.17 * Math.sin(t * 6.3 + seed)
                + 0.11 * Math.sin(t * 15.7 + seed * 2.3)
                + 0.08 * Math.sin(t * 2.9 + seed * 0.7);
        final double gust = 0.45 * Math.pow(Math.max(0, Math.sin(t * 0.37 + seed * 1.9)), 6);
        return (int) Math.clamp((0.8 + (calm - gust) * gain) * 256.0, 0.0, 300.0);
    }

    // --- flyers -----------------------------------------------------------

    private void drawBats(double t) {
        final int w = frameWidth;
        final int h = frameHeight;
        for (int i = 0; i < BAT_COUNT; i++) {
            final double d = 0.70 + i * 0.11;
            final double x = moonX + w * 0.42 * Math.sin(t * 0.045 * d + i * 2.1)
                    + w * 0.06 * Math.sin(t * 0.31 * d + i);
            final double y = h * (0.24 + 0.13 * Math.sin(t * 0.061 * d + i * 1.3))
                    + h * 0.02 * Math.sin(t * 2.3 + i * 0.8);
            final int step = (int) Math.floor(t * (7.5 + i * 0.6) + i * 1.7);
            final int phase = Math.floorMod(step, BAT_FRAMES * 2 - 2);
            final int frame = phase < BAT_FRAMES ? phase : BAT_FRAMES * 2 - 2 - phase;
            final int size = i % 3 == 0 ? 1 : 0; // every third bat flies larger
            bats[size][frame].draw(pixels, w, h, (int) x, (int) y);
        }
    }

    private void drawWitch(double t) {
        final double cycle = t % WITCH_PERIOD;
        if (cycle > WITCH_FLIGHT || witch == null) {
            return;
        }
        final double p = cycle / WITCH_FLIGHT;
        final int w = frameWidth;
        final int h = frameHeight;
        final int margin = witch.width * 2;
        final double x = w + witch.width - p * (w + margin);
        // a shallow arc crossing the moon, like a figure against a coin
        final double y = moonY + moonRadius * 3.6 * sq((x - moonX) / w)
                + h * 0.01 * Math.sin(cycle * 1.9);
        witch.draw(pixels, w, h, (int) x, (int) y);
    }

    // --- one-off scene generation ------------------------------------------

    private void buildScene(int w, int h) {
        moonRadius = Math.max(4.0, Math.min(h * 0.105, w * 0.07));
        moonX = w * 0.73;
        moonY = h * 0.25;
        cloudRows = (int) Math.ceil(h * 0.68);

        // Vertical fog weight over the lower half: thin over the moor, thick
        // in the hollow at 70% height, rising again toward the ground.
        fogBand = new int[h];
        for (int y = h / 2; y < h; y++) {
            final double vp = (y + 0.5) / h;
            final double veil = 0.25 * smoothstep(0.50, 0.62, vp)
                    + 0.60 * Math.exp(-sq((vp - 0.70) / 0.06))
                    + 0.45 * smoothstep(0.80, 1.00, vp);
            fogBand[y] = (int) (256 * Math.clamp(veil, 0.0, 1.0));
        }
        final BufferedImage skyImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final BufferedImage infoImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final BufferedImage glowImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        base = ((DataBufferInt) skyImage.getRaster().getDataBuffer()).getData();
        info = ((DataBufferInt) infoImage.getRaster().getDataBuffer()).getData();
        glow = ((DataBufferInt) glowImage.getRaster().getDataBuffer()).getData();

        paintSky(w, h);

        final Scene s = new Scene(skyImage, infoImage, glowImage);
        try {
            paintFarHills(s, w, h);
            paintManorHill(s, w, h);
            paintGraveyard(s, w, h);
        } finally {
            s.dispose();
        }

        int batSize = Math.max(5, (int) Math.round(h * 0.03));
        bats = new Sprite[][]{
                batFrames(Math.max(4, (int) Math.round(batSize * 0.7))),
                batFrames(batSize),
        };
        witch = witchSprite(Math.max(12, (int) Math.round(h * 0.16)));
    }

    /** Deep violet sky brightening toward the horizon, a full moon, and stars. */
    private void paintSky(int w, int h) {
        final int[] grain = MIST_TEXTURE;
        for (int y = 0; y < h; y++) {
            final double v = (y + 0.5) / h;
            int c = lerp(0x0A0618, 0x26103A, smoothstep(0.0, 0.45, v));
            c = lerp(c, 0x5A2230, smoothstep(0.38, 0.66, v));
            for (int x = 0; x < w; x++) {
                final double dx = x + 0.5 - moonX;
                final double dy = y + 0.5 - moonY;
                final double dist = Math.sqrt(dx * dx + dy * dy);

                int pix = c;

                // moon halo: a tight bright ring and a wide faint one
                final double ll = Math.max(0.0, dist - moonRadius);
                final double glow = 0.42 * Math.exp(-ll / (moonRadius * 0.45))
                        + 0.16 * Math.exp(-ll / (moonRadius * 2.2));
                pix = add(pix, (int) (glow * 255), (int) (glow * 200), (int) (glow * 150));

                // the disc itself: a faint crater texture, darkened toward the limb
                final double disc = Math.clamp(moonRadius - dist + 0.5, 0.0, 1.0);
                if (disc > 0.0) {
                    final double rr = Math.min(1.0, dist / moonRadius);
                    final double limb = 0.72 + 0.28 * Math.sqrt(1.0 - rr * rr);
                    final double shade = limb * (0.78
                            + 0.50 * (grain[((int) (y * 2.2) & TEXTURE_MASK) << TEXTURE_BITS
                                            | ((int) (x * 2.2) & TEXTURE_MASK)] / 255.0 - 0.5));
                    final int disk = rgb((int) (240 * shade), (int) (228 * shade), (int) (192 * shade));
                    pix = mix(pix, disk, (int) (disc * 256));
                }

                base[y * w + x] = pix;
                final int moon = (int) (255 * Math.exp(-ll / (moonRadius * 1.3)));
                info[y * w + x] = 0xFFFF00 | moon;
            }
        }

        // Stars, denser toward the top and kept clear of the moon
        final Random rng = new Random(0x311031L);
        final int stars = w * h / 340;
        for (int i = 0; i < stars; i++) {
            final int sx = rng.nextInt(w);
            final int sy = (int) (h * 0.55 * rng.nextDouble() * rng.nextDouble());
            final double ddx = sx - moonX;
            final double ddy = sy - moonY;
            if (ddx * ddx + ddy * ddy < sq(moonRadius * 2.6)) {
                continue;
            }
            final int b = 70 + rng.nextInt(150);
            final int hue = rng.nextInt(3);
            final int idx = sy * w + sx;
            base[idx] = add(base[idx], b - (hue == 2 ? 30 : 0), b - (hue == 1 ? 25 : 0) - 10,
                    b - (hue == 1 ? 50 : 0));
        }
    }

    /** The ridge behind the manor, in haze blue-violet. */
    private static void paintFarHills(Scene s, int w, int h) {
        Path2D.Double ridge = new Path2D.Double();
        ridge.moveTo(0, h);
        for (int x = 0; x <= w + 2; x += 2) {
            final double u = (double) x / w;
            ridge.lineTo(x, h * (0.615 + 0.030 * Math.sin(u * 7.0 + 1.0)
                    + 0.018 * Math.sin(u * 17.0 + 0.4) + 0.008 * Math.sin(u * 43.0)));
        }
        ridge.lineTo(w + 2, h);
        ridge.closePath();
        // far terrain: the fog pass reaches it fully
        s.solid(ridge, FAR_HILLS, 0xFF);
    }

    /** The knoll under the manor, and the house itself with its lit windows. */
    private static void paintManorHill(Scene s, int w, int h) {
        final double cx = w * 0.24;
        Path2D.Double hill = new Path2D.Double();
        hill.moveTo(0, h);
        for (int x = 0; x <= w + 2; x += 2) {
            final double u = (double) x / w;
            hill.lineTo(x, h * (0.745 - 0.115 * Math.exp(-sq((u - 0.24) / 0.150))
                    + 0.010 * Math.sin(u * 23.0 + 1.0) + 0.012 * Math.sin(u * 9.0 + 2.0)));
        }
        hill.lineTo(w + 2, h);
        hill.closePath();
        // the knoll is nearer than the far ridge: it takes less fog
        s.solid(hill, MANOR_HILL, 0xAF);

        // manor silhouette: main block with a gabled roof, a tower with a
        // spire, a side wing and a chimney, all anchored on the knoll's crest
        final double u = h * 0.0125;
        final double base = h * 0.636;
        Path2D.Double manor = new Path2D.Double();
        manor.append(new Rectangle2D.Double(cx - 12 * u, base - 12 * u, 24 * u, 13 * u), false);
        manor.append(poly(cx - 13 * u, base - 12 * u, cx, base - 21 * u, cx + 13 * u, base - 12 * u), false);
        manor.append(new Rectangle2D.Double(cx - 17 * u, base - 22 * u, 6.5 * u, 23 * u), false);
        manor.append(poly(cx - 18.2 * u, base - 22 * u, cx - 13.75 * u, base - 34 * u,
                cx - 9.3 * u, base - 22 * u), false);
        manor.append(new Rectangle2D.Double(cx + 11 * u, base - 8 * u, 11 * u, 9 * u), false);
        manor.append(poly(cx + 10 * u, base - 8 * u, cx + 16.5 * u, base - 14 * u,
                cx + 23 * u, base - 8 * u), false);
        manor.append(poly(cx + 18 * u, base - 10 * u, cx + 18.6 * u, base - 16 * u,
                cx + 20.4 * u, base - 15.6 * u, cx + 20 * u, base - 9 * u), false);
        s.solid(manor, MANOR_HILL, 0xAF);

        // lit windows, flickering together as one light group
        double[][] windows = {
                {-8.5, -10.0}, {5.5, -10.0}, {-1.2, -16.5}, {-15.2, -19.0},
                {-15.2, -12.0}, {14.0, -5.5}, {-8.5, -4.5},
        };
        for (double[] wpos : windows) {
            Rectangle2D.Double win = new Rectangle2D.Double(
                    cx + wpos[0] * u, base + wpos[1] * u, Math.max(1, 2.4 * u), Math.max(1, 3.2 * u));
            s.emit(win, UNLIT_WINDOW, WINDOWS, 200);
        }
        // a soft glow around the tower windows
        s.halo(cx - 13.6 * u, base - 17 * u, 9 * u, WINDOWS, 34);

        // two bare trees on the knoll
        s.solid(tree(new Random(7), w * 0.43, h * 0.666, h * 0.080, Math.max(1, h * 0.0075), 5),
                MANOR_HILL, 0xAF);
        s.solid(tree(new Random(11), w * 0.06, h * 0.690, h * 0.060, Math.max(1, h * 0.0060), 5),
                MANOR_HILL, 0xAF);
    }

    /** Earth, graves, the fence, a tall dead tree, and the pumpkins. */
    private static void paintGraveyard(Scene s, int w, int h) {
        // ground levels come from the same function the placements below
        // use, so nothing gets planted floating above the grass
        final Path2D.Double ground = new Path2D.Double();
        ground.moveTo(0, h);
        for (int x = 0; x <= w + 2; x += 2) {
            ground.lineTo(x, groundY(x, w, h));
        }
        ground.lineTo(w + 2, h);
        ground.closePath();
        // the near ground takes only a little fog
        s.solid(ground, FOREGROUND, 0x46);

        Random rng = new Random(0x6EAD57L);

        // tombstones: rounded slabs, crosses and rounded blocks, sunk slightly
        // so their lean never lifts them off the ground
        double[] graveX = {0.07, 0.135, 0.31, 0.385, 0.52, 0.585, 0.655};
        for (int i = 0; i < graveX.length; i++) {
            double cx = w * graveX[i];
            final double sink = h * 0.008;
            final double baseY = groundY(cx, w, h) + sink;
            final double gh = h * (0.045 + rng.nextDouble() * 0.040);
            final double gw = gh * (0.50 + rng.nextDouble() * 0.20);
            final Shape stone = switch (i % 3) {
                case 0 -> {
                    Path2D.Double slab = new Path2D.Double();
                    slab.append(new Rectangle2D.Double(cx - gw / 2, baseY - gh + gw / 2, gw, gh - gw / 2), false);
                    slab.append(new Ellipse2D.Double(cx - gw / 2, baseY - gh, gw, gw), false);
                    yield slab;
                }
                case 1 -> {
                    // cross: vertical stem and horizontal bar
                    double bar = gw * 0.30;
                    Path2D.Double cross = new Path2D.Double();
                    cross.append(new Rectangle2D.Double(cx - bar / 2, baseY - gh * 1.15, bar, gh * 1.15), false);
                    cross.append(new Rectangle2D.Double(cx - gw * 0.55, baseY - gh * 0.85, gw * 1.1, bar), false);
                    yield cross;
                }
                default -> new RoundRectangle2D.Double(cx - gw / 2, baseY - gh, gw, gh, gw * 0.5, gw * 0.5);
            };
            // tilt each one a little for that abandoned-plot feeling
            AffineTransform lean = AffineTransform.getRotateInstance(
                    (rng.nextDouble() - 0.5) * 0.35, cx, baseY);
            // gravestones catch a whisper of fog, nothing more
            s.solid(lean.createTransformedShape(stone), STONE, 0x5A);
        }

        // a short stretch of iron fence
        Path2D.Double fence = new Path2D.Double();
        double bar = Math.max(1, h * 0.004);
        double fh = h * 0.070;
        for (double x = w * 0.17; x < w * 0.29; x += Math.max(3, h * 0.016)) {
            double top = groundY(x, w, h) + 1;
            fence.append(new Rectangle2D.Double(x - bar / 2, top - fh, bar, fh), false);
            fence.append(poly(x - bar * 1.5, top - fh, x, top - fh - bar * 4,
                    x + bar * 1.5, top - fh), false); // pike tip
        }
        // two horizontal rails, following the same grade as the posts
        double rx0 = w * 0.165, rx1 = w * 0.290;
        for (double rail : new double[]{0.82, 0.25}) {
            Path2D.Double rrail = new Path2D.Double();
            rrail.moveTo(rx0, groundY(rx0, w, h) - fh * rail);
            rrail.lineTo(rx1, groundY(rx1, w, h) - fh * rail);
            fence.append(new BasicStroke((float) bar).createStrokedShape(rrail), false);
        }
        s.solid(fence, SILHOUETTE, 0x5A);

        // a large dead tree in the foreground
        s.solid(tree(new Random(0x5CA2EL), w * 0.90,
                groundY(w * 0.90, w, h) + h * 0.010, h * 0.200, Math.max(2, h * 0.026), 7),
                SILHOUETTE, 0x5A);

        // the jack-o'-lanterns, split between two independently flickering
        // light groups
        pumpkin(s, w * 0.455, w, h, h * 0.050, LANTERN_A);
        pumpkin(s, w * 0.720, w, h, h * 0.040, LANTERN_B);
        pumpkin(s, w * 0.755, w, h, h * 0.027, LANTERN_A);
        pumpkin(s, w * 0.215, w, h, h * 0.030, LANTERN_B);
    }

    /** Height of the graveyard ground at {@code x}. */
    private static double groundY(double x, int w, int h) {
        final double u = x / (double) w;
        return h * (0.885 + 0.022 * Math.sin(u * 5.0 + 2.0) + 0.008 * Math.sin(u * 19.0));
    }

    private static void pumpkin(Scene s, double cx, int w, int h, double r, int light) {
        double cy = groundY(cx, w, h) - r * 0.7;
        // the glow the pumpkin leaks onto its surroundings
        s.halo(cx, cy, r * 4.2, light, 120);

        Path2D.Double body = new Path2D.Double();
        body.append(new Ellipse2D.Double(cx - r * 1.25, cy - r * 0.85, r * 1.5, r * 1.7), false);
        body.append(new Ellipse2D.Double(cx - r * 0.25, cy - r * 0.85, r * 1.5, r * 1.7), false); // lobes
        body.append(new Ellipse2D.Double(cx - r * 0.75, cy - r * 0.9, r * 1.5, r * 1.8), false);
        // the body blocks the halo painted behind it
        s.paint(body, PUMPKIN);
        // stem
        s.paint(poly(cx - r * 0.12, cy - r * 0.82, cx - r * 0.02, cy - r * 1.25,
                cx + r * 0.22, cy - r * 1.30, cx + r * 0.14, cy - r * 0.80), 0x1C2408);

        // face: eyes, nose and grin carry the lantern's light
        Path2D.Double face = new Path2D.Double();
        // eyes
        face.append(poly(cx - r * 0.62, cy - r * 0.05, cx - r * 0.38, cy - r * 0.50, cx - r * 0.14, cy - r * 0.05), false);
        face.append(poly(cx + r * 0.14, cy - r * 0.05, cx + r * 0.38, cy - r * 0.50, cx + r * 0.62, cy - r * 0.05), false);
        // nose
        face.append(poly(cx - r * 0.10, cy + r * 0.18, cx, cy + r * 0.02, cx + r * 0.10, cy + r * 0.18), false);
        // grin: a toothed arc
        Path2D.Double mouth = new Path2D.Double();
        final int teeth = 5;
        for (int i = 0; i <= teeth * 2; i++) {
            double ft = -0.75 + 1.5 * i / (teeth * 2);
            double yy = cy + r * (i % 2 == 0 ? 0.30 : 0.44) + r * 0.18 * ft * ft;
            if (i == 0) {
                mouth.moveTo(cx + r * ft, yy);
            } else {
                mouth.lineTo(cx + r * ft, yy);
            }
        }
        for (int i = teeth * 2; i >= 0; i--) {
            double ft = -0.75 + 1.5 * i / (teeth * 2);
            mouth.lineTo(cx + r * ft, cy + r * (i % 2 == 1 ? 0.60 : 0.72) - r * 0.10 * ft * ft);
        }
        mouth.closePath();
        face.append(mouth, false);
        // full strength in the lantern's light group
        s.emit(face, UNLIT_FACE, light, 0xFF);
    }

    /** A bare tree: every limb stroked and collected into one path. */
    private static Shape tree(Random rng, double x, double y, double height, double thickness, int depth) {
        Path2D.Double out = new Path2D.Double();
        branch(out, rng, x, y, -Math.PI / 2 + (rng.nextDouble() - 0.5) * 0.15,
                height, thickness, depth);
        return out;
    }

    private static void branch(Path2D.Double out, Random rng, double x, double y, double angle,
                               double length, double thickness, int depth) {
        // one bend per limb: the first half follows the given angle, the
        // second half the bent one
        final double bend = angle + (rng.nextDouble() - 0.5) * 0.6;
        final double mx = x + Math.cos(angle) * length * 0.5;
        final double my = y + Math.sin(angle) * length * 0.5;
        final double nx = mx + Math.cos(bend) * length * 0.5;
        final double ny = my + Math.sin(bend) * length * 0.5;

        Path2D.Double limb = new Path2D.Double();
        limb.moveTo(x, y);
        limb.lineTo(mx, my);
        limb.lineTo(nx, ny);
        out.append(new BasicStroke((float) Math.max(0.8, thickness),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(limb), false);

        if (depth <= 0 || length < 2) {
            return;
        }
        // two forks near the trunk, two or three further out; each
        // generation is shorter and thinner
        final int forks = depth > 4 ? 2 : 2 + rng.nextInt(2);
        for (int i = 0; i < forks; i++) {
            final double spread = (i - (forks - 1) / 2.0) * (0.75 + rng.nextDouble() * 0.35);
            branch(out, rng, nx, ny, bend + spread + (rng.nextDouble() - 0.5) * 0.3,
                    length * (0.62 + rng.nextDouble() * 0.18), thickness * 0.66, depth - 1);
        }
    }

    /**
     * Bat sprites in four wing positions, from raised to lowered; the flap
     * animation plays them back and forth.
     */
    private static Sprite[] batFrames(int s) {
        Sprite[] frames = new Sprite[BAT_FRAMES];
        for (int fr = 0; fr < BAT_FRAMES; fr++) {
            // 1 = wings raised, -1 = wings lowered
            final double lift = 1.0 - fr * (2.0 / (BAT_FRAMES - 1));
            Path2D.Double bat = new Path2D.Double();
            // outline: body and both wings
            bat.moveTo(0, -0.15 * s);
            bat.lineTo(0.35 * s, -0.25 * s - lift * 0.15 * s);
            bat.lineTo(1.00 * s, -0.10 * s - lift * 0.75 * s);
            bat.quadTo(0.80 * s, 0.05 * s - lift * 0.40 * s, 0.68 * s, 0.25 * s - lift * 0.30 * s);
            bat.quadTo(0.50 * s, 0.05 * s - lift * 0.20 * s, 0.35 * s, 0.25 * s - lift * 0.10 * s);
            bat.quadTo(0.20 * s, 0.10 * s, 0.10 * s, 0.30 * s);
            bat.lineTo(0, 0.35 * s);
            bat.lineTo(-0.10 * s, 0.30 * s);
            bat.quadTo(-0.20 * s, 0.10 * s, -0.35 * s, 0.25 * s - lift * 0.10 * s);
            bat.quadTo(-0.50 * s, 0.05 * s - lift * 0.20 * s, -0.68 * s, 0.25 * s - lift * 0.30 * s);
            bat.quadTo(-0.80 * s, 0.05 * s - lift * 0.40 * s, -1.00 * s, -0.10 * s - lift * 0.75 * s);
            bat.lineTo(-0.35 * s, -0.25 * s - lift * 0.15 * s);
            bat.closePath();
            // ears
            bat.append(poly(-0.14 * s, -0.12 * s, -0.12 * s, -0.42 * s, -0.02 * s, -0.20 * s), false);
            bat.append(poly(0.14 * s, -0.12 * s, 0.12 * s, -0.42 * s, 0.02 * s, -0.20 * s), false);
            frames[fr] = Sprite.of(bat, SILHOUETTE);
        }
        return frames;
    }

    /** The witch on her broom, as a silhouette sprite. */
    private static Sprite witchSprite(double s) {
        Path2D.Double witch = new Path2D.Double();
        // broom: handle and straw head
        Path2D.Double handle = new Path2D.Double();
        handle.moveTo(-0.50 * s, -0.04 * s);
        handle.lineTo(0.30 * s, 0.06 * s);
        witch.append(new BasicStroke((float) Math.max(1, s * 0.025),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(handle), false);
        witch.append(poly(0.26 * s, 0.03 * s, 0.50 * s, -0.04 * s, 0.56 * s, 0.08 * s,
                0.50 * s, 0.17 * s, 0.26 * s, 0.09 * s), false);
        // cloak and body
        witch.append(poly(-0.12 * s, 0.03 * s, -0.02 * s, -0.22 * s, 0.10 * s, -0.20 * s,
                0.34 * s, -0.10 * s, 0.24 * s, -0.04 * s, 0.38 * s, 0.00 * s,
                0.16 * s, 0.03 * s, 0.06 * s, 0.14 * s), false);
        // head, hat and hair
        witch.append(new Ellipse2D.Double(-0.10 * s, -0.33 * s, 0.12 * s, 0.12 * s), false);
        witch.append(poly(-0.17 * s, -0.27 * s, 0.09 * s, -0.31 * s, 0.05 * s, -0.33 * s,
                0.10 * s, -0.50 * s, 0.18 * s, -0.56 * s, 0.0 * s, -0.34 * s), false);
        witch.append(poly(-0.16 * s, -0.24 * s, -0.24 * s, -0.22 * s, -0.12 * s, -0.20 * s), false);
        return Sprite.of(witch, SILHOUETTE);
    }

    // --- antialiased scene painting ----------------------------------------

    /**
     * The scene painter: three layers of one picture, fed the same shapes so
     * the colour, its metadata and its lights never disagree by a pixel.
     */
    private static final class Scene {
        private final Graphics2D colour;
        private final Graphics2D info;
        private final Graphics2D glow;
        private final BufferedImage glowImage;

        Scene(BufferedImage colourImage, BufferedImage infoImage, BufferedImage glowImage) {
            colour = antialiased(colourImage);
            info = antialiased(infoImage);
            glow = antialiased(glowImage);
            this.glowImage = glowImage;
        }

        /** An opaque surface: its colour, its fog depth, and no warm light. */
        void solid(Shape shape, int rgb, int cancel) {
            colour.setColor(new Color(rgb));
            colour.fill(shape);
            info.setColor(new Color(cancel << 16));
            info.fill(shape);
            // clear the glow under the shape so lights behind it don't show through
            glow.setColor(Color.BLACK);
            glow.fill(shape);
        }

        /** Colour only, with the glow beneath cleared; the metadata is left as it was. */
        void paint(Shape shape, int rgb) {
            colour.setColor(new Color(rgb));
            colour.fill(shape);
            glow.setColor(Color.BLACK); // see solid
            glow.fill(shape);
        }

        /**
         * A surface that is itself a light: its unlit colour, plus the given
         * strength in one light group's glow channel.
         */
        void emit(Shape shape, int rgb, int layer, int grade) {
            colour.setColor(new Color(rgb));
            colour.fill(shape);
            glow.setColor(new Color(grade << (16 - layer * 8)));
            glow.fill(shape);
        }

        /** A radial flood in one layer's channel, centred on (x, y). */
        void halo(double x, double y, double radius, int layer, int strength) {
            if (radius < 1) {
                return;
            }
            final int s = 16 - layer * 8;
            final BufferedImage flood = new BufferedImage(glowImage.getWidth(), glowImage.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = antialiased(flood);
            try {
                g.setPaint(new RadialGradientPaint((float) x, (float) y, (float) radius,
                        new float[]{0f, 0.35f, 1f},
                        new Color[]{new Color(strength << s), new Color((strength * 2 / 5) << s), new Color(0, true)}));
                g.fill(new Ellipse2D.Double(x - radius, y - radius, radius * 2, radius * 2));
            } finally {
                g.dispose();
            }
            // added onto the glow already there, leaving the other channels alone
            final int[] dst = ((DataBufferInt) glowImage.getRaster().getDataBuffer()).getData();
            final int[] src = ((DataBufferInt) flood.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < dst.length; i++) {
                final int f = src[i];
                if (f != 0) {
                    dst[i] = add(dst[i], f >> 16 & 0xFF, f >> 8 & 0xFF, f & 0xFF);
                }
            }
        }

        void dispose() {
            colour.dispose();
            info.dispose();
            glow.dispose();
        }

        private static Graphics2D antialiased(BufferedImage image) {
            final Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // keep fine strokes (branches, the fence) at their true width
            // instead of snapping them to whole pixels
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            return g;
        }
    }

    /**
     * A small antialiased shape baked to a coverage mask (0..256), blended
     * into the frame in a single colour.
     */
    private record Sprite(int width, int height, int[] coverage, int colour) {

        static Sprite of(Shape shape, int colour) {
            Rectangle2D b = shape.getBounds2D();
            int width = (int) Math.ceil(b.getWidth()) + 2;
            int height = (int) Math.ceil(b.getHeight()) + 2;
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g.translate(width / 2.0 - b.getCenterX(), height / 2.0 - b.getCenterY());
                g.setColor(Color.WHITE);
                g.fill(shape);
            } finally {
                g.dispose();
            }
            int[] argb = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            int[] coverage = new int[argb.length];
            for (int i = 0; i < argb.length; i++) {
                int a = argb[i] >>> 24;
                coverage[i] = a < 4 ? 0 : a + (a >> 7); // 0..256
            }
            return new Sprite(width, height, coverage, colour);
        }

        /** Blends the sprite into {@code target}, centred on {@code (cx, cy)}. */
        void draw(int[] target, int w, int h, int cx, int cy) {
            int x0 = cx - width / 2;
            int y0 = cy - height / 2;
            for (int sy = Math.max(0, -y0); sy < height && y0 + sy < h; sy++) {
                int row = (y0 + sy) * w;
                for (int sx = Math.max(0, -x0); sx < width && x0 + sx < w; sx++) {
                    int a = coverage[sy * width + sx];
                    if (a == 0) {
                        continue;
                    }
                    int i = row + x0 + sx;
                    target[i] = a >= 256 ? colour : mix(target[i], colour, a);
                }
            }
        }
    }

    // --- integer colour helpers ---------------------------------------------

    /** Bilinear sample of a tiling texture at 8.8 fixed-point coordinates. */
    private static int sample(int[] f, int u, int v) {
        final int i0 = u >> 8 & TEXTURE_MASK;
        final int i1 = i0 + 1 & TEXTURE_MASK;
        final int j0 = (v >> 8 & TEXTURE_MASK) << TEXTURE_BITS;
        final int j1 = j0 + TEXTURE_SIZE & (TEXTURE_MASK << TEXTURE_BITS);
        final int ax = u & TEXTURE_MASK;
        final int ay = v & TEXTURE_MASK;
        final int top = f[j0 | i0] * (256 - ax) + f[j0 | i1] * ax;
        final int bot = f[j1 | i0] * (256 - ax) + f[j1 | i1] * ax;
        return (top * (256 - ay) + bot * ay) >>> 16;
    }

    /** Adds warm orange light of the given strength. */
    private static int warm(int c, int s) {
        return add(c, s, s * 140 >> 8, s * 30 >> 8);
    }

    private static int add(int c, int r, int g, int b) {
        r = Math.clamp(((c >> 16) & 0xFF) + r, 0, 255);
        g = Math.clamp(((c >> 8) & 0xFF) + g, 0, 255);
        b = Math.clamp((c & 0xFF) + b, 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /** Fast 8-bit-fraction interpolation between two packed RGB colours. */
    private static int mix(int c1, int c2, int t) {
        final int ft = 256 - t;
        final int rb = ((c1 & 0xFF00FF) * ft + (c2 & 0xFF00FF) * t) >>> 8 & 0xFF00FF;
        final int g = ((c1 & 0x00FF00) * ft + (c2 & 0x00FF00) * t) >>> 8 & 0x00FF00;
        return rb | g;
    }

    private static int lerp(int c1, int c2, double t) {
        return mix(c1, c2, (int) (t * 256));
    }

    private static int rgb(int r, int g, int b) {
        return (Math.clamp(r, 0, 255) << 16) | (Math.clamp(g, 0, 255) << 8) | Math.clamp(b, 0, 255);
    }

    /** A closed polygon through {@code (x, y)} pairs. */
    private static Path2D.Double poly(double... xy) {
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            p.lineTo(xy[i], xy[i + 1]);
        }
        p.closePath();
        return p;
    }

    private static double sq(double v) {
        return v * v;
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        final double t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /** A 256-entry cubic-smoothstep ramp from 0 to {@code peak}. */
    private static int[] curve(double edge0, double edge1, int peak) {
        int[] c = new int[256];
        for (int i = 0; i < c.length; i++) {
            c[i] = (int) (peak * smoothstep(edge0, edge1, i / 255.0));
        }
        return c;
    }

    /** A 256-entry RGB ramp blending {@code dark} into {@code light}. */
    private static int[] ramp(int dark, int light) {
        int[] c = new int[256];
        for (int i = 0; i < c.length; i++) {
            c[i] = mix(dark, light, i);
        }
        return c;
    }

    // --- procedural fields ---------------------------------------------------

    /** A row-major TEXTURE_SIZE square of tiling value noise in {@code [0, 255]}. */
    private static int[] createNoise(int seed) {
        int[] f = new int[TEXTURE_SIZE * TEXTURE_SIZE];
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                f[y << TEXTURE_BITS | x] = (int) (fbm(x, y, seed) * 255);
            }
        }
        return f;
    }

    /** Five-octave tiling value noise in {@code [0, 1]}. */
    private static double fbm(double x, double y, int seed) {
        double a = 0.5;
        double sum = 0;
        double norm = 0;
        for (int o = 0; o < 5; o++) {
            int period = 4 << o;
            double scale = period / (double) TEXTURE_SIZE;
            sum += noise(x * scale, y * scale, period, seed + o * 101) * a;
            norm += a;
            a *= 0.5;
        }
        return sum / norm;
    }

    /** Bilinear interpolation between seeded lattice corners. */
    private static double noise(double x, double y, int period, int seed) {
        final double x0 = Math.floor(x);
        final double y0 = Math.floor(y);
        final int ix = Math.floorMod((int) x0, period);
        final int iy = Math.floorMod((int) y0, period);
        final int ix1 = ix + 1 == period ? 0 : ix + 1;
        final int iy1 = iy + 1 == period ? 0 : iy + 1;
        double fx = x - x0;
        double fy = y - y0;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        final double top = lattice(ix, iy, seed) + (lattice(ix1, iy, seed) - lattice(ix, iy, seed)) * fx;
        final double bottom = lattice(ix, iy1, seed) + (lattice(ix1, iy1, seed) - lattice(ix, iy1, seed)) * fx;
        return top + (bottom - top) * fy;
    }

    private static double lattice(int x, int y, int seed) {
        int h = x * 374761393 + y * 668265263 + seed * Integer.MAX_VALUE;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }
}
