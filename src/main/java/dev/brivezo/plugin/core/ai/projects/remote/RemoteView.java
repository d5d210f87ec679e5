package dev.brivezo.plugin.core.ai.projects.remote;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.agent.chat.AgentEvent;
import dev.brivezo.plugin.core.ai.projects.model.AgentStatus;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

/**
 * Remote view: lets the user follow their agents from a phone, and act on them where the phone
 * has been granted control.
 *
 * <p>For each open chat window it remembers what a phone should see of it. Each phone that may
 * look has its own secure session and follows its own window. The messages are the JSON lines
 * {@link Json} writes.
 *
 * <p>The class does not know how bytes leave this machine. It hands them to a {@link Consumer}:
 * the relay link when the view is on, or whatever {@link #useTransport} installs.
 * Call from the event thread.
 */
public final class RemoteView {

    /** Longest message accepted from one phone. */
    static final int PROMPT_LIMIT = 32 * 1024;

    static final int SNAPSHOT_EVENTS = 1_500;
    /** How much of a tool call or its output is sent to a phone. */
    static final int TEXT_LIMIT = 6_000;
    /** How long a pairing code stays usable if nothing presents it. */
    static final long PAIRING_MILLIS = 10 * 60_000;

    /**
     * One open chat window, seen from outside it. {@link #agentName()} is what is shown, and
     * {@link #projectId()} is what permission is granted against. The label is a hint; the
     * identifiers are the authority. No window source is exposed to a phone without a secure
     * session.
     */
    public interface Source {

        String agentName();

        /** Stable project identity. Do not use names for authorization. */
        default String projectId() {
            return projectName();
        }

        String projectName();

        String title();

        AgentStatus status();

        /** The events so far, handed to {@code into}. */
        void snapshot(Consumer<List<AgentEvent>> into);

        /** The permission requests still waiting for an answer. */
        default Set<String> openPermissions() {
            return Set.of();
        }

        /** Sends a prompt the user typed on the phone. */
        default void prompt(String text) {
        }

        /** Sends a prompt typed on the phone, with files the phone already uploaded. */
        default void prompt(String text, List<Upload> files) {
            prompt(text);
        }

        /** Stops the current turn. */
        default void interrupt() {
        }

        /** Answers a permission request the phone is looking at. Returns true if the agent was
         *  still waiting for it. */
        default boolean answer(String requestId, String optionId) {
            return false;
        }

        /** Answers a question request the phone is looking at; false if the agent has moved on. */
        default boolean answerQuestions(String requestId, List<List<String>> answers) {
            return false;
        }

        /** Writes a note into the chat about what a phone did. */
        default void remoteNote(String text) {
        }

        /** When the turn now running started, or {@code null} if nothing is running. */
        default Instant turnStarted() {
            return null;
        }

        /** How full the agent's context is. */
        default String contextLabel() {
            return null;
        }

        /** What the turn has cost so far. */
        default String spent() {
            return null;
        }

        /** The window's title as Markdown, or {@code null} to keep the plain {@link #title()}. */
        default String preview() {
            return null;
        }

        /** When something in the chat last happened. */
        default Instant lastActivity() {
            return null;
        }

        /** A short label for the command line running behind the chat, if any. */
        default String cli() {
            return null;
        }

        /** Every setting this agent has, right now, by field name. Empty for an agent with none. */
        default Map<String, Object> settingsNow() {
            return Map.of();
        }

        /** What the settings in the chat can be changed to, for the phone to draw its picker from.
         *  {@code into} receives {@code null} if there is nothing to offer, so a phone is never
         *  left waiting. */
        default void settingChoices(Consumer<Map<String, Object>> into) {
            into.accept(null);
        }

        /** Changes one of the chat's settings from a phone. {@code null} when it took, or the line
         *  that goes back to the phone. */
        default String changeSetting(String what, String value) {
            return "This chat has nothing to set.";
        }

        /**
         * A small preview of {@code file}, fitting inside {@code maxWidth}x{@code maxHeight}
         * pixels. {@code answer} is given a {@code null} when there is nothing to send, so that a
         * phone which asked is never left waiting. The default sends nothing.
         */
        default void thumbnail(Path file, int maxWidth, int maxHeight, Consumer<BufferedImage> answer) {
            answer.accept(null);
        }
    }

    /**
     * One file the phone uploaded before sending the prompt that goes with it. It is already on
     * the disk, so the chat only ever sees the file.
     */
    public static final class Upload {

        private final String name;
        private final String mediaType;
        private final Path file;

        public Upload(String name, String mediaType, Path file) {
            this.name = name;
            this.mediaType = mediaType;
            this.file = file;
        }

        public String name() {
            return name;
        }

        public String mediaType() {
            return mediaType;
        }

        public Path file() {
            return file;
        }
    }

    /**
     * What a phone chose for a chat it is starting from the project row. A field left
     * {@code null} was not chosen.
     */
    public static final class NewChatSettings {

        public String profile;
        public String model;
        public String effort;
        public String access;

        public boolean isEmpty() {
            return profile == null && model == null && effort == null && access == null;
        }
    }

    /**
     * The per-project commands a phone can give. Everything except showing and reopening history
     * needs the device's control grant for that project.
     */
    public interface Project {

        String projectId();

        String projectName();

        /** Opened agents ready for a new chat. */
        List<Map<String, Object>> agents();

        /** Starts a new chat for the agent the phone selected. */
        Source newChatLike(String agentId, String firstMessage, String who);

        /** The same, with what the phone chose in the project row's picker. */
        default Source newChatLike(String agentId, String firstMessage, String who, NewChatSettings settings) {
            return newChatLike(agentId, firstMessage, who);
        }

        /** What the project row's model picker holds for an agent, for a phone to draw the same
         *  list from. {@code into} receives {@code null} when there is nothing to say; the default
         *  says so. */
        default void newChatChoices(String agentId, String profile, String model, Consumer<Map<String, Object>> into) {
            into.accept(null);
        }

        /** The project's chats, at most {@code most} of them. */
        List<Map<String, Object>> history(int most);

        /** Shows a previous chat as a normal open window, or null if it is gone. */
        Source reopen(String id);

        /** Gives the same prompt to every open agent, returning how many accepted it. */
        int broadcast(String text, String who);

        /** Stops every running agent, returning how many were stopped. */
        int stopAll(String who);
    }

    public interface Host {

        /**
         * Asks the user on the desktop to admit a new phone or a phone for another project.
         * A {@code null} decision declines.
         */
        void ask(AccessRequest request, Consumer<Decision> answer);

        /** Says something about the view that happened on its own, not at anyone's request. */
        default void announce(String message) {
        }
    }

    /** One request to look at somebody's agents. */
    public static final class AccessRequest {

        /** What the phone calls itself. A claim, not a fact. */
        public final String device;
        /** Where the phone came from, if anything is known; for telling two phones apart. */
        public final String origin;
        public final String projectId;
        public final String projectName;
        /** True when a new phone is pairing; false when a paired phone asks for another project. */
        public final boolean pairing;
        /** Shown on both screens so the two sides can be checked to match. */
        public final String verification;

        AccessRequest(String device, String origin, String projectId, String projectName, boolean pairing,
                String verification) {
            this.device = device;
            this.origin = origin;
            this.projectId = projectId;
            this.projectName = projectName;
            this.pairing = pairing;
            this.verification = verification;
        }
    }

    /**
     * The answer to an {@link AccessRequest}. A grant that is not {@code always} is forgotten at
     * restart.
     */
    public static final class Decision {

        public final RemoteAccess access;
        public final boolean always;

