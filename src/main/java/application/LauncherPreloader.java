/*
 * Opens an undecorated window built from the splash FXML, with its texts taken from the shared
 * bundle, and hides it when the JavaFX launcher reports that the application is about to start.
 */
package application;

import java.io.IOException;

import javafx.application.Preloader;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import utils.GlobalValues;

/* The splash window: Launcher.init() shows its progress, the start guide and the root selector in it. */
public class LauncherPreloader extends Preloader
{
    private Stage stage;

    @Override
    public void start(Stage stage)
    {
        this.stage = stage;
        // The bundle has to be set before load so that the FXML's resource keys can be resolved.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/SplashView/SplashView.fxml"));
        loader.setResources(GlobalValues.bundle);
        try
        {
            Parent root = loader.load();
            stage.setScene(new Scene(root));
        }
        catch (IOException e)
        {
            // If loading fails, the stage is still styled and shown, but it has no scene.
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        // initStyle has to be called before show; JavaFX refuses to change the style of a stage
        // that has already been shown.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.getIcons().add(new Image("/assets/images/Icon.png"));
        stage.setTitle("Sims 4 Mod Manager");
        stage.show();
    }

    @Override
    public void handleStateChangeNotification(StateChangeNotification info)
    {
        // BEFORE_START arrives after the application's init has finished and just before its start
        // runs.
        if (info.getType() == StateChangeNotification.Type.BEFORE_START)
            stage.hide();
    }
}
