/*
 * A popup pane whose holder shows one sub-view at a time: loading, open-game, wait, or question.
 * BrokenModsController chooses the step, often from worker threads, so every switch is posted with
 * Platform.runLater. openSims starts the game, shows the wait view and hands control to p2_wait,
 * which later calls openQuestion.
 */
package view.ProblemView.BrokenMods.Popup;

import controller.CentralController;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import utils.Basics;
import utils.GlobalValues;

import view.ProblemView.BrokenMods.BrokenModsController;

public class BMPopupController extends BorderPane {

    private BrokenModsController controller;
    private CentralController centralController;

    @FXML
    private VBox v_open;

    @FXML
    private VBox v_info;

    @FXML
    private VBox v_question;

    @FXML
    private VBox v_holder;

    @FXML
    private VBox v_loading;

    public BMPopupController(BrokenModsController controller, CentralController centralController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/BrokenMods/Popup/BMPopupView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.controller = controller;
        this.centralController = centralController;
        // The other sub-views are loaded from FXML but taken out of the holder here; only loading
        // is shown until a step method puts one back.
        v_holder.getChildren().clear();
        v_holder.getChildren().add(v_loading);

    }


    @FXML
    void goBack(ActionEvent event) {
        centralController.getMainViewController().closePopup();
    }

    @FXML
    void openSims(ActionEvent event) {
        // The order matters: the game is launched first, then the wait view is shown, then p2_wait
        // begins polling for the game process to end.
        Basics.openSims4(centralController.getStructure().getSettings());
        openWaitView();
        controller.p2_wait();
    }




    /**
     * Each step method clears the holder before adding its view, so at most one sub-view is
     * visible; runLater lets worker threads call these methods.
     */
    public void openSimsView(){
        Platform.runLater(()->{
            v_holder.getChildren().clear();
            v_holder.getChildren().add(v_open);
        });
    }

    public void openWaitView(){
        Platform.runLater(()->{
            v_holder.getChildren().clear();
            v_holder.getChildren().add(v_info);
        });
    }

    public void openQuestion(){
        Platform.runLater(()->{
            v_holder.getChildren().clear();
            v_holder.getChildren().add(v_question);
        });
    }

}
