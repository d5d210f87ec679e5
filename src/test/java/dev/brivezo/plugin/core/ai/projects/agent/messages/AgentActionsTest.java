/*
 * Drives the agents' tool actions through TestDesktop.run, which takes an action name, an argument
 * map and a boolean, and returns the answer as a map. The calling agent is passed as "_caller",
 * using the map returned by agent() when the agents were set up. AgentDirectory is reset before
 * and after every test, and each test opens two projects. The first project has two agents and the
 * second has one, so some messages stay inside a project while others cross between them. When a
 * message crosses projects, the boolean decides whether the user allows it.
 */
package dev.brivezo.plugin.core.ai.projects.agent.messages;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import static dev.brivezo.plugin.core.ai.projects.agent.messages.TestDesktop.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentActionsTest {

    @TempDir Path folder;
    TestDesktop shop;
    TestDesktop blog;
    Map<String, Object> ann;

    @BeforeEach
    void twoOpenProjects() {
        // AgentDirectory keeps state across instances, so it is cleared here and again after each
        // test.
        AgentDirectory.reset();
        shop = new TestDesktop("Shop", folder.resolve("shop"));
        blog = new TestDesktop("Blog", folder.resolve("blog"));
        // The map returned for the first agent is kept so it can act as the caller of every
        // action.
        ann = shop.agent("a1", "Ann");
        shop.agent("b1", "Bob");
        blog.agent("c1", "Cid");
    }

    @AfterEach
    void closeThem() {
        AgentDirectory.reset();
    }

    @Test
    void anAgentListsTheAgentsOfEveryOpenProject() {
        // In this setup the caller's project comes first in the answer and the other project
        // second.
        var answer = run("ai.agents.list", Map.of("_caller", ann), true);

        var projects = (List<?>) answer.get("projects");
        var shopRow = (Map<?, ?>) projects.getFirst();
        assertEquals(true, shopRow.get("yours"));
        // "you" is true only for the caller, listed in the order the agents were added.
        assertEquals(List.of(true, false), ((List<?>) shopRow.get("agents")).stream().map(a -> ((Map<?, ?>) a).get("you")).toList());
        assertEquals("Cid", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) projects.get(1)).get("agents")).getFirst()).get("name"));
    }

    @Test
    void aMessageToAnAgentOfTheSameProjectWaitsInItsInbox() {
        // The recipient is named by display name, yet the message lands in the inbox of that
        // agent's id. The answer's messageId matches the stored message.
        var answer = run("ai.agents.send", Map.of("_caller", ann, "to", "Bob", "text", "Count the files"), true);

        AgentMessage waiting = shop.inbox("b1").list().getFirst();
        assertEquals(answer.get("messageId"), waiting.getId());
        assertEquals("Count the files", waiting.getText());
        assertTrue(waiting.isAnswerInChat());
    }

    @Test
    void aMessageToAnotherProjectAsksTheUserAndARefusalIsReported() {
        // false answers the user's question with a refusal. The question text comes back under
        // "asked" and the other project's inbox stays empty.
        var answer = run("ai.agents.send", Map.of("_caller", ann, "to", "Cid", "text", "hello"), false);

        assertTrue(((String) answer.get("asked")).contains("Ann in project Shop wants to send this message to Cid in project Blog"));
        assertEquals("The user did not allow a message to another project; nothing was sent.", answer.get("error"));
        assertTrue(blog.inbox("c1").isEmpty());
    }

    @Test
    void twoAgentsExchangeTenMessagesUntilTheUserSpeaks() {
        Map<String, Object> send = Map.of("_caller", ann, "to", "Bob", "text", "again");
        // All PAIR_LIMIT sends between the same pair succeed, the next one is refused, and
        // userSpoke on the recipient's id lets sending resume.
        for (int i = 0; i < AgentDirectory.PAIR_LIMIT; i++) {
            assertNull(run("ai.agents.send", send, true).get("error"));
        }
        assertTrue(((String) run("ai.agents.send", send, true).get("error")).contains("exchanged 10 messages"));

        AgentDirectory.userSpoke("b1");
        assertNull(run("ai.agents.send", send, true).get("error"));
    }

    @Test
    void anEmptyMessageIsRefused() {
        // Text made only of whitespace counts as empty.
        var answer = run("ai.agents.send", Map.of("_caller", ann, "to", "Bob", "text", " "), true);

        assertEquals("'text' is empty: there is nothing to send.", answer.get("error"));
    }

    @Test
    void anAgentSearchesTheConversations() {
        // A search for "login" finds this conversation in the other project. startedAt is its
        // start instant in ISO form, and openIn names agent c1 with you false, because the caller
        // belongs to the first project.
        blog.history.add(new AgentDirectory.Conversation("k1", "Fix the login", "Cid", "sonnet",
                Instant.parse("2025-01-01T10:00:00Z"), Instant.parse("2025-01-01T11:00:00Z"), 3, 1, "login", "c1"));

        var answer = run("ai.conversations.search", Map.of("_caller", ann, "query", "login"), true);

        var found = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) answer.get("projects")).getFirst()).get("conversations")).getFirst();
        assertEquals("k1", found.get("id"));
        assertEquals("2025-01-01T10:00:00Z", found.get("startedAt"));
        assertEquals(Map.of("id", "c1", "name", "Cid", "you", false), found.get("openIn"));
    }

    @Test
    void anAgentOpensAConversationOfAnotherProject() {
        // The model and both timestamps are null, and the conversation still opens.
        blog.history.add(new AgentDirectory.Conversation("k1", "Fix the login", "Cid", null, null, null, 3, 0, "", "c1"));

        var answer = run("ai.conversations.open", Map.of("_caller", ann, "conversation", "k1"), true);

        assertEquals(Map.of("id", "blog", "name", "Blog"), answer.get("project"));
        assertTrue(((String) answer.get("note")).endsWith("send Cid a prompt with ai.agents.send, 'to' c1 - a stopped agent is started for it."));
    }

    @Test
    void anAgentSchedulesAPromptToItself() {
        // "* * * * *" fires every minute, so the next run falls within 61 seconds of now. The task
        // belongs to the caller's id and its conversation "conversation-a1".
        var answer = run("ai.agents.cron.create", Map.of("_caller", ann, "cron", "* * * * *", "prompt", "check the build"), true);

        var task = shop.schedules().find((String) answer.get("id")).orElseThrow();
        assertEquals("a1", task.getAgentId());
        assertEquals("conversation-a1", task.getConversationId());
        assertTrue(task.getNextRunAt().isAfter(Instant.now()) && task.getNextRunAt().isBefore(Instant.now().plusSeconds(61)));
    }

    @Test
    void theScheduledPromptsOfEveryProjectAreListed() {
        run("ai.agents.cron.create", Map.of("_caller", ann, "cron", "0 9 * * 1-5", "prompt", "stand-up", "recurring", true), true);

        // Called with no caller at all, the list still returns the task created by an agent of the
        // first project.
        var tasks = (List<?>) run("ai.agents.cron.list", Map.of(), true).get("tasks");

        assertEquals(1, tasks.size());
        assertEquals(true, ((Map<?, ?>) tasks.getFirst()).get("recurring"));
    }

    @Test
    void anAgentCancelsAScheduledPrompt() {
        var id = run("ai.agents.cron.create", Map.of("_caller", ann, "cron", "0 9 * * 1-5", "prompt", "stand-up", "recurring", true), true).get("id");

        // The id returned by create is enough to cancel the task, after which the project has no
        // schedules left.
        var answer = run("ai.agents.cron.delete", Map.of("_caller", ann, "id", id), true);

        assertEquals("Cancelled; it will not run again.", answer.get("note"));
        assertEquals(0, shop.schedules().size());
    }
}