        public Decision(RemoteAccess access, boolean always) {
            this.access = access;
            this.always = always;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(RemoteView.class);

    private final Map<String, Source> windows = new LinkedHashMap<>();
    private final Map<Source, String> ids = new java.util.IdentityHashMap<>();
    /** Which phone watches which window. Keyed by a per-connection viewer id, never by the pairing
     *  id: two phones may be open at once, each on its own window. */
    private final Map<String, String> watching = new HashMap<>();
    /** Secure sessions of phones that completed the handshake. Only these open messages, so a
     *  phone without a session gets {@code {"op":"unpaired"}}. Keyed by per-connection viewer id. */
    private final Map<String, SecureSession> sessions = new HashMap<>();
    /** Where each connected phone comes from, as {address, country}, when the relay says. Only a
     *  label for telling phones apart; nothing reads it to decide anything. */
    private final Map<String, String[]> origins = new HashMap<>();
    /** Grants given for this run only, by paired-device id then project id. */
    private final Map<String, Map<String, RemoteAccess>> untilRestart = new HashMap<>();
    /** (device id + project id) pairs a question is already open for, so that the question is
     *  raised once. */
    private final Set<String> asking = new HashSet<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** Projects that may accept remote commands. Their ids are the authorization boundary. */
    private final Map<String, Project> projects = new LinkedHashMap<>();

    private RemoteSettings settings;
    private RelayLink link;
    private HttpClient pushClient;
    private WebPush.Keys pushKeys;
    private Consumer<String> transport;
    private Host host;
    private volatile boolean connected;
    private byte[] pairingCode;
    private long pairingExpires;
    private String pairingProjectId;
    private String pairingProjectName;
    private volatile int devicesVersion;
    /** Changes every time something the view shows changes, so a screen can be redrawn only
     *  when something actually changed. */
    public int devicesVersion() {
        return devicesVersion;
    }

    /** How many characters of a setting value a phone may send. */
    static final int SETTING_LIMIT = 200;

    /** How long after a permission appears before a push is sent for it, if it is still open. */
    static final int PUSH_DELAY_MILLIS = 2_000;

    /** Delivers a push. Replaceable so the tests can see what would have been sent. */
    interface PushSender {

        CompletableFuture<Integer> send(String endpoint, byte[] phoneKey, byte[] authSecret, String payload, boolean urgent);
    }

    private PushSender pushSender = (endpoint, phoneKey, authSecret, payload, urgent) -> {
        if (pushClient == null) {
            pushClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        }
        return WebPush.send(pushClient, pushKeys(), endpoint, phoneKey, authSecret, payload, urgent);
    };

    /** Sends the windows list to every phone again. Bursts of changes collapse into one send. */
    private final Timer windowsChanged = new Timer(250, event -> sendWindows(null));

    private final RemoteUploads uploads = new RemoteUploads();
    private final RemoteDownloads downloads = new RemoteDownloads();

    private static final RemoteView SHARED = new RemoteView();

    /** The process-wide instance. */
    public static RemoteView shared() {
        return SHARED;
    }

    RemoteView() {
        windowsChanged.setRepeats(false);
    }

    /*
     * The settings go in once, and the connection is made after that.
     */
    public void configure(BrivezoSettings settings) {
        onEventThread(() -> {
            if (this.settings == null && settings != null) {
                this.settings = new RemoteSettings(settings);
                restart();
            }
        });
    }

    /** Installed so the desktop can answer access requests. */
    public void setHost(Host host) {
        this.host = host;
    }

    /** The remote view's settings, or {@code null} before {@link #configure}. */
    public RemoteSettings settings() {
        return settings;
    }

    /** Fires when what the view shows has changed. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Closes the connection if there is one and opens a fresh one per the current settings, or
     * leaves it closed. A relay address that cannot be used is logged, not thrown.
     */
    public void restart() {
        onEventThread(() -> {
            if (link != null) {
                link.close();
                link = null;
            }
            transport = null;
            watching.clear();
            sessions.clear();
            uploads.forgetAll();
            downloads.forgetAll();
            connected = false;
            changed();
            if (settings == null || !settings.enabled()) {
                return;
            }
            try {
                link = new RelayLink(settings.desktopEndpoint(), settings.token(),
                        t -> SwingUtilities.invokeLater(() -> received(t)),
                        up -> SwingUtilities.invokeLater(() -> connectedChanged(up)));
                transport = link::send;
                link.open();
            } catch (IllegalArgumentException e) {
                log.warn("Remote view is on but its relay address is not usable: {}", settings.relay());
                link = null;
            }
        });
    }

    /**
     * Turns the view off and drops the grants that were only until restart.
     */
    public void turnOff() {
        onEventThread(() -> {
            if (settings != null) {
                settings.save(false, settings.relay());
            }
            untilRestart.clear();
            restart();
            log.info("Remote view turned off");
        });
    }

    /** True when the view is switched on. */
    public boolean isOn() {
        return settings != null && settings.enabled();
    }

    /** One short sentence describing the connection. */
    public String state() {
        if (!isOn()) {
            return Messages.tr("remote.state.off");
        }
        if (!connected) {
            return Messages.tr("remote.state.connecting");
        }
        int phones = connectedDevices().size();
        return phones == 0 ? Messages.tr("remote.state.connected")
                : phones == 1 ? Messages.tr("remote.state.connected.one")
                : Messages.tr("remote.state.connected.many", String.valueOf(phones));
    }

    /**
     * The phones with a secure session on this desktop. A device can remain paired while
     * disconnected, so only sessions are counted.
     */
    public List<String> connectedDevices() {
        LinkedHashSet<String> shown = new LinkedHashSet<>();
        sessions.forEach((viewer, session) -> {
            String origin = origin(viewer);
            shown.add(origin == null ? shown(session.deviceId()) : Messages.tr("remote.device.from", shown(session.deviceId()), origin));
        });
        return List.copyOf(shown);
    }

    /** The device names watching one window. */
    public List<String> watchers(Source source) {
        String id = ids.get(source);
        if (id == null) {
            return List.of();
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        watching.forEach((viewer, window) -> {
            SecureSession session = sessions.get(viewer);
            if (window.equals(id) && session != null) {
                names.add(label(session.deviceId()));
            }
        });
        return List.copyOf(names);
    }

    /** The current pairing code, changed after each accepted use. */
    public String pairingCode() {
        if (pairingCode == null || System.currentTimeMillis() > pairingExpires) {
            // A code does not live until Commander restarts: it runs out after ten minutes.
            pairingCode = RemoteCrypto.random(16);
            pairingExpires = System.currentTimeMillis() + PAIRING_MILLIS;
        }
        return RemoteCrypto.b64(pairingCode);
    }

    /** The address a phone is sent to, carrying the pairing code, for this project. */
    public String pairingLink(String projectId, String projectName) {
        pairingProjectId = projectId;
        pairingProjectName = projectName;
        return settings == null ? "" : settings.viewerLink() + "&p=" + pairingCode();
    }

    /** The open link that lets several new phones watch one project without Commander asking. */
    public WatchLink watchLink() {
        WatchLink watchLink = settings == null ? null : settings.watchLink();
        return watchLink != null && watchLink.open(System.currentTimeMillis()) ? watchLink : null;
    }

    /** Opens a fixed number of project-bound new-device joins for {@code duration}. */
    public String openWatchLink(String projectId, String projectName, long duration, int most) {
        if (settings == null) {
            return "";
        }
        WatchLink watchLink = new WatchLink(
                RemoteCrypto.b64(RemoteCrypto.random(16)), projectId, projectName,
                System.currentTimeMillis() + duration, Math.max(1, most));
        settings.saveWatchLink(watchLink);
        log.info("Remote view: a watch link to {} is out, for at most {} phones",
                projectName, watchLink.getMost());
        return watchLinkUrl(watchLink);
    }

    public String watchLinkUrl(WatchLink watchLink) {
        return settings == null ? "" : settings.viewerLink() + "&p=" + watchLink.getCode();
    }

    /** Withdraws the link and the joins made with it. */
    public void closeWatchLink() {
        if (settings == null) {
            return;
        }
        settings.saveWatchLink(null);
        settings.devices().stream().filter(PairedDevice::isInvited).map(PairedDevice::getId)
                .toList().forEach(this::revoke);
        log.info("Remote view: the watch link was closed");
        changed();
    }

    public int watchers() {
        return settings == null ? 0 : (int) settings.devices().stream().filter(PairedDevice::isInvited).count();
    }

    /** Removes a phone. Its open sessions are dropped and told {@code unpaired}. */
    public void revoke(String deviceId) {
        if (settings == null) {
            return;
        }
        var devices = settings.devices();
        devices.removeIf(d -> d.getId().equals(deviceId));
        settings.saveDevices(devices);
        untilRestart.remove(deviceId);
        // Its sessions end with the pairing, and everything it was watching with them.
        var gone = new java.util.ArrayList<String>();
        sessions.forEach((viewer, session) -> {
            if (session.deviceId().equals(deviceId)) {
                gone.add(viewer);
            }
        });
        for (String g : gone) {
            sessions.remove(g);
            watching.remove(g);
            sendPlain(g, Map.of("op", "unpaired"));
        }
        log.info("Remote view: a phone was unpaired");
        changed();
    }

    /** Called after a setting this class reports has changed, so the phones are told now. */
    public void settingsChanged() {
        onEventThread(() -> sendWindows(null));
    }

    /** Installs the function that delivers one line to the other end. */
    void useTransport(Consumer<String> send) {
        this.transport = send;
    }

    /**
     * Makes a window reachable from a phone.
     */
    public void register(Source source) {
        onEventThread(() -> {
            if (ids.containsKey(source)) {
                return;
            }
            String id = java.util.UUID.randomUUID().toString();
            ids.put(source, id);
            windows.put(id, source);
            // The list gains a row.
            windowsChanged.restart();
        });
    }

    public void unregister(Source source) {
        onEventThread(() -> {
            String id = ids.remove(source);
            if (id != null) {
                windows.remove(id);
                watching.values().removeIf(id::equals);
                windowsChanged.restart();
                changed();
            }
        });
    }

    /** Makes one opened project a candidate for remote commands. */
    public void registerProject(Project project) {
        onEventThread(() -> {
            projects.put(project.projectId(), project);
            windowsChanged.restart();
        });
    }

    /** Removes a project when it is closed. */
    public void unregisterProject(Project project) {
        onEventThread(() -> {
            if (projects.get(project.projectId()) == project) {
                projects.remove(project.projectId());
                windowsChanged.restart();
            }
        });
    }

    /** The identity this window is sent to a phone under, or {@code null} if it is not registered. */
    String idOf(Source source) {
        return ids.get(source);
    }

    /**
     * A window updated something that is not a message - its status, its title - so the windows
     * list is sent again.
     */
    public void changed(Source source) {
        if (transport != null && ids.containsKey(source)) {
            windowsChanged.restart();
        }
    }

    /**
     * One event from one window, sent to every phone watching it, shortened for the phone.
     */
    public void event(Source source, AgentEvent event) {
        notifyPhones(source, event);
        // Activity on any window is shown in a phone's list, so the list is sent again even when
        // the window itself is not watched.
        if (transport != null && !sessions.isEmpty() && !(event instanceof AgentEvent.ToolOutput)
                && !windowsChanged.isRunning()) {
            windowsChanged.start();
        }
        if (transport == null || watching.isEmpty()) {
            return;
        }
        String id = ids.get(source);
        if (id == null) {
            return;
        }
        List<String> viewers = viewersOf(id);
        if (viewers.isEmpty()) {
            return;
        }
        // Long tool text is cut short for the phone.
        send(viewers, new EventMessage(id, forPhone(event)));
        if (event instanceof AgentEvent.TurnEnded || event instanceof AgentEvent.PermissionRequest) {
            // The window's status changed; the list says so at once.
            windowsChanged.restart();
        }
    }

    private void connectedChanged(boolean up) {
        connected = up;
        // Sessions do not outlive the connection: every phone performs a fresh handshake.
        watching.clear();
        sessions.clear();
        // Unfinished uploads and downloads are lost with the connection.
        uploads.forgetAll();
        downloads.forgetAll();
        changed();
    }

    /** An incoming line from the relay. It is not trusted: a line that does not read is ignored.
     *
     *  <p>Frames carry the viewer id; {@code joined} and {@code left} tell that a viewer came or
     *  went, and {@code from} carries what a viewer sent.
     */
    void received(String text) {
        JsonNode m;
        try {
            m = Json.fromJson(text, JsonNode.class);
        } catch (IOException e) {
            log.debug("Remote view ignored a message it could not read");
            return;
        }
        String viewer = m.path("viewer").asString("");
        if (viewer.isEmpty()) {
            return;
        }
        switch (m.path("op").asString("")) {
            case "joined" -> origins.put(viewer, new String[]{text(m, "ip"), text(m, "country")});
            case "left" -> {
                origins.remove(viewer);
                watching.remove(viewer);
                uploads.forget(viewer);
                downloads.forget(viewer);
                SecureSession gone = sessions.remove(viewer);
                if (gone != null) {
                    announce(Messages.tr("remote.announce.disconnected", shown(gone.deviceId())));
                    changed();
                }
            }
            case "from" -> fromRelay(viewer, m.path("body"));
            default -> {
                // Other lines are ignored.
            }
        }
    }

    /** A frame a phone sent to the desktop over the relay. Pairing and the handshake arrive
     *  unencrypted, since the phone has no session yet; every other frame is sealed end to end
     *  and opened with the phone's {@link SecureSession}. */
    private void fromRelay(String viewer, JsonNode body) {
        switch (body.path("op").asString("")) {
            case "pair" -> pair(viewer, body);
            case "handshake" -> handshake(viewer, body);
            case "e2e" -> {
                SecureSession secure = sessions.get(viewer);
                // Without a session there is nothing to open with.
                if (secure == null) {
                    sendPlain(viewer, Map.of("op", "unpaired"));
                    return;
                }
                JsonNode message;
                try {
                    message = Json.fromJson(secure.open(body), JsonNode.class);
                } catch (GeneralSecurityException | IOException e) {
                    // A message that does not open did not come from the phone holding this key,
                    // so the session is dropped.
                    log.warn("Remote view dropped a phone whose message did not open: {}", e.getMessage());
                    sessions.remove(viewer);
                    watching.remove(viewer);
                    uploads.forget(viewer);
                    downloads.forget(viewer);
                    changed();
                    return;
                }
                fromViewer(viewer, secure, message);
            }
            default -> {
                // Anything else is answered with this and nothing more.
                sendPlain(viewer, Map.of("op", "unpaired"));
            }
        }
    }

    /**
     * Completes a pairing. The phone sent its key sealed under the pairing code (or the watch
     * link's code); a phone that opens under neither is refused.
     */
    private void pair(String viewer, JsonNode body) {
        String deviceId = body.path("d").asString("");
        if (settings == null || !DEVICE_ID.matcher(deviceId).matches()) {
            return;
        }
        long now = System.currentTimeMillis();
        // A code that ran out and a watch link that was closed are both unusable.
        byte[] code = pairingCode != null && now <= pairingExpires ? pairingCode : null;
        WatchLink watch = settings.watchLink();
        if (watch != null && !watch.open(now)) {
            watch = null;
        }
        if (code == null && watch == null) {
            sendPlain(viewer, Map.of("op", "pairFailed", "reason",
                    "This pairing code has run out or was used already. Scan the QR code in Commander again."));
            return;
        }
        // The one-time desktop code is tried first, so a fresh scan does not silently become a
        // watch-link device.
        PairedDevice paired = code == null ? null : offered(code, deviceId, body);
        if (paired == null && watch != null) {
            paired = offered(RemoteCrypto.unb64(watch.getCode()), deviceId, body);
            if (paired != null) {
                watch(viewer, paired, watch);
                return;
            }
        }
        if (paired == null) {
            sendPlain(viewer, Map.of("op", "pairFailed", "reason",
                    "This pairing code is not the one Commander is showing. Scan the QR code again."));
            return;
        }
        String verification = verification(code, deviceId, RemoteCrypto.unb64(paired.getKey()));
        pairingCode = null;
        String project = pairingProjectId == null ? "" : pairingProjectId;
        String projectName = pairingProjectName == null
                ? Messages.tr("remote.this.project") : pairingProjectName;
        PairedDevice newPhone = paired;
        AccessRequest request = new AccessRequest(paired.label(), origin(viewer), project, projectName, true, verification);
        ask(request, decision -> {
            if (decision == null) {
                log.info("Remote view: pairing {} was declined", newPhone.label());
                sendPlain(viewer, Map.of("op", "pairFailed", "reason", "Commander declined to pair this phone."));
                return;
            }
            var devices = settings.devices();
            devices.removeIf(d -> d.getId().equals(deviceId));
            devices.add(newPhone);
            settings.saveDevices(devices);
            grant(deviceId, project, decision);
            log.info("Remote view: paired {} for {} ({})", newPhone.label(), projectName, decision.access);
            sendPlain(viewer, Map.of("op", "paired", "d", deviceId));
            changed();
        });
    }

    /** The key a joining phone sent, once it has opened under this code; {@code null} if it does not. */
    private static PairedDevice offered(byte[] code, String deviceId, JsonNode body) {
        try {
            byte[] sealed = RemoteCrypto.unb64(body.path("c").asString(""));
            byte[] nonce = RemoteCrypto.unb64(body.path("n").asString(""));
            byte[] clear = RemoteCrypto.open(RemoteCrypto.pairingKey(code, deviceId), nonce, sealed, deviceId.getBytes(StandardCharsets.UTF_8));
            JsonNode keys = Json.fromJson(new String(clear, StandardCharsets.UTF_8), JsonNode.class);
            byte[] key = RemoteCrypto.unb64(keys.path("key").asString(""));
            // Anything that is not a 32-byte key is kept out of the store.
            if (key.length != 32) {
                throw new GeneralSecurityException("the key is " + key.length + " bytes");
            }
            long now = System.currentTimeMillis();
            return new PairedDevice(deviceId, clip(keys.path("name").asString(""), "Phone"),
                    RemoteCrypto.b64(key), now, now, clip(keys.path("model").asString(""), ""), new LinkedHashMap<>(), null, null, null, false);
        } catch (GeneralSecurityException | IllegalArgumentException | IOException e) {
            // Every failure reads as the wrong code.
            return null;
        }
    }

    /** Admits one more phone through a watch link. Nobody is asked: the link was deliberate when
     *  it was made, and the grant is to watch this one project only. */
    private void watch(String viewer, PairedDevice paired, WatchLink link) {
        var devices = settings.devices();
        devices.removeIf(d -> d.getId().equals(paired.getId()));
        if (devices.stream().filter(PairedDevice::isInvited).count() >= link.getMost()) {
            sendPlain(viewer, Map.of("op", "pairFailed", "reason",
                    "As many phones as this link allows are watching already."));
            return;
        }
        paired.setInvited(true);
        paired.getGrants().put(link.getProjectId(), RemoteAccess.WATCH);
        devices.add(paired);
        settings.saveDevices(devices);
        log.info("Remote view: {} watches {} through the watch link", paired.label(), link.getProjectName());
        announce(Messages.tr("remote.announce.watching", paired.label(), link.getProjectName()));
        sendPlain(viewer, Map.of("op", "paired", "d", paired.getId()));
        changed();
    }

    /** Opens a paired phone's session from both ends' nonces. An unknown phone is answered
     *  {@code unpaired} and must pair again. */
    private void handshake(String viewer, JsonNode body) {
        String deviceId = body.path("d").asString("");
        PairedDevice device = device(deviceId);
        byte[] phoneNonce;
        try {
            phoneNonce = RemoteCrypto.unb64(body.path("cn").asString(""));
        } catch (IllegalArgumentException e) {
            phoneNonce = new byte[0];
        }
        if (device == null || phoneNonce.length < 16 || phoneNonce.length > 64) {
            sendPlain(viewer, Map.of("op", "unpaired"));
            return;
        }
        byte[] desktopNonce = RemoteCrypto.random(16);
        SecureSession secure = new SecureSession(deviceId, RemoteCrypto.sessionKey(RemoteCrypto.unb64(device.getKey()), phoneNonce, desktopNonce));
        // A second handshake on the same connection is not announced again.
        boolean reopened = sessions.put(viewer, secure) != null;
        watching.remove(viewer);
        Map<String, Object> sealed = secure.seal("{\"op\":\"ready\"}");
        var ready = new LinkedHashMap<String, Object>(sealed);
        ready.put("op", "session");
        ready.put("d", deviceId);
        ready.put("sn", RemoteCrypto.b64(desktopNonce));
        sendPlain(viewer, ready);
        var devices = settings.devices();
        devices.forEach(d -> { if (d.getId().equals(deviceId)) d.setLastSeen(System.currentTimeMillis()); });
        settings.saveDevices(devices);
        if (!reopened) {
            String from = origin(viewer);
            announce(from == null ? Messages.tr("remote.announce.connected", device.label())
                    : Messages.tr("remote.announce.connected.from", device.label(), from));
        }
        changed();
    }

    /**
     * A message from a viewer whose handshake has completed, opened with that viewer's session.
     */
    private void fromViewer(String viewer, SecureSession secure, JsonNode body) {
        String op = body.path("op").asString("");
        switch (op) {
            case "hello" -> sendWindows(viewer);
            case "open" -> open(viewer, secure, body.path("window").asString(""));
            case "close" -> {
                watching.remove(viewer);
                changed();
            }
            case "requestAccess" -> requestAccess(viewer, secure, body.path("project").asString(""));
            case "prompt", "stop", "answer", "answerQuestions", "settings", "setting" -> control(viewer, secure, op, body);
            case "upload" -> upload(viewer, secure, body);
            case "uploadDrop" -> uploads.drop(viewer, body.path("id").asString(""));
            case "thumb" -> thumb(viewer, secure, body);
            case "download" -> download(viewer, secure, body);
            case "downloadAck" -> downloadAck(viewer, body);
            case "downloadCancel" -> downloads.cancel(viewer, body.path("id").asString(""));
            case "history", "reopen", "newChat", "newChatChoices", "broadcast", "stopAll" ->
                    projectCommand(viewer, secure, op, body);
            case "pushSubscribe" -> subscribe(viewer, secure, body);
            case "pushUnsubscribe" -> unsubscribe(secure.deviceId());
            default -> {
                // A phone that is newer or older than us asks for things we do not have.
                log.debug("Remote view ignored a phone's [{}]", op);
            }
        }
    }

    /** Asks the user on the desktop whether this phone may use a project.
     *
     * <p>One permission is one question: a phone asking about one project again while the
     * question is open is not asked about twice.
     */
    private void requestAccess(String viewer, SecureSession secure, String project) {
        String projectName = projectName(project);
        if (projectName == null) {
            sendWindows(viewer); // There is nothing to ask about; bring the phone up to date.
            return;
        }
        String device = secure.deviceId();
        if (access(device, project) != null) {
            sendWindows(viewer); // Already have it; the phone only needed telling.
            return;
        }
        PairedDevice paired = device(device);
        if (paired != null && paired.isInvited()) {
            refuse(viewer, "This phone watches through a shared link, which shows one project only.");
            return;
        }
        String key = device + '\0' + project;
        if (!asking.add(key)) {
            return;
        }
        // The origin, not just the name, so two phones with the same label can be told apart.
        AccessRequest request = new AccessRequest(label(device), origin(viewer), project, projectName, false, null);
        ask(request, decision -> {
            asking.remove(key);
            // The phone may have been unpaired while the question was open.
            if (device(device) == null) {
                return;
            }
            if (decision == null) {
                refuse(viewer, "Commander declined access to " + projectName + ".");
                return;
            }
            grant(device, project, decision);
            log.info("Remote view: {} may use {} ({})", label(device), projectName, decision.access);
            // Every session of this phone is brought up to date at once.
            sessions.forEach((v, s) -> { if (s.deviceId().equals(device)) sendWindows(v); });
        });
    }

    /**
     * One per-project remote command. {@code history} and {@code reopen} need only watching;
     * everything else needs control.
     */
    private void projectCommand(String viewer, SecureSession secure, String op, JsonNode body) {
        Project browser = projects.get(body.path("project").asString(""));
        RemoteAccess access = browser == null ? null : access(secure.deviceId(), browser.projectId());
        if (access == null) {
            refuse(viewer, "This phone may not use that project, or it is not open in Commander.");
            return;
        }
        boolean watches = op.equals("history") || op.equals("reopen");
        if (!watches && access != RemoteAccess.CONTROL) {
            refuse(viewer, "This phone may watch " + browser.projectName() + ", not act in it.");
            return;
        }
        String device = shown(secure.deviceId());
        String who = "\ud83d\udcf1 " + label(secure.deviceId());
        log.info("Remote view: {} sent [{}] to project {}", device, op, browser.projectName());
        switch (op) {
            case "history" -> {
                // Capped at sixty entries.
                var reply = new LinkedHashMap<String, Object>();
                reply.put("op", "history");
                reply.put("project", browser.projectId());
                reply.put("items", browser.history(60));
                send(List.of(viewer), reply);
            }
            case "reopen" -> opened(viewer, browser.reopen(body.path("conversation").asString("")),
                    "That conversation is no longer in the project's history.");
            case "newChat" -> {
                var firstMessage = body.path("text").asString("").strip();
                if (firstMessage.length() > PROMPT_LIMIT) {
                    refuse(viewer, "The message is too long.");
                    return;
                }
                // What the phone chose, if anything, rides with the first message.
                var settings = new NewChatSettings();
                settings.profile = optional(body, "profile", true);
                settings.model = optional(body, "model", false);
                settings.effort = optional(body, "effort", false);
                settings.access = optional(body, "access", false);
                Source fresh;
                try {
                    // An access this build does not know is refused before a chat is opened.
                    ChatChoices.accessId(settings.access);
                    fresh = settings.isEmpty()
                            ? browser.newChatLike(body.path("agent").asString(""), firstMessage, who + " started this chat")
                            : browser.newChatLike(body.path("agent").asString(""), firstMessage, who + " started this chat", settings);
                } catch (IllegalArgumentException e) {
                    refuse(viewer, e.getMessage());
                    return;
                }
                announce(Messages.tr("remote.announce.new.chat", device, browser.projectName()));
                opened(viewer, fresh, "That agent is no longer in the project.");
            }
            case "newChatChoices" -> {
                var forAgent = body.path("agent").asString("");
                browser.newChatChoices(forAgent, optional(body, "profile", true),
                        optional(body, "model", false), choices -> {
                    if (!sessions.containsKey(viewer)) {
                        return; // The phone went; nothing to say to it.
                    }
                    var reply = new LinkedHashMap<String, Object>();
                    reply.put("op", "newChatChoices");
                    reply.put("project", browser.projectId());
                    reply.put("agent", forAgent);
                    if (choices != null) {
                        reply.putAll(choices);
                    }
                    send(List.of(viewer), reply);
                });
            }
            case "broadcast" -> {
                String text = body.path("text").asString("").strip();
                if (text.isEmpty() || text.length() > PROMPT_LIMIT) {
                    refuse(viewer, text.isEmpty() ? "The message is empty." : "The message is too long.");
                    return;
                }
                int sent = browser.broadcast(text, who + " sent this to every agent");
                announce(sent == 1 ? Messages.tr("remote.announce.broadcast.one", device, browser.projectName())
                        : Messages.tr("remote.announce.broadcast.many", device, String.valueOf(sent), browser.projectName()));
                done(viewer, "Sent to " + sent + (sent == 1 ? " agent." : " agents."));
            }
            case "stopAll" -> {
                int stopped = browser.stopAll(who + " stopped every agent");
                announce(stopped == 1 ? Messages.tr("remote.announce.stopped.one", device, browser.projectName())
                        : Messages.tr("remote.announce.stopped.many", device, String.valueOf(stopped), browser.projectName()));
                done(viewer, stopped == 0 ? "No agent was running." : "Stopped " + stopped
                        + (stopped == 1 ? " agent." : " agents."));
            }
        }
    }

    /** Tells a viewer which window a chat opened in, after sending it the updated list. */
    private void opened(String viewer, Source window, String refusal) {
        String id = window == null ? null : ids.get(window);
        // No window and no identity are the same answer.
        if (id == null) {
            refuse(viewer, refusal);
            return;
        }
        sendWindows(viewer);
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", "opened");
        reply.put("window", id);
        send(List.of(viewer), reply);
    }

    private void done(String viewer, String text) {
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", "done");
        reply.put("text", text);
        send(List.of(viewer), reply);
        // The chats this touched changed status.
        windowsChanged.restart();
    }

    /** Acts on a window through the same methods the window's own controls use. */
    private void control(String viewer, SecureSession secure, String op, JsonNode body) {
        Source source = windows.get(body.path("window").asString(""));
        if (source == null) {
            refuse(viewer, "That chat window is closed.");
            sendWindows(viewer);
            return;
        }
        // The grant is looked up at the moment of acting, so a withdrawn grant takes effect at once.
        RemoteAccess access = access(secure.deviceId(), source.projectId());
        if (access != RemoteAccess.CONTROL) {
            refuse(viewer, access == null
                    ? "This phone may not use " + source.projectName() + "."
                    : "This phone may watch " + source.projectName() + ", not act in it.");
            return;
        }
        String who = "\ud83d\udcf1 " + label(secure.deviceId());
        log.info("Remote view: {} sent [{}] to {}", label(secure.deviceId()), op, source.agentName());
        switch (op) {
            case "prompt" -> {
                String text = body.path("text").asString("").strip();
                var ids = new java.util.ArrayList<String>();
                for (JsonNode id : body.path("attachments")) {
                    ids.add(id.asString(""));
                }
                if (text.isEmpty() && ids.isEmpty()) {
                    refuse(viewer, "The message is empty.");
                    return;
                }
                if (text.length() > PROMPT_LIMIT) {
                    refuse(viewer, "The message is too long.");
                    return;
                }
                if (ids.isEmpty()) {
                    source.remoteNote(who + " sent this prompt");
                    source.prompt(text);
                    return;
                }
                // The attachments are taken before anything is sent, so a missing one does not
                // leave the prompt half-sent.
                java.util.List<Upload> attached;
                try {
                    attached = uploads.take(viewer, ids);
                } catch (IllegalArgumentException e) {
                    refuse(viewer, e.getMessage());
                    return;
                }
                source.remoteNote(who + " sent this prompt with " + attached.size()
                        + (attached.size() == 1 ? " attachment" : " attachments"));
                source.prompt(text, attached);
            }
            case "stop" -> {
                source.remoteNote(who + " stopped the turn");
                source.interrupt();
            }
            case "answer" -> {
                String optionId = body.path("option").asString("");
                if (source.answer(body.path("request").asString(""), optionId)) {
                    source.remoteNote(who + " answered the request above");
                } else {
                    refuse(viewer, "That request is no longer waiting for an answer.");
                }
            }
            case "settings" -> {
                // What the chat's settings can be changed to, as the agent offers them.
                String forWindow = body.path("window").asString("");
                source.settingChoices(choices -> {
                    if (!sessions.containsKey(viewer)) {
                        return; // The phone that asked is gone.
                    }
                    var reply = new LinkedHashMap<String, Object>();
                    reply.put("op", "settings");
                    reply.put("window", forWindow);
                    reply.put("now", source.settingsNow());
                    if (choices != null) {
                        reply.putAll(choices);
                    }
                    send(List.of(viewer), reply);
                });
            }
            case "setting" -> {
                // Only known settings, with a value of bounded length; the agent checks the value.
                String what = body.path("what").asString("");
                String value = body.path("value").asString("").strip();
                String field = switch (what) {
                    case "model" -> "model";
                    case "effort" -> "thinking";
                    case "access" -> "access";
                    default -> null;
                };
                if (field == null || value.isEmpty() || value.length() > SETTING_LIMIT) {
                    refuse(viewer, "That is not a setting a phone can change.");
                    return;
                }
                String refused = source.changeSetting(what, value);
                if (refused != null) {
                    refuse(viewer, refused); // The agent said why.
                    return;
                }
                source.remoteNote(who + " set the " + field + " to " + value);
                windowsChanged.restart();
            }
            case "answerQuestions" -> {
                // Blank and overlong answers are left out.
                var answers = new java.util.ArrayList<List<String>>();
                for (JsonNode question : body.path("answers")) {
                    var chosen = new java.util.ArrayList<String>();
                    for (JsonNode label : question) {
                        String text = label.asString("").strip();
                        if (!text.isEmpty() && text.length() <= PROMPT_LIMIT) {
                            chosen.add(text);
                        }
                    }
                    answers.add(chosen);
                }
                if (source.answerQuestions(body.path("request").asString(""), answers)) {
                    source.remoteNote(who + " answered the questions above");
                } else {
                    refuse(viewer, "Those questions are no longer waiting for an answer.");
                }
            }
            default -> {
            }
        }
    }

    /**
     * One attachment coming up from a phone, a piece at a time. The permission is checked on every
     * piece and not just the first: the access behind an upload can be withdrawn in the middle of
     * it.
     */
    private void upload(String viewer, SecureSession secure, JsonNode body) {
        String id = body.path("id").asString("");
        int part = body.path("part").asInt(-1);
        Source source = windows.get(body.path("window").asString(""));
        if (source == null || access(secure.deviceId(), source.projectId()) != RemoteAccess.CONTROL) {
            uploads.drop(viewer, id);
            uploadFailed(viewer, id, source == null
                    ? "That chat window is closed."
                    : "This phone may watch " + source.projectName() + ", not act in it.");
            return;
        }
        boolean last;
        try {
            last = uploads.receive(viewer, id, body.path("name").asString(""), body.path("type").asString(""),
                    body.path("size").asLong(-1), part, body.path("parts").asInt(0),
                    RemoteCrypto.unb64(body.path("data").asString("")));
        } catch (IllegalArgumentException | IOException e) {
            // An IOException is the disk failing to keep the file, not a refusal.
            uploadFailed(viewer, id, e instanceof IOException
                    ? "Commander could not keep the attachment: " + e.getMessage() : e.getMessage());
            return;
        }
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", last ? "uploaded" : "uploadAck");
        reply.put("id", id);
        reply.put("part", part);
        send(List.of(viewer), reply);
    }

    /**
     * One file going down to a phone: the path must be one the watched chat names, and the phone
     * needs control. The file is split and the first pieces are sent.
     */
    private void download(String viewer, SecureSession secure, JsonNode body) {
        String windowId = body.path("window").asString("");
        String path = body.path("path").asString("");
        String id = body.path("id").asString("");
        Source source = windows.get(windowId);
        if (source == null || !windowId.equals(watching.get(viewer))) {
            downloadFailed(viewer, id, "That chat window is closed.");
            return;
        }
        if (access(secure.deviceId(), source.projectId()) != RemoteAccess.CONTROL) {
            downloadFailed(viewer, id,
                    "This phone may watch " + source.projectName() + ", not download from it.");
            return;
        }
        String device = shown(secure.deviceId());
        source.snapshot(events -> {
            if (named(events, path) == null) {
                log.warn("Remote view: {} asked to download a file its window does not name", device);
                downloadFailed(viewer, id, "That file is not in this chat.");
                return;
            }
            Path file = existing(path);
            if (file == null) {
                downloadFailed(viewer, id, "That file is no longer on the computer.");
                return;
            }
            java.util.List<RemoteDownloads.Piece> pieces;
            try {
                pieces = downloads.start(viewer, id, file);
            } catch (IllegalArgumentException | IOException e) {
                downloadFailed(viewer, id, e instanceof IOException
                        ? "Commander could not read the file: " + e.getMessage() : e.getMessage());
                return;
            }
            log.info("Remote view: {} is downloading {}", device, path);
            announce(Messages.tr("remote.announce.downloading", device,
                    String.valueOf(file.getFileName())));
            pieces.forEach(piece -> sendPiece(viewer, piece));
        });
    }

    /** Sends the pieces a phone's acknowledgement releases. */
    private void downloadAck(String viewer, JsonNode body) {
        String id = body.path("id").asString("");
        try {
            downloads.confirmed(viewer, id, body.path("part").asInt(-1))
                    .forEach(piece -> sendPiece(viewer, piece));
        } catch (IllegalArgumentException | IOException e) {
            downloadFailed(viewer, id, e instanceof IOException
                    ? "Commander could not read the file: " + e.getMessage() : e.getMessage());
        }
    }

    private void sendPiece(String viewer, RemoteDownloads.Piece piece) {
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", "downloadPart");
        reply.put("id", piece.id());
        reply.put("part", piece.part());
        reply.put("parts", piece.parts());
        reply.put("data", RemoteCrypto.b64(piece.data()));
        send(List.of(viewer), reply);
    }

    private void downloadFailed(String viewer, String id, String reason) {
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", "downloadFailed");
        reply.put("id", id);
        reply.put("reason", reason);
        send(List.of(viewer), reply);
    }

    private void uploadFailed(String viewer, String id, String reason) {
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", "uploadFailed");
        reply.put("id", id);
        reply.put("reason", reason);
        send(List.of(viewer), reply);
    }

    /** An optional text field from a phone. Absent, not text, or too long is {@code null}; blank
     *  is kept only where {@code blankMeans} says blank means something. */
    private static String optional(JsonNode body, String field, boolean blankMeans) {
        JsonNode node = body.path(field);
        if (!node.isString()) {
            return null;
        }
        String value = node.asString("").strip();
        if (value.length() > SETTING_LIMIT) {
            return null;
        }
        return value.isEmpty() && !blankMeans ? null : value;
    }

    /** Tells one phone that what it asked for was refused, and why. */
    private void refuse(String viewer, String text) {
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", "refused");
        reply.put("reason", text);
        send(List.of(viewer), reply);
    }

    private void open(String viewer, SecureSession secure, String windowId) {
        Source source = windows.get(windowId);
        if (source == null || access(secure.deviceId(), source.projectId()) == null) {
            watching.remove(viewer);
            if (source != null) {
                refuse(viewer, "This phone may not use " + source.projectName() + ".");
            }
            sendWindows(viewer);
            changed();
            return;
        }
        watching.put(viewer, windowId);
        changed();
        source.snapshot(events -> {
            if (!windowId.equals(watching.get(viewer))) {
                return; // The phone closed the window while the list was being copied.
            }
            int from = Math.max(0, events.size() - SNAPSHOT_EVENTS);
            ArrayList<AgentEvent> shown = new ArrayList<>(events.size() - from);
            for (AgentEvent event : events.subList(from, events.size())) {
                shown.add(forPhone(event));
            }
            send(List.of(viewer), new SnapshotMessage(windowId, from, shown, source.openPermissions()));
        });
    }

    /** Sends the windows and projects list to one phone, or to every phone with a session if
     *  called with null. Each phone gets only what its grants allow.
     *
     *  <p>A viewer without a session gets nothing. */
    private void sendWindows(String to) {
        if (transport == null) {
            return;
        }
        for (String viewer : to == null ? List.copyOf(sessions.keySet()) : List.of(to)) {
            SecureSession secure = sessions.get(viewer);
            if (secure == null) {
                continue;
            }
            var out = new ArrayList<Map<String, Object>>();
            var locked = new LinkedHashMap<String, Map<String, Object>>();
            // A project this phone may not open is reported once, by name, however many of its
            // chats are open - except to a phone that joined through a watch link.
            PairedDevice device = device(secure.deviceId());
            boolean watchLink = device != null && device.isInvited();
            windows.forEach((id, source) -> {
                RemoteAccess access = access(secure.deviceId(), source.projectId());
                if (access == null) {
                    if (!watchLink) {
                        locked.computeIfAbsent(source.projectId(), project -> {
                            var row = new LinkedHashMap<String, Object>();
                            row.put("projectId", project);
                            row.put("project", source.projectName());
                            return row;
                        });
                    }
                    return;
                }
                var row = new LinkedHashMap<String, Object>();
                row.put("id", id);
                row.put("agent", source.agentName());
                row.put("project", source.projectName());
                row.put("title", source.title());
                var status = source.status();
                row.put("status", status == null ? null : status.name());
                row.put("statusLabel", status == null ? null : status.shown().label());
                row.put("control", access == RemoteAccess.CONTROL);
                row.put("needsYou", !source.openPermissions().isEmpty());
                var running = source.turnStarted();
                row.put("since", running == null ? null : running.toEpochMilli());
                row.put("context", source.contextLabel());
                row.put("spent", source.spent());
                row.put("preview", source.preview());
                var heard = source.lastActivity();
                row.put("lastAt", heard == null ? null : heard.toEpochMilli());
                row.put("settings", source.settingsNow());
                row.put("cli", source.cli());
                out.add(row);
            });
            var reply = new LinkedHashMap<String, Object>();
            reply.put("op", "windows");
            reply.put("windows", out);
            reply.put("locked", List.copyOf(locked.values()));
            // The projects this phone may use, each with whether it may act.
            var rows = new ArrayList<Map<String, Object>>();
            projects.forEach((id, browser) -> {
                RemoteAccess access = access(secure.deviceId(), id);
                if (access != null) {
                    var row = new LinkedHashMap<String, Object>();
                    row.put("id", id);
                    row.put("name", browser.projectName());
                    row.put("control", access == RemoteAccess.CONTROL);
                    // The agents only to a phone that may act with them.
                    row.put("agents", access == RemoteAccess.CONTROL ? browser.agents() : List.of());
                    rows.add(row);
                }
            });
            reply.put("projects", rows);
            // The public key the page subscribes to pushes with.
            reply.put("pushKey", pushKeys().publicText());
            PairedDevice paired = device(secure.deviceId());
            reply.put("push", paired != null && paired.wantsPush());
            send(List.of(viewer), reply);
        }
    }

    /** How the events of a window name a file path. Only a path a recent event names is ever
     *  read: a phone asks, and this machine decides whether the path is one the chat shows. */
    enum Named {
        /** A picture: opened as an image. */
        IMAGE,
        /** A file the agent made or the user attached. */
        FILE,
        /** Pasted text kept in a file: shown as text. */
        PASTE
    }

    /** Answers a phone's request for a preview of a file its watched window names: text where
     *  the file reads as text, a picture otherwise. */
    private void thumb(String viewer, SecureSession secure, JsonNode body) {
        String windowId = body.path("window").asString("");
        String path = body.path("path").asString("");
        Source source = windows.get(windowId);
        log.debug("Remote view: {} asked for a picture of [{}]", label(secure.deviceId()), path);
        // Only for a window the phone watches and may use; otherwise an empty answer.
        if (source == null || path.isEmpty() || !windowId.equals(watching.get(viewer))
                || access(secure.deviceId(), source.projectId()) == null) {
            log.debug("Remote view: no picture of [{}]: {}", path,
                    source == null ? "the window is closed"
                            : !windowId.equals(watching.get(viewer)) ? "the phone does not have the window open"
                            : "no access");
            thumbSent(viewer, windowId, path, null);
            return;
        }
        source.snapshot(events -> {
            Named named = named(events, path);
            if (named == null) {
                log.warn("Remote view: {} asked for a picture of a file its window does not name", label(secure.deviceId()));
            }
            Path file = named == null ? null : existing(path);
            if (file == null) {
                if (named != null) {
                    log.debug("Remote view: no picture of [{}]: the file is not there", path);
                }
                thumbSent(viewer, windowId, path, null);
                return;
            }
            // The file's details go first, before any preview is made.
            fileInfo(viewer, secure, source, windowId, path, file);
            // A paste is read as text; a file the agent made is read as text when its content is text.
            if (named == Named.PASTE || named == Named.FILE && RemoteThumbnails.readsAsText(file)) {
                RemoteThumbnails.text(file, text -> {
                    if (text == null) {
                        log.debug("Remote view: [{}] is not text after all", path);
                        // Not text after all; a drawn preview is offered instead.
                        RemoteThumbnails.draw(source, file, false, shown -> thumbSent(viewer, windowId, path, shown));
                        return;
                    }
                    var reply = thumbReply(windowId, path);
                    reply.put("text", text.text());
                    reply.put("more", text.more());
                    reply.put("markdown", text.markdown());
                    send(List.of(viewer), reply);
                });
                return;
            }
            RemoteThumbnails.draw(source, file, named == Named.IMAGE,
                    picture -> {
                        log.debug("Remote view: picture of [{}]: {}", path, picture == null ? "none could be drawn"
                                : picture.width() + "x" + picture.height() + " " + picture.mediaType()
                                + ", " + picture.data().length + " bytes");
                        thumbSent(viewer, windowId, path, picture);
                    });
        });
    }

    /** Answers a thumb request, with the picture if there is one. */
    private void thumbSent(String viewer, String windowId, String path, RemoteThumbnails.Picture picture) {
        var reply = thumbReply(windowId, path);
        if (picture != null) {
            reply.put("type", picture.mediaType());
            reply.put("width", picture.width());
            reply.put("height", picture.height());
            reply.put("data", RemoteCrypto.b64(picture.data()));
        }
        send(List.of(viewer), reply);
    }

    private static LinkedHashMap<String, Object> thumbReply(String windowId, String path) {
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", "thumb");
        reply.put("window", windowId);
        reply.put("path", path);
        return reply;
    }

    /** What this file is, for the row that offers to download it: its size, and a probed type. */
    private void fileInfo(String viewer, SecureSession secure, Source source,
                          String windowId, String path, Path file) {
        long size;
        String type = null;
        try {
            size = Files.size(file);
            type = Files.probeContentType(file);
        } catch (IOException e) {
            return; // Without a size there is nothing for the row to say.
        }
        var reply = new LinkedHashMap<String, Object>();
        reply.put("op", "fileInfo");
        reply.put("window", windowId);
        reply.put("path", path);
        reply.put("size", size);
        reply.put("type", type == null ? "application/octet-stream" : type);
        // Whether the phone may download it.
        reply.put("download", access(secure.deviceId(), source.projectId()) == RemoteAccess.CONTROL);
        // The largest file a download carries.
        reply.put("most", 26214400L);
        send(List.of(viewer), reply);
    }

    private static Path existing(String path) {
        try {
            Path file = Path.of(path);
            return Files.isRegularFile(file) ? file : null;
        } catch (java.nio.file.InvalidPathException e) {
            return null;
        }
    }

    /** How the window's recent events name {@code path}, or {@code null} if none does. */
    static Named named(List<AgentEvent> events, String path) {
        // Bounded by the same window a phone's snapshot is.
        int first = Math.max(0, events.size() - SNAPSHOT_EVENTS);
        for (AgentEvent event : events.subList(first, events.size())) {
            switch (event) {
                case AgentEvent.Image image when path.equals(image.path()) -> {
                    return Named.IMAGE;
                }
                case AgentEvent.GeneratedFile file when path.equals(file.path()) -> {
                    return Named.FILE;
                }
                case AgentEvent.UserMessage message -> {
                    for (AgentEvent.Attachment attached : message.attachments()) {
                        if (path.equals(attached.path())) {
                            return switch (attached.kind()) {
                                case IMAGE -> Named.IMAGE;
                                case FILE -> Named.FILE;
                                // A paste names a file holding the pasted text.
                                case TEXT -> Named.PASTE;
                            };
                        }
                    }
                }
                default -> {
                }
            }
        }
        return null;
    }

    private static void onEventThread(Runnable work) {
        if (SwingUtilities.isEventDispatchThread()) {
            work.run();
        } else {
            SwingUtilities.invokeLater(work);
        }
    }

    /**
     * Sends push notifications for the two states a person might be waiting on: a permission or
     * question still open after a short delay, and the end of a turn.
     */
    private void notifyPhones(Source source, AgentEvent event) {
        switch (event) {
            // Pushed only if the request is still open after the delay.
            case AgentEvent.PermissionRequest request -> {
                var later = new Timer(PUSH_DELAY_MILLIS, tick -> {
                    if (source.openPermissions().contains(request.requestId())) {
                        String lead = request.asksQuestions()
                                ? source.agentName() + " has a question"
                                : source.agentName() + " needs approval";
                        String body = request.asksQuestions()
                                ? request.questions().getFirst().getQuestion()
                                : (request.toolName() == null ? "" : request.toolName() + ": ") + request.title();
                        push(source, lead, body, true);
                    }
                });
                later.setRepeats(false);
                later.start();
            }
            case AgentEvent.TurnEnded turn -> push(source, source.agentName()
                            + (turn.error() ? " stopped with an error" : " finished"),
                    turn.error() && turn.message() != null ? turn.message() : source.title() + " \u00b7 " + source.projectName(),
                    false);
            default -> {
                // Only the two states a person might be waiting on.
            }
        }
    }

    /**
     * Sends one notification to every phone that asked for it and may see this project. A
     * subscription the push service says is gone (404 or 410) is forgotten.
     */
    void push(Source source, String title, String body, boolean urgent) {
        if (!isOn() || ids.get(source) == null) {
            return;
        }
        var payload = new LinkedHashMap<String, Object>();
        payload.put("title", title);
        payload.put("body", body.length() > 240 ? body.substring(0, 240) + "…" : body);
        payload.put("window", ids.get(source));
        // Notifications for one window replace each other.
        payload.put("tag", ids.get(source));
        String json = Json.toJsonLine(payload);
        for (PairedDevice device : settings.devices()) {
            if (!device.wantsPush() || access(device.getId(), source.projectId()) == null) {
                continue;
            }
            final String connection = device.getId();
            final String endpoint = device.getPushEndpoint();
            pushSender.send(endpoint, RemoteCrypto.unb64(device.getPushKey()),
                            RemoteCrypto.unb64(device.getPushAuth()), json, urgent).whenComplete((status, error) -> {
                if (error != null) {
                    log.debug("Remote view could not notify a phone: {}", error.getMessage());
                } else if (status == 404 || status == 410) {
                    // The subscription expired or was withdrawn.
                    onEventThread(() -> forgetPush(connection, endpoint));
                } else if (status >= 300) {
                    log.info("A push service refused a notification: {}", status);
                }
            });
        }
    }

    /** Records the push subscription the page made, for the phone of this session only. */
    private void subscribe(String viewer, SecureSession secure, JsonNode body) {
        String endpoint = body.path("endpoint").asString("");
        byte[] key;
        byte[] auth;
        try {
            key = RemoteCrypto.unb64(body.path("p256dh").asString(""));
            auth = RemoteCrypto.unb64(body.path("auth").asString(""));
            // The key must be a valid curve point.
            WebPush.point(key);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            refuse(viewer, "That push subscription is not one Commander can send to.");
            return;
        }
        if (!WebPush.validEndpoint(endpoint) || auth.length < 16) {
            refuse(viewer, "That push subscription is not one Commander can send to.");
            return;
        }
        var devices = settings.devices();
        devices.forEach(device -> {
            if (device.getId().equals(secure.deviceId())) {
                device.setPushEndpoint(endpoint);
                device.setPushKey(RemoteCrypto.b64(key));
                device.setPushAuth(RemoteCrypto.b64(auth));
            }
        });
        settings.saveDevices(devices);
        log.info("Remote view: {} will be notified", label(secure.deviceId()));
        sendWindows(viewer);
    }

    private void unsubscribe(String deviceId) {
        forgetPush(deviceId, null);
        // Every session of this phone is told it is no longer notified.
        sessions.forEach((viewer, s) -> { if (s.deviceId().equals(deviceId)) sendWindows(viewer); });
    }

    /** Forgets a phone's push subscription; with an {@code endpoint}, only if it is still the
     *  current one. */
    private void forgetPush(String deviceId, String endpoint) {
        if (settings == null) return;
        var devices = settings.devices();
        devices.forEach(device -> {
            if (device.getId().equals(deviceId) && (endpoint == null || endpoint.equals(device.getPushEndpoint()))) {
                device.setPushEndpoint(null);
                device.setPushKey(null);
                device.setPushAuth(null);
            }
        });
        settings.saveDevices(devices);
    }

    private WebPush.Keys pushKeys() {
        if (pushKeys == null) {
            pushKeys = settings.pushKeys();
        }
        return pushKeys;
    }

    /** What a device may do with one project, if anything at all. A grant remembered on disk is
     *  looked at first, then one given until restart. */
    RemoteAccess access(String deviceId, String projectId) {
        PairedDevice paired = device(deviceId);
        if (paired == null) {
            return null;
        }
        RemoteAccess forever = paired.getGrants() == null ? null : paired.getGrants().get(projectId);
        if (forever != null) {
            return forever;
        }
        Map<String, RemoteAccess> forNow = untilRestart.get(deviceId);
        return forNow == null ? null : forNow.get(projectId);
    }

    private void grant(String deviceId, String projectId, Decision decision) {
        if (decision.always) {
            var devices = settings.devices();
            devices.forEach(device -> { if (device.getId().equals(deviceId)) device.getGrants().put(projectId, decision.access); });
            settings.saveDevices(devices);
            Map<String, RemoteAccess> forNow = untilRestart.get(deviceId);
            if (forNow != null) {
                forNow.remove(projectId);
            }
        } else {
            untilRestart.computeIfAbsent(deviceId, id -> new HashMap<>()).put(projectId, decision.access);
        }
        changed();
    }

    /**
     * Asks the host, and delivers at most one answer, on the event thread. Without a host the
     * answer is a decline.
     */
    private void ask(AccessRequest request, Consumer<Decision> answer) {
        if (host == null) {
            answer.accept(null);
            return;
        }
        boolean[] answered = new boolean[1];
        host.ask(request, decision -> onEventThread(() -> {
            if (!answered[0]) {
                answered[0] = true;
                answer.accept(decision);
            }
        }));
    }

    private void announce(String text) {
        if (host != null) {
            host.announce(text);
        }
    }

    private void changed() {
        devicesVersion++;
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                log.warn("A remote view listener failed", e);
            }
        }
    }

