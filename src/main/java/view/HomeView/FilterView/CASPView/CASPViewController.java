/*
 * Builds the CASP filter panel from FXML and turns the user's clicks into a Filter that is handed
 * to the FilterViewController. The panel has gender buttons, age buttons, head/body region
 * buttons, and category, subcategory and outfit choice boxes. Each handler or listener updates one
 * piece of shared state: ageGenders_Filter, acceptedBodyTypes or outfitFilter. It then calls
 * updateFilter, which packs the current state into a new Filter. A button counts as selected when
 * its first child node carries the shared colorAdjust effect, so every toggle reads and writes
 * that effect instead of a boolean. The constructor must load the FXML before anything else,
 * because every other step uses the injected fields.
 */
package view.HomeView.FilterView.CASPView;

import controller.ResourceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import model.CASP.AgeGender;
import model.CASP.BodyType;
import model.CASP.CASPMapper;
import model.CASP.OutfitCategory;
import model.Filter;
import model.PackType;

import utils.Basics;
import utils.GlobalValues;

import view.HomeView.FilterView.FilterViewController;

public class CASPViewController extends VBox {
    /**
     * Receives every Filter built by updateFilter, and in light mode is the route to the
     * ResourceController used by changeImages.
     */
    private FilterViewController filterViewController;
    /**
     * The handlers map the age buttons this way: 0 child, 1 teen, 2 young adult, 3 adult, 4 elder,
     * 5 toddler.
     */
    @FXML
    private Button bt_age_0;
    @FXML
    private Button bt_age_1;
    @FXML
    private Button bt_age_2;
    @FXML
    private Button bt_age_3;
    @FXML
    private Button bt_age_4;
    @FXML
    private Button bt_gender_male;
    @FXML
    private Button bt_gender_female;
    @FXML
    private Button bt_age_5;
    /**
     * Holds the head or body category names, whichever region button was pressed last, in the same
     * order as categories_Head or categories_Body.
     */
    @FXML
    private ChoiceBox<String> ch_Categories;
    @FXML
    private ChoiceBox<String> ch_SubCategories;
    @FXML
    private ChoiceBox<String> ch_Outfit;
    /**
     * The containers that setCHBHolder dims and disables; spCat wraps the category box and
     * spCatSub the subcategory box.
     */
    @FXML
    private StackPane spCat;
    @FXML
    private StackPane spCatSub;
    /**
     * The category listener reads this button's effect to decide whether a chosen index refers to
     * categories_Head or categories_Body.
     */
    @FXML
    private Button bt_head;
    @FXML
    private Button bt_body;

    /**
     * Icons highlighted by setBG. i1 goes with the male button, i2 with female, and i3 to i8 with
     * age buttons 0 to 5 in order.
     */
    @FXML
    private ImageView i1;
    @FXML
    private ImageView i2;
    @FXML
    private ImageView i3;
    @FXML
    private ImageView i4;
    @FXML
    private ImageView i5;
    @FXML
    private ImageView i6;
    @FXML
    private ImageView i7;
    @FXML
    private ImageView i8;
    /**
     * iW keeps the images the FXML loaded and iB the dark-asset images; entry k in each belongs to
     * the same icon. Both arrays are filled only by changeImages, so outside light mode they hold
     * only null and setBG leaves the icons' images unchanged.
     */
    private Image iW[] = new Image[8];
    private Image iB[] = new Image[8];

    /**
     * One default ColorAdjust is shared by all buttons; the code only tests whether a node's
     * effect is null or not, never its settings.
     */
    private ColorAdjust colorAdjust;

    /**
     * A category's position in these lists equals its index in ch_Categories after fillCH_1, which
     * the category listener relies on.
     */
    private List<Cat> categories_Head = new ArrayList<>();
    private List<Cat> categories_Body = new ArrayList<>();

