/*
 * Static helpers used across the program. They turn package and script file names into search
 * queries, match cached Package entries to files on disk, format byte sizes and hex values, hash
 * files, move files to the trash, launch the game and size the item grid. Several helpers read
 * view state from a MainViewController passed in; moveToTrash instead uses the static
 * mainViewController field, and only if it has been set. The filtering helpers rely on cleanName
 * so that a disabled file and its enabled form share one cache key, and they evict cache entries
 * whose file no longer exists on disk.
 */
package utils;

import com.sun.jna.platform.FileUtils;

import controller.ItemsController;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import model.CASP.AgeGender;
import model.CASP.BodyType;
import model.CASP.OutfitCategory;
import model.Filter;
import model.Package;
import model.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.CCGroups.BannedCC;

import view.MainView.MainViewController;
import view.PackView.PackViewController;

public class Basics {

    /**
     * Set from outside. When it is null, moveToTrash still works but shows no popup messages.
     */
    public static MainViewController mainViewController;

    /**
     * Steps run in order: underscores become spaces, the package suffix is removed, then words are
     * split at lower-to-upper case changes and at digit/letter boundaries in both directions. For
     * example, "MyHair_2Long.package" becomes "My Hair 2 Long Sims".
     */
    public static String smartSearchInput(String name) {

        String noLower = name.replaceAll("_", " ");
        String removeEnd = noLower.replaceAll(".package", "");
        String sp1 = removeEnd.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
        String sp2 = sp1.replaceAll("(\\d)([A-Za-z])", "$1 $2");
        String sp3 = sp2.replaceAll("([A-Za-z])(\\d)", "$1 $2");
        return sp3 + " Sims";
    }

    /**
     * The disabled suffix is tested before the enabled one for each file kind, so "x.packageOFF"
     * loses the whole suffix. The name is then split into words as in smartSearchInput. For
     * example, "Hair_V2.ts4scriptOFF" becomes "Hair V 2 site:thesimsresource.com".
     */
    public static String googleSearchNameOnlyTSR(String name) {

        if (name.endsWith(".packageOFF")) {
            name = name.replaceAll("\\.packageOFF", "");
        }
        if (name.endsWith(".package")) {
            name = name.replaceAll("\\.package", "");
        }

        if (name.endsWith(".ts4scriptOFF")) {
            name = name.replaceAll("\\.ts4scriptOFF", "");
        }
        if (name.endsWith(".ts4script")) {
            name = name.replaceAll("\\.ts4script", "");
        }

        String noLower = name.replaceAll("_", " ");
        String sp1 = noLower.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
        String sp2 = sp1.replaceAll("(\\d)([A-Za-z])", "$1 $2");
        String sp3 = sp2.replaceAll("([A-Za-z])(\\d)", "$1 $2");
        return sp3 + " site:thesimsresource.com";
    }

    /**
     * Same word splitting as smartSearchInput, but with no " Sims" appended, for callers that add
     * their own context.
     */
    public static String smartSearchInputWithoutSims(String name) {

        String noLower = name.replaceAll("_", " ");
        String removeEnd = noLower.replaceAll(".package", "");
        String sp1 = removeEnd.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
        String sp2 = sp1.replaceAll("(\\d)([A-Za-z])", "$1 $2");
        String sp3 = sp2.replaceAll("([A-Za-z])(\\d)", "$1 $2");
        return sp3;
    }

    /**
     * Strips the same four suffixes as googleSearchNameOnlyTSR and splits words the same way, but
     * puts "Sims " in front instead of a site restriction.
     */
    public static String googleSearchName(String name) {


        if (name.endsWith(".packageOFF")) {
            name = name.replaceAll("\\.packageOFF", "");
        }
        if (name.endsWith(".package")) {
            name = name.replaceAll("\\.package", "");
        }

        if (name.endsWith(".ts4scriptOFF")) {
            name = name.replaceAll("\\.ts4scriptOFF", "");
        }
        if (name.endsWith(".ts4script")) {
            name = name.replaceAll("\\.ts4script", "");
        }
        String noLower = name.replaceAll("_", " ");
        String sp1 = noLower.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
        String sp2 = sp1.replaceAll("(\\d)([A-Za-z])", "$1 $2");
        String sp3 = sp2.replaceAll("([A-Za-z])(\\d)", "$1 $2");
        return "Sims " + sp3;
    }

