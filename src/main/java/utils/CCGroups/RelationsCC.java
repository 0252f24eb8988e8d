/*
 * Every method is synchronized on the class. The per-key getters return fresh list copies, while
 * getCcIsMissing copies only the map, so its lists are the ones held here. add stores one
 * package's missing TGIs and required keys, and adds the package to the reverse list of each key
 * it requires. clear empties all three maps.
 */
package utils.CCGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Package;
import utils.Basics;

/* Relations between packages, keyed by clean file name: what a package misses, which packages it needs and which need it. */
public class RelationsCC {
    private static final Map<String, List<String>> ccIsMissing = new HashMap<>();
    private static final Map<String, List<String>> need = new HashMap<>();
    private static final Map<String, List<String>> isNeed = new HashMap<>();

    public static synchronized void add(Package p, List<String> missingTgis, List<String> requiredKeys) {
        String key = Basics.cleanName(p.getFile().getName());
        // Stored only when non-empty, so getCcIsMissing lists only packages that miss something.
        // An earlier entry for the key stays when the new list is empty.
        if (!missingTgis.isEmpty()) ccIsMissing.put(key, new ArrayList<>(missingTgis));
        // need is replaced on each add, while isNeed is only appended to; its entries leave only
        // through clear.
        need.put(key, new ArrayList<>(requiredKeys));
        for (String required : requiredKeys) {
            List<String> list = isNeed.computeIfAbsent(required, k -> new ArrayList<>());
            if (!list.contains(key)) list.add(key);
        }
    }

    public static synchronized void clear() {
        ccIsMissing.clear();
        need.clear();
        isNeed.clear();
    }

    public static synchronized Map<String, List<String>> getCcIsMissing() {
        return new HashMap<>(ccIsMissing);
    }

    public static synchronized List<String> getIsNeed(String key) {
        return new ArrayList<>(isNeed.getOrDefault(key, new ArrayList<>()));
    }

    public static synchronized List<String> getNeed(String key) {
        return new ArrayList<>(need.getOrDefault(key, new ArrayList<>()));
    }

    public static synchronized List<String> getMissingElement(String key) {
        return new ArrayList<>(ccIsMissing.getOrDefault(key, new ArrayList<>()));
    }
}
