/*
 * Exercises the remote link's crypto helpers. A sealed message opens only with the same key, nonce
 * and associated data, and one flipped byte makes open throw. A SecureSession refuses the same
 * envelope twice, and hkdf reproduces a fixed expected output. Keys come from RemoteCrypto.random,
 * and nonces come from sessionNonce, built from a direction and a sequence number.
 */
package dev.brivezo.plugin.core.ai.projects.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class RemoteCryptoTest {

    /**
     * Associated data bound into every seal; open must be given the same bytes or it fails.
     */
    private static final byte[] AAD = "device-1".getBytes(StandardCharsets.UTF_8);

    @Test
    void sealedMessageOpensWithTheSameKeyNonceAndData() throws GeneralSecurityException {
        byte[] key = RemoteCrypto.random(32);
        byte[] nonce = RemoteCrypto.sessionNonce(2, 7);
        byte[] sealed = RemoteCrypto.seal(key, nonce, "hello".getBytes(StandardCharsets.UTF_8), AAD);

        assertEquals("hello", new String(RemoteCrypto.open(key, nonce, sealed, AAD), StandardCharsets.UTF_8));
    }

    @Test
    void changedMessageDoesNotOpen() {
        byte[] key = RemoteCrypto.random(32);
        byte[] nonce = RemoteCrypto.sessionNonce(1, 0);
        byte[] sealed = RemoteCrypto.seal(key, nonce, "hello".getBytes(StandardCharsets.UTF_8), AAD);
        // Flipping the lowest bit of the first sealed byte is enough: authenticated opening must
        // reject it rather than return altered text.
        sealed[0] ^= 1;

        assertThrows(GeneralSecurityException.class, () -> RemoteCrypto.open(key, nonce, sealed, AAD));
    }

    @Test
    void secureSessionRefusesAReplayedMessage() throws Exception {
        byte[] key = RemoteCrypto.random(32);
        SecureSession session = new SecureSession("device-1", key);
        // What the phone sends: direction 2, sequences from 1.
        String envelope = "{\"op\":\"e2e\",\"s\":1,\"c\":\"" + RemoteCrypto.b64(RemoteCrypto.seal(key,
                RemoteCrypto.sessionNonce(2, 1), "{\"op\":\"hello\"}".getBytes(StandardCharsets.UTF_8), AAD)) + "\"}";
        var json = JsonMapper.builder().build();

        assertEquals("{\"op\":\"hello\"}", session.open(json.readTree(envelope)));
        // The identical envelope, carrying sequence 1 again, must now throw, so the session
        // accepts each incoming sequence only once.
        assertThrows(GeneralSecurityException.class, () -> session.open(json.readTree(envelope)));
    }

    @Test
    void hkdfMatchesRfc5869() {
        HexFormat hex = HexFormat.of();
        // The last argument is the output length: the expected array below is 32 plus 10, so 42
        // bytes.
        byte[] okm = RemoteCrypto.hkdf(hex.parseHex("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b"),
                hex.parseHex("000102030405060708090a0b0c"), hex.parseHex("f0f1f2f3f4f5f6f7f8f9"), 42);

        assertArrayEquals(hex.parseHex("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf"
                + "34007208d5b887185865"), okm);
    }
}
