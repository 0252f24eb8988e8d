/*
 * An older, simpler tile for one package. It loads a separate FXML layout and shows a load or
 * unload button, dimming itself when the package is inactive. `load()` only stores the package, so
 * `showIfActive()` has to be called to bring the view up to date. The button action toggles the
 * package's state through `PackageUtils` and then refreshes the view.
 */
package view.ItemViews;

import controller.CentralController;
import controller.SelectionController;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import utils.GlobalValues;
import utils.PackageUtils;

import view.HomeView.HomeViewController;
import view.PackView.PackViewController;

public class PackageItemViewOld extends AnchorPane {

    @FXML
    private Button btLoad;

    @FXML
    private Pane imagePane;

    private HomeViewController homeViewController;
    private PackViewController packViewController;
    private SelectionController selectionController;
    private CentralController centralController;

    private model.Package pack;


    public PackageItemViewOld(CentralController centralController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ItemViews/PerformancePackItemView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.centralController = centralController;
        // Takes the central controller's selection controller, which this tile never replaces.
        selectionController = centralController.selectionController;
    }

    public void load(model.Package packItem) {
        pack = packItem;
    }

    public void showIfActive() {
        // Applies the same inactive rule as the newer tile, but dims the whole tile to 0.4 and
        // labels the button "load" instead of showing an icon.
        if (!pack.getFile().exists() || pack.getFile().getName().endsWith("OFF")) {
            btLoad.setText(GlobalValues.bundle.getString("item_load"));
            setOpacity(0.4);

            ColorAdjust colorAdjust = new ColorAdjust();
            colorAdjust.setSaturation(-0.6);
            imagePane.setEffect(colorAdjust);
        } else {
            btLoad.setText(GlobalValues.bundle.getString("item_unload"));
            setOpacity(1);

            ColorAdjust colorAdjust = new ColorAdjust();
            colorAdjust.setSaturation(0);
            imagePane.setEffect(colorAdjust);
        }
    }

    public PackViewController getPackViewController() {
        return packViewController;
    }

    //Button actions
    @FXML
    void loadAction(ActionEvent event) {
        if (!pack.getFile().exists()) {
            return;
        }
        // The argument is true when the name ends with "OFF", that is, when the package is
        // currently inactive, so each click switches to the opposite state.
        PackageUtils.setActiveState(pack, pack.getFile().getName().endsWith("OFF"));
        showIfActive();

    }
}
