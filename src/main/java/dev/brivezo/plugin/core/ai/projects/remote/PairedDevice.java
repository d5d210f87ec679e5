package dev.brivezo.plugin.core.ai.projects.remote;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A phone that paired with this desktop, as {@link RemoteSettings} stores it. The key is the
 * secret the phone chose when it paired; every session's key is derived from it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PairedDevice {

    private String id;
    /** What the phone calls itself: a claim, shown but never trusted. */
    private String name;
    /** The 32-byte pairing secret, base64url. */
    private String key;
    private long paired;
    private long lastSeen;
    private String model;
    /** Project id to what the phone may do there, for grants kept across restarts. */
    private Map<String, RemoteAccess> grants;
    /** The page's Web Push subscription, when it asked to be notified. */
    private String pushEndpoint;
    private String pushKey;
    private String pushAuth;
    /** Joined through a watch link rather than paired by the user. */
    private boolean invited;

    /** The name, with the model when the phone gave one, so two phones called the same differ. */
    public String label() {
        return model == null || model.isBlank() ? name : name + " (" + model + ")";
    }

    /** True when a complete push subscription is stored. */
    public boolean wantsPush() {
        return pushEndpoint != null && pushKey != null && pushAuth != null;
    }
}
