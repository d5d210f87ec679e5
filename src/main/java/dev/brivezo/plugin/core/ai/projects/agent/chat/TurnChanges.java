/*
 * Records what each agent turn changed in a folder by saving the folder as git trees, and can
 * later put files back from those trees. snapshot, changesSince, planRestore and restore all queue
 * their work on one single-thread worker. Because of that, snapshotNow, compare, plan and putBack
 * never overlap, and they share the lazily opened Store without locks. A Store points git either
 * at the enclosing repository, with a private index and object directory, or at a bare shadow
 * repository in the state dir. A snapshot stages the folder into that index and writes a tree, and
 * turns are compared with diff-tree. Every git call goes through run, which bounds its time and
 * kept output.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * What each agent turn changed on disk, as git trees of the folder.
 *
 * <p>When the folder lies in a git repository, its trees are written with that repository
 * into a private object directory in the state dir; otherwise a shadow repository in the
 * state dir holds them.
 *
 * <p>Everything here is best effort: without git or with unreadable files, a turn simply
 * reports no changes. Snapshots run on a private single-thread worker.
 */
@Slf4j
final class TurnChanges {

  /**
   * Time limit for each git add and write-tree of a snapshot; DIFF_SECONDS bounds rev-parse, init,
   * config and every diff command.
   */
  private static final long SNAPSHOT_SECONDS = 30;
  private static final long DIFF_SECONDS = 20;
  /** Files per record are capped. */
  static final int FILE_LIMIT = 500;
  /**
   * At most 8 MiB of output is kept from diff-tree and diff; run drains and drops the rest, so a
   * huge diff arrives cut short instead of failing.
   */
  private static final int DIFF_LIMIT = 8 * 1024 * 1024;

  /** Leaves the plugin's own .brivezo folders out of snapshots. */
  private static final String NOT_BRIVEZO = ":(exclude,glob)**/.brivezo/**";

  /**
   * Written once into the shadow repository's info/exclude, so git add --all skips these paths in
   * folders outside any repository; inside a real repository, that repository's own ignore rules
   * apply instead.
   */
  private static final String SHADOW_EXCLUDES = """
      # Written by Brivezo Commander: what a folder's snapshots leave out.
      .brivezo/
      .git/
      node_modules/
      target/
      build/
      dist/
      out/
      .gradle/
      .idea/
      .vs/
      .venv/
      venv/
      __pycache__/
      *.class
      *.pyc
      .DS_Store
      Thumbs.db
      """;

  /**
   * Probe result shared by every instance; null means not probed yet. Two threads probing at once
   * only run git --version twice.
   */
  private static volatile Boolean available;

  private final Path folder;
  private final Path state;
  /**
   * All snapshot, compare, plan and restore work runs here one task at a time, which is why store
   * can be a plain field.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(Thread.ofVirtual().name("turn-changes").factory());
  /**
   * Opened on the worker by the first snapshot or plan, then reused; it stays null while opening
   * keeps failing.
   */
  private Store store;
  /**
   * Set by the first failed snapshot; later snapshots return null at once instead of running git
   * again on every turn.
   */
  private volatile boolean disabled;

  /**
   * Both paths are made absolute and normalized so later comparisons with git's absolute paths
   * match.
   */
  TurnChanges(Path folder, Path state) {
    this.folder = folder.toAbsolutePath().normalize();
    this.state = state.toAbsolutePath().normalize();
  }

  Path folder() {
    return folder;
  }

  /** Whether a git binary is on this machine at all. Probed once. */
  static boolean gitAvailable() {
    // The volatile field is read once into a local, so the check and the return see the same
    // value.
    Boolean known = available;
    if (known == null) {
      try {
        // A null directory runs git in this process's working directory. Any IOException, whether
        // git could not start or exited nonzero, counts as no git.
        run(null, Map.of(), 10, 1024, "--version");
        known = true;
      } catch (IOException e) {
        log.debug("git is not available, so turns report no changed files: {}", e.getMessage());
        known = false;
      }
      available = known;
    }
    return known;
  }

