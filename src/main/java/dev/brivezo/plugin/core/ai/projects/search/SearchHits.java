package dev.brivezo.plugin.core.ai.projects.search;

import java.time.Instant;
import java.util.List;

import org.apache.lucene.search.Query;

/**
 * The conversations a {@link SearchQuery} found, with the problems found in the query.
 */
public final class SearchHits {

    private final List<SearchHits.Conversation> conversations;
    private final List<String> problems;

    /** The query these hits answer, for highlighting snippets later. */
    private final Query query;

    SearchHits(List<SearchHits.Conversation> conversations, List<String> problems, Query query) {
        this.conversations = List.copyOf(conversations);
        this.problems = List.copyOf(problems);
        this.query = query;
    }

    // No hits, for a query that could not be built.
    static SearchHits none(List<String> problems) {
        return new SearchHits(List.of(), problems, null);
    }

    /**
     * The conversations found, best first.
     */
    public List<SearchHits.Conversation> conversations() {
        return conversations;
    }

    /**
     * The problems found in the query.
     */
    public List<String> problems() {
        return problems;
    }

    /** The query these hits answer, for highlighting snippets. */
    Query query() {
        return query;
    }

    /**
     * One conversation's hits. {@link #best} is {@link Snippet#NONE} where no snippet was made for it;
     * the rest are read with {@link ConversationSearch#snippets(SearchHits, SearchHits.Conversation)}.
     */
    public static final class Conversation {

        private final String conversationId;
        private final double score;
        private final int count;
        private final List<SearchHits.Message> messages;
        private final SearchHits.Message bestMessage;
        private final Snippet best;

        Conversation(String conversationId, double score, int count,
                     List<SearchHits.Message> messages, SearchHits.Message bestMessage, Snippet best) {
            this.conversationId = conversationId;
            this.score = score;
            this.count = count;
            this.messages = List.copyOf(messages);
            this.bestMessage = bestMessage;
            this.best = best;
        }

        Conversation withBest(Snippet snippet) {
            return new Conversation(conversationId, score, count, messages, bestMessage, snippet);
        }

        public String conversationId() {
            return conversationId;
        }

        public double score() {
            return score;
        }

        /** How many messages hit, not only the ones kept. */
        public int count() {
            return count;
        }

        /** The hit messages kept, at most {@code MAX_HITS_PER_CONVERSATION}, in transcript order. */
        public List<SearchHits.Message> messages() {
            return messages;
        }

        /** The message {@link #best} was highlighted out of. */
        public SearchHits.Message bestMessage() {
            return bestMessage;
        }

        public Snippet best() {
            return best;
        }
    }


    /** One of a conversation's matching messages. */
    public static final class Message {

        private final int seq;
        private final int prompt;
        private final String role;
        private final String tool;
        private final Instant at;
        private final float score;

        Message(int seq, int prompt, String role, String tool, Instant at, float score) {
            this.seq = seq;
            this.prompt = prompt;
            this.role = role;
            this.tool = tool;
            this.at = at;
            this.score = score;
        }

        public int seq() {
            return seq;
        }

        public int prompt() {
            return prompt;
        }

        /** Who said it, as shown to the user. */
        public String who() {
            return SearchText.role(role, tool);
        }

        public Instant at() {
            return at;
        }

        /** Its own score from the index. */
        float score() {
            return score;
        }

        String role() {
            return role;
        }
    }
}
