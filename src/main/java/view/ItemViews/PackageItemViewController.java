/*
 * A JavaFX tile that shows one package. The constructor loads the FXML layout with this object as
 * both root and controller. `load()` then binds a package, sizes the tile and builds its content:
 * category and tag labels, the selection badge, the active or inactive look, and either an image
 * or a text name made from the file name. Clicks go to the shared `SelectionController`, the main
 * view's edit popup, or toggle the package's active state. Hovering scales the image and fades in
 * an `ItemOverlay`. Many global flags are read at build time, so changes to them only show after
 * `setUpNew()` runs again.
 */
package view.ItemViews;

import controller.CentralController;
import controller.SelectionController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import model.Category;
import model.ImageType;
import model.Settings;

import org.apache.commons.io.FilenameUtils;

import utils.GlobalValues;
import utils.PackageUtils;

import view.HomeView.HomeViewController;
import view.ItemViews.ItemOverlay.ItemOverlay;
import view.PackView.PackViewController;

public class PackageItemViewController extends StackPane {

    @FXML
    private VBox infosHolder;

    @FXML
    private VBox categoriesHolder;

    @FXML
    private VBox textHolder;

    @FXML
    private BorderPane holder;

    @FXML
    private Pane holderPane;

    @FXML
    private Pane defIcon;

    @FXML
    private Pane selectedInfo;

    @FXML
    private Pane imageTest;

    @FXML
    private Pane unloadedIcon;

    @FXML
    private AnchorPane mainHolder;
    @FXML
    private ImageView imageView;
    private HomeViewController homeViewController;
    private PackViewController packViewController;
    @FXML
    private StackPane imageHolder;
    private SelectionController selectionController;
    private CentralController centralController;
    private Settings settings;
    private String displayName;
    private ImageType imageType = ImageType.THUM;
    private File imageFile;
    /**
     * Cached image shown by `editReload()`. `load()` and `setAsInfoDisplay()` reset it to null, so
     * an image cached for a previously bound package is never reused.
     */
    private File cashImage;


    @FXML
    private StackPane overlayHolder;

    private model.Package pack;
    /**
     * Set only by `setAsInfoDisplay()`; while true, `mouse()` returns at once, so the tile cannot
     * be selected, edited or toggled.
     */
    private boolean isDisplayMode = false;


    public PackageItemViewController(Settings settings, CentralController centralController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ItemViews/NewPackView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.settings = settings;
        this.centralController = centralController;
        selectionController = centralController.selectionController;
    }

    public void load(model.Package packItem) {
        pack = packItem;
        cashImage = null;
        // Sizing runs before the content is built, so the tile has its final bounds before the
        // labels and image are added.
        setSize();
        setUpNew();
    }

    /**
     * Refreshes the tile after an edit without rebuilding labels or the selection state. It shows
     * the cached image if one was set and still exists. When the image source is 0, it renames the
     * existing text node in place and resets the default icon and background.
     */
    public void editReload() {

        if (cashImage != null && cashImage.exists()) {
            Platform.runLater(() -> setImageToPane(cashImage, pack.getImageSource(), (pack.getCasp() != null)));
        }

        if (pack.getImageSource() == 0) {
            if (GlobalValues.textImage) {
                String dName = FilenameUtils.getBaseName(pack.getFile().getName());
                dName = dName.replaceAll("-", " ");
                dName = dName.replaceAll("_", " ");
                dName = dName.replaceAll("\\.", " ");
                dName = dName.replaceAll("#", " ");
                dName = dName.replaceAll("  ", " ");
                // Only updates a `Text` node that `setUpNew()` already placed first in
                // `textHolder`; if there is none, the name is left unchanged.
                if (!textHolder.getChildren().isEmpty() && textHolder.getChildren().get(0) instanceof Text text) {
                    text.setText(dName);
                }
            }
            defIcon.setVisible(!GlobalValues.textImage);
            imageTest.setStyle("");
        }


    }

    public void setPackViewController(PackViewController packViewController) {
        this.packViewController = packViewController;
    }

