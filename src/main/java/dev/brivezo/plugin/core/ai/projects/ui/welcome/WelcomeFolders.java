/*
 * Groups the sessions from every agent CLI into one card per project root and orders the cards and
 * their sessions newest first. Each working directory is resolved once to the nearest ancestor
 * that has a .git entry, stopping before the home directory, and sessions with no working
 * directory are dropped. The groups then feed the recent-folder list and the conversation count
 * shown in the chooser.
 */
package dev.brivezo.plugin.core.ai.projects.ui.welcome;

import dev.brivezo.plugin.core.ai.projects.agent.chat.ForeignSession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Turns the agent CLIs' raw sessions into what the welcome chooser lists: the
 * conversations of a project often live in several backends' stores and date
 * from different launches, but belong together. Grouping is by project root
 * (the nearest ancestor holding a {@code .git} marker), so sessions started
 * deep inside one checkout still land in the same card.
 */
public final class WelcomeFolders {

    private WelcomeFolders() {
    }

    /** One card: a project root and every conversation seen there. */
    @Getter
    public static final class Group {
        private final Path folder;
        /** Newest first. */
        private final List<ForeignSession> sessions;
        private final List<String> backendIds;

        Group(Path folder, List<ForeignSession> sessions) {
            this.folder = folder;
            // Sessions are copied as given; group passes them already newest first.
            this.sessions = List.copyOf(sessions);
            // Distinct backend ids in first-seen order, so the backend of the newest session comes
            // first.
            this.backendIds = backendIds(sessions);
        }

        /** The most recent conversation in the folder. */
        public Instant updatedAt() {
            // Null timestamps are skipped; the result is null when no session in the group has
            // one.
            return sessions.stream()
                    .map(ForeignSession::getUpdatedAt)
                    .filter(t -> t != null)
                    .max(Comparator.naturalOrder())
                    .orElse(null);
        }

        /** The folder's own name, for display. */
        public String name() {
            Path leaf = folder.getFileName();
            // A root path such as "/" has no file name, so the full path string is shown instead.
            return leaf == null ? folder.toString() : leaf.toString();
        }
    }

    /**
     * Groups conversations by project root, newest folders and newest
     * conversations first. Conversations with no directory on record are
     * ignored - with nowhere to attach they cannot be carried anywhere.
     */
    public static List<Group> group(List<ForeignSession> sessions, Path home) {
        var newestFirst = new ArrayList<>(sessions);
        // Sessions with no timestamp sort last, so they never decide a group's position.
        newestFirst.sort(Comparator.comparing(ForeignSession::getUpdatedAt,
                Comparator.nullsLast(Comparator.reverseOrder())));

        // Resolve each working directory to its root once, not per conversation -
        // the parent walk touches the disk.
        Map<Path, Path> rootOf = new HashMap<>();
        // Insertion-ordered, so each folder keeps the position of its newest session, which was
        // seen first.
        Map<Path, List<ForeignSession>> grouped = new LinkedHashMap<>();
        for (ForeignSession s : newestFirst) {
            Path wd = s.getWorkingDirectory();
            if (wd == null) {
                continue;
            }
            Path root = rootOf.computeIfAbsent(
                    wd.toAbsolutePath().normalize(), dir -> projectFolder(dir, home));
            grouped.computeIfAbsent(root, r -> new ArrayList<>()).add(s);
        }

        var groups = new ArrayList<Group>();
        grouped.forEach((folder, list) -> groups.add(new Group(folder, list)));
        return groups;
    }

    /**
     * The project a directory belongs to: the nearest ancestor holding a
     * {@code .git} marker when there is one, otherwise the directory itself. The
     * walk stops at the user's home, which is never taken as a project.
     */
    public static Path projectFolder(Path cwd, Path home) {
        Path normalHome = home == null ? null : home.toAbsolutePath().normalize();
        Path dir = cwd;
        // The walk never tests the home directory or a filesystem root for .git. With cwd
        // /u/me/repo/src and home /u/me, it checks src, then repo, and returns repo if repo has
        // .git; if neither has one, it reaches /u/me, stops, and returns src.
        while (dir != null && !dir.equals(normalHome) && dir.getParent() != null) {
            if (Files.exists(dir.resolve(".git"))) {
                return dir;
            }
            dir = dir.getParent();
        }
        return cwd;
    }

    /** The {@code limit} most recent folders that still exist - the recent-work list. */
    public static List<Path> recentFolders(List<Group> groups, int limit) {
        return groups.stream()
                .map(Group::getFolder)
                .filter(Files::isDirectory)
                .limit(limit)
                .toList();
    }

    /** Conversations the chooser counted, for its caption. */
    public static int conversationCount(List<Group> groups) {
        return groups.stream().mapToInt(g -> g.getSessions().size()).sum();
    }

    public static List<String> backendIds(List<ForeignSession> sessions) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        sessions.forEach(s -> ids.add(s.getBackendId()));
        return List.copyOf(ids);
    }
}
