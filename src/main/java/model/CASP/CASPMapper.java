/*
 * Translates raw numeric codes and localized category or outfit labels into BodyType and
 * OutfitCategory values, and expands group types into lists of their member types. All the lookup
 * tables are static and start empty. calcAll must run once GlobalValues.bundle is usable, or every
 * lookup falls back to its default. The defaults are ALL for getBodyType, NONE for getOutfit and
 * null for getElement and getTag. Each calc method builds a new map and then replaces the field in
 * a single assignment, so running calcAll again installs fresh maps rather than editing the old
 * ones.
 */
package model.CASP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import utils.GlobalValues;

public class CASPMapper {
    /**
     * Ten body types kept as one group. Nothing in this class reads it. Every entry also appears
     * somewhere in a getSubs result, under MAKEUP, FACE or BODY.
     */
    public static BodyType[] partsWithoutGeom =
            { BodyType.TATTOOS
                    , BodyType.MAKEUP
                    , BodyType.LIPS
                    , BodyType.EYELINER
                    , BodyType.EYES
                    , BodyType.FACEPAINT
                    , BodyType.FACE
                    , BodyType.CHEEKS
                    , BodyType.SKINDETAILS
                    , BodyType.EYE_SHADOW
            };

    /**
     * Filled by calcIntToBodyMap and read through getBodyType(int). It stays empty until calcAll
     * runs.
     */
    public static HashMap<Integer, BodyType> NumberToType = new HashMap<>();
    /**
     * Filled by calcIntToElement and read through getElement. Codes that are absent give null, not
     * ALL.
     */
    public static HashMap<Integer, BodyType> NumberToElement = new HashMap<>();
    /**
     * Filled by calcIntToTag and read through getTag. Codes that are absent give null.
     */
    public static HashMap<Integer, BodyType> NumberToTag = new HashMap<>();
    /**
     * Keyed by the translated text taken from GlobalValues.bundle when calcAll ran, so these keys
     * follow that bundle's locale.
     */
    public static HashMap<String, BodyType> StringToType = new HashMap<>();
    /**
     * Keyed by translated outfit labels, plus the literal "-", which does not depend on the
     * locale.
     */
    public static HashMap<String, OutfitCategory> StringToOutfit = new HashMap<>();


    /**
     * Returns ALL for any code missing from NumberToType. Codes 0 and 58 are also mapped to ALL on
     * purpose, so a caller cannot tell a known ALL code from an unknown one. Example: 15 gives
     * BRACELETS, while 60 falls between the last contiguous key 58 and the key 73, so it gives
     * ALL.
     */
    public static BodyType getBodyType(int number)
    {
        if (NumberToType.containsKey(number))
        {
            return NumberToType.get(number);
        }
        return BodyType.ALL;
    }
    /**
     * Despite the parameter name, this expects a translated outfit label, not a numeric code. Both
     * "-" and any unknown label give NONE. A null argument also gives NONE, because
     * HashMap.containsKey(null) is false when no null key was ever stored.
     */
    public static OutfitCategory getOutfit(String number)
    {
        if (StringToOutfit.containsKey(number))
        {
            return StringToOutfit.get(number);
        }
        return OutfitCategory.NONE;
    }

    /**
     * Looks up a translated category label, such as the bundle text for cas_cat_Jeans, which gives
     * JEANS. Any text not in StringToType, null included, gives ALL.
     */
    public static BodyType getBodyType(String idStr)
    {
        if (StringToType.containsKey(idStr))
        {
            return StringToType.get(idStr);
        }
        return BodyType.ALL;
    }

