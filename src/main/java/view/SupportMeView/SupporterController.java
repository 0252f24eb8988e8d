/*
 * Loads the supporter-only view from FXML and links its buttons to the main view (opening the
 * swipe server or the theme editor) and its hyperlinks to help pages in the browser.
 */
package view.SupportMeView;

import controller.CentralController;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;

import utils.Basics;
import utils.GlobalValues;
import utils.WebLinks;

import view.MainView.MainViewController;

public class SupporterController extends VBox {

    public CentralController centralController;
    public MainViewController mainViewController;

    public SupporterController(MainViewController mainViewController){
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/view/SupportMeView/SupporterView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // If loading fails, the error is only printed and the object is still built, without its
        // FXML content.
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        // mainViewController must be non-null here, since its central controller is read at once
        // and every handler calls into it.
        this.mainViewController = mainViewController;
        centralController = mainViewController.getCentralController();
    }

    @FXML
    void btStartServer(){
        mainViewController.openSwipe();
    }

    @FXML
    void btOpenEditor(){
        mainViewController.openThemeEditor();
    }

    @FXML
    void hyperInfoSwiper(){
        Basics.openLink(WebLinks.cc_swiper_help);
    }

    @FXML
    void hyperInfoThemeEditor(){
        Basics.openLink(WebLinks.theme_editor_help);
    }

}
