/*
 * Loads the About pane from FXML with itself as root and controller, shows the version string from
 * Basics and opens the guide or the website through its FXML handlers.
 */
package view.AboutView;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import utils.Basics;
import utils.GlobalValues;
import utils.WebLinks;

import view.MainView.MainViewController;

public class AboutViewController extends VBox {

    public MainViewController mainViewController;

    @FXML private Label l_version;

    public AboutViewController(MainViewController mainViewController){
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/view/AboutView/AboutView.fxml"));
        // %key texts in the FXML resolve from the bundle current at construction, so this pane
        // does not follow a later language change.
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.mainViewController = mainViewController;
        // l_version is injected by fxmlLoader.load, so it is used only after that call.
        l_version.setText(Basics.getVersionString());
    }

    @FXML
    void openGuide(){
        Basics.openLink(WebLinks.guide);
    }

    @FXML
    void openWebsite(){
        Basics.openLink(WebLinks.page_s4mm);
    }
}
