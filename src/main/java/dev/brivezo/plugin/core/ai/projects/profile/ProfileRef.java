package dev.brivezo.plugin.core.ai.projects.profile;

import dev.brivezo.plugin.core.ai.projects.Messages;

import java.util.Locale;
import java.util.Optional;

/**
 * Which profile an agent uses: its place and its id, stored as {@code "project:<id>"} or
 * {@code "library:<id>"} (see {@link #toString()}).
 */
public record ProfileRef(Place place, String id) {

    /** Where a profile is kept: with the project, or in the Commander's library for every project. */
    public enum Place {
        PROJECT,
        LIBRARY;

        public String label() {
            return Messages.tr("profile.place." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** The reference a stored profile id names; empty for a null or malformed one. */
    public static Optional<ProfileRef> parse(String profileId) {
        if (profileId == null) {
            return Optional.empty();
        }
        int colon = profileId.indexOf(':');
        if (colon <= 0 || colon == profileId.length() - 1) {
            return Optional.empty();
        }
        String place = profileId.substring(0, colon).toUpperCase(Locale.ROOT);
        for (Place each : Place.values()) {
            if (each.name().equals(place)) {
                return Optional.of(new ProfileRef(each, profileId.substring(colon + 1)));
            }
        }
        return Optional.empty();
    }

    /** The stored form, which {@link #parse} reads back. */
    @Override
    public String toString() {
        return place.name().toLowerCase(Locale.ROOT) + ":" + id;
    }
}
