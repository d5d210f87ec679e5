/*
 * Runs the connector's model discovery against a shell script in a temporary folder. The catalog
 * must skip the script's non-JSON line and take the models, their efforts and the default effort
 * from its notification.
 */
package dev.brivezo.plugin.core.ai.projects.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.ai.projects.provider.ModelCatalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrokConnectorTest {

    @Test
    void discoverReadsTheModelsTheCliAnnounces(@TempDir Path folder) throws Exception {
        // A CLI that answers initialize with a line that is not JSON, then the models notification.
        Path grok = Files.writeString(folder.resolve("grok"), """
                #!/bin/sh
                read request
                echo 'starting up'
                echo '{"jsonrpc":"2.0","method":"_x.ai/models/update","params":{"availableModels":[\
                {"modelId":"grok-x-fast","name":"Grok X Fast"},\
                {"modelId":"grok-x","name":"Grok X","_meta":{"reasoningEfforts":[{"value":"high","default":true},{"value":"low"}]}}]}}'
                cat >/dev/null
                """);
        // The script must be executable for discover to start it by its path.
        assertTrue(grok.toFile().setExecutable(true));

        ModelCatalog catalog = new GrokConnector().discover(grok.toString(), Duration.ofSeconds(20));

        assertTrue(catalog.live());
        // The script announces grok-x-fast first, yet grok-x comes first here, so the catalog does
        // not keep the announced order.
        assertEquals(List.of("grok-x", "grok-x-fast"), catalog.models().stream().map(ModelCatalog.Model::id).toList());
        // The efforts were announced as high then low and come back as low then high; the one
        // flagged default is high.
        assertEquals(List.of("low", "high"), catalog.models().getFirst().efforts());
        assertEquals("high", catalog.models().getFirst().defaultEffort());
    }
}
