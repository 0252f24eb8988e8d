/*
 * Provides a theme editor with eight colour pickers and four on/off switches, all kept in the
 * string array colorArray. Slots 0–7 hold "#RRGGBB" colours, and slots 8–11 hold "true"/"false"
 * for dark images, rounded corners, gradient and accent gradient. Each change writes into
 * colorArray and calls loadPreview. loadPreview rebuilds the CSS from temporary templates into the
 * CSS folder and applies it to the preview pane. saveAndLoad writes the same theme into the saved
 * folder and stores colorArray in GlobalValues and Settings.
 */
package view.SupportMeView.ThemeEditor;

import controller.CentralController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import model.Settings;

import utils.CSSEditor;
import utils.GlobalValues;
import utils.ThemeHelper;

import view.MainView.MainViewController;
import view.SettingsView.SettingsViewController;

public class ThemeEditorController extends VBox {

    public CentralController centralController;
    public MainViewController mainViewController;

    /**
     * A copy, so edits stay local until saveAndLoad assigns this array back to
     * GlobalValues.themeColors.
     */
    private String[] colorArray = GlobalValues.themeColors.clone();

    @FXML
    private ColorPicker c1, c2, c3, c4, c5, c6, c7, c8;

    @FXML
    private Button bt_im_dark, bt_im_light, bt_ro_on, bt_ro_off,
            bt_gr_on, bt_gr_off, bt_grC_on, bt_grC_off;

    private ColorPicker[] colorPickers;

    @FXML
    private AnchorPane preview;

    /**
     * rounded and isDark start from GlobalValues, while the two gradient flags are reread from
     * colorArray in setup.
     */
    boolean rounded = GlobalValues.roundedCorners;
    boolean isDark = !GlobalValues.lightMode;
    boolean useGradient = true;
    boolean useGradientAcc = true;

    public ThemeEditorController(MainViewController mainViewController){
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/view/SupportMeView/ThemeEditor/ThemeEditorView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.mainViewController = mainViewController;
        centralController = mainViewController.getCentralController();

        // Built only after load(), because FXML injects c1–c8 during loading and they are null
        // before it.
        colorPickers = new ColorPicker[] {c1, c2, c3, c4, c5, c6, c7, c8};

        // Writes the fonts and the template CSS files that loadPreview reads from the TMP folder,
        // so this must happen before setup renders the first preview.
        ThemeHelper.exportFonts(centralController.resourceController, centralController.getStructure().getSettings().getCSSFolder());

        Settings settings = mainViewController.getCentralController().getStructure().getSettings();
        CSSEditor cssEditor = new CSSEditor(null, settings.getCSSTMPFolder());
        cssEditor.exportTMPFiles(centralController.resourceController);

        setup();
    }

    private void setup(){
        for(int i = 0; i < colorPickers.length; i++){
            int index = i;
            // The listeners are attached before loadColors, so setting each picker below also
            // updates colorArray and redraws the preview whenever the value actually changes.
            colorPickers[i].valueProperty().addListener(new ChangeListener<Color>() {
                @Override
                public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
                    colorArray[index] = colorToHexString(newValue);
                    loadPreview(null);
                }
            });
        }

        loadColors(colorArray);

        // For each switch, the button for the state already active is disabled, and its opposite
        // stays enabled.
        bt_ro_on.setDisable(colorArray[9].contains("true"));
        bt_ro_off.setDisable(!colorArray[9].contains("true"));
        bt_ro_on.setOnAction(event -> {
            changeRoundedCorners(true);
        });
        bt_ro_off.setOnAction(event -> {
            changeRoundedCorners(false);
        });

        bt_im_dark.setDisable(colorArray[8].contains("true"));
        bt_im_light.setDisable(!colorArray[8].contains("true"));
        bt_im_dark.setOnAction(event -> {
            changeImageToDark(true);
        });
        bt_im_light.setOnAction(event -> {
            changeImageToDark(false);
        });

        bt_gr_on.setDisable(colorArray[10].contains("true"));
        bt_gr_off.setDisable(!colorArray[10].contains("true"));
        bt_gr_on.setOnAction(event -> {
            changeGradient(true);
        });
        bt_gr_off.setOnAction(event -> {
            changeGradient(false);
        });

        bt_grC_on.setDisable(colorArray[11].contains("true"));
        bt_grC_off.setDisable(!colorArray[11].contains("true"));
        bt_grC_on.setOnAction(event -> {
            changeGradientColor(true);
        });
        bt_grC_off.setOnAction(event -> {
            changeGradientColor(false);
        });

        // These flags change only after loadColors has already drawn previews with both gradients
        // on, so the final loadPreview is needed to show the stored gradient settings.
        useGradient = colorArray[10].contains("true");
        useGradientAcc = colorArray[11].contains("true");

