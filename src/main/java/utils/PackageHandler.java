/*
 * Reads package files through PackReader and turns their index entries into model.Package data:
 * resource keys, CASP and COBJ summaries as JSON, a CLIP record and a preview image file.
 * readPackage runs these steps in a fixed order, because the image lookup reads the CASP and COBJ
 * instances and the CLIP pose flag that the earlier steps set. Preview images sit in the settings
 * image folder, named by a bracketed prefix such as [CC], [USER], [WEB], [CACHE], [COMMUNITY] or
 * [NONE] plus the enabled file name, and the prefix found decides the package's numeric image
 * source. The export methods fill the shared IOController.localThumbCache map from a thumbnail
 * cache package, and checkAndSaveCacheImage and checkPackageImage later look package instances up
 * in that map.
 */
package utils;

import DDS.DDSConverter;

import MELLAVO.CASPFile;
import MELLAVO.COBJFile;
import MELLAVO.IndexEntry;
import MELLAVO.Pack;
import MELLAVO.PackReader;
import MELLAVO.Type;

import controller.IOController;
import controller.NetworkController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import model.CASP.BodyType;
import model.CASP.CASPMapper;
import model.CASPResource;
import model.CLIPResource;
import model.COBJResource;
import model.Category;
import model.Settings;
import model.Structure;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.CCGroups.AbnormalCC;

/**
 * Holds only static helpers; the shared state it touches is IOController.localThumbCache,
 * AbnormalCC and the files in the settings image and local cache folders.
 */
public class PackageHandler {

    /**
     * Maps a disabled name to its enabled form so that both variants share one category key and
     * one image file name, e.g. "chair.packageOFF" becomes "chair.package".
     */
    public static String searchName(File file)
    {
        return file.getName().replaceAll(".packageOFF", ".package").replaceAll(".ts4scriptOFF", ".ts4script");
    }

    /**
     * Builds a full package model and picks its preview; returns null only when no stored image,
     * thumbnail, cache copy, web image or placeholder could be produced.
     */
    public static model.Package readPackage(File file, Structure structure)
    {
        Settings settings = structure.getSettings();
        String sName = searchName(file);
        model.Package p = new model.Package(file);

        // Categories are looked up by the enabled name, so a file switched off keeps its
        // categories.
        if(Category.map.containsKey(sName))
            p.setCategories(Category.map.get(sName));

        PackageUtils.addAutoTagCategories(p, structure);

        // Resources, CASP, COBJ and CLIP must be attached before the image search below:
        // checkAndSaveCacheImage reads the CASP and COBJ instances, and the pose-pack test reads
        // the CLIP.
        addResourcesToPackage(p);

        JSONObject casp = createCASPJson(file);
        if(casp != null && !casp.isEmpty())
            p.setCasp(new CASPResource(casp));

        JSONObject cobj = createCOBJJson(file);
        if(cobj != null && !cobj.isEmpty())
            p.setCobj(new COBJResource(cobj));

        p.setClip(createClip(file));

        // One candidate path per image source, all built from the same enabled name.
        File imagesFileCC = new File(settings.getImage().getAbsolutePath()+ File.separator + "[CC]"+searchName(file)+".png");
        File imagesFileUser = new File(settings.getImage().getAbsolutePath()+ File.separator + "[USER]"+searchName(file)+".png");
        File imagesFileWeb = new File(settings.getImage().getAbsolutePath()+ File.separator + "[WEB]"+searchName(file)+".png");
        File imagesFileEmpty = new File(settings.getImage().getAbsolutePath()+ File.separator + "[NONE]"+searchName(file)+".png");
        File imagesFileCache = new File(settings.getImage().getAbsolutePath()+ File.separator + "[CACHE]"+searchName(file)+".png");
        File imagesFileCommunity = new File(settings.getImage().getAbsolutePath()+ File.separator + "[COMMUNITY]"+searchName(file)+".png");

        boolean imageFromCC = imagesFileCC.exists();
        boolean imageFromUser = imagesFileUser.exists();
        boolean imageFromWeb = imagesFileWeb.exists();
        boolean imageFromEmpty = imagesFileEmpty.exists();
        boolean imageFromCache = imagesFileCache.exists();
        boolean imageFromCommunity = imagesFileCommunity.exists();

        // An image already on disk wins over extracting a new one. Priority is CC (source 1), USER
        // (3), COMMUNITY (5), CACHE (4), WEB (2), then NONE (0); e.g. when both a [WEB] and a
        // [CACHE] file exist, the cache file is chosen.
        if(imageFromCC || imageFromUser || imageFromWeb || imageFromEmpty || imageFromCache || imageFromCommunity)
        {
            if(imageFromCC)
            {
                p.setImagePath(imagesFileCC);
                p.setImageSource(1);
                return p;
            }

            if(imageFromUser)
            {
                p.setImagePath(imagesFileUser);
                p.setImageSource(3);
                return p;
            }

            if(imageFromCommunity)
            {
                p.setImagePath(imagesFileCommunity);
                p.setImageSource(5);
                return p;
            }

            if(imageFromCache)
            {
                p.setImagePath(imagesFileCache);
                p.setImageSource(4);

                // Once a cache image is chosen, the web and placeholder files are deleted so later
                // runs no longer find them.
                if(imageFromWeb)
                    imagesFileWeb.delete();

                if(imageFromEmpty)
                    imagesFileEmpty.delete();

                return p;
            }

            if(imageFromWeb)
            {
                p.setImagePath(imagesFileWeb);
                p.setImageSource(2);
                return p;
            }

            p.setImagePath(imagesFileEmpty);
            p.setImageSource(0);
            return p;
        }

        // No stored image: extract the largest thumbnail. IMG resources are considered only for
        // pose packs.
        File bigThum = saveBiggestThumInPack(file, settings, (p.hasCLIP() && p.getClip().isS4SPosePack()));

        if(bigThum != null && bigThum.exists())
        {
            p.setImageSource(1);
            p.setImagePath(bigThum);

            // For a pose pack the extracted thumbnail is provisional: a cache hit replaces it and
            // changes the source to 4.
            if(p.hasCLIP() && p.getClip().isS4SPosePack())
                checkAndSaveCacheImage(p, imagesFileCache);
            return p;
        }

        // Next try copying a cached thumbnail keyed by one of this package's CASP or COBJ
        // instances; on success the package fields are already set.
        if(checkAndSaveCacheImage(p, imagesFileCache))
        {
            return p;
        }

        // The web lookup runs only when the global auto-search switch is on.
        if(GlobalValues.useAutoWebSearch)
        {
            File webImage = saveImagesFromWeb(file, settings);

            if(webImage != null && webImage.exists())
            {
                p.setImageSource(2);
                p.setImagePath(webImage);
                return p;
            }
        }

        // Last resort is a 1x1 placeholder with source 0.
        File placeHolder = createPlaceHolder(file,settings);
        if(placeHolder != null && placeHolder.exists())
        {
            p.setImageSource(0);
            p.setImagePath(placeHolder);
            return p;
        }

        // Reached only when even the placeholder file could not be written.
        return null;
    }