    /**
     * Returns null for unknown codes, unlike the int overload of getBodyType, so callers must
     * check the result before using it. Example: 99 gives HAIR, and 86 is not a key, so it gives
     * null.
     */
    public static BodyType getElement(int number)
    {
        if (NumberToElement.containsKey(number))
        {
            return NumberToElement.get(number);
        }
        return null;
    }
    /**
     * Returns null for unknown codes. Several codes share one type, so the result cannot be mapped
     * back to a single code. Example: 946 and 1040 both give UNDERWEAR.
     */
    public static BodyType getTag(int number)
    {
        if (NumberToTag.containsKey(number))
        {
            return NumberToTag.get(number);
        }
        return null;
    }

    /**
     * Expands a group type into its member types. BODYUP and BODYDOWN build a mutable ArrayList by
     * calling this method again for each sub-group. The single-group branches return Arrays.asList
     * results, which are fixed-size, so callers that add or remove entries get
     * UnsupportedOperationException. Any other type, including null, gets an empty mutable list.
     * The result can contain duplicates and is not deduplicated.
     */
    public static  List<BodyType> getSubs(BodyType bodyType)
    {
        List<BodyType> retlst = new ArrayList<>();
        // BODYUP adds four group types directly and then appends each group's expansion. Three of
        // those groups (ACCESSORIESFACE, MAKEUP, HAIR) and FACIALHAIR include themselves in their
        // own lists, so each appears twice. The total is 4 + 4 + 7 + 3 + 5 + 4 + 4 = 31 entries.
        // BODYUP itself is not included, unlike BODYDOWN.
        if (bodyType == BodyType.BODYUP) {
            retlst.add(BodyType.HAIR);
            retlst.add(BodyType.FACIALHAIR);
            retlst.add(BodyType.ACCESSORIESFACE);
            retlst.add(BodyType.MAKEUP);
            retlst.addAll(getSubs(BodyType.ACCESSORIESFACE));
            retlst.addAll(getSubs(BodyType.MAKEUP));
            // FACE and HATS are not added directly above. They enter the list only because their
            // own expansions start with themselves.
            retlst.addAll(getSubs(BodyType.FACE));
            retlst.addAll(getSubs(BodyType.HAIR));
            retlst.addAll(getSubs(BodyType.FACIALHAIR));
            retlst.addAll(getSubs(BodyType.HATS));

            return retlst;
        }
        // Each single-group branch lists the group type itself next to its members. The exception
        // is BODY further down, which leaves itself out.
        if (bodyType == BodyType.ACCESSORIESFACE)
        {
            return Arrays.asList(
                    BodyType.PIERCINGS
                    , BodyType.GLASSES
                    , BodyType.NECKLACES
                    , BodyType.ACCESSORIESFACE
            );
        }
        if (bodyType == BodyType.MAKEUP)
        {
            return Arrays.asList(
                    BodyType.EYES
                    , BodyType.EYELINER
                    , BodyType.CHEEKS
                    , BodyType.LIPS
                    , BodyType.FACEPAINT
                    , BodyType.MAKEUP
                    , BodyType.EYE_SHADOW
             );
        }
        if (bodyType == BodyType.FACE)
        {
            return Arrays.asList(
                    BodyType.FACE
                    , BodyType.SKINDETAILS
                    , BodyType.TEETH
            );
        }
        if (bodyType == BodyType.HAIR)
        {
            return Arrays.asList(
		            BodyType.HAIR
                    , BodyType.SHORT
                    , BodyType.MEDIUM
                    , BodyType.UPDO
                    , BodyType.LONG
            );
        }
        if (bodyType == BodyType.FACIALHAIR)
        {
            return Arrays.asList(
                    BodyType.FACIALHAIR
                    , BodyType.BEARDS
                    , BodyType.MOUSTACHES
                    , BodyType.GOATEES
            );
        }
        if (bodyType == BodyType.HATS)
        {
            return Arrays.asList(
		            BodyType.HATS
                    , BodyType.BRIMMED
                    , BodyType.BRIMLESS
                    , BodyType.CAPS
            );
        }

        // BODYDOWN adds itself and six groups, then appends their expansions, for 7 + 2 + 13 + 12
        // + 9 + 8 + 9 = 60 entries. Every added group except BODY repeats in its own expansion.
        // SWIMSUITS appears twice, once from TOPS and once from FULLBODY.
        if (bodyType == BodyType.BODYDOWN)
        {
            retlst.add(BodyType.BODYDOWN);
            retlst.add(BodyType.BODY);
            retlst.add(BodyType.TOPS);
            retlst.add(BodyType.FULLBODY);
            retlst.add(BodyType.BOTTOMS);
            retlst.add(BodyType.ACCESSORIES);
            retlst.add(BodyType.SHOES);

            retlst.addAll(getSubs(BodyType.BODY));
            retlst.addAll(getSubs(BodyType.TOPS));
            retlst.addAll(getSubs(BodyType.FULLBODY));
            retlst.addAll(getSubs(BodyType.BOTTOMS));
            retlst.addAll(getSubs(BodyType.ACCESSORIES));
            retlst.addAll(getSubs(BodyType.SHOES));


            return retlst;
        }
        // BODY expands to BODIES and TATTOOS only. BODY appears in the BODYDOWN result solely
        // through the direct add in that branch.
        if (bodyType == BodyType.BODY)
        {
            return Arrays.asList(
		            BodyType.BODIES
                    , BodyType.TATTOOS
            );
        }
        if (bodyType == BodyType.TOPS)
        {
            return Arrays.asList(
		            BodyType.TOPS
                    , BodyType.BLOUSES
                    , BodyType.JACKETS
                    , BodyType.TSHIRTS
                    , BodyType.SWEATERS
                    , BodyType.TANKS
                    , BodyType.BUTTONUP
                    , BodyType.SWEATSHIRTS
                    , BodyType.SUITJACKETS
                    , BodyType.POLOS
                    , BodyType.BRASSIERES
                    , BodyType.SWIMSUITS
                    , BodyType.VESTS

            );
        }
        if (bodyType == BodyType.FULLBODY)
        {
            return Arrays.asList(
		            BodyType.FULLBODY
                    , BodyType.JUMPSUITS
                    , BodyType.LONGDRESSES
                    , BodyType.SHORTDRESSES
                    ,BodyType.SETS
                    ,BodyType.OUTERWEAR
                    ,BodyType.COSTUMES
                    ,BodyType.ROBES
                    ,BodyType.LINGERIE
                    ,BodyType.APRONS
                    ,BodyType.SWIMSUITS
                    ,BodyType.FULL_BODY_SUITS
            );
        }
        if (bodyType == BodyType.BOTTOMS)
        {
            return Arrays.asList(
		            BodyType.BOTTOMS
                    , BodyType.PANTS
                    , BodyType.SKIRTS
                    , BodyType.SHORTS
                    , BodyType.SKINTIGHT
                    , BodyType.JEANS
                    , BodyType.CROPPED
                    , BodyType.UNDERWEAR
                    , BodyType.SWIMWEAR
            );
        }
        if (bodyType == BodyType.ACCESSORIES)
        {
            return Arrays.asList(
		            BodyType.ACCESSORIES
                    , BodyType.BRACELETS
                    , BodyType.GLOVES
                    , BodyType.RINGS
                    , BodyType.FINGERNAILS
                    , BodyType.TOENAILS
                    , BodyType.LEGGINS
                    , BodyType.SOCKS
            );
        }
        if (bodyType == BodyType.SHOES)
        {
            return Arrays.asList(
		            BodyType.SHOES
                    , BodyType.SANDALS
                    , BodyType.FLATS
                    , BodyType.LOAFERS
                    , BodyType.SLIPPERS
                    , BodyType.HEELS
                    , BodyType.WEDGES
                    , BodyType.SNEAKERS
                    , BodyType.BOOTS
            );
        }

        // Reached by BODYUP's sub-groups only through their own branches above. Any type without a
        // branch, such as HEAD or a leaf like JEANS, ends here with an empty list.
        return retlst;
    }

