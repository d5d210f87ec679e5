package dev.brivezo.plugin.core.ai.projects.connector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.Value;

/**
 * The skills found in a list of folders. A skill is a folder holding a {@code SKILL.md} whose
 * front matter gives its {@code name} and {@code description}; without them the folder's name
 * stands in and the description is empty.
 */
public final class SkillCatalog {

    /** The file that makes a folder a skill. */
    static final String SKILL_FILE = "SKILL.md";

    private SkillCatalog() {
    }

    /** A folder whose sub-folders are skills; {@code scope} tells the user where it lies (USER, PROJECT). */
    public record Folder(Path path, String scope) {
    }

    /** One skill. */
    @Value
    public static class Entry {
        String name;
        String scope;
        String description;
        Path file;
    }

    /** What a search found, where it looked, and what went wrong, if anything. */
    @Value
    public static class Listing {
        List<Entry> skills;
        List<Path> searched;
        String problem;
    }

    /** The skills of the folders, in folder order and by name within a folder. Absent folders are skipped. */
    public static Listing list(List<Folder> folders) {
        List<Entry> skills = new ArrayList<>();
        List<Path> searched = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        for (Folder folder : folders) {
            if (!Files.isDirectory(folder.path())) {
                continue;
            }
            searched.add(folder.path());
            try (Stream<Path> children = Files.list(folder.path())) {
                for (Path file : children.map(child -> child.resolve(SKILL_FILE)).filter(Files::isRegularFile).sorted().toList()) {
                    try {
                        skills.add(entry(file, folder.scope()));
                    } catch (IOException e) {
                        // One unreadable skill should not hide the rest of its folder.
                        problems.add(file + ": " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                // One unreadable folder should not hide the others' skills.
                problems.add(folder.path() + ": " + e.getMessage());
            }
        }
        return new Listing(List.copyOf(skills), List.copyOf(searched),
                problems.isEmpty() ? null : String.join("; ", problems));
    }

    /** Reads the front matter between the leading {@code ---} lines. */
    private static Entry entry(Path file, String scope) throws IOException {
        String name = file.getParent().getFileName().toString();
        String description = "";
        List<String> lines = Files.readAllLines(file);
        if (!lines.isEmpty() && lines.getFirst().strip().equals("---")) {
            for (String line : lines.subList(1, lines.size())) {
                if (line.strip().equals("---")) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).strip();
                String value = unquote(line.substring(colon + 1).strip());
                if (key.equals("name") && !value.isEmpty()) {
                    name = value;
                } else if (key.equals("description")) {
                    description = value;
                }
            }
        }
        return new Entry(name, scope, description, file);
    }

    private static String unquote(String value) {
        return value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"")
                || value.startsWith("'") && value.endsWith("'")) ? value.substring(1, value.length() - 1) : value;
    }
}