    /**
     * Builds the whole tile from `pack`, so `pack` must be set first. Category labels are added
     * later on the FX thread, while tags, the badge and the active look are applied immediately.
     */
    public void setUpNew() {

        displayCategories(pack);
        displayExtraTags(pack);

        selectedInfo.setVisible(selectionController.packIsSelected(pack));

        //set the show / hidden settings
        showIfActive();

        //set the image
        File image = pack.getImagePath(settings);
        // The image is used only when the source is nonzero and the file from
        // `getImagePath(settings)` exists. It is posted with `runLater`, so it is applied after
        // this method returns.
        if (image != null && pack.getImageSource() != 0 && image.exists()) {
            Platform.runLater(() -> setImageToPane(image, pack.getImageSource(), (pack.getCasp() != null)));
        }

        // Falls back to a text name when the source is 0 or `pack.getImage()` does not exist. For
        // example, "my-mod_v1.2#a.package" has the base name "my-mod_v1.2#a", which becomes "my
        // mod v1 2 a". The final replace makes a single pass, so three spaces in a row become two,
        // not one.
        if (pack.getImageSource() == 0 || !pack.getImage().exists()) {
            String dName = FilenameUtils.getBaseName(pack.getFile().getName());
            dName = dName.replaceAll("-", " ");
            dName = dName.replaceAll("_", " ");
            dName = dName.replaceAll("\\.", " ");
            dName = dName.replaceAll("#", " ");
            dName = dName.replaceAll("  ", " ");

            Text text = new Text();
            text.setText(dName);
            text.setWrappingWidth(150);
            text.setTextAlignment(TextAlignment.CENTER);

            // A custom theme takes its first theme colour; otherwise the text is black in light
            // mode and white in dark mode.
            if (GlobalValues.useCustomTheme) {
                text.setFill(Paint.valueOf(GlobalValues.themeColors[0]));
            } else {
                if (GlobalValues.lightMode) {
                    text.setFill(Paint.valueOf("#000000"));
                } else {
                    text.setFill(Paint.valueOf("#ffffff"));
                }
            }
            text.setFont(Font.font("Roboto", 14));


            textHolder.getChildren().clear();
            textHolder.getChildren().add(text);
            // The text node is built even when `textImage` is off; that flag only decides whether
            // the default icon covers it.
            defIcon.setVisible(!GlobalValues.textImage);
            imageTest.setStyle("");
            imageView.setImage(null);
        } else {
            // An image tile shows no name text, so the hover toggle of `textHolder` has nothing to
            // hide.
            textHolder.getChildren().clear();
        }


    }

    /**
     * Runs later on the FX thread and ignores a null package. Labels are cleared even when
     * categories are hidden globally. Category IDs missing from the structure's ID map are
     * collected and removed from the package's own list after the loop, because removing inside
     * the for-each would break the iteration. Known categories marked as not displayed are kept
     * but get no label.
     */
    public void displayCategories(model.Package p) {
        Platform.runLater(() -> {
            if (p == null) {
                return;
            }
            categoriesHolder.getChildren().clear();
            if (!GlobalValues.displayCategories) {
                return;
            }


            Set<Integer> toRemove = new HashSet<>();
            for (Integer value : p.getCategories()) {
                if (centralController.getStructure().getCategoryIDMap().containsKey(value)) {
                    Category category = centralController.getStructure().getCategoryIDMap().get(value);
                    if (category.isDisplay()) {
                        String name = category.getName();
                        Label label = new Label();
                        label.setText(name);
                        label.setPadding(new Insets(1, 3, 1, 3));
                        label.getStyleClass().add("rBBSmall");
                        label.getStyleClass().add("labelBox");
                        categoriesHolder.getChildren().add(label);
                    }
                } else {
                    toRemove.add(value);
                }
            }
            p.getCategories().removeAll(toRemove);
        });


    }

    /**
     * Tags are read from the field `pack`. The `HashSet` collapses duplicates, and the else-if
     * chain adds at most one "merged" label: when CASP is multiple, when COBJ is multiple, or when
     * both are present. Label order follows hash order, not insertion order.
     */
    public void displayExtraTags(model.Package p) {
        infosHolder.getChildren().clear();
        Set<String> list = new HashSet<>();

        if (pack.getCasp() != null && pack.getCasp().isMultiple()) {
            list.add(GlobalValues.bundle.getString("filter_more_merged"));
        } else if (pack.getCobj() != null && pack.getCobj().isMultiple()) {
            list.add(GlobalValues.bundle.getString("filter_more_merged"));
        } else if (pack.getCobj() != null && pack.getCasp() != null) {
            list.add(GlobalValues.bundle.getString("filter_more_merged"));
        }

        if (pack.getImageSource() == 2) {
            list.add("www");
        }

        if (pack.getCasp() != null && pack.getCasp().isRecolor()) {
            list.add(GlobalValues.bundle.getString("filter_more_recolor"));
        }

        for (String item : list) {
            Label label = new Label();
            label.setText(item);
            label.setPadding(new Insets(1, 3, 1, 3));
            label.getStyleClass().add("rBBSmall");
            label.getStyleClass().add("labelBox");
            infosHolder.getChildren().add(label);
        }


    }

