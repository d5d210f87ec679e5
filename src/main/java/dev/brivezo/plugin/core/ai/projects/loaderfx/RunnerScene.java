package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An endless pixel-art runner: a hopper runs over a scrolling neon ground under a setting sun and
 * jumps over the bugs that crawl towards it.
 *
 * <p>The hero hops on its own whenever a bug comes close; ticks spent standing in a bug are counted
 * in {@link #hits()} and hops in {@link #hops()}.
 */
public final class RunnerScene extends StripScene {

    @java.io.Serial
    private static final long serialVersionUID = 1L;

    private static final int HORIZON = 24;
    private static final int GROUND = 33;
    private static final int PIXEL = 2;

    private static final int STARS = 24;
    private static final double RUNNER_X = 46;
    /** The hopper: a dome on braced legs, with one stalk pushing up from between them. */
    private static final String[] RUN_A = {
            "....a..", "....#..", ".#####.", ".##ooo.", ".#####.", "..###..", ".#...#.", "#.....#"};
    private static final String[] RUN_B = {
            "....a..", "....#..", ".#####.", ".##ooo.", ".#####.", "..###..", "..#.#..", "..#.#.."};
    private static final String[] JUMP = {
            "....a..", "....#..", ".#####.", ".##ooo.", ".#####.", "..###..", ".##.##.", "......."};
    private static final int RUNNER_W = 7 * PIXEL;

    private static final int BUG_W = 5 * PIXEL;
    private static final int BUG_H = 4 * PIXEL;

    private static final double SPEED = 90;
    private static final double JUMP_HEIGHT = 15;
    private static final double AIRTIME = 0.45;
    /** Reaches {@link #JUMP_HEIGHT} halfway through {@link #AIRTIME}: {@code 2h / (t / 2)^2}. */
    private static final double GRAVITY = 8 * JUMP_HEIGHT / (AIRTIME * AIRTIME);
    private static final double LIFT = GRAVITY * AIRTIME / 2;
    /** Seconds per stride. */
    private static final double STRIDE = 0.09;
    private static final double BUG_GAP_MIN = 75;
    private static final double BUG_GAP_SPREAD = 150;
    private static final int TRAIL = 6;
    private static final double TRAIL_EVERY = 0.03;

    /** A bug with two feelers, two eyes and legs that alternate between the frames. */
    private static final String[] BUG_A = {
            "a...a", ".###.", "#o#o#", "#####", "#.#.#"};
    private static final String[] BUG_B = {
            "a...a", ".###.", "#o#o#", "#####", ".#.#."};

    private final Random random;
    // The sky is fixed across the screen, so its stars must be too: drawn from a per-tick RNG they
    // would shimmer or vanish depending on how fast the panel is redrawing.
    private final double[] starX = new double[STARS];
    private final double[] starY = new double[STARS];
    private final double[] starPhase = new double[STARS];

    private final List<Bug> bugs = new ArrayList<>();
    private final List<Spark> sparks = new ArrayList<>();
    private final double[] trail = new double[TRAIL];
    private double time;
    private double scroll;
    private double nextBugAt = 132;
    private double trailClock;
    private double height;
    private double rise;
    private boolean airborne;
    private double airtime;
    private boolean flipping;
    private int stride;
    /** Ticks the hero has spent standing in a bug, one per bug. */
    private int hits;
    /** How often the hero has left the ground. */
    private int hops;

    public RunnerScene() {
        this(new Random().nextLong());
    }

    /** Seeded, so the same seed gives the same run; the sky is the same for every seed. */
    RunnerScene(final long seed) {
        random = new Random(seed);
        final Random sky = new Random(7);
        for (int i = 0; i < STARS; i++) {
            starX[i] = sky.nextDouble() * WIDTH * 2;
            starY[i] = 1 + sky.nextDouble() * (HORIZON - 9);
            starPhase[i] = sky.nextDouble() * Math.PI * 2;
        }
    }

    @Override
    void step(final double seconds) {
        time += seconds;
        scroll += SPEED * seconds;

        for (final var iterator = bugs.iterator(); iterator.hasNext(); ) {
            final Bug bug = iterator.next();
            bug.x -= SPEED * seconds;
            if (bug.x < -BUG_W * 2) {
                iterator.remove();
            }
        }
        if (scroll >= nextBugAt) {
            bugs.add(new Bug(WIDTH + BUG_W, random.nextDouble() * 2));
            nextBugAt = scroll + BUG_GAP_MIN + random.nextDouble() * BUG_GAP_SPREAD;
        }

        if (!airborne) {
            // Hop once a bug is within half a jump's distance ahead, so the top of the jump is over it.
            final double middle = RUNNER_X + RUNNER_W / 2.0;
            for (final Bug bug : bugs) {
                final double gap = bug.x + BUG_W / 2.0 - middle;
                if (gap > 0 && gap <= SPEED * AIRTIME / 2) {
                    jump();
                    break;
                }
            }
            final int step = (int) (time / STRIDE);
            if (step != stride && random.nextInt(3) == 0) {
                sparks.add(new Spark(RUNNER_X + 3, GROUND - 1, -36 - random.nextDouble() * 20,
                        -10 - random.nextDouble() * 25, 0.35, true));
            }
            stride = step;
        } else {
            airtime += seconds;
            height += rise * seconds;
            rise -= GRAVITY * seconds;
            if (height <= 0) {
                height = 0;
                rise = 0;
                airborne = false;
                flipping = false;
                dust(7, 30);
            }
        }

        // Caught while the sprite is actually standing in the bug.
        if (height < BUG_H) {
            for (final Bug bug : bugs) {
                if (bug.x + 1 < RUNNER_X + RUNNER_W - PIXEL && bug.x + BUG_W - 1 > RUNNER_X + PIXEL) {
                    hits++;
                }
            }
        }

        for (final var iterator = sparks.iterator(); iterator.hasNext(); ) {
            final Spark spark = iterator.next();
            spark.life -= seconds;
            if (spark.life <= 0) {
                iterator.remove();
                continue;
            }
            spark.x += spark.dx * seconds;
            spark.y += spark.dy * seconds;
            spark.dy += 140 * seconds; // Dust and sparks fall back and bounce off the ground.
            if (spark.y > GROUND) {
                spark.y = GROUND;
                spark.dy = -spark.dy * 0.3;
            }
        }

        trailClock += seconds;
        if (trailClock >= TRAIL_EVERY) {
            trailClock %= TRAIL_EVERY;
            System.arraycopy(trail, 0, trail, 1, TRAIL - 1);
            trail[0] = height;
        }
    }

    private void jump() {
        airborne = true;
        airtime = 0;
        rise = LIFT;
        flipping = random.nextInt(3) == 0;
        hops++;
        dust(4, 20);
    }

    private void dust(final int count, final double spread) {
        for (int i = 0; i < count; i++) {
            sparks.add(new Spark(RUNNER_X + RUNNER_W / 2.0 + (random.nextDouble() - 0.5) * RUNNER_W,
                    GROUND - 1, -45 + (random.nextDouble() - 0.5) * spread * 2,
                    -15 - random.nextDouble() * spread, 0.3 + random.nextDouble() * 0.25, false));
        }
    }

    int hits() {
        return hits;
    }

    int hops() {
        return hops;
    }

    @Override
    void paintScene(final Graphics2D g) {
        final Color accent = accent();
        final Color neon = neon(accent);
        final Color ink = ink();
        final Color night = night();

        // Stars, scrolling slowly behind everything.
        for (int i = 0; i < STARS; i++) {
            final int x = Math.floorMod((long) (starX[i] - scroll * 0.05), WIDTH * 2);
            if (x >= WIDTH) {
                continue;
            }
            final double shine = 0.25 + 0.75 * Math.abs(Math.sin(time * 1.7 + starPhase[i]));
            g.setColor(alpha(ink, (int) (150 * shine)));
            g.fillRect(x, (int) starY[i], 1, 1);
        }

        // The sun half-sunk behind the horizon, banded. The bands are cut into the lower rows and
        // move as time passes.
        final double diskX = WIDTH * 0.7, diskY = HORIZON, radius = 11;
        g.setPaint(new RadialGradientPaint((float) diskX, (float) (diskY - 3), (float) (radius * 2.2),
                new float[]{0, 1}, new Color[]{alpha(neon, 70), alpha(neon, 0)}));
        g.fillRect((int) (diskX - radius * 2.5), 0, (int) (radius * 5), HORIZON);

        final Color core = mix(neon, Color.WHITE, 0.45);
        for (int y = (int) (HORIZON - radius); y < HORIZON; y++) {
            final double depth = HORIZON - y - 0.5; // Height of the row above the horizon.
            if (depth < radius * 0.7) {
                final double phase = (depth + time * 3) % 3.5;
                final double wave = 2.4 * (1 - depth / (radius * 0.7));
                if (phase < wave) {
                    continue;
                }
            }
            final double half = Math.sqrt(Math.max(0, radius * radius - depth * depth));
            g.setColor(alpha(mix(neon, core, depth / radius), 210));
            g.fillRect((int) Math.round(diskX - half), y, (int) Math.round(half * 2), 1);
        }

        // Hills along the horizon: a sum of sines, scrolling at a quarter of the ground's speed.
        final var hills = new Polygon();
        hills.addPoint(0, HORIZON);
        for (int x = 0; x <= WIDTH; x += 2) {
            final double world = x + scroll * 0.25;
            final double rise = 2.5 + 2.0 * Math.sin(world * 0.045) + 1.5 * Math.sin(world * 0.11 + 1.3)
                    + Math.sin(world * 0.23 + 0.5);
            hills.addPoint(x, (int) Math.round(HORIZON - Math.max(0.5, rise) * 1.2));
        }
        hills.addPoint(WIDTH, HORIZON);
        g.setColor(mix(night, accent, 0.18));
        g.fillPolygon(hills);
        g.setStroke(new BasicStroke(1));
        g.setColor(alpha(accent, 150));
        g.drawPolyline(hills.xpoints, hills.ypoints, hills.npoints);

        // Perspective grid: lines converging towards a vanishing point on the horizon.
        final double vanishX = WIDTH / 2.0, vanishY = HORIZON;
        g.setPaint(new LinearGradientPaint(0, (float) vanishY, 0, GROUND + 3,
                new float[]{0, 1}, new Color[]{alpha(accent, 25), alpha(accent, 150)}));
        final double spacing = 18;
        final double offset = scroll % spacing;
        for (double bottom = -offset - WIDTH * 2; bottom < WIDTH * 3; bottom += spacing) {
            final double top = vanishX + (bottom - vanishX) * 0.2;
            g.drawLine((int) Math.round(top), HORIZON, (int) Math.round(bottom), GROUND + 3);
        }
        for (final double fraction : new double[]{0.12, 0.32, 0.6, 0.95}) {
            final int y = (int) Math.round(HORIZON + (GROUND + 3 - HORIZON) * fraction);
            g.drawLine(0, y, WIDTH, y);
        }
        g.setColor(alpha(neon, 230));
        g.drawLine(0, HORIZON, WIDTH, HORIZON);

        for (final Bug bug : bugs) {
            final boolean legsIn = ((int) (time * 10 + bug.phase)) % 2 == 0;
            sprite(g, legsIn ? BUG_A : BUG_B, bug.x, GROUND - BUG_A.length * PIXEL, neon, ink, ink, 255);
        }
        for (final Spark spark : sparks) {
            final double alpha = Math.min(1, spark.life / 0.25);
            g.setColor(alpha(spark.hot ? neon : ink, (int) (200 * alpha)));
            final int size = spark.hot ? 1 : PIXEL;
            g.fillRect((int) spark.x, (int) spark.y - size, size, size);
        }

        // The shadow sits on the ground and shrinks and fades as the hero rises away from it.
        final double width = Math.max(4, RUNNER_W - height * 0.6);
        g.setColor(alpha(Color.BLACK, (int) (90 - height * 3)));
        g.fillOval((int) (RUNNER_X + (RUNNER_W - width) / 2), GROUND - 1, (int) width, 3);

        // Afterimages first, so the sprite that counts is drawn over the ghosts rather than by them.
        for (int i = TRAIL - 1; i >= 0; i--) {
            final double x = RUNNER_X - (i + 1) * SPEED * TRAIL_EVERY * 0.6;
            final int alpha = (int) (110 * (1 - (i + 1) / (TRAIL + 1.0)));
            sprite(g, airborne ? JUMP : RUN_B, x, GROUND - trail[i] - JUMP.length * PIXEL, accent, accent, accent,
                    alpha);
        }

        // Glow behind the body.
        final double cx = RUNNER_X + RUNNER_W / 2.0, cy = GROUND - height - JUMP.length * PIXEL / 2.0;
        g.setPaint(new RadialGradientPaint((float) cx, (float) cy, 15,
                new float[]{0, 1}, new Color[]{alpha(accent, 80), alpha(accent, 0)}));
        g.fillOval((int) (cx - 15), (int) (cy - 15), 30, 30);

        final String[] frame = airborne ? JUMP : stride % 2 == 0 ? RUN_A : RUN_B;
        final AffineTransform before = g.getTransform();
        if (flipping) {
            final double progress = Math.min(1, airtime / AIRTIME);
            g.rotate(progress * Math.PI * 2, cx, cy);
        }
        sprite(g, frame, RUNNER_X, GROUND - height - frame.length * PIXEL, ink,
                mix(neon, Color.WHITE, 0.3), neon, 255);
        g.setTransform(before);
    }

    /**
     * Draws a pixel-art sprite with its top left at the given point: {@code #} cells in the body colour,
     * {@code o} in the eye colour and {@code a} in the tip colour, each {@link #PIXEL} square.
     */
    private static void sprite(final Graphics2D g, final String[] rows, final double x, final double y,
                               final Color body, final Color eyes, final Color tip, final int alpha) {
        // Snapped to whole pixels.
        final int left = (int) Math.round(x);
        final int top = (int) Math.round(y);
        for (int row = 0; row < rows.length; row++) {
            final String line = rows[row];
            for (int column = 0; column < line.length(); column++) {
                final Color colour = switch (line.charAt(column)) {
                    case '#' -> body;
                    case 'o' -> eyes;
                    case 'a' -> tip;
                    default -> null;
                };
                if (colour != null) {
                    g.setColor(alpha(colour, alpha * colour.getAlpha() / 255));
                    g.fillRect(left + column * PIXEL, top + row * PIXEL, PIXEL, PIXEL);
                }
            }
        }
    }

    private static Color alpha(final Color color, final int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.clamp(alpha, 0, 255));
    }

    private static Color mix(final Color a, final Color b, final double amount) {
        final double t = Math.clamp(amount, 0, 1);
        return new Color(
                (int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    private static final class Bug {
        double x;
        final double phase;

        Bug(final double x, final double phase) {
            this.x = x;
            this.phase = phase;
        }
    }

    private static final class Spark {
        double x;
        double y;
        final double dx;
        double dy;
        double life;
        final boolean hot;

        Spark(final double x, final double y, final double dx, final double dy, final double life, final boolean hot) {
            this.x = x;
            this.y = y;
            this.dx = dx;
            this.dy = dy;
            this.life = life;
            this.hot = hot;
        }
    }
}
