/*
 * Scans the tray folder and groups its files into tray items. Each group is keyed by the part of a
 * .householdbinary name after the first "!", and gathers the matching .trayitem, .hhi and .sgi
 * files. Separately, it builds a map from the ids found in package resource keys to their
 * packages. Both collections are rebuilt from scratch on each call.
 */
package controller;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import model.Package;
import model.Settings;
import model.TrayItem;

public class TrayController {
    private File trayFolder;

    private Settings settings;
    private CentralController centralController;

    private Set<TrayItem> trayItems = new HashSet<>();
    private Map<String, Package> ccCASPMap = new HashMap<>();

    public TrayController(CentralController centralController) {
        this.centralController = centralController;
        settings = centralController.getStructure().getSettings();

        File file = new File(settings.getTrayFolderPath());

        // trayFolder stays null when the configured path is missing or not a directory, and
        // sortFiles then returns an empty set.
        if (file.exists()) if (file.isDirectory()) trayFolder = file;
    }

    public void sortFiles() {
        trayItems.clear();
        if (trayFolder == null) return;
        File[] files = trayFolder.listFiles();
        if (files == null) return;
        if (files.length == 0) return;

        Set<File> houseHold_Files = new HashSet<>();
        Set<File> trayItem_Files = new HashSet<>();
        Set<File> SGI_Files = new HashSet<>();
        Set<File> HHI_Files = new HashSet<>();


        for (File item : files) {
            String itemName = item.getName();

            if (itemName.endsWith(".householdbinary")) houseHold_Files.add(item);
            if (itemName.endsWith(".trayitem")) trayItem_Files.add(item);
            if (itemName.endsWith(".sgi")) SGI_Files.add(item);
            if (itemName.endsWith(".hhi")) HHI_Files.add(item);
        }

        for (File item : houseHold_Files) {
            String name = item.getName();
            if (!name.contains("!")) continue;
            // Takes the text between the first and second "!" and strips the extension. replaceAll
            // uses a regex, where the dot matches any character. For a!abc123xyz.householdbinary
            // the id is !abc123xyz.
            String id = "!" + name.split("!")[1].replaceAll(".householdbinary", "");

            File tr = null;

            for (File item_tray : trayItem_Files) {
                // If several tray files match, the last one iterated wins. HashSet order is
                // unspecified.
                if (item_tray.getName().contains(id)) tr = item_tray;
            }

            Set<File> sgi = new HashSet<>();
            Set<File> hhi = new HashSet<>();

            for (File hhiFile : HHI_Files) {
                if (hhiFile.getName().contains(id)) hhi.add(hhiFile);
            }

            for (File sgiFile : SGI_Files) {
                String sgiName = sgiFile.getName();
                // Assumes an id of at least seven characters, or substring throws. For !abc123xyz
                // this yields 23x, and any .sgi name containing it is collected.
                String sgiId = id.substring(5, id.length()-2);
                boolean containsId = sgiName.contains(sgiId);
                if (containsId) sgi.add(sgiFile);
            }

            // Household files without a matching .trayitem are dropped.
            if (tr != null) trayItems.add(new TrayItem(item, tr, sgi, hhi));
        }
    }

    public void printAllTrayItems() {
        for (TrayItem item : trayItems) {
            System.out.println(item.toString());
        }
    }

    public Set<TrayItem> getTrayItems() {
        return trayItems;
    }

    public void createCASPMap() {
        ccCASPMap.clear();
        ItemsController itemsController = centralController.getItemsController();

        for (Map.Entry<String, Package> item : itemsController.fastMap.entrySet()) {
            Package pack = item.getValue();

            List<String> res = pack.getResources();
            for (String st : res) {
                // Only resource keys with this prefix, compared case-insensitively, and exactly 40
                // characters long are used.
                if (st.toLowerCase(Locale.ROOT).startsWith("0x034AEECB".toLowerCase(Locale.ROOT)) && st.length() == 40) {
                    // The key is the third dash-separated field without its first two characters,
                    // in lower case. A package seen later overwrites an earlier one with the same
                    // key.
                    String in = st.split("-")[2].substring(2).toLowerCase(Locale.ROOT);
                    ccCASPMap.put(in, pack);
                }
            }
        }
    }

    public Map<String, Package> getCcCASPMap() {
        return ccCASPMap;
    }
}
