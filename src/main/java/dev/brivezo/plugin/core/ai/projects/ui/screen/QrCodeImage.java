package dev.brivezo.plugin.core.ai.projects.ui.screen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** A QR code a phone camera can scan, encoded by ZXing. */
final class QrCodeImage {

    /** Quiet zone around the code, in modules; scanners need some white around it. */
    private static final int MARGIN = 2;

    private QrCodeImage() {
    }

    /** The code for {@code text}, black on white, each module {@code moduleScale} pixels square. */
    static Image of(String text, int moduleScale) {
        BitMatrix matrix;
        try {
            // A zero size asks for the smallest matrix: one cell per module.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.MARGIN, MARGIN, EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot encode a QR code: " + e.getMessage(), e);
        }
        int side = matrix.getWidth() * moduleScale;
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, side, side);
        g.setColor(Color.BLACK);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    g.fillRect(x * moduleScale, y * moduleScale, moduleScale, moduleScale);
                }
            }
        }
        g.dispose();
        return image;
    }
}
