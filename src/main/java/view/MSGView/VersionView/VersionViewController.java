/*
 * Shows a popup with two version numbers, each formatted by VersionChecker and with the [B] marker
 * widened to [Beta]. Two buttons open web pages in the system browser, and the back button closes
 * the popup through the MainViewController passed in.
 */
package view.MSGView.VersionView;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import utils.GlobalValues;
import utils.VersionChecker;
import utils.WebLinks;

import view.MainView.MainViewController;

public class VersionViewController extends BorderPane {

    private MainViewController mainViewController;

    @FXML private Label version, up_version;


    public VersionViewController(MainViewController mainViewController){

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/MSGView/VersionView/VersionView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        }catch (IOException exception) {
            System.out.println(exception.getMessage() + " " + exception.getCause());
        }

        this.mainViewController = mainViewController;

        up_version.setText(betaString(VersionChecker.numberToString(GlobalValues.version)));
        version.setText(betaString(VersionChecker.numberToString(GlobalValues.updateVersion)));
    }

    /**
     * Replaces every occurrence of [B]. For example, a formatted string ending in [B] becomes one
     * ending in [Beta], and a string without the marker is returned unchanged.
     */
    private String betaString(String s){
        return s.replace("[B]", "[Beta]");
    }

    @FXML
    void goBack(ActionEvent event) {
        mainViewController.closePopup();
    }

    @FXML
    void openMTS(ActionEvent event) {
        openLink(WebLinks.page_mts);
    }

    @FXML
    void openGameTime(ActionEvent event) {
        openLink(WebLinks.page_s4mm);
    }

    private void openLink(String url){
        try{
            // Uses the AWT Desktop browser. A malformed URL or a platform without browse support
            // throws, and the exception is ignored, so the click then does nothing.
            Desktop.getDesktop().browse(new URI(url));
        }catch (Exception exception){

        }
    }

}
