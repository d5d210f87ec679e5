package dev.brivezo.plugin.core.ai.projects.remote;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.crypto.KeyAgreement;

/**
 * Sends a notification to a phone through Web Push: the payload is encrypted
 * for the phone's subscription as RFC 8291 describes, and the request carries
 * a VAPID authorization signed with the bridge's own key.  Everything needed
 * comes from Java itself - EC keys, ECDH, HKDF, AES-GCM and an HTTP client.
 */
final class WebPush {

    /** The contact VAPID names as the sender. */
    static final String SUBJECT = "https://push-contact.example";

    /** How long the push service may hold a message for an offline phone. */
    static final int TTL_SECONDS = 12 * 60 * 60;

    private static final ECParameterSpec P256 = p256();

    /** The VAPID key pair the push service checks the JWT with. */
    static final class Keys {

        final ECPrivateKey privateKey;
        final byte[]       publicKey;  // 65 bytes, uncompressed

        Keys(ECPrivateKey privateKey, byte[] publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        String privateText() {
            return RemoteCrypto.b64(privateKey.getEncoded());
        }

        String publicText() {
            return RemoteCrypto.b64(publicKey);
        }
    }

    private WebPush() {}

    /** A fresh P-256 key pair, in {@link Keys} for storing or signing with. */
    static Keys generate() {
        KeyPair pair = newPair();
        return new Keys((ECPrivateKey) pair.getPrivate(), raw((ECPublicKey) pair.getPublic()));
    }

    /** Read the keys that were stored. */
    static Keys load(String privateText, String publicText) throws GeneralSecurityException {
        PrivateKey priv = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(RemoteCrypto.unb64(privateText)));
        byte[] publicKey = RemoteCrypto.unb64(publicText);
        point(publicKey);  // refuse a public key that is not a P-256 point
        return new Keys((ECPrivateKey) priv, publicKey);
    }

    /**
     * Encrypt a payload into the body a push service accepts ({@code
     * aes128gcm}, RFC 8188), with a fresh one-off key pair and a random salt.
     *
     * @param uaPublic the subscription's {@code p256dh}, 65 bytes uncompressed
     * @param authSecret the subscription's {@code auth}, 16 bytes
     */
    static byte[] encrypt(byte[] uaPublic, byte[] authSecret, byte[] payload) throws GeneralSecurityException {
        return encrypt(uaPublic, authSecret, payload, newPair(), RemoteCrypto.random(16));
    }

