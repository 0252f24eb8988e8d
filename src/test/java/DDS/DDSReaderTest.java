/*
 * Tests DDSReader on a DXT1 texture built by hand. The complete file must decode to the expected
 * pixel rows, and input that is not a texture or lacks its data block must give pixel arrays
 * instead of exceptions.
 */
package DDS;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DDSReaderTest {
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    /** a 4x4 DXT1 texture: colour 0 red, colour 1 blue; rows 0 and 2 red, rows 1 and 3 blue */
    static byte[] dxt1(boolean withBlock) {
        // 128 header bytes (the 4-byte magic plus 124), and one 8-byte DXT1 block covers the whole
        // 4x4 image, giving 136.
        ByteBuffer b = ByteBuffer.allocate(withBlock ? 136 : 128).order(ByteOrder.LITTLE_ENDIAN);
        // Magic, header size 124, flags, then height and width, both 4.
        b.put("DDS ".getBytes()).putInt(124).putInt(0x1007).putInt(4).putInt(4);
        // Pixel format block at offset 76, with its four-character code "DXT1" at offset 84.
        b.putInt(76, 32).putInt(80, 4).put(84, "DXT1".getBytes());
        b.putInt(108, 0x1000);
        // Two RGB565 endpoints, 0xF800 pure red and 0x001F pure blue, then one index byte per row:
        // 0x00 picks colour 0 for all four pixels, and 0x55 is binary 01010101, four 2-bit indices
        // of 1.
        if (withBlock) b.position(128).putShort((short) 0xF800).putShort((short) 0x001F).put(new byte[]{0x00, 0x55, 0x00, 0x55});
        return b.array();
    }

    @Test
    void readsDxt1Pixels() {
        byte[] dds = dxt1(true);
        assertEquals(4, DDSReader.getWidth(dds));
        assertEquals(4, DDSReader.getHeight(dds));
        int[] pixels = DDSReader.read(dds, DDSReader.ARGB, 0);
        int[] expected = new int[16];
        // i / 4 is the row, so pixels 0-3 and 8-11 are red and the rest blue.
        for (int i = 0; i < 16; i++) expected[i] = (i / 4) % 2 == 0 ? RED : BLUE;
        assertArrayEquals(expected, pixels);
    }

    @Test
    void garbageGivesPixelsWithoutThrowing() {
        // Text shorter than a header gives a one-element zero array, while the texture without its
        // block still gives 16 pixels, as its header says 4x4.
        assertArrayEquals(new int[1], DDSReader.read("not a texture".getBytes(), DDSReader.ARGB, 0));
        int[] truncated = DDSReader.read(dxt1(false), DDSReader.ARGB, 0);
        assertEquals(16, truncated.length);
    }
}
