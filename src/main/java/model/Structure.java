/*
 * Groups the settings with the category list and an id-to-category index. The index is a separate
 * map that recreateIdMap must rebuild after the list changes, and categoriesTagMap builds a new
 * tag lookup on each call.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Structure implements Serializable {
    private Settings settings;
    private List<Category> categories = new ArrayList<>();
    private HashMap<Integer,Category> categoryIDMap = new HashMap<>();

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Only categories whose isAutoTag is true contribute. When two share a tag, the later one in
     * the list wins.
     */
    public HashMap<String, Category> categoriesTagMap() {
        HashMap<String, Category> map = new HashMap<>();
        for (Category item : categories) {
            if (item.isAutoTag()) {
                for (String value : item.getTags()) map.put(value, item);
            }
        }
        return map;
    }

    /**
     * setCategories does not rebuild this index. With duplicate ids, the last category in the list
     * is kept.
     */
    public void recreateIdMap(){
        categoryIDMap = new HashMap<>();
        for(Category item : categories){
            categoryIDMap.put(item.getId(),item);
        }
    }

    public HashMap<Integer, Category> getCategoryIDMap() {
        return categoryIDMap;
    }
}
