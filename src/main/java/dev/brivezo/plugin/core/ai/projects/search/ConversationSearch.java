package dev.brivezo.plugin.core.ai.projects.search;

import dev.brivezo.plugin.core.ai.projects.agent.chat.AgentEvent;
import dev.brivezo.plugin.core.ai.projects.agent.chat.TranscriptEvents;
import dev.brivezo.plugin.core.ai.projects.runtime.ConversationEntry;
import dev.brivezo.plugin.core.ai.projects.store.TranscriptStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * The full-text index over the conversations' transcripts: one document per
 * {@linkplain TranscriptMessages message}, plus one stamp document per conversation that records
 * the {@linkplain #version version} it was indexed at.
 *
 * <h2>Catching up</h2>
 *
 * {@link #catchUp} keeps the index level with the store: a conversation is re-indexed when its
 * version changes, and dropped when it is gone.
 *
 * <h2>Searching</h2>
 *
 * A conversation's relevance is its best message's weighted score, scaled by how recent the
 * conversation is and by how many of its messages hit. Ties go to the more recently active one.
 */
@Slf4j
public final class ConversationSearch implements AutoCloseable {

    /** The shape of the documents. Changing it re-indexes the whole store, whatever the transcripts. */
    static final int SCHEMA = 1;

    /** How many matching messages a search reads at most. */
    static final int MAX_MESSAGES = 2000;

    // How many hit messages a conversation keeps, and how many conversations get a snippet.
    public static final int MAX_HITS_PER_CONVERSATION = 50;
    static final int SNIPPETS = 100;

    /** The key of the schema in the index's commit data. */
    private static final String SCHEMA_KEY = "brivezo.schema";

    /** The stored, original-case name of a message's tool. */
    private static final String TOOL_NAME = "tool_name";

    private final Path directory;
    private final TranscriptStore transcripts;
    private final Analyzer indexAnalyzer = SearchAnalyzers.forIndex();
    private final Analyzer queryAnalyzer = SearchAnalyzers.forQuery();

    /**
     * Guards the directory, the writer, the searchers and whether the search is closed, so that
     * nothing sees a half-opened index.
     */
    private final Object lock = new Object();

    /** One pass over the index at a time. */
    private final Object catchingUp = new Object();

    private Directory index;
    private IndexWriter writer;
    private SearcherManager searchers;
    private boolean closed;

    public ConversationSearch(Path directory, TranscriptStore transcripts) {
        this.directory = directory;
        this.transcripts = transcripts;
    }

    // ---------------------------------------------------------------------------------------------
    // Catching up
    // ---------------------------------------------------------------------------------------------

    /**
     * Brings the index level with the store: every conversation whose version changed since it was
     * last indexed is re-indexed, every conversation no longer in {@code entries} is dropped. Where
     * another Commander writes the index, this only refreshes the searchers.
     *
     * @return how many conversations were re-indexed or dropped
     */
    public int catchUp(List<ConversationEntry> entries) throws IOException {
        synchronized (catchingUp) {
            IndexWriter writer;
            SearcherManager searchers;
            synchronized (lock) {
                open();
                writer = this.writer;
                searchers = this.searchers;
            }
            if (writer == null) {
                // Another Commander writes this index; only search what it made.
                searchers.maybeRefreshBlocking();
                return 0;
            }
            Map<String, String> indexed = stamps(searchers);
            int changed = 0;
            Map<String, ConversationEntry> wanted = new HashMap<>();
            for (ConversationEntry entry : entries) {
                if (entry == null || entry.getId() == null || entry.isEmpty()) {
                    continue;
                }
                wanted.put(entry.getId(), entry);
            }
            for (ConversationEntry entry : wanted.values()) {
                String version = version(entry);
                if (!version.equals(indexed.get(entry.getId()))) {
                    index(writer, entry, version);
                    changed++;
                }
            }
            for (String id : indexed.keySet()) {
                if (!wanted.containsKey(id)) {
                    writer.deleteDocuments(new Term(SearchFields.CONVERSATION, id));
                    changed++;
                }
            }
            if (changed > 0) {
                writer.commit();
            }
            searchers.maybeRefreshBlocking();
            return changed;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Searching
    // ---------------------------------------------------------------------------------------------

    /**
     * Finds the conversations among {@code entries} whose messages match {@code text}, best first.
     * Each conversation keeps its hit messages, and the first {@value #SNIPPETS} get a snippet of
     * their best message.
     */
    public SearchHits search(String text, List<ConversationEntry> entries, ZoneId zone, LocalDate today)
            throws IOException {
        SearchQuery parsed = SearchQuery.parse(text, queryAnalyzer, zone, today);
        if (parsed.query() == null) {
            return SearchHits.none(parsed.problems());
        }
        BooleanQuery query = new BooleanQuery.Builder()
                .add(parsed.query(), BooleanClause.Occur.MUST)
                // Only messages are scored; the stamps are not hits.
                .add(new TermQuery(new Term(SearchFields.KIND, SearchFields.MESSAGE)), BooleanClause.Occur.FILTER)
                .build();
        Map<String, ConversationEntry> known = new HashMap<>();
        for (ConversationEntry entry : entries) {
            if (entry != null && entry.getId() != null && !entry.isEmpty()) {
                known.put(entry.getId(), entry);
            }
        }
        SearcherManager manager = searchers();
        IndexSearcher searcher = manager.acquire();
        try {
            TopDocs top = searcher.search(query, MAX_MESSAGES);
            StoredFields stored = searcher.storedFields();
            // Only the fields a hit shows are loaded, not the stored text.
            Set<String> shown = Set.of(SearchFields.CONVERSATION, SearchFields.SEQ, SearchFields.PROMPT,
                    SearchFields.ROLE, TOOL_NAME, SearchFields.AT);
            Map<String, List<SearchHits.Message>> found = new LinkedHashMap<>();
            for (ScoreDoc hit : top.scoreDocs) {
                Document document = stored.document(hit.doc, shown);
                String id = document.get(SearchFields.CONVERSATION);
                if (id == null || !known.containsKey(id)) {
                    continue; // a conversation that is not listed
                }
                IndexableField at = document.getField(SearchFields.AT);
                found.computeIfAbsent(id, key -> new ArrayList<>())
                        .add(new SearchHits.Message(number(document, SearchFields.SEQ),
                                number(document, SearchFields.PROMPT), document.get(SearchFields.ROLE),
                                document.get(TOOL_NAME),
                                at == null ? null : Instant.ofEpochMilli(at.numericValue().longValue()), hit.score));
            }
            // A conversation with any message matching an excluded clause is dropped whole.
            for (String id : excluded(searcher, parsed.excluded())) {
                found.remove(id);
            }
            Instant now = Instant.now();
            List<SearchHits.Conversation> conversations = new ArrayList<>();
            for (Map.Entry<String, List<SearchHits.Message>> conversation : found.entrySet()) {
                List<SearchHits.Message> messages = conversation.getValue();
                messages.sort(Comparator.comparingDouble(ConversationSearch::weighed).reversed());
                double score = weighed(messages.getFirst()) * recency(known.get(conversation.getKey()), now)
                        * (1 + 0.1 * Math.log1p(messages.size() - 1));
                // Keep the most relevant hits, listed in transcript order.
                List<SearchHits.Message> kept = new ArrayList<>(
                        messages.subList(0, Math.min(messages.size(), MAX_HITS_PER_CONVERSATION)));
                kept.sort(Comparator.comparingInt(SearchHits.Message::seq));
                conversations.add(new SearchHits.Conversation(conversation.getKey(), score, messages.size(), kept,
                        messages.getFirst(), Snippet.NONE));
            }
            conversations.sort(Comparator.comparingDouble(SearchHits.Conversation::score).reversed()
                    .thenComparing(conversation -> when(known.get(conversation.conversationId())),
                            Comparator.nullsLast(Comparator.reverseOrder())));
            // Reading a message's stored text is costly, so only the top conversations get a snippet.
            SnippetMaker maker = new SnippetMaker(indexAnalyzer, parsed.query());
            for (int i = 0; i < Math.min(conversations.size(), SNIPPETS); i++) {
                SearchHits.Conversation conversation = conversations.get(i);
                SearchHits.Message best = conversation.bestMessage();
                Snippet snippet = snippets(searcher, conversation.conversationId(), List.of(best), maker)
                        .get(best.seq());
                conversations.set(i, conversation.withBest(snippet == null ? Snippet.NONE : snippet));
            }
            return new SearchHits(conversations, parsed.problems(), parsed.query());
        } finally {
            manager.release(searcher);
        }
    }

    /**
     * Snippets of the hit messages of {@code conversation}, keyed by their seq, highlighted for the
     * query of {@code hits}. A message without text gets a snippet that says it only has files.
     */
    public Map<Integer, Snippet> snippets(SearchHits hits, SearchHits.Conversation conversation) throws IOException {
        SearcherManager manager = searchers();
        IndexSearcher searcher = manager.acquire();
        try {
            return snippets(searcher, conversation.conversationId(),
                    conversation.messages(), new SnippetMaker(indexAnalyzer, hits.query()));
        } finally {
            manager.release(searcher);
        }
    }

    /**
     * The conversations with any message matching {@code excluded}, read over the whole index
     * rather than the page of hits.
     */
    private static Set<String> excluded(IndexSearcher searcher, Query excluded) throws IOException {
        if (excluded == null) {
            return Set.of();
        }
        Query query = new BooleanQuery.Builder()
                .add(excluded, BooleanClause.Occur.MUST)
                .add(new TermQuery(new Term(SearchFields.KIND, SearchFields.MESSAGE)), BooleanClause.Occur.FILTER)
                .build();
        int count = searcher.count(query);
        if (count == 0) {
            return Set.of();
        }
        Set<String> ids = new HashSet<>();
        StoredFields stored = searcher.storedFields();
        Set<String> shown = Set.of(SearchFields.CONVERSATION);
        for (ScoreDoc hit : searcher.search(query, count).scoreDocs) {
            ids.add(stored.document(hit.doc, shown).get(SearchFields.CONVERSATION));
        }
        return ids;
    }

    private Map<Integer, Snippet> snippets(IndexSearcher searcher, String conversationId,
            List<SearchHits.Message> messages, SnippetMaker maker) throws IOException {
        Map<Integer, SearchHits.Message> wanted = new HashMap<>();
        messages.forEach(message -> wanted.put(message.seq(), message));
        Query query = new BooleanQuery.Builder()
                .add(new TermQuery(new Term(SearchFields.CONVERSATION, conversationId)), BooleanClause.Occur.FILTER)
                .add(new TermQuery(new Term(SearchFields.KIND, SearchFields.MESSAGE)), BooleanClause.Occur.FILTER)
                .build();
        // All of the conversation's messages; the search needs room for at least one.
        int count = searcher.count(query);
        StoredFields stored = searcher.storedFields();
        Set<String> seqsOnly = Set.of(SearchFields.SEQ);
        Map<Integer, Snippet> made = new HashMap<>();
        for (ScoreDoc hit : searcher.search(query, Math.max(1, count)).scoreDocs) {
            int seq = number(stored.document(hit.doc, seqsOnly), SearchFields.SEQ);
            if (wanted.containsKey(seq) && !made.containsKey(seq)) {
                String text = stored.document(hit.doc, Set.of(SearchFields.TEXT)).get(SearchFields.TEXT);
                made.put(seq, text == null || text.isBlank()
                        ? new Snippet(SearchText.filesOnly(), List.of(), null)
                        : maker.snippet(text));
            }
        }
        return made;
    }

    /** How much a role's hits are worth, relative to the model's words. */
    private static double weighed(SearchHits.Message message) {
        return message.score() * switch (message.role()) {
            case "user" -> 1.2;
            case "thought" -> 0.7;
            case "tool" -> 0.5;
            default -> 1.0;
        };
    }

    private static Instant when(ConversationEntry entry) {
        return entry.getLastActiveAt() != null ? entry.getLastActiveAt() : entry.getStartedAt();
    }

    /** A mild pull toward the fresh: a brand-new conversation scores 150 %, one a few months old barely above 100 %. */
    private static double recency(ConversationEntry entry, Instant now) {
        Instant when = when(entry);
        if (when == null) {
            return 1.0;
        }
        double days = Math.max(0, Duration.between(when, now).toHours() / 24.0);
        return 1.0 + 0.5 * Math.exp(-days / 60.0);
    }

    private static int number(Document document, String field) {
        IndexableField value = document.getField(field);
        return value == null || value.numericValue() == null ? 0 : value.numericValue().intValue();
    }

    // ---------------------------------------------------------------------------------------------
    // Indexing
    // ---------------------------------------------------------------------------------------------

    /**
     * Everything the index needs to know about a conversation in order to judge it stale: the
     * {@linkplain #SCHEMA schema}, the transcript's size and write time, and the agent and model
     * it is indexed under. Compared, never parsed.
     */
    private String version(ConversationEntry entry) throws IOException {
        Path file = transcripts.conversationFile(entry.getId());
        String transcript = Files.isRegularFile(file)
                ? Files.size(file) + "@" + Files.getLastModifiedTime(file).toMillis()
                : "none";
        return SCHEMA + "|" + transcript + "|" + entry.getAgentName() + "|" + entry.getModel();
    }

    private static Map<String, String> stamps(SearcherManager searchers) throws IOException {
        Map<String, String> stamps = new HashMap<>();
        IndexSearcher searcher = searchers.acquire();
        try {
            Query stamped = new TermQuery(new Term(SearchFields.KIND, SearchFields.STAMP));
            int count = searcher.count(stamped);
            if (count == 0) {
                return stamps;
            }
            StoredFields stored = searcher.storedFields();
            for (ScoreDoc hit : searcher.search(stamped, count).scoreDocs) {
                Document document = stored.document(hit.doc);
                stamps.put(document.get(SearchFields.CONVERSATION), document.get(SearchFields.VERSION));
            }
        } finally {
            searchers.release(searcher);
        }
        return stamps;
    }

    private void index(IndexWriter writer, ConversationEntry entry, String version) throws IOException {
        String id = entry.getId();
        writer.deleteDocuments(new Term(SearchFields.CONVERSATION, id));
        List<AgentEvent> events = TranscriptEvents.events(transcripts.readConversation(id));
        // The same for every message of the conversation.
        String agent = lower(entry.getAgentName());
        String model = lower(entry.getModel());
        for (TranscriptMessages.Message message : TranscriptMessages.of(events)) {
            writer.addDocument(document(id, agent, model, message));
        }
        Document stamp = new Document();
        stamp.add(new StringField(SearchFields.KIND, SearchFields.STAMP, Field.Store.NO));
        stamp.add(new StringField(SearchFields.CONVERSATION, id, Field.Store.YES));
        stamp.add(new StoredField(SearchFields.VERSION, version));
        writer.addDocument(stamp);
    }

    private static Document document(String conversationId, String agent, String model,
            TranscriptMessages.Message message) {
        Document document = new Document();
        document.add(new StringField(SearchFields.KIND, SearchFields.MESSAGE, Field.Store.NO));
        document.add(new StringField(SearchFields.CONVERSATION, conversationId, Field.Store.YES));
        // What is shown about a hit is read from these stored values.
        document.add(new StoredField(SearchFields.SEQ, message.seq()));
        document.add(new StoredField(SearchFields.PROMPT, message.prompt()));
        document.add(new StringField(SearchFields.ROLE, message.role(), Field.Store.YES));
        if (message.tool() != null) {
            document.add(new StringField(SearchFields.TOOL, lower(message.tool()), Field.Store.NO));
            document.add(new StoredField(TOOL_NAME, message.tool()));
        }
        // Filtered on, never shown.
        document.add(new StringField(SearchFields.AGENT, agent, Field.Store.NO));
        document.add(new StringField(SearchFields.MODEL, model, Field.Store.NO));
        if (message.at() != null) {
            // Indexed for range filters, and stored for showing beside a hit.
            long millis = message.at().toEpochMilli();
            document.add(new LongPoint(SearchFields.AT, millis));
            document.add(new StoredField(SearchFields.AT, millis));
        }
        String text = message.text();
        document.add(new TextField(SearchFields.TEXT, text, Field.Store.YES));
        document.add(new TextField(SearchFields.TEXT_EN, text, Field.Store.NO));
        document.add(new TextField(SearchFields.CODE, text, Field.Store.NO));
        if (!message.files().isEmpty()) {
            document.add(new TextField(SearchFields.FILES, String.join("\n", message.files()), Field.Store.NO));
        }
        return document;
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------------------------------------
    // The index itself
    // ---------------------------------------------------------------------------------------------

    /** The searchers, with the index opened on first use. */
    private SearcherManager searchers() throws IOException {
        synchronized (lock) {
            open();
            return searchers;
        }
    }

    private void open() throws IOException {
        if (closed) {
            throw new IOException("The history's search is closed");
        }
        if (searchers != null) {
            return;
        }
        Files.createDirectories(directory);
        index = FSDirectory.open(directory);
        try {
            writer = writer(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            // An index written under another schema is emptied and made again.
            if (!String.valueOf(SCHEMA).equals(schemaOf(writer))) {
                log.info("Indexing the history at {} afresh, for schema {}", directory, SCHEMA);
                writer.deleteAll();
                commitSchema();
            }
        } catch (LockObtainFailedException e) {
            // Another Commander holds the write lock: this one only searches the index as it is.
            log.info("The history's index at {} is written by another Commander; searching it as it is", directory);
            writer = null;
            try {
                searchers = new SearcherManager(index, null);
            } catch (IndexNotFoundException notYet) {
                closeQuietly();
                throw new IOException("The history's index is not made yet", notYet);
            }
            return;
        } catch (IOException | RuntimeException e) {
            // The index can always be made again from the transcripts.
            log.warn("The history's index at {} cannot be read ({}); making it again", directory, e.toString());
            closeQuietly();
            wipe();
            index = FSDirectory.open(directory);
            writer = writer(IndexWriterConfig.OpenMode.CREATE);
            commitSchema();
        }
        searchers = new SearcherManager(writer, null);
    }

    private IndexWriter writer(IndexWriterConfig.OpenMode mode) throws IOException {
        IndexWriterConfig config = new IndexWriterConfig(indexAnalyzer);
        config.setOpenMode(mode);
        config.setCommitOnClose(true);
        return new IndexWriter(index, config);
    }

    /** The schema the index was last committed with, or null where it records none. */
    private static String schemaOf(IndexWriter writer) {
        Iterable<Map.Entry<String, String>> data = writer.getLiveCommitData();
        if (data == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : data) {
            if (SCHEMA_KEY.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void commitSchema() throws IOException {
        writer.setLiveCommitData(Map.of(SCHEMA_KEY, String.valueOf(SCHEMA)).entrySet());
        writer.commit();
    }

    private void wipe() throws IOException {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.toList()) {
                if (Files.isRegularFile(file)) {
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    private void closeQuietly() {
        for (AutoCloseable closeable : new AutoCloseable[]{searchers, writer, index}) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    log.debug("Could not close the history's index: {}", e.toString());
                }
            }
        }
        searchers = null;
        writer = null;
        index = null;
    }

    @Override
    public void close() {
        synchronized (lock) {
            closed = true;
            closeQuietly();
        }
    }
}