    /** The same, with the one-off key pair and the salt given. */
    static byte[] encrypt(byte[] uaPublic, byte[] authSecret, byte[] payload,
                          KeyPair local, byte[] salt) throws GeneralSecurityException {

        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(local.getPrivate());
        ka.doPhase(point(uaPublic), true);
        byte[] shared = ka.generateSecret();
        byte[] peerPub = raw((ECPublicKey) local.getPublic());

        // RFC 8291 section 3.3 - the info string is fixed, not a label of ours.
        byte[] info = ByteBuffer.allocate(144)
                .put("WebPush: info\0".getBytes(StandardCharsets.US_ASCII))
                .put(uaPublic).put(peerPub).array();

        byte[] ikm = RemoteCrypto.hkdf(shared, authSecret, info, 32);
        byte[] cek   = RemoteCrypto.hkdf(ikm, salt,
                "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII), 16);
        byte[] nonce = RemoteCrypto.hkdf(ikm, salt,
                "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII), 12);

        // RFC 8188 section 2: a single record, marked as the last one.
        byte[] padded = ByteBuffer.allocate(payload.length + 1).put(payload).put((byte) 0x02).array();
        byte[] record = RemoteCrypto.seal(cek, nonce, padded, new byte[0]);

        // RFC 8188 section 2.1: salt, record size, key length, keyid.
        int rs = 4096;
        return ByteBuffer.allocate(16 + 4 + 1 + peerPub.length + record.length)
                .put(salt).putInt(rs).put((byte) peerPub.length).put(peerPub).put(record).array();
    }

    /** The {@code Authorization} a push service expects alongside an encrypted
     *  body: a small JWT naming where the message is going, signed with the
     *  VAPID private key. */
    static String authorization(Keys keys, String endpoint, long expires) throws GeneralSecurityException {
        URI where = URI.create(endpoint);
        String audience = where.getScheme() + "://" + where.getHost()
                + (where.getPort() == -1 ? "" : ":" + where.getPort());

        String header = RemoteCrypto.b64("{\"typ\":\"JWT\",\"alg\":\"ES256\"}"
                .getBytes(StandardCharsets.UTF_8));
        String claims = RemoteCrypto.b64(("{\"aud\":\"" + audience
                + "\",\"exp\":" + expires + ",\"sub\":\"" + SUBJECT + "\"}")
                .getBytes(StandardCharsets.UTF_8));

        // Web Push wants the raw r||s the JWT carries, not the DER encoding Java
        // produces by default, so ask for P1363.
        Signature sign = Signature.getInstance("SHA256withECDSAinP1363Format");
        sign.initSign(keys.privateKey);
        sign.update((header + "." + claims).getBytes(StandardCharsets.US_ASCII));

        String jwt = header + "." + claims + "." + RemoteCrypto.b64(sign.sign());
        return "vapid t=" + jwt + ", k=" + keys.publicText();
    }

    /**
     * POST one notification.  The future completes with the push service's
     * status code, or fails if the request could not be built.
     */
    static CompletableFuture<Integer> send(HttpClient client, Keys keys,
                                           String endpoint, byte[] uaPublic, byte[] authSecret,
                                           String payload, boolean urgent) {
        try {
            byte[] body = encrypt(uaPublic, authSecret, payload.getBytes(StandardCharsets.UTF_8));
            long expires = System.currentTimeMillis() / 1000 + TTL_SECONDS;
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .timeout(Duration.ofSeconds(20))
                    .header("Authorization", authorization(keys, endpoint, expires))
                    .header("Content-Encoding", "aes128gcm")
                    .header("Content-Type", "application/octet-stream")
                    .header("TTL", String.valueOf(TTL_SECONDS))
                    .header("Urgency", urgent ? "high" : "normal")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                    .build();
            return client.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .thenApply(HttpResponse::statusCode);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException is what URI.create throws for an
            // endpoint it cannot parse.
            return CompletableFuture.failedFuture(e);
        }
    }

    /** An endpoint is accepted only as an https address with a host, shorter
     *  than 2048 characters. */
    static boolean validEndpoint(String endpoint) {
        try {
            URI where = URI.create(endpoint);
            return "https".equals(where.getScheme()) && where.getHost() != null
                    && endpoint.length() < 2048;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static KeyPair newPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("P-256 is missing from this Java", e);
        }
    }

    /** A public key in the uncompressed form both VAPID and RFC 8291 use: 65
     *  bytes, a 0x04 byte standing for "not compressed", then x and y. */
    static byte[] raw(ECPublicKey key) {
        return ByteBuffer.allocate(65)
                .put((byte) 4)
                .put(unsigned(key.getW().getAffineX()))
                .put(unsigned(key.getW().getAffineY()))
                .array();
    }

    static ECPublicKey point(byte[] raw) throws GeneralSecurityException {
        if (raw.length != 65 || raw[0] != 4) {
            throw new GeneralSecurityException("not an uncompressed P-256 point");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
        return (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(new ECPoint(x, y), P256));
    }

    /** A coordinate as exactly 32 bytes: a BigInteger may carry a leading sign
     *  byte or be shorter, so it is trimmed or padded with zeros in front. */
    private static byte[] unsigned(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int from = Math.min(32, raw.length);
        System.arraycopy(raw, raw.length - from, out, 32 - from, from);
        return out;
    }

    private static ECParameterSpec p256() {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("P-256 is missing from this Java", e);
        }
    }
}
