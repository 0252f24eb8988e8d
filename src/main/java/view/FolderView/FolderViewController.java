/*
 * Builds a folder browser pane: one list shows the subfolders of the directory being viewed, and a
 * second list shows that directory's packs through a single pack view. Navigation goes through
 * setupFolderOnBase. It queues a clear step and one step per list entry, and deepRun feeds those
 * steps to the JavaFX thread one at a time. Meanwhile displayPack records the viewed directory in
 * current. Button handlers forward selection work to the shared SelectionController, and the
 * update methods refresh folder entries and pack views in place.
 */
package view.FolderView;

import controller.CentralController;
import controller.SelectionController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import model.Filter;

import utils.Basics;
import utils.GlobalValues;
import utils.WebLinks;

import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;
import view.PackView.PackViewController;
import view.PacksView.FolderItemController;

public class FolderViewController extends VBox {
    public CentralController centralController;
    public MainViewController mainViewController;

    @FXML
    private Button b1;
    @FXML
    private Button b2;
    @FXML
    private Button b4;

    @FXML
    private Button b5;

    @FXML
    private Button b6;

    @FXML
    private Button b7;

    @FXML
    private Label itemCount;

    @FXML
    private Label folderPath;

    @FXML
    private HBox selectedTools;

    @FXML
    private ListView<FolderItemController> folderList;

    @FXML
    private ListView<Node> activeList;

    @FXML
    private Pane filterDisp;

    @FXML
    private TextField newFolderName;


    private List<PackageItemViewController> selected = new ArrayList<>();

    private List<String> openPacks = new ArrayList<>();

    private boolean ready = false;
    private boolean needReload = false;

    private SelectionController selectionController;

    /**
     * Root directory taken from the settings path and set by cleanStart; its name heads the path
     * label.
     */
    private File baseFile;

    /**
     * Directory whose packs are shown. Only displayPack sets it, and queued subfolder steps
     * compare against it so entries for a folder already left are not added.
     */
    private File current;

    private int lastWidth = 985;

    /**
     * Folder entry stored by setLastItem and refreshed once by recalculateLast.
     */
    private FolderItemController lastItem;

    /**
     * Loads the FXML first because setupTooltips and the other methods use the injected controls;
     * a load failure is only printed.
     */
    public FolderViewController(MainViewController mainViewController) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/FolderView/FolderView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        this.mainViewController = mainViewController;
        centralController = mainViewController.getCentralController();
        selectionController = centralController.selectionController;

