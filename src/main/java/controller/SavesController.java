/*
 * Collects save games from the "saves" subfolder of the Sims folder path. Files starting with
 * "Slot_" are grouped by the part of the name before the first dot. Each group holding a ".save"
 * file becomes one SaveItem, with that file as its main file and the rest as versions. sortFiles
 * rebuilds the set on each call, and exportImages passes it to TrayUtils.
 */
package controller;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import model.SaveItem;
import model.Settings;

import utils.TrayUtils;

public class SavesController {
    private File saveFolder;
    private Settings settings;
    private CentralController centralController;

    private Set<SaveItem> saveItems = new HashSet<>();

    public SavesController(CentralController centralController){
        this.centralController = centralController;
        this.settings = centralController.getStructure().getSettings();
        // saveFolder stays null when the folder is missing, and sortFiles then leaves the set
        // empty.
        File file = new File(settings.getSimsFolderPath() + File.separator + "saves");
        if(file.exists() && file.isDirectory()){
            this.saveFolder = file;
        }
    }

    public void sortFiles(){
        // Cleared first, so a missing or empty folder leaves no stale items.
        saveItems.clear();
        if(saveFolder == null) return;
        File[] files = saveFolder.listFiles();
        if(files == null || files.length == 0) return;
        Map<String, Set<File>> map = new HashMap<>();
        for(File item : files){
            String itemName = item.getName();
            if(item.isFile() && itemName.startsWith("Slot_")){
                // Both "Slot_7.save" and "Slot_7.save.ver1" give the key "Slot_7" and land in one
                // group.
                String slotName = itemName.split("\\.")[0];
                Set<File> slotFiles = new HashSet<>();
                if(map.containsKey(slotName)){
                    slotFiles = map.get(slotName);
                }
                slotFiles.add(item);
                map.put(slotName, slotFiles);
            }
        }
        for (Set<File> fileSet : map.values()){
            File mainFile = null;
            Set<File> versions = new HashSet<>();
            for (File f : fileSet){
                // If two files of a group end in ".save", the one visited last in HashSet order
                // becomes the main file.
                if(f.getName().endsWith(".save")){
                    mainFile = f;
                }else{
                    versions.add(f);
                }
            }
            // A group without a ".save" file is dropped together with its versions.
            if(mainFile != null) {
                SaveItem saveItem = new SaveItem(mainFile, versions);
                saveItems.add(saveItem);
            }
        }
    }

    public void exportImages(){
        TrayUtils.exportSaveImages(settings, saveItems);
    }

    /**
     * Returns the live set, which the next sortFiles call clears and refills.
     */
    public Set<SaveItem> getSaveItems() {
        return saveItems;
    }
}
