/*
 * Runs the duplicate-file tab. On creation it computes hashes on a worker thread for every
 * existing file already grouped in DupCC.dup, then lists the groups. rescan rebuilds DupCC.dup
 * from every file under the settings path before listing. Work runs on worker threads that post
 * progress and list changes to the FX thread. While a run is active, refresh and rescan are
 * disabled, and refreshList treats the disabled rescan button as "scan running". deleteAll gathers
 * every row's extra copies into packages for one delete popup.
 */
package view.ProblemView.Duplications;

import controller.CentralController;
import controller.ItemsController;
import controller.SelectionController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

import model.PackFileCollection;
import model.Package;

import utils.Basics;
import utils.CCGroups.DupCC;
import utils.GlobalValues;

import view.MainView.MainViewController;
import view.ProblemView.ProblemViewController;

public class DuplicationsViewController extends VBox {

    private MainViewController mainViewController;
    private CentralController centralController;
    private ProblemViewController problemViewController;
    private ItemsController itemsController;

    @FXML
    private ListView<DItemViewController> listView;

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

    @FXML
    private Button bt_delete;

    private Thread dt = null;

    public DuplicationsViewController(ProblemViewController problemViewController, MainViewController mainViewController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/Duplications/DuplicationsView.fxml"));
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
        itemsController = centralController.getItemsController();

        // Posted to the FX thread so both buttons are disabled before the hash worker starts.
        Platform.runLater(() -> {
            DupCC.cleanHashMap();
            bt_refresh.setDisable(true);
            bt_rescan.setDisable(true);

            Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    calcHashesAction();
                }
            });
            t1.start();
        });
    }

    private void refreshList(){
        // A disabled rescan button means a worker is still running.
        if(bt_rescan.isDisabled())
            return; //a scan fills DupCC.dup; its end lists it
        listView.getItems().clear();
        int count = 1;
        Set<Long> files = DupCC.dup.keySet();
        // count rises only for rows kept, so groups that turn out not to match leave no gaps:
        // three groups with one false one are numbered 1 and 2.
        for(Long item: files){
            List<String> list = DupCC.dup.get(item);
            // Groups with a null list are dropped from the map instead of shown.
            if(list!=null) {
                DItemViewController dItemViewController = new DItemViewController(list, this, mainViewController, count);
                dItemViewController.setUp();
                if(dItemViewController.isNotEmpty()){
                    count++;
                    listView.getItems().add(dItemViewController);
                }
            }else
                DupCC.dup.remove(item);
        }
        lEmpty.setVisible(listView.getItems().size()==0);
        // Delete-all is enabled only when at least one row is listed.
        bt_delete.setDisable(!(listView.getItems().size()!=0));
    }

    @FXML
    public void refresh(ActionEvent event) {
        Platform.runLater(this::refreshList);
    }

    @FXML
    void rescan(ActionEvent event) {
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

    @FXML
    void deleteAll(ActionEvent event) {

        // Collecting into a set means a file found in two rows is proposed for deletion only once.
        Set<File> files = new HashSet<>();

        for(DItemViewController item : listView.getItems())
            files.addAll(item.getFilesToDelete());


        SelectionController selectionController =  centralController.selectionController;
        ItemsController itemsController = centralController.itemsController;

        selectionController.simpleClearSelected();

        Set<Package> selected = new HashSet<>();

        for(File item: files){
            // Files are matched to known packages by cleaned name; unknown files are wrapped in a
            // new Package so they can still be deleted.
            String key = Basics.cleanName(item.getName());
            Package p = itemsController.getPackItemOrNull(key);
            if(p!=null)
                selected.add(p);
            else
                selected.add(new Package(item));
        }

        Platform.runLater(()->{
            mainViewController.openDeletePopUp(new ArrayList<>(selected));
        });
    }

    //Duplication Scan in other Thread
    private void scanAction(){

        // Runs on a worker thread: it clears the list, replaces DupCC.dup with a fresh map, adds
        // each file, and posts one progress update per file.
        Platform.runLater(()->{
            listView.getItems().clear();
        });

        File base = new File(centralController.getStructure().getSettings().getPath());
        PackFileCollection collection = new PackFileCollection(base);

        List<File> list = collection.getFilesList();
        DupCC.dup = new HashMap<>();

        Platform.runLater(() -> bpScan.setVisible(true));

        int collectionSize = list.size();

        for(int i = 0; i<list.size(); i++){
            // A copy of i is needed because the lambda requires an effectively final value; it is
            // 1-based so the last update reads n/n and 100%.
            int dIndex = i+1;

            File item = list.get(i);
            DupCC.addFile(item);
            Platform.runLater(()->{
                lPos.setText(dIndex+"/"+collectionSize);
                double per = percent(collectionSize, dIndex);
                lPro.setText(((int)(per*100))+"%");
                bar.setProgress(per);
            });

        }

        // Called once after every file has been added and before the list is built.
        DupCC.cleanHashMap();
        Platform.runLater(this::endScan);
    }

    /**
     * Hashes only files that still exist on disk. On an empty map the total is 0, the loop never
     * runs, and percent is never called with zero.
     */
    private void calcHashesAction() {

        Platform.runLater(()->{
            lPos.setText("-/-");
            lPro.setText("-%");
            bar.setProgress(0);
        });

        List<File> filesList = new ArrayList<>();

        Set<Long> files = DupCC.dup.keySet();
        for(Long item: files){
            List<String> list = DupCC.dup.get(item);
            if(list!=null) {
                for(String value: list) {
                    File f = new File(value);
                    if(f.exists())
                        filesList.add(f);
                }
            }
        }


        int index = 1;
        int total = filesList.size();
        for(File item: filesList){
            DupCC.addHash(item);
            // A per-iteration copy, because index itself changes and cannot be captured by the
            // lambda.
            int dIndex = index;
            Platform.runLater(()->{
                lPos.setText(dIndex+"/"+total);
                double per = percent(total, dIndex);
                lPro.setText(((int)(per*100))+"%");
                bar.setProgress(per);
            });
            index++;
        }
        Platform.runLater(this::endScan);

    }

    /**
     * The buttons are re-enabled before refreshList is posted, so its scan-running check passes
     * when it runs.
     */
    private void endScan() {
        bt_refresh.setDisable(false);
        bt_rescan.setDisable(false);
        bpScan.setVisible(false);
        Platform.runLater(this::refreshList);
    }

    /**
     * Returns a fraction from 0 to 1. With max 4 and v 1, 100*1/4 = 25.0, then /100 gives 0.25,
     * and the label shows (int)(0.25*100) = 25%.
     */
    private double percent(int max, int v){
        return (100d*v/max)/100d;
    }

    /**
     * Called by a row after deletion leaves it without a pair; delete-all is disabled once the
     * list is empty.
     */
    public void removeItem(DItemViewController controller) {
        listView.getItems().remove(controller);
        bt_delete.setDisable(!(listView.getItems().size()!=0));
    }

}
