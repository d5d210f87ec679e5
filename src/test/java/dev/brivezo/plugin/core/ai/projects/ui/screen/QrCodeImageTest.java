/*
 * Renders a pairing link as a QR image with QrCodeImage.of and decodes it with ZXing's reader,
 * expecting the exact same text back.
 */
package dev.brivezo.plugin.core.ai.projects.ui.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

class QrCodeImageTest {

    @Test
    void thePairingLinkReadsBackFromTheImage() throws Exception {
        // The accented characters check that non-ASCII text survives encoding and decoding.
        String link = "https://relay.example/pair#r=room-42&p=\u00e9t\u00e9";
        BufferedImage image = (BufferedImage) QrCodeImage.of(link, 6);
        // Reads the ARGB pixels row by row (scan width equals image width), the layout
        // RGBLuminanceSource expects.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        var bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
        assertEquals(link, new QRCodeReader().decode(bitmap).getText());
    }
}
