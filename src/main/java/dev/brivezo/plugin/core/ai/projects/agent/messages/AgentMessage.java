package dev.brivezo.plugin.core.ai.projects.agent.messages;

import java.time.Instant;
import java.util.UUID;

import lombok.Data;

/**
 * One message destined for an agent: from a user, from another agent, or produced when a
 * schedule comes due.
 */
@Data
public class AgentMessage
{

    /** Unique id of this message. */
    private String  id;
    /** Id of the sending agent. */
    private String  fromAgentId;
    /** Display name of the sender. */
    private String  fromName;
    /** Name of the sender's project. */
    private String  fromProject;
    /** True when the sender can receive an answer. */
    private boolean canAnswer;
    /** True when the answer should be given in the chat. */
    private boolean answerInChat;
    /** The text delivered to the agent. */
    private String  text;
    /** Cost the sender has run up, null when unknown. */
    private Double  fromCostUsd;
    /** When the message was sent. */
    private Instant sentAt;

    /** The schedule that produced this message. */
    private String  scheduleId;
    /** The cron expression of the producing schedule. */
    private String  cron;
    /** Whether the producing schedule recurs. */
    private boolean recurring;
    /** The producing schedule's due time. */
    private Instant dueAt;

    /** Composes a message with a fresh id and sentAt.
     *  @return the fresh message
     */
    public static AgentMessage of(final String fromAgentId,
                                   final String fromName, final String fromProject, final boolean canAnswer, final String text)
    {
        final AgentMessage message = new AgentMessage();
        message.setId(UUID.randomUUID().toString());
        message.setFromAgentId(fromAgentId);
        message.setFromName(fromName);
        message.setFromProject(fromProject);
        message.setCanAnswer(canAnswer);
        message.setText(text);
        message.setSentAt(Instant.now());
        return message;
    }
}
