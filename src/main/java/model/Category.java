/*
 * A user category with a name, a random id, display and auto-tag switches, a duplicate-free tag
 * list and a set of clean package names. getMap inverts the package sets of many categories into a
 * map from package name to category ids.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class Category implements Serializable {
    //clean package name -> ids of its categories, used for packages without cached infos
    public static HashMap<String, Set<Integer>> map = new HashMap<>();

    private String name;
    //0 is "no category", 1, -1 and -2 are taken by the cc swiper
    private int id = ThreadLocalRandom.current().nextInt(2, Integer.MAX_VALUE);
    private boolean display = true;
    private boolean autoTag = true;
    private List<String> tags = new ArrayList<>();
    private Set<String> packages = new HashSet<>();

    public Category(String name) {
        this.name = name;
    }

    /**
     * Example: category A with id 5 and packages p and q, plus category B with id 7 and package p,
     * gives {p=[5, 7], q=[5]}. The static map is not touched.
     */
    public static HashMap<String, Set<Integer>> getMap(List<Category> categories) {
        HashMap<String, Set<Integer>> result = new HashMap<>();
        for (Category c : categories) {
            for (String p : c.packages) result.computeIfAbsent(p, k -> new HashSet<>()).add(c.id);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public boolean isAutoTag() {
        return autoTag;
    }

    public void setAutoTag(boolean autoTag) {
        this.autoTag = autoTag;
    }

    public List<String> getTags() {
        return tags;
    }

    public void addTag(String tag) {
        // The linear contains check keeps tags free of duplicates, in insertion order.
        if (!tags.contains(tag)) tags.add(tag);
    }

    public void removeTag(String tag) {
        tags.remove(tag);
    }

    public void addPackage(String cleanName) {
        packages.add(cleanName);
    }

    public void removePackage(String cleanName) {
        packages.remove(cleanName);
    }
}
