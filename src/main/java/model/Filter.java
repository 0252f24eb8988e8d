/*
 * Decides whether one Package matches a set of user-chosen criteria. Callers set the criteria
 * through the setters, whose defaults let every item through, and then call passesFilter for each
 * item. That runs the category, search, stats and checkCCSwiper tests in that order and stops at
 * the first failure. Only after those does the pack type pick one type-specific test: for CASP,
 * COBJ or CLIP resources, or for packages with none of the three. filterIsEmpty reports whether
 * the fields it examines are still at their defaults.
 */
package model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import model.CASP.AgeGender;
import model.CASP.BodyType;
import model.CASP.OutfitCategory;

public class Filter {

    /**
     * NONE skips the type-specific stage; every other value picks which resource test in checkType
     * runs.
     */
    private PackType packType = PackType.NONE;
    private String search = "";
    private List<AgeGender> ageGenders = new ArrayList<>();
    private List<BodyType> acceptedBodyTypes = new ArrayList<>();
    private OutfitCategory outfitCategory = OutfitCategory.NONE;
    /**
     * Zero means no tag filter; any other value must appear among the COBJ resource's tags.
     */
    private int cobjTag = 0;
    /**
     * The default bounds span the whole int range, so any price is in range until they are
     * narrowed; both bounds are inclusive.
     */
    private int price_Min = Integer.MIN_VALUE;
    private int price_Max = Integer.MAX_VALUE;
    private boolean isUnloaded = false;
    private boolean isLoaded = false;
    private boolean isMerged = false;
    private boolean isRecolor = false;
    private boolean isS4SPosePack = false;
    /**
     * Zero disables the category test; any other value must be in the package's category set.
     */
    private int categoryId = 0;
    private boolean onlyWithThumbnails = false;
    private boolean onlyNewCC = false;

