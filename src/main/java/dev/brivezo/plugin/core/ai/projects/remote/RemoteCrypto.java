package dev.brivezo.plugin.core.ai.projects.remote;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The few primitives the phone view is built from, all from Java itself: random bytes, base64url,
 * AES-GCM and HKDF-SHA256. The phone's page derives the same keys with Web Crypto, so every label
 * and byte layout here is part of the protocol and must not change on one side only.
 */
final class RemoteCrypto {

    /** GCM's tag, in bits: the full 128 the page's Web Crypto uses by default. */
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();
    // Without padding, as JWTs (VAPID) and the push subscription's keys are written.
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder UNB64 = Base64.getUrlDecoder();

    private RemoteCrypto() {
    }

    static byte[] random(int n) {
        byte[] out = new byte[n];
        RANDOM.nextBytes(out);
        return out;
    }

    /** Base64url without padding. */
    static String b64(byte[] bytes) {
        return B64.encodeToString(bytes);
    }

    /** Base64url, padded or not; an {@link IllegalArgumentException} for anything else. */
    static byte[] unb64(String text) {
        return UNB64.decode(text);
    }

    /** AES-GCM; the key's length picks AES-128 or AES-256. */
    static byte[] seal(byte[] key, byte[] nonce, byte[] plain, byte[] aad) {
        try {
            return gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain);
        } catch (GeneralSecurityException e) {
            // Only a key or nonce of the wrong size gets here, which is a bug of ours.
            throw new IllegalStateException("AES-GCM refused to seal", e);
        }
    }

    /** The plain text, or a {@link GeneralSecurityException} when the message was not sealed with
     *  this key, nonce and associated data, or was changed since. */
    static byte[] open(byte[] key, byte[] nonce, byte[] sealed, byte[] aad) throws GeneralSecurityException {
        return gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(sealed);
    }

    /** The key a joining phone seals its own key under: only someone who saw the pairing code (or
     *  the watch link's code) can make or read it, and it is bound to the device id. */
    static byte[] pairingKey(byte[] code, String deviceId) {
        return hkdf(code, deviceId.getBytes(StandardCharsets.UTF_8), label("brivezo-remote pairing"), 32);
    }

    /** One session's key, from the device's paired key and a fresh nonce from each end, so that no
     *  two sessions share a key even when a sequence starts again at zero. */
    static byte[] sessionKey(byte[] deviceKey, byte[] phoneNonce, byte[] desktopNonce) {
        byte[] salt = ByteBuffer.allocate(phoneNonce.length + desktopNonce.length)
                .put(phoneNonce).put(desktopNonce).array();
        return hkdf(deviceKey, salt, label("brivezo-remote session"), 32);
    }

    /** The 12-byte GCM nonce of one message: the direction (1 desktop to phone, 2 phone to
     *  desktop) in four bytes, then the sequence in eight, both big-endian. */
    static byte[] sessionNonce(int direction, long seq) {
        return ByteBuffer.allocate(12).putInt(direction).putLong(seq).array();
    }

    /** HKDF with HMAC-SHA256 (RFC 5869): extract with {@code salt}, then expand with {@code info}. */
    static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // An empty salt stands for 32 zero bytes; Java does not take an empty HMAC key.
            mac.init(new SecretKeySpec(salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            byte[] out = new byte[length];
            byte[] block = new byte[0];
            for (int done = 0, i = 1; done < length; i++) {
                mac.update(block);
                mac.update(info);
                mac.update((byte) i);
                block = mac.doFinal();
                int n = Math.min(block.length, length - done);
                System.arraycopy(block, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 is missing from this Java", e);
        }
    }

    private static Cipher gcm(int mode, byte[] key, byte[] nonce, byte[] aad) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(aad);
        return cipher;
    }

    private static byte[] label(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
