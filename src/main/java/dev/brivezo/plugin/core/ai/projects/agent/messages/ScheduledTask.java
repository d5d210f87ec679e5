package dev.brivezo.plugin.core.ai.projects.agent.messages;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;

/** One scheduled prompt. */
@Data
public class ScheduledTask {

    private String id;
    /** The agent it belongs to. */
    private String agentId;
    /** That agent's name, so the list does not render ids. */
    private String agentName;
    /** The conversation it was made in. */
    private String conversationId;
    /** The agent that asked for it. */
    private String fromAgentId;
    private String fromName;
    private String fromProject;

    private String cron;
    /** False for a one-off task. */
    private boolean recurring;

    private String prompt;

    private Instant createdAt;
    /** When it next fires. */
    private Instant nextRunAt;
    private Instant lastRunAt;

    /** A new task with a short random id. */
    public static ScheduledTask of(String cron, boolean recurring, String prompt) {
        ScheduledTask t = new ScheduledTask();
        t.setId(UUID.randomUUID().toString().substring(0, 8));
        t.setCron(cron);
        t.setRecurring(recurring);
        t.setPrompt(prompt);
        t.setCreatedAt(Instant.now());
        return t;
    }

    /** The message this task delivers when it fires. */
    public AgentMessage message(Instant dueAt, boolean canAnswer) {
        AgentMessage m = AgentMessage.of(fromAgentId, fromName, fromProject, canAnswer, prompt);
        m.setScheduleId(id);
        m.setCron(cron);
        m.setRecurring(recurring);
        m.setDueAt(dueAt);
        return m;
    }
}
