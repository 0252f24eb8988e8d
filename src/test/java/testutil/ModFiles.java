/*
 * Writes small DBPF package files for the tests. write lays out a 96-byte header, the entry bodies
 * and an index. cas, build and other choose the entries, adding a thumbnail under the same
 * instance when a PNG is given. caspV43 and cobj build fixed-size little-endian bodies, png makes
 * a one-colour image, and deflate compresses the bodies flagged zlib.
 */
package testutil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/** Writes the smallest .package files the reader accepts (the layouts of shared/min_package.py). */
public class ModFiles {
    public static final int CASP = 0x034AEECB, COBJ = 0x319E4F1D, STBL = 0x220557DA, THUM_CAS = 0x3C1AF1F2, THUM_BUILD = 0x3C2A8647;

    /**
     * body is given uncompressed; write deflates it when zlib is true.
     */
    public record Entry(int type, long instance, byte[] body, boolean zlib) {}

    public static File cas(File out, byte[] thumbPng) throws IOException {
        return write(out, withThumb(new Entry(CASP, 0x1122334455667788L, caspV43(2, 0x2078), false), THUM_CAS, thumbPng));
    }

    public static File build(File out, byte[] thumbPng) throws IOException {
        return write(out, withThumb(new Entry(COBJ, 0x1122334455667788L, cobj(250), true), THUM_BUILD, thumbPng));
    }

    public static File other(File out) throws IOException {
        return write(out, List.of(new Entry(STBL, 0x1122334455667788L, new byte[]{'S', 'T', 'B', 'L', 5, 0}, false)));
    }

    /**
     * The thumbnail shares the main entry's instance; with a null PNG only the main entry is
     * written, as for the chair in StartTest.
     */
    private static List<Entry> withThumb(Entry main, int thumbType, byte[] png) {
        List<Entry> entries = new ArrayList<>(List.of(main));
        if (png != null) entries.add(new Entry(thumbType, main.instance(), png, false));
        return entries;
    }

    /** a DBPF 2.1 file: 96-byte header, the bodies, then the index (flags 0, 32 bytes an entry) */
    public static File write(File out, List<Entry> entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The index starts with a zero flags word, then 32 bytes for each entry, which is 36 bytes
        // for a single entry.
        ByteBuffer index = le(4 + 32 * entries.size()).putInt(0);
        // Bodies start right after the 96-byte header.
        int offset = 96;
        for (Entry e : entries) {
            byte[] raw = e.zlib() ? deflate(e.body()) : e.body();
            // Each index entry holds: type, a zero, the high half then the low half of the
            // instance, the body offset, and the stored size with its top bit set. Then come the
            // uncompressed size, 0x5A42 for deflated bodies or 0 otherwise, and 1.
            index.putInt(e.type()).putInt(0).putInt((int) (e.instance() >>> 32)).putInt((int) e.instance())
                    .putInt(offset).putInt(raw.length | 0x80000000).putInt(e.body().length)
                    .putShort((short) (e.zlib() ? 0x5A42 : 0)).putShort((short) 1);
            data.write(raw);
            offset += raw.length;
        }
        ByteBuffer header = le(96).put(new byte[]{'D', 'B', 'P', 'F'}).putInt(2).putInt(1);
        // The entry count goes at 36, the index size at 44 and the index offset at 64. For
        // other(), the 6-byte body puts the index at 102 and makes the file 138 bytes long.
        header.putInt(36, entries.size()).putInt(44, index.capacity()).putInt(64, offset);
        out.getParentFile().mkdirs();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(header.array());
        all.write(data.toByteArray());
        all.write(index.array());
        Files.write(out.toPath(), all.toByteArray());
        return out;
    }

    public static byte[] caspV43(int bodyType, int ageGender) {
        // These writes fill all 87 bytes: 27 bytes of leading fields, 26 skipped zero bytes, a
        // zero int, 17 more skipped bytes, then bodyType, a zero, ageGender and a zero byte. cas
        // passes bodyType 2 and ageGender 0x2078, which PackageHandlerTest reads back as HAIR with
        // teen-to-elder female tags.
        ByteBuffer b = le(87).putInt(43).putInt(78).putInt(0).put((byte) 0)
                .putInt(0).putShort((short) 0).putInt(0x1234).putInt(0);
        b.position(b.position() + 26).putInt(0);
        b.position(b.position() + 17).putInt(bodyType).putInt(0).putInt(ageGender).put((byte) 0);
        return b.array();
    }

    public static byte[] cobj(int price) {
        // 39 bytes with the price at byte 16; build passes 250, which is read back as the only
        // price.
        return le(39).putInt(0x19).putInt(9).putInt(0).putInt(0).putInt(price).putLong(0).putInt(0).put((byte) 0)
                .putShort((short) 0).putInt(0).array();
    }

    /** a small PNG of one colour */
    public static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] deflate(byte[] body) {
        Deflater deflater = new Deflater();
        deflater.setInput(body);
        deflater.finish();
        // Makes one deflate call into a buffer 64 bytes larger than the input, then cuts the
        // result to the bytes actually written.
        byte[] buf = new byte[body.length + 64];
        int n = deflater.deflate(buf);
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }
}