    private PairedDevice device(String deviceId) {
        if (settings == null) {
            return null;
        }
        return settings.devices().stream().filter(d -> d.getId().equals(deviceId)).findFirst().orElse(null);
    }

    private String label(String deviceId) {
        PairedDevice device = device(deviceId);
        return device == null ? "A phone" : device.label();
    }

    /** Like {@link #label}, but with a translated fallback. */
    private String shown(String deviceId) {
        PairedDevice device = device(deviceId);
        return device == null ? Messages.tr("remote.a.phone") : device.label();
    }

    private String projectName(String projectId) {
        return windows.values().stream().filter(source -> source.projectId().equals(projectId))
                .map(Source::projectName).findFirst().orElse(null);
    }

    /** Where a phone came from, once the relay has said. Only ever a way of telling phones apart,
     *  never something anything decides on. */
    String origin(String viewer) {
        String[] seen = origins.get(viewer);
        if (seen == null || seen[0] == null && seen[1] == null) {
            return null;
        }
        // The country's name in the UI's language; a code that cannot be translated stays itself.
        // T1 is shown as Tor, and XX as no country at all.
        String country = seen[1] == null ? null
                : switch (seen[1]) {
                    case "T1" -> "Tor";
                    case "XX" -> null;
                    default -> {
                        String name = Locale.of("", seen[1]).getDisplayCountry(Messages.locale());
                        yield name.isBlank() ? seen[1] : name;
                    }
                };
        if (seen[0] == null) {
            return country;
        }
        return country == null ? seen[0] : seen[0] + ", " + country;
    }

