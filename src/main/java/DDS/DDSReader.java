package DDS;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/*
 * Reads the pixels of a DDS texture. The decoding is handed on to the imageio-dds package through ImageIO;
 * width and height come from the DDS header. It never returns null and never throws: a texture that can't
 * be decoded gives transparent pixels.
 */
public class DDSReader {
    /**
     * The private constructor keeps ARGB the only Order there can be.
     */
    public static final Order ARGB = new Order();

    public static class Order {
        private Order() {
        }
    }

    public static int getWidth(byte[] dds) {
        // A DDS header keeps the width as a little-endian int at offset 16 and the height at
        // offset 12. Zero, negative or unreadable values become 1, so the pixel array is never
        // empty.
        return Math.max(1, readInt(dds, 16));
    }

    public static int getHeight(byte[] dds) {
        return Math.max(1, readInt(dds, 12));
    }

    public static int[] read(byte[] dds, Order order, int mipmapLevel) {
        int width = getWidth(dds);
        int height = getHeight(dds);
        int[] pixels = new int[width * height];
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(dds));
            if (image != null)
                image.getRGB(0, 0, Math.min(width, image.getWidth()), Math.min(height, image.getHeight()), pixels, 0, width);
        } catch (Exception e) {
            System.out.println("[DDS]: " + e.getMessage() + " " + e.getCause());
        }
        return pixels;
    }

    private static int readInt(byte[] dds, int offset) {
        if (dds == null || dds.length < offset + 4) return 0;
        // Little-endian: the bytes 00 01 00 00 give 256.
        return (dds[offset] & 0xff) | (dds[offset + 1] & 0xff) << 8 | (dds[offset + 2] & 0xff) << 16 | (dds[offset + 3] & 0xff) << 24;
    }
}
