/*
 * Works out, for each package that has a CASP resource, which referenced resources come from other
 * mod packages, which the base game supplies, and which stay missing, and stores the result in
 * RelationsCC. calculateBaseGameList scans the game's package files on batches of worker threads
 * into a set of resource keys. It then saves that set through the IO controller and recomputes
 * relations for every package in the items controller's fastMap. tryToLoadGameList can restore a
 * saved list instead. The game version is read once at construction and later compared with the
 * saved list's version.
 */
package controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import model.CASPResource;
import model.PackFileCollection;
import model.Package;
import model.Settings;

import org.ini4j.Wini;

import utils.Basics;
import utils.CCGroups.RelationsCC;
import utils.GlobalValues;
import utils.PackageHandler;

import view.MSGView.EditView.EditViewController;
import view.MSGView.Loading.LoadingViewController;
import view.MainView.MainViewController;
import view.SettingsView.SettingsViewController;

public class GameInfoController {

    private CentralController centralController;
    private MainViewController mainViewController;
    /**
     * Stays null when the Sims folder path is unset or GameVersion.txt is absent; later code
     * prints or compares it only when non-null.
     */
    private String gameVersion = null;
    /**
     * Replaced as a whole by calculateBaseGameList or tryToLoadGameList; while empty, checkPackage
     * can clear missing references only through other mod packages and the group and prefix rules.
     */
    private Set<String> baseGameList = new HashSet<>();

    public GameInfoController(CentralController centralController) {
        this.centralController = centralController;
        // The central controller must already hold its main view controller, because this
        // reference is cached once here.
        this.mainViewController = centralController.getMainViewController();
        // Reads the version only once, since checkGameVersion returns early when gameVersion is
        // already set.
        checkGameVersion();
        if(gameVersion != null) {
            System.out.println("[GAME-VERSION]: " + gameVersion);
        }
    }

    /**
     * Returns silently when the Sims folder path is blank, the folder or Options.ini is missing,
     * or the file cannot be read.
     */
    public void checkIfModsEnabled() {
        Settings settings = centralController.getStructure().getSettings();
        if(settings.getSimsFolderPath() == null || settings.getSimsFolderPath().trim().length() == 0) {
            return;
        }
        File folder = new File(settings.getSimsFolderPath());
        if(!folder.exists() || !folder.isDirectory()) {
            return;
        }
        File options = new File(folder.getAbsolutePath() + File.separator + "Options.ini");
        if(!options.exists() || !options.isFile()) {
            return;
        }
        try {
            Wini ini = new Wini(options);
            int modsdisabled = ini.get("options", "modsdisabled", int.class);
            int scriptmodsenabled = ini.get("options", "scriptmodsenabled", int.class);
            // For example, modsdisabled=0 and scriptmodsenabled=0 gives mods=true and
            // scripts=false, so the popup opens with (true, false).
            final boolean mods = modsdisabled == 0;
            final boolean scripts = scriptmodsenabled == 1;
            if(mods && scripts) {
                return;
            }
            // The popup is opened on the JavaFX thread because this method may be called from
            // another thread.
            Platform.runLater(() -> {
                mainViewController.openModsEnabledPopup(mods, scripts);
            });

        } catch (Exception e) {
        }
    }

    public void checkPackage(Package p, EditViewController editViewController) {
        checkPackage(p);
        // Scheduled after checkPackage returns, so the edit view reads the RelationsCC entry just
        // stored.
        Platform.runLater(() -> {
            editViewController.checkForRelations();
        });

    }

