/*
 * Gathers metadata from tray and save files and pulls images out of package files into the tray
 * image folder taken from settings. addBasicStats either reads file times and parses names
 * straight from the bytes of a tray file, or builds a display name from a save slot number. The
 * export methods read index entries through PackReader, pick entries by resource type, decompress
 * them and hand the bytes to PackageHandler.saveImage, naming each output after its type and
 * source. The private helpers write raw entry data to disk, can run an external program on it, and
 * can combine a colour image with a mask image.
 */
package utils;

import MELLAVO.Compression;
import MELLAVO.IndexEntry;
import MELLAVO.Pack;
import MELLAVO.PackForSaves;
import MELLAVO.PackReader;
import MELLAVO.Type;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import model.SaveItem;
import model.Settings;
import model.TrayItem;

public class TrayUtils {

    // Reads the file times, the creator name and the family name
    // of the tray file and stores them in @param:item
    public static void addBasicStats(TrayItem item) {
        File trayFile = item.getTrayItem_File();

        Path path = Paths.get(trayFile.getAbsolutePath());
        try {
            // A failure here only prints the trace; the name parsing below still runs.
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);

            FileTime fileTime = attr.creationTime();

            item.setCreationTime(fileTime.toMillis());
            item.setModifiedTime(attr.lastModifiedTime().toMillis());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The familyName/creatorName is in the binary => calculate it

        try {
            byte[] fileContent = Files.readAllBytes(trayFile.toPath());
            // Byte 37 must be 0x22, or neither name is set. Byte 38 is the family-name length as a
            // signed byte, so a value above 127 reads as negative and also ends parsing. The name
            // takes that many bytes from offset 39; for example, length 5 covers bytes 39 to 43.
            boolean isOkay = fileContent[37] == 0x22;
            if(!isOkay) return;
            int nameSize = fileContent[38];
            if(nameSize < 1) return;

            List<Byte> nameList = new ArrayList<>();

            for(int i = 39; i < 39+nameSize; i++) {
                byte cB = fileContent[i];
                nameList.add(cB);
            }

            byte[] nameByteArray = new byte[nameList.size()];
            for(int i = 0; i < nameList.size(); i++) {
                nameByteArray[i] = nameList.get(i);
            }
            String name = new String(nameByteArray, StandardCharsets.UTF_8);

            // The creator name is at the end of the file, preceded by its length byte
            int index = fileContent.length-1;
            List<Byte> creatorName = new ArrayList<>();
            boolean nameComplete = false;
            // Walks backwards from the last byte, collecting bytes until one equals the number
            // collected so far. A file ending in 3 followed by the bytes of Bob collects b, o and
            // B, then stops at 3. If no byte matches, the scan runs to the start of the file.
            while(!nameComplete && index >= 0) {
                byte cB = fileContent[index];
                if(cB == creatorName.size()) nameComplete = true;
                else {
                    creatorName.add(cB);
                    index--;
                }
            }

            // The bytes were gathered last-first, so they are copied back in reverse to restore
            // reading order before UTF-8 decoding.
            byte[] creatorNameArray = new byte[creatorName.size()];
            for(int i = 0; i < creatorNameArray.length; i++) {
                creatorNameArray[i] = creatorName.get(creatorName.size()-1-i);
            }
            String cName = new String(creatorNameArray, StandardCharsets.UTF_8);

            item.setCreatorName(cName);
            item.setFamilyName(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void addBasicStats(SaveItem item) {
        File mainFile = item.getSaveFile();
        // The default name is the file name up to its first dot.
        String name = mainFile.getName().split("\\.")[0];
        try {
            // Slot file names carry a hex number: Slot_0000000a.save is reduced to a, parsed as
            // 10, giving the localized save-game label followed by 10.
            String fName = mainFile.getName().replace("Slot_", "").replace(".save", "");
            int number = Integer.parseInt(fName, 16);

            name = GlobalValues.bundle.getString("tray_saveGame")+" "+number;
        } catch (Exception e) {
            // fall back to the file name
        }

        item.setName(name);

        // Only the creation time is recorded for saves; the modification time is not touched.
        Path path = Paths.get(mainFile.getAbsolutePath());
        try {
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);

            FileTime fileTime = attr.creationTime();

            item.setCreationTime(fileTime.toMillis());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void exportSaveImages(Settings settings, Set<SaveItem> items) {
        File trayImageFolder = settings.getTray();

        for(SaveItem item : items) {
            // Puts the main save and all its versions into one set, so a file listed twice is read
            // once; null or missing files are skipped.
            Set<File> files = new HashSet<>(item.getVersions());
            files.add(item.getSaveFile());
            for(File file : files) {
                if(file == null || !file.exists()) continue;

                System.out.println("Reading: "+file.getName());
                PackForSaves pack = PackReader.readPackageSaveFile(file);

                // Starting from an empty array lets an unreadable pack fall through with no
                // entries.
                IndexEntry[] entries = new IndexEntry[0];
                if(pack != null) entries = pack.getIndexEntries();

                if(entries != null) {
                    for (IndexEntry entry : entries) {
                        // Only entries of type 0x14 or 0x0F are exported. The type is concatenated
                        // as a decimal int, so output names start with [20] or [15] followed by
                        // the save file name.
                        if (entry.getResourceType() == 0x00000014 || entry.getResourceType() == 0x0000000F) {
                            File des = new File(trayImageFolder.getAbsolutePath()+File.separator+"["+entry.getResourceType()+"]"+file.getName()+".png");
                            // saveSaveImage reports success only when the destination exists
                            // afterwards; either result is just logged.
                            if(!saveSaveImage(entry, des)) {
                                System.out.println("   Not Saved Image: "+des.getName());
                            } else System.out.println("   Saved Image: "+des.getName());
                        }
                    }
                }
            }
        }
    }

    public static void exportHHIAndSGIImages(Settings settings) {
        File trayImageFolder = settings.getTray();
        String s4folder = settings.getSimsFolderPath();
        // Returns without output when the folder path is unset, is not a directory, or lacks the
        // cache package.
        if(s4folder == null) return;

        File simsFolder = new File(s4folder);
        if(!simsFolder.exists() || !simsFolder.isDirectory())
            return;
        File localCache = new File(simsFolder.getAbsolutePath()+File.separator+"localthumbcache.package");
        if(!localCache.exists() || !localCache.isFile())
            return;

        Pack pack = PackReader.readPackageFile(localCache);
        IndexEntry[] indexEntries = pack.calcIndexEntries();
        if(indexEntries == null) return;

        Set<IndexEntry> sgi = new HashSet<>();
        Map<String, IndexEntry> hhi = new HashMap<>();

        // SGI entries are all kept, while HHI entries are grouped by their instance string so that
        // only one image per instance is written.
        for(IndexEntry item: indexEntries) {
            if(item.getType() == Type.SGI) {
                sgi.add(item);
            }
            if(item.getType() == Type.HHI) {
                String id = Basics.hiAndLoToString(item.getInstanceHi(), item.getInstanceLo());

                // keep the largest entry per instance
                if(!hhi.containsKey(id)) {
                    hhi.put(id, item);
                } else {
                    IndexEntry indexEntry = hhi.get(id);
                    // Only a strictly larger file size replaces the stored entry, so on a tie the
                    // first entry seen stays.
                    if(indexEntry.getFilesize() < item.getFilesize())
                        hhi.put(id, item);
                }
            }
        }

        for(IndexEntry item : sgi) {
            // SGI names join the resource group as eight hex digits with the instance string after
            // !0x.
            String saveName = "[SGI]"+Basics.hex(item.getResourceGroup(), 8)+"!0x"+Basics.hiAndLoToString(item.getInstanceHi(), item.getInstanceLo());
            File saveFile = new File(trayImageFolder.getAbsolutePath()+File.separator+saveName+".png");

            // Each entry is decompressed and passed with settings to PackageHandler.saveImage,
            // which does the writing.
            byte[] arr = item.decompress();
            PackageHandler.saveImage(arr, settings, saveFile);
        }

        for(IndexEntry item : hhi.values()) {
            String partID = Basics.hiAndLoToString(item.getInstanceHi(), item.getInstanceLo());
            // HHI files are named only by the six characters at positions 2 to 7 of the instance
            // string.
            partID = partID.substring(2, 8);
            String saveName = "[HHI]"+partID;
            File saveFile = new File(trayImageFolder.getAbsolutePath()+File.separator+saveName+".png");

            byte[] arr = item.decompress();
            PackageHandler.saveImage(arr, settings, saveFile);
        }
    }

    public static String revert(String value) {
        // Reverses the order of the eight two-character groups of a 16-character hex string,
        // swapping byte order: 0011223344556677 becomes 7766554433221100. Strings of any other
        // length come back unchanged.
        if(value.length() != 16) return value;
        String b1 = value.substring(0, 2);
        String b2 = value.substring(2, 4);
        String b3 = value.substring(4, 6);
        String b4 = value.substring(6, 8);
        String b5 = value.substring(8, 10);
        String b6 = value.substring(10, 12);
        String b7 = value.substring(12, 14);
        String b8 = value.substring(14, 16);

        return b8+b7+b6+b5+b4+b3+b2+b1;
    }

    private static byte[] imageByteArray(byte[] imageArr) {
        if(imageArr == null) return null;
        // Everything after the first 32 bytes is decoded as the mask image, while the whole array
        // is decoded as the colour image.
        byte[] png = new byte[imageArr.length-32];
        for(int j = 32; j < imageArr.length; j++) {
            png[j-32] = imageArr[j];
        }

        // The alpha mask
        InputStream isAlpha = new ByteArrayInputStream(png);
        // The image itself
        InputStream isJPEG = new ByteArrayInputStream(imageArr);

        try {
            // read both pictures
            BufferedImage alpha = ImageIO.read(isAlpha);
            BufferedImage color = ImageIO.read(isJPEG);
            // Image which will be the result
            BufferedImage resultImage = new BufferedImage(color.getWidth(), color.getHeight(), BufferedImage.TYPE_INT_ARGB);

            // Start to cut the color image through the alpha one
            for (int x = 0; x < alpha.getWidth(); x++) {
                for (int y = 0; y < alpha.getHeight(); y++) {
                    // current pixel from the alpha (where the alpha is stored)
                    int clrA = alpha.getRGB(x, y);

                    // extrapolate the single sRGB 8bit color
                    int r_A = (clrA & 0x00ff0000) >> 16;
                    int g_A = (clrA & 0x0000ff00) >> 8;
                    int b_A = (clrA & 0x000000ff);

                    // current pixel from the jpg (main image)
                    int clrC = color.getRGB(x, y);

                    // extrapolate the single sRGB 8bit color
                    int r_C = (clrC & 0x00ff0000) >> 16;
                    int g_C = (clrC & 0x0000ff00) >> 8;
                    int b_C = (clrC & 0x000000ff);

                    // scale each color channel by the mask value
                    int r = (int)(r_C*(r_A/255.0));
                    int g = (int)(g_C*(g_A/255.0));
                    int b = (int) (b_C*(b_A/255.0));

                    // recompose all colors again and use the alpha channel from alpha image
                    resultImage.setRGB(x, y, new Color(r, g, b, r_A).getRGB());
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(resultImage, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            // Any decoding failure, including a null from ImageIO.read or a mask pixel outside the
            // colour image, gives null instead of a partial image.
            return null;
        }
    }

    private static void handleEntry(IndexEntry entry, File trayFolder, File binaryFolder, File base) {
        // Compressed entries of type 0x14 or 0x0D are written out raw and passed to the external
        // tool with their file and memory sizes. Uncompressed ones are written directly, type 0x14
        // as a PNG and 0x0D as a .binary file. Other types are ignored.
        if(entry.isCompressed()) {
            if(entry.getResourceType() == 0x00000014) {
                String n = "[0x14]"+base.getName()+".binary";
                File f = saveBinary(entry.getUncompressed(), binaryFolder, base, "[0x14-UN]");
                File des = new File(binaryFolder.getAbsolutePath()+File.separator+n);
                // Exit code 1 is taken as success here: the tool's output is then read and saved
                // as a PNG named after base, and both temporary files are deleted. Any other code
                // leaves the raw file in binaryFolder.
                if(useExternalTool(f, entry.getFilesize(), entry.getMemsize(), des) == 1) {
                    if(des.exists()) {
                        try {
                            byte[] fileContent = Files.readAllBytes(des.toPath());
                            saveImage(fileContent, trayFolder, base);
                            des.delete();
                            f.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if(entry.getResourceType() == 0x0000000D) {
                String n = "[0x06]"+base.getName()+".binary";
                File f = saveBinary(entry.getUncompressed(), binaryFolder, base, "[0x06-UN]");
                File des = new File(binaryFolder.getAbsolutePath()+File.separator+n);
                if(useExternalTool(f, entry.getFilesize(), entry.getMemsize(), des) == 1) {
                    // For type 0x0D the tool's output file is kept and only the raw input is
                    // removed.
                    if(des.exists())
                        f.delete();
                }
            }
        } else if(entry.getResourceType() == 0x00000014) {
            saveImage(entry.getUncompressed(), trayFolder, base);
        } else if(entry.getResourceType() == 0x0000000D) {
            saveBinary(entry.getUncompressed(), binaryFolder, base, "[0x0d]");
        }
    }

    private static void saveImage(byte[] arr, File trayFolder, File base) {
        // Writes to the base file's name plus .png in trayFolder, passing null for settings.
        String n = base.getName()+".png";
        File nf = new File(trayFolder.getAbsolutePath()+File.separator+n);
        PackageHandler.saveImage(arr, null, nf);
    }

    private static File saveBinary(byte[] arr, File binaryFolder, File base, String prefix) {
        String n = prefix+base.getName()+".binary";
        File nf = new File(binaryFolder.getAbsolutePath()+File.separator+n);
        // Try-with-resources closes the stream; a write failure is only printed, and the file is
        // still returned, possibly empty or absent.
        try (FileOutputStream outputStream = new FileOutputStream(nf)){
            outputStream.write(arr);
        } catch (Exception e) {e.printStackTrace();}
        return nf;
    }

    private static int useExternalTool(File file, long filesize, long memsize, File destination) {
        // The input path, both sizes and the destination are packed into one string, with the two
        // paths in quotes, and handed to the program as a single argument.
        String command = "\""+file.getAbsolutePath()+"\" "+filesize+" "+memsize+" \""+destination+"\"";
        try {
            ProcessBuilder processBuilder;
            // The program path is relative, so it resolves against the process's working
            // directory. The call blocks until the program exits and returns its exit code; -3 is
            // returned when starting or waiting throws.
            processBuilder = new ProcessBuilder("winTools\\smm.exe",command);
            Process p = processBuilder.start();
            return p.waitFor();
        } catch (Exception e) {e.printStackTrace();}
        return -3;
    }

    public static boolean hasTrayFolder(Settings settings) {
        // True only when a tray folder path is set and names an existing directory.
        if(settings.getTrayFolderPath() == null) return false;
        File file = new File(settings.getTrayFolderPath());
        if(!file.exists() || !file.isDirectory()) return false;

        return true;
    }


    public static boolean saveSaveImage(IndexEntry item, File destination) {
        try {
            // Types other than 0x14 and 0x0F are refused before any decompression.
            if (item.getResourceType() != 0x00000014 && item.getResourceType() != 0x0000000F)
                return false;

            byte[] arr = Compression.uncompress(item);

            // Output whose length differs from the entry's memory size is treated as a failed
            // decompression, and nothing is written.
            if (arr == null || arr.length != item.getMemsize()) return false;

            PackageHandler.saveImage(arr, null, destination);

            // Success is judged by the destination existing afterwards, so a file left from an
            // earlier run also counts.
            return destination.exists();
        } catch (Exception e) {
            System.out.println("   "+e.getCause());
            return false;
        }
    }

}
