package dev.brivezo.plugin.core.ai.projects.agent.chat;

import dev.brivezo.plugin.core.ai.projects.Messages;
import dev.brivezo.plugin.core.ai.projects.ui.Dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The file work behind showing pictures: decoding off the event thread, fit-to-area
 * sizing, high-quality scaling, the clipboard and saving.
 */
final class PictureFiles {

    // At most two pictures decode at a time.
    private static final Semaphore DECODING = new Semaphore(2);

    private PictureFiles() {
    }

    /** Decodes the image, or null when it cannot be read. */
    static BufferedImage read(Path file) {
        try {
            return ImageIO.read(file.toFile());
        } catch (IOException | RuntimeException ex) {
            // A broken image reads as a reason to dismiss, not a stack trace.
            return null;
        } catch (OutOfMemoryError e) {
            // A small file can still decode to a huge bitmap.
            return null;
        }
    }

    /** The pixel size of a picture without decoding it, or null when its header cannot be read. */
    static Dimension size(Path file) {
        try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
            if (input == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                Dimension size = new Dimension(reader.getWidth(0), reader.getHeight(0));
                return size.width > 0 && size.height > 0 ? size : null;
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The largest size a picture takes once fitted to the given area, never above its own
     * size: a picture smaller than the area sits at 100% instead of being stretched.
     */
    static Dimension fitSize(int width, int height, int areaWidth, int areaHeight) {
        double scale = Math.min(1d, Math.min(
                (double) areaWidth / width, (double) areaHeight / height));
        if (scale >= 1d) {
            return new Dimension(width, height);
        }
        return new Dimension(Math.max(1, (int) Math.round(width * scale)),
                Math.max(1, (int) Math.round(height * scale)));
    }

    /**
     * Decodes off the event thread so opening the viewer never blocks the UI, then hands the
     * result to {@code shown} on the event thread.
     */
    static <T> void later(Supplier<T> read, Consumer<T> shown) {
        Thread.ofVirtual().name("brivezo-ai-picture").start(() -> {
            T result = null;
            try {
                DECODING.acquire();
                try {
                    result = read.get();
                } finally {
                    DECODING.release();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException | OutOfMemoryError e) {
                // A decoder throwing (or running dry) must read as a failed image,
                // not end the decode with no answer delivered at all.
                result = null;
            }
            T answer = result;
            SwingUtilities.invokeLater(() -> shown.accept(answer));
        });
    }

    static BufferedImage fit(BufferedImage image, int areaWidth, int areaHeight) {
        Dimension fit = fitSize(image.getWidth(), image.getHeight(), areaWidth, areaHeight);
        if (fit.width == image.getWidth() && fit.height == image.getHeight()) {
            return image;
        }
        int width = fit.width;
        int height = fit.height;
        int type = image.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        // Halving steps before the final draw: a straight drawImage at a large reduction
        // aliases.
        BufferedImage current = image;
        do {
            int nextWidth = Math.max(width, current.getWidth() / 2);
            int nextHeight = Math.max(height, current.getHeight() / 2);
            BufferedImage next = new BufferedImage(nextWidth, nextHeight, type);
            Graphics2D g = next.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(current, 0, 0, nextWidth, nextHeight, null);
            } finally {
                g.dispose();
            }
            current = next;
        } while (current.getWidth() != width || current.getHeight() != height);
        return current;
    }

    /**
     * Puts the picture on the clipboard for pasting elsewhere. Its actual file rides along,
     * so a target with no image flavor of its own can still take the picture in as a file.
     */
    static boolean copy(Clipboard clipboard, Image image, Path file) {
        try {
            Clipboard target = clipboard != null
                    ? clipboard : Toolkit.getDefaultToolkit().getSystemClipboard();
            target.setContents(new ImageTransfer(image, file), null);
            return true;
        } catch (IllegalStateException | HeadlessException e) {
            // Another application holds the clipboard right now, or there is none.
            return false;
        }
    }

    /**
     * Runs the save dialog and copies the picture to the chosen file. Cancelling it, or
     * declining its overwrite prompt, yields null; a target that is a folder fails.
     */
    static Path saveAs(Component parent, Path file, String title) throws IOException {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(Messages.tr("chat.save.image"));
        chooser.setSelectedFile(new File(title));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        Path target = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
        if (Files.exists(target) && Dialogs.showConfirmDialog(parent,
                Messages.tr("chat.save.replace", target.getFileName()),
                Messages.tr("chat.save.image"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        return saveTo(file, target);
    }

    /** Copies the picture to the given target, creating the folders it needs. */
    static Path saveTo(Path file, Path target) throws IOException {
        target = target.toAbsolutePath().normalize();
        if (Files.isDirectory(target)) {
            throw new IOException(Messages.tr("chat.save.is.folder", target.getFileName()));
        }
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * The file name a saved copy starts from: the given name, with the attachment's
     * own extension appended whenever the name does not already end in it.
     */
    static String saveName(String pattern, Path file) {
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        if (pattern == null || pattern.isBlank()) {
            return name;
        }
        if (dot <= 0 || pattern.toLowerCase(Locale.ROOT)
                .endsWith(name.substring(dot).toLowerCase(Locale.ROOT))) {
            return pattern;
        }
        return pattern + name.substring(dot);
    }

    /**
     * Carries a picture onto the system clipboard as pixels and as a file, so a paste in a
     * graphical app takes the image and a paste elsewhere takes the file.
     */
    static final class ImageTransfer implements Transferable {

        private final Image image;
        private final Path file;

        ImageTransfer(Image image, Path file) {
            this.image = image;
            this.file = file;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            // Without decoded pixels there is no image flavor to offer; only the file.
            return image == null
                    ? new DataFlavor[] {DataFlavor.javaFileListFlavor}
                    : new DataFlavor[] {DataFlavor.imageFlavor, DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for (DataFlavor supported : getTransferDataFlavors()) {
                if (supported.equals(flavor)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (DataFlavor.imageFlavor.equals(flavor) && image != null) {
                return image;
            }
            if (DataFlavor.javaFileListFlavor.equals(flavor)) {
                return List.of(file.toFile());
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
