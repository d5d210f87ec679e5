/*
 * Stand-in for IBXM's Module (the tracker-module player is not served here): it checks that the bytes
 * carry a MOD, S3M or XM header and keeps the song's name; a full module decoder would outgrow its one
 * caller (Track), so IBXM plays the module as silence.
 */
package ibxm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Module {

    final String songName;

    public Module(byte[] data) throws IOException {
        if (startsWith(data, 0, "Extended Module: ")) {
            songName = text(data, 17, 20);
        } else if (data.length > 48 && startsWith(data, 44, "SCRM")) {
            songName = text(data, 0, 28);
        } else if (data.length > 1084) {
            songName = text(data, 0, 20);
        } else {
            throw new IOException("not a MOD, S3M or XM module");
        }
    }

    private static boolean startsWith(byte[] data, int at, String tag) {
        byte[] bytes = tag.getBytes(StandardCharsets.US_ASCII);
        if (data.length < at + bytes.length) return false;
        for (int i = 0; i < bytes.length; i++) {
            if (data[at + i] != bytes[i]) return false;
        }
        return true;
    }

    private static String text(byte[] data, int at, int length) {
        return new String(data, at, Math.min(length, data.length - at), StandardCharsets.ISO_8859_1).trim();
    }
}
