package dev.brivezo.plugin.core.ai.projects.loaderfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import lombok.Data;

/**
 * A loader's {@code loader.json}: who it is, where it came from, which API it
 * was written for and the music it brings.
 *
 * <p>The checks are plain methods, not getters, so they never end up in the
 * file. The id names the loader's folder, so an id that is not a plain folder
 * name makes the whole manifest unusable.</p>
 */
@Data
public class LoaderManifest {

    /** The loader API this host runs; the guide describes it. */
    public static final int API = 1;

    /** Lowercase letters, digits and dashes: a folder name on every system. */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9-]{0,63}");

    private String id;
    private String name;
    private String version = "1.0.0";
    private String description;
    /** What was asked for when it was made, if an agent made it. */
    private String prompt;
    private String author;
    private String created;
    private int api = API;
    /** Track file names in the loader's folder, or https addresses; null for the default music. */
    private List<String> music;

    /** Why this manifest cannot be used at all, or null when it can. */
    public String problem() {
        if (!validId(id)) {
            return "its id '" + id + "' is not lowercase letters, digits and dashes";
        }
        if (name == null || name.isBlank()) {
            return "it has no name";
        }
        return null;
    }

    /** Why this host cannot run it, or null when it can. */
    public String unrunnable() {
        return api > API ? "Loader FX API " + api + " (this version runs API " + API + ")" : null;
    }

    /** A note for each music entry that will not play. */
    public List<String> musicProblems() {
        List<String> problems = new ArrayList<>();
        for (String track : music == null ? List.<String>of() : music) {
            String why = musicProblem(track);
            if (why != null) {
                problems.add("Its music '" + track + "' " + why + ".");
            }
        }
        return problems;
    }

    /** The music entries that may be played, never null. */
    public List<String> playableMusic() {
        if (music == null) {
            return List.of();
        }
        return music.stream().filter(track -> musicProblem(track) == null).toList();
    }

    private static String musicProblem(String track) {
        if (RemoteMusic.isUrl(track)) {
            String problem = RemoteMusic.problem(track);
            return problem == null ? null : "will not play: " + problem;
        }
        if (!plainName(track)) {
            return "is not a plain file name in the loader's folder";
        }
        int dot = track.lastIndexOf('.');
        String extension = dot < 0 ? "" : track.substring(dot + 1).toLowerCase(Locale.ROOT);
        return Track.EXTENSIONS.contains(extension) ? null
                : "is not one of " + String.join(", ", Track.EXTENSIONS.stream().sorted().toList());
    }

    /** A file name directly in the loader's folder: no path, no parent, no hidden file. */
    public static boolean plainName(String name) {
        return name != null && !name.isBlank() && !name.startsWith(".")
                && !name.contains("/") && !name.contains("\\") && !name.contains("..") && !name.contains(":");
    }

    /** Whether the id is safe to use as a folder name under the loaders root. */
    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /**
     * An id made from a name: lowercase, runs of anything outside [a-z0-9]
     * joined with dashes, at most 40 characters; {@code "loader"} when nothing is left.
     */
    public static String idFrom(String name) {
        String slug = (name == null ? "" : name).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-+|-+$)", "");
        if (slug.length() > 40) {
            slug = slug.substring(0, 40).replaceAll("-+$", "");
        }
        return slug.isEmpty() ? "loader" : slug;
    }

    /**
     * Compares dotted versions part by part, numbers as numbers: above 0 when
     * {@code a} is newer. A missing version counts as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] left = (a == null ? "0" : a.strip()).split("[.-]");
        String[] right = (b == null ? "0" : b.strip()).split("[.-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String x = i < left.length ? left[i] : "0";
            String y = i < right.length ? right[i] : "0";
            int order = x.matches("\\d{1,9}") && y.matches("\\d{1,9}")
                    ? Integer.compare(Integer.parseInt(x), Integer.parseInt(y))
                    : x.compareTo(y);
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }
}
