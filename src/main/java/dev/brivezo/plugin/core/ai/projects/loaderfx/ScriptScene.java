package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serial;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import lombok.extern.slf4j.Slf4j;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The running form of a loader: one Rhino scope holding the scene's whole
 * lifetime, and a 2D canvas it draws onto.
 *
 * <p>Drawing goes through a {@code __gfx} function installed on the scope -
 * a small, fixed vocabulary of Graphics2D calls. The host renders the scene
 * with {@link #paintScene(java.awt.Graphics2D)}.
 *
 * <p>Scripts see no Java classes: the scope holds only the safe standard
 * objects, and the class shutter refuses every class name. The only host
 * surface a loader reaches is the {@link LoaderLibrary}.
 *
 * <p>Every invocation runs inside a budget: a Rhino instruction observer throws
 * {@link Budget} past the caller's deadline, so a loop that never returns stops
 * the loader instead of the scene. The first calls get a larger budget than the
 * steady one.
 */
@Slf4j
public final class ScriptScene extends StripScene {

    @Serial private static final long serialVersionUID = 1L;

    /** Budget for starting a loader: the prelude, the script and its init. */
    public static final long INIT_LIMIT_MS = 500L;
    /** Budget for every later call once the warm-up calls are over. */
    public static final long FRAME_LIMIT_MS = 200L;

    private static final int WARM_UP_CALLS = 6;

    private static final int MAX_DEPTH   = 1000;
    private static final int MAX_LOGS    = 100;

    private static final String DEADLINE = "brivezo.loaderfx.deadline";

    /** Tripped by {@link Factory#observeInstructionCount}. */
    static final class Budget extends Error {
        private static final long serialVersionUID = 1L;

        Budget(String message) {
            super(message, null, false, false);
        }
    }

    /** Contexts for loader scripts: interpreted, instruction-counted, with no Java classes visible. */
    private static final class Factory extends ContextFactory {

        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setInterpretedMode(true);
            cx.setInstructionObserverThreshold(5_000);
            cx.setLanguageVersion(250);
            cx.setMaximumInterpreterStackDepth(MAX_DEPTH);
            // No Java class is reachable from a script.
            cx.setClassShutter(type -> false);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            // Read the deadline on every tick; no deadline means no clock read at all.
            if (cx.getThreadLocal(DEADLINE) instanceof long[] deadline
                    && System.nanoTime() > deadline[0]) {
                throw new Budget("it ran past " + deadline[1] + " ms without finishing - an endless loop?");
            }
        }
    }

    private static final Factory FACTORY = new Factory();
    private static Script prelude;

    private final Loader loader;
    private final LoaderLibrary library;

    private final Deque<String> logs = new ArrayDeque<>();

    private Scriptable scope;
    private Scriptable hooks;
    private Function init;
    private Function update;
    private Function draw;
    private Function onAgent;
    private Object ctx;
    private Object api;
    private Object input;

    private double time;
    private int frame;
    private String failure;

    /** State written through {@code api.storage} but not flushed to disk yet. */
    private String pendingStorage;
    private int calls;
    private long storedAt;

    // ---- canvas state: the graphics is live only while paintScene is on the stack

    private transient Graphics2D g;
    private transient Paint fill;
    private transient Paint stroke;
    private transient Font font;

    private transient Path2D.Double path;

    private final transient Deque<Object[]> saved = new ArrayDeque<>();
    private final transient Map<String, Paint> colors = new HashMap<>();

    /** The canvas transform when painting began; transforms set by the script are relative to it. */
    private transient AffineTransform base;

    public ScriptScene(Loader loader, LoaderLibrary library, long seed) {
        this.loader = loader;
        this.library = library;
        resetCanvas();

        String problem = loader.unrunnable();
        if (problem != null) {
            failure = loader.name() + " cannot run: " + problem;
            return;
        }

        String source;
        try {
            source = loader.source();
        } catch (IOException e) {
            failure = loader.name() + " cannot be read: " + e.getMessage();
            return;
        }

        Context fx = FACTORY.enterContext();
        try {
            scope = fx.initSafeStandardObjects();
            // The budget starts after the standard objects: their first build loads Rhino's
            // classes, which on a cold JVM alone ate most of the 500 ms.
            limit(fx, INIT_LIMIT_MS);

            // The scene's own environment, read by the prelude.
            Scriptable host = fx.newObject(scope);
            host.put("width", host, 220);
            host.put("height", host, 36);
            host.put("seed", host, (double) (seed & 0xffffffffL));
            String prior = library == null ? null : library.storage(loader.id());
            if (prior != null) {
                host.put("storage", host, prior);
            }

            ScriptableObject.putProperty(scope, "__gfx",
                    new LambdaFunction(scope, "gfx", 0, this::gfx));
            ScriptableObject.putProperty(scope, "__host", host);

            prelude(fx).exec(fx, scope, scope);
            hooks = (Scriptable) host.get("hooks", host);
            ctx = hooks.get("ctx", hooks);
            api = hooks.get("api", hooks);
            input = hooks.get("input", hooks);

            fx.evaluateString(scope, source, "main.js", 1, null);

            init = function("init");
            update = function("update");
            draw = function("draw");
            onAgent = function("onAgent");

            if (draw == null) {
                failure = loader.name() + " has no draw(ctx, api) function";
                return;
            }

            theme(fx);
            if (init != null) {
                init.call(fx, scope, scope, new Object[] { api });
            }
        } catch (Budget | RuntimeException | StackOverflowError | OutOfMemoryError e) {
            fail(e, "starting");
        } finally {
            fx.removeThreadLocal(DEADLINE);
            Context.exit();
        }
    }

    public Loader loader() {
        return loader;
    }

    /** Null while the loader runs; otherwise the reason it could not start or has stopped. */
    public String failure() {
        return failure;
    }

    /** A copy of what the loader logged, oldest first. */
    public List<String> logs() {
        return new ArrayList<>(logs);
    }

    // ---- lifecycle --------------------------------------------------------

    @Override
    void step(double dt) {
        if (failure != null) {
            return;
        }
        time += dt;
        frame++;

        call("updating", () -> {
            Context fx = Context.getCurrentContext();
            if (update != null) {
                update.call(fx, scope, scope, new Object[] { dt, input, api });
            }
            // The prelude's own per-frame bookkeeping.
            ((Function) hooks.get("afterUpdate", hooks)).call(fx, scope, hooks, new Object[0]);
        });

        // Writes made through api.storage reach the library at most about once a second.
        if (pendingStorage != null && System.currentTimeMillis() - storedAt > 1000) {
            flush();
        }
    }

    @Override
    void paintScene(Graphics2D canvas) {
        if (failure != null) {
            return;
        }
        g = canvas;
        base = canvas.getTransform();
        resetCanvas();
        try {
            call("drawing", () -> {
                Context fx = Context.getCurrentContext();
                theme(fx);
                ((Function) hooks.get("frameStart", hooks)).call(fx, scope, hooks,
                        new Object[] { time, frame });
                draw.call(fx, scope, scope, new Object[] { ctx, api });
            });
        } finally {
            canvas.setTransform(base);
            canvas.setComposite(AlphaComposite.SrcOver);
            g = null;
        }
    }

    public void agentEvent(String type, String detail) {
        if (failure == null && onAgent != null) {
            call("handling " + type, () -> {
                Context fx = Context.getCurrentContext();
                Object event = ((Function) hooks.get("event", hooks))
                        .call(fx, scope, hooks, new Object[] { type, detail == null ? "" : detail });
                onAgent.call(fx, scope, scope, new Object[] { event, api });
            });
        }
    }

    public void key(String name, boolean down) {
        if (failure != null) {
            return;
        }
        call("reading a key", () ->
                ((Function) hooks.get("key", hooks)).call(Context.getCurrentContext(), scope, hooks,
                        new Object[] { name, down }));
    }

    public void mouse(double x, double y, boolean down, boolean over) {
        if (failure != null) {
            return;
        }
        call("reading the mouse", () ->
                ((Function) hooks.get("mouse", hooks)).call(Context.getCurrentContext(), scope, hooks,
                        new Object[] { x, y, down, over }));
    }

    /**
     * A top-level script variable by name, or {@code null} if it is not defined
     * or the script never got a scope.
     */
    public Object global(String name) {
        if (scope == null) {
            return null;
        }
        Object value = ScriptableObject.getProperty(scope, name);
        return value == Scriptable.NOT_FOUND || value instanceof Undefined ? null : value;
    }

    /** Writes pending storage to the library now; without a library it is dropped. */
    public void flush() {
        if (pendingStorage != null && library != null) {
            try {
                library.store(loader.id(), pendingStorage);
            } catch (IOException e) {
                // Losing one value is not worth a crash; the loader is told.
                log(loader.name() + " could not save its storage: " + e.getMessage());
            }
            pendingStorage = null;
            storedAt = System.currentTimeMillis();
        } else {
            pendingStorage = null;
        }
    }

    // ---- sandbox plumbing -------------------------------------------------

    /**
     * The single budgeted entry point: picks the warm-up or the steady budget and
     * turns what the script throws into a {@link #failure}.
     */
    private void call(String doing, Runnable work) {
        Context fx = FACTORY.enterContext();
        try {
            limit(fx, calls++ < WARM_UP_CALLS ? 1000L : FRAME_LIMIT_MS);
            work.run();
        } catch (Budget | RuntimeException | StackOverflowError | OutOfMemoryError e) {
            fail(e, doing);
        } finally {
            fx.removeThreadLocal(DEADLINE);
            Context.exit();
        }
    }

    private static void limit(Context fx, long millis) {
        fx.putThreadLocal(DEADLINE, new long[] { System.nanoTime() + millis * 1_000_000L, millis });
    }

    private void fail(Throwable e, String doing) {
        String why = switch (e) {
            case Budget b -> b.getMessage();
            case RhinoException r -> r.details() + (r.lineNumber() > 0
                    ? " (" + (r.sourceName() == null ? "main.js" : r.sourceName()) + " line " + r.lineNumber() + ")"
                    : "");
            case StackOverflowError s -> "its calls nested too deep";
            case OutOfMemoryError o -> "it asked for more memory than there is";
            default -> e.toString();
        };
        failure = loader.name() + " stopped while " + doing + ": " + why;
        log.info("Loader FX: {}", failure);
    }

    private Function function(String name) {
        Object value = ScriptableObject.getProperty(scope, name);
        return value instanceof Function fn ? fn : null;
    }

    private void theme(Context fx) {
        Color a = accent();
        ((Function) hooks.get("theme", hooks)).call(fx, scope, hooks, new Object[] {
                CssColor.hex(a), CssColor.hex(neon(a)), CssColor.hex(ink()), CssColor.hex(night()),
        });
    }

    private static synchronized Script prelude(Context fx) {
        if (prelude == null) {
            try (InputStream in = ScriptScene.class.getResourceAsStream("prelude.js")) {
                prelude = fx.compileString(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8), "prelude.js", 1, null);
            } catch (IOException | NullPointerException e) {
                throw new IllegalStateException("the Loader FX prelude is missing", e);
            }
        }
        return prelude;
    }

    private void log(String line) {
        if (logs.size() >= MAX_LOGS) {
            logs.removeFirst();
        }
        logs.addLast(line.length() > 500 ? line.substring(0, 500) + "…" : line);
    }

    private void resetCanvas() {
        fill = Color.BLACK;
        stroke = Color.BLACK;
        lineWidth = 1f;
        alpha = 1f;
        font = new Font(Font.MONOSPACED, Font.PLAIN, 10);
        align = "start";
        baseline = "alphabetic";
        path = new Path2D.Double();
        saved.clear();
    }

    // ---- the gfx(op, ...) sink: the entire drawing vocabulary ------------

    private float lineWidth;
    private float alpha;
    private String align;
    private String baseline;

    private Object gfx(Context fx, Scriptable scope, Scriptable self, Object[] args) {
        int op = (int) ScriptRuntime.toNumber(args[0]);

        // These operations need no canvas, so they also work outside paintScene.
        switch (op) {
            case 52 -> { // measureText
                FontMetrics m = (g != null ? g : scratch()).getFontMetrics(font);
                return (double) m.stringWidth(ScriptRuntime.toString(args[1]));
            }
            case 90 -> { // storage
                String data = ScriptRuntime.toString(args[1]);
                if (data.length() > 16384) {
                    throw ScriptRuntime.constructError("RangeError",
                            "api.storage holds at most 16384 characters");
                }
                pendingStorage = data;
                return Undefined.instance;
            }
            case 91 -> { // log
                log(ScriptRuntime.toString(args[1]));
                return Undefined.instance;
            }
        }
        if (g == null) {
            return Undefined.instance;
        }

        switch (op) {
            case 0 -> fill = color(ScriptRuntime.toString(args[1]), fill);
            case 1 -> fill = gradient(args);
            case 2 -> stroke = color(ScriptRuntime.toString(args[1]), stroke);
            case 3 -> stroke = gradient(args);
            case 4 -> lineWidth = (float) Math.max(0, n(args, 1));
            case 5 -> {
                alpha = (float) Math.clamp(n(args, 1), 0, 1);
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            }
            case 6 -> font = font(ScriptRuntime.toString(args[1]));
            case 7 -> align = ScriptRuntime.toString(args[1]);
            case 8 -> baseline = ScriptRuntime.toString(args[1]);

            case 10 -> { g.setPaint(fill); g.fill(rect(args)); }
            case 11 -> { g.setPaint(stroke); g.setStroke(new BasicStroke(lineWidth)); g.draw(rect(args)); }
            case 12 -> {
                Composite prior = g.getComposite();
                g.setComposite(AlphaComposite.Clear);
                g.fill(rect(args));
                g.setComposite(prior);
            }

            case 20 -> path = new Path2D.Double(); // beginPath
            case 21 -> path.moveTo(n(args, 1), n(args, 2));
            case 22 -> {
                if (path.getCurrentPoint() == null) {
                    path.moveTo(n(args, 1), n(args, 2));
                } else {
                    path.lineTo(n(args, 1), n(args, 2));
                }
            }
            case 23 -> { // closePath
                if (path.getCurrentPoint() != null) {
                    path.closePath();
                }
            }
            case 24 -> { // rect
                Rectangle2D r = rect(args);
                path.moveTo(r.getX(), r.getY());
                path.lineTo(r.getMaxX(), r.getY());
                path.lineTo(r.getMaxX(), r.getMaxY());
                path.lineTo(r.getX(), r.getMaxY());
                path.closePath();
            }
            case 25 -> // arc
                path.append(arc(n(args, 1), n(args, 2), n(args, 3), n(args, 3),
                        n(args, 4), n(args, 5), ScriptRuntime.toBoolean(args[6])), true);
            case 26 -> { // quadraticCurveTo
                ensurePoint(n(args, 1), n(args, 2));
                path.quadTo(n(args, 1), n(args, 2), n(args, 3), n(args, 4));
            }
            case 27 -> { // bezierCurveTo
                ensurePoint(n(args, 1), n(args, 2));
                path.curveTo(n(args, 1), n(args, 2), n(args, 3), n(args, 4), n(args, 5), n(args, 6));
            }
            case 28 -> { g.setPaint(fill); g.fill(path); }
            case 29 -> { g.setPaint(stroke); g.setStroke(new BasicStroke(lineWidth)); g.draw(path); }
            case 30 -> { // ellipse, turned by its rotation around its center
                Arc2D shape = arc(n(args, 1), n(args, 2), n(args, 3), n(args, 4),
                        n(args, 6), n(args, 7), ScriptRuntime.toBoolean(args[8]));
                Shape turned = AffineTransform.getRotateInstance(n(args, 5), n(args, 1), n(args, 2))
                        .createTransformedShape(shape);
                path.append(turned, true);
            }

            case 40 -> // save
                saved.push(new Object[] { g.getTransform(), fill, stroke, lineWidth, alpha, font, align, baseline });
            case 41 -> { // restore
                if (!saved.isEmpty()) {
                    Object[] s = saved.pop();
                    g.setTransform((AffineTransform) s[0]);
                    fill = (Paint) s[1];
                    stroke = (Paint) s[2];
                    lineWidth = (Float) s[3];
                    alpha = (Float) s[4];
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                    font = (Font) s[5];
                    align = (String) s[6];
                    baseline = (String) s[7];
                }
            }

            case 42 -> g.translate(n(args, 1), n(args, 2));
            case 43 -> g.rotate(n(args, 1));
            case 44 -> g.scale(n(args, 1), n(args, 2));
            case 45 -> { // setTransform - relative to the canvas's own transform
                g.setTransform(base);
                g.transform(new AffineTransform(n(args, 1), n(args, 2), n(args, 3), n(args, 4), n(args, 5), n(args, 6)));
            }
            case 46 -> g.setTransform(base); // resetTransform

            case 50, 51 -> text(ScriptRuntime.toString(args[1]), n(args, 2), n(args, 3), op == 51);

            default -> { /* unknown op: ignore, never throw */ }
        }
        return Undefined.instance;
    }

    private void ensurePoint(double x, double y) {
        if (path.getCurrentPoint() == null) {
            path.moveTo(x, y);
        }
    }

    /** Argument as a double, {@code NaN}/{@code Infinity} and missing ones flattened to 0 - they poison shapes. */
    private static double n(Object[] args, int i) {
        double v = i < args.length ? ScriptRuntime.toNumber(args[i]) : Double.NaN;
        return Double.isFinite(v) ? v : 0;
    }

    /** Negative width/height normalises instead of drawing something mirrored. */
    private static Rectangle2D rect(Object[] args) {
        double x = n(args, 1), y = n(args, 2), w = n(args, 3), h = n(args, 4);
        return new Rectangle2D.Double(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h));
    }

    private static Arc2D arc(double x, double y, double rx, double ry,
                             double a0, double a1, boolean anticlockwise) {
        double sweep = anticlockwise ? (a0 - a1) : (a1 - a0);
        double two = Math.PI * 2;
        sweep = sweep >= two ? two : ((sweep % two) + two) % two;
        // Canvas angles turn clockwise on screen, Arc2D's counter-clockwise: negate.
        double extent = Math.toDegrees(sweep) * (anticlockwise ? 1 : -1);
        return new Arc2D.Double(x - rx, y - ry, rx * 2, ry * 2,
                -Math.toDegrees(a0), extent, Arc2D.OPEN);
    }

    // ---- paint ------------------------------------------------------------

    /** Cache of parsed colors; a loader reuses a handful every frame. */
    private Paint color(String css, Paint unchanged) {
        Paint cached = colors.get(css);
        if (cached != null) {
            return cached;
        }
        Color parsed = CssColor.parse(css);
        if (parsed == null) {
            return unchanged; // an unreadable color leaves the current paint standing
        }
        if (colors.size() > 512) {
            colors.clear();
        }
        colors.put(css, parsed);
        return parsed;
    }

    private Paint gradient(Object[] args) {
        String kind = ScriptRuntime.toString(args[1]);
        double[] coords = numbers((NativeArray) args[2]);
        NativeArray stops = (NativeArray) args[3];

        ArrayList<Object[]> ordered = new ArrayList<>();
        for (int i = 0; i + 1 < stops.size(); i += 2) {
            Color c = CssColor.parse(ScriptRuntime.toString(stops.get(i + 1)));
            if (c != null) {
                double at = ScriptRuntime.toNumber(stops.get(i));
                ordered.add(new Object[] { Math.clamp(at, 0, 1), c });
            }
        }
        if (ordered.isEmpty()) {
            return new Color(0, true);
        }
        ordered.sort((a, b) -> Double.compare((double) a[0], (double) b[0]));
        if (ordered.size() == 1) {
            return (Color) ordered.getFirst()[1];
        }

        // Multiple-gradient paints require strictly increasing fractions inside [0, 1].
        float[] at = new float[ordered.size()];
        Color[] with = new Color[ordered.size()];
        float floor = -1;
        for (int i = 0; i < ordered.size(); i++) {
            float offset = (float) (double) ordered.get(i)[0];
            at[i] = Math.min(1f, Math.max(offset, floor + 0.0001f));
            floor = at[i];
            with[i] = (Color) ordered.get(i)[1];
        }
        if (at[at.length - 1] > 1f || at[at.length - 1] <= at[0]) {
            return with[0];
        }

        try {
            if ("radial".equals(kind) && coords.length >= 6) {
                float radius = (float) Math.max(0.01, coords[5]);
                // The AWT paint has no inner circle; squeeze the stops outward to mimic it.
                float spread = (float) Math.clamp(coords[2] / radius, 0, 0.99);
                for (int i = 0; i < at.length; i++) {
                    at[i] = spread + at[i] * (1 - spread);
                }
                return new RadialGradientPaint(
                        new Point2D.Double(coords[3], coords[4]), radius,
                        new Point2D.Double(coords[0], coords[1]), at, with,
                        MultipleGradientPaint.CycleMethod.NO_CYCLE);
            }
            if (coords.length >= 4 && (coords[0] != coords[2] || coords[1] != coords[3])) {
                return new LinearGradientPaint(
                        new Point2D.Double(coords[0], coords[1]),
                        new Point2D.Double(coords[2], coords[3]), at, with);
            }
        } catch (IllegalArgumentException e) {
            // a degenerate gradient paints in one solid color instead of nothing
        }
        return with[0];
    }

    private static double[] numbers(NativeArray array) {
        double[] out = new double[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ScriptRuntime.toNumber(array.get(i));
        }
        return out;
    }

    // ---- text ---------------------------------------------------------------

    /**
     * Parses a CSS font shorthand into an AWT font.
     *
     * <p>Family names are mapped to the AWT logical ones; anything unknown is
     * handed over as-is. The size is rounded and kept between 4 and 64.
     */
    private static Font font(String css) {
        int style = Font.PLAIN;
        float size = 10;
        String family = Font.MONOSPACED;

        String[] parts = css.trim().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].toLowerCase(Locale.ROOT);
            if (part.equals("bold") || part.matches("[6-9]00")) {
                style |= Font.BOLD;
            } else if (part.equals("italic") || part.equals("oblique")) {
                style |= Font.ITALIC;
            } else if (part.endsWith("px") || part.endsWith("pt")) {
                try {
                    size = Float.parseFloat(part.substring(0, part.length() - 2));
                } catch (NumberFormatException ignored) {
                    // keep the default size
                }
                String name = String.join(" ", Arrays.copyOfRange(parts, i + 1, parts.length))
                        .replace("\"", "").replace("'", "").split(",")[0].strip();
                family = switch (name.toLowerCase(Locale.ROOT)) {
                    case "monospace", "" -> Font.MONOSPACED;
                    case "serif" -> Font.SERIF;
                    case "sans-serif", "system-ui" -> Font.SANS_SERIF;
                    default -> name;
                };
                break;
            }
        }
        return new Font(family, style, Math.round(Math.clamp(size, 4, 64)));
    }

    private void text(String content, double x, double y, boolean outline) {
        FontMetrics metrics = g.getFontMetrics(font);
        int width = metrics.stringWidth(content);

        double startX = switch (align) {
            case "center" -> x - width / 2.0;
            case "right", "end" -> x - width;
            default -> x;
        };
        double baseY = switch (baseline) {
            case "top", "hanging" -> y + metrics.getAscent();
            case "middle" -> y + (metrics.getAscent() - metrics.getDescent()) / 2.0;
            case "bottom", "ideographic" -> y - metrics.getDescent();
            default -> y; // alphabetic
        };

        g.setFont(font);
        if (outline) {
            Shape shape = font.createGlyphVector(g.getFontRenderContext(), content)
                    .getOutline((float) startX, (float) baseY);
            g.setPaint(stroke);
            g.setStroke(new BasicStroke(lineWidth));
            g.draw(shape);
        } else {
            g.setPaint(fill);
            g.drawString(content, (float) startX, (float) baseY);
        }
    }

    private static Graphics2D scratchGraphics;

    private static synchronized Graphics2D scratch() {
        if (scratchGraphics == null) {
            scratchGraphics = new BufferedImage(1, 1,
                    BufferedImage.TYPE_INT_ARGB).createGraphics();
        }
        return scratchGraphics;
    }

    /** A fresh random seed for a scene. */
    static long seed() {
        return new Random().nextLong();
    }
}
