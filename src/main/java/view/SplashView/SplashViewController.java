/*
 * Drives the splash screen while the program loads. After FXML injection, initialize copies the
 * controls into static fields so code without a reference to this instance can update them.
 * generateAll runs the startup sequence: it reads the settings, loads the game list, then either
 * exports local thumbnails or shows a random starter image. Next it loads all files on a worker
 * thread it waits for, and it can also compute relations, posting each status text through
 * Platform.runLater. If the settings path is unset or missing on disk, it marks the main view as a
 * failed start instead.
 */
package view.SplashView;

import controller.CentralController;
import controller.IOController;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class SplashViewController extends AnchorPane implements Initializable {
    /**
     * Instance whose initialize ran most recently; gives other code access to this controller.
     */
    public static SplashViewController splashViewController;

    @FXML
    public Label label;
    @FXML
    public Label mem;
    @FXML
    public static Label slabel;
    @FXML
    public static Label sMem;
    @FXML
    public ProgressBar progress;
    @FXML
    public HBox note;

    @FXML
    private BorderPane holder;
    @FXML
    private ImageView image;

    /**
     * These statics stay null until initialize has run, so every method here that uses them
     * depends on the FXML having been loaded first.
     */
    public static ProgressBar sProgress;
    public static HBox sAnchor;
    public static BorderPane sHolder;
    public static ImageView sImage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        slabel = this.label;
        sProgress = this.progress;
        sAnchor = this.note;
        sHolder = this.holder;
        sMem = this.mem;
        sImage = this.image;

        splashViewController = this;
    }

    /**
     * The centre node is swapped later on the FX thread, so this can be called from loader threads
     * and returns before the swap happens.
     */
    public void setHolder(Node item) {
        Platform.runLater(
                () -> sHolder.setCenter(item)
        );
    }

    /**
     * Creates a CentralController, then starts a worker that posts a label update and sleeps 500
     * ms; join blocks the caller for about that half second. The posted text is applied only when
     * the FX thread is free to run it.
     */
    public CentralController checkFunktion() {
        System.out.println("A1");
        System.out.println("ALTER! " + label.getText());
        System.out.println("A2");

        CentralController centralController = new CentralController(null);
        Thread t1 = new Thread(
                () -> {
                    Platform.runLater(() -> slabel.setText("Text"));

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        System.out.println(e1.getMessage() + " " + e1.getCause());
                    }
                }
        );

        try {
            t1.start();
            t1.join();
        } catch (InterruptedException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        return centralController;
    }

    public MainViewController generateAll(MainViewController mainViewController) {
        // Both updates are queued in order, so the label text and the progress reset appear in
        // sequence when the FX thread runs them.
        Platform.runLater(
                () -> slabel.setText(GlobalValues.bundle.getString("splash_start_read_settings"))
        );
        Platform.runLater(
                () -> sProgress.setProgress(0.0)
        );

        CentralController centralController = mainViewController.getCentralController();

        // Loading goes ahead only when a settings path is set and exists on disk; otherwise the
        // returned controller carries the failed-start flag.
        if (centralController.getStructure().getSettings().getPath() != null && new File(centralController.getStructure().getSettings().getPath()).exists()) {

            Platform.runLater(
                    () -> slabel.setText(GlobalValues.bundle.getString("splash_loading_gamelist"))
            );
            centralController.getGameInfoController().tryToLoadGameList();

            // The thumbnail export and the random image exclude each other: with
            // checkLocalThumbCacheAtStart set, no starter image is shown even if starterImage is
            // true.
            if (GlobalValues.checkLocalThumbCacheAtStart) {
                Platform.runLater(
                        () -> slabel.setText(GlobalValues.bundle.getString("splash_start_exportLocal"))
                );
                centralController.getIoController().exportLocalCacheThumbnails();
            } else if (GlobalValues.starterImage) {
                setRandomImage();
            }

            // The file scan gets the splash controls so it can report progress. Because of join,
            // this method waits for the scan, so relations are only computed after all files are
            // loaded.
            Thread t1 = new Thread(
                    () -> centralController.getItemsController().loadAllFilesDeepDynamic(slabel, sProgress, sAnchor, sMem)
            );
            try {
                t1.start();
                t1.join();
            } catch (InterruptedException e) {
                System.out.println(e.getMessage() + " " + e.getCause());
            }

            // Relations are calculated on the calling thread, reusing the label and progress bar
            // for their status.
            if (GlobalValues.checkRelationsAtStart) {
                centralController
                        .getGameInfoController()
                        .calculateRelations(
                                slabel,
                                GlobalValues.bundle.getString("splash_loading_relations"),
                                sProgress
                        );
            }

            return mainViewController;
        } else {
            mainViewController.setFailedStart(true);
            return mainViewController;
        }

    }

    /**
     * Does nothing when no starter image is found. Otherwise it fades the current image out over
     * 100 ms, swaps in the new one when the fade finishes, then fades back in over 100 ms. The
     * true flag on Image loads it in the background.
     */
    public void setRandomImage() {
        File imageFile = IOController.getRandomStarterImage();
        if (imageFile != null) {
            Platform.runLater(
                    () -> {
                        FadeTransition transition = new FadeTransition(javafx.util.Duration.millis(100));
                        transition.setNode(sImage);
                        transition.setToValue(0.0);

                        transition.setOnFinished(
                                new EventHandler<ActionEvent>() {

                                    @Override
                                    public void handle(ActionEvent event) {
                                        sImage.setImage(new Image(imageFile.toURI().toString(), true));
                                        FadeTransition transition = new FadeTransition(javafx.util.Duration.millis(100));
                                        transition.setNode(sImage);
                                        transition.setToValue(1.0);
                                        transition.play();
                                    }
                                }
                        );
                        transition.play();
                    }
            );
        }
    }
}
