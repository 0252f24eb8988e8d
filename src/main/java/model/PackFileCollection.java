/*
 * Gathers the package and script files under a base folder into a list that can be rebuilt on
 * demand. Both constructors scan at once. The one-argument form names the collection after the
 * folder and descends into subfolders, while the other is named Unsorted and, when isUnsorted is
 * true, reads only the top level. Folders whose names start with [S4MM-E] are never entered, and
 * recursion stops at GlobalValues.maxFolderDepth.
 */
package model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import utils.GlobalValues;

public class PackFileCollection {

    private String name;
    private File base;
    /**
     * Cleared on each rescan; getFilesList hands out this live list, not a copy.
     */
    private final List<File> filesList = new ArrayList<>();
    private boolean goDeep = true;

    public PackFileCollection(File base) {
        this.base = base;
        this.name = base.getName();
        calculateRelevantList();
    }

    public PackFileCollection(File base, boolean isUnsorted) {
        this.base = base;
        this.name = "Unsorted";
        this.goDeep = !isUnsorted;
        calculateRelevantList();
    }

    /**
     * Parse a folder structure and add found package files to a list
     */
    public void calculateRelevantList() {
        // Clearing first keeps a rescan from listing the same files twice.
        filesList.clear();
        calculateRelevant(base, 0);
    }

    private void calculateRelevant(File file, int level) {
        File[] files = file.listFiles();
        // listFiles returns null for a plain file or an unreadable folder, which ends the walk
        // there. Counting from level 0, a folder at level maxFolderDepth is not listed; with a
        // depth of 2, for example, only the base and its direct subfolders are read.
        if (files == null || level == GlobalValues.maxFolderDepth || (file.isDirectory() && file.getName().startsWith("[S4MM-E]"))) {
            return;
        }
        for (File item : files) {
            if (item.isDirectory() && !item.getName().startsWith("[S4MM-E]") && goDeep) {
                calculateRelevant(item, level + 1);
            } else if (!item.isDirectory() && item.isFile()) {
                // Suffixes are matched case-sensitively, and the OFF variants keep unloaded files
                // in the list too.
                if (item.getName().endsWith(".package") || item.getName().endsWith(".packageOFF") || item.getName().endsWith(".ts4script") || item.getName().endsWith(".ts4scriptOFF")) {
                    filesList.add(item);
                }
            }

        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getBase() {
        return base;
    }

    /**
     * Changing the base does not rescan; calculateRelevantList must be called afterwards to
     * refresh the list.
     */
    public void setBase(File base) {
        this.base = base;
    }

    public List<File> getFilesList() {
        return filesList;
    }

    public int getSize() {
        return filesList.size();
    }

    public List<String> getFileNameList() {
        List<String> names = new ArrayList<>();
        for (File item : filesList) {
            names.add(item.getName());
        }
        return names;
    }
}
