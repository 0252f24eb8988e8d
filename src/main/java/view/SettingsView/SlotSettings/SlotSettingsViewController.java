/*
 * Each change writes straight into the Settings object and then calls updateGlobals, so
 * GlobalValues follows every edit with no separate save step. The pickers, button pairs and alpha
 * field are filled from the settings once in setUp, which also attaches every handler.
 */
package view.SettingsView.SlotSettings;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import model.Settings;

import utils.GlobalValues;

import view.SettingsView.SettingsViewController;

/* The colours of the slots S1..S5, shown as a dot and/or a background with its alpha. */
public class SlotSettingsViewController extends VBox {

    private SettingsViewController settingsViewController;
    private Settings settings;

    @FXML
    private ColorPicker c1, c2, c3, c4, c5;

    @FXML
    private Button bt_dot_on, bt_dot_off, bt_bg_on, bt_bg_off;

    @FXML
    private TextField tf_alpha;

    /**
     * Pickers in slot order S1..S5; the array is built after load because the pickers are injected
     * by it.
     */
    private ColorPicker[] colorPickers;

    public SlotSettingsViewController(SettingsViewController settingsViewController, Settings settings){
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/view/SettingsView/SlotSettings/SlotSettingsView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.settingsViewController = settingsViewController;
        this.settings = settings;

        colorPickers = new ColorPicker[] {c1, c2, c3, c4, c5};
        setUp();
    }

    private void setUp(){
        String[] colors = settings.getSlotColorsHex().split(",");
        // Both bounds are checked: with fewer than five stored colours the remaining pickers keep
        // their FXML values and get no handler.
        for(int i = 0; i < colorPickers.length && i < colors.length; i++){
            // Stored values lack '#', so "33f453" becomes Color.web("#33f453").
            colorPickers[i].setValue(Color.web("#" + colors[i]));
            colorPickers[i].setOnAction(event -> saveColors());
        }
        showDot(settings.isSlotUseDot());
        showBG(settings.isSlotUseBG());
        tf_alpha.setText(settings.getSlotBGAlpha());

        bt_dot_on.setOnAction(event -> changeDot(true));
        bt_dot_off.setOnAction(event -> changeDot(false));
        bt_bg_on.setOnAction(event -> changeBG(true));
        bt_bg_off.setOnAction(event -> changeBG(false));
        tf_alpha.textProperty().addListener((observable, oldValue, newValue) -> {
            // Only exactly two hex digits are stored, so "2", "g5" or "255" keep the previous
            // alpha; the case is kept as typed.
            if(newValue.matches("[0-9a-fA-F]{2}")){
                settings.setSlotBGAlpha(newValue);
                settings.updateGlobals();
            }
        });
    }

    private void saveColors(){
        StringBuilder builder = new StringBuilder();
        for(ColorPicker picker : colorPickers){
            if(builder.length() > 0) builder.append(",");
            // Color.toString gives "0x" followed by RRGGBBAA, such as "0x33f453ff"; characters 2
            // to 8 keep "33f453", dropping the prefix and alpha to match the stored form.
            builder.append(picker.getValue().toString(), 2, 8);
        }
        settings.setSlotColorsHex(builder.toString());
        settings.updateGlobals();
    }

    private void showDot(boolean on){
        // The pair works as a toggle: the button for the current state is disabled and the other
        // one enabled.
        bt_dot_on.setDisable(on);
        bt_dot_off.setDisable(!on);
    }

    private void showBG(boolean on){
        bt_bg_on.setDisable(on);
        bt_bg_off.setDisable(!on);
    }

    private void changeDot(boolean on){
        showDot(on);
        settings.setSlotUseDot(on);
        settings.updateGlobals();
    }

    private void changeBG(boolean on){
        showBG(on);
        settings.setSlotUseBG(on);
        settings.updateGlobals();
    }
}
