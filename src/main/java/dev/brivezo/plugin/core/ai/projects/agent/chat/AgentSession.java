/*
 * Defines the contract between the chat UI and one running agent process. The expected order is
 * `start` first, then any number of prompts, interrupts and answers, then `close`. The default
 * methods make optional abilities harmless for backends that lack them: the setters report false,
 * the lists are empty, the command runner reports unhandled, and the access mode is ignored.
 * Because of this, a simple backend only has to implement the core methods.
 */
package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.provider.AccessMode;

import java.io.IOException;
import java.util.List;

/// A running agent CLI, seen from the UI: one backend, one agent workdir,
/// one native session.
///
/// Requests that need a reply carry a correlation id that
/// [#answerPermission] expects back.
interface AgentSession extends AutoCloseable {

    /// Starts the process and initialises the protocol.  Throws if the agent
    /// is not installed or does not answer.
    void start() throws IOException;

    /// Sends one user turn without attachments.
    default void prompt(String text) throws IOException {
        // Delegates with an empty immutable list, so implementations only need to handle the
        // two-argument form.
        prompt(text, List.of());
    }

    /**
     * The attachments travel with this one user turn.
     */
    void prompt(String text, List<AgentEvent.Attachment> attachments) throws IOException;

    /// Cancels the turn in flight.
    void interrupt() throws IOException;

    /// Resolves a pending permission request with the given decision.
    void answerPermission(String requestId, String decision) throws IOException;

    /// Resolves a pending question: the selected option labels per asked
    /// question, in order.  By default the request is answered as an
    /// `allow` permission.
    default void answerQuestions(String requestId, List<List<String>> answers) throws IOException {
        // The default drops `answers` entirely and only resolves the request. A backend has to
        // override this method for the chosen options to reach the agent.
        answerPermission(requestId, "allow");
    }

    /// Switches the model of the next turn.  Returns `false` when the agent
    /// cannot change its model at runtime.
    default boolean setModel(String model) throws IOException {
        // The default leaves the agent untouched and returns false, so the caller can tell an
        // unsupported switch apart from one that was applied.
        return false;
    }

    /// A model the agent CLI itself offers.
    record ModelOption(String id, String name, String description) {
    }

    /// The models the running agent offers.  Empty when the agent offers
    /// none.
    default List<ModelOption> models() {
        return List.of();
    }

    /// Switches the effort level of the next turn.  Returns `false` when the
    /// agent has no effort level it could change at runtime.
    default boolean setEffort(String effort) throws IOException {
        // Like `setModel`, the default changes nothing and returns false.
        return false;
    }

    /// The effort levels the running agent offers.  Empty when the agent has
    /// none to offer.
    default List<String> efforts() {
        return List.of();
    }

    /// Runs a command in the session.  Returns `true` when the command was
    /// handled; by default none is.
    default boolean runCommand(String command, String argument) throws IOException {
        // `argument` is passed along with the command, and the default ignores both and returns
        // false.
        return false;
    }

    /// Applies the given access mode.  Does nothing by default.
    default void openWithAccess(AccessMode mode) {
    }

    /// The agent process's pid.
    long pid();

    /// Ends the session.
    @Override
    void close();
}
