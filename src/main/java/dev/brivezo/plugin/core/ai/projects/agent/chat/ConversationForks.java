package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.AgentLaunch;
import dev.brivezo.plugin.core.ai.projects.runtime.ForkPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.Value;

import tools.jackson.databind.JsonNode;

final class ConversationForks {

    private ConversationForks() {
    }

    /// One recorded user turn: its words, the vendor's pointer at whatever came before it, and whether a compaction boundary stands between it and what the agent can still remember.
    @Value
    static class Prompt {
        String text;
        /// The vendor's identifier of what came before this prompt; `null` where there is none.
        String before;
        boolean compacted;
    }

    /// Finds the vendor's prompt matching the transcript's prompt at `cut`, searching from the end of the vendor's record and
    /// skipping one match for every later transcript prompt with the same normalized text; -1 where there is none.
    static int locate(List<String> cli, List<String> window, int cut) {
        String wanted = normalized(window.get(cut));
        if (wanted.isEmpty()) {
            return -1;
        }
        int later = 0;
        for (int i = cut + 1; i < window.size(); i++) {
            if (normalized(window.get(i)).equals(wanted)) {
                later++;
            }
        }
        for (int i = cli.size() - 1; i >= 0; i--) {
            if (!normalized(cli.get(i)).endsWith(wanted)) {
                continue;
            }
            if (later-- == 0) {
                return i;
            }
        }
        return -1;
    }

    /// Resolves [#locate] against the vendor's own view of a prompt: the parent link to cut at, null where the vendor records none,
    /// or a refusal where the prompt is not found or lies behind a compaction.
    static ForkPoint forkBefore(String agent, List<Prompt> cli, String source, List<String> window, int cut)
            throws AgentLaunch.Refused {
        int found = locate(cli.stream().map(Prompt::getText).toList(), window, cut);
        if (found < 0) {
            throw new AgentLaunch.Refused(Messages.tr("chat.fork.no.prompt", agent));
        }
        if (cli.get(found).isCompacted()) {
            throw new AgentLaunch.Refused(Messages.tr("chat.fork.compacted", agent));
        }
        String before = cli.get(found).getBefore();
        return before == null ? null : new ForkPoint(source, before);
    }

    /// The user turns of a Claude Code transcript, in record order, each with its parent link and whether a compaction followed it.
    static List<Prompt> claudePrompts(Path projects, String sessionId) throws AgentLaunch.Refused {
        Path file = claudeSession(projects, sessionId);
        var prompts = new ArrayList<Prompt>();
        try (BufferedReader reader = SessionFiles.open(file)) {
            for (JsonNode line : SessionFiles.nodes(reader)) {
                if ("system".equals(line.path("type").asString(""))
                        && "compact_boundary".equals(SessionFiles.text(line, "subtype"))) {
                    // Everything recorded before a boundary is what the summary replaced.
                    prompts.replaceAll(p -> new Prompt(p.getText(), p.getBefore(), true));
                    continue;
                }
                if (!ClaudeCodeSessionSource.isPrompt(line)) {
                    continue;
                }
                String text = ClaudeCodeSessionSource.prompt(ClaudeCodeSessionSource.content(line));
                if (text != null && !text.startsWith("[Request interrupted by user")) {
                    prompts.add(new Prompt(text, SessionFiles.text(line, "parentUuid"), false));
                }
            }
        } catch (IOException e) {
            throw new AgentLaunch.Refused(Messages.tr("chat.fork.read.failed", "Claude Code", e.getMessage()));
        }
        return prompts;
    }

    private static Path claudeSession(Path projects, String sessionId) throws AgentLaunch.Refused {
        String name = sessionId + ".jsonl";
        if (!Files.isDirectory(projects)) {
            throw new AgentLaunch.Refused(Messages.tr("chat.fork.not.in", "Claude Code", projects));
        }
        try (Stream<Path> folders = Files.list(projects)) {
            for (Path folder : folders.filter(Files::isDirectory).toList()) {
                Path file = folder.resolve(name);
                if (Files.isRegularFile(file)) {
                    return file;
                }
            }
        } catch (IOException e) {
            throw new AgentLaunch.Refused(Messages.tr("chat.fork.look.failed", "Claude Code", e.getMessage()));
        }
        throw new AgentLaunch.Refused(Messages.tr("chat.fork.not.in", "Claude Code", projects));
    }

    /// The user turns of a Codex rollout, in record order, one per turn, each with the turn that started before it.
    static List<Prompt> codexPrompts(Path home, String threadId) throws AgentLaunch.Refused {
        Path file = codexRollout(home.resolve("sessions"), threadId);
        try {
            // Whether the rollout records prompts as user_message events, which decides where prompts are read from.
            boolean fromEvents = false;
            try (BufferedReader reader = SessionFiles.open(file)) {
                String line = reader.readLine();
                while (line != null && !fromEvents) {
                    fromEvents = line.contains("\"type\":\"user_message\"");
                    line = reader.readLine();
                }
            }
            var prompts = new ArrayList<Prompt>();
            String turn = null;
            String previous = null;
            String prompted = null;
            try (BufferedReader reader = SessionFiles.open(file)) {
                for (JsonNode line : SessionFiles.nodes(reader)) {
                    JsonNode payload = line.path("payload");
                    String started = "event_msg".equals(line.path("type").asString(""))
                            && "task_started".equals(payload.path("type").asString(""))
                            ? SessionFiles.text(payload, "turn_id") : null;
                    if (started != null && !started.equals(turn)) {
                        previous = turn;
                        turn = started;
                    }
                    String text = CodexSessionSource.promptText(line, fromEvents);
                    if (text != null && turn != null && !turn.equals(prompted)) {
                        prompted = turn;
                        prompts.add(new Prompt(text, previous, false));
                    }
                }
            }
            return prompts;
        } catch (IOException e) {
            throw new AgentLaunch.Refused(Messages.tr("chat.fork.read.failed", "Codex", e.getMessage()));
        }
    }

    private static Path codexRollout(Path sessions, String threadId) throws AgentLaunch.Refused {
        String suffix = "-" + threadId.toLowerCase(Locale.ROOT) + ".jsonl";
        if (Files.isDirectory(sessions)) {
            try (Stream<Path> walk = Files.walk(sessions, 4)) {
                Optional<Path> found = walk
                        .filter(file -> {
                            String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                            return name.startsWith("rollout-") && name.endsWith(suffix)
                                    && Files.isRegularFile(file);
                        })
                        .findFirst();
                if (found.isPresent()) {
                    return found.get();
                }
            } catch (IOException | UncheckedIOException e) {
                throw new AgentLaunch.Refused(Messages.tr("chat.fork.look.failed", "Codex", e.getMessage()));
            }
        }
        throw new AgentLaunch.Refused(Messages.tr("chat.fork.not.in", "Codex", sessions));
    }

    private static String normalized(String text) {
        return text == null ? "" : text.strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
