package dev.brivezo.plugin.core.ai.projects.agent.tasks;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;

/**
 * One unit of work an agent delegated to a worker: who asked, who does it, its status, its
 * condensed progress, and the result.
 */
@Data
public class AgentTask {

    private String id;
    private String name;

    /** What the worker was sent, verbatim. */
    private String prompt;

    /** Who delegated. */
    private String supervisorAgentId;
    private String supervisorName;

    /** The worker, once its agent has been created. */
    private String workerAgentId;
    private String workerName;
    private String workerProfileId;

    private TaskStatus status = TaskStatus.STARTING;

    private Instant createdAt;
    private Instant endedAt;

    /** Condensed: what lands here is the path, not the steps. */
    private List<Progress> progress = new ArrayList<>();

    /** The final text of the worker's turn. */
    private String result;

    /** Why the worker stopped, if it stopped itself. */
    private String question;

    /** Summed cost of the turns that ran this task so far. */
    private double costUsd;

    /** Whether the supervisor has already been told how this task ended. */
    private boolean reported;

    public static AgentTask of(String name, String prompt, String supervisorAgentId,
            String supervisorName, Instant now) {
        AgentTask t = new AgentTask();
        t.setId(UUID.randomUUID().toString());
        t.setName(name);
        t.setPrompt(prompt);
        t.setSupervisorAgentId(supervisorAgentId);
        t.setSupervisorName(supervisorName);
        t.setCreatedAt(now);
        return t;
    }

    public Progress lastProgress() {
        return progress == null || progress.isEmpty() ? null : progress.getLast();
    }

    /** One step on the path: free text as the worker reported it. */
    @Data
    public static class Progress {
        private Instant at;
        private String text;

        public Progress() {}

        public Progress(Instant at, String text) {
            this.at = at;
            this.text = text;
        }
    }
}
