package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import tools.jackson.databind.JsonNode;

/**
 * Finds the Claude Code conversations kept on this machine and replays them as events.
 *
 * <h2>Where the files live</h2>
 *
 * Below the config directory, under {@code projects/}, sits one folder per working directory holding
 * one {@code .jsonl} file per session. {@link #list} does not derive the working directory from the
 * folder's name; it reads {@code cwd} off the records themselves, and a later {@code relocated} record
 * overrides it.
 *
 * <h2>Titles</h2>
 *
 * {@code custom-title} wins over {@code ai-title} wins over a title drawn from the first prompt.
 */
final class ClaudeCodeSessionSource implements SessionSource
{

  /**
   * A slash command arrives as markup, not prose; it is folded back to the command as typed.
   */
  private static final Pattern COMMAND_NAME = Pattern.compile("<command-name>(.*?)</command-name>", Pattern.DOTALL);

  private static final Pattern COMMAND_ARGS = Pattern.compile("<command-args>(.*?)</command-args>", Pattern.DOTALL);

  /** A shell command typed after {@code !} is echoed as markup the same way. */
  private static final Pattern BASH_INPUT = Pattern.compile("<bash-input>(.*?)</bash-input>", Pattern.DOTALL);

  /** How the user record left by an interrupted turn begins. */
  static final String INTERRUPTED = "[Request interrupted by user";

  /** How far in to look for a working directory before giving a session up. */
  private static final int HEAD_LINES = 200;

  private final Path projects;

  ClaudeCodeSessionSource(Path projects)
  {
    this.projects = projects;
  }

  /** This machine's own store: {@code projects} under {@code $CLAUDE_CONFIG_DIR}, or under {@code ~/.claude}. */
  static ClaudeCodeSessionSource onThisMachine()
  {
    return new ClaudeCodeSessionSource(projectsOnThisMachine());
  }

  static Path projectsOnThisMachine()
  {
    String configured = System.getenv("CLAUDE_CONFIG_DIR");
    Path home = configured == null || configured.isBlank()
        ? Path.of(System.getProperty("user.home"), ".claude")
        : Path.of(configured);
    return home.resolve("projects");
  }

  @Override
  public String backendId()
  {
    return "claude-code";
  }

  @Override
  public String agentName()
  {
    return "Claude Code";
  }

  @Override
  public List<ForeignSession> list(Predicate<Path> wanted) throws IOException
  {
    if (!Files.isDirectory(projects))
    {
      return List.of();
    }
    List<Path> files = new ArrayList<>();
    try (Stream<Path> folders = Files.list(projects))
    {
      for (Path folder : folders.filter(Files::isDirectory).toList())
      {
        try (Stream<Path> sessions = Files.list(folder))
        {
          sessions.filter(f -> f.getFileName().toString().endsWith(".jsonl") && Files.isRegularFile(f))
              .forEach(files::add);
        }
        catch (IOException gone)
        {
          // a folder that cannot be listed simply contributes nothing
        }
      }
    }
    List<ForeignSession> found = new ArrayList<>();
    for (Path file : files)
    {
      try
      {
        ForeignSession s = summary(file, wanted);
        if (s != null)
        {
          found.add(s);
        }
      }
      catch (IOException | RuntimeException skip)
      {
        // One unreadable transcript must not blank the whole list.
      }
    }
    found.sort(Comparator.comparing(ForeignSession::getUpdatedAt, Comparator.nullsLast(Comparator.reverseOrder())));
    return found;
  }

  /**
   * The cheap pass: enough to recognise, never the whole transcript. Only lines that may carry a title,
   * a relocation, the working directory or the first prompt are parsed. A session whose first
   * {@link #HEAD_LINES} lines name no working directory is given up, and one whose directory, after
   * any relocation, is not wanted is left out.
   */
  private ForeignSession summary(Path file, Predicate<Path> wanted) throws IOException
  {
    Path folder = null;
    Instant started = null;
    String prompt = null;
    String aiTitle = null;
    String customTitle = null;
    String first = null;
    int lines = 0;

    try (BufferedReader reader = SessionFiles.open(file))
    {
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        lines++;
        boolean titled = line.contains("\"ai-title\"") || line.contains("\"custom-title\"");
        boolean relocated = line.contains("\"relocated\"");
        boolean needed = titled || relocated || folder == null && line.contains("\"cwd\"")
            || prompt == null && line.contains("\"type\":\"user\"");
        if (!needed)
        {
          if (folder == null && lines > HEAD_LINES)
          {
            return null; // no working directory in the head of the file
          }
          continue;
        }
        JsonNode line2 = SessionFiles.node(line);
        if (line2 == null)
        {
          continue; // not a record
        }
        // Titles and relocations are read wherever they appear.
        switch (line2.path("type").asString(""))
        {
          case "ai-title" -> aiTitle = SessionFiles.text(line2, "aiTitle");
          case "custom-title" -> customTitle = SessionFiles.text(line2, "customTitle");
          case "relocated" ->
          {
            Path now = SessionFiles.folder(SessionFiles.text(line2, "relocatedCwd"));
            folder = now != null ? now : folder;
          }
          default ->
          {
          }
        }
        if (folder == null)
        {
          // Whether it is wanted is asked at the end: a later relocation may still move it.
          folder = SessionFiles.folder(SessionFiles.text(line2, "cwd"));
        }
        if (started == null)
        {
          started = SessionFiles.instant(line2, "timestamp");
        }
        if (prompt == null && isPrompt(line2))
        {
          prompt = prompt(content(line2));
          first = SessionFiles.text(line2, "uuid"); // the record id of the first prompt
        }
      }
    }