    /**
     * Packages without a CASP are skipped and get no RelationsCC entry.
     */
    public void checkPackage(Package p) {
        if(p.getCasp() != null) {
            CASPResource caspResource = p.getCasp();
            List<String> resources = p.getResources();
            Set<String> tgi = caspResource.getTgi_List();
            // The all-zero reference is dropped first so it never counts as missing.
            tgi.remove("0x00000000-0x00000000-0x0000000000000000");
            List<String> missing = new ArrayList<>();
            List<String> req = new ArrayList<>();

            // missing holds each referenced TGI that the package's own resources do not contain,
            // once per TGI.
            for(String item : tgi) {
                if(!resources.contains(item)) {
                    if(!missing.contains(item)) {
                        missing.add(item);
                    }
                }
            }
            // nothing is missing - done
            if(missing.size() == 0) {
                // An entry is still stored, with empty lists, so the package is recorded as having
                // no missing resources and no requirements.
                RelationsCC.add(p, missing, req);
                return;
            }

            ItemsController itemsController = centralController.getItemsController();
            // Every other package whose resources cover a missing TGI is added once to req by its
            // map key, and that TGI is cleared; the scan stops early once nothing is left.
            for(Map.Entry<String, Package> item : itemsController.fastMap.entrySet()) {
                String key = item.getKey();
                Package pack = item.getValue();
                List<String> res = pack.getResources();
                for(String st : res) {
                    if(missing.contains(st)) {
                        missing.remove(st);
                        if(!req.contains(key)) {
                            req.add(key);
                        }
                    }
                }
                if(missing.size() == 0) {
                    break;
                }
            }
            /* Check if item exists in game list */
            List<String> found = new ArrayList<>();
            for(String item : missing) {
                if(baseGameList.contains(item)) {
                    if(!found.contains(item)) {
                        found.add(item);
                    }
                }
            }
            for(String item : missing) {
                // Splits a type-group-instance string on dashes and takes the middle part as the
                // group. For "A-0x00000000-B" the group part equals "0x00000000", so the item
                // counts as found.
                String tmpString = item.split("-")[1];
                if(tmpString.matches("0x00000000")) {
                    if(!found.contains(item)) {
                        found.add(item);
                    }
                    continue;
                }
                /* Items starting with 0xBA856C78 count as found */
                if(item.startsWith("0xBA856C78".toLowerCase(Locale.ROOT))) {
                    if(!found.contains(item)) {
                        found.add(item);
                    }
                }
            }
            for(String item : found) {
                missing.remove(item);
            }

            RelationsCC.add(p, missing, req);
        }
    }

    /**
     * Blocks the calling thread until the scan, save and relation pass finish; it returns early
     * without touching the loading view if the game path is unset or missing or holds no files.
     */
    public void calculateBaseGameList(LoadingViewController loadingViewController) {
        Settings settings = centralController.getStructure().getSettings();
        String path = settings.getGamePath();
        if(path == null) {
            return;
        }
        File gamePath = new File(path);
        if(!gamePath.exists() || !gamePath.isDirectory()) {
            return;
        }
        PackFileCollection packFileCollection = new PackFileCollection(gamePath);

        File[] arr = packFileCollection.getFilesList().toArray(new File[0]);
        if(arr.length == 0) {
            return;
        }
        int size = arr.length;
        AtomicInteger pos = new AtomicInteger(0);
        loadingViewController.updateUI(size, pos.get());

        // Synchronized because many worker threads add to it at once.
        Set<String> set = Collections.synchronizedSet(new HashSet<>());

        int threadOffset = 0;
        int active = Thread.activeCount();
        int avThreads = Runtime.getRuntime().availableProcessors();
        // compensate for threads that are already running
        if(active == 6) {
            threadOffset = 1;
        }
        if(active == 7) {
            threadOffset = 2;
        }
        if(active == 8) {
            threadOffset = 3;
        }
        int threads = avThreads - active + threadOffset;

        /* Fallback if something wrong */
        if(threads < 1) {
            threads = 10;
        }

        // Files are processed in batches of size threads, and each batch is started and fully
        // joined before the next begins. With 25 files and 3 threads there are 9 batches; the last
        // holds one file, and its two null slots yield threads that do nothing.
        for(int i = 0; i < arr.length; i += threads) {
            File[] fList = new File[threads];
            for(int j = 0; j < fList.length; j++) {
                if(i+j < arr.length) {
                    fList[j] = arr[i+j];
                }
            }
            Thread[] ths = new Thread[threads];
            for(int j = 0; j < ths.length; j++) {
                final File file = fList[j];
                Thread t = new Thread(() -> {
                    if(file != null && file.exists() && file.getName().endsWith(".package")) {
                        PackageHandler.addResourcesToHashSet(file, set);
                        // Only .package files advance pos, so progress reaches size only when
                        // every listed file is a package; updateUI is called from the worker
                        // threads.
                        pos.getAndIncrement();
                        loadingViewController.updateUI(size, pos.get());
                    }
                });
                ths[j] = t;
            }
            try {
                for (Thread t : ths) {
                    t.start();
                }
                for (Thread t : ths) {
                    if (t.isAlive()) {
                        t.join();
                    }
                }
            } catch (Exception e) {
            }

        }

        /* Save to file (as txt) */
        loadingViewController.setText(GlobalValues.bundle.getString("settings_gameList_save"));
        // The new set replaces the list before saving; the label "NOT DETECTED!" is saved when no
        // game version was read.
        this.baseGameList = set;
        String version = "NOT DETECTED!";
        if(gameVersion != null) {
            version = gameVersion;
        }
        centralController.getIoController().saveGameListAsTxt(baseGameList, version, loadingViewController);

        loadingViewController.setText(GlobalValues.bundle.getString("pop_loading_recalc_title"));
        // Relations are recomputed against the new list, so a change in the game data is reflected
        // in every package's RelationsCC entry.
        calculateRelations(loadingViewController);

        Platform.runLater(() -> {
            loadingViewController.delayedReturn();
        });

        SettingsViewController settingsViewController = mainViewController.getSettingsViewController();
        if(settingsViewController != null) {
            Platform.runLater(() -> {
                settingsViewController.setUp();
            });
        }

    }

