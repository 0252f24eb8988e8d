/*
 * Writes a byte array to a file, printing instead of throwing on I/O failure, or parses a byte
 * array as a CASPFile and prints its computed contents.
 */
package MELLAVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TranslateData
{
    public static void saveImageFromByteArray(byte[] array, File outputFile) {
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            outputStream.write(array);
        } catch (IOException ioException) {
            System.out.println(ioException.getMessage() + " " + ioException.getCause());
        }
    }

    public static void readCASPFromByteArray(byte[] array)
    {
        CASPFile file = new CASPFile(array);
        file.calculateData();
        System.out.println(file.toString());
    }
}
