/*
 * Builds a popup for a new mod index entry, split into general, files and images sections that
 * share one content area. Only one section VBox is a child of vb_main at a time. The three buttons
 * swap a section in, and the button of the section on screen is disabled so it cannot be chosen
 * again. The general section is shown first.
 */
package view.ModIndex;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class NewModIndexController extends BorderPane {

    private MainViewController mainViewController;

    @FXML
    private VBox vb_main, vb_general, vb_files, vb_images;

    @FXML
    private Button bt_general, bt_files, bt_images;

    @FXML
    private TextArea ta_description;

    public NewModIndexController(MainViewController mainViewController){
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/ModIndex/NewModIndexView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        }catch (IOException exception) {
            System.out.println(exception.getMessage() + " " + exception.getCause());
        }

        this.mainViewController = mainViewController;

        setTabSwitching();
    }

    private void setTabSwitching(){
        // Removes whatever the FXML placed inside vb_main, so after the next call only the section
        // chosen by switchTab remains.
        vb_main.getChildren().clear();;

        switchTab(vb_general);

        bt_files.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                switchTab(vb_files);
            }
        });

        bt_general.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                switchTab(vb_general);
            }
        });

        bt_images.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                switchTab(vb_images);
            }
        });
    }

    private void switchTab(VBox tab){
        // Clearing before adding keeps exactly one section in vb_main. Adding a box that is
        // already in the list would otherwise fail as a duplicate child.
        vb_main.getChildren().clear();;
        vb_main.getChildren().add(tab);

        // The comparisons are by reference, so only the button of the shown section is disabled
        // and the other two are enabled. For example, switching to vb_files disables bt_files
        // alone.
        bt_files.setDisable(tab == vb_files);
        bt_general.setDisable(tab == vb_general);
        bt_images.setDisable(tab == vb_images);
    }

    @FXML
    void goBack(ActionEvent event){
        mainViewController.closePopup();
    }

}
