/*
 * Holds the user's preferences and known folder locations, finds default game, mods, tray and
 * storage folders on disk, and creates working subfolders under the storage folder when they are
 * first asked for. Values move two ways: getSettingsAsProperties and getSettingsFromProperties
 * turn the fields into string properties and back, and updateGlobals copies most display and
 * behavior fields into static GlobalValues, where the rest of the program reads them. Among the
 * setters, only setKeepPacksOpen and setSize push to the globals; every other setter changes just
 * its field until updateGlobals runs. Every folder getter builds on storagePath, so it must be set
 * first, either by createStorage or by setStoragePath.
 */
package model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFileChooser;

import utils.Basics;
import utils.GlobalValues;

public class Settings implements Serializable {
    /**
     * Stays "" when discovery fails. Assigning it through setPath also recomputes storagePath, but
     * assigning it in firstStart does not.
     */
    private String path;
    private String simsFolderPath;
    private String storagePath;
    private String gamePath;
    private String trayFolderPath;
    /**
     * s4sPath starts as "" rather than null, since getSettingsAsProperties stores it with no null
     * check and Properties rejects null values.
     */
    private String s4sPath = "";
    private String locale = "";


    /**
     * These defaults are repeated as fallbacks in getSettingsFromProperties; changing one without
     * the other makes a new object differ from one loaded from properties that lack the key.
     */
    private int maxItemPage = 250;

    private boolean keepPacksOpen = false;
    private boolean smallNavBar = false;
    private boolean roundedCorners = true;
    private boolean darkMode = true;
    private double size = 1.0;
    private int maxItemCount = 1500;
    private boolean selectiveStart = false;
    private boolean textImage = false;
    private boolean loadDisplay = false;
    private boolean subfolderMove = false;
    private boolean smallZoom = true;
    private boolean checkLocalThumbCacheAtStart = false;
    private boolean checkRelationsAtStart = false;
    private boolean customTheme = false;
    private boolean usePages = false;
    private boolean displayPlayGame = false;

    private int maxFolderDepth = 6;
    /**
     * Kept as opaque text and passed through properties unchanged.
     */
    private String lastVersionCheck = "";

    private boolean slotColors = false;
    private boolean slotUseDot = true;
    private boolean slotUseBG = false;
    /**
     * Five comma-separated hex colors. updateGlobals applies the list only when splitting on
     * commas yields exactly five entries.
     */
    private String slotColorsHex = "33f453,46c9c1,384add,cc5ae7,f79525";
    /**
     * Kept as text and handed to GlobalValues.slotColorAlpha unchanged.
     */
    private String slotBGAlpha = "25";


    /**
     * Maps a file to its slot. addToSlot keeps EMPTY out of the map, so a missing key means EMPTY.
     * This map is not written by getSettingsAsProperties.
     */
    private HashMap<File, Slot> slotMap = new HashMap<>();

    /**
     * Files marked hidden, kept free of duplicates by addToHidden. Each lookup scans the list from
     * the start.
     */
    private List<File> hidden = new ArrayList<>();

    /**
     * Twelve comma-separated entries. updateGlobals ignores the string unless it splits into
     * exactly twelve.
     */
    private String themeColors = "#FFFFFF,#c9c9c9,#b2b2b2,#191919,#212121,#303030,#3b3b3b,#76f066,true,true,true,true";

    /**
     * Assigns path directly instead of through setPath, so createStorage does not run and
     * storagePath is left as it was. updateGlobals runs last, so GlobalValues receives any values
     * checkSpecialPath found.
     */
    public void firstStart() {
        path = getDefaultPath();
        checkSpecialPath();
        updateGlobals();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        createStorage();
    }