    public void displayCategories() {
        displayCategories(pack);
    }


    private void setImageToPane(File imageFile, int imageSource, boolean isCasp) {

        // The `true` argument loads the image in the background, so the view can appear empty
        // briefly.
        imageView.setImage(new Image(imageFile.toURI().toString(), true));
        String color = pack.getImageColor();
        // Only a value of exactly 7 characters is applied, such as "#1a2b3c"; any other length
        // leaves the previous background style in place.
        if (color.length() == 7) {
            imageTest.setStyle("-fx-background-color: " + color + ";");
        }

        defIcon.setVisible(false);


    }

    /**
     * First sets the file as a centred, contained CSS background. It then samples the middle pixel
     * of the top row as the fill colour. Any exception, including a null from `ImageIO` for an
     * unreadable format, is swallowed and leaves the first style.
     */
    private void setImageToPaneSmall(File file) {
        imageTest.setStyle("-fx-background-image: url(\"" + file.toURI().toString() + "\"); -fx-background-position: center;-fx-background-size: contain;");
        try {
            int colorValue = 0;
            BufferedImage bufferedImage = ImageIO.read(file);
            int width = bufferedImage.getWidth();
            int height = bufferedImage.getHeight();
            boolean hasAlpha = false;
            colorValue = bufferedImage.getRGB(width / 2, 0);
            Color color = new Color(colorValue);
            for (int i = 0; i < width; i++) {
                int pixel = bufferedImage.getRGB(i, 0);
                // `>>` keeps the sign bit, so an alpha of 0x80 or more gives a negative value. The
                // check is true only when the alpha is exactly 0.
                if (pixel >> 24 == 0x00) {
                    hasAlpha = true;
                }
            }
            // `new Color(int)` forces the alpha to 255, so the hex string always has 8 digits. For
            // example, 0xFF336699 gives "ff336699", and `substring(2)` turns that into "#336699".
            String hexColor = "#" + Integer.toHexString(color.getRGB()).substring(2);
            // A transparent top row uses a fixed grey that suits the mode instead of the sampled
            // colour.
            if (hasAlpha && GlobalValues.lightMode) {
                hexColor = "#cecece";
            }
            if (hasAlpha && !GlobalValues.lightMode) {
                hexColor = "#313131";
            }
            imageTest.setStyle("-fx-background-image: url(\"" + file.toURI().toString() + "\"); -fx-background-position: center;-fx-background-size: contain;-fx-background-color: " + hexColor + ";");
        } catch (Exception e) {
        }
    }

    public void showIfActive() {
        // A package counts as inactive when its file is missing or its name ends with "OFF".
        // Inactive tiles are dimmed to 0.3 and desaturated, and the unloaded icon is shown.
        if (!pack.getFile().exists() || pack.getFile().getName().endsWith("OFF")) {
            unloadedIcon.setVisible(true);
            imageHolder.setOpacity(0.3);
            ColorAdjust colorAdjust = new ColorAdjust();
            colorAdjust.setSaturation(-0.6);
            imageHolder.setEffect(colorAdjust);
        } else {
            imageHolder.setOpacity(1);
            // The effect is reset to a neutral `ColorAdjust` rather than removed, so the node
            // always has an effect.
            ColorAdjust colorAdjust = new ColorAdjust();
            colorAdjust.setSaturation(0);
            imageHolder.setEffect(colorAdjust);
            unloadedIcon.setVisible(false);
        }
    }

    /**
     * Uses the same rule as `showIfActive()`, so the two always agree for the same file state.
     */
    public boolean isActive() {
        return (pack.getFile().exists() && !pack.getFile().getName().endsWith("OFF"));
    }

