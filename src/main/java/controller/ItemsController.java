/*
 * Loads mod files ending in .package, .ts4script or their OFF forms from the settings path into
 * fastMap, keyed by cleaned file name, and reports progress to JavaFX controls through
 * Platform.runLater. The first load splits each folder's files round-robin across worker threads
 * and handles the folders one after another. It takes each package from the IOController cache or
 * parses and saves it, bans unreadable ones, and gives a "[Dn]" prefix to files whose key is
 * already taken. It then builds a pool of GlobalValues.maxItems item views, which getItem hands
 * out in turn and reuses once every slot has been used. The progress counters are shared by all
 * loader threads.
 */
package controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;

import model.Package;
import model.PackFileCollection;
import model.Settings;
import model.Structure;

import utils.Basics;
import utils.CCGroups.AbnormalCC;
import utils.CCGroups.BannedCC;
import utils.CCGroups.DupCC;
import utils.GlobalValues;
import utils.PackageHandler;

import view.ItemViews.PackageItemViewController;
import view.PackView.PackViewController;

public class ItemsController {
    /**
     * Cleaned file name to the pooled view that currently shows that package. When a view is
     * reused, its old key is removed. Loader, UI and background threads all reach it, hence the
     * synchronized wrapper.
     */
    private final Map<String, PackageItemViewController> map = Collections.synchronizedMap(new HashMap<>());
    /**
     * Cleaned file name to parsed Package. A value can be null when parsing failed in
     * loadCCInHashFile or loadCPItemInHash, and get() treats such a key as free.
     */
    public Map<String, Package> fastMap  = Collections.synchronizedMap(new HashMap<>());
    /**
     * Pool of view controllers with one slot per GlobalValues.maxItems. preLoadItem fills it
     * during the first load, and getItem indexes it with arrayPos modulo the pool size.
     */
    private PackageItemViewController[] uiItems;
    /**
     * Counts the views handed out so far. It only grows, and only its remainder by the pool size
     * selects a slot.
     */
    private int arrayPos = 0;
    private final CentralController centralController;

    // Progress counters that are also used in Threads
    private int currentProgress = 0;
    /**
     * sumProgress keeps running across folders and phases to drive the overall bar.
     * currentProgress restarts for each folder or phase to drive the label.
     */
    private int sumProgress = 0;

    public ItemsController(CentralController centralController) {
        this.centralController = centralController;
    }




