package dev.brivezo.plugin.core.ai.projects.profile;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * The two folders profiles are kept in: the project's and the library's. A profile's id is its
 * file name without {@code .json}.
 */
@Slf4j
public final class ProfilePlaces {

    private static final String SUFFIX = ".json";

    private final Path project;
    private final Path library;

    public ProfilePlaces(Path project, Path library) {
        this.project = project;
        this.library = library;
    }

    /** A profile and where it was found. */
    public record Located(ProfileRef ref, Profile profile) {
    }

    /** The project's profiles, then the library's, each by name. A broken file is skipped. */
    public List<Located> list() {
        List<Located> found = new ArrayList<>(in(ProfileRef.Place.PROJECT));
        found.addAll(in(ProfileRef.Place.LIBRARY));
        return found;
    }

    public Optional<Located> find(ProfileRef ref) {
        Path file = folder(ref.place()).resolve(ref.id() + SUFFIX);
        return Optional.ofNullable(Json.readOrDefault(file, Profile.class, null))
            .map(profile -> located(ref, profile));
    }

    /** A library profile copied into the project under the same id; empty when it cannot be written. */
    public Optional<Located> copyToProject(Located located) {
        ProfileRef ref = new ProfileRef(ProfileRef.Place.PROJECT, located.ref().id());
        try {
            Json.write(project.resolve(ref.id() + SUFFIX), located.profile());
            return Optional.of(located(ref, located.profile()));
        } catch (IOException e) {
            log.warn("Could not copy the profile {} into the project: {}", ref.id(), e.getMessage());
            return Optional.empty();
        }
    }

    private List<Located> in(ProfileRef.Place place) {
        Path folder = folder(place);
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        List<Located> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(SUFFIX)).toList()) {
                String name = file.getFileName().toString();
                try {
                    Profile profile = Json.read(file, Profile.class);
                    found.add(located(new ProfileRef(place, name.substring(0, name.length() - SUFFIX.length())), profile));
                } catch (IOException e) {
                    log.debug("Skipped the profile {}: {}", file, e.getMessage());
                }
            }
        } catch (IOException e) {
            log.warn("Could not list the profiles in {}: {}", folder, e.getMessage());
        }
        found.sort(Comparator.comparing(each -> String.valueOf(each.profile().displayName()).toLowerCase(Locale.ROOT)));
        return found;
    }

    /** The file name is the id, whatever the file says. */
    private static Located located(ProfileRef ref, Profile profile) {
        profile.setId(ref.id());
        return new Located(ref, profile);
    }

    private Path folder(ProfileRef.Place place) {
        return place == ProfileRef.Place.PROJECT ? project : library;
    }
}