    public void setPackType(PackType packType) {
        this.packType = packType;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later edits to that list change the
     * filter.
     */
    public void setAgeGenders(List<AgeGender> ageGenders) {
        this.ageGenders = ageGenders;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    /**
     * Like setAgeGenders, the list is shared with the caller rather than copied.
     */
    public void setAcceptedBodyTypes(List<BodyType> acceptedBodyTypes) {
        this.acceptedBodyTypes = acceptedBodyTypes;
    }

    public void setCobjTag(int cobjTag) {
        this.cobjTag = cobjTag;
    }

    public void setPrice_Min(int price_Min) {
        this.price_Min = price_Min;
    }

    public void setPrice_Max(int price_Max) {
        this.price_Max = price_Max;
    }

    public void setUnloaded(boolean unloaded) {
        isUnloaded = unloaded;
    }

    public void setLoaded(boolean loaded) {
        isLoaded = loaded;
    }

    public void setMerged(boolean merged) {
        isMerged = merged;
    }

    public void setRecolor(boolean recolor) {
        isRecolor = recolor;
    }

    public void setOutfitCategory(OutfitCategory outfitCategory) {
        this.outfitCategory = outfitCategory;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setS4SPosePack(boolean s4SPosePack) {
        isS4SPosePack = s4SPosePack;
    }

    public void setOnlyWithThumbnails(boolean onlyWithThumbnails) {
        this.onlyWithThumbnails = onlyWithThumbnails;
    }

    public void setOnlyNewCC(boolean onlyNewCC) {
        this.onlyNewCC = onlyNewCC;
    }

    /**
     *
     * @param item package file
     * @return if a pkg file passes all filter options
     */
    public boolean passesFilter(Package item) {
        if (!checkType(item)) {
            return false;
        }
        return true;
    }

    /**
     *
     * @param item package file
     * @return if a package passes a specific filter by type CASP, COBJ etc
     */
    private boolean checkType(Package item) {
        // The general tests short-circuit, so a type-specific test only sees items that already
        // passed the category, search, stats and swiper tests.
        if (!checkCategory(item)) {
            return false;
        }
        if (!checkSearch(item)) {
            return false;
        }
        if (!checkStats(item)) {
            return false;
        }
        if (!checkCCSwiper(item)) {
            return false;
        }

        // Exactly one type-specific test decides the result; OTHER keeps only packages that have
        // no COBJ, CASP or CLIP resource at all.
        if (packType == PackType.CASP) {
            return checkCASP(item);
        } else if (packType == PackType.BMI) {
            return checkCOBJ(item);
        } else if (packType == PackType.CLIP) {
            return checkClip(item);
        } else if (packType == PackType.OTHER) {
            return item.getCobj() == null && item.getCasp() == null && item.getClip() == null;
        } else if (packType == PackType.NONE) {
            return true;
        }
        // Pack types without a branch above, such as CASPANDCOBJ, reach this line and reject every
        // item.
        return false;
    }

    private boolean checkCCSwiper(Package item) {
        // With neither swiper option on, this test passes every item.
        if (!onlyNewCC && !onlyWithThumbnails) {
            return true;
        }
        // An image source of zero counts as having no thumbnail.
        boolean hasImage = item.getImageSource() != 0;
        // A package counts as new only while its category set holds none of the values -1, -2 and
        // 1.
        boolean isNew = !item.getCategories().contains(-1) &&
                        !item.getCategories().contains(-2) &&
                        !item.getCategories().contains(1);

        if(onlyNewCC && !isNew) {
            return false;
        }

        // With onlyNewCC alone, a new item passes here; with onlyWithThumbnails it also needs an
        // image, so an item with image source 0 fails.
        return !onlyWithThumbnails || hasImage;
    }

    private boolean checkCategory(Package item) {
        if (categoryId == 0) {
            return true;
        }
        return item.hasCategory(categoryId);
    }

    /**
     *
     * @param item package file
     * @return if a filter by package stats passes
     */
    private boolean checkStats(Package item) {
        // A file name ending in OFF marks a package as unloaded, so isUnloaded keeps only those
        // and isLoaded keeps only the rest. Items without a file pass both tests, and setting both
        // flags rejects every item that has a file.
        if (isUnloaded && item.getFile() != null && !item.getFile().getName().endsWith("OFF")) {
            return false;
        }
        if (isLoaded && item.getFile() != null && item.getFile().getName().endsWith("OFF")) {
            return false;
        }

        // Merged means the CASP or the COBJ resource reports isMultiple; a package with neither
        // resource fails.
        if (isMerged) {
            boolean caspMerged = item.getCasp() != null && item.getCasp().isMultiple();
            boolean cobjMerged = item.getCobj() != null && item.getCobj().isMultiple();
            if (!caspMerged && !cobjMerged) {
                return false;
            }
        }

        // Recolor status is read only from the CASP resource, so packages without one fail while
        // this flag is set.
        if (isRecolor && (item.getCasp() == null || !item.getCasp().isRecolor())) {
            return false;
        }

        return true;
    }

    /**
     *
     * @param item package file
     * @return if a search filter passes
     */
    private boolean checkSearch(Package item) {
        // Blank or whitespace-only search text disables the test.
        if (search.trim().length() == 0) {
            return true;
        }
        // The file must exist on disk. Only its name is searched, lowercased and trimmed, while
        // the search text is used as stored; for example "hair" matches "Long_Hair.package".
        if (item.getFile() != null && item.getFile().exists()) {
            String name = item.getFile().getName().toLowerCase(Locale.ROOT).trim();
            if (name.contains(search)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     *
     * @param item package file
     * @return if the CASP Filter passes
     */
    private boolean checkCASP(Package item) {
        if (item.getCasp() == null) {
            return false;
        }
        CASPResource resource = item.getCasp();

        // The chosen outfit category must be one of the categories the resource lists.
        if (outfitCategory != OutfitCategory.NONE) {
            Set<OutfitCategory> outfitCategoryList = resource.getOutfitCategory();
            if (!outfitCategoryList.contains(outfitCategory)) {
                return false;
            }
        }

        // Every selected age/gender must be among the resource's tags; selecting two requires
        // both.
        if (ageGenders.size() != 0) {
            Set<AgeGender> ageGenderList = resource.appropriate_ageGenders_Tags;
            for (AgeGender it : ageGenders) {
                if (!ageGenderList.contains(it)) {
                    return false;
                }
            }
        }

        // Body types work the other way, where one shared value is enough. For example, accepted
        // {A, B} and resource {B, C} passes, while an empty resource set fails.
        if (acceptedBodyTypes.size() != 0) {
            Set<BodyType> bodyTypes = resource.getBodyTypes();
            for (BodyType it : bodyTypes) {
                if (acceptedBodyTypes.contains(it)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     *
     * @param item package file
     * @return if the COBJ Filter passes
     */
    private boolean checkCOBJ(Package item) {
        if (item.getCobj() == null) {
            return false;
        }
        COBJResource resource = item.getCobj();
        // At least one price must fall within the inclusive bounds, and an empty price list leaves
        // this false and rejects the item. For example, bounds 100..500 and prices [50, 300] pass
        // on 300.
        boolean priceIsOk = false;
        List<Integer> prices = resource.getPrices();
        for (Iterator<Integer> it = prices.iterator(); it.hasNext(); ) {
            int value = it.next();
            if (value >= price_Min && value <= price_Max) {
                priceIsOk = true;
                break;
            }
        }

        // The cast makes contains compare a boxed Long against the tag entries, since a boxed
        // Integer never equals a Long.
        boolean tagIsOk = cobjTag == 0 || resource.getTags().contains((long) cobjTag);

        return tagIsOk && priceIsOk;
    }

    private boolean checkClip(Package item) {
        if (item.getClip() == null) {
            return false;
        }
        // Without the pose-pack flag, any package with a CLIP resource passes.
        if (isS4SPosePack) {
            return item.getClip().isS4SPosePack();
        }
        return true;
    }

    /**
     *
     * @return if this filter object let everything pass
     */
    public boolean filterIsEmpty() {
        // Only the pack type, search text, the two lists, the six boolean options and the category
        // are examined here; the outfit category, COBJ tag, price bounds and pose-pack flag are
        // not.
        if (packType != PackType.NONE) {
            return false;
        }
        // Matching the empty pattern is true only for an empty string, so whitespace-only text
        // counts as a search here even though checkSearch would ignore it.
        if (!search.matches("")) {
            System.out.println("HAS SEARCH");
            return false;
        }
        if (ageGenders.size() != 0) {
            System.out.println("HAS AGEGENDER");
            return false;
        }
        if (acceptedBodyTypes.size() != 0) {
            System.out.println("HAS BODYTYPE");
            return false;
        }
        if (isRecolor || isMerged || isLoaded || isUnloaded || onlyNewCC || onlyWithThumbnails) {
            return false;
        }
        if (categoryId != 0) {
            return false;
        }
        return true;
    }

}