    /**
     * Keeps the current list when the loaded set is null or empty.
     */
    public void tryToLoadGameList() {
        Set<String> values = centralController.getIoController().loadGameListAsTxt();
        if(values != null && values.size() != 0) {
            this.baseGameList = values;
        }
    }


    /**
     * The version file is read from the Sims folder path, not from the game path used by
     * calculateBaseGameList.
     */
    private void checkGameVersion() {
        if(gameVersion != null) {
            return;
        }
        Settings settings = centralController.getStructure().getSettings();
        String path = settings.getSimsFolderPath();
        if(path == null) {
            return;
        }
        File gameVersionFile = new File(path + File.separator + "GameVersion.txt");
        if(!gameVersionFile.exists()) {
            return;
        }
        gameVersion = centralController.getIoController().readVersionTextFile(gameVersionFile);
    }

    /**
     * Returns the no-file text when no version is saved, the saved version plus the ok text when
     * it matches, the saved version alone when the current version is unknown, and otherwise the
     * saved version plus the mismatch text. The detected version is used as a regular expression,
     * so each dot in it matches any character.
     */
    public String getGameListVersion() {
        String value = centralController.getIoController().readTextFileVersion();
        if(value == null) {
            return GlobalValues.bundle.getString("settings_gameList_noFile");
        }
        if(gameVersion != null && value.trim().matches(gameVersion.trim())) {
            return value + " " + GlobalValues.bundle.getString("settings_gameList_ok");
        }
        return gameVersion == null ? value : value + " " + GlobalValues.bundle.getString("settings_gameList_matchError");
    }

    /**
     * Clears RelationsCC and rechecks every package in fastMap through the central controller's
     * GameInfoController, reporting progress from 1 up to size.
     */
    public void calculateRelations(LoadingViewController loadingViewController) {
        RelationsCC.clear();
        ItemsController itemsController = centralController.getItemsController();
        GameInfoController gameInfoController = centralController.getGameInfoController();
        Set<Map.Entry<String, Package>> set = itemsController.fastMap.entrySet();
        int size = set.size();
        int pos = 1;
        for(Map.Entry<String, Package> item : set) {
            Package pack = item.getValue();
            gameInfoController.checkPackage(pack);
            loadingViewController.updateUI(size, pos);
            pos++;
        }

        loadingViewController.delayedReturn();

    }

    /**
     * Same pass as above, without any progress reporting.
     */
    public void calculateRelations() {
        RelationsCC.clear();
        ItemsController itemsController = centralController.getItemsController();
        GameInfoController gameInfoController = centralController.getGameInfoController();
        Set<Map.Entry<String, Package>> set = itemsController.fastMap.entrySet();
        for(Map.Entry<String, Package> item : set) {
            Package pack = item.getValue();
            gameInfoController.checkPackage(pack);
        }
    }

    /**
     * The bar treats this pass as following earlier phases worth size + maxItems steps. For
     * example, size 100 and maxItems 50 give offset 150 and sumMax 250, and the first item reports
     * Basics.percent(250, 151).
     */
    public void calculateRelations(Label label, String base, ProgressBar progressBar) {
        RelationsCC.clear();
        ItemsController itemsController = centralController.getItemsController();
        GameInfoController gameInfoController = centralController.getGameInfoController();
        Set<Map.Entry<String, Package>> set = itemsController.fastMap.entrySet();
        int pos = 1;
        int size = set.size();
        int offset = size + GlobalValues.maxItems;
        int sumMax = size * 2 + GlobalValues.maxItems;
        for(Map.Entry<String, Package> item : set) {
            Package pack = item.getValue();
            gameInfoController.checkPackage(pack);
            // Copied into a fresh local because the lambda can only capture effectively final
            // variables, and pos keeps changing.
            int cpos = pos;
            Platform.runLater(() -> {
                label.setText(base + " [" + cpos + "/" + size + "]");
                progressBar.setProgress(Basics.percent(sumMax, offset + cpos));
            });
            pos++;
        }
    }

    /**
     * True once any list has been loaded or computed with at least one entry.
     */
    public boolean hasBaseGameList() {
        return baseGameList.size() != 0;
    }


}
