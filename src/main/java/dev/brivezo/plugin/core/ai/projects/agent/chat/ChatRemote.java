package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.remote.RemoteView;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A chat window as the phone view sees it. It is a class of its own because the window's
 * {@code answer} (the transcript's buttons) and the phone's {@code answer} (which says whether
 * the agent still waited) differ only in their return type.
 */
final class ChatRemote implements RemoteView.Source {

    private final ChatAgentWindow window;
    /** The permission requests and questions not yet answered, so a phone answers each once. */
    private final Set<String> open = new LinkedHashSet<>();

    ChatRemote(ChatAgentWindow window) {
        this.window = window;
    }

    /** Keeps the waiting requests in step with what the window heard; called on the event thread. */
    void heard(AgentEvent event) {
        switch (event) {
            case AgentEvent.PermissionRequest request -> open.add(request.requestId());
            // A finished turn waits for nothing any more.
            case AgentEvent.TurnEnded ended -> open.clear();
            default -> {
            }
        }
        RemoteView.shared().event(this, event);
    }

    /** The user answered in the window itself. */
    void answered(String requestId) {
        open.remove(requestId);
    }

    @Override
    public String agentName() {
        return window.agent().displayName();
    }

    @Override
    public String projectId() {
        return window.store().project().getId();
    }

    @Override
    public String projectName() {
        return window.store().project().displayName();
    }

    @Override
    public String title() {
        return window.title();
    }

    @Override
    public AgentStatus status() {
        return window.status();
    }

    @Override
    public void snapshot(Consumer<List<AgentEvent>> into) {
        into.accept(window.events());
    }

    @Override
    public Set<String> openPermissions() {
        return Set.copyOf(open);
    }

    @Override
    public void prompt(String text) {
        window.prompt(text);
    }

    @Override
    public void prompt(String text, List<RemoteView.Upload> files) {
        // The phone's uploads are already files on this disk: they go in as the composer's would.
        window.send(text, files.stream().map(file -> new AgentEvent.Attachment(
                file.mediaType() != null && file.mediaType().startsWith("image/")
                        ? AgentEvent.Attachment.Kind.IMAGE : AgentEvent.Attachment.Kind.FILE,
                file.name(), file.file().toString())).toList());
    }

    @Override
    public void interrupt() {
        window.interrupt();
    }

    @Override
    public boolean answer(String requestId, String optionId) {
        if (!open.contains(requestId)) {
            return false;
        }
        window.answer(requestId, optionId);
        return true;
    }

    @Override
    public boolean answerQuestions(String requestId, List<List<String>> answers) {
        if (!open.contains(requestId)) {
            return false;
        }
        window.answerQuestions(requestId, answers);
        return true;
    }

    @Override
    public void remoteNote(String text) {
        window.heard(new AgentEvent.Notice(text, false));
    }

    @Override
    public Instant turnStarted() {
        return window.status() == AgentStatus.WORKING ? window.turnStarted() : null;
    }
}