    /**
     * A short code both sides can show, so a person can check with their eyes that the phone and
     * the desktop paired with each other. Derived from the pairing code, the device id and the
     * device's key.
     */
    static String verification(byte[] pairingCode, String deviceId, byte[] deviceKey) {
        try {
            var digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.update(pairingCode);
            digest.update(deviceId.getBytes(StandardCharsets.UTF_8));
            byte[] out = digest.digest(deviceKey);
            // Six digits, short enough to recite.
            long n = (((out[0] & 0xffL) << 24) | ((out[1] & 0xffL) << 16)
                    | ((out[2] & 0xffL) << 8) | (out[3] & 0xffL)) % 1_000_000;
            String six = String.format("%06d", n);
            return six.substring(0, 3) + " " + six.substring(3);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // The JRE always has SHA-256.
        }
    }

    private static String clip(String text, String fallback) {
        String s = text == null ? "" : text.strip();
        if (s.isEmpty()) {
            return fallback;
        }
        return s.length() > 60 ? s.substring(0, 60) : s;
    }

    private static String text(JsonNode node, String name) {
        String value = node.path(name).asString("");
        return value.isBlank() ? null : value;
    }

    private List<String> viewersOf(String windowId) {
        var out = new ArrayList<String>();
        watching.forEach((viewer, id) -> {
            if (id.equals(windowId)) {
                out.add(viewer);
            }
        });
        return out;
    }