    /**
     * Fills NumberToType. Keys run contiguously from 0 to 58, then jump to 73 and 74, and many
     * codes collapse onto one type. Codes 10 and 16 to 21 all give PIERCINGS, codes 14 and 15 give
     * BRACELETS, and codes 22 to 27 give RINGS. HEAD, mapped from 3, has no getSubs branch, so
     * expanding it gives an empty list.
     */
    private static void calcIntToBodyMap() {
        HashMap<Integer, BodyType> newmap = new HashMap<Integer, BodyType>();
        newmap.put(0, BodyType.ALL);
        newmap.put(1, BodyType.HATS);
        newmap.put(2, BodyType.HAIR);
        newmap.put(3, BodyType.HEAD);
        newmap.put(4, BodyType.FACE);
        newmap.put(5, BodyType.FULLBODY);
        newmap.put(6, BodyType.TOPS);
        newmap.put(7, BodyType.BOTTOMS);
        newmap.put(8, BodyType.SHOES);
        newmap.put(9, BodyType.ACCESSORIES);
        newmap.put(10, BodyType.PIERCINGS);
        newmap.put(11, BodyType.GLASSES);
        newmap.put(12, BodyType.NECKLACES);
        newmap.put(13, BodyType.GLOVES);
        newmap.put(14, BodyType.BRACELETS);
        newmap.put(15, BodyType.BRACELETS);
        newmap.put(16, BodyType.PIERCINGS);
        newmap.put(17, BodyType.PIERCINGS);
        newmap.put(18, BodyType.PIERCINGS);
        newmap.put(19, BodyType.PIERCINGS);
        newmap.put(20, BodyType.PIERCINGS);
        newmap.put(21, BodyType.PIERCINGS);
        newmap.put(22, BodyType.RINGS);
        newmap.put(23, BodyType.RINGS);
        newmap.put(24, BodyType.RINGS);
        newmap.put(25, BodyType.RINGS);
        newmap.put(26, BodyType.RINGS);
        newmap.put(27, BodyType.RINGS);
        newmap.put(28, BodyType.FACIALHAIR);
        newmap.put(29, BodyType.LIPS);
        newmap.put(30, BodyType.EYE_SHADOW);
        newmap.put(31, BodyType.EYELINER);
        newmap.put(32, BodyType.CHEEKS);
        newmap.put(33, BodyType.FACEPAINT);
        newmap.put(34, BodyType.EYES);
        newmap.put(35, BodyType.EYES);
        newmap.put(36, BodyType.SOCKS);
        newmap.put(37, BodyType.FACEPAINT);
        newmap.put(38, BodyType.SKINDETAILS);
        newmap.put(39, BodyType.SKINDETAILS);
        newmap.put(40, BodyType.SKINDETAILS);
        newmap.put(41, BodyType.SKINDETAILS);
        newmap.put(42, BodyType.LEGGINS);
        newmap.put(43, BodyType.FACEPAINT);
        newmap.put(44, BodyType.FACEPAINT);
        newmap.put(45, BodyType.TATTOOS);
        newmap.put(46, BodyType.TATTOOS);
        newmap.put(47, BodyType.TATTOOS);
        newmap.put(48, BodyType.TATTOOS);
        newmap.put(49, BodyType.TATTOOS);
        newmap.put(50, BodyType.TATTOOS);
        newmap.put(51, BodyType.TATTOOS);
        newmap.put(52, BodyType.TATTOOS);
        newmap.put(53, BodyType.TATTOOS);
        newmap.put(54, BodyType.TATTOOS);
        newmap.put(55, BodyType.FACEPAINT);
        newmap.put(56, BodyType.SKINDETAILS);
        newmap.put(57, BodyType.SKINDETAILS);
        newmap.put(58, BodyType.ALL);
		newmap.put(73, BodyType.FINGERNAILS);
		newmap.put(74, BodyType.TOENAILS);

        // The map is only published once it is complete, so a reader of NumberToType sees either
        // the old map or the full new one.
        NumberToType = newmap;
    }
    /**
     * Every key comes from bundle.getString, which throws MissingResourceException for an absent
     * key. That aborts calcAll before StringToType is replaced and before the element, tag and
     * outfit maps are built. If two bundle entries translate to the same text, the later put
     * decides which type that text maps to.
     */
    private static void calcStringToBodyMap() {
        HashMap<String, BodyType> newmap = new HashMap<String, BodyType>();
        ResourceBundle bundle = GlobalValues.bundle;
        newmap.put(bundle.getString("cas_cat_Face"), BodyType.FACE);
        newmap.put(bundle.getString("cas_cat_SkinDetails"), BodyType.SKINDETAILS);
        newmap.put(bundle.getString("cas_cat_Teeth"), BodyType.TEETH);
        newmap.put(bundle.getString("cas_cat_Face"), BodyType.FACE);
        newmap.put(bundle.getString("cas_cat_Short"), BodyType.SHORT);
        newmap.put(bundle.getString("cas_cat_Medium"), BodyType.MEDIUM);
        newmap.put(bundle.getString("cas_cat_Long"), BodyType.LONG);
        newmap.put(bundle.getString("cas_cat_Updo"), BodyType.UPDO);
        newmap.put(bundle.getString("cas_cat_Hair"), BodyType.HAIR);
        newmap.put(bundle.getString("cas_cat_Beards"), BodyType.BEARDS);
        newmap.put(bundle.getString("cas_cat_Goatees"), BodyType.GOATEES);
        newmap.put(bundle.getString("cas_cat_Moustaches"), BodyType.MOUSTACHES);
        newmap.put(bundle.getString("cas_cat_FacialHair"), BodyType.FACIALHAIR);
        newmap.put(bundle.getString("cas_cat_Brimmed"), BodyType.BRIMMED);
        newmap.put(bundle.getString("cas_cat_Brimless"), BodyType.BRIMLESS);
        newmap.put(bundle.getString("cas_cat_Caps"), BodyType.CAPS);
        newmap.put(bundle.getString("cas_cat_Hats"), BodyType.HATS);
        newmap.put(bundle.getString("cas_cat_Piercings"), BodyType.PIERCINGS);
        newmap.put(bundle.getString("cas_cat_Glasses"), BodyType.GLASSES);
        newmap.put(bundle.getString("cas_cat_Necklaces"), BodyType.NECKLACES);
        newmap.put(bundle.getString("cas_cat_Accessories(Face)"), BodyType.ACCESSORIESFACE);
        newmap.put(bundle.getString("cas_cat_Eyes"), BodyType.EYES);
        newmap.put(bundle.getString("cas_cat_Eyeliner"), BodyType.EYELINER);
        newmap.put(bundle.getString("cas_cat_Cheeks"), BodyType.CHEEKS);
        newmap.put(bundle.getString("cas_cat_Lips"), BodyType.LIPS);
        newmap.put(bundle.getString("cas_cat_FacePaint"), BodyType.FACEPAINT);
        newmap.put(bundle.getString("cas_cat_Makeup"), BodyType.MAKEUP);
        newmap.put(bundle.getString("cas_cat_Bodies"), BodyType.BODIES);
        newmap.put(bundle.getString("cas_cat_Tattoos"), BodyType.TATTOOS);
        newmap.put(bundle.getString("cas_cat_Body"), BodyType.BODY);
        newmap.put(bundle.getString("cas_cat_Blouses"), BodyType.BLOUSES);
        newmap.put(bundle.getString("cas_cat_Jackets"), BodyType.JACKETS);
        newmap.put(bundle.getString("cas_cat_T-Shirts"), BodyType.TSHIRTS);
        newmap.put(bundle.getString("cas_cat_Sweaters"), BodyType.SWEATERS);
        newmap.put(bundle.getString("cas_cat_Tanks"), BodyType.TANKS);
        newmap.put(bundle.getString("cas_cat_ButtonUp"), BodyType.BUTTONUP);
        newmap.put(bundle.getString("cas_cat_Sweatshirts"), BodyType.SWEATSHIRTS);
        newmap.put(bundle.getString("cas_cat_SuitJackets"), BodyType.SUITJACKETS);
        newmap.put(bundle.getString("cas_cat_Polos"), BodyType.POLOS);
        newmap.put(bundle.getString("cas_cat_Brassieres"), BodyType.BRASSIERES);
        newmap.put(bundle.getString("cas_cat_Swimsuits"), BodyType.SWIMSUITS);
        newmap.put(bundle.getString("cas_cat_Vests"), BodyType.VESTS);
        newmap.put(bundle.getString("cas_cat_Tops"), BodyType.TOPS);
        newmap.put(bundle.getString("cas_cat_Jumpsuits"), BodyType.JUMPSUITS);
        newmap.put(bundle.getString("cas_cat_LongDresses"), BodyType.LONGDRESSES);
        newmap.put(bundle.getString("cas_cat_ShortDresses"), BodyType.SHORTDRESSES);
        newmap.put(bundle.getString("cas_cat_Sets"), BodyType.SETS);
        newmap.put(bundle.getString("cas_cat_Outerwear"), BodyType.OUTERWEAR);
        newmap.put(bundle.getString("cas_cat_Costumes"), BodyType.COSTUMES);
        newmap.put(bundle.getString("cas_cat_Robes"), BodyType.ROBES);
        newmap.put(bundle.getString("cas_cat_Lingerie"), BodyType.LINGERIE);
        newmap.put(bundle.getString("cas_cat_Aprons"), BodyType.APRONS);
        newmap.put(bundle.getString("cas_cat_FullBody"), BodyType.FULLBODY);
        newmap.put(bundle.getString("cas_cat_Pants"), BodyType.PANTS);
        newmap.put(bundle.getString("cas_cat_Skirts"), BodyType.SKIRTS);
        newmap.put(bundle.getString("cas_cat_Shorts"), BodyType.SHORTS);
        newmap.put(bundle.getString("cas_cat_SkinTight"), BodyType.SKINTIGHT);
        newmap.put(bundle.getString("cas_cat_Jeans"), BodyType.JEANS);
        newmap.put(bundle.getString("cas_cat_Cropped"), BodyType.CROPPED);
        newmap.put(bundle.getString("cas_cat_Underwear"), BodyType.UNDERWEAR);
        newmap.put(bundle.getString("cas_cat_Swimwear"), BodyType.SWIMWEAR);
        newmap.put(bundle.getString("cas_cat_Bottoms"), BodyType.BOTTOMS);
        newmap.put(bundle.getString("cas_cat_Bracelets"), BodyType.BRACELETS);
        newmap.put(bundle.getString("cas_cat_Gloves"), BodyType.GLOVES);
        newmap.put(bundle.getString("cas_cat_Rings"), BodyType.RINGS);
        newmap.put(bundle.getString("cas_cat_Fingernails"), BodyType.FINGERNAILS);
        newmap.put(bundle.getString("cas_cat_Toenails"), BodyType.TOENAILS);
        newmap.put(bundle.getString("cas_cat_Leggins"), BodyType.LEGGINS);
        newmap.put(bundle.getString("cas_cat_Socks"), BodyType.SOCKS);
        newmap.put(bundle.getString("cas_cat_Accessories2"), BodyType.ACCESSORIES);
        newmap.put(bundle.getString("cas_cat_Sandals"), BodyType.SANDALS);
        newmap.put(bundle.getString("cas_cat_Flats"), BodyType.FLATS);
        newmap.put(bundle.getString("cas_cat_Loafers"), BodyType.LOAFERS);
        newmap.put(bundle.getString("cas_cat_Slippers"), BodyType.SLIPPERS);
        newmap.put(bundle.getString("cas_cat_Heels"), BodyType.HEELS);
        newmap.put(bundle.getString("cas_cat_Wedges"), BodyType.WEDGES);
        newmap.put(bundle.getString("cas_cat_Sneakers"), BodyType.SNEAKERS);
        newmap.put(bundle.getString("cas_cat_Boots"), BodyType.BOOTS);
        newmap.put(bundle.getString("cas_cat_Shoes"), BodyType.SHOES);
	    newmap.put(bundle.getString("cas_cat_Full_Body_Suits"), BodyType.FULL_BODY_SUITS);
	    newmap.put(bundle.getString("cas_cat_Eyeshadow"), BodyType.EYE_SHADOW);

        // Replaced in one assignment, like the other tables. Reads made during the build still see
        // the previous map.
        StringToType = newmap;
    }

