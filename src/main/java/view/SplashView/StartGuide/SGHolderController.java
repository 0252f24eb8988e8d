/*
 * Hosts the start guide as a stack pane that holds one StartGuideController page at a time,
 * beginning at page 0 once its FXML is loaded. refresh discards the current page and builds a new
 * controller for the given page and settings, which is how the guide moves between pages.
 */
package view.SplashView.StartGuide;

import application.Launcher;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;

import model.Settings;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class SGHolderController extends StackPane {
    private Launcher launcher;
    private MainViewController mainViewController;

    public SGHolderController(Launcher launcher, MainViewController mainViewController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/SplashView/StartGuide/SGHolderView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.launcher = launcher;
        this.mainViewController = mainViewController;
        getChildren().add(new StartGuideController(launcher, mainViewController, this, 0));
    }

    public void refresh(int page, Settings settings) {
        System.out.println("Reset View!");
        // Clearing first keeps exactly one guide page as this pane's child.
        this.getChildren().clear();

        this.getChildren().add(new StartGuideController(this.launcher, this.mainViewController, this, page, settings));
    }
}