        loadPreview(null);
    }

    @FXML
    void loadPreview(ActionEvent event) {
        Settings settings = centralController.getStructure().getSettings();
        File inFolder = settings.getCSSTMPFolder();
        File outFolder = settings.getCSSFolder();

        // Regenerates the theme from the TMP templates into the CSS folder with the current
        // colours and flags.
        CSSEditor cssEditor = new CSSEditor(inFolder, outFolder, colorArray, useGradient, useGradientAcc);
        cssEditor.redoTheme();
        preview.getStylesheets().clear();
        File[] files = outFolder.listFiles();
        // If the output folder cannot be listed or is empty, the preview stays without any
        // stylesheet.
        if(files == null || files.length == 0) {
            return;
        }
        ThemeHelper.changeTheme(preview, outFolder, rounded, isDark);
    }

    @FXML
    void saveAndLoad(ActionEvent event) {
        Settings settings = centralController.getStructure().getSettings();
        File inFolder = settings.getCSSTMPFolder();
        File outFolder = settings.getCSSSavedFolder();

        // Fonts are exported into the saved folder before the CSS is written there.
        ThemeHelper.exportFonts(centralController.resourceController, outFolder);

        CSSEditor cssEditor = new CSSEditor(inFolder, outFolder, colorArray, useGradient, useGradientAcc);
        cssEditor.redoTheme();
        preview.getStylesheets().clear();
        File[] files = outFolder.listFiles();
        List<String> cssFiles = new ArrayList<>();
        if(files != null){
            for(File item : files){
                // Only plain files ending in ".css" are attached to the preview, as file URIs.
                if(item.isFile() && item.getName().endsWith(".css")){
                    cssFiles.add(item.toURI().toString());
                }
            }
        }
        preview.getStylesheets().addAll(cssFiles);
        SettingsViewController settingsViewController = mainViewController.getSettingsViewController();
        if(settingsViewController != null) {
            settingsViewController.changeCustomTheme(settings, true);
        }
        // From here on, colorArray and GlobalValues.themeColors are the same array, so later edits
        // in this editor write into both.
        GlobalValues.themeColors = colorArray;
        settings.setThemeColors(colorArray);
    }

    private String colorToHexString(Color color){
        // Color.toString gives "0xRRGGBBAA". Characters 2–7 keep RRGGBB and drop alpha, so
        // 0xff8000ff becomes "#ff8000".
        return "#" + color.toString().substring(2, 8);
    }

    private void loadColors(String[] arr){
        // Needs exactly 8 colours plus 4 flags, which is 12 entries. Any other length leaves the
        // pickers unchanged and skips the preview.
        if(arr.length != colorPickers.length + 4) return;

        for(int i = 0; i < arr.length - 4; i++){
            ColorPicker item = colorPickers[i];
            String st = arr[i];
            // Each "#RRGGBB" entry is parsed two hex digits per channel and scaled to 0–1. For
            // example, "#ff8000" gives r = 1.0, g ≈ 0.502 and b = 0.
            double r = Integer.parseInt(st.substring(1, 3), 16) / 255.0;
            double g = Integer.parseInt(st.substring(3, 5), 16) / 255.0;
            double b = Integer.parseInt(st.substring(5, 7), 16) / 255.0;
            Color color = new Color(r, g, b, 1);
            item.setValue(color);
        }

        loadPreview(null);
    }

    @FXML
    void goBack(ActionEvent event) {
        mainViewController.closePopup();
    }

    /**
     * Each change method follows the same steps: disable the button for the chosen state, store
     * the flag and its "true"/"false" slot in colorArray, then redraw the preview.
     */
    private void changeRoundedCorners(boolean isRound){
        bt_ro_on.setDisable(isRound);
        bt_ro_off.setDisable(!isRound);
        rounded = isRound;
        colorArray[9] = "" + isRound;
        loadPreview(null);
    }
    private void changeImageToDark(boolean isDark){
        bt_im_dark.setDisable(isDark);
        bt_im_light.setDisable(!isDark);
        this.isDark = isDark;
        colorArray[8] = "" + isDark;
        loadPreview(null);
    }
    private void changeGradient(boolean isGradient){
        bt_gr_on.setDisable(isGradient);
        bt_gr_off.setDisable(!isGradient);
        useGradient = isGradient;
        colorArray[10] = "" + useGradient;
        loadPreview(null);
    }
    private void changeGradientColor(boolean isGradient){
        bt_grC_on.setDisable(isGradient);
        bt_grC_off.setDisable(!isGradient);
        useGradientAcc = isGradient;
        colorArray[11] = "" + useGradientAcc;
        loadPreview(null);
    }

}