    /**
     * Fills StringToOutfit from translated labels. The "-" key is inserted as a literal, so that
     * text matches in every locale. If a translated label happened to equal "-", the later put for
     * that label would override the NONE entry.
     */
    private static void calcOutfitMap() {
        HashMap<String, OutfitCategory> maptmp = new HashMap<String, OutfitCategory>();
        ResourceBundle bundle = GlobalValues.bundle;
        maptmp.put(bundle.getString("cas_outfit_Athletic"), OutfitCategory.Athletic);
        maptmp.put(bundle.getString("cas_outfit_Bathing"), OutfitCategory.Bathing);
        maptmp.put(bundle.getString("cas_outfit_Career"), OutfitCategory.Career);
        maptmp.put(bundle.getString("cas_outfit_ColdWeather"), OutfitCategory.ColdWeather);
        maptmp.put(bundle.getString("cas_outfit_HotWeather"), OutfitCategory.HotWeather);
        maptmp.put(bundle.getString("cas_outfit_Everyday"), OutfitCategory.Everyday);
        maptmp.put(bundle.getString("cas_outfit_Formal"), OutfitCategory.Formal);
	    maptmp.put("-", OutfitCategory.NONE);
        maptmp.put(bundle.getString("cas_outfit_Party"), OutfitCategory.Party);
        maptmp.put(bundle.getString("cas_outfit_RetailUniforms"), OutfitCategory.RetailUniforms);
        maptmp.put(bundle.getString("cas_outfit_Sleep"), OutfitCategory.Sleep);
        maptmp.put(bundle.getString("cas_outfit_Swimwear"), OutfitCategory.Swimwear);
        maptmp.put(bundle.getString("cas_outfit_Witch"), OutfitCategory.Witch);


        // Assigned only after all thirteen entries are in place.
        StringToOutfit = maptmp;
    }

