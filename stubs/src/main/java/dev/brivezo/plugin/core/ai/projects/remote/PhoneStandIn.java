/*
 * Stand-in for the phone's page that the relay serves (the maker's web page, not in this repo): a
 * viewer program that opens a pairing link, pairs with its code, opens a sealed session with the
 * same RemoteCrypto the desktop uses, and sends the phone's operations.
 * Start: PhoneStandIn <pairing link> [name] [push keystore]. It prints the six-digit check and every message it
 * gets; each line typed is one operation, as JSON ({"op":"hello"}, {"op":"open","window":..},
 * {"op":"prompt","window":..,"text":..}, stop, answer, history, ...), or one of
 * "upload <window> <file>" and "download <window> <path> <into file>".
 * It also stands in for the phone's push service: given a keystore ("PhoneStandIn --keystore <file>"
 * makes one with a self-signed certificate for 127.0.0.1), it serves https://127.0.0.1:<port>/push/<id>,
 * subscribes to pushes with it and prints each notification it decrypts (RFC 8291). The desktop trusts the
 * certificate when started with -Djavax.net.ssl.trustStore=<file> -Djavax.net.ssl.trustStorePassword=standin.
 */
package dev.brivezo.plugin.core.ai.projects.remote;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.KeyAgreement;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class PhoneStandIn implements AutoCloseable {

    private static final JsonMapper JSON = JsonMapper.builder().build();
    /** The password of the push endpoint's keystore, which is also the desktop's trust store. */
    public static final String KEYSTORE_PASSWORD = "standin";

    private final URI socketUri;
    private final byte[] code;
    private final String deviceId = RemoteCrypto.b64(RemoteCrypto.random(16));
    private final byte[] deviceKey = RemoteCrypto.random(32);
    private final BlockingQueue<JsonNode> inbox = new LinkedBlockingQueue<>();
    private Consumer<JsonNode> printer;
    private WebSocket socket;
    private volatile byte[] sessionKey;
    private long sent;  // numbered from 0, as the desktop numbers its own
    private final BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
    private HttpsServer pushServer;

    /** @param link the pairing link: {@code <relay>/view?r=<room>&p=<code>} */
    public PhoneStandIn(String link) {
        URI uri = URI.create(link);
        String room = query(uri, "r");
        this.code = RemoteCrypto.unb64(query(uri, "p"));
        String scheme = "https".equals(uri.getScheme()) ? "wss" : "ws";
        this.socketUri = URI.create(scheme + "://" + uri.getRawAuthority() + "/viewer?r=" + room);
    }

    public void connect() {
        StringBuilder part = new StringBuilder();
        socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(socketUri, new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                part.append(data);
                if (last) {
                    received(part.toString());
                    part.setLength(0);
                }
                ws.request(1);
                return null;
            }
        }).join();
    }

    /** Sends the pairing request and returns the check the desktop shows too. */
    public String pair(String name, String model) {
        byte[] nonce = RemoteCrypto.random(12);
        String keys = JSON.writeValueAsString(Map.of("key", RemoteCrypto.b64(deviceKey), "name", name, "model", model));
        byte[] sealed = RemoteCrypto.seal(RemoteCrypto.pairingKey(code, deviceId), nonce,
                keys.getBytes(StandardCharsets.UTF_8), deviceId.getBytes(StandardCharsets.UTF_8));
        plain(Map.of("op", "pair", "d", deviceId, "c", RemoteCrypto.b64(sealed), "n", RemoteCrypto.b64(nonce)));
        return RemoteView.verification(code, deviceId, deviceKey);
    }

    /** Opens a session; the desktop's first sealed message is {"op":"ready"}. */
    public JsonNode handshake() throws InterruptedException {
        byte[] phoneNonce = RemoteCrypto.random(16);
        sent = 1;
        plain(Map.of("op", "handshake", "d", deviceId, "cn", RemoteCrypto.b64(phoneNonce)));
        JsonNode session = next("session", Duration.ofSeconds(10));
        sessionKey = RemoteCrypto.sessionKey(deviceKey, phoneNonce, RemoteCrypto.unb64(session.path("sn").asString("")));
        return opened(session);
    }

    /** Sends one operation sealed. */
    public synchronized void send(Map<String, ?> message) {
        long s = sent++;
        byte[] sealed = RemoteCrypto.seal(sessionKey, RemoteCrypto.sessionNonce(2, s),
                JSON.writeValueAsBytes(message), deviceId.getBytes(StandardCharsets.UTF_8));
        plain(Map.of("op", "e2e", "s", s, "c", RemoteCrypto.b64(sealed)));
    }

    /** The next message with this op, skipping others; null when none came in time. */
    public JsonNode next(String op, Duration wait) throws InterruptedException {
        long until = System.nanoTime() + wait.toNanos();
        for (JsonNode m; (m = inbox.poll(until - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (op.equals(m.path("op").asString(""))) return m;
        }
        return null;
    }

    /** Uploads a file in the desktop's piece size and returns its attachment id. */
    public String upload(String window, Path file) throws Exception {
        byte[] data = Files.readAllBytes(file);
        String id = RemoteCrypto.b64(RemoteCrypto.random(9));
        int piece = 34 * 1024;
        int parts = Math.max(1, (data.length + piece - 1) / piece);
        for (int part = 0; part < parts; part++) {
            var m = new LinkedHashMap<String, Object>(Map.of("op", "upload", "window", window, "id", id,
                    "name", file.getFileName().toString(), "type", "application/octet-stream", "size", data.length));
            m.put("part", part);
            m.put("parts", parts);
            m.put("data", RemoteCrypto.b64(Arrays.copyOfRange(data, part * piece, Math.min(data.length, (part + 1) * piece))));
            send(m);
            if (next(part == parts - 1 ? "uploaded" : "uploadAck", Duration.ofSeconds(10)) == null) {
                throw new IllegalStateException("the desktop did not take the upload");
            }
        }
        return id;
    }

    /** Downloads a file the window names, acknowledging each piece, and returns its bytes. */
    public byte[] download(String window, String path) throws Exception {
        String id = RemoteCrypto.b64(RemoteCrypto.random(9));
        send(Map.of("op", "download", "window", window, "path", path, "id", id));
        var out = new java.io.ByteArrayOutputStream();
        for (int part = 0, parts = 1; part < parts; part++) {
            JsonNode piece = next("downloadPart", Duration.ofSeconds(10));
            if (piece == null) throw new IllegalStateException("the download stopped");
            parts = piece.path("parts").asInt();
            out.write(RemoteCrypto.unb64(piece.path("data").asString("")));
            send(Map.of("op", "downloadAck", "id", id, "part", piece.path("part").asInt()));
        }
        return out.toByteArray();
    }

    /** Makes a PKCS12 keystore with a self-signed certificate for 127.0.0.1, with the JDK's keytool. */
    public static Path makeKeystore(Path file) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "push", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        return file;
    }

    /**
     * Serves the push endpoint over HTTPS with the keystore's certificate and subscribes to
     * pushes with it and fresh p256dh/auth keys.
     */
    public void subscribePush(Path keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(keystore.toFile())) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        KeyPair pair = WebPush.newPair();
        byte[] publicKey = WebPush.raw((java.security.interfaces.ECPublicKey) pair.getPublic());
        byte[] auth = RemoteCrypto.random(16);
        String id = RemoteCrypto.b64(RemoteCrypto.random(9));
        pushServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pushServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        pushServer.createContext("/push/" + id, exchange -> {
            int status = 201;  // what a push service answers for a message it took
            try {
                String text = decrypt(pair, publicKey, auth, exchange.getRequestBody().readAllBytes());
                if (printer != null) printer.accept(JSON.readTree("{\"push\":" + text + "}"));
                pushes.add(text);
            } catch (Exception e) {
                System.err.println("phone: a push did not decrypt: " + e);
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        pushServer.start();
        send(Map.of("op", "pushSubscribe",
                "endpoint", "https://127.0.0.1:" + pushServer.getAddress().getPort() + "/push/" + id,
                "p256dh", RemoteCrypto.b64(publicKey), "auth", RemoteCrypto.b64(auth)));
    }

    /** The next push the endpoint decrypted; null when none came in time. */
    public String nextPush(Duration wait) throws InterruptedException {
        return pushes.poll(wait.toNanos(), TimeUnit.NANOSECONDS);
    }

    /** Reads an aes128gcm body (RFC 8188) with the subscription's keys (RFC 8291 section 3). */
    private static String decrypt(KeyPair pair, byte[] publicKey, byte[] auth, byte[] body) throws Exception {
        byte[] salt = Arrays.copyOfRange(body, 0, 16);
        int keyLength = body[20] & 0xff;
        byte[] serverKey = Arrays.copyOfRange(body, 21, 21 + keyLength);
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(pair.getPrivate());
        ka.doPhase(WebPush.point(serverKey), true);
        byte[] info = java.nio.ByteBuffer.allocate(144).put("WebPush: info\0".getBytes(StandardCharsets.US_ASCII))
                .put(publicKey).put(serverKey).array();
        byte[] ikm = RemoteCrypto.hkdf(ka.generateSecret(), auth, info, 32);
        byte[] cek = RemoteCrypto.hkdf(ikm, salt, "Content-Encoding: aes128gcm\0".getBytes(StandardCharsets.US_ASCII), 16);
        byte[] nonce = RemoteCrypto.hkdf(ikm, salt, "Content-Encoding: nonce\0".getBytes(StandardCharsets.US_ASCII), 12);
        byte[] padded = RemoteCrypto.open(cek, nonce, Arrays.copyOfRange(body, 21 + keyLength, body.length), new byte[0]);
        int end = padded.length - 1;
        while (padded[end] == 0) end--;  // padding, then the 0x02 delimiter of the last record
        return new String(padded, 0, end, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        if (socket != null) socket.abort();
        if (pushServer != null) pushServer.stop(0);
    }

    private void plain(Map<String, ?> body) {
        socket.sendText(JSON.writeValueAsString(body), true).join();
    }

    private void received(String text) {
        JsonNode m = JSON.readTree(text);
        try {
            m = "e2e".equals(m.path("op").asString("")) ? opened(m) : m;
        } catch (RuntimeException e) {
            System.err.println("phone: a message did not open: " + e);
            return;
        }
        if (printer != null) printer.accept(m);
        inbox.add(m);
    }

    /** Opens a sealed message from the desktop (direction 1). */
    private JsonNode opened(JsonNode m) {
        try {
            byte[] plain = RemoteCrypto.open(sessionKey, RemoteCrypto.sessionNonce(1, m.path("s").asLong()),
                    RemoteCrypto.unb64(m.path("c").asString("")), deviceId.getBytes(StandardCharsets.UTF_8));
            return JSON.readTree(plain);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String query(URI uri, String name) {
        for (String pair : uri.getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        throw new IllegalArgumentException("the link has no " + name);
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("--keystore")) {
            makeKeystore(Path.of(args[1]));
            System.out.println("start the desktop with -Djavax.net.ssl.trustStore=" + args[1]
                    + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD);
            return;
        }
        try (PhoneStandIn phone = new PhoneStandIn(args[0])) {
            phone.connect();
            System.out.println("check code: " + phone.pair(args.length > 1 ? args[1] : "Phone stand-in", "stand-in"));
            JsonNode answer = phone.inbox.poll(3, TimeUnit.MINUTES);
            System.out.println(answer);
            if (answer == null || !"paired".equals(answer.path("op").asString(""))) return;
            System.out.println(phone.handshake());
            phone.printer = System.out::println;
            phone.send(Map.of("op", "hello"));
            if (args.length > 2) phone.subscribePush(Path.of(args[2]));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.strip().split(" ", 4);
                phone.inbox.clear(); // what was printed already is not waited for again
                try {
                    switch (words[0]) {
                        case "upload" -> System.out.println("attachment " + phone.upload(words[1], Path.of(words[2])));
                        case "download" -> Files.write(Path.of(words[3]), phone.download(words[1], words[2]));
                        case "" -> { }
                        default -> phone.send(JSON.readValue(line, Map.class));
                    }
                } catch (Exception e) {
                    System.out.println("phone: " + e.getMessage());
                }
            }
        }
    }
}
