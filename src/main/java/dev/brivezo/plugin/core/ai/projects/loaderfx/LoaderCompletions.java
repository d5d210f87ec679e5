/*
 * Offers editor completions for loader scripts, choosing them by the text left of the caret.
 * build() runs once, from the constructor, and fills three stores: member lists keyed by dotted
 * object path, the top-level function templates and names, and key names. On each request, the
 * line before the typed word picks a store, and the typed word filters it by case-insensitive
 * prefix. Auto-activation runs the same pattern tests on the line including the character just
 * typed, so a popup opens on its own only after a known object path or inside a quoted key
 * argument.
 */
package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.TemplateCompletion;

/**
 * What the loader editor suggests: the members of ctx, api, input and event,
 * the loader's functions, and the key names input.pressed and input.down take.
 */
final class LoaderCompletions extends DefaultCompletionProvider {

    /**
     * Matches a dotted chain of identifiers ending in a dot at the very end of the text; group 1
     * is the chain without that final dot, so "x = api.theme." yields "api.theme", which is a key
     * in members.
     */
    private static final Pattern CHAIN = Pattern.compile("([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)*)\\.$");

    /** What follows {@code input.pressed(} is a key, and nothing else. */
    private static final Pattern KEY = Pattern.compile("input\\.(?:pressed|down)\\(\\s*[\"']$");

    /**
     * Keyed by the exact dotted path before the dot: "ctx", "api", "api.theme", "api.storage",
     * "input", "input.mouse" and "event". Any other path, such as "foo.api", finds no list.
     */
    private final Map<String, List<Completion>> members = new LinkedHashMap<>();
    /**
     * Offered when no dot comes before the typed word: the four function templates plus the names
     * ctx, api and input.
     */
    private final List<Completion> top = new ArrayList<>();
    /**
     * Filled only from the fixed list in build(); any other key name must be typed in full.
     */
    private final List<Completion> keys = new ArrayList<>();

    LoaderCompletions() {
        // Typing letters never opens the popup by itself; a dot or either quote character may,
        // subject to isAutoActivateOkay.
        setAutoActivationRules(false, ".\"'");
        build();
    }

    @Override
    protected List<Completion> getCompletionsImpl(JTextComponent comp) {
        // For "ctx.fi" at the caret this is "fi", and it is empty right after a dot or quote,
        // which lets the whole pool through the filter below.
        String entered = getAlreadyEnteredText(comp);
        // Steps back over the typed word so the patterns see what precedes it: for "ctx.fi" that
        // is "ctx.".
        String before = textBefore(comp, entered.length());

        // Inside the quotes after input.pressed( or input.down( only key names
        // are offered.

        List<Completion> pool;
        // Tried before CHAIN because text like input.pressed(" does not end in a dot, so only this
        // pattern can recognise a key argument.
        if (KEY.matcher(before).find()) {
            pool = keys;
        } else {
            Matcher chain = CHAIN.matcher(before);
            if (chain.find()) {
                // Example: before = "ctx." gives the ctx list, and entered "fi" then keeps
                // fillStyle, fillRect, fill and fillText in the order build() added them.
                pool = members.getOrDefault(chain.group(1), List.of());
            } else if (!before.isEmpty() && before.charAt(before.length() - 1) == '.') {
                // A dot means a member is coming: offer none rather than the lot.
                pool = List.of();
            } else {
                pool = top;
            }
        }

        // Lowercasing both sides with Locale.ROOT keeps the match independent of the user's
        // locale, so "FILL" still finds fillRect.
        String wanted = entered.toLowerCase(Locale.ROOT);
        List<Completion> found = new ArrayList<>();
        for (Completion completion : pool) {
            // Each completion's input text is its bare name, not the call template, so the prefix
            // is compared against names such as fillRect.
            if (completion.getInputText().toLowerCase(Locale.ROOT).startsWith(wanted)) {
                found.add(completion);
            }
        }
        return found;
    }

    @Override
    public boolean isAutoActivateOkay(JTextComponent comp) {
        // autocomplete 3.3.3 asks while the typed character still sits at the caret.
        int offset = comp.getCaretPosition();
        // The extra character pulls in the just-typed dot or quote, which the patterns need at the
        // end of the text; lineBefore clamps the end to the document length.
        String before = lineBefore(comp, offset + 1);
        // A popup is allowed only where a list exists: after a known path, or inside the quoted
        // argument of input.pressed or input.down.
        Matcher chain = CHAIN.matcher(before);
        return KEY.matcher(before).find()
                || (chain.find() && members.containsKey(chain.group(1)));
    }

    private static String textBefore(JTextComponent comp, int typed) {
        // typed is the length of the already-entered word, so the end lands just before that word.
        return lineBefore(comp, comp.getCaretPosition() - typed);
    }

