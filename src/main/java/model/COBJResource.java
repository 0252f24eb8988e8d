/*
 * Copies the price list, catalog tag numbers and instance strings from a catalog object's JSON
 * summary into collections, along with its "multi" flag. A missing array leaves its collection
 * empty, and a missing flag reads as false. An entry that can't be read as the expected type makes
 * the constructor throw JSONException.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class COBJResource implements Serializable {
    private List<Integer> prices = new ArrayList<>();
    private List<Long> tags = new ArrayList<>();
    /**
     * A set, so repeated instance strings are kept once.
     */
    private Set<String> instances = new HashSet<>();
    private boolean multiple;

    public COBJResource(JSONObject json) {
        JSONArray price = json.optJSONArray("price");
        if (price != null) for (int i = 0; i < price.length(); i++) prices.add(price.getInt(i));
        JSONArray tagList = json.optJSONArray("catalogTagList");
        if (tagList != null) for (int i = 0; i < tagList.length(); i++) tags.add(tagList.getLong(i));
        JSONArray inst = json.optJSONArray("instances");
        if (inst != null) for (int i = 0; i < inst.length(); i++) instances.add(inst.getString(i));
        multiple = json.optBoolean("multi");
    }

    public List<Integer> getPrices() {
        return prices;
    }

    public List<Long> getTags() {
        return tags;
    }

    public Set<String> getInstances() {
        return instances;
    }

    public boolean isMultiple() {
        return multiple;
    }
}
