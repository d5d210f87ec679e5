/*
 * Decides whether an error message looks retryable. It joins DNS, network, server-error and
 * rate/usage-limit phrases into one case-insensitive pattern, and a match anywhere in the text
 * counts.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import java.util.regex.Pattern;

final class TransientFailures {

    private TransientFailures() {
    }

    private static final String DNS =
            "enotfound|eai_again|getaddrinfo|unknownhost|could not resolve|name resolution|failed to lookup|dns error|no such host";

    private static final String NETWORK = "econnreset|econnrefused|econnaborted|etimedout|enetunreach|ehostunreach|epipe|socket hang up|fetch failed"
            + "|connection (?:error|refused|reset|closed|timed out|lost|failed)"
            + "|network|timed out|timeout|stream disconnected|disconnected|error sending request|offline|unable to connect|failed to connect|tls handshake";

    /**
     * Matches any 5xx code after "api error", "status", "http" or "code" with up to three non-word
     * characters between them, as in "HTTP 503" or "status: 500". A bare code counts only for 500,
     * 502, 503, 504 and 529, and only as a whole word.
     */
    private static final String SERVER = "(?:api error|status|http|code)\\W{0,3}5\\d\\d"
            + "|\\b5(?:00|02|03|04|29)\\b|internal server error|bad gateway|service unavailable|gateway timeout|overloaded|server error|server had an error|upstream|temporarily unavailable|try again later";

    private static final String USAGE = "\\b429\\b|rate.?limit|too many requests"
            + "|usage limit|limit reached|hit your .{0,20}limit|quota|capacity";

    private static final Pattern TRANSIENT = Pattern.compile(
            String.join("|", DNS, NETWORK, SERVER, USAGE),
            Pattern.CASE_INSENSITIVE);

    /** Whether retrying the same prompt can plausibly succeed. */
    static boolean isTransient(String message) {
        // A null message is not transient. find() matches substrings, so broad words such as
        // "network" or "capacity" are enough.
        return message != null && TRANSIENT.matcher(message).find();
    }
}
