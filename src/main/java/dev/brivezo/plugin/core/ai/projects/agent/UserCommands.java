/*
 * Reads the Files panel's stored command list from BrivezoSettings under NAMESPACE and KEY and turns
 * it into Entry records. `load` skips anything malformed instead of failing, and `find` resolves a
 * typed name against the loaded list. The private helpers strip values, unquote input and turn
 * stored shortcut text into labels.
 */
package dev.brivezo.plugin.core.ai.projects.agent;

import dev.brivezo.platform.BrivezoSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/// The user commands of the Files panel, read from the settings the
/// panel stores them in: each one a map with a name, a command, an
/// optional working directory and an optional shortcut.
public final class UserCommands {

    /// The Files panel's settings namespace and key.
    static final String NAMESPACE = "dev.brivezo.plugin.core.panel.fs";
    static final String KEY = "userCommands";

    private UserCommands() {
    }

    /// One command, already reduced to what is offered for selection.
    public record Entry(String name, String command, String workingDirectory, String key) {

        /// The shortcut's label in brackets, if any, then the name and
        /// the command.
        public String display() {
            // For example, key `Ctrl+F5`, name `Build` and command `make` give `[Ctrl+F5] Build -
            // make`. An empty key gives `Build - make` with no brackets.
            return (key.isEmpty() ? "" : "[" + key + "] ") + name + " - " + command;
        }
    }

    /// The commands offered for selection.  An unreadable or differently
    /// shaped store reads as no commands.
    public static List<Entry> load(BrivezoSettings settings) {
        // Every return path hands back this same list, so callers get an empty list rather than
        // null.
        List<Entry> commands = new ArrayList<>();
        if (settings == null) {
            return commands;
        }
        Object stored;
        try {
            // A RuntimeException from the store is caught, so a broken store reads as no commands.
            stored = settings.get(NAMESPACE, KEY);
        } catch (RuntimeException unreadable) {
            return commands;
        }
        // Any Iterable is accepted. Items that are not maps are skipped one by one without
        // dropping the rest.
        if (!(stored instanceof Iterable<?> list)) {
            return commands;
        }
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> map)) {
                continue;
            }
            String command = text(map.get("command"));
            // An entry with a blank command is dropped, and a blank name falls back to the command
            // below.
            if (command.isEmpty()) {
                continue;
            }
            String name = text(map.get("name"));
            String key = keyLabel(text(map.get("shortcut")));
            commands.add(new Entry(name.isEmpty() ? command : name, command,
                    text(map.get("workingDirectory")), key));
        }
        return commands;
    }

    /// The command a name points at, matched by name and falling back to
    /// the shortcut's label.  Surrounding quotes are accepted, so a name
    /// with spaces can still be written.
    public static Optional<Entry> find(List<Entry> commands, String wanted) {
        String name = unquote(wanted);
        if (name.isEmpty()) {
            return Optional.empty();
        }
        // Case is ignored, and a name match always beats a shortcut match. Among duplicates the
        // first entry wins. For example, `"ctrl+f5"` in quotes is unquoted to `ctrl+f5`, and if no
        // name matches it, it matches the key `Ctrl+F5`.
        return commands.stream()
                .filter(entry -> entry.name().equalsIgnoreCase(name))
                .findFirst()
                .or(() -> commands.stream()
                        .filter(entry -> entry.key().equalsIgnoreCase(name))
                        .findFirst());
    }

    /// The readable label of a stored shortcut: the words `pressed`,
    /// `released` and `typed` are dropped, lower-case words longer than
    /// one letter are capitalised, and the rest is joined with `+`.
    static String keyLabel(String stored) {
        if (stored.isEmpty()) {
            return "";
        }
        StringBuilder label = new StringBuilder();
        // For example, `ctrl shift pressed F5` splits into ctrl, shift, pressed and F5. The word
        // `pressed` is dropped, `ctrl` and `shift` are capitalised, and `F5` is already all
        // upper-case and kept, giving `Ctrl+Shift+F5`.
        for (String word : stored.split("\\s+")) {
            // The empty check covers the leading empty piece that `split` yields when the text
            // starts with whitespace.
            if (word.equals("pressed") || word.equals("released") || word.equals("typed") || word.isEmpty()) {
                continue;
            }
            if (!label.isEmpty()) {
                label.append('+');
            }
            label.append(word.length() == 1 || word.equals(word.toUpperCase(Locale.ROOT))
                    ? word
                    : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return label.toString();
    }

    private static String unquote(String text) {
        String stripped = text == null ? "" : text.strip();
        // The length of at least 2 keeps a lone `"` from counting as a pair. The inner text is
        // stripped again, so `" Build "` in quotes gives `Build`.
        if (stripped.length() >= 2 && stripped.startsWith("\"") && stripped.endsWith("\"")) {
            stripped = stripped.substring(1, stripped.length() - 1).strip();
        }
        return stripped;
    }

    private static String text(Object value) {
        // A null value becomes an empty string. Any other value is read through `toString` and
        // stripped, so a stored number still reads as text.
        return value == null ? "" : value.toString().strip();
    }
}
