/*
 * Parses CSS colour text into java.awt.Color and formats a colour back as six-digit hex. parse
 * strips and lower-cases the input, then branches on its prefix: '#' goes to hex, while 'rgb' and
 * 'hsl' are split by args and converted by channel, alpha and percent, with hsl going on through
 * hslToRgb and hue. Anything else is looked up in NAMES, and number errors from any branch give
 * null.
 */
package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

/**
 * Turns CSS colour strings into a {@link Color}: {@code #rgb}, {@code #rgba},
 * {@code #rrggbb}, {@code #rrggbbaa}, {@code rgb()}/{@code rgba()},
 * {@code hsl()}/{@code hsla()} and a set of CSS named colours. Anything
 * unparsable returns null.
 */
final class CssColor
{
    /**
     * Keys are lower case because parse lowers the input before the lookup; transparent is the
     * only entry with alpha 0.
     */
    private static final Map<String, Color> NAMES = Map.ofEntries(
            Map.entry("black", Color.BLACK), Map.entry("white", Color.WHITE),
            Map.entry("red", new Color(255, 0, 0)), Map.entry("green", new Color(0, 128, 0)),
            Map.entry("lime", new Color(0, 255, 0)), Map.entry("blue", new Color(0, 0, 255)),
            Map.entry("yellow", new Color(255, 255, 0)), Map.entry("cyan", new Color(0, 255, 255)),
            Map.entry("aqua", new Color(0, 255, 255)), Map.entry("magenta", new Color(255, 0, 255)),
            Map.entry("fuchsia", new Color(255, 0, 255)), Map.entry("orange", new Color(255, 165, 0)),
            Map.entry("purple", new Color(128, 0, 128)), Map.entry("pink", new Color(255, 192, 203)),
            Map.entry("gray", new Color(128, 128, 128)), Map.entry("grey", new Color(128, 128, 128)),
            Map.entry("silver", new Color(192, 192, 192)), Map.entry("gold", new Color(255, 215, 0)),
            Map.entry("navy", new Color(0, 0, 128)), Map.entry("teal", new Color(0, 128, 128)),
            Map.entry("maroon", new Color(128, 0, 0)), Map.entry("transparent", new Color(0, 0, 0, 0)));

    private CssColor()
    {
    }