    /**
     * Maps ten group codes to the group types that getSubs can expand. Keys 78 to 85 are
     * contiguous, and 92 and 99 stand apart. Every gap between them, such as 86 to 91, gives null
     * from getElement.
     */
    private static void calcIntToElement() {
        HashMap<Integer, BodyType> newmap = new HashMap<Integer, BodyType>();
        newmap.put(99, BodyType.HAIR);
        newmap.put(78, BodyType.FACIALHAIR);
        newmap.put(79, BodyType.HATS);
        newmap.put(80, BodyType.MAKEUP);
        newmap.put(81, BodyType.TOPS);
        newmap.put(82, BodyType.BOTTOMS);
        newmap.put(83, BodyType.FULLBODY);
        newmap.put(84, BodyType.SHOES);
        newmap.put(85, BodyType.ACCESSORIES);
        newmap.put(92, BodyType.ACCESSORIESFACE);

        NumberToElement = newmap;
    }

    /**
     * Maps tag codes to leaf types. The entries are grouped in the same way as the getSubs
     * branches: hair lengths, bottoms, tops, hats, full-body, facial hair and shoes. Several codes
     * share a type: 374 and 952 give JUMPSUITS, 1236 and 1237 give SWIMSUITS, 383, 384 and 387
     * give BOOTS, and 385 and 388 give FLATS.
     */
    private static void calcIntToTag() {
        HashMap<Integer,BodyType> newmap = new HashMap<>();
        newmap.put(662,BodyType.SHORT);
        newmap.put(820,BodyType.MEDIUM);
        newmap.put(664,BodyType.LONG);
        newmap.put(2173,BodyType.UPDO);

        newmap.put(152, BodyType.PANTS);
        newmap.put(153, BodyType.SKIRTS );
        newmap.put(154, BodyType.SHORTS);
        newmap.put(381, BodyType.SKINTIGHT);
        newmap.put(382, BodyType.JEANS);
        newmap.put(945, BodyType.CROPPED);
        newmap.put(946, BodyType.UNDERWEAR);
        newmap.put(1040, BodyType.UNDERWEAR);
        newmap.put(1235, BodyType.SWIMWEAR);
        newmap.put(1238, BodyType.SWIMWEAR);

        newmap.put(155, BodyType.BLOUSES);
        newmap.put(156, BodyType.VESTS);
        newmap.put(295, BodyType.JACKETS);
        newmap.put(296, BodyType.TSHIRTS);
        newmap.put(297, BodyType.SWEATERS);
        newmap.put(360, BodyType.TANKS);
        newmap.put(395, BodyType.BUTTONUP);
        newmap.put(941, BodyType.SWEATSHIRTS);
        newmap.put(942, BodyType.SUITJACKETS);
        newmap.put(943, BodyType.POLOS);
        newmap.put(944, BodyType.BRASSIERES);
        newmap.put(1236, BodyType.SWIMSUITS);

        newmap.put(371, BodyType.BRIMMED);
        newmap.put(372, BodyType.BRIMLESS);
        newmap.put(373, BodyType.CAPS);

        newmap.put(374, BodyType.JUMPSUITS);
        newmap.put(375, BodyType.LONGDRESSES);
        newmap.put(376, BodyType.SHORTDRESSES);
	    newmap.put(377, BodyType.FULL_BODY_SUITS);
        newmap.put(947, BodyType.OUTERWEAR);
        newmap.put(948, BodyType.COSTUMES);
        newmap.put(949, BodyType.ROBES);
        newmap.put(950, BodyType.LINGERIE);
        newmap.put(951, BodyType.APRONS);
        newmap.put(952, BodyType.JUMPSUITS);
        newmap.put(1237, BodyType.SWIMSUITS);

        newmap.put(378, BodyType.BEARDS);
        newmap.put(379, BodyType.GOATEES);
        newmap.put(380, BodyType.MOUSTACHES);

        newmap.put(383, BodyType.BOOTS);
        newmap.put(384, BodyType.BOOTS);
        newmap.put(385, BodyType.FLATS);
        newmap.put(386, BodyType.HEELS);
        newmap.put(387, BodyType.BOOTS);
        newmap.put(388, BodyType.FLATS);
        newmap.put(389, BodyType.LOAFERS);
        newmap.put(390, BodyType.SANDALS);
        newmap.put(391, BodyType.SLIPPERS);
        newmap.put(392, BodyType.SNEAKERS);
        newmap.put(393, BodyType.WEDGES);

        NumberToTag = newmap;
    }

    /**
     * Builds every lookup table. The two bundle-based maps read GlobalValues.bundle at call time,
     * so calcAll must run after that bundle is set, and again after it changes, for the text keys
     * to match the current locale. If calcStringToBodyMap throws, NumberToType is already
     * replaced, but the element, tag and outfit maps keep their previous contents.
     */
    public static void calcAll()
    {
        calcIntToBodyMap();
        calcStringToBodyMap();
        calcIntToElement();
        calcIntToTag();
        calcOutfitMap();
    }

}