    if (folder == null || prompt == null || !wanted.test(folder))
    {
      // No prompt: a session that was opened and never addressed is not a conversation.
      return null;
    }
    String name = file.getFileName().toString();
    return ForeignSession.builder()
        .backendId(backendId())
        .agentName(agentName())
        .id(name.substring(0, name.length() - ".jsonl".length()))
        .workingDirectory(folder)
        .title(customTitle != null ? customTitle : aiTitle != null ? aiTitle : SessionFiles.title(prompt))
        .startedAt(started)
        .updatedAt(SessionFiles.modified(file))
        .file(file)
        .conversation(first)
        .build();
  }

  /** The long pass: the transcript replayed into events, in the shapes the UI already renders. */
  @Override
  public List<AgentEvent> history(ForeignSession session) throws IOException
  {
    ImportedHistory history = new ImportedHistory();
    try (BufferedReader reader = SessionFiles.open(session.getFile()))
    {
      for (JsonNode line : SessionFiles.nodes(reader))
      {
        read(line, history);
      }
    }
    return history.events();
  }

  static void read(JsonNode line, ImportedHistory history)
  {
    if (line.path("isSidechain").asBoolean(false))
    {
      return; // a sub-agent's own conversation
    }
    Instant at = SessionFiles.instant(line, "timestamp");
    switch (line.path("type").asString(""))
    {
      case "user" -> user(line, at, history);
      case "assistant" -> assistant(line, at, history);
      case "system" ->
      {
        switch (line.path("subtype").asString(""))
        {
          case "turn_duration" ->
            // Closes a finished turn, with its duration when recorded.
            history.turnEnded(false, null, line.has("durationMs") ? line.path("durationMs").asLong() : null, at);
          case "compact_boundary" -> history.notice("The conversation was compacted.");
          // Other system records are not shown.
          default ->
          {
          }
        }
      }
      default ->
      {
      }
    }
  }

  private static void user(JsonNode line, Instant at, ImportedHistory history)
  {
    if (line.path("isCompactSummary").asBoolean(false))
    {
      return; // a summary written at compaction, not typed by the user
    }
    // Tool results come back inside user records.
    JsonNode content = content(line);
    if (content.isArray())
    {
      for (JsonNode block : content)
      {
        if ("tool_result".equals(block.path("type").asString("")))
        {
          history.toolResult(SessionFiles.text(block, "tool_use_id"), block.path("is_error").asBoolean(false),
              ClaudeStreamTranslator.contentText(block.path("content")), at);
        }
      }
    }
    if (!isPrompt(line))
    {
      return; // a result, not words
    }
    String text = prompt(content);
    if (text == null)
    {
      return; // a local command or its output, recorded and never said
    }
    if (text.startsWith(INTERRUPTED))
    {
      // An interruption ends the turn rather than opening a new one.
      history.turnEnded(true, "Interrupted by the user.", null, at);
      return;
    }
    history.user(text, at);
  }

  private static void assistant(JsonNode line, Instant at, ImportedHistory history)
  {
    for (JsonNode block : content(line))
    {
      switch (block.path("type").asString(""))
      {
        case "text" -> history.reply(block.path("text").asString(""), at);
          case "thinking" -> history.thought(block.path("thinking").asString(""), at);
          case "tool_use" -> {
            String name = block.path("name").asString("tool");
            JsonNode input = block.path("input");
            history.toolCall(SessionFiles.text(block, "id"), name, ClaudeStreamTranslator.title(name, input),
                ClaudeStreamTranslator.detail(name, input), at);
          }
          default ->
            // Other block types are not shown.
            {
            }
      }
    }
  }

  static JsonNode content(JsonNode line)
  {
    return line.path("message").path("content");
  }

  /**
   * Whether a record is something the user typed: a main-chain user record that is neither meta nor a
   * compaction summary, whose content is a string or holds at least one text block.
   */
  static boolean isPrompt(JsonNode line)
  {
    if (!"user".equals(line.path("type").asString("")) || line.path("isMeta").asBoolean(false)
        || line.path("isSidechain").asBoolean(false) || line.path("isCompactSummary").asBoolean(false))
    {
      return false;
    }
    JsonNode content = content(line);
    if (content.isString())
    {
      return true;
    }
    for (JsonNode block : content)
    {
      if ("text".equals(block.path("type").asString("")))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * What the user asked for, in the words they asked it: the text blocks joined, with command and
   * shell-input markup folded back to what was typed.
   *
   * @return {@code null} for empty text and for records of a local command, its output, or a system
   *         reminder
   */
  static String prompt(JsonNode content)
  {
    String text;
    if (content.isString())
    {
      text = content.asString();
    }
    else
    {
      StringBuilder joined = new StringBuilder();
      for (JsonNode block : content)
      {
        if ("text".equals(block.path("type").asString("")))
        {
          joined.append(joined.isEmpty() ? "" : "\n\n").append(block.path("text").asString(""));
        }
      }
      text = joined.toString();
    }
    text = text.strip();
    if (text.isEmpty())
    {
      return null;
    }
    Matcher command = COMMAND_NAME.matcher(text);
    if (command.find())
    {
      Matcher args = COMMAND_ARGS.matcher(text);
      String name = command.group(1).strip();
      return (name.startsWith("/") ? name : "/" + name)
          + (args.find() && !args.group(1).isBlank() ? " " + args.group(1).strip() : "");
    }
    Matcher bash = BASH_INPUT.matcher(text);
    if (bash.find())
    {
      return "! " + bash.group(1).strip();
    }
    return text.startsWith("<local-command-") || text.startsWith("<bash-stdout>")
        || text.startsWith("<bash-stderr>") || text.startsWith("<system-reminder>")
        || text.startsWith("<command-message>")
        ? null : text;
  }
}