    public PackViewController getPackViewController() {
        return packViewController;
    }

    /**
     * Toggles the active state. Nothing happens when the file is missing. `!isActive` is the state
     * being switched to and is passed both to `PackageUtils` and to the pack view's name counter.
     * `showIfActive()` then re-reads the file state from `pack`.
     */
    public void btLoad() {
        System.out.println("Click!");
        if (!pack.getFile().exists()) {
            System.out.println("No File !");
            return;
        }
        boolean isActive = !(pack.getFile().getName().endsWith("OFF"));

        PackageUtils.setActiveState(pack, !isActive);
        showIfActive();
        if (packViewController != null) {
            packViewController.recalculateNamePlusMinusOne(!isActive);
        }
    }

    public void btDeleteAction() {
        selectionController.deleteSingleItem(this);
    }

    public void btCategoryAction() {
        selectionController.editCategories(this);
    }

    /**
     * Moves the item first, then marks it as the single current item.
     */
    public void btSwapAction() {
        selectionController.moveSingleItem(this);
        selectionController.setSingleItem(this);
    }

    /**
     * With the primary button, a click flips the badge and registers the tile with the selection
     * controller. With Shift held, a range is selected before the pack view is told about the
     * click. The secondary button opens the edit popup. The middle button toggles the active state
     * and then refreshes the overlay's buttons. The overlay exists only while the pointer is over
     * the tile, hence the size check.
     */
    @FXML
    void mouse(MouseEvent event) {
        if (isDisplayMode) {
            return;
        }
        if (event.getButton() == MouseButton.PRIMARY) {
            selectedInfo.setVisible(!selectedInfo.isVisible());
            if (selectedInfo.isVisible()) {
                selectionController.addSelected(this);

                if (event.isShiftDown()) {
                    selectionController.shiftSelect(this);

                    if (packViewController != null) {
                        packViewController.selectItem(true, this);
                    }
                } else {
                    if (packViewController != null) {
                        packViewController.selectItem(false, this);
                    }
                }
            } else {
                selectionController.removeSelected(this);
            }
        }

        if (event.getButton() == MouseButton.SECONDARY) {
           centralController.getMainViewController().openEditPopUp(this);
        }

        if (event.getButton() == MouseButton.MIDDLE) {
            btLoad();
            //update the overlay buttons
            if(overlayHolder.getChildren().size() == 1) {
                ((ItemOverlay) overlayHolder.getChildren().get(0)).setupButton();
            }
        }
        event.consume(); //the click is the tile's: the list behind it would clear the selection
    }

    /**
     * Changes only the badge; the selection controller is not updated.
     */
    public void setSelected(boolean v) {
        selectedInfo.setVisible(v);
    }


    public boolean hasHomeViewController() {
        return homeViewController != null;
    }

    public void setHomeViewController(HomeViewController homeViewController) {
        this.homeViewController = homeViewController;
    }


    /**
     * Applies the same name normalisation as `setUpNew()`, so the name returned matches the text
     * shown on the tile.
     */
    public String getDisplayName() {
        String dName = FilenameUtils.getBaseName(pack.getFile().getName());
        dName = dName.replaceAll("-", " ");
        dName = dName.replaceAll("_", " ");
        dName = dName.replaceAll("\\.", " ");
        dName = dName.replaceAll("#", " ");
        dName = dName.replaceAll("  ", " ");
        return dName;
    }

    public File getImageFile() {
        return imageFile;
    }


    /**
     * Latest hover state. The fade-out finish handler reads it so that a quick re-entry does not
     * lose its new overlay.
     */
    private boolean mouseIn = false;