    /**
     * Fills the same resource, CASP, COBJ and CLIP data as readPackage, but skips categories and
     * all image work; settings is not read.
     */
    public static model.Package onlyValues(File file, Settings settings)
    {
        model.Package p = new model.Package(file);

        addResourcesToPackage(p);

        JSONObject casp = createCASPJson(file);
        if(casp != null && !casp.isEmpty())
            p.setCasp(new CASPResource(casp));

        JSONObject cobj = createCOBJJson(file);
        if(cobj != null && !cobj.isEmpty())
            p.setCobj(new COBJResource(cobj));

        p.setClip(createClip(file));
        return p;
    }

    /**
     * Finds an image file for an already built package and returns it, or null; it doesn't check
     * existing [CC], [USER] or similar files and never creates a placeholder. A cache hit still
     * sets p's image path and source through checkAndSaveCacheImage.
     */
    public static File onlyImage(File file, Settings settings, model.Package p)
    {
        File imagesFileCache = new File(settings.getImage().getAbsolutePath()+ File.separator + "[CACHE]"+searchName(file)+".png");

        File bigThum = saveBiggestThumInPack(file, settings, (p.hasCLIP() && p.getClip().isS4SPosePack()));

        if(bigThum != null && bigThum.exists())
        {
            // For pose packs a cache image is preferred over the extracted thumbnail; without one,
            // the thumbnail is returned.
            if(p.hasCLIP() && p.getClip().isS4SPosePack())
            {
                if(checkAndSaveCacheImage(p, imagesFileCache))
                    return imagesFileCache;
            }

            return bigThum;
        }

        if(checkAndSaveCacheImage(p, imagesFileCache))
             return imagesFileCache;

        if(GlobalValues.useAutoWebSearch)
        {
            File webImage = saveImagesFromWeb(file, settings);
            if(webImage != null && webImage.exists())
                return webImage;
        }

        return null;
    }

    /**
     * Writes each distinct THUM resource of a cache package as a composed PNG into the local cache
     * folder and registers it in localThumbCache under its lowercase instance string. Returns the
     * number of newly written files, 0 for a missing path, a directory or an empty index, and -1
     * when the package or its index is null.
     */
    public static int exportAllThumsToCache(File cache, Settings settings)
    {
        // The map is cleared first, even when the method returns early, so entries from an earlier
        // export never survive.
        IOController.localThumbCache.clear();

        if (!cache.exists())
            return 0;

        if (!cache.isFile())
            return 0;

        int saved = 0;
        List<byte[]> thums = new ArrayList<>();
        List<String> inst = new ArrayList<>();
        Pack p = PackReader.readPackageFile(cache);
        List<Integer> hashes = new ArrayList<>();

        if(p == null)
            return -1;

        IndexEntry[] entries = p.getIndexEntries();

        if(entries == null)
            return -1;

        if(entries.length == 0)
            return 0;

        // Duplicates are dropped by Arrays.hashCode of the decompressed bytes, so equal thumbnails
        // stored under several instances are kept once, under the first instance seen.
        for(IndexEntry entry : entries)
        {
            if(entry.getType() == Type.THUM)
            {
                byte[] arr = entry.decompress();

                int hash = Arrays.hashCode(arr);

                if(!hashes.contains(hash))
                {
                    thums.add(arr);
                    hashes.add(hash);
                    inst.add(Basics.hiAndLoToString(entry.getInstanceHi(), entry.getInstanceLo()));
                }
            }
        }

        if(thums.size() != inst.size())
            return -1;

        for(int i = 0; i<thums.size(); i++)
        {
            String name = inst.get(i).toLowerCase();
            byte[] imageInBytes = thums.get(i);

            if(imageInBytes == null)
                break;

            // The mask is decoded from the same bytes with the first 32 skipped; the full array is
            // decoded separately as the color image.
            byte[] png = new byte[imageInBytes.length - 32];
            for(int j = 32; j<imageInBytes.length;j++)
            {
                png[j-32] = imageInBytes[j];
            }

            File outputFile = new File(settings.getLocalCache().getAbsolutePath()+File.separator+name+".png");

            // A file already present is registered but not counted in saved.
            if(outputFile.exists())
            {
                IOController.localThumbCache.put(name, outputFile);
                continue;
            }

            InputStream isAlpha = new ByteArrayInputStream(png);
            InputStream isJPEG = new ByteArrayInputStream(imageInBytes);

            try
            {
                // With a base.png in the image folder, masked pixels are painted onto that base;
                // otherwise the thumbnail is masked in place.
                File baseFile = new File(settings.getImage()+File.separator+"base.png");
                boolean hasBase = baseFile.exists();

                BufferedImage alpha = ImageIO.read(isAlpha);
                BufferedImage color = ImageIO.read(isJPEG);

                // only thumbnails of the expected size are composed
                if(color.getWidth()==104 && color.getHeight()==148)
                {
                    BufferedImage bg = null;

                    if(hasBase)
                        bg = ImageIO.read(baseFile);


                    // The mask's red channel scales all three color channels: with r_C = 200 and
                    // r_A = 128, r = (int)(200 * 128 / 255) = 100.
                    for(int x = 0;x<alpha.getWidth();x++)
                    {
                        for(int y = 0;y<alpha.getHeight();y++)
                        {
                            int clrA = alpha.getRGB(x,y);
                            int r_A = (clrA & 0x00ff0000) >> 16;
                            int g_A = (clrA & 0x0000ff00) >> 8;
                            int b_A = clrA & 0x000000ff;

                            int clrC = color.getRGB(x,y);
                            int  r_C = (clrC & 0x00ff0000) >> 16;
                            int  g_C = (clrC & 0x0000ff00) >> 8;
                            int  b_C = clrC & 0x000000ff;

                            int r = (int) (r_C * (r_A / 255d));
                            int g = (int) (g_C * (g_A / 255d));
                            int b = (int) (b_C * (b_A / 255d));

                            // With a base, only pixels whose mask red is above 200 are copied, so
                            // the base shows through elsewhere; without one, every pixel is
                            // darkened by the mask.
                            if(r_A > 200 && hasBase)
                                bg.setRGB(x,y,new Color(r, g, b).getRGB());
                            else if(!hasBase)
                                color.setRGB(x,y,new Color(r, g, b).getRGB());
                        }
                    }

                    if(hasBase)
                        ImageIO.write(bg, "png", outputFile);
                    else
                        ImageIO.write(color, "png", outputFile);
                }
            }
            catch (Exception ignored) { }

            // Decode and write failures are swallowed, so success is judged only by the file
            // existing; a thumbnail of another size produces no file.
            if(outputFile.exists())
            {
                saved++;
                IOController.localThumbCache.put(name, outputFile);
            }
        }

        return saved;
    }