    /**
     * Looks in the user's documents folder for a fixed-named folder, takes its first child
     * directory whose name contains a fixed game title, and returns that folder's Mods subfolder.
     * Returns "" when any step fails or throws. Along the way it fills simsFolderPath when blank
     * and trayFolderPath when a Tray folder exists, even if the Mods folder then turns out to be
     * missing.
     */
    public String getDefaultPath() {
        try {
            String documentsPath = new JFileChooser().getFileSystemView().getDefaultDirectory().getAbsolutePath();
            // Outside Windows the Documents folder is appended to the file chooser's default
            // directory; on Windows that directory is used as it is.
            if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("window")) {
                documentsPath += File.separator + "Documents";
            }
            File ea = new File(documentsPath + File.separator + "Electronic Arts");
            if (!ea.exists() || !ea.isDirectory()) return "";

            File[] files = ea.listFiles();
            File ts4 = null;
            // Setting i to files.length ends the loop at the first match. With several matches,
            // the winner depends on listFiles order, which is not guaranteed to be sorted.
            for (int i = 0; i < files.length; i++) {
                File item = files[i];
                if (item.getName().contains("Sims 4") && item.isDirectory()) {
                    ts4 = item;
                    i = files.length;
                }
            }

            if(ts4 == null) return "";

            // A null or blank simsFolderPath is replaced; one already loaded from properties is
            // kept.
            if(simsFolderPath == null || simsFolderPath.trim().length() == 0)
                simsFolderPath = ts4.getAbsolutePath();

            File trayFolder = new File(ts4.getAbsolutePath() + File.separator + "Tray");
            if(trayFolder.exists() && trayFolder.isDirectory() ){
                trayFolderPath = trayFolder.getAbsolutePath();
            }

            File modsFolder = new File(ts4.getAbsolutePath() + File.separator + "Mods");
            // Returns "" even though simsFolderPath and trayFolderPath may already have been set
            // above.
            if(!modsFolder.exists() || !modsFolder.isDirectory()) return  "";
            return modsFolder.getAbsolutePath();
        } catch (Exception ignored) {

        }
        return "";
    }

    /**
     * Checks one fixed install location per platform (Mac or not) for the s4s executable and for
     * the game folder. Each field is set only when its item is found, so earlier values survive a
     * failed check.
     */
    public void checkSpecialPath() {
        File s4sExe = null;
        if (!GlobalValues.isMac) {
            s4sExe = new File("C:\\Program Files (x86)\\Sims 4 Studio\\S4Studio.exe");
        } else {
            s4sExe = new File("/Applications/S4Studio.app");
        }
        if (s4sExe.exists()) s4sPath = s4sExe.getAbsolutePath();

        File gameFolder = null;
        if (!GlobalValues.isMac) {
            gameFolder = new File("C:\\Program Files (x86)\\Origin Games\\The Sims 4");
        } else {
            gameFolder = new File(System.getProperty("user.home") + File.separator + "Applications" + File.separator + "The Sims 4.app" + File.separator + "Contents");
        }
        // Besides existing, the folder must be accepted by Basics.isGameFolder.
        if (gameFolder.exists() && Basics.isGameFolder(gameFolder)) gamePath = gameFolder.getAbsolutePath();

    }

    /**
     * Deletes only direct children of the tmp folder whose names start with "cash"; other files
     * are kept. Returns early when the folder is missing or empty, and the results of delete are
     * not checked.
     */
    public void clearTmp() {
        File tmp = getTMP();
        if (tmp == null) return;
        File[] files = tmp.listFiles();
        if (files == null || files.length == 0) return;
        for (File item : files) if (item.getName().startsWith("cash")) item.delete();

    }

    /**
     * Returns the theme folder, creating it if absent. Returns null when the name exists but is
     * not a directory, or when creation fails.
     */
    public File getCSSFolder() {
        File f = new File(storagePath + File.separator + "theme");
        if (f.exists() && f.isDirectory()) return f;
        if (!f.exists() && f.mkdir()) return f;
        return null;
    }

    /**
     * Returns theme/template. Because mkdir creates only one level, theme is created first when
     * needed. Returns null if either creation fails.
     */
    public File getCSSTMPFolder() {
        File f = new File(storagePath + File.separator + "theme");
        File fT = new File(storagePath + File.separator + "theme" + File.separator + "template");
        if (fT.exists()) return fT;
        if (f.exists() && fT.mkdir()) return fT;
        if (!f.exists() && f.mkdir()) {
            if (f.exists() && fT.mkdir()) return fT;
        }
        return null;
    }

    /**
     * Same creation steps as getCSSTMPFolder, but for theme/saved.
     */
    public File getCSSSavedFolder() {
        File f = new File(storagePath + File.separator + "theme");
        File fT = new File(storagePath + File.separator + "theme" + File.separator + "saved");
        if (fT.exists()) return fT;
        if (f.exists() && fT.mkdir()) return fT;
        if (!f.exists() && f.mkdir()) {
            if (f.exists() && fT.mkdir()) return fT;
        }
        return null;
    }

    public String getStoragePath() {
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    /**
     * Creates storagePath/tmp on first use and returns it. Returns null only when it is missing
     * and mkdir fails, for example when storagePath itself does not exist, because mkdir does not
     * create parent folders.
     */
    public File getTMP() {
        File tmp = new File(storagePath + File.separator + "tmp");
        if (!tmp.exists() && !tmp.mkdir()) return null;
        return tmp;
    }

    /**
     * Same create-on-demand-or-null pattern as getTMP, for the tray subfolder.
     */
    public File getTray() {
        File tmp = new File(storagePath + File.separator + "tray");
        if (!tmp.exists() && !tmp.mkdir()) return null;
        return tmp;
    }

    public File getData() {
        File tmp = new File(storagePath + File.separator + "data");
        if (!tmp.exists() && !tmp.mkdir()) return null;
        return tmp;
    }

    public File getImage() {
        File images = new File(storagePath + File.separator + "images");
        if (!images.exists() && !images.mkdir()) return null;

        return images;
    }


    public File getLocalCache() {
        File images = new File(storagePath + File.separator + "localCacheThumbnails");
        if (!images.exists() && !images.mkdir()) return null;

        return images;
    }

    public File getLanguageFolder() {
        File folder = new File(storagePath + File.separator + "language");
        if (!folder.exists() && !folder.mkdir()) return null;

        return folder;
    }


    /**
     * Picks the storage folder by platform: outside Mac, a relative folder resolved against the
     * process working directory; on Mac, a fixed-named folder under Documents. It creates the
     * folder if missing, records it in storagePath and ensures a tmp subfolder. It does nothing
     * while path is null.
     */
    public void createStorage() {
        if (path == null) return;

        File storageFolder = null;
        if (!GlobalValues.isMac) {
            storageFolder = new File("PackData");
            if (!storageFolder.exists()) storageFolder.mkdir();
            storagePath = storageFolder.getPath();
        } else {

            String homePath = new JFileChooser().getFileSystemView().getDefaultDirectory().getAbsolutePath();
            if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("window")) {
                homePath += File.separator + "Documents";
            }

            // create the path string
            storageFolder = new File(homePath + File.separator + "Sims 4 Mod Manager Data");
            if (!storageFolder.exists()) storageFolder.mkdir();
            storagePath = storageFolder.getPath();
        }


        // tmp is created only when the storage folder really exists as a directory.
        if (storageFolder.exists() && storageFolder.isDirectory()) {
            File tmp = new File(storagePath + File.separator + "tmp");
            if (!tmp.exists()) tmp.mkdir();
        }

    }

    /**
     * Computes the same Mac storage path as createStorage, without touching the disk or any
     * instance.
     */
    public static String getDefaultMacStoragePath() {
        String homePath = new JFileChooser().getFileSystemView().getDefaultDirectory().getAbsolutePath();
        if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("window")) {
            homePath += File.separator + "Documents";
        }
        return homePath + File.separator + "Sims 4 Mod Manager Data";
    }

    /**
     * Static counterpart of the Mac branch of createStorage: it only creates the folder and
     * records nothing.
     */
    public static void createDefStorageMac() {
        String homePath = new JFileChooser().getFileSystemView().getDefaultDirectory().getAbsolutePath();
        if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("window")) {
            homePath += File.separator + "Documents";
        }

        // create the path string
        File storageFolder = new File(homePath + File.separator + "Sims 4 Mod Manager Data");
        if (!storageFolder.exists()) storageFolder.mkdir();
    }

    public boolean isKeepPacksOpen() {
        return keepPacksOpen;
    }

    /**
     * Besides setting this field, it pushes every field to GlobalValues through updateGlobals.
     */
    public void setKeepPacksOpen(boolean keepPacksOpen) {
        this.keepPacksOpen = keepPacksOpen;
        updateGlobals();
    }

    /**
     * Copies the current field values into static GlobalValues, with darkMode inverted into
     * lightMode. smallNavBar, locale, lastVersionCheck, the path fields, slotMap and hidden are
     * not copied. Each call overwrites every global it assigns, so values changed directly in
     * GlobalValues are replaced by this object's fields.
     */
    public void updateGlobals() {
        GlobalValues.keepPackOpen = keepPacksOpen;
        GlobalValues.roundedCorners = roundedCorners;
        GlobalValues.lightMode = !darkMode;
        GlobalValues.size = size;
        GlobalValues.maxItems = maxItemCount;
        GlobalValues.rootSelect = selectiveStart;
        GlobalValues.textImage = textImage;
        GlobalValues.loadedCount = loadDisplay;
        GlobalValues.subfolderMove = subfolderMove;
        GlobalValues.useSlotColors = slotColors;
        GlobalValues.useSlot_Color_Dot = slotUseDot;
        GlobalValues.useSlot_Color_BG = slotUseBG;
        GlobalValues.slotColorAlpha = slotBGAlpha;
        GlobalValues.smallZoom = smallZoom;
        GlobalValues.checkLocalThumbCacheAtStart = checkLocalThumbCacheAtStart;
        GlobalValues.useCustomTheme = customTheme;
        GlobalValues.usePages = usePages;
        GlobalValues.maxItemPage = maxItemPage;
        GlobalValues.maxFolderDepth = maxFolderDepth;
        GlobalValues.displayPlayGame = displayPlayGame;
        GlobalValues.checkRelationsAtStart = checkRelationsAtStart;


        // Example: "a,b,c,d,e" splits into five entries and replaces GlobalValues.slotColors,
        // while "a,b,c,d" leaves the previous array in place. An empty string splits into one
        // entry and is also ignored.
        String[] colors = slotColorsHex.split(",");
        if (colors.length == 5) GlobalValues.slotColors = colors;

        // Same all-or-nothing rule as the slot colors, but with twelve entries required.
        String[] colorsArr = themeColors.split(",");
        if (colorsArr.length == 12) GlobalValues.themeColors = colorsArr;
    }

    public String getS4sPath() {
        return s4sPath;
    }

    public void setS4sPath(String s4sPath) {
        this.s4sPath = s4sPath;
    }

    /**
     * Returns the map itself, so entries put here bypass the EMPTY handling in addToSlot.
     */
    public HashMap<File, Slot> getSlotMap() {
        return slotMap;
    }

    /**
     * EMPTY removes the file's entry instead of storing it, which keeps the absent-key default in
     * getFileSlot consistent. Any other slot replaces the previous one.
     */
    public void addToSlot(File file, Slot slot) {
        if (slot == Slot.EMPTY) slotMap.remove(file);
        else slotMap.put(file, slot);
    }

    public Slot getFileSlot(File file) {
        if (slotMap.containsKey(file)) return slotMap.get(file);
        return Slot.EMPTY;
    }

    public boolean isCheckLocalThumbCacheAtStart() {
        return checkLocalThumbCacheAtStart;
    }

    public void setCheckLocalThumbCacheAtStart(boolean checkLocalThumbCacheAtStart) {
        this.checkLocalThumbCacheAtStart = checkLocalThumbCacheAtStart;
    }

    public boolean isSmallNavBar() {
        return smallNavBar;
    }

    public void setSmallNavBar(boolean smallNavBar) {
        this.smallNavBar = smallNavBar;
    }

    /**
     * contains relies on File.equals, which compares path names, so the same file written as a
     * relative and as an absolute path counts as two entries.
     */
    public void addToHidden(File item) {
        if (!hidden.contains(item)) hidden.add(item);
    }

    /**
     * Removes the first equal entry; a file that is not in the list is ignored.
     */
    public void removeFromHidden(File item) {
        hidden.remove(item);
    }

    public boolean isFolderHidden(File item) {
        return hidden.contains(item);
    }

    public boolean isRoundedCorners() {
        return roundedCorners;
    }

    public void setRoundedCorners(boolean roundedCorners) {
        this.roundedCorners = roundedCorners;
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    public double getSize() {
        return size;
    }

    /**
     * Besides setting this field, it pushes every field to GlobalValues through updateGlobals.
     */
    public void setSize(double size) {
        this.size = size;
        updateGlobals();
    }

    public String getGamePath() {
        return gamePath;
    }

    public void setGamePath(String gamePath) {
        this.gamePath = gamePath;
    }

    public boolean isSmallZoom() {
        return smallZoom;
    }

    public void setSmallZoom(boolean smallZoom) {
        this.smallZoom = smallZoom;
    }

    public boolean isLoadDisplay() {
        return loadDisplay;
    }

    public void setLoadDisplay(boolean loadDisplay) {
        this.loadDisplay = loadDisplay;
    }

    public int getMaxItemCount() {
        return maxItemCount;
    }

    public void setMaxItemCount(int maxItemCount) {
        this.maxItemCount = maxItemCount;
    }

    public boolean isSubfolderMove() {
        return subfolderMove;
    }

    public void setSubfolderMove(boolean subfolderMove) {
        this.subfolderMove = subfolderMove;
    }

    public boolean isSelectiveStart() {
        return selectiveStart;
    }

    public boolean isSlotColors() {
        return slotColors;
    }

    public void setSlotColors(boolean slotColors) {
        this.slotColors = slotColors;
    }

    public boolean isSlotUseDot() {
        return slotUseDot;
    }

    public void setSlotUseDot(boolean slotUseDot) {
        this.slotUseDot = slotUseDot;
    }

    public boolean isSlotUseBG() {
        return slotUseBG;
    }

    public void setSlotUseBG(boolean slotUseBG) {
        this.slotUseBG = slotUseBG;
    }

    public String getSlotColorsHex() {
        return slotColorsHex;
    }

    public void setSlotColorsHex(String slotColorsHex) {
        this.slotColorsHex = slotColorsHex;
    }

    public String getSlotBGAlpha() {
        return slotBGAlpha;
    }

    public void setSlotBGAlpha(String slotBGAlpha) {
        this.slotBGAlpha = slotBGAlpha;
    }

    public String getSimsFolderPath() {
        return simsFolderPath;
    }

    public void setSimsFolderPath(String simsFolderPath) {
        this.simsFolderPath = simsFolderPath;
    }

    public boolean getCustomTheme() {
        return customTheme;
    }

    public void setCustomTheme(boolean customTheme) {
        this.customTheme = customTheme;
    }

    public void setCheckRelationsAtStart(boolean checkRelationsAtStart) {
        this.checkRelationsAtStart = checkRelationsAtStart;
    }


    /**
     * Turns the scalar fields into string properties. Booleans and numbers become text by
     * concatenation, so true gives "true" and 1.0 gives "1.0". slotMap and hidden are not
     * included.
     */
    public Properties getSettingsAsProperties() {
        Properties properties = new Properties();
        properties.put("lastVersionCheck", lastVersionCheck);
        // The nullable paths are added only when set, because Properties throws
        // NullPointerException on null values. storagePath and s4sPath are put unconditionally, so
        // they must be non-null here.
        if (path != null) properties.put("path", path);
        properties.put("storagePath", storagePath);
        properties.put("s4sPath", s4sPath);

        if (gamePath != null) properties.put("gamePath", gamePath);
        if (simsFolderPath != null) properties.put("simsFolderPath", simsFolderPath);
        if (trayFolderPath != null) properties.put("trayFolderPath", trayFolderPath);

        properties.put("keepPacksOpen", "" + keepPacksOpen);
        properties.put("roundedCorners", "" + roundedCorners);
        properties.put("smallNavBar", "" + smallNavBar);
        properties.put("darkMode", "" + darkMode);
        properties.put("size", "" + size);
        properties.put("maxItemCount", "" + maxItemCount);
        properties.put("maxItemPage", "" + maxItemPage);
        properties.put("usePages", "" + usePages);
        properties.put("selectiveStart", "" + selectiveStart);
        properties.put("textImage", "" + textImage);

        properties.put("locale", "" + locale);

        properties.put("loadDisplay", "" + loadDisplay);
        properties.put("subfolderMove", "" + subfolderMove);

        properties.put("maxFolderDepth", "" + maxFolderDepth);
        properties.put("displayPlayGame", "" + displayPlayGame);


        properties.put("slotColors", "" + slotColors);
        properties.put("slotUseDot", "" + slotUseDot);
        properties.put("slotBGAlpha", "" + slotBGAlpha);
        properties.put("slotColorsHex", "" + slotColorsHex);
        properties.put("slotUseBG", "" + slotUseBG);

        properties.put("smallZoom", "" + smallZoom);
        properties.put("checkLocalThumbCacheAtStart", "" + checkLocalThumbCacheAtStart);
        properties.put("checkRelationsAtStart", "" + checkRelationsAtStart);
        properties.put("customTheme", "" + customTheme);

        properties.put("themeColors", "" + themeColors);

        return properties;
    }

    /**
     * Builds a new Settings from text properties, using fallbacks equal to the field defaults for
     * absent keys. Each value is cast, so it must be a String. A non-numeric size, maxItemCount,
     * maxItemPage or maxFolderDepth throws NumberFormatException, and Boolean.parseBoolean turns
     * anything other than "true" (any case) into false.
     */
    public static Settings getSettingsFromProperties(Properties properties) {
        Settings s = new Settings();

        s.setLastVersionCheck((String) properties.getOrDefault("lastVersionCheck", ""));
        // setPath runs createStorage, which sets storagePath by platform before the stored
        // storagePath is applied below.
        s.setPath((String) properties.getOrDefault("path", ""));

        s.setSimsFolderPath((String) properties.getOrDefault("simsFolderPath", ""));
        // These are set before the possible getDefaultPath call below, which may overwrite
        // trayFolderPath and fills simsFolderPath only when it is blank.
        s.setTrayFolderPath((String) properties.getOrDefault("trayFolderPath", ""));
        s.setGamePath((String) properties.getOrDefault("gamePath", ""));

        // An empty stored path starts discovery, and setPath then runs createStorage a second
        // time. If discovery also fails, path stays "".
        if (s.getPath().length() == 0) s.setPath(s.getDefaultPath());
        // Applied after setPath so the stored value wins over the one createStorage computed. When
        // the key is absent it falls back to "PackData" on every platform.
        s.setStoragePath((String) properties.getOrDefault("storagePath", "PackData"));

        s.setLocale((String) properties.getOrDefault("locale", ""));
        s.setS4sPath((String) properties.getOrDefault("s4sPath", ""));

        // setKeepPacksOpen and setSize call updateGlobals partway through loading, so GlobalValues
        // holds a mix of loaded and default fields until updateGlobals is called again after this
        // method returns.
        s.setKeepPacksOpen(Boolean.parseBoolean((String) properties.getOrDefault("keepPacksOpen", "false")));
        s.setRoundedCorners(Boolean.parseBoolean((String) properties.getOrDefault("roundedCorners", "true")));
        s.setSmallNavBar(Boolean.parseBoolean((String) properties.getOrDefault("smallNavBar", "false")));
        s.setDarkMode(Boolean.parseBoolean((String) properties.getOrDefault("darkMode", "true")));
        s.setSelectiveStart(Boolean.parseBoolean((String) properties.getOrDefault("selectiveStart", "false")));
        s.setTextImage(Boolean.parseBoolean((String) properties.getOrDefault("textImage", "false")));

        // Example: a stored "1.25" gives 1.25, and a missing key parses the fallback "1.0".
        s.setSize(Double.parseDouble((String) properties.getOrDefault("size", 1.0 + "")));
        s.setMaxItemCount(Integer.parseInt((String) properties.getOrDefault("maxItemCount", 1500 + "")));
        s.setMaxItemPage(Integer.parseInt((String) properties.getOrDefault("maxItemPage", 250 + "")));
        s.setUsePages(Boolean.parseBoolean((String) properties.getOrDefault("usePages", "false")));

        s.setLoadDisplay(Boolean.parseBoolean((String) properties.getOrDefault("loadDisplay", "false")));
        s.setSubfolderMove(Boolean.parseBoolean((String) properties.getOrDefault("subfolderMove", "false")));
        s.setSmallZoom(Boolean.parseBoolean((String) properties.getOrDefault("smallZoom", "true")));

        s.setDisplayPlayGame(Boolean.parseBoolean((String) properties.getOrDefault("displayPlayGame", "false")));
        s.setCheckLocalThumbCacheAtStart(Boolean.parseBoolean((String) properties.getOrDefault("checkLocalThumbCacheAtStart", "false")));
        s.setCheckRelationsAtStart(Boolean.parseBoolean((String) properties.getOrDefault("checkRelationsAtStart", "false")));


        s.setMaxFolderDepth(Integer.parseInt((String) properties.getOrDefault("maxFolderDepth", 6 + "")));


        s.setSlotColors(Boolean.parseBoolean((String) properties.getOrDefault("slotColors", "false")));
        s.setSlotUseDot(Boolean.parseBoolean((String) properties.getOrDefault("slotUseDot", "true")));
        s.setSlotUseBG(Boolean.parseBoolean((String) properties.getOrDefault("slotUseBG", "false")));

        s.setCustomTheme(Boolean.parseBoolean((String) properties.getOrDefault("customTheme", "false")));


        // The fallback strings match the field initializers, so a missing key yields the same
        // colors as a new object.
        s.setSlotColorsHex((String) properties.getOrDefault("slotColorsHex", "33f453,46c9c1,384add,cc5ae7,f79525"));
        s.setSlotBGAlpha((String) properties.getOrDefault("slotBGAlpha", 25 + ""));

        s.setThemeColors((String) properties.getOrDefault("themeColors", "#FFFFFF,#c9c9c9,#b2b2b2,#191919,#212121,#303030,#3b3b3b,#76f066,true,true,true,true"));


        return s;
    }

    public String getTrayFolderPath() {
        return trayFolderPath;
    }

    public void setTrayFolderPath(String trayFolderPath) {
        this.trayFolderPath = trayFolderPath;
    }

    public void setThemeColors(String themeColors) {
        this.themeColors = themeColors;
    }

    /**
     * Joins the entries with commas and no trailing separator: {"#000","true"} becomes
     * "#000,true", and an empty array gives "". updateGlobals applies the result only when the
     * array had twelve entries.
     */
    public void setThemeColors(String[] themeColors) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < themeColors.length; i++) {
            if (i != 0) builder.append(",");
            builder.append(themeColors[i]);
        }
        this.themeColors = builder.toString();
    }

    /**
     * Returns the list itself, so additions made through it skip the duplicate check in
     * addToHidden.
     */
    public List<File> getHidden() {
        return hidden;
    }

    public void setSlotMap(HashMap<File, Slot> slotMap) {
        this.slotMap = slotMap;
    }

    public void setHidden(List<File> hidden) {
        this.hidden = hidden;
    }

    public void setSelectiveStart(boolean selectiveStart) {
        this.selectiveStart = selectiveStart;
    }

    public boolean isTextImage() {
        return textImage;
    }

    public void setTextImage(boolean textImage) {
        this.textImage = textImage;
    }



    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }


    public void setMaxItemPage(int maxItemPage) {
        this.maxItemPage = maxItemPage;
    }

    public void setUsePages(boolean usePages) {
        this.usePages = usePages;
    }

    public int getMaxItemPage() {
        return maxItemPage;
    }

    public boolean isCheckRelationsAtStart() {
        return checkRelationsAtStart;
    }

    public boolean isUsePages() {
        return usePages;
    }

    public int getMaxFolderDepth() {
        return maxFolderDepth;
    }

    public void setMaxFolderDepth(int maxFolderDepth) {
        this.maxFolderDepth = maxFolderDepth;
    }

    public boolean isDisplayPlayGame() {
        return displayPlayGame;
    }

    public void setDisplayPlayGame(boolean displayPlayGame) {
        this.displayPlayGame = displayPlayGame;
    }

    public String getLastVersionCheck() {
        return lastVersionCheck;
    }

    public void setLastVersionCheck(String lastVersionCheck) {
        this.lastVersionCheck = lastVersionCheck;
    }
}