  /** A snapshot of the folder right now, or a sign that there won't be one. */
  CompletableFuture<String> snapshot() {
    // The future completes with null, not exceptionally, when no snapshot can be taken;
    // changesSince then reports no changes.
    return CompletableFuture.supplyAsync(this::snapshotNow, worker);
  }

  /**
   * What changed between {@code before} and the folder as it is now. Files the turn's own
   * tool calls named in {@code touched} are marked as the agent's.
   */
  CompletableFuture<AgentEvent.FilesChanged> changesSince(
      CompletableFuture<String> before, Collection<Path> touched) {
    // A null future means no snapshot was started for this turn.
    if (before == null) {
      return CompletableFuture.completedFuture(null);
    }
    // Copied now, on the caller's thread, so later edits to touched cannot reach the comparison.
    Set<Path> named = Set.copyOf(touched);
    // The after snapshot waits for before and then queues on the worker behind any other work; a
    // failed before, or any failure here, turns into null.
    return before
        .thenApplyAsync(from -> from == null ? null : compare(from, snapshotNow(), named), worker)
        .exceptionally(failure -> null);
  }

  void close() {
    // Interrupts the running task; run sees the interrupt, kills its git process and throws
    // InterruptedIOException. The wait is bounded to five seconds.
    worker.shutdownNow();
    try {
      worker.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private String snapshotNow() {
    // disabled is checked first, so a folder that failed once costs nothing on later turns.
    if (disabled || !gitAvailable() || !Files.isDirectory(folder)) {
      return null;
    }
    try {
      if (store == null) {
        store = open();
      }
      return store.snapshot(folder);
    } catch (IOException | RuntimeException e) {
      log.debug("No snapshot of {}; changed files will not be reported: {}", folder, e.getMessage());
      // Every failure disables snapshots for this instance, including one from open.
      disabled = true;
      return null;
    }
  }

  private AgentEvent.FilesChanged compare(String from, String to, Set<Path> touched) {
    // A null to means the after snapshot failed; equal tree ids mean nothing the snapshot covers
    // changed.
    if (to == null || from.equals(to)) {
      return null;
    }
    try {
      List<AgentEvent.ChangedFile> files = store.changes(from, to, touched);
      if (files.isEmpty()) {
        return null;
      }
      AgentEvent.FilesChanged event = new AgentEvent.FilesChanged();
      // The store's locations travel with the event, so diff and Store.holds can later reach these
      // trees even if the folder's store is different by then.
      event.setRoot(store.root.toString());
      event.setGitDir(store.gitDir.toString());
      event.setObjects(store.objects == null ? null : store.objects.toString());
      event.setAlternates(store.alternates == null ? null : store.alternates.toString());
      event.setFrom(from);
      event.setTo(to);
      // The sublist is copied so the event holds no view of the full list. For 620 files, 500 are
      // kept and more is 120; for 300 files, all are kept and more is 0.
      event.setFiles(files.size() > FILE_LIMIT ? new ArrayList<>(files.subList(0, FILE_LIMIT)) : files);
      event.setMore(Math.max(0, files.size() - FILE_LIMIT));
      return event;
    } catch (IOException | RuntimeException e) {
      log.debug("Could not read what changed in {}: {}", folder, e.getMessage());
      return null;
    }
  }

  // === Restoring ====================================================

  /** What restoring {@code turns} would do, without doing it yet. */
  CompletableFuture<Restore> planRestore(List<AgentEvent.FilesChanged> turns) {
    List<AgentEvent.FilesChanged> records = List.copyOf(turns);
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            return plan(records);
          } catch (IOException e) {
            // Wrapped so the future fails with the IOException, for example Elsewhere, as its
            // cause.
            throw new CompletionException(e);
          }
        },
        worker);
  }

  /**
   * Puts the folder back to what the plan was read from, leaving any file that changed
   * since alone unless {@code overwrite} allows it.
   */
  CompletableFuture<AgentEvent.FilesChanged> restore(Restore plan, boolean overwrite) {
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            return putBack(plan, overwrite);
          } catch (IOException e) {
            throw new CompletionException(e);
          }
        },
        worker);
  }

  private Restore plan(List<AgentEvent.FilesChanged> turns) throws IOException {
    // Elsewhere is thrown here as well, so callers see one failure type for nothing to restore.
    if (turns.isEmpty() || !gitAvailable() || !Files.isDirectory(folder)) {
      throw new Elsewhere("nothing to put back");
    }
    if (store == null) {
      store = open();
    }
    // Every record is checked against this store before anything is snapshotted.
    for (AgentEvent.FilesChanged turn : turns) {
      if (!store.holds(turn)) {
        throw new Elsewhere("the snapshots of " + turn.getRoot() + " are not this folder's");
      }
    }
    // Also saves the folder's current state as a tree, which putBack later compares against.
    String now = store.snapshot(folder);
    LinkedHashMap<String, String> target = new LinkedHashMap<>();
    HashMap<String, String> expected = new HashMap<>();
    // For a path changed in several turns, the first listed turn that changed it gives the tree to
    // return to, and the last one gives the tree it was left at. Example: a.txt changed in turns 1
    // and 3 gives target turn1.from and expected turn3.to.
    for (AgentEvent.FilesChanged turn : turns) {
      for (String path : store.statuses(turn.getFrom(), turn.getTo()).keySet()) {
        target.putIfAbsent(path, turn.getFrom());
        expected.put(path, turn.getTo());
      }
    }
    // The diffs inside the lambdas wrap their IOException; unwrap it here.
    try {
      return plan(now, target, expected);
    } catch (UncheckedIOException e) {
      throw e.getCause();
    }
  }

  /**
   * since caches the statuses from each tree to now, so each distinct tree is diffed against the
   * folder only once, however many paths use it.
   */
  private Restore plan(
      String now, Map<String, String> target, Map<String, String> expected) {
    HashMap<String, Map<String, String>> since = new HashMap<>();
    LinkedHashMap<String, Restore.Change> put = new LinkedHashMap<>();
    ArrayList<String> changed = new ArrayList<>();
    for (Map.Entry<String, String> entry : target.entrySet()) {
      String path = entry.getKey();
      Map<String, String> differences =
          since.computeIfAbsent(entry.getValue(), tree -> statusesOrFail(tree, now));
      String status = differences.get(path);
      // No status means the path is already as it was in its target tree, so it is left out of the
      // plan.
      if (status == null) {
        continue;
      }
      // Status A, from target to now, means the path did not exist in the target, so restoring
      // deletes it. Any other letter checks it out from the target tree.
      put.put(path, new Restore.Change(entry.getValue(), !status.equals("A")));
      // A path that differs between the tree the last turn left and now was edited after the
      // turns, so it goes into changedSince.
      Map<String, String> left =
          since.computeIfAbsent(expected.get(path), tree -> statusesOrFail(tree, now));
      if (left.containsKey(path)) {
        changed.add(path);
      }
    }
    return new Restore(store.gitDir.toString(), now, put, changed);
  }

  /**
   * computeIfAbsent takes no checked exceptions, so the IOException is wrapped and the outer plan
   * unwraps it.
   */
  private Map<String, String> statusesOrFail(String from, String to) {
    try {
      return store.statuses(from, to);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private AgentEvent.FilesChanged putBack(Restore plan, boolean overwrite) throws IOException {
    // A plan only applies to the store it was read from; a store that is still null, or has
    // another git dir, refuses it.
    if (store == null || !store.gitDir.toString().equals(plan.gitDir)) {
      throw new Elsewhere("the folder's snapshots changed since the plan was made");
    }
    LinkedHashMap<String, List<String>> byTree = new LinkedHashMap<>();
    for (Map.Entry<String, Restore.Change> entry : plan.changes.entrySet()) {
      String path = entry.getKey();
      // Paths edited after the turns are skipped unless overwrite is set.
      if (!overwrite && plan.changedSince.contains(path)) {
        continue;
      }
      Restore.Change change = entry.getValue();
      if (change.present()) {
        // Paths are grouped by tree so each tree is read into the index once.
        byTree.computeIfAbsent(change.tree(), tree -> new ArrayList<>()).add(path);
      } else {
        // Deletions happen at once, before any checkout.
        delete(path);
      }
    }
    // Each tree is read into a scratch index and its paths are checked out from there.
    Path index = state.resolve("restore-index");
    try {
      for (Map.Entry<String, List<String>> entry : byTree.entrySet()) {
        // Starts each tree from no index at all, dropping what the previous tree or an earlier
        // failed run left.
        Files.deleteIfExists(index);
        // A fresh map each time; GIT_INDEX_FILE replaces the store's private index, so the
        // snapshot index is never touched by a restore.
        Map<String, String> environment = store.environment();
        environment.put("GIT_INDEX_FILE", index.toString());
        run(store.root, environment, 30, 64 * 1024, "read-tree", entry.getKey());
        StringBuilder names = new StringBuilder();
        for (String path : entry.getValue()) {
          // inside throws for a path outside the root before this tree's checkout runs.
          inside(path);
          // Names are NUL-separated to match -z, so any character in a path, newlines included,
          // passes through.
          names.append(path).append('\0');
        }
        // --force overwrites the working file even where it differs from the index.
        run(
            store.root,
            environment,
            30,
            64 * 1024,
            names.toString().getBytes(StandardCharsets.UTF_8),
            "checkout-index",
            "--force",
            "-z",
            "--stdin");
      }
    } finally {
      Files.deleteIfExists(index);
    }
    // Reports what the restore itself changed, from the pre-restore tree to a new snapshot. No
    // file is marked as the agent's, and the result is null when nothing changed.
    return compare(plan.now, store.snapshot(folder), Set.of());
  }

  private void delete(String path) throws IOException {
    // Walk up towards the root, removing only directories the deletion left empty; the folder
    // itself stays, also where it lies below the root.
    Path file = inside(path);
    Files.deleteIfExists(file);
    for (Path parent = file.getParent();
        parent != null && !parent.equals(store.root) && !parent.equals(folder);
        parent = parent.getParent()) {
      try (Stream<Path> left = Files.list(parent)) {
        if (left.findAny().isPresent()) {
          break;
        }
      } catch (IOException gone) {
        break;
      }
      Files.deleteIfExists(parent);
    }
  }

  private Path inside(String path) throws IOException {
    // Example: root /r and path ../etc resolve to /etc, which is not under /r, so an IOException
    // is thrown; an empty path resolves to the root and is rejected too.
    Path file = store.root.resolve(path).normalize();
    if (!file.startsWith(store.root) || file.equals(store.root)) {
      throw new IOException("not a path in " + store.root + ": " + path);
    }
    return file;
  }

  /** What restoring would do, worked out and not yet done. */
  static final class Restore {

    /** The git dir the plan's trees belong to. */
    private final String gitDir;
    /** The tree the folder is at right now. */
    final String now;
    /**
     * Keyed by path relative to the root: the tree to take it from and whether it should exist.
     */
    final Map<String, Change> changes;
    /**
     * Paths in changes that were edited after the turns; putBack leaves them alone unless told to
     * overwrite.
     */
    final List<String> changedSince;

    /** {@code present}=false deletes the path, which is what a turn that created a file wants. */
    record Change(String tree, boolean present) {}

    Restore(String gitDir, String now, Map<String, Change> changes, List<String> changedSince) {
      this.gitDir = gitDir;
      this.now = now;
      // Copied, so the plan cannot change once it is handed out.
      this.changes = Map.copyOf(changes);
      this.changedSince = List.copyOf(changedSince);
    }

    boolean nothingToDo() {
      return changes.isEmpty();
    }

    /** The same plan for one of its paths only (a files-changed row puts back one file). */
    Restore only(String path) {
      return new Restore(gitDir, now, changes.containsKey(path) ? Map.of(path, changes.get(path)) : Map.of(),
          changedSince.contains(path) ? List.of(path) : List.of());
    }
  }

  /** Raised when a plan or a restore cannot be made for this folder's snapshots. */
  static final class Elsewhere extends IOException {
    private static final long serialVersionUID = 1L;

    Elsewhere(String message) {
      super(message);
    }
  }

  /**
   * Inside a repository, trees use its git dir, but new objects go to state/objects with the
   * repository's objects as alternates, and a private index is used. The repository's own index is
   * only read, never written.
   */
  private Store open() throws IOException {
    Files.createDirectories(state);
    Path index = state.resolve("index");
    // Clears a stale lock on the private index.
    Files.deleteIfExists(state.resolve("index.lock"));
    String found;
    try {
      // rev-parse prints four lines: the top level, the absolute git dir, and the objects and
      // index paths. Those last two may be relative to the folder, hence folder.resolve below.
      found =
          run(
              folder,
              Map.of(),
              DIFF_SECONDS,
              64 * 1024,
              "rev-parse",
              "--show-toplevel",
              "--absolute-git-dir",
              "--git-path",
              "objects",
              "--git-path",
              "index");
    } catch (IOException notARepository) {
      found = null;
    }
    String[] lines = found == null ? new String[0] : found.strip().split("\\R");
    // Any other result, failure included, falls through to the shadow repository.
    if (lines.length == 4) {
      Path root = Path.of(lines[0].strip());
      Path gitDir = Path.of(lines[1].strip());
      Path objects = state.resolve("objects");
      Files.createDirectories(objects);
      Store store =
          new Store(
              root,
              gitDir,
              index,
              objects,
              folder.resolve(lines[2].strip()).normalize());
      Path repositoryIndex = folder.resolve(lines[3].strip()).normalize();
      // On first use the private index is seeded from the repository's index, so the first add
      // starts from its entries and cached file stats.
      if (!Files.exists(index) && Files.isRegularFile(repositoryIndex)) {
        Files.copy(repositoryIndex, index, StandardCopyOption.REPLACE_EXISTING);
      }
      return store;
    }
    // Not inside a git repository: keep a shadow one in the state dir.
    Path shadow = state.resolve("shadow.git");
    // init runs only when the shadow has no objects dir, so an existing shadow and its trees are
    // reused.
    if (!Files.isDirectory(shadow.resolve("objects"))) {
      run(state, Map.of(), DIFF_SECONDS, 64 * 1024, "init", "--quiet", "--bare", shadow.toString());
      // With autocrlf off, snapshots hold bytes as they are on disk, and restores write the same
      // bytes back.
      run(
          state,
          Map.of("GIT_DIR", shadow.toString()),
          DIFF_SECONDS,
          64 * 1024,
          "config",
          "core.autocrlf",
          "false");
      Files.createDirectories(shadow.resolve("info"));
      Files.writeString(
          shadow.resolve("info").resolve("exclude"), SHADOW_EXCLUDES, StandardCharsets.UTF_8);
    }
    // The shadow's work tree is the folder itself, and it needs no separate objects or alternates.
    return new Store(folder, shadow, index, null, null);
  }

  /**
   * The diff of one changed file between two recorded trees.
   *
   * <p>Run against the store recorded in the event, not against the folder's current one.
   */
  static String diff(AgentEvent.FilesChanged changes, AgentEvent.ChangedFile file)
      throws IOException {
    // No index, since diffing two trees needs none.
    Store store =
        new Store(
            Path.of(changes.getRoot()),
            Path.of(changes.getGitDir()),
            null,
            changes.getObjects() == null ? null : Path.of(changes.getObjects()),
            changes.getAlternates() == null ? null : Path.of(changes.getAlternates()));
    // quotepath=false prints non-ASCII paths as they are; --no-ext-diff keeps configured external
    // diff tools out.
    ArrayList<String> arguments =
        new ArrayList<>(
            List.of(
                "-c",
                "core.quotepath=false",
                "diff",
                "--no-color",
                "--no-ext-diff",
                "--find-renames",
                changes.getFrom(),
                changes.getTo(),
                "--"));
    // For a rename both paths are passed, so --find-renames can pair them within the pathspec.
    if (file.getOldPath() != null && !file.getOldPath().equals(file.getPath())) {
      arguments.add(file.getOldPath());
    }
    arguments.add(file.getPath());
    return run(store.root, store.environment(), DIFF_SECONDS, DIFF_LIMIT, arguments.toArray(String[]::new));
  }

  /** The machinery a store's trees are read with; the live one writes, a stored one does not. */
  private static final class Store {

    /**
     * The live store's index is the private one in the state dir; a store rebuilt from a record
     * has none.
     */
    final Path root;
    final Path gitDir;
    final Path index;
    final Path objects;
    final Path alternates;

    Store(Path root, Path gitDir, Path index, Path objects, Path alternates) {
      this.root = root;
      this.gitDir = gitDir;
      this.index = index;
      this.objects = objects;
      this.alternates = alternates;
    }

    /**
     * A new map on every call, so callers such as putBack can add to it freely.
     */
    Map<String, String> environment() {
      HashMap<String, String> environment = new HashMap<>();
      environment.put("GIT_DIR", gitDir.toString());
      environment.put("GIT_WORK_TREE", root.toString());
      if (index != null) {
        environment.put("GIT_INDEX_FILE", index.toString());
      }
      if (objects != null) {
        environment.put("GIT_OBJECT_DIRECTORY", objects.toString());
      }
      if (alternates != null) {
        environment.put("GIT_ALTERNATE_OBJECT_DIRECTORIES", alternates.toString());
      }
      return environment;
    }

    /**
     * Retries once: if staging into an existing index fails, the index is deleted and the snapshot
     * starts over. Only {@code folder} is staged; the rest of an enclosing repository keeps the
     * entries the index was seeded with.
     */
    String snapshot(Path folder) throws IOException {
      try {
        return addAndWrite(folder);
      } catch (Timeout | InterruptedIOException stopped) {
        throw stopped;
      } catch (IOException e) {
        // With no index there is nothing to throw away, so the failure stands.
        if (!Files.exists(index)) {
          throw e;
        }
        // The index may be broken: drop it and try once more from scratch.
        TurnChanges.log.debug(
            "Starting the snapshot index of {} again: {}", root, e.getMessage());
        Files.deleteIfExists(index);
        return addAndWrite(folder);
      }
    }

    private String addAndWrite(Path folder) throws IOException {
      try {
        // --all stages additions, edits and deletions, and --ignore-errors skips unreadable files
        // while still exiting nonzero. safecrlf=false keeps line-ending checks from stopping the
        // add. Run in the folder, "." is the folder, not the whole work tree.
        TurnChanges.run(
            folder,
            environment(),
            SNAPSHOT_SECONDS,
            64 * 1024,
            "-c",
            "core.safecrlf=false",
            "add",
            "--all",
            "--ignore-errors",
            "--",
            ".",
            NOT_BRIVEZO);
      } catch (Timeout | InterruptedIOException e) {
        throw e;
      } catch (IOException e) {
        // A snapshot without the files that could not be read beats no snapshot at all.
        TurnChanges.log.debug("Some files of {} were not read for the snapshot: {}", root, e.getMessage());
      }
      // write-tree stores the staged index as a tree and prints its id; strip drops the trailing
      // newline.
      return TurnChanges.run(root, environment(), SNAPSHOT_SECONDS, 1024, "write-tree").strip();
    }

    /** Whether a record's trees live in this store: git dir, objects, and folder all match. */
    boolean holds(AgentEvent.FilesChanged record) {
      // The objects location matters because a repository store writes its objects to a private
      // directory.
      return same(record.getGitDir(), gitDir)
          && same(record.getObjects(), objects)
          && same(record.getRoot(), root);
    }

    private static boolean same(String recorded, Path path) {
      if (recorded == null || path == null) {
        // Two nulls match, but one null does not; a shadow store, with null objects, never holds a
        // record from a repository store, which has them.
        return recorded == null && path == null;
      }
      return Path.of(recorded).toAbsolutePath().normalize().equals(path.toAbsolutePath().normalize());
    }

    Map<String, String> statuses(String from, String to) throws IOException {
      // With -z, entries alternate status and path: M, a.txt, A, b.txt split into those four parts
      // and a trailing empty one. --no-renames keeps every entry to exactly one path.
      String[] parts =
          TurnChanges.run(
                  root,
                  environment(),
                  DIFF_SECONDS,
                  DIFF_LIMIT,
                  "diff-tree",
                  "-r",
                  "-z",
                  "--no-renames",
                  "--name-status",
                  from,
                  to)
              .split("\0", -1);
      LinkedHashMap<String, String> statuses = new LinkedHashMap<>();
      // The loop stops at the trailing empty part or an unpaired one. Only the status letter is
      // kept, giving a map of path to letter.
      for (int at = 0; at + 1 < parts.length && !parts[at].isEmpty(); at += 2) {
        statuses.put(parts[at + 1], parts[at].substring(0, 1));
      }
      return statuses;
    }

    List<AgentEvent.ChangedFile> changes(String from, String to, Set<Path> touched)
        throws IOException {
      // With --find-renames, R and C entries carry a score and two paths, as R100, old, new; other
      // entries carry one.
      String[] statuses =
          TurnChanges.run(
                  root,
                  environment(),
                  DIFF_SECONDS,
                  DIFF_LIMIT,
                  "diff-tree",
                  "-r",
                  "-z",
                  "--find-renames",
                  "--name-status",
                  from,
                  to)
              .split("\0", -1);
      // numstat -z gives added, tab, removed, tab, path per entry, but for a rename or copy the
      // path field is empty and the two paths follow as separate parts. Binary files show - as
      // counts.
      String[] counts =
          TurnChanges.run(
                  root,
                  environment(),
                  DIFF_SECONDS,
                  DIFF_LIMIT,
                  "diff-tree",
                  "-r",
                  "-z",
                  "--find-renames",
                  "--numstat",
                  from,
                  to)
              .split("\0", -1);
      ArrayList<AgentEvent.ChangedFile> files = new ArrayList<>();
      int at = 0;
      int counted = 0;
      // Both outputs describe the same diff, so the nth status entry lines up with the nth count
      // entry.
      while (at < statuses.length && !statuses[at].isEmpty()) {
        String status = statuses[at++];
        String letter = status.substring(0, 1);
        String oldPath = null;
        if ((letter.equals("R") || letter.equals("C")) && at + 1 < statuses.length) {
          oldPath = statuses[at++];
        }
        // Guards output that ends mid-entry, as it can when cut at DIFF_LIMIT.
        if (at >= statuses.length) {
          break;
        }
        String path = statuses[at++];
        // The counts stay -1 unless numstat supplies numbers; number also turns a binary file's -
        // into -1.
        AgentEvent.ChangedFile file = new AgentEvent.ChangedFile(letter, path, oldPath, -1, -1, false);
        if (counted < counts.length) {
          String[] parts = counts[counted++].split("\t", -1);
          if (parts.length >= 2) {
            file.setAdded(number(parts[0]));
            file.setRemoved(number(parts[1]));
          }
          if (parts.length >= 3 && parts[2].isEmpty()) {
            // Skips the old and new paths that follow an empty path field, keeping counted on the
            // next entry.
            counted += 2;
          }
        }
        Path absolute = root.resolve(path).normalize();
        // The file counts as the agent's when any touched path resolves to the same absolute file.
        file.setAgent(touched.stream().anyMatch(named -> named.toAbsolutePath().normalize().equals(absolute)));
        files.add(file);
      }
      return files;
    }

    private static int number(String text) {
      try {
        return Integer.parseInt(text);
      } catch (NumberFormatException notNumber) {
        return -1;
      }
    }
  }

  static String run(
      Path directory,
      Map<String, String> environment,
      long seconds,
      int limit,
      String... arguments)
      throws IOException {
    // Runs with no standard input.
    return run(directory, environment, seconds, limit, null, arguments);
  }

  private static String run(
      Path directory,
      Map<String, String> environment,
      long seconds,
      int limit,
      byte[] input,
      String... arguments)
      throws IOException {
    // An interrupted worker, for example after close, starts no new git process.
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("interrupted before running git " + arguments[0]);
    }
    ArrayList<String> command = new ArrayList<>();
    command.add("git");
    command.add("--no-pager");
    command.addAll(List.of(arguments));
    ProcessBuilder builder = new ProcessBuilder(command);
    if (directory != null) {
      builder.directory(directory.toFile());
    }
    // Standard error is discarded, so a failure reports only the command and its exit code.
    builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    Map<String, String> env = builder.environment();
    // Keeps git from prompting on a terminal and from taking optional locks. The caller's
    // variables are applied last, so they override these and anything inherited.
    env.put("GIT_TERMINAL_PROMPT", "0");
    env.put("GIT_OPTIONAL_LOCKS", "0");
    env.putAll(environment);
    Process process = builder.start();
    // Input is written on its own thread and the stream closed, so git sees end of input and a
    // full input pipe cannot stall the output reading.
    if (input != null) {
      Thread.ofVirtual()
          .start(
              () -> {
                try (OutputStream out = process.getOutputStream()) {
                  out.write(input);
                } catch (IOException ignored) {
                  // The exit code decides whether that broke the command.
                }
              });
    }
    // Keep at most limit bytes and drain the rest, so git never blocks on a full pipe.
    byte[][] output = new byte[1][];
    Thread reader =
        Thread.ofVirtual()
            .start(
                () -> {
                  try (InputStream in = process.getInputStream()) {
                    // readNBytes keeps at most limit bytes; transferTo then discards the rest.
                    output[0] = in.readNBytes(limit);
                    in.transferTo(OutputStream.nullOutputStream());
                  } catch (IOException ignored) {
                    // The exit code decides whether that broke the command.
                  }
                });
    try {
      // On timeout git and its children are killed, and Timeout names the subcommand.
      if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
        kill(process);
        throw new Timeout("git " + arguments[0] + " took longer than " + seconds + " seconds");
      }
      // Joining after exit ensures output[0] is set before it is read, waiting at most five
      // seconds.
      reader.join(5_000);
    } catch (InterruptedException e) {
      // The interrupt flag is set again after killing, so callers can still see it.
      kill(process);
      Thread.currentThread().interrupt();
      InterruptedIOException stopped =
          new InterruptedIOException("interrupted while running git " + arguments[0]);
      stopped.initCause(e);
      throw stopped;
    }
    // Only the exit code decides failure, since standard error was discarded.
    if (process.exitValue() != 0) {
      throw new IOException(
          "git " + String.join(" ", arguments) + " failed with exit code " + process.exitValue());
    }
    // A reader that failed before reading leaves null, which becomes an empty string.
    return output[0] == null ? "" : new String(output[0], StandardCharsets.UTF_8);
  }

  /** Kills the process and its descendants, waiting a few seconds at most for them to exit. */
  private static void kill(Process process) {
    // Descendants are listed before the parent is destroyed, since once it is gone they may no
    // longer be found through it.
    List<ProcessHandle> helpers = process.descendants().toList();
    helpers.forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly();
    // One shared deadline bounds the wait for the helpers.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
    // The interrupt flag is cleared for the waits and set again afterwards.
    boolean interrupted = Thread.interrupted();
    try {
      // The parent gets its own three seconds; the helpers then share what is left of the
      // deadline.
      process.onExit().get(3, TimeUnit.SECONDS);
      for (ProcessHandle helper : helpers) {
        long left = deadline - System.nanoTime();
        if (left <= 0) {
          break;
        }
        helper.onExit().get(left, TimeUnit.NANOSECONDS);
      }
    } catch (InterruptedException e) {
      // An interrupt during the waits ends them and is kept to be restored in finally.
      interrupted = true;
    } catch (Exception ignored) {
      // Gives up waiting.
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /** A git command that ran out of time; unlike other failures of git add, it stops a snapshot. */
  private static final class Timeout extends IOException {
    private static final long serialVersionUID = 1L;

    Timeout(String message) {
      super(message);
    }
  }
}