    /**
     * Export variant that groups THUM entries by resource type and instance before composing them.
     * Return codes match exportAllThumsToCache, but the count covers only files newly written from
     * the first two maps; mood images are written on a background thread and never counted.
     */
    public static int exportAllThumsFromCache(File cache, Settings settings)
    {
        IOController.localThumbCache.clear();

        if (!cache.exists())
            return 0;

        if (!cache.isFile())
            return 0;

        int saved = 0;
        HashMap<String, byte[]> map_CASP = new HashMap<>();
        HashMap<String, byte[]> map_COBJ = new HashMap<>();
        HashMap<String, byte[]> map_MOOD = new HashMap<>();
        HashMap<String, Long> map_COBJ_Size = new HashMap<>();

        Pack p = PackReader.readPackageFile(cache);

        if(p == null)
            return -1;

        IndexEntry[] entries = p.getIndexEntries();

        if(entries == null)
            return -1;

        if(entries.length == 0)
            return 0;

        // Resource-group values that admit an entry of the third type into the mood map; the
        // entry's group is cast to int before the lookup.
        Set<Integer> moodSet = new HashSet<>();
        moodSet.add(0xC2);
        moodSet.add(0xD2);
        moodSet.add(0xF2);
        moodSet.add(0x102);
        moodSet.add(0x132);
        moodSet.add(0x152);
        moodSet.add(0x162);
        moodSet.add(0x172);

        for(IndexEntry entry : entries)
        {
            if(entry.getType() == Type.THUM)
            {
                // For this resource type the first entry per instance is kept and later ones are
                // ignored.
                if(entry.getResourceType()==0x3C1AF1F2L)
                {
                    String inst = Basics.hiAndLoToString(entry.getInstanceHi(), entry.getInstanceLo());

                    if(!map_CASP.containsKey(inst))
                    {
                        byte[] arr = entry.decompress();
                        map_CASP.put(inst, arr);
                    }
                }
                else if(entry.getResourceType()==0x3C2A8647L)
                {
                    // For this type the largest entry per instance is kept: a later entry replaces
                    // the stored bytes only when its file size is strictly bigger, e.g. sizes 900
                    // then 1200 keep the 1200-byte one.
                    String inst = Basics.hiAndLoToString(entry.getInstanceHi(), entry.getInstanceLo());
                    long size = entry.getFilesize();

                    if(!map_COBJ.containsKey(inst))
                    {
                        byte[] arr = entry.decompress();
                        map_COBJ.put(inst, arr);
                        map_COBJ_Size.put(inst, size);
                    }
                    else
                    {
                        if(map_COBJ_Size.containsKey(inst))
                        {
                            if(map_COBJ_Size.get(inst) < size)
                            {
                                byte[] arr = entry.decompress();
                                map_COBJ.put(inst, arr);
                                map_COBJ_Size.put(inst, size);
                            }
                        }
                    }
                }
                else if(entry.getResourceType()==0x16CCF748L && GlobalValues.starterImage)
                {
                    // The third type is read only when GlobalValues.starterImage is on and the
                    // group is in moodSet.
                    if(moodSet.contains((int)entry.getResourceGroup()))
                    {
                        // The size test runs before insertion, so the map can hold up to
                        // starterImageMaxCount*2 + 1 entries, e.g. 11 with a maximum of 5. Entries
                        // under 8192 bytes and repeated instances are skipped.
                        if(map_MOOD.size() <= GlobalValues.starterImageMaxCount*2)
                        {
                            String inst = Basics.hiAndLoToString(entry.getInstanceHi(), entry.getInstanceLo());
                            long size = entry.getFilesize();

                            if(!map_MOOD.containsKey(inst) && size >= 8192)
                            {
                                byte[] arr = entry.decompress();
                                map_MOOD.put(inst, arr);
                            }
                        }
                    }
                }
            }
        }

        // saved is passed through both calls, so the result is the sum of new files from both
        // maps.
        saved = saveThumsMapToImages(map_CASP, saved, settings);
        saved = saveThumsMapToImages(map_COBJ, saved, settings);

        if(map_MOOD.size() != 0)
        {
            // The mood map is handed to IOController.saveMoodImages on a new thread, so this
            // method returns before those images exist.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    IOController.saveMoodImages(map_MOOD, settings);
                }
            }).start();
        }
        return saved;
    }

    /**
     * Composes each map value into an ARGB PNG named by its key in the local cache folder and adds
     * it to localThumbCache; returns the incoming saved plus the files newly written. Existing
     * files are registered but not counted.
     */
    private static int saveThumsMapToImages(HashMap<String, byte[]> map, int saved, Settings settings)
    {
        for(Map.Entry<String, byte[]> item : map.entrySet())
        {
            String name = item.getKey();
            byte[] imageInBytes = item.getValue();

            if(imageInBytes == null)
                break;

            byte[] png = new byte[imageInBytes.length - 32];
            for(int j = 32; j<imageInBytes.length;j++)
            {
                png[j-32] = imageInBytes[j];
            }

            File outputFile = new File(settings.getLocalCache().getAbsolutePath()+File.separator+name+".png");

            if(outputFile.exists())
            {
                IOController.localThumbCache.put(name, outputFile);
                continue;
            }

            InputStream isAlpha = new ByteArrayInputStream(png);
            InputStream isJPEG = new ByteArrayInputStream(imageInBytes);

            try
            {
                BufferedImage alpha = ImageIO.read(isAlpha);
                BufferedImage color = ImageIO.read(isJPEG);

                // Unlike exportAllThumsToCache, any size is accepted and there is no base image;
                // the output is a fresh ARGB image of the color image's size.
                BufferedImage bufferedImage = new BufferedImage(color.getWidth(), color.getHeight(), BufferedImage.TYPE_INT_ARGB);

                for(int x = 0;x<alpha.getWidth();x++)
                {
                    for(int y = 0;y<alpha.getHeight();y++)
                    {
                        int clrA = alpha.getRGB(x,y);
                        int r_A = (clrA & 0x00ff0000) >> 16;
                        int g_A = (clrA & 0x0000ff00) >> 8;
                        int b_A = clrA & 0x000000ff;

                        int clrC = color.getRGB(x,y);
                        int  r_C = (clrC & 0x00ff0000) >> 16;
                        int  g_C = (clrC & 0x0000ff00) >> 8;
                        int  b_C = clrC & 0x000000ff;

                        int r = (int) (r_C * (r_A / 255d));
                        int g = (int) (g_C * (g_A / 255d));
                        int b = (int) (b_C * (b_A / 255d));

                        // The mask's red channel also becomes the alpha: mask red 0 gives a fully
                        // transparent black pixel, mask red 255 keeps the color fully opaque.
                        bufferedImage.setRGB(x,y,new Color(r, g, b, r_A).getRGB());
                    }
                }
                ImageIO.write(bufferedImage, "png", outputFile);
            }
            catch (Exception ignored) { }

            // As above, a file is counted only if it exists after the attempt; decode and write
            // failures leave none.
            if(outputFile.exists()) { saved++; IOController.localThumbCache.put(name, outputFile); }
        }
        return saved;
    }

    /**
     * Same mask composition as saveThumsMapToImages for one resource, written to the given
     * destination. Null input writes nothing, failures are swallowed, and settings is not read.
     */
    public static void saveImage(byte[] imageArr, Settings settings, File destination)
    {
        if(imageArr == null)
            return;

        byte[] png = new byte[imageArr.length - 32];

        for(int j = 32; j<imageArr.length;j++)
        {
            png[j-32] = imageArr[j];
        }

        InputStream isAlpha = new ByteArrayInputStream(png);
        InputStream isJPEG = new ByteArrayInputStream(imageArr);

        try
        {
            BufferedImage alpha = ImageIO.read(isAlpha);
            BufferedImage color = ImageIO.read(isJPEG);

            BufferedImage bufferedImage = new BufferedImage(color.getWidth(), color.getHeight(), BufferedImage.TYPE_INT_ARGB);

            for(int x = 0;x<alpha.getWidth();x++)
            {
                for(int y = 0;y<alpha.getHeight();y++)
                {
                    int clrA = alpha.getRGB(x,y);
                    int r_A = (clrA & 0x00ff0000) >> 16;
                    int g_A = (clrA & 0x0000ff00) >> 8;
                    int b_A = clrA & 0x000000ff;

                    int clrC = color.getRGB(x,y);
                    int  r_C = (clrC & 0x00ff0000) >> 16;
                    int  g_C = (clrC & 0x0000ff00) >> 8;
                    int  b_C = clrC & 0x000000ff;

                    int r = (int) (r_C * (r_A / 255d));
                    int g = (int) (g_C * (g_A / 255d));
                    int b = (int) (b_C * (b_A / 255d));

                    bufferedImage.setRGB(x,y,new Color(r, g, b, r_A).getRGB());
                }
            }
            ImageIO.write(bufferedImage, "png", destination);
        }
        catch (Exception ignored) { }
    }

    /**
     * Returns the decompressed bytes of each distinct THUM resource, deduplicated by content hash.
     * An unreadable package gives an empty list with no report; a null index is reported to
     * AbnormalCC as code 2 and an empty one as code 1.
     */
    public static List<byte[]> getAllThums(File file)
    {
        List<byte[]> thums = new ArrayList<>();
        Pack p = PackReader.readPackageFile(file);
        List<Integer> hashes = new ArrayList<>();

        if(p == null)
            return thums;

        IndexEntry[] entries = p.getIndexEntries();

        if(entries == null)
        {
            AbnormalCC.addToMap(file, 2);
            return thums;
        }

        if(entries.length == 0)
        {
            AbnormalCC.addToMap(file,1);
            return thums;
        }

        for(IndexEntry entry : entries)
        {
            if(entry.getType() == Type.THUM)
            {
                byte[] arr = entry.decompress();

                int hash = Arrays.hashCode(arr);
                if(!hashes.contains(hash))
                {
                    thums.add(arr);
                    hashes.add(hash);
                }
            }
        }
        return thums;
    }

   /**
    * Like getAllThums, but for IMG resources that DDSConverter recognises as DDS, each converted
    * to DXT, decoded and re-encoded as PNG bytes.
    */
   public static List<byte[]> getAllIMGs(File file)
   {
       List<byte[]> thums = new ArrayList<>();
       Pack p = PackReader.readPackageFile(file);
       List<Integer> hashes = new ArrayList<>();

       if(p == null)
           return thums;

       IndexEntry[] entries = p.getIndexEntries();

       if(entries == null)
       {
           AbnormalCC.addToMap(file, 2);
           return thums;
       }

       if(entries.length == 0)
       {
           AbnormalCC.addToMap(file,1);
           return thums;
       }

       for(IndexEntry entry : entries)
       {
           if(entry.getType() == Type.IMG)
           {
               byte[] arr = entry.decompress();

               int hash = Arrays.hashCode(arr);
               // Non-DDS entries are never hashed, so each later copy of one is examined again and
               // skipped again.
               if(!hashes.contains(hash) && DDSConverter.isDDS(arr))
               {
                   byte[] dxt = DDSConverter.convertToDXT(arr);
                   try {
                       BufferedImage image = DDSConverter.getBufferedImage(dxt);
                       ByteArrayOutputStream baos = new ByteArrayOutputStream();
                       ImageIO.write(image, "png", baos);
                       byte[] bytes = baos.toByteArray();
                       thums.add(bytes);
                   }
                   catch (Exception ignored) { }

                   // The hash is recorded even when the conversion threw, so an identical later
                   // copy is not retried.
                   hashes.add(hash);
               }
           }
       }
       return thums;
   }

    /**
     * Two-argument form of the extraction below without the pose-pack gate: IMG resources are
     * tried whenever no thumbnail file was produced and the package has a CLIP entry.
     */
    private static File saveBiggestThumInPack(File file, Settings settings)
    {
        Pack p = PackReader.readPackageFile(file);

        if(p == null)
            return null;

        List<IndexEntry> thums = new ArrayList<>();
        List<IndexEntry> images = new ArrayList<>();

        boolean hasCLip = false;

        IndexEntry[] entries = p.getIndexEntries();

        if(entries == null)
        {
            AbnormalCC.addToMap(file, 2);
            return null;
        }

        if(entries.length == 0)
        {
            AbnormalCC.addToMap(file,1);
            return null;
        }

        for(IndexEntry entry : entries)
        {
            if(entry.getType() == Type.THUM)
                thums.add(entry);

            if(entry.getType() == Type.IMG)
                images.add(entry);

            if(entry.getType() == Type.CLIP)
                hasCLip = true;
        }

        if(thums.size() == 0 && images.size() == 0)
            return null;

        IndexEntry biggest = null;
        long size = -1;

        for(IndexEntry item : thums)
        {
            if(size < item.getMemsize())
            {
                biggest = item;
                size = item.getMemsize();
            }
        }

        if(biggest != null)
        {
            byte[] imageInBytes = biggest.decompress();

            if(imageInBytes == null)
                return null;

            File outputFile = new File(settings.getImage().getAbsolutePath()+ File.separator + "[CC]"+searchName(file)+".png");
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                outputStream.write(imageInBytes);
            } catch (IOException ioException) {
                System.out.println(ioException.getMessage()+" "+ioException.getCause());
            }

            if(outputFile.exists())
                return outputFile;
        }

        size = -1;

        for(IndexEntry item : images)
        {
            if(size < item.getFilesize())
            {
                biggest = item;
                size = item.getFilesize();
            }
        }

        if(biggest != null && hasCLip)
        {
            byte[] imageInBytes = biggest.decompress();

            if(imageInBytes == null)
                return null;

            File outputFile = new File(settings.getImage().getAbsolutePath()+ File.separator + "[CC]"+searchName(file)+".png");

            if(DDSConverter.isDDS(imageInBytes))
            {
                BufferedImage image = DDSConverter.getBufferedImage(imageInBytes);

                try { ImageIO.write(image, "png", outputFile); }
                catch (IOException ex) { System.out.println("Failed to load: "+file.getName()); }

                if(outputFile.exists())
                    return outputFile;
            }
        }

        return null;
    }

    /**
     * Writes the package's largest thumbnail to the [CC] image path and returns that file, or
     * null; a null or empty index is reported to AbnormalCC as code 2 or 1.
     */
    private static File saveBiggestThumInPack(File file, Settings settings, boolean isSims4PosePack)
    {
        Pack p = PackReader.readPackageFile(file);

        if(p == null)
            return null;

        List<IndexEntry> thums = new ArrayList<>();
        List<IndexEntry> images = new ArrayList<>();

        boolean hasCLip = false;

        IndexEntry[] entries = p.getIndexEntries();

        if(entries == null)
        {
            AbnormalCC.addToMap(file, 2);
            return null;
        }

        if(entries.length == 0)
        {
            AbnormalCC.addToMap(file,1);
            return null;
        }

        // One pass collects THUM and IMG entries and notes whether any CLIP entry exists.
        for(IndexEntry entry : entries)
        {
            if(entry.getType() == Type.THUM)
                thums.add(entry);

            if(entry.getType() == Type.IMG)
                images.add(entry);

            if(entry.getType() == Type.CLIP)
                hasCLip = true;
        }

        if(thums.size() == 0 && images.size() == 0)
            return null;

        IndexEntry biggest = null;
        long size = -1;

        // Thumbnails are ranked by memory size with a strict comparison, so among equal sizes the
        // first entry wins.
        for(IndexEntry item : thums)
        {
            if(size < item.getMemsize())
            {
                biggest = item;
                size = item.getMemsize();
            }
        }

        if(biggest != null)
        {
            // The thumbnail bytes are written unchanged, not re-encoded, even though the file ends
            // in .png.
            byte[] imageInBytes = biggest.decompress();

            if(imageInBytes == null)
                return null;

            File outputFile = new File(settings.getImage().getAbsolutePath()+ File.separator + "[CC]"+searchName(file)+".png");
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                outputStream.write(imageInBytes);
            } catch (IOException ioException) {
                System.out.println(ioException.getMessage()+" "+ioException.getCause());
            }

            if(outputFile.exists())
                return outputFile;
        }

        // The IMG fallback runs only for pose packs.
        if(!isSims4PosePack)
            return null;

        size = -1;

        // IMG entries are ranked by file size, not by memory size as thumbnails are.
        for(IndexEntry item : images)
        {
            if(size < item.getFilesize())
            {
                biggest = item;
                size = item.getFilesize();
            }
        }

        // A CLIP entry is also required, and a non-DDS image is skipped, giving null.
        if(biggest != null && hasCLip)
        {
            byte[] imageInBytes = biggest.decompress();

            if(imageInBytes == null)
                return null;

            File outputFile = new File(settings.getImage().getAbsolutePath()+ File.separator + "[CC]"+searchName(file)+".png");

            if(DDSConverter.isDDS(imageInBytes))
            {
                BufferedImage image = DDSConverter.getBufferedImage(imageInBytes);

                try { ImageIO.write(image, "png", outputFile); }
                catch (IOException ex) { System.out.println("Failed to load: "+file.getName()); }

                if(outputFile.exists())
                    return outputFile;
            }
        }

        return null;
    }

    /**
     * Builds a search query from the enabled name with Basics.smartSearchInput, lets
     * NetworkController download a result to the [WEB] path, then passes it through
     * convertToJpegIfNeeded. Returns null when the download reports failure or no file appears.
     */
    private static File saveImagesFromWeb(File file, Settings settings)
    {
        String sName = Basics.smartSearchInput(searchName(file));
        File imageFile = new File(settings.getImage().getAbsolutePath()+ File.separator + "[WEB]"+searchName(file)+".png" );
        boolean down = NetworkController.downloadGoogleImage(sName, imageFile);

        if(down && imageFile.exists())
        {
            return convertToJpegIfNeeded(imageFile);
        }
        else
            return null;
    }

    /**
     * Writes a 1x1 black PNG to the [NONE] path and returns it, or null when writing fails.
     */
    public static File createPlaceHolder(File file, Settings settings)
    {
        BufferedImage bi;
        try
        {
            bi = get1By1();
            File outputfile = new File(settings.getImage().getAbsolutePath()+ File.separator + "[NONE]"+searchName(file)+".png");
            ImageIO.write(bi, "png", outputfile);

            if(!outputfile.exists())
                return null;
            else
                return outputfile;
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Summarises every COBJ resource as JSON with distinct prices, distinct catalog tags, a
     * "multi" flag and each COBJ instance string. Returns null for an unreadable package, a bad
     * index (codes 2 and 1) or no COBJ entries; any exception is reported as code 6.
     */
    public static JSONObject createCOBJJson(File file)
    {
        try
        {
            Pack p = PackReader.readPackageFile(file);

            if(p == null)
                return null;

            List<IndexEntry> cobjs = new ArrayList<>();
            List<String> instancesCOBJ = new ArrayList<>();

            boolean isMerged = false;
            boolean notFirst = false;
            IndexEntry[] entries = p.getIndexEntries();

            if(entries == null)
            {
                AbnormalCC.addToMap(file, 2);
                return null;
            }

            if(entries.length == 0)
            {
                AbnormalCC.addToMap(file,1);
                return null;
            }

            for(IndexEntry entry : entries)
            {
                if(entry.getType() == Type.COBJ)
                {
                    cobjs.add(entry);
                    // Instances are recorded before parsing, so entries that later fail to parse
                    // still appear under "instances".
                    instancesCOBJ.add(Basics.hiAndLoToString(entry.getInstanceHi(),entry.getInstanceLo()));
                }
            }

            if(cobjs.size() == 0)
                return null;

            List<Integer> prices = new ArrayList<>();
            List<Long> tags =  new ArrayList<>();

            for(IndexEntry item : cobjs)
            {
                COBJFile cobjFile = new COBJFile(item.decompress());

                if(!cobjFile.isError())
                {
                    // Prices are kept once each, in first-seen order.
                    if(!prices.contains((int) cobjFile.getPrice()))
                        prices.add((int) cobjFile.getPrice());

                    for(long tagValue : cobjFile.getCatalogTagList())
                    {
                        if(!tags.contains(tagValue))
                        {
                            tags.add(tagValue);

                            // "multi" turns true when a COBJ after the first parsed one brings a
                            // new tag whose translated name lacks "color". E.g. a second object
                            // adding only a color tag keeps it false; adding any other new tag
                            // sets it true. Tags of the first parsed object never set it.
                            if(notFirst)
                            {
                                String s = Translate.getCatalogTag(tagValue);

                                if(!s.toLowerCase().contains("color"))
                                    isMerged = true;
                            }
                        }
                    }

                    // notFirst flips only after a successful parse, so a failed first entry
                    // doesn't count as the first object.
                    notFirst = true;
                }
                else
                    System.out.println("[ERROR IN FILE] "+file.getAbsolutePath());
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("price", prices);
            jsonObject.put("catalogTagList",tags);
            jsonObject.put("multi", isMerged);
            jsonObject.put("instances", instancesCOBJ);

            if(jsonObject.isEmpty())
                return null;

            return jsonObject;
        }
        catch(Exception e)
        {
            AbnormalCC.addToMap(file, 6);
            return null;
        }
    }

    /**
     * Collects CASP entries, merges them through combineCASPs, then adds "instances" and
     * "hasGeom". Returns null for an unreadable package, a bad index (codes 2 and 1), no CASP
     * entries or a null or empty merge; exceptions are reported as code 5.
     */
    public static JSONObject createCASPJson(File file)
    {
        try
        {
            Pack p = PackReader.readPackageFile(file);

            if(p == null)
                return null;

            List<IndexEntry> thums = new ArrayList<>();

            List<String> instancesCASP = new ArrayList<>();
            List<String> instancesGEOM = new ArrayList<>();

            IndexEntry[] entries = p.getIndexEntries();

            if(entries == null)
            {
                AbnormalCC.addToMap(file, 2);
                return null;
            }

            if(entries.length == 0)
            {
                AbnormalCC.addToMap(file,1);
                return null;
            }

            boolean hasGeom = false;

            for(IndexEntry entry : entries)
            {
                if(entry.getType() == Type.CASP)
                {
                    thums.add(entry);
                    instancesCASP.add(Basics.hiAndLoToString(entry.getInstanceHi(), entry.getInstanceLo()));
                }
                else if(entry.getType() == Type.GEOM)
                {
                    hasGeom = true;
                }
            }

            if(thums.size() == 0)
                return null;

            // "instances" is added after merging, so it lists every CASP entry, including ones
            // combineCASPs dropped as having a repeated property id.
            JSONObject jsonObject = combineCASPs(thums);

            if(jsonObject != null)
                jsonObject.put("instances", instancesCASP);

            if(jsonObject == null || jsonObject.isEmpty())
                return null;

            // hasGeom tells whether any GEOM entry exists in the same package.
            jsonObject.put("hasGeom", hasGeom);

            return jsonObject;
        }
        catch (Exception e)
        {
            AbnormalCC.addToMap(file, 5);
            return null;
        }
    }

    /**
     * Returns null when the package has no CLIP entry. Otherwise it returns a CLIPResource built
     * from the XML entry when one exists, or an empty one. Index problems are reported as codes 2
     * and 1 and exceptions as code 5.
     */
    public static CLIPResource createClip(File file)
    {
        try
        {
            Pack p = PackReader.readPackageFile(file);

            if(p == null)
                return null;

            List<String> instancesCASP = new ArrayList<>();

            IndexEntry[] entries = p.getIndexEntries();

            if(entries == null)
            {
                AbnormalCC.addToMap(file, 2);
                return null;
            }

            if(entries.length == 0)
            {
                AbnormalCC.addToMap(file,1);
                return null;
            }

            boolean hasClip = false;
            boolean hasXML = false;
            byte[] xmlFile = null;

            for(IndexEntry entry : entries)
            {
                if(entry.getType() == Type.CLIP)
                {
                    hasClip = true;
                }
                else if(entry.getType() == Type.XML)
                {
                    hasXML = true;
                    // Each XML entry overwrites xmlFile, so with several only the last in index
                    // order is used.
                    xmlFile = entry.decompress();
                }
            }

            if(!hasClip)
                return null;

            if(!hasXML)
                return new CLIPResource();
            else
                return new CLIPResource(xmlFile);
        }
        catch (Exception e)
        {
            AbnormalCC.addToMap(file, 5);
            return null;
        }
    }

    /**
     * Maps each IMG instance to PNG bytes decoded from its DDS data. Nothing is reported for
     * unreadable packages, and failed conversions are skipped.
     */
    public static HashMap<String, byte[]> getIMGByteMap(File file)
    {
        HashMap<String, byte[]> map = new HashMap<>();
        Pack p = PackReader.readPackageFile(file);

        if(p == null)
            return map;

        IndexEntry[] entries = p.getIndexEntries();

        if(entries == null)
        {
            return map;
        }

        if(entries.length == 0)
        {
            return map;
        }

        for(IndexEntry entry : entries)
        {
            if(entry.getType() == Type.IMG)
            {
                byte[] arr = entry.decompress();

                if(DDSConverter.isDDS(arr))
                {
                    byte[] dxt = DDSConverter.convertToDXT(arr);
                    try {
                        BufferedImage image = DDSConverter.getBufferedImage(dxt);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", baos);
                        byte[] bytes = baos.toByteArray();
                        String hiHex = Basics.simpleHex(entry.getInstanceHi(), 8);
                        String loHex = Basics.simpleHex(entry.getInstanceLo(), 8);
                        // The key is the hi part followed by the lo part, each formatted to width
                        // 8 by Basics.simpleHex and lowercased; a later entry with the same
                        // instance overwrites an earlier one.
                        String key = hiHex + loHex;
                        key = key.toLowerCase(Locale.ROOT);
                        map.put(key, bytes);
                    }
                    catch (Exception ignored) { }
                }
            }
        }
        return map;
    }

    /**
     * Adds one lowercase "type-group-instance" key per index entry. The format matches
     * getResourcesList and addResourcesToHashSet, so keys from all three compare directly.
     */
    public static void addResourcesToPackage(model.Package p)
    {
        Pack pack = PackReader.readPackageFile(p.getFile());

        if(pack == null)
        {
            //a .package(OFF) without a DBPF header (a .ts4script is a zip)
            if(searchName(p.getFile()).endsWith(".package"))
                p.setImportProblem(true);
            // Only files whose enabled name ends in .package are flagged; other files, such as
            // .ts4script, are left unflagged.
            return;
        }

        IndexEntry[] entries = pack.getIndexEntries();

        if(entries == null || entries.length == 0)
            return;

        for(IndexEntry item : entries)
        {
            // Type and group are formatted by Basics.hex to width 8, and the instance by
            // hiAndLoToStringFill.
            String value = Basics.hex(item.getResourceType(), 8)+"-"+ Basics.hex(item.getResourceGroup(), 8)+"-"+Basics.hiAndLoToStringFill(item.getInstanceHi(), item.getInstanceLo());
            p.addResources(value.toLowerCase());
        }
    }

    /**
     * Same keys as addResourcesToPackage, returned as a list in index order with duplicates kept;
     * empty for an unreadable package or index.
     */
    public static List<String> getResourcesList(File file)
    {
        List<String> res = new ArrayList<>();
        Pack pack = PackReader.readPackageFile(file);

        if(pack == null)
            return res;

        IndexEntry[] entries = pack.getIndexEntries();

        if(entries == null || entries.length == 0)
            return res;

        for(IndexEntry item : entries)
        {
            String value = Basics.hex(item.getResourceType(), 8)+"-"+ Basics.hex(item.getResourceGroup(), 8)+"-"+Basics.hiAndLoToStringFill(item.getInstanceHi(), item.getInstanceLo());
            value = value.toLowerCase();
            res.add(value);
        }

        return res;
    }

    /**
     * Same keys added to a caller-supplied set, so keys from many files can be gathered and
     * duplicates collapse.
     */
    public static void addResourcesToHashSet(File file, Set<String> set)
    {
        Pack pack = PackReader.readPackageFile(file);

        if(pack == null)
            return;

        IndexEntry[] entries = pack.getIndexEntries();

        if(entries == null || entries.length == 0)
            return;

        for(IndexEntry item : entries)
        {
            String value = Basics.hex(item.getResourceType(), 8)+"-"+ Basics.hex(item.getResourceGroup(), 8)+"-"+Basics.hiAndLoToStringFill(item.getInstanceHi(), item.getInstanceLo());
            value = value.toLowerCase();
            set.add(value);
        }
    }

    /**
     * Upgrades a package whose image is only a placeholder (0) or a web image (2) to a cache copy
     * (4) when any CASP or COBJ instance is in localThumbCache; other sources are left alone.
     */
    public static void checkPackageImage(model.Package p, Settings settings)
    {
        int type = p.getImageSource();

        if(type == 0 || type == 2)
        {
            File imagesFileCache = new File(settings.getImage().getAbsolutePath()+ File.separator + "[CACHE]"+searchName(p.getFile())+".png");

            if(p.getCasp() != null || p.getCobj() != null)
            {
                List<String> ins = new ArrayList<>();

                if(p.getCasp() != null)
                    ins.addAll(p.getCasp().getInstances());

                if(p.getCobj() != null)
                    ins.addAll(p.getCobj().getInstances());

                // The loop doesn't stop at the first hit: each match is copied over the same
                // [CACHE] file, so the last matching instance, with COBJ ones after CASP ones,
                // becomes the image.
                for (String item : ins)
                {
                    File cI = IOController.localThumbCache.get(item);

                    if(cI!=null)
                    {
                        try {
                            Files.copy(cI.toPath(),imagesFileCache.toPath(), StandardCopyOption.REPLACE_EXISTING);

                            if(imagesFileCache.exists())
                            {
                                p.setImagePath(imagesFileCache);
                                p.setImageSource(4);
                            }
                        }
                        catch (IOException ignored) { }
                    }
                }
            }
        }
    }

    /**
     * Copies the first localThumbCache hit among the CASP instances, then the COBJ ones, to the
     * [CACHE] path and sets source 4. Returns true on the first successful copy, false when
     * nothing matched or every copy failed; order within each set follows the Set from
     * getInstances.
     */
    private static boolean checkAndSaveCacheImage(model.Package p, File imagesFileCache)
    {
        if(p.getCasp() != null)
        {
            Set<String> ins = p.getCasp().getInstances();

            for (String item : ins)
            {
                File cI = IOController.localThumbCache.get(item);

                if(cI!=null)
                {
                    try {
                        Files.copy(cI.toPath(),imagesFileCache.toPath(), StandardCopyOption.REPLACE_EXISTING);

                        if(!imagesFileCache.exists())
                            continue;

                        p.setImagePath(imagesFileCache);
                        p.setImageSource(4);
                        return true;
                    }
                    catch (IOException ignored) { }
                }
            }
        }

        if(p.getCobj() != null)
        {
            Set<String> ins = p.getCobj().getInstances();

            for (String item : ins)
            {
                File cI = IOController.localThumbCache.get(item);

                if(cI!=null)
                {
                    try {
                        Files.copy(cI.toPath(),imagesFileCache.toPath(), StandardCopyOption.REPLACE_EXISTING);

                        if(!imagesFileCache.exists())
                            continue;

                        p.setImagePath(imagesFileCache);
                        p.setImageSource(4);
                        return true;
                    }
                    catch (IOException ignored) { }
                }
            }
        }

        return false;
    }

    /**
     * 1x1 RGB image holding one black pixel, used for placeholders.
     */
    private static BufferedImage get1By1()
    {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0);
        return image;
    }

    /**
     * Parses each CASP entry, keeps one CASPFile per property id and gathers the TGI strings of
     * all entries. With one distinct file, returns its JSON plus "TGI_List", or null on a parse
     * error. With several, the first file's JSON is the base and each other file adds an entry
     * under "multi".
     */
    private static JSONObject combineCASPs(List<IndexEntry> indexEntries)
    {
        List<CASPFile> caspFiles = new ArrayList<>();
        List<String> tgiList = new ArrayList<>();
        List<Long> propIds = new ArrayList<>();

        for(IndexEntry item : indexEntries)
        {
            CASPFile ca = new CASPFile(item.decompress());
            Long prop = ca.getPropID();

            if(!propIds.contains(prop))
            {
                caspFiles.add(ca);
                propIds.add(prop);
            }

            String[] tgis = ca.getTGIList();

            if(tgis!=null)
            {
                for (String tgi : tgis)
                {
                    // Each lowercase TGI string is kept once, in first-seen order, including those
                    // from entries dropped as repeated property ids.
                    if(!tgiList.contains(tgi.toLowerCase(Locale.ROOT)))
                        tgiList.add(tgi.toLowerCase(Locale.ROOT));
                }
            }
        }

        if(caspFiles.size() == 0)
            return null;

        if(caspFiles.size() == 1)
        {
            if(caspFiles.get(0).isError())
                return null;

            JSONObject object = caspFiles.get(0).getJson();
            object.put("TGI_List", tgiList);
            return object;
        }

        JSONObject obj = caspFiles.get(0).getJson();
        obj.put("TGI_List", tgiList);

        JSONArray multi = new JSONArray();

        for(int i=1;i<caspFiles.size();i++)
        {
            JSONObject po = new JSONObject();

            CASPFile file = caspFiles.get(i);

            long ag = file.getAgeGender();
            long bt = file.getBodyType();

            CASPFile.Pair[] flags = file.getFlagList();
            JSONArray jsonArray = new JSONArray();

            if(flags != null)
            {
                for(CASPFile.Pair flag : flags)
                {
                    // Only flags whose tag CASPMapper knows are copied; others are dropped.
                    BodyType b = CASPMapper.getElement((int)flag.tag);

                    if(b!=null)
                    {
                        JSONObject in = new JSONObject();
                        in.put("tag", flag.tag);
                        in.put("value", flag.value);
                        jsonArray.put(in);
                    }
                }
            }
            else
            {
                // A file without a flag list marks the whole result with importError but is still
                // added to "multi" with an empty casFlags array.
                System.out.println("Import Error!");
                obj.put("importError", true);
            }

            po.put("agegender", ag);
            po.put("bodytype", bt);
            po.put("casFlags", jsonArray);

            multi.put(po);
        }

        obj.put("multi", multi);

        return obj;
    }

    /**
     * Reads the first 4 bytes through PackReader.readToLong and compares them with a fixed
     * signature value. A match returns the file unchanged, any other value sends it to
     * convertImageToJpeg, and a read error returns null.
     */
    private static File convertToJpegIfNeeded(File image)
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(image,"r");
            int fileType = PackReader.readToLong(raf, 4);
            PackReader.closeAll(raf);
            raf.close();

            if(fileType == -2555936)
                return image;
            else
                return convertImageToJpeg(image);
        }
        catch (Exception e) {
            PackReader.closeAll(raf);
            System.out.println(e.getMessage()+" "+e.getCause());

            try { raf.close(); }
            catch (Exception e1)
            { System.out.println(e1.getMessage()+" "+e1.getCause()); }

            return null;
        }
    }

    /**
     * Draws the image onto an opaque RGB canvas of the same size over white, so transparent areas
     * turn white. It writes the result back over the same file in PNG format and returns null when
     * reading or writing fails.
     */
    private static File convertImageToJpeg(File image)
    {
        try
        {
            BufferedImage originalImage = ImageIO.read(image);
            BufferedImage newBufferedImage = new BufferedImage(originalImage.getWidth(),
                    originalImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            newBufferedImage.createGraphics().drawImage(originalImage, 0, 0, Color.WHITE, null);
            ImageIO.write(newBufferedImage, "png", image);
            if(!image.exists())
                return null;
            else
                return image;
        }
        catch (IOException e) {
            System.out.println(e.getMessage()+" "+e.getCause());
            return null;
        }
    }
}