    private static final Pattern DEVICE_ID = Pattern.compile("[A-Za-z0-9_-]{22,64}");

    // ---- what actually leaves the desktop ----------------------------------

    /** Sends a body sealed with each viewer's session, to every viewer with a session when
     *  {@code to} is null. A viewer without a session gets nothing. */
    private void send(List<String> to, Object body) {
        if (transport == null) {
            return;
        }
        String json;
        try {
            json = Json.toJsonLine(body);
        } catch (RuntimeException e) {
            log.warn("Remote view could not write a message", e);
            return;
        }
        for (String viewer : to == null ? List.copyOf(sessions.keySet()) : to) {
            SecureSession session = sessions.get(viewer);
            if (session != null) {
                sendPlain(viewer, session.seal(json));
            }
        }
    }

    /** Wraps a body in the envelope the relay reads, addressed to one viewer. */
    private void sendPlain(String viewer, Map<String, Object> body) {
        if (transport == null) {
            return;
        }
        var envelope = new LinkedHashMap<String, Object>();
        envelope.put("to", List.of(viewer));
        envelope.put("body", body);
        try {
            transport.accept(Json.toJsonLine(envelope));
        } catch (RuntimeException e) {
            log.warn("Remote view could not write a message", e);
        }
    }

    /**
     * Shrinks an event for a phone: long tool text is cut to {@link #TEXT_LIMIT} characters, and
     * picture bytes are left out. Everything else goes as it is.
     */
    static AgentEvent forPhone(AgentEvent event) {
        return switch (event) {
            case AgentEvent.ToolCall call when longer(call.detail()) ->
                    new AgentEvent.ToolCall(call.id(), call.parentId(), call.name(), call.title(), head(call.detail()));
            case AgentEvent.ToolResult result when longer(result.output()) ->
                    new AgentEvent.ToolResult(result.id(), result.error(), tail(result.output()));
            case AgentEvent.ToolOutput chunk when longer(chunk.output()) ->
                    new AgentEvent.ToolOutput(chunk.id(), tail(chunk.output()));
            // Picture bytes never cross; the phone asks for a preview by path.
            case AgentEvent.Image image when image.data() != null ->
                    new AgentEvent.Image(image.path(), null, image.mediaType(), image.name());
            default -> event;
        };
    }

    private static boolean longer(String text) {
        return text != null && text.length() > TEXT_LIMIT;
    }

    /** Keeps the start of a tool call's detail. */
    private static String head(String text) {
        return text.substring(0, TEXT_LIMIT)
                + "\n… " + (text.length() - TEXT_LIMIT) + " more characters on the desktop";
    }

    /** Keeps the end of a tool's output, where the latest lines are. */
    private static String tail(String text) {
        return "… " + (text.length() - TEXT_LIMIT) + " earlier characters on the desktop\n"
                + text.substring(text.length() - TEXT_LIMIT);
    }

    /** One event of one window, sent to the phones watching it. */
    static final class EventMessage {
        public final String op = "event";
        public final String window;
        public final AgentEvent event;

        EventMessage(String window, AgentEvent event) {
            this.window = window;
            this.event = event;
        }
    }

    static final class SnapshotMessage {
        public final String op = "snapshot";
        public final String window;
        public final int earlier;
        public final List<AgentEvent> events;
        public final Set<String> open;

        SnapshotMessage(String window, int earlier, List<AgentEvent> events, Set<String> open) {
            this.window = window;
            this.earlier = earlier;
            this.events = events;
            this.open = open;
        }
    }
}
