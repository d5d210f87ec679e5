/*
 * LmStudio.probe takes its base URL from a system property. Before each test, StandInStudio serves
 * on a free port with its state kept under the temporary home, and the property is pointed at it.
 * After each test the server stops and the property is cleared, so no test inherits another's URL.
 * Tests change what the server reports by reading, editing and writing that state, then probe
 * again and check the state, the usable flag and the model lists.
 */
package dev.brivezo.plugin.core.ai.projects.agent.lmstudio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import dev.brivezo.stubs.lmstudio.StandInStudio;

/** The probe against the stand-in LM Studio, served in this process. */
class LmStudioTest {

    @TempDir
    Path home;

    private HttpServer server;

    @BeforeEach
    void serve() throws IOException {
        // Port 0 lets the system pick a free port, and the chosen port is read back from the
        // server's address.
        server = StandInStudio.serve(home, 0);
        System.setProperty(LmStudio.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        server.stop(0);
        // Clearing the property keeps a URL set by one test from leaking into later tests that
        // share the JVM.
        System.clearProperty(LmStudio.URL_PROPERTY);
    }

    @Test
    void serverThatDoesNotAnswerIsOff() throws IOException {
        int free;
        // Opening and closing a socket on port 0 yields a port number that nothing is listening on
        // once the try block ends.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        // This replaces the URL set in serve. The server from serve still runs but is never
        // reached.
        System.setProperty(LmStudio.URL_PROPERTY, "http://127.0.0.1:" + free + "/");
        LmStudio.Status status = LmStudio.probe();
        assertEquals(LmStudio.State.SERVER_OFF, status.state());
        assertFalse(status.usable());
        // probe also keeps its result, and last returns a status equal to it.
        assertEquals(status, LmStudio.last());
    }

    @Test
    void serverWithoutTheV1ApiIsOutdated() throws IOException {
        StandInStudio.State state = StandInStudio.read(home);
        // With this version written into the state, the probe reports OUTDATED, since the test
        // treats it as a server without the v1 API.
        state.setVersion("0.3.31");
        StandInStudio.write(home, state);
        assertEquals(LmStudio.State.OUTDATED, LmStudio.probe().state());
    }

    @Test
    void modelsOnDiskWithNoneLoadedIsNoModel() {
        LmStudio.Status status = LmStudio.probe();
        assertEquals(LmStudio.State.NO_MODEL, status.state());
        // The default state has two models on disk and none loaded, which gives NO_MODEL. The keys
        // come back in the order shown.
        assertEquals(List.of("qwen/qwen3-4b", "google/gemma-3-1b"),
                status.onDisk().stream().map(LmStudio.Model::key).toList());
        assertTrue(status.onDisk("qwen/qwen3-4b").orElseThrow().toolUse());
        assertEquals(32768, status.onDisk("google/gemma-3-1b").orElseThrow().contextToLoad());
    }

    @Test
    void loadedModelIsReadyAndUsableOnlyWithEnoughContext() throws IOException {
        StandInStudio.State state = StandInStudio.read(home);
        // Loads the first model with the values 4096 and 4. The probe then reports READY, but the
        // context is too small, so the status is not usable.
        state.getModels().getFirst().setLoaded(List.of(new StandInStudio.Instance("qwen/qwen3-4b", 4096, 4)));
        StandInStudio.write(home, state);

        LmStudio.Status small = LmStudio.probe();
        assertEquals(LmStudio.State.READY, small.state());
        LmStudio.Model model = small.loaded("qwen/qwen3-4b").orElseThrow();
        assertTrue(model.contextTooSmall());
        assertEquals(4, model.agents());
        assertFalse(small.usable());
        // The loaded model no longer appears in onDisk, which leaves only the other model, matched
        // here by id rather than key.
        assertEquals(List.of("google/gemma-3-1b"), small.onDisk().stream().map(LmStudio.Model::id).toList());

        // Only the instance's numbers change, to 8192 and 1, and that is enough to make the next
        // probe usable.
        state.getModels().getFirst().setLoaded(List.of(new StandInStudio.Instance("qwen/qwen3-4b", 8192, 1)));
        StandInStudio.write(home, state);
        assertTrue(LmStudio.probe().usable());
    }

    @Test
    void tokensAreCountedInThousandsOf1024() {
        // tokens divides by 1024: 8192 gives "8k" and 1536 gives "1.5k". A count under 1024, such
        // as 512, stays a plain number.
        assertEquals("8k", LmStudio.tokens(8192));
        assertEquals("1.5k", LmStudio.tokens(1536));
        assertEquals("512", LmStudio.tokens(512));
    }
}