    /**
     * Blocks until every worker thread of both phases has joined, changing the given controls only
     * through Platform.runLater. Phase one loads files folder by folder; phase two fills the view
     * pool.
     */
    public void loadAllFilesDeepDynamic(Label label, ProgressBar progressBar, HBox note, Label mem) {
        uiItems = new PackageItemViewController[GlobalValues.maxItems];
        System.out.print("[ITEMS LOADER]: Calculating size -> ");
        long startTime = System.currentTimeMillis();

        // Start Loading
        Structure structure = centralController.getStructure();
        Settings settings = structure.getSettings();
        File base = new File(centralController.getStructure().getSettings().getPath());
        Platform.runLater(() -> label.setText(GlobalValues.bundle.getString("splash_loading_calc_size")));
        File[] files = base.listFiles();

        // An unreadable or missing base folder gives null here, so loading stops with an empty
        // pool.
        if(files == null) return;
        List<PackFileCollection> fileCollections = new ArrayList<>();
        // The base folder is collected first, built with the extra true flag. Each direct
        // subdirectory then becomes its own collection, and their sizes add up to the file total.
        fileCollections.add(new PackFileCollection(base, true));
        int totalSize = fileCollections.get(0).getSize();
        for (File item : files){
            if(item.isDirectory()){
                PackFileCollection pc = new PackFileCollection(item);
                totalSize += pc.getSize();
                fileCollections.add(pc);
            }
        }
        System.out.println(totalSize + " Files detected");

        // Denominator of the overall bar: each file counted twice plus the pool size. For example,
        // 500 files and 1000 items give 2000.
        int sum = totalSize * 2 + GlobalValues.maxItems;

        int threadOffset = 0;
        int active = Thread.activeCount();
        int avThreads = Runtime.getRuntime().availableProcessors();

        if (active == 6) threadOffset = 1;
        if (active == 7) threadOffset = 2;
        if (active == 8) threadOffset = 3;
        // Thread count from free processors. For example, 12 processors with 7 active threads
        // gives offset 2, so 12 - 7 + 2 = 7 workers.
        int threadCount = (avThreads - active) + threadOffset;
        if(threadCount >= avThreads) threadCount = avThreads - 5;
        // Never fewer than one worker. For example, 4 processors with 6 active threads gives 4 - 6
        // + 1 = -1, which is raised to 1.
        if(threadCount < 1) threadCount = 1;
        System.out.println("[ITEMS LOADER]: Using " + threadCount + " threads for loading");



        for(int i = 0; i < fileCollections.size(); i++){

            String currentPackName = fileCollections.get(i).getName();

            List<File> currentList = fileCollections.get(i).getFilesList();
            // Reset for each folder so the label shows progress within the current folder only.
            currentProgress = 0;
            List<Thread> threads = new ArrayList<>();
            // Round-robin split where file j goes to sublist j % threadCount. For example, 10
            // files over 3 threads give 4, 3 and 3 files. A sublist stays null when there are
            // fewer files than threads, and its worker returns at once.
            List<File>[] subList = new ArrayList[threadCount];
            int c = 0;
            for(int j = 0; j < currentList.size(); j++) {
                if(subList[c % threadCount] == null) subList[c % threadCount] = new ArrayList<>();
                subList[c % threadCount].add(currentList.get(j));
                c++;
            }
            for (int j = 0; j < threadCount; j++) {
                // A final copy of the loop index for the anonymous Runnable to capture.
                int pos = j;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<File> l = subList[pos];
                        if(l == null) return;
                        for (File item : subList[pos]) {
                            Platform.runLater(() -> {
                                // Shows used-of-maximum heap and the active thread count, posted
                                // once per file.
                                mem.setText(GlobalValues.bundle.getString("splash_mem") + " " + Basics.humanReadableByteCountSI(Runtime.getRuntime().totalMemory()) + "/" + Basics.humanReadableByteCountSI(Runtime.getRuntime().maxMemory()) + "(" + Thread.activeCount() + ")");
                            });
                            loadCCInHashFile(item, structure, currentPackName, currentList.size(), sum, label, progressBar);
                        }
                    }
                });
                threads.add(thread);
            }
            // The long-loading note appears once 20 seconds have passed. The check runs only
            // between folders, before their threads start.
            if(!note.isVisible()) {
                if(System.currentTimeMillis() - startTime > 20000){
                    System.out.println("[ITEMS LOADER]: Long loading");
                    Platform.runLater(() -> note.setVisible(true));
                }
            }
            if(fileCollections.get(i).getSize() != 0){
                System.out.println("- Folder: " + fileCollections.get(i).getName() + " (" + fileCollections.get(i).getSize() + ")");
            }
            try {
                // All workers start, then all are joined, so the next folder and its counter reset
                // begin only after this folder is finished.
                for (Thread thr : threads) {
                    thr.start();
                }
                for (Thread thr : threads) {
                    thr.join();
                }
            } catch (InterruptedException e) {
                // An interruption is only logged, and the loop goes on with the next folder.
                System.out.println(e.getMessage() + " " + e.getCause());
            }

        }
        System.out.println("[ITEMS LOADER]: All items are loaded");
        System.out.println("[ITEMS LOADER]: Clean DupMap");
        System.out.println("[UI-ITEMS LOADER]: Limit->" + GlobalValues.maxItems);
        // Phase two: pool indices 0 to maxItems-1 are dealt round-robin across the same number of
        // threads, so each slot is written by exactly one thread.
        currentProgress = 0;
        List<Thread> threads = new ArrayList<>();
        List<Integer>[] lists = new ArrayList[threadCount];
        int c = 0;
        for(int j = 0; j < uiItems.length; j++) {
            if(lists[c % lists.length] == null) lists[c % lists.length] = new ArrayList<>();
            lists[c % lists.length].add(j);
            c++;
        }
        for (int j = 0; j < threadCount; j++) {
            int pos = j;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Integer> l = lists[pos];
                    if(l == null) return;
                    for (Integer value : l) {
                        preLoadItem(value, sum, settings, label, progressBar);
                        Platform.runLater(() -> {mem.setText(GlobalValues.bundle.getString("splash_mem") + " " + Basics.humanReadableByteCountSI(Runtime.getRuntime().totalMemory()) + "/" + Basics.humanReadableByteCountSI(Runtime.getRuntime().maxMemory()) + "("+Thread.activeCount()+")");});
                    }
                }
            });
            threads.add(thread);
        }
        try {
            for (Thread thr : threads) {
                thr.start();
            }
            for (Thread thr : threads) {
                thr.join();
            }
        } catch (InterruptedException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

    }

    /**
     * Same folder scan and thread plan as the first load, with no cache, no memory label and no
     * pool phase. Only files whose key is not yet in fastMap are parsed.
     */
    public void reloadAllFilesDeep(Label label, ProgressBar progressBar) {
        // Start Loading
        Structure structure = centralController.getStructure();
        File base = new File(centralController.getStructure().getSettings().getPath());
        File[] files = base.listFiles();
        if(files == null) return;
        List<PackFileCollection> fileCollections = new ArrayList<>();
        fileCollections.add(new PackFileCollection(base, true));
        int totalSize = fileCollections.get(0).getSize();
        for (File item : files){
            if(item.isDirectory()){
                PackFileCollection pc = new PackFileCollection(item);
                totalSize += pc.getSize();
                fileCollections.add(pc);
            }
        }
        // Each file is counted once here, since this pass has no pool phase.
        int sum = totalSize;
        int threadOffset = 0;
        int active = Thread.activeCount();
        int avThreads = Runtime.getRuntime().availableProcessors();

        if (active == 6) threadOffset = 1;
        if (active == 7) threadOffset = 2;
        if (active == 8) threadOffset = 3;
        int threadCount = (avThreads - active) + threadOffset;
        if(threadCount >= avThreads) threadCount = avThreads - 5;
        if(threadCount < 1) threadCount = 1;

        for(int i = 0; i < fileCollections.size(); i++){

            String currentPackName = fileCollections.get(i).getName();

            List<File> currentList = fileCollections.get(i).getFilesList();
            currentProgress = 0;
            List<Thread> threads = new ArrayList<>();
            List<File>[] subList = new ArrayList[threadCount];
            int c = 0;
            for(int j = 0; j < currentList.size(); j++) {
                if(subList[c % threadCount] == null) subList[c % threadCount] = new ArrayList<>();
                subList[c % threadCount].add(currentList.get(j));
                c++;
            }
            for (int j = 0; j < threadCount; j++) {
                int pos = j;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<File> l = subList[pos];
                        if(l == null) return;
                        for (File item : l) {
                            reloadCCInHashFile(item, structure, currentPackName, currentList.size(), sum, label, progressBar);
                        }
                    }
                });
                threads.add(thread);
            }

            try {
                for (Thread thr : threads) {
                    thr.start();
                }
                for (Thread thr : threads) {
                    thr.join();
                }
            } catch (InterruptedException e) {
                System.out.println(e.getMessage() + " " + e.getCause());
            }

        }
    }

    /**
     * Handles one file of a loader thread. Cache hit, fresh parse plus cache save, or duplicate
     * rename are chosen by whether the cleaned key is free. Every file, including directories and
     * other extensions, advances the progress counters.
     */
    public void loadCCInHashFile(File item, Structure structure, String packName, int lengthCurrent, int length, Label label, ProgressBar progressBar){
        String filename = item.getName();
        Settings settings = structure.getSettings();
        System.out.println("\t|-- "+item.getName());
        if(!item.isDirectory()){
            if(filename.endsWith(".package") || filename.endsWith(".packageOFF") || filename.endsWith(".ts4script") || filename.endsWith(".ts4scriptOFF")){
                // A taken key means another file with the same cleaned name was seen first,
                // possibly in another folder, so this one is renamed. A key stored with null
                // counts as free and is loaded again.
                if(fastMap.get(Basics.cleanName(item.getName())) == null){
                    // Try to load Package from cache
                    Package p = IOController.loadPackage(settings, item);
                    // If no package is found read it from its file
                    if(p == null) {
                        p = PackageHandler.readPackage(item, structure);
                        // A freshly parsed result is written to the cache so the next start can
                        // skip parsing.
                        IOController.savePackage(p, settings);
                    }
                    // Stored even when parsing gave null, which marks the key as seen.
                    fastMap.put(Basics.cleanName(item.getName()), p);
                    if(p != null)
                        p.setFile(item);
                    // Check if it was an abnormal cc
                    if(p == null || p.isImportProblem()){
                        BannedCC.add(item);
                        AbnormalCC.addToMap(item, 3);
                    }
                    // Register file for duplicate check if non null
                    if(p != null)
                        handleFileSize(p);
                    // Check for thumbnail problems
                    if(p != null)
                        PackageHandler.checkPackageImage(p, settings);

                }else{
                    handleDupFile(item, structure);
                }
            }
        }
        // Counting even skipped files keeps currentProgress in step with lengthCurrent, the
        // folder's file count.
        countProgress();
        Platform.runLater(() -> {
            label.setText(GlobalValues.bundle.getString("splash_loading_pack")+" [" + packName + "] " + currentProgress + "/" + lengthCurrent);
        });
        Platform.runLater(() -> {
            progressBar.setProgress(percent(length, sumProgress));
        });
    }
    /**
     * Reload counterpart with no cache use. Banned files are skipped. A failed parse is not stored
     * in fastMap; instead the file is banned, written to the bad-file log and entered as abnormal
     * with code 4.
     */
    public void reloadCCInHashFile(File item, Structure structure, String packName, int lengthCurrent, int length, Label label, ProgressBar progressBar){
        String filename = item.getName();
        if(!item.isDirectory()){
            if(filename.endsWith(".package") || filename.endsWith(".packageOFF") || filename.endsWith(".ts4script") || filename.endsWith(".ts4scriptOFF")){
                if(fastMap.get(Basics.cleanName(item.getName())) == null){
                    if(!BannedCC.isBanned(item)){
                        Package p = PackageHandler.readPackage(item, structure);
                        if(p != null){
                            fastMap.put(Basics.cleanName(item.getName()), p);
                            handleFileSize(p);
                        }else{
                            if(!BannedCC.isBanned(item)){
                                BannedCC.add(item);
                                IOController.writeBadFile("Name: " + item.getName() + " | Path: " + item.getAbsolutePath());
                                AbnormalCC.addToMap(item, 4);
                            }
                        }
                    }
                }
            }
        }
        countProgress();
        Platform.runLater(() -> {
            label.setText("Loading Pack: [" + packName + "] " + currentProgress + "/" + lengthCurrent);
        });
        Platform.runLater(() -> {
            progressBar.setProgress(percent(length, sumProgress));
        });
    }

    /**
     * Single-file, synchronous version of the first load: no cache, no ban handling and no
     * progress output. A taken key leads to the same duplicate rename.
     */
    public void loadCPItemInHash(File item, Structure structure){
        String filename = item.getName();
        if(!item.isDirectory()){
            if(filename.endsWith(".package") || filename.endsWith(".packageOFF") || filename.endsWith(".ts4script") || filename.endsWith(".ts4scriptOFF")){
                if(fastMap.get(Basics.cleanName(item.getName())) == null){
                    Package p = PackageHandler.readPackage(item, structure);
                    fastMap.put(Basics.cleanName(item.getName()), p);
                    if(p != null)
                        handleFileSize(p);
                }else{
                    handleDupFile(item, structure);
                }
            }
        }
    }

    /**
     * Rechecks the thumbnails of loaded packages. Any package whose image source becomes 4 gets
     * its visible view reloaded and its cache entry rewritten, and is counted in the message shown
     * at the end.
     */
    public void checkForCacheThumbnails(Settings settings, ProgressBar bar, Label label){
        int changes = 0;
        Package[] packages = new Package[0];
        int count = 0;
        boolean isOK = false;
        // Snapshots the values with up to three attempts. If all three throw, the array stays
        // empty and nothing is checked.
        while (!isOK && count < 3) {
            try{
                packages = fastMap.values().toArray(Package[]::new);
                isOK = true;
            }catch (Exception e){
                count++;
            }
        }
        final int size = packages.length;
        for (int i = 0; i < packages.length; i++) {
            Package current = packages[i];
            // Only packages with an existing file, a CASP or COBJ part, and image source 0 or 2
            // are rechecked.
            if(current != null && current.getFile() != null && current.getFile().exists()
                    && (current.getCasp() != null || current.getCobj() != null)
                    && (current.getImageSource() == 0 || current.getImageSource() == 2)){
                String key = Basics.cleanName(current.getFile().getName());
                PackageHandler.checkPackageImage(current, settings);
                if(current.getImageSource() == 4){
                    if(map.containsKey(key)){
                        PackageItemViewController item = map.get(key);
                        item.load(current);
                    }
                    IOController.savePackage(current, settings);
                    changes++;
                    fastMap.put(key, current);
                }
            }
            // A final copy for the lambda. The label shows a 1-based position, such as 1/250 for
            // the first package.
            int finalI = i;
            Platform.runLater(() -> {
                label.setText((finalI +1) + "/" + size);
                bar.setProgress(percent(size, finalI+1));
            });
        }
        centralController.getMainViewController().displayMessage(changes + " " + GlobalValues.bundle.getString("pop_loading_analyze_result"), 2000, 200);
    }


    public PackageItemViewController getMapItem(String key){
        return map.get(key);
    }

    public Package getPackItem(String key){
        return fastMap.get(key);
    }

    /**
     * Gives null both for a missing key and for a key stored with a null package.
     */
    public Package getPackItemOrNull(String key){
        if(fastMap.containsKey(key)) return fastMap.get(key);
        return null;
    }

    public void removeFromPackMap(String key){
        fastMap.remove(key);
    }


    // loader threads count together
    private synchronized void countProgress() {
        sumProgress++;
        currentProgress++;
    }

    /**
     * Fraction from 0 to 1 for a ProgressBar. For example, max 2000 and v 500 give 0.25. A max of
     * zero yields infinity or NaN from the double division instead of throwing.
     */
    private double percent(int max, int v) {
        return (100.0 * v) / max / 100.0;
    }



    /**
     * Renames the later file to "[Dn]" plus its cleaned name, using the smallest n whose key is
     * free, then parses it and stores it under the new key. If a rename fails, the next n is
     * tried. After 199 attempts the file stays as it was and is not added.
     */
    private void handleDupFile(File file, Structure structure){
        Package p = fastMap.get(Basics.cleanName(file.getName()));
        int count = 1;
        boolean renamed = false;

        // Strip an existing "[Dn]" prefix before renumbering
        String name = Basics.cleanName(file.getName());
        // Removes an existing prefix whose bracket closes within the first six characters, so
        // "[D3]foo.package" becomes "foo.package" and is renumbered from [D1] instead of stacking
        // prefixes.
        int closeBracket = name.indexOf("]");
        if(name.startsWith("[D") && closeBracket > 0){
            if(closeBracket <= 5 && name.length() > (closeBracket+1)){
                if(name.length() >= 4 && Character.isDigit(name.charAt(2))) name = name.substring(closeBracket+1);
            }
        }

        while(!renamed && count < 200){
            String posName = Basics.cleanName("[D"+count+"]"+name);
            if(fastMap.get(posName) == null){
                // The new name on disk is built from the cleaned name, not from the file's
                // original name.
                File renamedFile = new File(file.getParentFile().getAbsolutePath() + File.separator + "[D"+count+"]" + name);
                renamed = file.renameTo(renamedFile);
                if(renamed){
                    if(renamedFile.exists()){
                        Package renamedPackage = PackageHandler.readPackage(renamedFile, structure);
                        fastMap.put(Basics.cleanName(renamedFile.getName()), renamedPackage);
                        if(renamedPackage != null)
                            handleFileSize(renamedPackage);
                    }
                }
            }
            count++;
        }
    }


    /**
     * Resizes all mapped views on a new background thread and returns at once.
     */
    public void resizeItems(){
        Thread thread = new Thread(() -> {
            for (PackageItemViewController item : map.values()) {
                item.setSize();
            }
        });
        thread.start();
    }

    /**
     * Creates the view for one pool slot and advances progress against the shared denominator sum.
     */
    public void preLoadItem(int pos, int sum, Settings settings, Label label, ProgressBar progressBar){
        uiItems[pos] = new PackageItemViewController(settings, centralController);
        countProgress();
        Platform.runLater(() -> {
            label.setText(GlobalValues.bundle.getString("splash_loading_elements") + " " + currentProgress + "/" + GlobalValues.maxItems);
        });
        Platform.runLater(() -> {
            progressBar.setProgress(percent(sum, sumProgress));
        });
    }

    /**
     * Returns null when no view is bound to the package. The package must have a file, or the name
     * lookup throws.
     */
    public PackageItemViewController getItemOrEmpty(Package p){
        String cleanName = Basics.cleanName(p.getFile().getName());
        if(map.containsKey(cleanName)){
            return map.get(cleanName);
        }
        return null;
    }
    /**
     * Returns the bound view after refreshing its categories. Otherwise it takes slot arrayPos %
     * maxItems, drops that view from the selection, closes its pack view if it has a home view,
     * unbinds its old key and binds it to p. For example, with 1000 slots, the 1004th request
     * reuses slot 3. Requires the pool filled by the first load, since an unfilled slot is null.
     */
    public PackageItemViewController getItem(Package p){
        String cleanName = Basics.cleanName(p.getFile().getName());
        if(map.containsKey(cleanName)){
            PackageItemViewController packageItemViewController = map.get(cleanName);
            if(packageItemViewController != null)
                packageItemViewController.displayCategories();
            return packageItemViewController;
        }
        PackageItemViewController c = uiItems[arrayPos % GlobalValues.maxItems];
        centralController.selectionController.removePackItemView(c);

        PackViewController packView = c.getPackViewController();
        if(packView != null)
            if(packView.hasHomeView()) packView.closePack();

        // Removes every key still pointing at this view, so one view never backs two packages.
        map.values().removeIf(c::equals);
        // Loading runs later on the FX thread, so the returned view can still show its old package
        // briefly.
        Platform.runLater(() -> c.load(p));
        map.put(cleanName, c);
        arrayPos++;
        return c;
    }
    /**
     * Same reuse rule, except that the reused view's pack is not closed when it is the caller's
     * own pack view.
     */
    public PackageItemViewController getItem(Package p, PackViewController packViewController){
        String cleanName = Basics.cleanName(p.getFile().getName());
        if(map.containsKey(cleanName)){
            PackageItemViewController packageItemViewController = map.get(cleanName);
            if(packageItemViewController != null)
                packageItemViewController.displayCategories();
            return packageItemViewController;
        }
        PackageItemViewController c = uiItems[arrayPos % GlobalValues.maxItems];
        centralController.selectionController.removePackItemView(c);

        PackViewController packView = c.getPackViewController();
        if(packView != null) {
            if (packView.hasHomeView() && packView != packViewController) packView.closePack();
        }

        map.values().removeIf(c::equals);
        Platform.runLater(() -> c.load(p));
        map.put(cleanName, c);
        arrayPos++;
        return c;
    }

    public PackageItemViewController getPackItemIfExists(Package p) {
        String cleanName = Basics.cleanName(p.getFile().getName());
        if (map.containsKey(cleanName)) return map.get(cleanName);
        return null;
    }

    /**
     * Registers the package's file with DupCC only when the file exists.
     */
    private void handleFileSize(Package p){
        File file = p.getFile();
        if(file != null && file.exists()){
            DupCC.addFile(file);
        }
    }


}
