package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.model.AgentDefinition;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

/**
 * Brings conversations from other agents into Brivezo, reading their transcripts straight
 * off disk and replaying the tail into a fresh Brivezo session.
 *
 * <p>Nothing is recreated inside the other agent, and the two are never linked: Brivezo
 * takes its own copy of the conversation and the original is left untouched.
 */
public final class SessionImports {

    /**
     * The most characters of a transcript replayed; past it, the oldest lines are dropped
     * so the replay stays well inside the context window.
     */
    static final int MAX_TRANSCRIPT_CHARS = 900_000;

    private final List<SessionSource> sources;

    SessionImports(List<SessionSource> sources) {
        this.sources = List.copyOf(sources);
    }

    /** The sources that know where to look on this machine. */
    public static SessionImports onThisMachine() {
        return new SessionImports(List.of(
                ClaudeCodeSessionSource.onThisMachine(),
                CodexSessionSource.onThisMachine(),
                PiSessionSource.onThisMachine(),
                OpenCodeSessionSource.onThisMachine(),
                GrokSessionSource.onThisMachine(),
                AntigravitySessionSource.onThisMachine()));
    }

    /** What looking for conversations found, and what was too broken to name. */
    @lombok.Getter
    public static final class Scan {
        private final List<ForeignSession> sessions;
        private final List<String> problems;

        Scan(List<ForeignSession> sessions, List<String> problems) {
            this.sessions = List.copyOf(sessions);
            this.problems = List.copyOf(problems);
        }
    }

    /** Lists the conversations worth offering, newest first, asking all sources at once. */
    public Scan scan(Predicate<Path> wanted) {
        List<ForeignSession> sessions = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        // Each source walks its own directory tree. Run them at once: the walks are
        // disk-bound and independent, and one slow source must not hold up the others.
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Future<List<ForeignSession>>> pending = new ArrayList<>();
            for (SessionSource source : sources) {
                pending.add(executor.submit(() -> source.list(wanted)));
            }
            for (int i = 0; i < sources.size(); i++) {
                try {
                    sessions.addAll(pending.get(i).get());
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    problems.add(sources.get(i).agentName() + ": "
                            + (cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage()));
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return new Scan(grouped(sessions), problems);
    }

    /**
     * Joins the files of one conversation into one entry, so the same work is not listed
     * twice. The newest file names it; the ids of the rest ride along as {@code copies}.
     */
    static List<ForeignSession> grouped(List<ForeignSession> sessions) {
        // Newest first, so the first file of each conversation is the one that names it.
        List<ForeignSession> ordered = new ArrayList<>(sessions);
        ordered.sort(Comparator.comparing(ForeignSession::getUpdatedAt,
                Comparator.nullsLast(Comparator.reverseOrder())));
        LinkedHashMap<String, List<ForeignSession>> byConversation = new LinkedHashMap<>();
        for (ForeignSession session : ordered) {
            byConversation.computeIfAbsent(session.conversationKey(), key -> new ArrayList<>()).add(session);
        }
        List<ForeignSession> distinct = new ArrayList<>();
        for (List<ForeignSession> group : byConversation.values()) {
            ForeignSession newest = group.getFirst();
            distinct.add(group.size() == 1 ? newest : newest.toBuilder()
                    .copies(group.subList(1, group.size()).stream().map(ForeignSession::getId).toList())
                    .build());
        }
        return distinct;
    }

    /** The window kind a session opens in, named after its backend. */
    public static String windowKind(ForeignSession session) {
        return "chat." + session.getBackendId();
    }

    /** The agent a session opens as. */
    public static AgentDefinition agentFor(ForeignSession session, Path folder, String name) {
        AgentDefinition agent = new AgentDefinition();
        agent.setId(UUID.randomUUID().toString());
        agent.setName(name);
        agent.setNamedAfterConversation(true);
        agent.setWindowKind(windowKind(session));
        // Inside the project folder it is stored relative to it, so the project can be
        // opened under another path.
        Path cwd = session.getWorkingDirectory();
        agent.setWorkingDirectory(cwd.startsWith(folder)
                ? folder.relativize(cwd).toString() : cwd.toString());
        return agent;
    }

    /**
     * The name an imported conversation takes by default: its title, cut when it is too
     * long for a tab, or the agent's name when the title is empty.
     */
    public static String agentName(ForeignSession session) {
        String title = session.displayTitle().strip();
        String name = title.length() <= 48 ? title : title.substring(0, 45).strip() + "...";
        return name.isEmpty() ? session.getAgentName() : name;
    }

    /**
     * The transcript as Brivezo event lines, in order, keeping the most recent ones when it
     * has to be cut.
     */
    public String transcript(ForeignSession session) throws IOException {
        SessionSource source = sources.stream()
                .filter(candidate -> candidate.backendId().equals(session.getBackendId()))
                .findFirst()
                .orElseThrow(() -> new IOException("No reader for " + session.getAgentName() + " sessions."));
        return transcript(session, source.history(session));
    }

    /** Holds to the budget, and says where the replay starts. */
    static String transcript(ForeignSession session, List<AgentEvent> events) {
        LinkedList<String> kept = new LinkedList<>();
        int size = 0;
        for (AgentEvent event : events) {
            String line = Json.toJsonLine(event);
            kept.add(line);
            size += line.length() + 1;
        }
        // The older end goes first. It is what a resumed agent is least likely to need.
        boolean cut = false;
        while (size > MAX_TRANSCRIPT_CHARS && !kept.isEmpty()) {
            size -= kept.removeFirst().length() + 1;
            cut = true;
        }

        StringBuilder out = new StringBuilder();
        // The replayed history has to say what it is: an imported conversation.
        out.append(Json.toJsonLine(new AgentEvent.Notice(
                Messages.tr("chat.import.notice", session.getAgentName(), session.getId()),
                false))).append('\n');
        if (cut) {
            // An unexplained gap reads as the conversation breaking off. Say what was dropped.
            out.append(Json.toJsonLine(new AgentEvent.Notice(
                    Messages.tr("chat.import.cut", session.getAgentName()), false))).append('\n');
        }
        for (String line : kept) {
            out.append(line).append('\n');
        }
        return out.toString();
    }

}
