/*
 * Hosts the problems screen, where four buttons act as tabs and choose which sub-view sits in the
 * center of the holder pane. The pressed button is disabled to mark it as selected. Each sub-view
 * is built on first use and then reused, so its state survives tab switches. The broken tab is
 * hidden unless developer mode is on, and it opens only when the game info controller has a base
 * game list; otherwise a message popup is shown and the selection reverts.
 */
package view.ProblemView;

import controller.CentralController;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import utils.GlobalValues;
import utils.WebLinks;

import view.MainView.MainViewController;
import view.ProblemView.Broken.BrokenController;
import view.ProblemView.BrokenMods.BrokenModsController;
import view.ProblemView.Duplications.DuplicationsViewController;
import view.ProblemView.ImportProblems.ImportProblemsViewController;

public class ProblemViewController extends VBox {

    @FXML
    private Button bt_problems;

    @FXML
    private Button bt_dup;

    @FXML
    private Button bt_broken;

    @FXML
    private Button bt_mod_finder;

    @FXML
    private BorderPane holder;

    private MainViewController mainViewController;
    public CentralController centralController;

    private ImportProblemsViewController importProblemsViewController;
    private DuplicationsViewController duplicationsViewController;
    private BrokenController brokenController;
    private BrokenModsController brokenModsController;

    /**
     * setupButtons runs last because it builds the first sub-view, which is given this object and
     * mainViewController, so both must already be set.
     */
    public ProblemViewController(MainViewController mainViewController){
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/ProblemView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        this.mainViewController = mainViewController;
        this.centralController = mainViewController.getCentralController();

        setupButtons();
    }

    private void setupButtons(){
        bt_problems.setOnAction(actionEvent -> buttonSwitch(bt_problems));
        bt_dup.setOnAction(actionEvent -> buttonSwitch(bt_dup));
        bt_broken.setOnAction(actionEvent -> buttonSwitch(bt_broken));
        bt_mod_finder.setOnAction(actionEvent -> buttonSwitch(bt_mod_finder));
        // Choosing the import problems tab here makes it the view shown on opening.
        buttonSwitch(bt_problems);
        if (!GlobalValues.developerMode){
            bt_broken.setVisible(false);
        }
    }

    /**
     * The button that was disabled before this switch is remembered as lastButton, the previous
     * tab. If several are disabled, the last one in array order wins. After the loop only bt is
     * disabled.
     */
    private void buttonSwitch(Button bt){
        Button[] bts = {bt_dup,bt_problems, bt_broken, bt_mod_finder};
        Button lastButton = null;

        for (Button item : bts){

            if (item.isDisabled()){
                lastButton = item;
            }

            item.setDisable(item == bt);
        }

        if (bt_dup.equals(bt)){
            if(duplicationsViewController == null){
                duplicationsViewController = new DuplicationsViewController(this,mainViewController);
            }
            holder.setCenter(duplicationsViewController);
            setVgrow(duplicationsViewController, Priority.ALWAYS);
        } else if (bt_problems.equals(bt)){
            if(importProblemsViewController == null){
                importProblemsViewController = new ImportProblemsViewController(this,mainViewController);
            }
            holder.setCenter(importProblemsViewController);
            setVgrow(importProblemsViewController, Priority.ALWAYS);
        } else if (bt_mod_finder.equals(bt)) {
            if(brokenModsController == null){
                brokenModsController = new BrokenModsController(this,mainViewController);
            }
            holder.setCenter(brokenModsController);
            setVgrow(brokenModsController, Priority.ALWAYS);
        } else if (bt_broken.equals(bt)){


            // Without a base game list the broken view is never built and the center keeps the
            // previous view. The buttons are then set back so they match what is shown.
            if (centralController.getGameInfoController().hasBaseGameList()){
                if (brokenController == null){
                    brokenController = new BrokenController(this, mainViewController);
                }
                holder.setCenter(brokenController);
                setVgrow(brokenController, Priority.ALWAYS);
            } else {
                String title = GlobalValues.bundle.getString("import_infos");
                String msg = GlobalValues.bundle.getString("problems_broken_info2");
                String button = GlobalValues.bundle.getString("general_okay");

                centralController.getMainViewController().openMessagePopUp(title, msg, button);
                // restore the previously selected tab
                bt.setDisable(false);
                if (lastButton != null){
                    lastButton.setDisable(true);
                }
            }
        }
    }




    /**
     * Opens the problems help page in the web help popup.
     */
    @FXML
    void btHelp(){
        mainViewController.openWebHelpPopUp(WebLinks.help_problems);
    }


    /**
     * Only the duplications view is refreshed, and only when it is the one shown; the other
     * sub-views are left unchanged.
     */
    public void updateSelectedPanel() {
        System.out.println("Update Called!");
        if (holder.getCenter() == duplicationsViewController){
            duplicationsViewController.refresh(null);
        }
    }
}
