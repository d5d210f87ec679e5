/*
 * Answers the NetServers.SERVERS request on an event bus with mixed entries and checks which
 * become servers and with what defaults. It also checks that with nobody answering, list throws
 * NetPluginMissing.
 */
package dev.brivezo.plugin.core.ai.projects.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import dev.brivezo.platform.events.BrivezoEventBus;

class NetServersTest {

    @Test
    void theNetPluginsAnswerBecomesServers() throws Exception {
        var bus = new BrivezoEventBus();
        bus.subscribe(NetServers.SERVERS, (source, request, callback) -> callback.onResult(Map.of("servers", List.of(
                Map.of("id", "web", "name", "Web", "host", "web.lan", "port", 2222L, "username", "ann", "auth", "key"),
                Map.of("id", "db", "host", "db.lan"),
                Map.of("name", "no id"),
                "not a server"))));
        NetServers.install(bus);

        // The entry without an id and the plain string are dropped. A missing name takes the id, a
        // missing port becomes 22, and a missing username or auth becomes empty; the Long 2222
        // becomes an int.
        assertEquals(List.of(new NetServers.Server("web", "Web", "web.lan", 2222, "ann", "key"),
                new NetServers.Server("db", "db", "db.lan", 22, "", "")), NetServers.list());
    }

    @Test
    void noAnswerMeansTheNetPluginIsMissing() {
        NetServers.install(new BrivezoEventBus());

        assertThrows(NetServers.NetPluginMissing.class, NetServers::list);
    }
}
