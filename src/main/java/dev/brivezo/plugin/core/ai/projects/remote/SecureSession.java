package dev.brivezo.plugin.core.ai.projects.remote;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * One phone's end of the encrypted channel.
 *
 * Messages we send use direction 1 in the nonce and messages from the phone
 * direction 2, so a message sent and a message received never share a nonce
 * under the same key.  The device id is bound in as associated data, and a
 * received sequence has to be above the last one that opened.
 */
final class SecureSession {

    private final String deviceId;
    private final byte[] key;
    private final byte[] aad;
    private long sent;      // next sequence this direction will use
    private long received = -1;  // last sequence the peer authenticated

    SecureSession(String deviceId, byte[] key) {
        this.deviceId = deviceId;
        this.key = key;
        this.aad = deviceId.getBytes(StandardCharsets.UTF_8);
    }

    String deviceId() {
        return deviceId;
    }

    /**
     * Seal one JSON message into an "e2e" envelope carrying its sequence and
     * the base64 ciphertext.
     */
    Map<String, Object> seal(String json) {
        long s = sent++;
        byte[] sealed = RemoteCrypto.seal(key, RemoteCrypto.sessionNonce(1, s),
                json.getBytes(StandardCharsets.UTF_8), aad);
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("op", "e2e");
        e.put("s", s);
        e.put("c", RemoteCrypto.b64(sealed));
        return e;
    }

    /**
     * Open an "e2e" envelope and return the message inside.  The sequence must
     * move strictly forward or the envelope is rejected before anything is
     * decrypted.
     */
    String open(JsonNode e) throws GeneralSecurityException {
        long s = e.path("s").asLong(-1);
        if (s <= received) {
            throw new GeneralSecurityException("message " + s + " is not after " + received);
        }
        byte[] sealed;
        try {
            sealed = RemoteCrypto.unb64(e.path("c").asString(""));
        } catch (IllegalArgumentException malformed) {
            throw new GeneralSecurityException("not base64", malformed);
        }
        byte[] plain = RemoteCrypto.open(key, RemoteCrypto.sessionNonce(2, s), sealed, aad);
        received = s;
        return new String(plain, StandardCharsets.UTF_8);
    }
}
