/*
 * Turns the JSON summary of a CAS part into sets of age-gender, body-type and outfit values, plus
 * its TGI and instance strings. The main part is read first, then each entry of "multi" in the
 * same way through addPart. Body types and outfits therefore collect from every part.
 * ageGenders_Tags keeps only the main part's bits, while appropriate_ageGenders_Tags gathers the
 * bits of all parts. A part counts as a recolor when it has no geometry and its main body type is
 * not one listed as having none.
 */
package model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import model.CASP.AgeGender;
import model.CASP.BodyType;
import model.CASP.CASPMapper;
import model.CASP.OutfitCategory;

public class CASPResource implements Serializable {
    /**
     * Bit i maps to AgeGender.values()[i], so the enum's declaration order has to line up with
     * this array. For example, 0x2001 sets 0x1 and 0x2000, which gives values()[0] and
     * values()[8]. Bits not in the table are ignored.
     */
    private static final long[] AGE_GENDER_BITS = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x1000, 0x2000};

    public Set<AgeGender> appropriate_ageGenders_Tags = new HashSet<>();
    private Set<AgeGender> ageGenders_Tags;
    private Set<BodyType> bodyTypes = new HashSet<>();
    private Set<OutfitCategory> outfitCategory = new HashSet<>();
    private Set<String> tgi_List = new HashSet<>();
    private Set<String> instances = new HashSet<>();
    private boolean multiple;
    private boolean recolor;

    public CASPResource(JSONObject json) {
        // A missing "agegender" reads as 0 and gives an empty set.
        ageGenders_Tags = toAgeGenders(json.optLong("agegender"));
        appropriate_ageGenders_Tags.addAll(ageGenders_Tags);
        BodyType mainType = CASPMapper.getBodyType((int) json.optLong("bodytype"));
        addPart(json);

        JSONArray multi = json.optJSONArray("multi");
        // True only when "multi" is present and has at least one entry.
        multiple = multi != null && !multi.isEmpty();
        if (multi != null) {
            for (int i = 0; i < multi.length(); i++) {
                // An entry that is not a JSON object makes getJSONObject throw, and the
                // constructor passes that on to its caller.
                JSONObject part = multi.getJSONObject(i);
                appropriate_ageGenders_Tags.addAll(toAgeGenders(part.optLong("agegender")));
                addPart(part);
            }
        }

        JSONArray tgis = json.optJSONArray("TGI_List");
        if (tgis != null) for (int i = 0; i < tgis.length(); i++) tgi_List.add(tgis.getString(i));
        JSONArray inst = json.optJSONArray("instances");
        if (inst != null) for (int i = 0; i < inst.length(); i++) instances.add(inst.getString(i));

        // A missing "hasGeom" reads as false, so such a part is a recolor unless mainType is in
        // partsWithoutGeom.
        recolor = !json.optBoolean("hasGeom") && !Arrays.asList(CASPMapper.partsWithoutGeom).contains(mainType);
    }

    private void addPart(JSONObject part) {
        bodyTypes.add(CASPMapper.getBodyType((int) part.optLong("bodytype")));
        JSONArray flags = part.optJSONArray("casFlags");
        if (flags == null) return;
        for (int i = 0; i < flags.length(); i++) {
            JSONObject flag = flags.getJSONObject(i);
            // Each flag can add up to two body types: one from its tag through getElement and one
            // from its value through getTag. A null result means the code is unmapped and is
            // skipped. The same value is also matched against every outfit category except NONE.
            int tag = (int) flag.optLong("tag");
            int value = (int) flag.optLong("value");
            BodyType element = CASPMapper.getElement(tag);
            BodyType sub = CASPMapper.getTag(value);
            if (element != null) bodyTypes.add(element);
            if (sub != null) bodyTypes.add(sub);
            for (OutfitCategory outfit : OutfitCategory.values()) {
                if (outfit != OutfitCategory.NONE && outfit.getValue() == value) outfitCategory.add(outfit);
            }
        }
    }

    private static Set<AgeGender> toAgeGenders(long bits) {
        Set<AgeGender> set = new HashSet<>();
        for (int i = 0; i < AGE_GENDER_BITS.length; i++) {
            if ((bits & AGE_GENDER_BITS[i]) != 0) set.add(AgeGender.values()[i]);
        }
        return set;
    }

    public Set<AgeGender> getAgeGenders_Tags() {
        return ageGenders_Tags;
    }

    public Set<AgeGender> getAppropriate_ageGenders_Tags() {
        return appropriate_ageGenders_Tags;
    }

    public Set<BodyType> getBodyTypes() {
        return bodyTypes;
    }

    public Set<OutfitCategory> getOutfitCategory() {
        return outfitCategory;
    }

    public Set<String> getTgi_List() {
        return tgi_List;
    }

    public Set<String> getInstances() {
        return instances;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public boolean isRecolor() {
        return recolor;
    }
}
