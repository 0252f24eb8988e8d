package view.MainView.Tools;

import controller.CentralController;

import java.io.IOException;

import javafx.animation.RotateTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import model.Enums.LoadingType;

import utils.Basics;
import utils.GlobalValues;

import view.MSGView.DeleteView.YesNoController;
import view.MainView.MainViewController;

/**
 * controller class for the start game view
 */
public class StartGameController extends AnchorPane {

    @FXML private Button btStart, btCache;

    @FXML private Pane imageView;

    public CentralController centralController;

    public MainViewController mainViewController;

    /**
     * default constructor, loads the FXML
     * sets the root and controller
     * @param mainViewController the mainViewController
     */
    public StartGameController(MainViewController mainViewController){

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/MainView/Tools/StartGameView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        }catch (IOException exception) {
            System.out.println(exception.getMessage() + " " + exception.getCause());
        }

        this.mainViewController = mainViewController;
        // Read from mainViewController after load(). setup() comes last because it uses the
        // injected buttons.
        centralController = mainViewController.getCentralController();

        setup();
    }

    /**
     * adds tooltips, and sets action handlers for the start and cache buttons
     */
    private void setup(){

        btStart.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("start_overlay")));
        btCache.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("start_cache")));

        btStart.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                openGame();
            }
        });

        btCache.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Deletion only starts after the user confirms. The yes action opens the loading
                // popup in ANALYZE_DELETE_CACHE mode.
                Runnable yesAction = new Runnable() {
                    @Override
                    public void run() {
                        mainViewController.openLoadingPopUp(LoadingType.ANALYZE_DELETE_CACHE);
                    }
                };

                YesNoController yesNoController = new YesNoController(mainViewController, yesAction, GlobalValues.bundle.getString("start_cache_msg"), GlobalValues.bundle.getString("start_cache_title"), GlobalValues.bundle.getString("start_cache_title"));

                // Only shows the confirmation; nothing is deleted unless the yes action runs.
                mainViewController.openDialogPopUp(yesNoController);
            }
        });
    }

    /**
     * turns the image, indicating that the mouse is over the button
     */
    @FXML
    void onMouseEntered(MouseEvent event) {
        rotateAnimation(true);
    }

    /**
     * turns the image back, indicating that the mouse is not over the button anymore
     */
    @FXML
    void onMouseExited(MouseEvent event) {
        rotateAnimation(false);
    }

    /**
     * a rotation animation that turns the direction of the image arrow
     * @param turn a indicator if the animation should be going on or revert
     */
    private void rotateAnimation(boolean turn){
        // -20 degrees while hovered, back to 0 on exit. setToAngle targets an absolute angle, so
        // quick enter/exit sequences settle at 0 or -20 instead of accumulating rotation.
        int angle = -20;
        if(!turn)
            angle = 0;

        RotateTransition rt = new RotateTransition(Duration.millis(100), imageView);
        rt.setToAngle((angle));
        rt.play();
    }

    /**
     * opens the game sims4
     * feedback is shown on screen about what exactly happened
     */
    private void openGame(){

        // Result codes: -1 means no game path, so the user is asked to set one. 1 means started,
        // and an info popup follows. -2 and any other value, including 0, show the generic start
        // error.
        int v = Basics.openSims4(centralController.getStructure().getSettings());

        if(v == -1)
            mainViewController.displayMessage(GlobalValues.bundle.getString("start_no_path"), 2000, 200);
        else if(v == -2)
            mainViewController.displayMessage(GlobalValues.bundle.getString("start_error"), 2000, 200);
        else if(v == 1)
            mainViewController.openMessagePopUp(GlobalValues.bundle.getString("import_infos"), GlobalValues.bundle.getString("start_msg"), GlobalValues.bundle.getString("general_okay"));
        else
            mainViewController.displayMessage(GlobalValues.bundle.getString("start_error"), 2000, 200);
    }

}
