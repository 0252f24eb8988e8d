/*
 * Lists the mods' script packages (files ending in .ts4script) and drives a step-by-step test that
 * switches them off and watches the game. The constructor loads the FXML view and starts a
 * background thread that fills allScripts and sets packsAreReady, then shows the set in the
 * unknown list on the FX thread. startAction opens the popup once that scan is done and, on
 * another thread, switches off each script and shows the popup's open-game step. The popup calls
 * p2_wait after it launches the game, and p2_wait later moves the popup on to its question step.
 */
package view.ProblemView.BrokenMods;

import controller.CentralController;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import model.Package;

import utils.Basics;
import utils.GlobalValues;
import utils.PackageUtils;

import view.MainView.MainViewController;
import view.ProblemView.BrokenMods.Item.BMItemController;
import view.ProblemView.BrokenMods.Popup.BMPopupController;
import view.ProblemView.ProblemViewController;

public class BrokenModsController extends VBox {

    private MainViewController mainViewController;
    private CentralController centralController;
    private ProblemViewController problemViewController;

    /**
     * Written by the constructor's background thread; startAction's worker reads it only after
     * packsAreReady is true.
     */
    private Set<Package> allScripts = new HashSet<>();
    /**
     * Stays false until allScripts is filled, so clicks on start before then do nothing beyond
     * creating the popup.
     */
    private boolean packsAreReady = false;

    private BMPopupController bmPopupController;

    @FXML
    private Label l_count_unknown;

    @FXML
    private Label l_count_working;

    @FXML
    private Label l_count_suspected;

    @FXML
    private ListView<BMItemController> lv_unknown;

    @FXML
    private ListView<BMItemController> lv_working;

    @FXML
    private ListView<BMItemController> lv_suspected;



    public BrokenModsController(ProblemViewController problemViewController, MainViewController mainViewController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/BrokenMods/BrokenModsView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.mainViewController = mainViewController;
        centralController = mainViewController.getCentralController();
        this.problemViewController = problemViewController;

        // The scan runs off the FX thread so the view appears at once; getAllScripts posts the
        // list update back with Platform.runLater.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getAllScripts();
            }
        }).start();

    }

    @FXML
    void startAction() {
        // The popup is created on the first click and reused afterwards, even when that click
        // returns early below.
        if(bmPopupController==null)
            bmPopupController = new BMPopupController(this,centralController);
        if(!packsAreReady)
            return;
        mainViewController.openTestingAssistant(bmPopupController);

        new Thread(new Runnable() {
            @Override
            public void run() {
                p1_start();
            }
        }).start();
    }


    private void getAllScripts(){
        allScripts.clear();
        // Packages with a null file are skipped; the set keeps one entry per package however many
        // times it is met.
        for(Package p : centralController.itemsController.fastMap.values()){
            if(p.getFile()!=null && p.getFile().getName().endsWith(".ts4script")){
                allScripts.add(p);
            }
        }
        packsAreReady = true;
        Platform.runLater(()->{
            displayUnknownPacks(allScripts);
        });
    }

    private void displayUnknownPacks(Set<Package> packages){
        // Clearing first means a second call replaces the rows instead of adding them twice.
        lv_unknown.getItems().clear();
        for(Package p : packages){
            lv_unknown.getItems().add(new BMItemController(p));
        }
    }

    /**
     * Runs on a worker thread: setActiveState is called with false for every script before the
     * popup shows the step that starts the game.
     */
    private void p1_start(){
        for(Package p : allScripts)
            PackageUtils.setActiveState(p,false);
        bmPopupController.openSimsView();
    }

    /**
     * Waits one second so the game process can appear, then on Windows polls every 500 ms while
     * TS4_x64.exe is still listed. On Mac it skips the poll and goes straight to the question. Any
     * exception, including interruption, shows an error and closes the popup on the FX thread.
     */
    public void p2_wait(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    if(!GlobalValues.isMac) {
                        while (Basics.checkWinTaskManager("TS4_x64.exe")) {
                            Thread.sleep(500);
                        }
                    }

                    bmPopupController.openQuestion();

                } catch (Exception e){
                    Platform.runLater(()->{
                        mainViewController.displayMessage("ERROR: Cant idle!",2000,200);
                        mainViewController.closePopup();
                    });
                }
            }
        }).start();
    }

}