    /**
     * Builds the cache key used by the filtering helpers, so that "hair.packageOFF" and
     * "hair.package" look up the same Package.
     */
    public static String cleanName(String name) {
        return name.replaceAll(".packageOFF", ".package").replaceAll(".ts4scriptOFF", ".ts4script");
    }

    /**
     * The two factors of 100 cancel, so the result is the fraction v / max. For example,
     * percent(200, 50) returns 0.25. A max of 0 gives Infinity, or NaN when v is also 0.
     */
    public static double percent(int max, int v) {
        return 100.0 * v / max / 100.0;
    }

    /**
     * Returns true only when the clipboard text is a JSON object with a non-empty "items" array
     * whose first element has "id", "image" and "link". Later elements are not checked. Any
     * failure, such as no text on the clipboard or invalid JSON, returns false.
     */
    public static boolean hasModsInClipboard() {
        try {
            String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // The brace checks reject most plain text cheaply before JSON parsing is attempted.
            if (!data.startsWith("{")) {
                return false;
            }
            if (!data.endsWith("}")) {
                return false;
            }
            JSONObject jsonObject = new JSONObject(data);
            if (!jsonObject.has("items")) {
                return false;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            if (jsonArray.length() <= 0) {
                return false;
            }
            JSONObject item = (JSONObject) jsonArray.get(0);
            if (!item.has("id") || !item.has("image") || !item.has("link")) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Appends to list the cached Package for each file name and returns true if any name had no
     * usable cache entry. An entry whose file no longer exists is removed from the controller's
     * map and counted as missing. With a filter, cached packages that fail it are skipped without
     * setting the flag.
     */
    public static boolean filterList(List<String> files, List<Package> list, Filter filter, ItemsController controller) {
        boolean ret = false;
        if (filter == null) {
            for (String item : files) {
                String key = cleanName(item);
                Package cu = controller.getPackItem(key);
                // The existence check runs before the entry is added, so stale entries are removed
                // from the map as they are found.
                if (cu != null) {
                    //do not show packs with wrong path
                    if (!cu.getFile().exists()) {
                        controller.removeFromPackMap(key);
                        cu = null;
                    }
                }
                if (cu != null) {
                    list.add(cu);
                } else {
                    System.out.println("[ITEM NOT IN CASH]: " + item);
                    ret = true;
                }
            }
        } else {
            for (String item : files) {
                String key = cleanName(item);
                Package cu = controller.getPackItem(key);
                if (cu != null) {
                    //do not show packs with wrong path
                    if (!cu.getFile().exists()) {
                        controller.removeFromPackMap(key);
                        cu = null;
                    }
                }
                // A package that exists but fails the filter falls through here, yet only a null
                // entry marks the result as missing.
                if (cu != null && filter.passesFilter(cu)) {
                    list.add(cu);
                } else {
                    if (cu == null) {
                        System.out.println("[ITEM NOT IN CASH]: " + item);
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns {missing, loaded, unloaded}. missing is 1 if any non-banned file had no usable cache
     * entry. The other two count the added packages by whether the file name ends in "OFF". For
     * example, cached "a.package" and "b.packageOFF" with no filter give {0, 1, 1}.
     */
    public static int[] filterListFiles(List<File> files, List<Package> list, Filter filter, ItemsController controller) {
        int[] values = {0, 0, 0};
        int loaded = 0;
        int unloaded = 0;
        if (filter == null) {
            for (File item : files) {
                String key = cleanName(item.getName());
                Package cu = controller.getPackItem(key);
                if (cu != null) {
                    //do not show packs with wrong path
                    if (!cu.getFile().exists()) {
                        controller.removeFromPackMap(key);
                        cu = null;
                    }
                }
                if (cu != null) {
                    list.add(cu);
                    // Points the cached Package at the file actually listed, so a toggled OFF/on
                    // name is reflected in the entry shared through the cache.
                    cu.setFile(item);
                    if (item.getName().endsWith("OFF")) {
                        unloaded++;
                    } else {
                        loaded++;
                    }
                } else {
                    // Banned files are expected to be absent from the cache, so they neither set
                    // the flag nor get logged.
                    if (!BannedCC.isBanned(item)) {
                        System.out.println("[ITEM NOT IN CASH]: " + item + "   KEY: " + key);
                        values[0] = 1;
                    }
                }
            }
            values[1] = loaded;
            values[2] = unloaded;
        } else {
            for (File item : files) {
                String key = cleanName(item.getName());
                Package cu = controller.getPackItem(key);
                if (cu != null) {
                    //do not show packs with wrong path
                    if (!cu.getFile().exists()) {
                        controller.removeFromPackMap(key);
                        cu = null;
                    }
                }
                // Only packages that pass the filter are counted, so the loaded and unloaded
                // totals describe the filtered list, not the whole folder.
                if (cu != null && filter.passesFilter(cu)) {
                    list.add(cu);
                    cu.setFile(item);
                    if (item.getName().endsWith("OFF")) {
                        unloaded++;
                    } else {
                        loaded++;
                    }
                } else {

                    if (cu == null && !BannedCC.isBanned(item)) {
                        System.out.println("[ITEM NOT IN CASH]: " + item + "   KEY: " + key);
                        values[0] = 1;
                    }
                }
            }

            values[1] = loaded;
            values[2] = unloaded;
        }
        return values;
    }

    public static Tooltip createToolTip(String text) {
        int spaceX = 30;
        int spaceY = 30;
        Tooltip tooltip = new Tooltip(text);
        tooltip.setX(tooltip.getX() + spaceX); //pour avoir un espace entre le curseur et le tooltip
        tooltip.setAnchorY(spaceY);
        return tooltip;
    }

    /**
     * Joins the set as "(a, b)" in the set's iteration order; an empty set gives "()".
     */
    public static String CASPListToString(Set<AgeGender> set) {
        List<AgeGender> list = new ArrayList<>(set);
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                sb.append(list.get(i).toString());
            } else {
                sb.append(", ").append(list.get(i));
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same format as CASPListToString, for body types.
     */
    public static String CASPListToStringBody(Set<BodyType> set) {
        List<BodyType> list = new ArrayList<>(set);
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                sb.append(list.get(i).toString());
            } else {
                sb.append(", ").append(list.get(i));
            }
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Same format, but each category is upper-cased with Locale.ROOT so the result does not depend
     * on the default locale.
     */
    public static String CASPListToStringOutfit(Set<OutfitCategory> set) {
        List<OutfitCategory> list = new ArrayList<>(set);
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                sb.append(list.get(i).toString().toUpperCase(Locale.ROOT));
            } else {
                sb.append(", ").append(list.get(i).toString().toUpperCase(Locale.ROOT));
            }
        }
        sb.append(")");
        return sb.toString();
    }

    public static void removeCorners(AnchorPane root) {
    }

    public static void removeCorners(VBox root) {
    }

    public static void removeCorners(BorderPane root) {
    }

    public static void setLightMode(AnchorPane root) {
    }

    public static void setLightMode(VBox root) {
    }

    public static void setLightMode(BorderPane root) {
    }

    /**
     * Returns false for null, and true when the file is already gone, since there is nothing left
     * to remove. When a trash exists, the desktop trash is tried first; the JNA move is the
     * fallback. The name is read up front only for the log line.
     */
    public static boolean moveToTrash(File file) {
        FileUtils fileUtils = FileUtils.getInstance();
        String name = "";
        if (file != null) {
            if (file.exists()) {
                name = file.getName();
            }
        }


        if (file == null) {
            return false;
        }

        if (!file.exists()) {
            return true;
        }
        if (fileUtils.hasTrash()) {
            try {
                System.out.println("[DELETE] moved to trash -> " + name);
                // A false result from Desktop means the file was not moved, so the user is shown
                // the localized delete-error popup before false is returned.
                boolean del = Desktop.getDesktop().moveToTrash(file);
                if (!del) {
                    if (mainViewController != null) {
                        mainViewController.displayMessage(GlobalValues.bundle.getString("pop_delete_Error"), 3500, 200);
                    }
                }
                return del;
            } catch (Exception e) {
                // no desktop to trash with (Linux, headless): JNA moves the file into the trash folder it found
                try { fileUtils.moveToTrash(file); return !file.exists(); } catch (IOException ignored) { }
                e.printStackTrace();
                if (mainViewController != null) {
                    // Shows the underlying cause when there is one, otherwise the exception
                    // itself.
                    mainViewController.displayMessage(String.valueOf(e.getCause() != null ? e.getCause() : e), 3500, 200);
                }
                return false;
            }
        } else {
            return !file.exists();
        }
    }

    public static String getVersionString() {
        return VersionChecker.numberToString(GlobalValues.version);
    }

    /**
     * Values under 1000 in magnitude are printed as bytes. Otherwise the value is divided by 1000
     * once per step past "k". For example, 1_500_000 divides once to 1500 with 'M', giving "1.5
     * MB", while 1500 skips the loop and gives "1.5 kB".
     */
    public static String humanReadableByteCountSI(long bytes) {
        if (-1000 < bytes && bytes < 1000) {
            return bytes + " B";
        }
        CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // The limit is 999_950 rather than 1_000_000 so that values which would round to "1000.0
        // kB" move up a unit. For example, 999_950 prints "1.0 MB" and 999_949 prints "999.9 kB".
        while (bytes <= -999_950 || bytes >= 999_950) {
            bytes /= 1000;
            ci.next();
        }
        return String.format("%.1f %cB", bytes / 1000.0, ci.current());
    }

    /**
     * The whole file is read through the digest stream so every byte is fed to md, then the hash
     * is returned as two lowercase hex digits per byte. The stream is closed by
     * try-with-resources, and IOException reaches the caller.
     */
    public static String checksum(String filepath, MessageDigest md) throws IOException {

        // file hashing with DigestInputStream
        try (DigestInputStream dis = new DigestInputStream(new FileInputStream(filepath), md)) {
            while (dis.read() != -1) ; //empty loop to clear the data
            md = dis.getMessageDigest();
        }

        // bytes to hex
        StringBuilder result = new StringBuilder();
        // digest() also resets md, so the same MessageDigest can be reused for the next file.
        for (byte b : md.digest()) {
            result.append(String.format("%02x", b));
        }
        return result.toString();

    }

    /**
     * Joins the two halves as zero-padded uppercase hex with no prefix. For example, hi 0x1A and
     * lo 0xFF give "0000001A000000FF". A half wider than 32 bits, or a negative one, gives more
     * than 8 digits because padding never truncates.
     */
    public static String hiAndLoToString(long hi, long lo) {
        String sHi = simpleHex(hi, 8);
        String sLo = simpleHex(lo, 8);
        return sHi + sLo;
    }

    /**
     * Same output as hiAndLoToString with a single "0x" in front. Each half's own prefix is
     * removed first.
     */
    public static String hiAndLoToStringFill(long hi, long lo) {
        String sHi = hex(hi, 8).replace("0x", "");
        String sLo = hex(lo, 8).replace("0x", "");
        return "0x" + sHi + sLo;
    }

    /**
     * Left-pads with zeros to len digits and never truncates. For example, hex(255, 4) gives
     * "0x00FF", and a negative value always yields 16 digits.
     */
    public static String hex(long l, int len) {
        String base = Long.toHexString(l).toUpperCase(Locale.ROOT);
        return "0x" + "0".repeat(Math.max(0, len - base.length())) + base;
    }

    public static String simpleHex(long l, int len) {
        String base = Long.toHexString(l).toUpperCase(Locale.ROOT);
        return "0".repeat(Math.max(0, len - base.length())) + base;
    }

    /**
     * Return codes: -1 means no game path is set, 0 means the Windows executable was not found, 1
     * means launched, and -2 means the launch threw.
     */
    public static int openSims4(Settings settings) {
        String path = settings.getGamePath();
        if (path == null) {
            return -1;
        }
        // On non-Mac systems the game is started directly from the fixed Game/Bin executable path
        // under the configured folder.
        if (!GlobalValues.isMac) {
            File gameExecutable = new File(path + File.separator + "Game" + File.separator + "Bin" + File.separator + "TS4_x64.exe");
            if (gameExecutable.exists() && gameExecutable.isFile()) {
                try {
                    new ProcessBuilder(gameExecutable.getPath()).start();
                    return 1;
                } catch (Exception ignored) {
                    return -2;
                }
            } else {
                return 0;
            }
        } else {
            File file = new File(path);
            // On Mac, an existing path that is not a .app bundle is replaced by its parent folder
            // before it is handed to "open".
            if (file.exists() && !path.endsWith(".app")) {
                path = file.getParentFile().getAbsolutePath();
            }
            System.out.println("Path: " + path);
            try {
                Runtime.getRuntime().exec(new String[]{"open", path});
                return 1;
            } catch (IOException e) {
                return -2;
            }
        }
    }

    /**
     * Runs tasklist from the Windows directory and returns true if any output line contains
     * programName as a substring. If the command cannot run or reading fails, it returns false.
     */
    public static boolean checkWinTaskManager(String programName) {
        try {
            Process p = Runtime.getRuntime().exec(System.getenv("windir") + "\\system32\\" + "tasklist.exe");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                if (line.contains(programName)) {
                    input.close();
                    return true;
                }
            }
            input.close();
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Computes how many item cards fit side by side. Panel widths are subtracted from the window
     * width, then the result is divided by the scaled card width and rounded down. For example, a
     * 1280 px window with no tray or folder panel, the big nav bar and size 1 gives 1280 − 240 −
     * 55 = 985, and 985 / 190 floors to 5. A narrow window can yield 0 or less.
     */
    public static int itemsPerRow(MainViewController mainViewController) {
        double stageWD = mainViewController.getStage().getWidth();
        // Before the stage is laid out its width can read as 0, so a 1280 px default is used.
        if(stageWD <= 0){
            stageWD = 1280;
        }
        int folderOffset = 253;
        int trayOffset = 308;
        int smallBar = 67;
        int bigBar = 240;
        int basicOffset = 55;
        double itemW = 190 * GlobalValues.size;
        Settings settings = mainViewController.getCentralController().getStructure().getSettings();
        if (mainViewController.isTrayActive()) {
            stageWD -= trayOffset;
        }
        if (mainViewController.isFolderActive()) {
            stageWD -= folderOffset;
        }
        if (settings.isSmallNavBar()) {
            stageWD -= smallBar;
        }
        if (!settings.isSmallNavBar()) {
            stageWD -= bigBar;
        }
        stageWD -= basicOffset;
        return (int) Math.floor(stageWD / itemW);
    }

    /**
     * Maps each visible pack view by the absolute path of its base. The map is empty when neither
     * home nor folder view is active.
     */
    public static HashMap<String, PackViewController> getPackViewMap(MainViewController mainViewController) {
        HashMap<String, PackViewController> map = new HashMap<>();
        List<PackViewController> activeList = new ArrayList<>();
        if (mainViewController.isHomeActive()) {
            activeList = mainViewController.getHomeViewController().getActiveList();
        }
        // If both views report active, the folder view's list replaces the home list.
        if (mainViewController.isFolderActive()) {
            activeList = mainViewController.getFolderViewController().getActiveListPackView();
        }
        for (PackViewController item : activeList) {
            map.put(item.getBase().getAbsolutePath(), item);
        }
        return map;
    }

    /**
     * In folder view a package matches the view for its exact parent directory. In home view,
     * every view whose base path is a substring of the file's path matches, so one package can add
     * several views. Packages with no file are skipped, and the set removes duplicates.
     */
    public static Set<PackViewController> getRelatedControllers(List<Package> packages, MainViewController mainViewController) {
        HashMap<String, PackViewController> map = getPackViewMap(mainViewController);
        Set<PackViewController> set = new HashSet<>();
        for (Package item : packages) {
            if (item.getFile() != null) {
                String path = item.getFile().getParentFile().getAbsolutePath();
                if (mainViewController.isFolderActive()) {
                    if (map.containsKey(path)) {
                        set.add(map.get(path));
                        // The home-view substring matching is skipped once an exact folder match
                        // is found.
                        continue;
                    }
                }
                if (mainViewController.isHomeActive()) {
                    for (Map.Entry<String, PackViewController> entry : map.entrySet()) {
                        String key = entry.getKey();
                        PackViewController value = entry.getValue();
                        if (item.getFile() != null && item.getFile().getAbsolutePath().contains(key)) {
                            set.add(value);
                        }

                    }
                }

            }
        }
        return set;
    }

    /**
     * Treats a folder as the game install only when both Data and Delta subdirectories exist.
     */
    public static boolean isGameFolder(File folder) {
        File c1 = new File(folder.getAbsolutePath() + File.separator + "Data");
        File c2 = new File(folder.getAbsolutePath() + File.separator + "Delta");
        return c1.exists() && c1.isDirectory() && c2.exists() && c2.isDirectory();
    }

    /** opens the folder in the file manager, from a thread of its own: on the FX thread Desktop.open may never return (Linux) */
    public static void openFolder(File folder) {
        Desktop desktop = Desktop.getDesktop();
        new Thread(() -> {
            try {
                desktop.open(folder);
            } catch (IOException ioException) {
                // The thread runs detached, so the caller gets no signal of failure; the error is
                // only printed.
                System.out.println(ioException.getMessage() + " " + ioException.getCause());
            }
        }).start();
    }

    /**
     * Any failure, from a malformed URI to no browser being available, is printed and not thrown.
     */
    public static void openLink(String url){
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ignored){
            System.out.println("[LINK]: " + url + " not opened: " + ignored);
        }
    }

}
