package dev.brivezo.plugin.core.ai.projects.search;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.FlattenGraphFilter;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.util.CharTokenizer;

/**
 * The analyzers of the index and of the queries.
 *
 * <p>{@link WordsAnalyzer} is the plain one: words, lower-cased and ASCII-folded, stop words kept.
 * The English field is stemmed by Lucene's {@link EnglishAnalyzer}.
 *
 * <p>{@link CodeAnalyzer} reads identifiers: it splits them into their parts on case changes,
 * underscores and letter/digit borders, so that a part of a compound name finds the whole. When
 * indexing it also keeps the original token and the parts joined together.
 */
final class SearchAnalyzers {

    private SearchAnalyzers() {
    }

    /** The analyzer the index is written with. */
    static Analyzer forIndex() {
        CodeAnalyzer code = new CodeAnalyzer(true);
        return new PerFieldAnalyzerWrapper(new WordsAnalyzer(),
                Map.of(SearchFields.TEXT_EN, new EnglishAnalyzer(),
                        SearchFields.CODE, code, SearchFields.FILES, code));
    }

    /** The analyzer the queries are read with. */
    static Analyzer forQuery() {
        // Queries split identifiers into their parts only.
        CodeAnalyzer code = new CodeAnalyzer(false);
        return new PerFieldAnalyzerWrapper(new WordsAnalyzer(),
                Map.of(SearchFields.TEXT_EN, new EnglishAnalyzer(),
                        SearchFields.CODE, code, SearchFields.FILES, code));
    }

    /** The plain analyzer: what is written is what is found, apart from the case and the accents. */
    static final class WordsAnalyzer extends Analyzer {

        @Override
        protected TokenStreamComponents createComponents(String fieldName) {
            StandardTokenizer source = new StandardTokenizer();
            TokenStream stream = new LowerCaseFilter(source);
            stream = new ASCIIFoldingFilter(stream);
            return new TokenStreamComponents(source, stream);
        }

        @Override
        protected TokenStream normalize(String fieldName, TokenStream in) {
            return new ASCIIFoldingFilter(new LowerCaseFilter(in));
        }
    }

    /**
     * The code analyzer: tokens are runs of letters, digits and underscores, split further into
     * their word and number parts.
     */
    static final class CodeAnalyzer extends Analyzer {

        private final boolean indexing;

        CodeAnalyzer(boolean indexingTime) {
            indexing = indexingTime;
        }

        @Override
        protected TokenStreamComponents createComponents(String fieldName) {
            CharTokenizer source = CharTokenizer.fromTokenCharPredicate(
                    character -> Character.isLetterOrDigit(character) || character == '_');
            int flags = WordDelimiterGraphFilter.GENERATE_WORD_PARTS
                    | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
                    | WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
                    | WordDelimiterGraphFilter.SPLIT_ON_NUMERICS;
            // Only the index keeps the original token and the parts joined together; a query
            // matches by its parts.
            if (indexing) {
                flags |= WordDelimiterGraphFilter.PRESERVE_ORIGINAL
                        | WordDelimiterGraphFilter.CATENATE_ALL;
            }
            TokenStream stream = new WordDelimiterGraphFilter(source, flags, null);
            // The index cannot take a token graph, so it is flattened.
            if (indexing) {
                stream = new FlattenGraphFilter(stream);
            }
            stream = new LowerCaseFilter(stream);
            stream = new ASCIIFoldingFilter(stream);
            return new TokenStreamComponents(source, stream);
        }

        @Override
        protected TokenStream normalize(String fieldName, TokenStream in) {
            return new ASCIIFoldingFilter(new LowerCaseFilter(in));
        }
    }
}
