/*
 * Runs the desktop RemoteView against a real RelayServer on a local port, with a scripted phone
 * client that pairs, handshakes and sends JSON ops. The tests cover pairing, prompting, file
 * download, push on a finished turn, revocation, watch-only links and a wrong pairing code.
 * start() installs a host that records the verification text and grants CONTROL, points the view's
 * settings at the relay, registers one echoing window and waits until the view reports connected.
 * Most tests then go through openedWindow, which pairs, handshakes, says hello and opens the first
 * listed window before anything else.
 */
package dev.brivezo.plugin.core.ai.projects.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.chat.AgentEvent;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.relay.RelayServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;

/** The desktop's RemoteView, the relay stand-in and the phone stand-in, all on 127.0.0.1. */
class RemoteViewRelayTest {

    /**
     * Bounds the initial connect and every wait for a phone message, so a broken link fails after
     * ten seconds instead of hanging.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    private RelayServer relay;
    private RemoteView view;
    /**
     * Holds the verification text the desktop host was shown at pairing; it stays null when no
     * pairing request reached the host.
     */
    private final AtomicReference<String> shownOnDesktop = new AtomicReference<>();
    /**
     * A CopyOnWriteArrayList, because prompt adds replies and tests add files while snapshot
     * copies the list, possibly from other threads.
     */
    private final List<AgentEvent> events = new CopyOnWriteArrayList<>();