        setupTooltips();
    }

    private void setupTooltips() {
        b1.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_load")));
        b2.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_unload")));
        b4.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_move")));
        b5.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_remove")));
        b6.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_deselect")));
        b7.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_category")));
    }

    /**
     * Starts at the configured root and does nothing when that path is missing or not a directory.
     * Passing start=true keeps setFilter from redrawing a pack before setupFolderOnBase has set
     * one.
     */
    public void cleanStart() {
        File base = new File(mainViewController.getCentralController().getStructure().getSettings().getPath());

        if(!base.exists() || !base.isDirectory()) {return;}

        baseFile = base;

        Platform.runLater(()->setupFolderOnBase(base));
        Platform.runLater(()-> setFilter(null, true));
    }

    //base -> Current Dir in Folder View
    public void setupFolderOnBase(File base) {
        selectionController.clearSelected();
        folderList.getItems().clear();

        File[] files = base.listFiles();
        // listFiles gives null for a path it cannot list, and the method then stops with the
        // folder list already emptied.
        if (files == null) return;

        List<File> list = Arrays.asList(files);

        String path = centralController.getStructure().getSettings().getPath().trim();
        List<Task> taskList = new ArrayList<>();
        FolderViewController folderViewController = this;
        // Only below the root does an extra entry built with true go at the top; its queued copy
        // runs right after the clear step.
        if(!path.equals(base.getAbsolutePath().trim())) {
            Task task = new Task() {
                @Override
                protected Object call() {
                    Platform.runLater(()-> {
                        folderList.getItems().add(new FolderItemController(base, folderViewController, true, mainViewController));
                    });
                    return null;
                }
            };
            taskList.add(task);
            folderList.getItems().add(new FolderItemController(base, this, true, mainViewController));
        }

        // Arrays.asList is backed by the array, so sorting it in place works. Without the flag,
        // the order is whatever listFiles returned.
        if(GlobalValues.sortAlphabetical) {
            list.sort(Comparator.comparing(File::getName));
        }

        for(File item : list) {
            if(!item.isDirectory()) {
                continue;
            }

            // Folders with this prefix are skipped, as are folders the settings mark as hidden.
            if(item.getName().startsWith("[S4MM-E]")) {continue;}

            if(centralController.getStructure().getSettings().isFolderHidden(item)) {continue;}

            Task task = new Task() {
                @Override
                protected Object call() {
                    Platform.runLater(()-> {
                        // This runs some cycles after scheduling, so the entry is added only if
                        // current is still this folder's parent. After moving to another folder
                        // the step adds nothing.
                        if (current.getAbsolutePath().equals(item.getParentFile().getAbsolutePath())) {
                            FolderItemController folderItem = new FolderItemController(item, folderViewController, false, mainViewController);
                            folderList.getItems().add(folderItem);
                        }
                    });
                    return null;
                }
            };
            taskList.add(task);
        }

        // The label is the root's name plus the part of base's path past the root. Example: root
        // /mods (length 5) and base /mods/a/b give mods + /a/b = mods/a/b; at the root itself only
        // mods is shown.
        int length = centralController.getStructure().getSettings().getPath().length();
        String p = baseFile.getName();

        if(length < base.getAbsolutePath().length()) {
            p = p + base.getAbsolutePath().substring(length);
        }
        folderPath.setText(p);

        // Posted before deepRun's first step, so current already equals base when the queued
        // subfolder checks run.
        Platform.runLater(()-> displayPack(base));

        Task task = new Task() {
            @Override
            protected Object call() {
                Platform.runLater(()-> {
                    selectionController.clearSelected();
                    folderList.getItems().clear();
                });
                return null;
            }
        };
        // Index 0 makes the clear step run before every queued addition.
        taskList.add(0, task);
        deepRun(0, taskList);

    }

    /**
     * Posts a step that runs task startPos (the loop body runs at most once) and then posts the
     * next step. Entries therefore appear one per event cycle, with other events able to run
     * between them. Example: three tasks give three chained posts, and each task's call posts its
     * own list change.
     */
    private void deepRun(int startPos, List<Task> tasks) {
        Platform.runLater(()-> {
            for(int i = startPos; i < startPos + 1 && i < tasks.size(); i++) {
                Task item = tasks.get(i);
                Platform.runLater(item);
            }
            int sp = startPos + 1;
            if(sp < tasks.size()) {
                deepRun(sp, tasks);
            }
        });
    }

    private void displayPack(File base) {
        // Replaces the pack list content with one pack view for base. current is set here because
        // the subfolder steps, setFilter and addFolder read it.
        current = base;
        activeList.getItems().clear();
        PackViewController packViewController = new PackViewController(base, centralController, false, true, activeList);
        activeList.getItems().add(packViewController);
        packViewController.openPack();
    }

    //Delete selected packs from the list
    @FXML
    void btDeleteAction(ActionEvent event) {
        selectionController.openDelete();
    }

    //Open popup to move the selected packs
    @FXML
    void btSwapAction(ActionEvent event) {
        selectionController.openSwap();
    }

    @FXML
    void btClear(ActionEvent event) {
        selectionController.clearSelected();
    }

    @FXML
    void btLoad(ActionEvent event) {
        selectionController.loadAllSelected(true);
    }

    @FXML
    void btUnload(ActionEvent event) {
        selectionController.loadAllSelected(false);
    }

    @FXML
    void btCategory(ActionEvent event) {
        selectionController.editCategories();
    }

    //Clear selection by clicking on empty part of the listview
    @FXML
    void mouseClick(MouseEvent event) {
        selectionController.clearSelected();
    }

    //open filter pane
    @FXML
    void btFilter(ActionEvent event) {
        if(mainViewController.getFilterHolder().getCenter() != null) {
            mainViewController.setFilterHolder(null);
        } else {
            mainViewController.setFilterHolder(mainViewController.filterViewController);
        }
    }

    //set current active filter
    public void setFilter(Filter filter, boolean start) {
        // Any non-null filter shows the filter marker. An empty filter is instead removed from the
        // CentralController and the marker hidden.
        filterDisp.setVisible(filter != null);
        if(filter != null && filter.filterIsEmpty()) {
            centralController.activeFilter = null;
            filterDisp.setVisible(false);
        }

        selectionController.clearSelected();
        // Redraws the viewed pack so the new filter applies; this is skipped at startup and before
        // any folder has been shown.
        if(current != null && !start) {
            displayPack(current);
        }
    }

    public CentralController getCentralController() {
        return centralController;
    }

    //show/hide selection tools
    public void updateSelectedPanel(Set<model.Package> selected) {
        // Example: 3 selected gives "3 " plus the bundle's selection_count text. The swap buttons
        // on folder entries are shown only while at least one package is selected.
        if(selected.size() > 0) {
            itemCount.setText(selected.size() + " " + GlobalValues.bundle.getString("selection_count"));
            selectedTools.setVisible(true);
            
            setSwap(true);
        } else {
            selectedTools.setVisible(false);
            
            setSwap(false);
        }
    }
    
    private void setSwap(boolean visible) {
        for(FolderItemController item : folderList.getItems()) {
            item.setSwapButtonVisibility(visible);
        }
    }

    //get the list view showing the current pack
    public ListView<Node> getActiveList() {
        return activeList;
    }


    /**
     * The exact class comparison means only nodes whose class is PackViewController itself are
     * reopened.
     */
    public void updateCounts() {

        for(FolderItemController item : folderList.getItems()) {
            item.calcNameFolderMode();
        }

        for(Node item : activeList.getItems()) {
            if(item.getClass() == PackViewController.class)  {
                PackViewController  i = (PackViewController) item;
                i.openPack();
            }
        }
    }

    @FXML
    void addFolder(ActionEvent event) {
        // The field is cleared before validation, so a rejected name is discarded too.
        String name = newFolderName.getText();
        newFolderName.setText("");
        System.out.println("Try to new Folder -> " + name);
        if(name.length() == 0 ||current == null || !current.isDirectory()) {
            System.out.println("Problem 1");
            return;
        }

        File newFolder = new File(current.getAbsolutePath() + File.separator + name);
        // mkdir makes one level and returns false if the folder exists or cannot be created. On
        // success the listing of current is rebuilt so the new folder appears.
        if(newFolder.mkdir()) {
            System.out.println("New Folder added -> " + newFolder.getAbsolutePath());
            Platform.runLater(()->setupFolderOnBase(newFolder.getParentFile()));
        } else {
            System.out.println("Was willst du du Pisser!");
        }
    }

    /**
     * Each pack view's recount is posted to the JavaFX thread as its own step.
     */
    public void updateAllLoadUnload() {
        for(Node item : activeList.getItems()) {
            if(item.getClass() == PackViewController.class)
            {
                PackViewController p = (PackViewController) item;
                Platform.runLater(p::recalculateNameComplete);
            }
        }
    }

    public void renameFolder(FolderItemController item) {
        mainViewController.openRenamePopUp(item);
    }

    public void removeFolderFromList(FolderItemController item) {
        folderList.getItems().remove(item);
    }

    @FXML
    void btHelp() {
        mainViewController.openWebHelpPopUp(WebLinks.help_folders);
    }

    public void updateWidth() {
        for(Node item: activeList.getItems()){
            if(item.getClass() == PackViewController.class)
            {
                PackViewController p = (PackViewController) item;
                Platform.runLater(p::widthChanged);
            }
        }
    }

    public ListView<Node> getRealActiveList() {
        return activeList;
    }

    /**
     * Builds a new list holding only the exact PackViewController nodes, so callers can change it
     * without touching the ListView.
     */
    public List<PackViewController> getActiveListPackView() {
        List<PackViewController> list = new ArrayList<>();

        for(Node item : activeList.getItems()) {
            if(item.getClass() == PackViewController.class)
            {
                list.add((PackViewController) item);
            }
        }

        return list;
    }

    public void setLastItem(FolderItemController lastItem) {
        this.lastItem = lastItem;
    }

    /**
     * The field is read and cleared inside the posted step, so the entry refreshed is whatever
     * setLastItem stored last before that step runs.
     */
    public void recalculateLast() {
        if(lastItem == null) {return;}
        Platform.runLater(()-> {
            lastItem.calcNameFolderMode();
            lastItem = null;
        });
    }
}