    /**
     * Stays NONE until an outfit the mapper recognises is chosen.
     */
    private OutfitCategory outfitFilter = OutfitCategory.NONE;
    private Cat activeCat = null;
    /**
     * Body types the current region, category or subcategory allows. The code replaces this list
     * with a new one rather than clearing it, so a list already handed to an earlier Filter is not
     * altered here.
     */
    private List<BodyType> acceptedBodyTypes = new ArrayList<>();

    /**
     * Holds only ages, not genders, so the age loop in changeAgeFilter never removes a gender.
     * BABY has no button but is still removed when another age is added.
     */
    private AgeGender[] allAges = new AgeGender[]{AgeGender.BABY, AgeGender.TODDLER, AgeGender.CHILD, AgeGender.TEEN, AgeGender.YOUNGADULT, AgeGender.ADULT, AgeGender.ELDER};
    /**
     * Adding through changeAgeFilter keeps at most one gender and at most one age in this list;
     * the same list object is passed to every Filter.
     */
    private List<AgeGender> ageGenders_Filter = new ArrayList<>();


    /**
     * If loading fails, the exception is only printed and construction continues, so the calls
     * below would then run against fields the loader never filled.
     */
    public CASPViewController(FilterViewController filterViewController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/HomeView/FilterView/CASPView/CASPView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        // Assigned before changeImages runs, which reaches the ResourceController through this
        // reference.
        this.filterViewController = filterViewController;

        colorAdjust = new ColorAdjust();

        // Both calls need the injected controls, so they must follow loader.load().
        setToolTips();
        setUpLists();

        // The listener is attached after setUpLists, so the initial fill and selection of the
        // boxes does not fire it.
        ch_Categories.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Clearing the items resets the selected index to -1. This happens whenever
                // fillCH_1 or setCHBHolder(…, false) runs while a category is chosen, so those
                // calls fire this branch and push a filter with no body types.
                if (newValue.intValue() == -1){ //nothing selected (as in clear all)
                    activeCat = null;

                    ch_SubCategories.getItems().clear();
                    setCHBHolder(spCatSub, false);

                    acceptedBodyTypes = new ArrayList<>();
                    updateFilter();
                }else{
                    // If the head button is marked, the index refers to categories_Head; otherwise
                    // a marked body button makes it refer to categories_Body.
                    if (bt_head.getChildrenUnmodifiable().get(0).getEffect() != null) {
                        activeCat = categories_Head.get(newValue.intValue());
                    } else if (bt_body.getChildrenUnmodifiable().get(0).getEffect() != null) {
                        activeCat = categories_Body.get(newValue.intValue());
                    }

                    setCHBHolder(spCatSub, true);
                    // Fills the subcategory box from the chosen category's labels.
                    fillCH_2(ch_SubCategories, activeCat.getSubCategories());

                    // The mapper gets the displayed, localised category name. When it returns
                    // null, acceptedBodyTypes and the filter keep their previous values.
                    BodyType bodyType = CASPMapper.getBodyType(ch_Categories.getItems().get(newValue.intValue()));
                    if (bodyType != null){
                        acceptedBodyTypes = CASPMapper.getSubs(bodyType);
                        updateFilter();
                    }
                }
            }
        });

        // A subcategory narrows the accepted body types to exactly one. A reset to -1 does nothing
        // here, so clearing the subcategory does not widen the filter again.
        ch_SubCategories.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.intValue() != -1){
                    BodyType bodyType = CASPMapper.getBodyType(ch_SubCategories.getItems().get(newValue.intValue()));
                    if (bodyType != null){
                        acceptedBodyTypes = new ArrayList<>();
                        acceptedBodyTypes.add(bodyType);
                        updateFilter();
                    }
                }
            }
        });

        // Any name the mapper cannot resolve sets outfitFilter to NONE, which turns off outfit
        // filtering for entries such as the trailing "-".
        ch_Outfit.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue.intValue() != -1){ // something else than clear all
                    String outfitName = ch_Outfit.getItems().get(newValue.intValue());
                    OutfitCategory outfit = CASPMapper.getOutfit(outfitName);
                    if (outfit != null){
                        outfitFilter = outfit;
                    }else{
                        outfitFilter = OutfitCategory.NONE;
                    }
                    updateFilter();
                }
            }
        });

        // ### Themes ###
        if (GlobalValues.lightMode){
            // The theme is applied first; changeImages then stores the FXML icons in iW and loads
            // the dark assets as iB.
            Basics.setLightMode(this);
            changeImages();
        }
        if (!GlobalValues.roundedCorners){
            Basics.removeCorners(this);
        }
    }

    /**
     * Every label comes from the resource bundle, so the category and outfit strings passed to
     * CASPMapper are localised texts. The order of the add calls fixes the order shown in the
     * choice boxes. Only ch_Outfit is filled here; the category lists are kept for the region
     * buttons.
     */
    private void setUpLists(){
        ResourceBundle bundle = GlobalValues.bundle;

        List<String> sub;

        // Clearing first means a repeated call does not duplicate the lists.
        categories_Head.clear();

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Face"));
        sub.add(bundle.getString("cas_cat_SkinDetails"));
        sub.add(bundle.getString("cas_cat_Teeth"));
        // The Face category uses its own label key as its first subcategory.
        categories_Head.add(new Cat(bundle.getString("cas_cat_Face"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Short"));
        sub.add(bundle.getString("cas_cat_Medium"));
        sub.add(bundle.getString("cas_cat_Long"));
        sub.add(bundle.getString("cas_cat_Updo"));
        categories_Head.add(new Cat(bundle.getString("cas_cat_Hair"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Beards"));
        sub.add(bundle.getString("cas_cat_Goatees"));
        sub.add(bundle.getString("cas_cat_Moustaches"));
        categories_Head.add(new Cat(bundle.getString("cas_cat_FacialHair"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Brimmed"));
        sub.add(bundle.getString("cas_cat_Brimless"));
        sub.add(bundle.getString("cas_cat_Caps"));
        categories_Head.add(new Cat(bundle.getString("cas_cat_Hats"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Piercings"));
        sub.add(bundle.getString("cas_cat_Glasses"));
        sub.add(bundle.getString("cas_cat_Necklaces"));
        categories_Head.add(new Cat(bundle.getString("cas_cat_Accessories(Face)"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Eyes"));
        sub.add(bundle.getString("cas_cat_Eyeliner"));
        sub.add(bundle.getString("cas_cat_Cheeks"));
        sub.add(bundle.getString("cas_cat_Lips"));
        sub.add(bundle.getString("cas_cat_FacePaint"));
        sub.add(bundle.getString("cas_cat_Eyeshadow"));
        categories_Head.add(new Cat(bundle.getString("cas_cat_Makeup"), sub));

        categories_Body.clear();

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Bodies"));
        sub.add(bundle.getString("cas_cat_Tattoos"));
        categories_Body.add(new Cat(bundle.getString("cas_cat_Body"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Blouses"));
        sub.add(bundle.getString("cas_cat_Jackets"));
        sub.add(bundle.getString("cas_cat_T-Shirts"));
        sub.add(bundle.getString("cas_cat_Sweaters"));
        sub.add(bundle.getString("cas_cat_Tanks"));
        sub.add(bundle.getString("cas_cat_ButtonUp"));
        sub.add(bundle.getString("cas_cat_Sweatshirts"));
        sub.add(bundle.getString("cas_cat_SuitJackets"));
        sub.add(bundle.getString("cas_cat_Polos"));
        sub.add(bundle.getString("cas_cat_Brassieres"));
        sub.add(bundle.getString("cas_cat_Swimsuits"));
        sub.add(bundle.getString("cas_cat_Vests"));
        categories_Body.add(new Cat(bundle.getString("cas_cat_Tops"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Jumpsuits"));
        sub.add(bundle.getString("cas_cat_LongDresses"));
        sub.add(bundle.getString("cas_cat_ShortDresses"));
        sub.add(bundle.getString("cas_cat_Sets"));
        sub.add(bundle.getString("cas_cat_Outerwear"));
        sub.add(bundle.getString("cas_cat_Costumes"));
        sub.add(bundle.getString("cas_cat_Robes"));
        sub.add(bundle.getString("cas_cat_Lingerie"));
        sub.add(bundle.getString("cas_cat_Aprons"));
        sub.add(bundle.getString("cas_cat_Swimsuits"));
        sub.add(bundle.getString("cas_cat_Full_Body_Suits"));
        categories_Body.add(new Cat(bundle.getString("cas_cat_FullBody"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Pants"));
        sub.add(bundle.getString("cas_cat_Skirts"));
        sub.add(bundle.getString("cas_cat_Shorts"));
        sub.add(bundle.getString("cas_cat_SkinTight"));
        sub.add(bundle.getString("cas_cat_Jeans"));
        sub.add(bundle.getString("cas_cat_Cropped"));
        sub.add(bundle.getString("cas_cat_Underwear"));
        sub.add(bundle.getString("cas_cat_Swimwear"));
        categories_Body.add(new Cat(bundle.getString("cas_cat_Bottoms"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Bracelets"));
        sub.add(bundle.getString("cas_cat_Gloves"));
        sub.add(bundle.getString("cas_cat_Rings"));
        sub.add(bundle.getString("cas_cat_Fingernails"));
        sub.add(bundle.getString("cas_cat_Toenails"));
        sub.add(bundle.getString("cas_cat_Leggins"));
        sub.add(bundle.getString("cas_cat_Socks"));
        categories_Body.add(new Cat(bundle.getString("cas_cat_Accessories2"), sub));

        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_cat_Sandals"));
        sub.add(bundle.getString("cas_cat_Flats"));
        sub.add(bundle.getString("cas_cat_Loafers"));
        sub.add(bundle.getString("cas_cat_Slippers"));
        sub.add(bundle.getString("cas_cat_Heels"));
        sub.add(bundle.getString("cas_cat_Wedges"));
        sub.add(bundle.getString("cas_cat_Sneakers"));
        sub.add(bundle.getString("cas_cat_Boots"));
        categories_Body.add(new Cat(bundle.getString("cas_cat_Shoes"), sub));


        // This list is reused for outfit names; it is copied into ch_Outfit item by item and not
        // wrapped in a Cat.
        sub = new ArrayList<>();
        sub.add(bundle.getString("cas_outfit_Athletic"));
        sub.add(bundle.getString("cas_outfit_Bathing"));
        sub.add(bundle.getString("cas_outfit_Career"));
        sub.add(bundle.getString("cas_outfit_ColdWeather"));
        sub.add(bundle.getString("cas_outfit_HotWeather"));
        sub.add(bundle.getString("cas_outfit_Everyday"));
        sub.add(bundle.getString("cas_outfit_Formal"));
        sub.add(bundle.getString("cas_outfit_Party"));
        sub.add(bundle.getString("cas_outfit_RetailUniforms"));
        sub.add(bundle.getString("cas_outfit_Sleep"));
        sub.add(bundle.getString("cas_outfit_Swimwear"));
        sub.add(bundle.getString("cas_outfit_Witch"));

        ch_Outfit.getItems().clear();
        for (String item: sub) {
            ch_Outfit.getItems().add(item);
        }
        // "-" is added last and preselected as the neutral outfit choice; the listener is not
        // attached yet, so this pushes no filter.
        ch_Outfit.getItems().add("-");
        ch_Outfit.setValue("-");
    }

    /**
     * The tooltips follow the handler mapping, for example bt_age_0 is child and bt_age_5 is
     * toddler.
     */
    private void setToolTips(){
        bt_gender_female.setTooltip(createToolTip(GlobalValues.bundle.getString("cas_ageGender_female")));
        bt_gender_male.setTooltip(createToolTip(GlobalValues.bundle.getString("cas_ageGender_male")));
        bt_age_0.setTooltip(createToolTip(GlobalValues.bundle.getString("cas_ageGender_child")));
        bt_age_1.setTooltip(createToolTip(GlobalValues.bundle.getString("cas_ageGender_teen")));
        bt_age_2.setTooltip(createToolTip(GlobalValues.bundle.getString("cas_ageGender_youngAdult")));
        bt_age_3.setTooltip(createToolTip(GlobalValues.bundle.getString("cas_ageGender_adult")));
        bt_age_4.setTooltip(createToolTip(GlobalValues.bundle.getString("cas_ageGender_elderly")));
        bt_age_5.setTooltip(createToolTip(GlobalValues.bundle.getString("cas_ageGender_toddler")));
     }

    /**
     * Moves the tooltip 30 pixels right of its current X position and sets its anchor Y to 30.
     */
    private Tooltip createToolTip(String text){
        int spaceX = 30;
        int spaceY = 30;
        Tooltip tooltip = new Tooltip(text);
        tooltip.setX(tooltip.getX() + spaceX);
        tooltip.setAnchorY(spaceY);
        return tooltip;
    }


    /**
     * Each age button works as a toggle within an exclusive group. If it is not marked, it marks
     * itself, unmarks the other five, highlights only its icon i3 and adds CHILD, and
     * changeAgeFilter then drops any other age. If it is already marked, it unmarks itself,
     * un-highlights its icon and removes CHILD.
     */
    @FXML
    void bt_set_age_0(ActionEvent event) { // child
        if(bt_age_0.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_age_0.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_age_1.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_2.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_3.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_4.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_5.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i3, true);
            setBG(i4, false);
            setBG(i5, false);
            setBG(i6, false);
            setBG(i7, false);
            setBG(i8, false);

            changeAgeFilter(AgeGender.CHILD, true);
        }else{
            bt_age_0.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i3, false);

            changeAgeFilter(AgeGender.CHILD, false);
        }
    }

    /**
     * Same toggle as bt_set_age_0, with icon i4 and TEEN.
     */
    @FXML
    void bt_set_age_1(ActionEvent event) { // teen
        if(bt_age_1.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_age_1.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_age_0.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_2.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_3.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_4.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_5.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i3, false);
            setBG(i4, true);
            setBG(i5, false);
            setBG(i6, false);
            setBG(i7, false);
            setBG(i8, false);

            changeAgeFilter(AgeGender.TEEN, true);
        }else{
            bt_age_1.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i4, false);

            changeAgeFilter(AgeGender.TEEN, false);
        }
    }

    /**
     * Same toggle as bt_set_age_0, with icon i5 and YOUNGADULT.
     */
    @FXML
    void bt_set_age_2(ActionEvent event) { // young adult
        if(bt_age_2.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_age_2.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_age_1.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_0.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_3.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_4.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_5.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i3, false);
            setBG(i4, false);
            setBG(i5, true);
            setBG(i6, false);
            setBG(i7, false);
            setBG(i8, false);

            changeAgeFilter(AgeGender.YOUNGADULT, true);
        }else{
            bt_age_2.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i5, false);

            changeAgeFilter(AgeGender.YOUNGADULT, false);
        }
    }

    /**
     * Same toggle as bt_set_age_0, with icon i6 and ADULT.
     */
    @FXML
    void bt_set_age_3(ActionEvent event) { //adult
        if(bt_age_3.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_age_3.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_age_1.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_2.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_0.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_4.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_5.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i3, false);
            setBG(i4, false);
            setBG(i5, false);
            setBG(i6, true);
            setBG(i7, false);
            setBG(i8, false);

            changeAgeFilter(AgeGender.ADULT, true);
        } else {
            bt_age_3.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i6, false);

            changeAgeFilter(AgeGender.ADULT, false);
        }
    }

    /**
     * Same toggle as bt_set_age_0, with icon i7 and ELDER.
     */
    @FXML
    void bt_set_age_4(ActionEvent event) { //elder
        if(bt_age_4.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_age_4.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_age_1.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_2.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_3.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_0.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_5.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i3, false);
            setBG(i4, false);
            setBG(i5, false);
            setBG(i6, false);
            setBG(i7, true);
            setBG(i8, false);

            changeAgeFilter(AgeGender.ELDER, true);
        } else {
            bt_age_4.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i7, false);
            changeAgeFilter(AgeGender.ELDER, false);

        }
    }

    /**
     * Same toggle as bt_set_age_0, with icon i8 and TODDLER.
     */
    @FXML
    void bt_set_age_5(ActionEvent event) { //toddler
        if(bt_age_5.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_age_5.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_age_1.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_2.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_3.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_4.getChildrenUnmodifiable().get(0).setEffect(null);
            bt_age_0.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i3, false);
            setBG(i4, false);
            setBG(i5, false);
            setBG(i6, false);
            setBG(i7, false);
            setBG(i8, true);

            changeAgeFilter(AgeGender.TODDLER, true);
        } else {
            bt_age_5.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i8, false);
            changeAgeFilter(AgeGender.TODDLER, false);
        }
    }

    /**
     * A toggle between two exclusive gender buttons: choosing female unmarks male and
     * un-highlights i1, and changeAgeFilter removes MALE from the filter.
     */
    @FXML
    void bt_set_gender_female(ActionEvent event) { // female
        if(bt_gender_female.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_gender_female.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_gender_male.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i2, true);
            setBG(i1, false);

            changeAgeFilter(AgeGender.FEMALE, true);
        }else{
            setBG(i2, false);

            bt_gender_female.getChildrenUnmodifiable().get(0).setEffect(null);

            changeAgeFilter(AgeGender.FEMALE, false);
        }
    }

    /**
     * Mirror of the female handler, using icon i1 and MALE.
     */
    @FXML
    void bt_set_gender_male(ActionEvent event) { // male
        if(bt_gender_male.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_gender_male.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_gender_female.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(i2, false);
            setBG(i1, true);

            changeAgeFilter(AgeGender.MALE, true);
        }else{
            setBG(i1, false);

            bt_gender_male.getChildrenUnmodifiable().get(0).setEffect(null);

            changeAgeFilter(AgeGender.MALE, false);
        }
    }


    /**
     * Head and body work as an exclusive pair. Selecting head fills ch_Categories with the head
     * categories and allows every subtype of BODYUP. fillCH_1 can fire the category listener's
     * reset, which empties acceptedBodyTypes and pushes a filter. The assignment at 562 then
     * overrides that reset, so one click can push two filters, and the last one carries the BODYUP
     * subtypes.
     */
    @FXML
    void bt_head_action(ActionEvent event) {
        if (bt_head.getChildrenUnmodifiable().get(0).getEffect() == null){
            bt_head.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_body.getChildrenUnmodifiable().get(0).setEffect(null);

            setCHBHolder(spCat, true);
            setBG(bt_head, true);
            setBG(bt_body, false);

            fillCH_1(ch_Categories, categories_Head);

            acceptedBodyTypes = CASPMapper.getSubs(BodyType.BODYUP);

        }else{
            // Deselecting hides both choice containers, which also clears both boxes, and leaves
            // no body-type restriction.
            bt_head.getChildrenUnmodifiable().get(0).setEffect(null);

            setCHBHolder(spCat, false);
            setCHBHolder(spCatSub, false);

            acceptedBodyTypes = new ArrayList<>();

            setBG(bt_head, false);
        }
        // Runs for both branches, so every click pushes the resulting filter.
        updateFilter();
    }

    /**
     * Mirror of bt_head_action for the body region, allowing the subtypes of BODYDOWN.
     */
    @FXML
    void bt_body_action(ActionEvent event) {
        if (bt_body.getChildrenUnmodifiable().get(0).getEffect() == null){
            setBG(bt_body, true);
            setBG(bt_head, false);

            bt_body.getChildrenUnmodifiable().get(0).setEffect(colorAdjust);
            bt_head.getChildrenUnmodifiable().get(0).setEffect(null);
            setCHBHolder(spCat, true);
            fillCH_1(ch_Categories, categories_Body);

            acceptedBodyTypes = CASPMapper.getSubs(BodyType.BODYDOWN);

        }else{
            bt_body.getChildrenUnmodifiable().get(0).setEffect(null);

            setBG(bt_body, false);

            setCHBHolder(spCat, false);
            setCHBHolder(spCatSub, false);

            acceptedBodyTypes = new ArrayList<>();
        }
        updateFilter();
    }




    /**
     * Turning either holder off also clears the items of both choice boxes, whichever node is
     * passed. Clearing ch_Categories resets its selection and can fire the category listener's -1
     * branch.
     */
    private void setCHBHolder(StackPane node, boolean active){
        if (active){
            node.setOpacity(1);
            node.setDisable(false);
        } else{
            node.setOpacity(0.5);
            node.setDisable(true);

            //clear
            ch_Categories.getItems().clear();
            ch_SubCategories.getItems().clear();
        }
    }


    /**
     * Adds the names in list order, so item i in the box is list.get(i), which the category
     * listener uses to look up the Cat.
     */
    private void fillCH_1(ChoiceBox<String> box, List<Cat> list){
        box.getItems().clear(); // maybe no need to clear?

        for (Cat item: list) {
            box.getItems().add(item.getName());
        }
    }

    /**
     * setItems installs a new observable copy of the list, so later clears of the box do not empty
     * a Cat's stored subcategories. The size printout only goes to standard output.
     */
    private void fillCH_2(ChoiceBox<String> box, List<String> list){
        box.getItems().clear();
        box.setItems(FXCollections.observableArrayList(list));

        System.out.println("L: " + list.size()  + " | B: " + box.getItems().size());
    }



    /**
     * Pairs a displayed category name with the labels of its subcategories.
     */
    private class Cat{
        private String name;
        private List<String> subCategories;

        public Cat(String name, List<String> subCategories){
            this.name = name;
            this.subCategories = subCategories;
        }

        public String getName(){
            return this.name;
        }

        public List<String> getSubCategories(){
            return this.subCategories;
        }
    }




    /**
     * Adding ignores duplicates and then keeps the groups exclusive. For example, with [TEEN]
     * selected, clicking child gives [TEEN, CHILD], and the loop removes TEEN, leaving [CHILD].
     * Adding MALE to [FEMALE, ADULT] gives [ADULT, MALE]. Removing an item that is not present
     * changes nothing, but a filter is still pushed.
     */
    private void changeAgeFilter(AgeGender item, boolean toAdd){
        if (toAdd){
            if (!ageGenders_Filter.contains(item)){
                ageGenders_Filter.add(item);
            }
            // remove opposite
            if (item == AgeGender.MALE){
                ageGenders_Filter.remove(AgeGender.FEMALE);
            } else if (item == AgeGender.FEMALE){
                ageGenders_Filter.remove(AgeGender.MALE);
            } else{ // keeps only the selected age
                for (int i = 0; i < allAges.length; i++) {
                    if (item != allAges[i]){
                        ageGenders_Filter.remove(allAges[i]);
                    }
                }
            }
            updateFilter();
        }else{
            ageGenders_Filter.remove(item);
            updateFilter();
        }
    }



    /**
     * Button calls such as setBG(bt_head, …) resolve to this Node overload, while ImageView
     * arguments pick the more specific overload below. When on, it uses the fixed light-mode or
     * dark-mode highlight with contrasting text. When off, the background is transparent and the
     * text is black in light mode or white in dark mode. A custom theme replaces these with
     * themeColors[7] for the highlight and themeColors[0] for text.
     */
    private void setBG(Node node, boolean on){ // used for buttons
        String color = "#890F99";
        String textColor = "white";
        if (!GlobalValues.lightMode){
            color = "#76f066";
        }
        if (!GlobalValues.lightMode){
            textColor = "black";
        }
        if (GlobalValues.useCustomTheme){
            color = GlobalValues.themeColors[7];
            textColor = GlobalValues.themeColors[0];
        }

        if (!on){
            color = "transparent"; // "#00000000"
            textColor = "black";
            if (!GlobalValues.lightMode){
                textColor = "white";
            }
            if (GlobalValues.useCustomTheme){
                textColor = GlobalValues.themeColors[0];
            }
        }

        node.setStyle("-fx-background-color: " + color + ";  -fx-text-fill: " + textColor + ";");
    }

    /**
     * Colours the icon's parent container with the same highlight rules and swaps the picture by
     * reference. When on, an icon showing iB[k] switches to iW[k]; when off, an icon showing iW[k]
     * switches back to iB[k]. For example, in light mode i3 starts on iB[2], and setBG(i3, true)
     * shows iW[2].
     */
    private void setBG(ImageView imageView, boolean on){ // dont use colorAdjust on images
        String color = "#890F99";
        if (!GlobalValues.lightMode){
            color = "#76f066";
        }
        if (GlobalValues.useCustomTheme){
            color = GlobalValues.themeColors[7];
        }

        if (!on){
            color = "transparent"; // "#00000000"
        }

        imageView.getParent().setStyle("-fx-background-color: " + color + ";");

        for (int i = 0; i < iW.length; i++) {
            if (on && imageView.getImage() == iB[i]){
                imageView.setImage(iW[i]);
                // Setting i to the length ends the loop after the first match.
                i = iW.length;

            } else if (!on && imageView.getImage() == iW[i]){
                imageView.setImage(iB[i]);
                i = iW.length;
            }
        }
    }




    /**
     * Builds a new Filter for CASP packs from the current age/gender, body-type and outfit state
     * on every call.
     */
    private void updateFilter(){
        Filter filter = new Filter();
        filter.setPackType(PackType.CASP);
        filter.setAgeGenders(ageGenders_Filter);

        filter.setAcceptedBodyTypes(acceptedBodyTypes);

        filter.setOutfitCategory(outfitFilter);

        // Debug output only; for body types A and B it prints "AC: 2 ->  A B".
        String bodyTypeNames = "";
        for (BodyType item: acceptedBodyTypes) {
            bodyTypeNames += " " + item.name();
        }
        System.out.println("AC: " + acceptedBodyTypes.size() + " -> " + bodyTypeNames);

        filterViewController.setFilter(filter);
    }








    /**
     * Must run before any setBG call on an image so that iW and iB are filled; the constructor
     * calls it only in light mode.
     */
    private void changeImages(){
        iW[0] = i1.getImage();
        iW[1] = i2.getImage();
        iW[2] = i3.getImage();
        iW[3] = i4.getImage();
        iW[4] = i5.getImage();
        iW[5] = i6.getImage();
        iW[6] = i7.getImage();
        iW[7] = i8.getImage();

        // Reaches the ResourceController through the filter view, its main view controller and the
        // central controller.
        ResourceController resourceController = filterViewController.getMainViewController().getCentralController().resourceController;

        i1.setImage(resourceController.getImageResource("/assets/dark/images/man.png"));
        i2.setImage(resourceController.getImageResource("/assets/dark/images/woman.png"));
        i3.setImage(resourceController.getImageResource("/assets/dark/images/age_toddler.png"));
        i4.setImage(resourceController.getImageResource("/assets/dark/images/age_teen.png"));
        i5.setImage(resourceController.getImageResource("/assets/dark/images/age_youngAdult.png"));
        i6.setImage(resourceController.getImageResource("/assets/dark/images/man.png"));
        i7.setImage(resourceController.getImageResource("/assets/dark/images/age_elder.png"));
        i8.setImage(resourceController.getImageResource("/assets/dark/images/age_baby.png"));

        // Captured after setImage, so iB holds exactly the instances the icons now show, which
        // setBG's == comparison needs.
        iB[0] = i1.getImage();
        iB[1] = i2.getImage();
        iB[2] = i3.getImage();
        iB[3] = i4.getImage();
        iB[4] = i5.getImage();
        iB[5] = i6.getImage();
        iB[6] = i7.getImage();
        iB[7] = i8.getImage();
    }
}
