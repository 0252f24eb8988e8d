/*
 * Filter panel for the CLIP pack type: toggling the S4S checkbox builds a new Filter and passes it
 * to the owning FilterViewController.
 */
package view.HomeView.FilterView.CLIPView;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

import model.Filter;
import model.PackType;

import utils.GlobalValues;

import view.HomeView.FilterView.FilterViewController;

public class CLIPViewController extends VBox {

    private FilterViewController filterViewController;

    @FXML private CheckBox cb_s4s;

    public CLIPViewController(FilterViewController filterViewController){
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/HomeView/FilterView/CLIPView/CLIPView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage()+" "+e.getCause());
        }

        this.filterViewController = filterViewController;
    }

    @FXML
    void s4sAction(){
        // Each toggle builds a fresh Filter holding only the CLIP pack type and the checkbox
        // state, so unchecking sends a CLIP filter with the flag false.
        Filter f = new Filter();
        f.setPackType(PackType.CLIP);
        f.setS4SPosePack(cb_s4s.isSelected());

        // The filter is applied on a later FX pulse through runLater.
        Platform.runLater(() ->{
            filterViewController.setFilter(f);
        });
    }
}
