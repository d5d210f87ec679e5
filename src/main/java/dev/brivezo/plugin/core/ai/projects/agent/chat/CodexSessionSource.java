/*
 * Lists Codex conversations from rollout-*.jsonl files under the home's sessions folder and
 * replays one as chat events. list finds the files and builds a summary of each from its
 * session_meta first line and first user message. The title comes from a name in
 * session_index.jsonl when there is one, and the results are sorted newest first. history reads
 * the chosen file twice: first to pick which channel supplies user messages, then to feed each
 * JSON line through read into an ImportedHistory. read and promptText take that channel flag from
 * their caller.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.MissingNode;

final class CodexSessionSource implements SessionSource {

	/**
	 * Codex home folder; sessions and session_index.jsonl are both resolved against it.
	 */
	private final Path home;

	CodexSessionSource(Path home) {
		this.home = home;
	}

	static CodexSessionSource onThisMachine() {
		return new CodexSessionSource(homeOnThisMachine());
	}

	/**
	 * CODEX_HOME wins when it is set and non-blank; otherwise .codex under user.home, e.g.
	 * /home/a/.codex.
	 */
	static Path homeOnThisMachine() {
		String configured = System.getenv("CODEX_HOME");
		return configured == null || configured.isBlank()
				? Path.of(System.getProperty("user.home"), ".codex")
				: Path.of(configured);
	}

	@Override
	public String backendId() {
		return "codex";
	}

	@Override
	public String agentName() {
		return "Codex";
	}

	@Override
	public List<ForeignSession> list(Predicate<Path> wanted) throws IOException {
		Path sessions = home.resolve("sessions");
		if (!Files.isDirectory(sessions)) {
			return List.of();
		}
		List<Path> files;
		// Depth 4 limits the walk to files at most four levels below sessions; rollout files
		// deeper than that are not listed.
		try (Stream<Path> walk = Files.walk(sessions, 4)) {
			files = walk
					.filter(file -> {
						String name = file.getFileName().toString();
						return name.startsWith("rollout-") && name.endsWith(".jsonl")
								&& Files.isRegularFile(file);
					})
					.toList();
		}
		// The index is read once per listing and shared by every summary.
		Map<String, String> names = threadNames();
		var found = new ArrayList<ForeignSession>();
		for (Path file : files) {
			try {
				// A null summary means the file is not a session the caller wants, or has no user
				// text to title it.
				ForeignSession session = summary(file, wanted, names);
				if (session != null) {
					found.add(session);
				}
			} catch (IOException | RuntimeException e) {
				// A file that cannot be read is skipped.
			}
		}
		// Most recent modification first; sessions without an updatedAt go last.
		found.sort(Comparator.comparing(ForeignSession::getUpdatedAt,
				Comparator.nullsLast(Comparator.reverseOrder())));
		return found;
	}

	/** Thread names from Codex's session index, by session id. */
	private Map<String, String> threadNames() {
		var names = new HashMap<String, String>();
		Path index = home.resolve("session_index.jsonl");
		if (!Files.isRegularFile(index)) {
			return names;
		}
		try (BufferedReader reader = SessionFiles.open(index)) {
			// A later index line for the same id overwrites an earlier one, so the last name wins.
			for (JsonNode node : SessionFiles.nodes(reader)) {
				String id = SessionFiles.text(node, "id");
				String name = SessionFiles.text(node, "thread_name");
				if (id != null && name != null) {
					names.put(id, name);
				}
			}
		} catch (IOException e) {
			// Missing names degrade the title to the prompt; they do not hide the session.
		}
		return names;
	}

	private ForeignSession summary(Path file, Predicate<Path> wanted, Map<String, String> names)
			throws IOException {
		try (BufferedReader reader = SessionFiles.open(file)) {
			// The first line must be a session_meta record; anything else, including an empty
			// file, is not listed.
			JsonNode meta = SessionFiles.node(reader.readLine());
			if (meta == null || !"session_meta".equals(meta.path("type").asString(""))) {
				return null;
			}
			JsonNode payload = meta.path("payload");
			if (payload.path("source").isObject()) {
				return null; // sessions with a structured source are not listed
			}
			String id = SessionFiles.text(payload, "id");
			// The cwd text becomes a folder, which is passed to the caller's filter. Sessions
			// lacking an id or a folder are skipped.
			Path folder = SessionFiles.folder(SessionFiles.text(payload, "cwd"));
			if (id == null || folder == null || !wanted.test(folder)) {
				return null;
			}
			// Title the thread by its first user message that has text.
			String prompt = null;
			// Lines are matched as raw text first, so only candidate lines are parsed. The loop
			// stops at the first one that yields non-null text.
			for (String line = reader.readLine(); line != null && prompt == null; line = reader.readLine()) {
				if (line.contains("\"user_message\"") || line.contains("\"UserMessage\"")) {
					prompt = userText(SessionFiles.node(line));
				}
			}
			// A session with no user text is left out of the list.
			if (prompt == null) {
				return null;
			}
			// The start time comes from the payload timestamp, falling back to the meta line's own
			// timestamp. updatedAt is the file's modification time.
			Instant started = SessionFiles.instant(payload, "timestamp");
			// A thread name from the index takes precedence over the title built from the prompt.
			return ForeignSession.builder()
					.backendId(backendId())
					.agentName(agentName())
					.id(id)
					.workingDirectory(folder)
					.title(names.getOrDefault(id, SessionFiles.title(prompt)))
					.startedAt(started != null ? started : SessionFiles.instant(meta, "timestamp"))
					.updatedAt(SessionFiles.modified(file))
					.file(file)
					.conversation(SessionFiles.text(payload, "forked_from_id"))
					.build();
		}
	}

	@Override
	public List<AgentEvent> history(ForeignSession session) throws IOException {
		// User messages are read from one channel only: user_message events when the file has
		// them, completed UserMessage items otherwise.
		boolean fromEvents = false;
		try (BufferedReader reader = SessionFiles.open(session.getFile())) {
			// The first pass only scans raw text and stops at the first line holding the compact
			// "type":"user_message" form.
			for (String line = reader.readLine(); line != null && !fromEvents; line = reader.readLine()) {
				fromEvents = line.contains("\"type\":\"user_message\"");
			}
		}
		var history = new ImportedHistory();
		// The second pass reopens the file because the first reader has been read past its start.
		try (BufferedReader reader = SessionFiles.open(session.getFile())) {
			for (JsonNode node : SessionFiles.nodes(reader)) {
				read(node, fromEvents, history);
			}
		}
		return history.events();
	}

	/**
	 * Dispatches one JSON line by its top-level type; types not named here add nothing to the
	 * history.
	 */
	static void read(JsonNode node, boolean fromEvents, ImportedHistory history) {
		Instant at = SessionFiles.instant(node, "timestamp");
		JsonNode payload = node.path("payload");
		switch (node.path("type").asString("")) {
			case "event_msg" -> event(payload, fromEvents, at, history);
			case "response_item" -> item(payload, at, history);
			case "compacted" -> history.notice("The conversation was compacted.");
			default -> { }
		}
	}

	private static void event(JsonNode payload, boolean fromEvents, Instant at, ImportedHistory history) {
		switch (payload.path("type").asString("")) {
			// Exactly one of the two channels is kept, so no question is shown twice.
			case "user_message" -> {
				if (fromEvents) {
					history.user(SessionFiles.text(payload, "message"), at);
				}
			}
			case "item_completed" -> {
				if (!fromEvents && "UserMessage".equals(payload.path("item").path("type").asString(""))) {
					history.user(itemText(payload.path("item")), at);
				}
			}
			// duration_ms is passed only when present, otherwise null.
			case "task_complete" -> history.turnEnded(false, null,
					payload.has("duration_ms") ? payload.path("duration_ms").asLong() : null, at);
			// An aborted turn passes true with the notice "Interrupted." and no duration.
			case "turn_aborted" -> history.turnEnded(true, "Interrupted.", null, at);
			default -> { }
		}
	}

	private static void item(JsonNode payload, Instant at, ImportedHistory history) {
		switch (payload.path("type").asString("")) {
			case "message" -> {
				// Only assistant messages become replies, one reply per output_text block. User
				// text is recorded from the event_msg lines instead.
				if ("assistant".equals(payload.path("role").asString(""))) {
					for (JsonNode block : payload.path("content")) {
						if ("output_text".equals(block.path("type").asString(""))) {
							history.reply(block.path("text").asString(""), at);
						}
					}
				}
			}
			// Only the reasoning summary is replayed.
			case "reasoning" -> {
				// Non-blank summary parts are joined with blank lines. thought is called even when
				// the summary ends up empty.
				StringBuilder summary = new StringBuilder();
				for (JsonNode part : payload.path("summary")) {
					String text = part.path("text").asString("");
					if (!text.isBlank()) {
						summary.append(summary.isEmpty() ? "" : "\n\n").append(text);
					}
				}
				history.thought(summary.toString(), at);
			}
			case "function_call" -> {
				// The arguments arrive as a JSON string and are parsed before the title and detail
				// are taken. Text that cannot be parsed is kept as a string node.
				JsonNode arguments = parsed(payload.path("arguments").asString(""));
				history.toolCall(SessionFiles.text(payload, "call_id"),
						payload.path("name").asString("tool"),
						SessionFiles.toolTitle(arguments), SessionFiles.toolDetail(arguments), at);
			}
			case "custom_tool_call" -> {
				JsonNode input = payload.path("input");
				history.toolCall(SessionFiles.text(payload, "call_id"),
						payload.path("name").asString("tool"),
						SessionFiles.toolTitle(input), SessionFiles.toolDetail(input), at);
			}
			case "local_shell_call" -> {
				JsonNode action = payload.path("action");
				// Shell calls are titled from their action and carry no detail.
				history.toolCall(SessionFiles.text(payload, "call_id"), "shell",
						SessionFiles.toolTitle(action), "", at);
			}
			// Both output kinds are matched to their call by call_id, and each is passed with
			// false.
			case "function_call_output", "custom_tool_call_output" ->
					history.toolResult(SessionFiles.text(payload, "call_id"), false,
							output(payload.path("output")), at);
			// Web searches are keyed by the item's id, not a call_id, and no toolResult is
			// recorded for them here.
			case "web_search_call" -> history.toolCall(SessionFiles.text(payload, "id"), "web_search",
					SessionFiles.toolTitle(payload.path("action")), "", at);
			default -> { }
		}
	}

	/**
	 * The text typed at the prompt, or {@code null} when the line holds no user message.
	 */
	static String promptText(JsonNode node, boolean fromEvents) {
		// Unlike userText, this also checks the top-level type and honours the channel flag, so a
		// prompt present in both channels is returned from only one.
		JsonNode payload = node.path("payload");
		if (!"event_msg".equals(node.path("type").asString(""))) {
			return null;
		}
		return switch (payload.path("type").asString("")) {
			case "user_message" -> fromEvents ? SessionFiles.text(payload, "message") : null;
			case "item_completed" -> !fromEvents
					&& "UserMessage".equals(payload.path("item").path("type").asString(""))
					? itemText(payload.path("item")) : null;
			default -> null;
		};
	}

	/**
	 * Ignores the channel flag; it is called while titling a session, where either channel can
	 * supply the text.
	 */
	private static String userText(JsonNode node) {
		if (node == null) {
			return null;
		}
		JsonNode payload = node.path("payload");
		return switch (payload.path("type").asString("")) {
			case "user_message" -> SessionFiles.text(payload, "message");
			case "item_completed" -> "UserMessage".equals(payload.path("item").path("type").asString(""))
					? itemText(payload.path("item")) : null;
			default -> null;
		};
	}

	private static String itemText(JsonNode item) {
		// Non-blank text parts are joined by blank lines, and the result is null when there are
		// none; parts "a", " ", "b" give "a\n\nb".
		StringBuilder text = new StringBuilder();
		for (JsonNode part : item.path("content")) {
			String piece = part.path("text").asString("");
			if (!piece.isBlank()) {
				text.append(text.isEmpty() ? "" : "\n\n").append(piece);
			}
		}
		return text.isEmpty() ? null : text.toString();
	}

	private static String output(JsonNode output) {
		// For a string, {"output":"ok"} is unwrapped to ok, and any other string is returned as
		// is. For an array, text parts are concatenated and image parts become "[image]" lines; a
		// missing node yields "".
		if (output.isString()) {
			String text = output.asString();
			// A tool result may arrive wrapped as JSON; unwrap it.
			if (text.startsWith("{\"output\"")) {
				JsonNode wrapped = parsed(text);
				if (wrapped.path("output").isString()) {
					return wrapped.path("output").asString();
				}
			}
			return text;
		}
		StringBuilder text = new StringBuilder();
		for (JsonNode part : output) {
			if (part.has("text")) {
				text.append(part.path("text").asString(""));
			} else if (part.has("image_url")) {
				text.append("[image]\n");
			}
		}
		return text.toString();
	}

	/**
	 * Parse failures are not thrown. A null result becomes a MissingNode, and unparsable input
	 * becomes a string node holding the raw text.
	 */
	private static JsonNode parsed(String json) {
		try {
			JsonNode node = Json.fromJson(json, JsonNode.class);
			return node == null ? MissingNode.getInstance() : node;
		} catch (IOException | RuntimeException e) {
			return JsonNodeFactory.instance.stringNode(json);
		}
	}

}
