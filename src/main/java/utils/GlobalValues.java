/*
 * Holds process-wide static fields with no locking, read and written directly across the program.
 * bundle and language stay null until LanguageHelper.setLanguage assigns them, so any FXML loaded
 * with GlobalValues.bundle must come after that call. The settings block keeps its initial values
 * until Settings.updateGlobals overwrites them, and the settings views call updateGlobals after
 * each edit.
 */
package utils;

import java.util.Locale;
import java.util.ResourceBundle;

public class GlobalValues
{
    //language, set by LanguageHelper before the launch
    public static ResourceBundle bundle;
    public static Locale language;

    //program state
    public static boolean isMac = false;
    /**
     * Compared as a plain int: StartPopupsTest serves version + 1 (1_007_000_001) and expects
     * updateAvailable to turn true.
     */
    public static int version = 1_007_000_000;
    public static int updateVersion = 0;
    public static boolean updateAvailable = false;
    public static boolean isSupporter = false;

    //constants
    public static boolean simulateMac = false;
    public static boolean developerMode = false;
    public static boolean writeLog = false;
    public static boolean forceClose = true;
    public static boolean useGoogle = true;
    public static boolean useAutoWebSearch = false;
    public static boolean useAutoWebSearchImport = true;
    public static boolean useCommunity = false;
    public static boolean displayCategories = true;
    public static boolean uselessAnimations = true;
    public static boolean starterImage = true;
    public static int starterImageMaxCount = 20;
    public static boolean sortAlphabetical = true;

    //set by Settings.updateGlobals, the defaults are those of Settings
    public static boolean keepPackOpen = false;
    public static boolean roundedCorners = true;
    public static boolean lightMode = false;
    public static double size = 1.0;
    public static int maxItems = 1500;
    public static boolean rootSelect = false;
    public static boolean textImage = false;
    public static boolean loadedCount = false;
    public static boolean subfolderMove = false;
    public static boolean useSlotColors = false;
    public static boolean useSlot_Color_Dot = true;
    public static boolean useSlot_Color_BG = false;
    /**
     * SlotSettingsViewController passes only exactly two hex digits on to the settings, so "25"
     * and "Ff" reach here but "255" does not.
     */
    public static String slotColorAlpha = "25";
    public static boolean smallZoom = true;
    public static boolean checkLocalThumbCacheAtStart = false;
    public static boolean useCustomTheme = false;
    public static boolean usePages = false;
    public static int maxItemPage = 250;
    public static int maxFolderDepth = 6;
    public static boolean displayPlayGame = false;
    public static boolean checkRelationsAtStart = false;
    /**
     * One hex RGB value per slot, without '#', in the same form that
     * SlotSettingsViewController.saveColors builds from its pickers.
     */
    public static String[] slotColors = {"33f453", "46c9c1", "384add", "cc5ae7", "f79525"};
    /**
     * Split once, when the class loads, into twelve strings: eight colours with '#' followed by
     * four "true" texts.
     */
    public static String[] themeColors = "#FFFFFF,#c9c9c9,#b2b2b2,#191919,#212121,#303030,#3b3b3b,#76f066,true,true,true,true".split(",");
    public static int smallNBOffset = 0;
}
