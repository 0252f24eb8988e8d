/*
 * Shows one BrokenItem row for each key in RelationsCC's missing map that resolves to a package,
 * and can rebuild that map with a full rescan. The constructor loads the FXML view with this
 * object as both root and controller, then queues refreshList on the FX thread. A rescan disables
 * both buttons and starts a background thread. That thread clears RelationsCC, passes every
 * package in the items controller's fast map to the game info checker while posting progress, and
 * finally queues endScan to re-enable the buttons and rebuild the list.
 */
package view.ProblemView.Broken;

import controller.CentralController;
import controller.GameInfoController;
import controller.ItemsController;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import utils.CCGroups.RelationsCC;
import utils.GlobalValues;

import view.MainView.MainViewController;
import view.ProblemView.ProblemViewController;

public class BrokenController extends VBox {
    private MainViewController mainViewController;
    private CentralController centralController;
    private ProblemViewController problemViewController;

    private ItemsController itemsController;


    @FXML
    private ListView<BrokenItem> listView;
    @FXML
    private Label lEmpty;

    @FXML
    private BorderPane bpScan;

    @FXML
    private ProgressBar bar;

    @FXML
    private Label lPos;

    @FXML
    private Label lPro;

    @FXML
    private Button bt_refresh;

    @FXML
    private Button bt_rescan;

    /**
     * A failed FXML load is only printed and construction goes on. The list fill is deferred with
     * runLater so it runs after the controllers it reads have been stored.
     */
    public BrokenController(ProblemViewController problemViewController, MainViewController mainViewController){
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/Broken/BrokenView.fxml"));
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
        this.problemViewController = problemViewController;

        itemsController = centralController.getItemsController();

        Platform.runLater(this::refreshList);
    }


    /**
     * Rebuilds all rows on the FX thread. A key with no matching package is skipped without using
     * a number, so rows stay numbered 1, 2, 3 with no gaps.
     */
    private void refreshList(){
        ItemsController itemsController = this.centralController.getItemsController();

        listView.getItems().clear();

        int count = 1;

        Set<Map.Entry<String, List<String>>> set = RelationsCC.getCcIsMissing().entrySet();

        for (Map.Entry<String, List<String>> item : set){
            String key = item.getKey();
            List<String> list = item.getValue();
            model.Package p = itemsController.getPackItem(key);

            if (p != null){
                BrokenItem brokenItem = new BrokenItem(p, list, count, centralController, this);
                listView.getItems().add(brokenItem);
                count ++;
            }
        }

        lEmpty.setVisible(listView.getItems().size() == 0);
    }

    @FXML
    void refresh(ActionEvent event){
        Platform.runLater(this::refreshList);
    }

    /**
     * Both buttons stay disabled until endScan, so no refresh or second scan can start while the
     * thread is clearing and refilling RelationsCC.
     */
    @FXML
    void rescan(ActionEvent event){
        bt_refresh.setDisable(true);
        bt_rescan.setDisable(true);

        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                scanAction();
            }
        });
        t1.start();
    }

    /**
     * Runs off the FX thread, so every UI change is posted with runLater. Posted tasks run in
     * posting order, so all progress updates come before endScan.
     */
    private void scanAction(){
        Platform.runLater(() -> listView.getItems().clear());
        RelationsCC.clear();
        Platform.runLater(() -> bpScan.setVisible(true));
        ItemsController itemsController = centralController.getItemsController();
        GameInfoController gameInfoController = centralController.getGameInfoController();
        Set<Map.Entry<String, model.Package>> set = itemsController.fastMap.entrySet();

        int pos = 1;
        int size = set.size();

        for (Map.Entry<String, model.Package> item : set){
            model.Package pack = item.getValue();
            gameInfoController.checkPackage(pack);

            // The counter is copied because the lambda may only capture an effectively final
            // value, and each update must show the position at the time it was posted.
            int cpos = pos;
            Platform.runLater(() ->{
                lPos.setText(cpos+"/"+size);
                double per = percent(size, cpos);
                lPro.setText((int) (per * 100) +"%");
                bar.setProgress(per);
            });

            pos++;
        }



        Platform.runLater(this::endScan);
    }


    /**
     * The list rebuild is queued once more, so it runs after the scan panel is hidden.
     */
    private void endScan(){
        bt_refresh.setDisable(false);
        bt_rescan.setDisable(false);

        bpScan.setVisible(false);

        Platform.runLater(this::refreshList);

    }


    /**
     * Gives v / max as a fraction from 0 to 1. For example, 3 of 12 gives 300.0 / 12 = 25.0, then
     * 0.25, shown as 25% on the bar. An empty map never calls it because the loop does not run.
     */
    private double percent(int max, int v){
        return (100.0 * v / max) / 100.0;
    }



    /**
     * Called by a row after its package was deleted.
     */
    public void removeItem(BrokenItem item) {
        listView.getItems().remove(item);
    }
}