    static Color parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        var s = text.strip().toLowerCase(Locale.ROOT);
        try
        {
            // Each matching branch returns, so 'rgba' and 'hsla' fall into the rgb and hsl
            // branches, and only text with none of these prefixes reaches the name lookup.
            if (s.startsWith("#"))
            {
                return hex(s.substring(1));
            }
            if (s.startsWith("rgb"))
            {
                var parts = args(s);
                if (parts.length < 3)
                {
                    return null;
                }
                // Without a fourth part the colour is opaque (255), and parts past the fourth are
                // ignored; 'rgb(255 0 0 / 50%)' gives red with alpha 128.
                return new Color(channel(parts[0]), channel(parts[1]), channel(parts[2]),
                        parts.length > 3 ? alpha(parts[3]) : 255);
            }
            if (s.startsWith("hsl"))
            {
                var parts = args(s);
                if (parts.length < 3)
                {
                    return null;
                }
                // Degrees, with an optional 'deg' suffix, become turns, and subtracting the floor
                // wraps them into [0,1): -90 gives -0.25 and then 0.75, and 450 gives 1.25 and
                // then 0.25.
                var h = Float.parseFloat(parts[0].replace("deg", "")) / 360f;
                var sat = percent(parts[1]);
                var light = percent(parts[2]);
                var rgb = hslToRgb(h - (float) Math.floor(h), sat, light);
                return new Color(rgb[0], rgb[1], rgb[2], parts.length > 3 ? alpha(parts[3]) : 255);
            }
        }
        catch (NumberFormatException ignored)
        {
            // This also catches nibble's own exception, so malformed digits give null, not an
            // exception.
            return null;
        }
        return NAMES.get(s);
    }

    private static Color hex(String h)
    {
        return switch (h.length())
        {
            case 3 -> new Color(nibble(h, 0), nibble(h, 1), nibble(h, 2));
            case 4 -> new Color(nibble(h, 0), nibble(h, 1), nibble(h, 2), nibble(h, 3));
            case 6 -> new Color(Integer.parseInt(h, 16));
            case 8 -> new Color(Integer.parseInt(h.substring(0, 2), 16), Integer.parseInt(h.substring(2, 4), 16),
                    Integer.parseInt(h.substring(4, 6), 16), Integer.parseInt(h.substring(6, 8), 16));
            default -> null;
        };
    }

    private static int nibble(String h, int i)
    {
        var n = Character.digit(h.charAt(i), 16);
        if (n < 0)
        {
            throw new NumberFormatException(h);
        }
        // Short forms double each digit: times 17 maps 0xf to 255 and 0xa to 170, the same as
        // 'aa'.
        return n * 17;
    }

    /** Arguments of `fn(...)`, splitting on the comma form and the modern space/slash form. */
    private static String[] args(String s)
    {
        var open = s.indexOf('(');
        var close = s.lastIndexOf(')');
        if (open < 0 || close < open)
        {
            return new String[0];
        }
        // 'rgb(10, 20, 30)' gives 10, 20, 30 and 'rgb(10 20 30 / 50%)' gives 10, 20, 30, 50%;
        // empty parentheses give one empty part, which fails the caller's length check.
        return s.substring(open + 1, close).strip().split("\\s*[,/]\\s*|\\s+");
    }

    /** 0..255, accepting both `128` and `50%`. */
    private static int channel(String part)
    {
        // '50%' becomes 127.5 and rounds to 128; values out of range are clamped, so 300 becomes
        // 255.
        var value = part.endsWith("%") ? Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f
                : Float.parseFloat(part);
        return Math.clamp(Math.round(value), 0, 255);
    }

    private static int alpha(String part)
    {
        var value = part.endsWith("%") ? Float.parseFloat(part.substring(0, part.length() - 1)) / 100f
                : Float.parseFloat(part);
        // A fraction or a percentage: '0.5' and '50%' both give round(127.5) = 128.
        return Math.clamp(Math.round(value * 255f), 0, 255);
    }

    private static float percent(String part)
    {
        return Math.clamp(Float.parseFloat(part.replace("%", "")) / 100f, 0f, 1f);
    }

    /** The standard hue-to-rgb conversion: h in [0,1), s and l in [0,1]. */
    private static int[] hslToRgb(float h, float s, float l)
    {
        // For hsl(0, 100%, 50%), q is 1 and p is 0, so red comes out 255 and green 0.
        var q = l < 0.5f ? l * (1f + s) : l + s - l * s;
        var p = 2f * l - q;
        return new int[] {
                Math.round(hue(p, q, h + 1f / 3f) * 255f),
                Math.round(hue(p, q, h) * 255f),
                Math.round(hue(p, q, h - 1f / 3f) * 255f)
        };
    }

    private static float hue(float p, float q, float t)
    {
        // One turn of wrapping is enough, because h is in [0,1) and the offsets are plus or minus
        // one third.
        if (t < 0f)
        {
            t += 1f;
        }
        if (t > 1f)
        {
            t -= 1f;
        }
        // The channel ramps from p up to q over the first sixth, holds q until one half, ramps
        // back down until two thirds, then stays at p.
        if (t < 1f / 6f)
        {
            return p + (q - p) * 6f * t;
        }
        if (t < 1f / 2f)
        {
            return q;
        }
        if (t < 2f / 3f)
        {
            return p + (q - p) * (2f / 3f - t) * 6f;
        }
        return p;
    }

    /** `#rrggbb` for the colour. */
    static String hex(Color color)
    {
        // Alpha is not written, so a translucent colour formats the same as its opaque form.
        return "#%02x%02x%02x".formatted(color.getRed(), color.getGreen(), color.getBlue());
    }
}
