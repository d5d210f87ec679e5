package dev.brivezo.plugin.core.ai.projects.remote;

import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.plugin.core.ai.projects.store.Json;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * The remote view's settings in the host's store: whether it is on, the relay, this desktop's
 * room and the token that claims it, the paired phones, the watch link and the VAPID keys pushes
 * are signed with. Lists and beans are kept as JSON text, since the store takes plain values.
 */
@Slf4j
public final class RemoteSettings {

    private static final String NAMESPACE = "dev.brivezo.plugin.core.ai.projects";
    private static final String ENABLED = "remote.enabled";
    private static final String RELAY = "remote.relay";
    private static final String ROOM = "remote.room";
    private static final String TOKEN = "remote.token";
    private static final String DEVICES = "remote.devices";
    private static final String WATCH_LINK = "remote.watch.link";
    private static final String PUSH_PRIVATE = "remote.push.private";
    private static final String PUSH_PUBLIC = "remote.push.public";

    /** The relay offered until the user types another; set with the system property
     *  {@code brivezo.remote.relay}, so that no address is built in. */
    static final String DEFAULT_RELAY = System.getProperty("brivezo.remote.relay", "");

    private final BrivezoSettings store;

    public RemoteSettings(BrivezoSettings store) {
        this.store = store;
    }

    public boolean enabled() {
        return Boolean.parseBoolean(String.valueOf(store.get(NAMESPACE, ENABLED)));
    }

    /** The relay's address as the user typed it, or the default one. */
    public String relay() {
        String relay = text(RELAY);
        return relay == null ? DEFAULT_RELAY : relay;
    }

    public void save(boolean enabled, String relay) {
        store.set(NAMESPACE, ENABLED, enabled);
        store.set(NAMESPACE, RELAY, relay == null ? "" : relay.strip());
    }

    /** Where this desktop connects to: the relay's WebSocket for its room; empty while the relay
     *  is not a usable address. */
    public String desktopEndpoint() {
        String base = base(relay());
        if (!validRelay(base)) {
            return "";
        }
        // http becomes ws and https wss; the rest of the address stays.
        boolean secure = base.regionMatches(true, 0, "https:", 0, 6);
        return (secure ? "wss" : "ws") + base.substring(base.indexOf(':')) + "/desktop?r=" + room();
    }

    /** The secret that makes this desktop the owner of its room at the relay. */
    public String token() {
        return lasting(TOKEN, 32);
    }

    /** This desktop's room at the relay: public, since it is in every link. */
    public String room() {
        return lasting(ROOM, 16);
    }

    /** The phone page's address for this desktop's room, with a query a code is appended to. */
    public String viewerLink() {
        return viewerLinkFor(relay(), room());
    }

    public static String viewerLinkFor(String relay, String room) {
        return base(relay) + "/view?r=" + room;
    }

    /** An https address with a host and nothing after the path; plain http only on this machine,
     *  where nothing travels over a network. */
    public static boolean validRelay(String relay) {
        if (relay == null || relay.isBlank()) {
            return false;
        }
        try {
            URI uri = new URI(relay.strip());
            boolean local = "127.0.0.1".equals(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost());
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()) && local)
                    && uri.getHost() != null && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public static boolean isDefaultRelay(String relay) {
        return relay != null && !DEFAULT_RELAY.isEmpty() && base(relay).equalsIgnoreCase(base(DEFAULT_RELAY));
    }

    /** The paired phones, as a list the caller may change and then {@link #saveDevices}. */
    public List<PairedDevice> devices() {
        String json = text(DEVICES);
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(Arrays.asList(Json.fromJson(json, PairedDevice[].class)));
        } catch (IOException e) {
            log.warn("The paired phones could not be read; none are paired: {}", e.getMessage());
            return new ArrayList<>();
        }
    }

    public void saveDevices(List<PairedDevice> devices) {
        store.set(NAMESPACE, DEVICES, Json.toJsonLine(devices));
    }

    /** The watch link last made, open or expired; {@code null} when there is none. */
    public WatchLink watchLink() {
        String json = text(WATCH_LINK);
        try {
            return json == null ? null : Json.fromJson(json, WatchLink.class);
        } catch (IOException e) {
            return null;
        }
    }

    public void saveWatchLink(WatchLink link) {
        store.set(NAMESPACE, WATCH_LINK, link == null ? "" : Json.toJsonLine(link));
    }

    /** The VAPID keys, made once and kept: a phone's subscription is bound to the public one. */
    WebPush.Keys pushKeys() {
        String privateText = text(PUSH_PRIVATE);
        String publicText = text(PUSH_PUBLIC);
        if (privateText != null && publicText != null) {
            try {
                return WebPush.load(privateText, publicText);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                log.warn("The stored push keys do not read; new ones are made: {}", e.getMessage());
            }
        }
        WebPush.Keys keys = WebPush.generate();
        store.set(NAMESPACE, PUSH_PRIVATE, keys.privateText());
        store.set(NAMESPACE, PUSH_PUBLIC, keys.publicText());
        return keys;
    }

    /** A random value made the first time it is asked for and kept from then on. */
    private String lasting(String key, int bytes) {
        String value = text(key);
        if (value == null) {
            value = RemoteCrypto.b64(RemoteCrypto.random(bytes));
            store.set(NAMESPACE, key, value);
        }
        return value;
    }

    private String text(String key) {
        Object value = store.get(NAMESPACE, key);
        return value == null || value.toString().isBlank() ? null : value.toString();
    }

    private static String base(String relay) {
        String base = relay == null ? "" : relay.strip();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }
}