    /** A chat window whose agent answers a prompt by repeating it. */
    private final RemoteView.Source window = new RemoteView.Source() {
        public String agentName() { return "Agent"; }
        public String projectId() { return "p1"; }
        public String projectName() { return "Project"; }
        public String title() { return "Chat"; }
        public AgentStatus status() { return null; }
        // snapshot hands over a copy, so later additions never show through the list the view was
        // given.
        public void snapshot(Consumer<List<AgentEvent>> into) { into.accept(List.copyOf(events)); }
        public void prompt(String text) {
            AgentEvent reply = new AgentEvent.MessageChunk("you said " + text, Instant.now());
            // The reply is stored before view.event is called, so a snapshot taken afterwards
            // already contains it.
            events.add(reply);
            view.event(this, reply);
        }
    };

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the relay take any free port; relay.port() reads it back for the settings
        // address.
        relay = new RelayServer(0);
        view = new RemoteView();
        // The host answers every pairing request at once with CONTROL and true, so no test blocks
        // waiting on a person. It stores request.verification so it can be compared with what the
        // phone computed.
        view.setHost((request, answer) -> {
            shownOnDesktop.set(request.verification);
            answer.accept(new RemoteView.Decision(RemoteAccess.CONTROL, true));
        });
        view.configure(new BrivezoSettings());
        // The view is configured, restarted and given its window on the Swing event thread, in
        // that order.
        SwingUtilities.invokeAndWait(() -> {
            view.settings().save(true, "http://127.0.0.1:" + relay.port());
            view.restart();
            view.register(window);
        });
        long until = System.nanoTime() + WAIT.toNanos();
        // Polls every 50 ms until the state text equals the translated connected message or WAIT
        // runs out. On timeout the loop just ends, and the test's own waits then fail.
        while (!view.state().equals(Messages.tr("remote.state.connected")) && System.nanoTime() < until) {
            Thread.sleep(50);
        }
    }

    @AfterEach
    void stop() throws Exception {
        SwingUtilities.invokeAndWait(view::turnOff);
        relay.close();
    }

    @Test
    void phonePairsAndAPromptComesBackAsAnEvent() throws Exception {
        try (PhoneStandIn phone = new PhoneStandIn(link())) {
            phone.connect();
            // pair returns the check text the phone computed; it must equal what the desktop host
            // was shown, which is how both ends confirm they paired with each other.
            String check = phone.pair("Test phone", "T1");
            assertNotNull(phone.next("paired", WAIT));
            assertEquals(check, shownOnDesktop.get());
            // After pairing, handshake must answer with op ready before hello can list windows.
            assertEquals("ready", phone.handshake().path("op").asString());

            phone.send(Map.of("op", "hello"));
            // Only one window is registered, so index 0 of the windows list is the echoing window.
            String windowId = phone.next("windows", WAIT).path("windows").get(0).path("id").asString();
            phone.send(Map.of("op", "open", "window", windowId));
            assertNotNull(phone.next("snapshot", WAIT));
            phone.send(Map.of("op", "prompt", "window", windowId, "text", "hello"));

            // The prompt reaches window.prompt, whose reply goes through view.event and arrives
            // here as an event with the text "you said hello".
            JsonNode event = phone.next("event", WAIT);
            assertEquals("you said hello", event.path("event").path("text").asString());
        }
    }

    @Test
    void phoneDownloadsAFileItsChatNames(@TempDir Path folder) throws Exception {
        // Several pieces, so the later ones wait for the phone's acknowledgements.
        byte[] content = new byte[RemoteDownloads.PART_BYTES * 6 + 5];
        // The seeded Random(1) makes the content the same on every run. PART_BYTES * 6 + 5 bytes
        // gives six full parts plus a 5-byte tail, seven parts in all.
        new java.util.Random(1).nextBytes(content);
        Path file = Files.write(folder.resolve("made.bin"), content);
        // The window's history names the file through a GeneratedFile event before the phone
        // connects; download then asks for it by that path.
        events.add(new AgentEvent.GeneratedFile(file.toString()));
        try (PhoneStandIn phone = new PhoneStandIn(link())) {
            String windowId = openedWindow(phone);

            assertArrayEquals(content, phone.download(windowId, file.toString()));
        }
    }

    @Test
    void finishedTurnIsPushedToThePhonesEndpoint(@TempDir Path folder) throws Exception {
        Path keystore = PhoneStandIn.makeKeystore(folder.resolve("push.p12"));
        // What -Djavax.net.ssl.trustStore does at a desktop's start, for this JVM already running.
        KeyStore trusted = KeyStore.getInstance(keystore.toFile(), PhoneStandIn.KEYSTORE_PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        SSLContext before = SSLContext.getDefault();
        // Making this context the JVM default lets the desktop's push request trust the
        // certificate in the new keystore. The finally block restores the previous default so
        // other tests keep normal trust.
        SSLContext.setDefault(tls);
        try (PhoneStandIn phone = new PhoneStandIn(link())) {
            String windowId = openedWindow(phone);
            phone.subscribePush(keystore);
            // After subscribing, the next windows message carries push true, confirming the
            // subscription before the turn ends.
            assertTrue(phone.next("windows", WAIT).path("push").asBoolean());

            // A TurnEnded event for the window triggers the push. Its payload names the agent, the
            // chat title and the project, and uses the window id for both window and tag.
            SwingUtilities.invokeAndWait(() -> view.event(window,
                    new AgentEvent.TurnEnded(false, null, null, null, Instant.now())));

            assertEquals("{\"title\":\"Agent finished\",\"body\":\"Chat \u00b7 Project\",\"window\":\"" + windowId
                    + "\",\"tag\":\"" + windowId + "\"}", phone.nextPush(WAIT));
        } finally {
            SSLContext.setDefault(before);
        }
    }

    @Test
    void revokedPhoneIsToldItIsUnpaired() throws Exception {
        try (PhoneStandIn phone = new PhoneStandIn(link())) {
            openedWindow(phone);
            // Revokes the only paired device, the first in settings; the still connected phone
            // must then receive unpaired.
            SwingUtilities.invokeAndWait(() -> view.revoke(view.settings().devices().getFirst().getId()));

            assertNotNull(phone.next("unpaired", WAIT));
        }
    }

    @Test
    void watchLinkPhoneWatchesWithoutBeingAskedButMayNotAct() throws Exception {
        AtomicReference<String> link = new AtomicReference<>();
        // The link comes from openWatchLink instead of pairingLink; a phone using it gets in
        // without the host being asked.
        SwingUtilities.invokeAndWait(() -> link.set(view.openWatchLink("p1", "Project", 60_000, 2)));
        try (PhoneStandIn phone = new PhoneStandIn(link.get())) {
            String windowId = openedWindow(phone);
            phone.send(Map.of("op", "prompt", "window", windowId, "text", "hello"));

            assertTrue(phone.next("refused", WAIT).path("reason").asString().contains("not act"));
            assertNull(shownOnDesktop.get()); // nobody was asked
        }
    }

    @Test
    void wrongPairingCodeIsRefused() throws Exception {
        String link = link();
        // Cuts the link just after "&p=" and appends 16 random bytes in b64, so the pairing code
        // is replaced and anything after it is dropped.
        String wrong = link.substring(0, link.indexOf("&p=") + 3) + RemoteCrypto.b64(RemoteCrypto.random(16));
        try (PhoneStandIn phone = new PhoneStandIn(wrong)) {
            phone.connect();
            phone.pair("Test phone", "T1");
            JsonNode failed = phone.next("pairFailed", WAIT);
            assertTrue(failed.path("reason").asString().contains("not the one"));
        }
    }

    /** Pairs, opens a session and opens the one window; returns the window's id. */
    private static String openedWindow(PhoneStandIn phone) throws Exception {
        phone.connect();
        phone.pair("Test phone", "T1");
        assertNotNull(phone.next("paired", WAIT));
        phone.handshake();
        phone.send(Map.of("op", "hello"));
        String windowId = phone.next("windows", WAIT).path("windows").get(0).path("id").asString();
        phone.send(Map.of("op", "open", "window", windowId));
        assertNotNull(phone.next("snapshot", WAIT));
        return windowId;
    }

    /**
     * pairingLink is read on the Swing thread and passed out through an AtomicReference, since
     * invokeAndWait returns nothing.
     */
    private String link() throws Exception {
        AtomicReference<String> link = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> link.set(view.pairingLink("p1", "Project")));
        return link.get();
    }
}