    /** The text of the line before {@code end}, looking back at most 80 characters. */
    private static String lineBefore(JTextComponent comp, int end) {
        // Clamping keeps getText inside the document.
        end = Math.min(end, comp.getDocument().getLength());
        // Only the last 80 characters are read; a chain that starts further back is seen cut off
        // and may then match no key.
        int start = Math.max(0, end - 80);
        try {
            String text = comp.getText(start, end - start);
            // Text from earlier lines is dropped, so a dot ending the previous line cannot select
            // members for this one.
            int newline = text.lastIndexOf('\n');
            return newline < 0 ? text : text.substring(newline + 1);
        } catch (BadLocationException e) {
            // An unreadable range counts as no text before the caret, which puts the request in
            // the top-level branch.
            return "";
        }
    }

    /**
     * Must run before any request, since every pool is filled here and nowhere else; the
     * constructor calls it once.
     */
    private void build() {
        // The canvas handed to draw().
        List<Completion> ctx = members.computeIfAbsent("ctx", k -> new ArrayList<>());
        property(ctx, "fillStyle", "Colour or gradient that fills: \"#rrggbb\", \"rgba(r,g,b,a)\", a name, or ctx.createLinearGradient(...)");
        property(ctx, "strokeStyle", "Colour or gradient that outlines");
        property(ctx, "lineWidth", "Width of lines and outlines, in strip pixels");
        property(ctx, "globalAlpha", "How opaque everything drawn is, 0 to 1");
        property(ctx, "font", "Font for text, as CSS writes it: \"bold 8px monospace\"");
        property(ctx, "textAlign", "\"start\", \"center\" or \"end\" of the text at x");
        property(ctx, "textBaseline", "\"alphabetic\", \"top\", \"middle\" or \"bottom\" of the text at y");

        method(ctx, "fillRect", "x, y, w, h", "Fills a rectangle with fillStyle");
        method(ctx, "strokeRect", "x, y, w, h", "Outlines a rectangle with strokeStyle");
        method(ctx, "clearRect", "x, y, w, h", "Makes a rectangle see-through again");

        method(ctx, "beginPath", "", "Starts a new path");
        method(ctx, "moveTo", "x, y", "Moves the pen without drawing");
        method(ctx, "lineTo", "x, y", "Adds a straight line to the path");
        method(ctx, "closePath", "", "Joins the path's end to its start");
        method(ctx, "rect", "x, y, w, h", "Adds a rectangle to the path");
        method(ctx, "arc", "x, y, radius, startAngle, endAngle", "Adds an arc to the path: angles in radians, clockwise; 0 to Math.PI * 2 is a circle");
        method(ctx, "ellipse", "x, y, radiusX, radiusY, rotation, startAngle, endAngle", "Adds an ellipse to the path");
        method(ctx, "quadraticCurveTo", "cpx, cpy, x, y", "Adds a curve bent towards one control point");
        method(ctx, "bezierCurveTo", "cp1x, cp1y, cp2x, cp2y, x, y", "Adds a curve bent by two control points");
        method(ctx, "fill", "", "Fills the path with fillStyle");
        method(ctx, "stroke", "", "Outlines the path with strokeStyle and lineWidth");

        method(ctx, "save", "", "Remembers the styles and transform, for restore()");
        method(ctx, "restore", "", "Goes back to the styles and transform last saved");
        method(ctx, "translate", "x, y", "Moves where (0, 0) is");
        method(ctx, "rotate", "angle", "Turns what is drawn next, in radians, about (0, 0)");
        method(ctx, "scale", "x, y", "Stretches what is drawn next");
        method(ctx, "setTransform", "a, b, c, d, e, f", "Sets the transform outright");
        method(ctx, "resetTransform", "", "Back to no transform");

        method(ctx, "fillText", "text, x, y", "Writes text in fillStyle and font");
        method(ctx, "strokeText", "text, x, y", "Outlines text in strokeStyle");
        method(ctx, "measureText", "text", "How wide the text would be: .width");

        // Gradients, used as fillStyle or strokeStyle once colour stops are added.
        method(ctx, "createLinearGradient", "x0, y0, x1, y1",
                "A gradient along a line; add colours with addColorStop(offset, color), then use it as fillStyle or strokeStyle");
        method(ctx, "createRadialGradient", "x0, y0, r0, x1, y1, r1",
                "A gradient between two circles; add colours with addColorStop(offset, color)");

        List<Completion> api = members.computeIfAbsent("api", k -> new ArrayList<>());
        property(api, "width", "The strip's width: 220");
        property(api, "height", "The strip's height: 36");
        property(api, "time", "Seconds since the loader started");
        property(api, "frame", "Frames drawn so far");
        property(api, "theme", "The user's theme as \"#rrggbb\": .accent, .neon, .ink, .night - draw in these");
        property(api, "storage", "A small save slot that lasts between runs: .get(key, fallback), .set(key, value)");
        property(api, "version", "The Loader FX API this Commander runs");
        method(api, "random", "min, max", "A number from min up to max - or 0 up to 1 with no arguments; seeded per run");
        method(api, "rgba", "color, alpha", "A \"#rrggbb\" colour made see-through, alpha 0 to 1");
        method(api, "mix", "colorA, colorB, t", "Two \"#rrggbb\" colours mixed: 0 is all a, 1 is all b");
        method(api, "sprite", "rows, x, y, scale, colors", "Pixel art: rows is an array of strings, colors maps a character to a colour - {\"#\": api.theme.ink}; other characters are clear");
        method(api, "log", "message", "A line for the editor's log and for checks");

        // Nested objects use their full dotted path as the key, matching what CHAIN captures for
        // "api.theme.".
        List<Completion> theme = members.computeIfAbsent("api.theme", k -> new ArrayList<>());
        property(theme, "accent", "The theme's highlight colour");
        property(theme, "neon", "The accent's complement - hot pink for a blue accent");
        property(theme, "ink", "The text colour");
        property(theme, "night", "The background colour");

        List<Completion> storage = members.computeIfAbsent("api.storage", k -> new ArrayList<>());
        method(storage, "get", "key, fallback", "What was set under the key, or the fallback");
        method(storage, "set", "key, value", "Keeps a value between runs (16 KB in all)");

        List<Completion> input = members.computeIfAbsent("input", k -> new ArrayList<>());
        method(input, "pressed", "key", "Whether the key went down since the last frame: \"Space\", \"ArrowUp\", \"a\"");
        method(input, "down", "key", "Whether the key is held");
        property(input, "mouse", "The pointer over the strip: .x, .y, .down, .clicked, .over");

        List<Completion> mouse = members.computeIfAbsent("input.mouse", k -> new ArrayList<>());
        property(mouse, "x", "Across the strip, in strip pixels; -1 when away");
        property(mouse, "y", "Down the strip, in strip pixels; -1 when away");
        property(mouse, "down", "Whether a button is held");
        property(mouse, "clicked", "Whether a button went down this frame");
        property(mouse, "over", "Whether the pointer is over the strip");

        List<Completion> event = members.computeIfAbsent("event", k -> new ArrayList<>());
        property(event, "type", "\"turnStart\", \"toolCall\", \"fileEdit\", \"toolError\", \"needsYou\" or \"turnEnd\"");
        property(event, "detail", "A word more, such as the tool's name");

        // Whole functions to fill in, with tab stops.
        top.add(new TemplateCompletion(this,
                "init", "init(api)", "function init(api) {\n  ${cursor}\n}",
                "function init(api)", "Runs once, before the first frame"));
        top.add(new TemplateCompletion(this,
                "update", "update(dt, input, api)",
                "function update(dt, input, api) {\n  ${cursor}\n}",
                "function update(dt, input, api)",
                "Runs every frame; dt is the seconds since the last one"));
        top.add(new TemplateCompletion(this,
                "draw", "draw(ctx, api)", "function draw(ctx, api) {\n  ${cursor}\n}",
                "function draw(ctx, api)",
                "Runs every frame after update; draws the whole strip - the one function a loader must have"));
        // Besides the cursor stop, the onAgent template has a ${type} stop inside the quotes for
        // the event type being tested.
        top.add(new TemplateCompletion(this,
                "onAgent", "onAgent(event, api)",
                "function onAgent(event, api) {\n  if (event.type === \"${type}\") {\n    ${cursor}\n  }\n}",
                "function onAgent(event, api)",
                "Runs when the agent does something: event.type is turnStart, toolCall, fileEdit, toolError, needsYou or turnEnd"));

        // event is not among these names, so it is offered only after "event.", never at the top
        // level.
        for (String name : List.of("ctx", "api", "input")) {
            top.add(new BasicCompletion(this, name, "",
                    switch (name) {
                        case "ctx" -> "The canvas draw() paints on";
                        case "api" -> "Size, time, theme colours, random, sprites, storage";
                        default -> "Keys and the mouse, for loaders that can be played";
                    }));
        }

        // The names that can follow input.pressed( and input.down(.
        for (String key : List.of("Space", "Enter", "ArrowLeft", "ArrowRight", "ArrowUp", "ArrowDown",
                "Shift", "Control", "Tab", "Backspace")) {
            // These completions replace only the typed word after the quote, leaving the quote and
            // the bracket as typed.
            keys.add(new BasicCompletion(this, key, "", "A key, as input.pressed and input.down name it"));
        }
    }

    private void property(List<Completion> list, String name, String summary) {
        // A plain name with no template: accepting it inserts just the property name.
        list.add(new BasicCompletion(this, name, null, summary));
    }

    private void method(List<Completion> list, String name, String params, String summary) {
        // A call, not a name: each parameter is a tab stop, and the cursor
        // ends up after the closing bracket.
        StringBuilder template = new StringBuilder(name).append('(');
        boolean first = true;
        // Splitting "x, y, w, h" on commas and following spaces gives four tab stops, giving
        // fillRect(${x}, ${y}, ${w}, ${h}); blank params give no stops, so beginPath() comes out
        // as an empty call.
        for (String param : params.isBlank() ? new String[0] : params.split(",\\s*")) {
            if (!first) template.append(", ");
            template.append("${").append(param).append('}');
            first = false;
        }
        // The cursor stop goes after the bracket, so tabbing past the last parameter leaves the
        // caret outside the call.
        template.append(")${cursor}");
        list.add(new TemplateCompletion(this, name,
                name + "(" + params + ")", template.toString(),
                name + "(" + params + ")", summary));
    }
}
