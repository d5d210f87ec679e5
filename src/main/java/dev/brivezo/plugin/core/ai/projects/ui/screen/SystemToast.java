package dev.brivezo.plugin.core.ai.projects.ui.screen;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

/**
 * Desktop notifications, so a request is seen while Commander is in the
 * background: native on a macOS app bundle, otherwise through the
 * platform's own notifier. Best effort; a failure is only logged.
 */
@Slf4j
final class SystemToast {

    private static TrayIcon trayIcon;

    private SystemToast() {
    }

    /** Posts a notification. */
    static void post(String title, String body) {
        // MacNotifications may wait for the user's permission: keep it off the caller's thread.
        Thread.ofVirtual().start(() -> {
            if (!MacNotifications.post(title, body)) {
                postWithCommand(title, body);
            }
        });
    }

    /** Posts a notification without the native macOS framework: osascript, notify-send, or the tray. */
    static void postWithCommand(String title, String body) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            if (os.contains("mac")) {
                run("osascript", "-e", "display notification " + quoted(body) + " with title " + quoted(title));
            } else if (os.startsWith("windows")) {
                tray(title, body);
            } else {
                run("notify-send", title, body);
            }
        } catch (IOException | RuntimeException e) {
            log.debug("Could not post a notification: {}", e.getMessage());
        }
    }

    private static void run(String... command) throws IOException {
        new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** An AppleScript string literal. */
    private static String quoted(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Windows shows balloon notifications only from a tray icon; one is added on first use. */
    private static synchronized void tray(String title, String body) {
        if (!SystemTray.isSupported()) {
            log.debug("No system tray for the notification {}", title);
            return;
        }
        if (trayIcon == null) {
            trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), title);
            try {
                SystemTray.getSystemTray().add(trayIcon);
            } catch (java.awt.AWTException e) {
                trayIcon = null;
                log.debug("Could not add a tray icon: {}", e.getMessage());
                return;
            }
        }
        trayIcon.displayMessage(title, body, TrayIcon.MessageType.INFO);
    }
}