    /**
     * Waits 500 ms, fades the image out over 200 ms, runs `editReload()` and fades back in over
     * 200 ms. The handler is attached after `play()`, which still works because the delay has not
     * passed yet.
     */
    public void delayedReload() {
        FadeTransition fadeTransition = new FadeTransition();
        fadeTransition.setNode(imageTest);
        fadeTransition.setToValue(0);
        fadeTransition.setDelay(Duration.millis(500));
        fadeTransition.setDuration(Duration.millis(200));
        fadeTransition.play();
        fadeTransition.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                editReload();
                FadeTransition fadeTransition = new FadeTransition();
                fadeTransition.setNode(imageTest);
                fadeTransition.setToValue(1);
                fadeTransition.setDuration(Duration.millis(200));
                fadeTransition.play();
            }
        });


    }


    /**
     * Swaps the first path segment after a "Mods" segment that contains the old base name for the
     * new base name. For example, with old base "Old" and new base "New",
     * "/home/u/Mods/OldPack/a.package" becomes "/home/u/Mods/New/a.package". A leading separator
     * gives an empty first segment, so rejoining restores it. The separator is quoted because a
     * backslash is a regex escape. `pack` is updated only if the new path exists.
     */
    public void recalculateBase(File nBase, File oBase) {
        String[] sets = pack.getFile().getAbsolutePath().split(Pattern.quote(File.separator));
        if (sets.length <= 2) {
            System.out.println("FAIL!");
            return;
        }

        for (int i = 1; i < sets.length; i++) {
            String last = sets[i - 1];
            String current = sets[i];

            if (last.matches("Mods")) {
                if (current.contains(oBase.getName())) {
                    sets[i] = nBase.getName();
                    // Setting `i` to the length stops the loop after the first replacement.
                    i = sets.length;
                }
            }
        }
        String newPath = sets[0];
        for (int i = 1; i < sets.length; i++) {
            newPath += File.separator + sets[i];
        }

        File newFile = new File(newPath);
        if (newFile.exists()) {
            pack.setFile(newFile);
        } else {
            System.out.println("ERROR: " + nBase.getName());
        }
    }

    public void setCashImage(File cashImage) {
            this.cashImage = cashImage;
    }

    public void setSelectionController(SelectionController selectionController) {
        this.selectionController = selectionController;
    }

    /**
     * Scales the content by `GlobalValues.size` and pins the tile to 190 x 266 scaled. For
     * example, a size of 0.8 gives 152 x 212.8. Equal min, pref and max values stop the layout
     * from stretching the tile.
     */
    public void setSize() {
        mainHolder.setScaleX(GlobalValues.size);
        mainHolder.setScaleY(GlobalValues.size);
        setMaxWidth(190 * GlobalValues.size);
        setMinWidth(190 * GlobalValues.size);
        setPrefWidth(190 * GlobalValues.size);
        setPrefHeight(266 * GlobalValues.size);
        setMinHeight(266 * GlobalValues.size);
        setMaxHeight(266 * GlobalValues.size);
    }

    public model.Package getPack() {
        return pack;
    }

    @FXML
    void onMouseEntered(MouseEvent event) {
        scaleTranslation(true);
    }

    @FXML
    void onMouseExited(MouseEvent event) {
        scaleTranslation(false);
    }

    private void scaleTranslation(boolean big) {
        // The hover state is recorded before the loading check, so a later fade still sees the
        // correct state.
        mouseIn = big;
        if (packViewController != null) {
            if (packViewController.isLoading()) {
                return;
            }
        }
        // With `smallZoom` on, the image grows to 1.06 on hover and returns to 1 on exit.
        if (GlobalValues.smallZoom) {
            double to = 1;
            if (big) {
                to = 1.06;
            }
            ScaleTransition transition = new ScaleTransition();
            transition.setDuration(Duration.millis(200));
            transition.setNode(imageHolder);
            transition.setToY(to);
            transition.setToX(to);
            transition.play();
        }


        if (big) {
            // A new overlay replaces any old one each time the pointer enters, so its buttons
            // reflect the current state.
            overlayHolder.getChildren().setAll(new ItemOverlay(this));
        }
        double fade = 0;
        if (big) {
            fade = 1;
        }
        FadeTransition fadeTransition = new FadeTransition();
        fadeTransition.setDuration(Duration.millis(200));
        fadeTransition.setNode(overlayHolder);
        fadeTransition.setToValue(fade);
        fadeTransition.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The overlay is removed only if the pointer has not come back during the fade.
                if (!mouseIn) {
                    overlayHolder.getChildren().clear();
                }
            }
        });
        fadeTransition.play();

        // The name text is hidden while the overlay is shown.
        textHolder.setVisible(!big);
    }

    /**
     * Binds a package as a read-only display. Unlike `load()`, it does not call `setSize()`, so
     * the tile keeps its current size.
     */
    public void setAsInfoDisplay(model.Package p) {
        isDisplayMode = true;
        pack = p;
        cashImage = null;
        setUpNew();
    }
}
