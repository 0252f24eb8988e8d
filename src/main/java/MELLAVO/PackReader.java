/*
 * Reads the fixed-size header of a DBPF package file and wraps the file with the three index
 * values it holds. Both public entry points open the file read-only and check the four-byte ASCII
 * magic. They then read the next 72 bytes into a little-endian buffer and pull out the index entry
 * count, index size and index offset as unsigned 32-bit values. The resulting Header goes to
 * either a Pack or a PackForSaves. The file is closed before returning, and any exception is
 * printed and turned into a null result.
 */
package MELLAVO;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class PackReader
{
    /**
     * Returns null when the magic is not "DBPF" or when opening or reading fails, so callers must
     * check the result before use.
     */
    public static Pack readPackageFile(File file)
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(file, "r");
            String fileType = readChars(raf, 4);
            if(fileType.equals("DBPF"))
            {
                // Eighteen four-byte words are read starting at file offset 4, right after the
                // magic, so the buffer holds file bytes 4 to 75; readFully throws if the file is
                // shorter.
                ByteBuffer buf = ByteBuffer.allocate(4 * 18); //number of infos until offsetLocation
                buf.order(ByteOrder.LITTLE_ENDIAN);
                raf.readFully(buf.array());
                /* Header */
                buf.position(32);
                // Buffer positions are relative to file offset 4, so position 32 is file offset
                // 36, 40 is 44 and 60 is 64; masking with 0xffffffffL keeps each value unsigned,
                // so bytes FF FF FF FF give 4294967295 instead of -1.
                long indexEntryCount = buf.getInt() & 0xffffffffL;
                buf.position(40);
                long indexSize = buf.getInt() & 0xffffffffL;
                buf.position(60);
                long indexOffsetLocation = buf.getInt() & 0xffffffffL;
                /* Build object */
                Header header = new Header();
                header.setIndexEntryCount(indexEntryCount);
                header.setIndexOffsetLocation(indexOffsetLocation);
                header.setIndexSize(indexSize);
                Pack pack = new Pack(file, header);
                closeAll(raf);
                raf.close();
                return pack;
            }
            else
            {
                System.out.println("Not package");
                raf.close();
                return null;
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage() + " " + e.getCause());
            closeAll(raf);
            try
            {
                raf.close();
            }
            catch (Exception e2)
            {
                System.out.println(e2.getMessage() + " " + e2.getCause());
            }
            return null;
        }
    }

    /**
     * Same header parsing as readPackageFile, differing only in wrapping the result in a
     * PackForSaves.
     */
    public static PackForSaves readPackageSaveFile(File file)
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(file, "r");
            String fileType = readChars(raf, 4);
            if(fileType.equals("DBPF"))
            {
                ByteBuffer buf = ByteBuffer.allocate(4 * 18); //number of infos until offsetLocation
                buf.order(ByteOrder.LITTLE_ENDIAN);
                raf.readFully(buf.array());
                /* Header */
                buf.position(32);
                long indexEntryCount = buf.getInt() & 0xffffffffL;
                buf.position(40);
                long indexSize = buf.getInt() & 0xffffffffL;
                buf.position(60);
                long indexOffsetLocation = buf.getInt() & 0xffffffffL;
                /* Build object */
                Header header = new Header();
                header.setIndexEntryCount(indexEntryCount);
                header.setIndexOffsetLocation(indexOffsetLocation);
                header.setIndexSize(indexSize);
                PackForSaves pack = new PackForSaves(file, header);
                closeAll(raf);
                raf.close();
                return pack;
            }
            else
            {
                System.out.println("Not package");
                raf.close();
                return null;
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage() + " " + e.getCause());
            closeAll(raf);
            try
            {
                raf.close();
            }
            catch (Exception e2)
            {
                System.out.println(e2.getMessage() + " " + e2.getCause());
            }
            return null;
        }
    }

    /**
     * Closes every non-null argument and keeps only the first IOException; a failed close does not
     * stop the later ones, and nothing is rethrown, only one line is printed.
     */
    public static void closeAll(Closeable ... closeables)
    {
        IOException cause = null;
        for (Closeable c : closeables)
            if (c != null)
                try
                {
                    c.close();
                }
                catch (IOException e)
                {
                    if (cause == null)
                        cause = e;
                }

        if (cause != null)
            System.out.println("SHIT");
    }

    /**
     * Reads exactly length bytes from the current file position and decodes them as US-ASCII;
     * readFully throws EOFException if fewer bytes remain.
     */
    public static String readChars(RandomAccessFile raf, int length) throws IOException
    {
        byte[] b = new byte[length];
        raf.readFully(b);
        return new String(b, Charset.forName("US-ASCII"));
    }

    /**
     * Reads length bytes but decodes only the first four, as a big-endian int since that is the
     * ByteBuffer default; a length below 4 throws BufferUnderflowException, and bytes past the
     * fourth are consumed but ignored.
     */
    public static int readToLong(RandomAccessFile raf, int length) throws IOException
    {
        byte[] b = new byte[length];
        raf.readFully(b);
        ByteBuffer buffer = ByteBuffer.wrap(b);
        return buffer.getInt();
    }
}
