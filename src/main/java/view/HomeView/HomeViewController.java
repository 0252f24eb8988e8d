/*
 * Shows every pack in the configured root folder as a list of pack views, narrowed by a chosen
 * slot: all, five numbered slots, or hidden. showAllPacks picks the matching top-level folders,
 * skips empty ones and queues one creation step per pack, plus a final view for loose files in the
 * root. deepRun then hands those steps to the JavaFX thread one per cycle. The profile buttons
 * change slot through buttonSwitch, which rebuilds the list, and setFilter and the import hook
 * also rebuild it. Selection buttons forward to the shared SelectionController.
 */
package view.HomeView;

import controller.CentralController;
import controller.SelectionController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import model.Filter;
import model.PackFileCollection;
import model.Settings;
import model.Slot;

import utils.Basics;
import utils.GlobalValues;
import utils.WebLinks;

import view.MainView.MainViewController;
import view.PackView.PackViewController;

/**
 * Basemode View -> shows all packs
 */

public class HomeViewController extends VBox {
    public CentralController centralController;
    public MainViewController mainViewController;
    private SelectionController selectionController;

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
    private HBox selectedTools;

    @FXML
    private ListView<Node> activeList;

    @FXML
    private Pane filterDisp;


    @FXML
    private Button btAll;

    @FXML
    private Button bt1;

    @FXML
    private Button bt2;

    @FXML
    private Button bt3;

    @FXML
    private Button bt4;

    @FXML
    private Button bt5;

    @FXML
    private Button bt6;



    /**
     * getOpenPacks returns this same list instance, so callers share it.
     */
    private List<String> openPacks = new ArrayList<>();

    /**
     * One-shot flag set from outside and cleared by checkReload when it opens the reload popup.
     */
    private boolean needReload = false;
    /**
     * Slot currently shown. It starts as ALL and changes only in buttonSwitch.
     */
    private Slot slot = Slot.ALL;

    /**
     * Loads the FXML before the tooltips and profile handlers are attached, since both use the
     * injected buttons.
     */
    public HomeViewController(MainViewController mainViewController) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/HomeView/HomeView.fxml"));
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

        b1.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_load")));
        b2.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_unload")));
        b4.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_move")));
        b5.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_remove")));
        b6.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_deselect")));
        b7.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_category")));

        setupProfileButtons();
    }

    //collects all valid folders and creates pack views of them
    public void showAllPacks() {
        activeList.getItems().clear();

        File base = new File(centralController.getStructure().getSettings().getPath());

        Settings settings = mainViewController.getCentralController().getStructure().getSettings();
        // The hidden-slot button is visible only while the settings list at least one hidden
        // folder.
        boolean hasHiddenFolders = settings.getHidden().size() != 0;
        bt6.setVisible(hasHiddenFolders);

        // If the hidden slot is active but nothing is hidden any more, switching to btAll sets
        // slot to ALL and rebuilds. That nested call cannot take this branch again, and this call
        // returns.
        if(!hasHiddenFolders && slot == Slot.HIDDEN) {
            System.out.println("HF: " + hasHiddenFolders + " SLOT: " + slot.name());
            buttonSwitch(btAll);
            return;
        }

        File[] files = base.listFiles();
        if (files == null) return;

        // Set when the root holds any non-directory entry, checked before the slot filters. Only
        // then is a view for the root's loose files added.
        boolean hasUnsorted = false;

        List<File> packs = new ArrayList<>();

        for(File item : files) {
            if(!hasUnsorted && !item.isDirectory()) {
                hasUnsorted = true;
            }

            Slot s = settings.getFileSlot(item);
            // In ALL and HIDDEN every slot fits; otherwise the folder's own slot must equal the
            // chosen one. Example: viewing S2, a folder in S1 is skipped.
            boolean slotFit = s == slot || (slot == Slot.ALL && s == Slot.EMPTY) || slot == Slot.ALL || slot == Slot.HIDDEN;
            boolean isHidden = settings.isFolderHidden(item);

            // Hidden folders appear only in HIDDEN, and HIDDEN shows only hidden folders. Example:
            // in ALL a hidden folder fails this test.
            boolean hiddenFit = (isHidden && slot == Slot.HIDDEN) || (!isHidden && slot != Slot.HIDDEN);

            // Non-directories and names ending in ModManagerFiles are never listed as packs.
            if(!item.isDirectory() || item.getName().endsWith("ModManagerFiles") || !slotFit || !hiddenFit) {
                continue;
            }

            packs.add(item);
        }

        List<Task> taskList = new ArrayList<>();

        for(int i = 0; i < packs.size(); i++) {
            File item = packs.get(i);
            boolean last = i == packs.size() - 1;

            // Folders with no pack files are left out. This count is taken now on the calling
            // thread, not in the queued step.
            if(new PackFileCollection(item).getSize() == 0) {
                continue;
            }

            Task task = new Task() {
                @Override
                protected Object call() {
                    Platform.runLater(()-> {
                        // packExists keeps a folder from being added twice when steps from an
                        // earlier rebuild are still queued after the clear.
                        if(!packExists(item)) {
                            PackViewController it = new PackViewController(item, centralController, false, false, activeList);
                            activeList.getItems().add(it);
                            it.setList(it.checkFilter());
                        }
                    });
                    return null;
                }
            };
            taskList.add(task);
        }

        // The loose-file view is built from base with true, marked last, and queued after every
        // folder pack so it ends the list. It appears only in ALL.
        if(hasUnsorted && slot == Slot.ALL) {
            Task task = new Task() {
                @Override
                protected Object call() {
                    Platform.runLater(()-> {
                        if(!packExists(base)) {
                            PackViewController it = new PackViewController(base, centralController, true, false, activeList);
                            activeList.getItems().add(it);
                            it.setLastInList(true);
                            it.checkFilter();
                        }
                    });
                    return null;
                }
            };
            taskList.add(task);
        }

        deepRun(0, taskList);
    }

    /**
     * Compares absolute paths with the base of each exact PackViewController in the list; other
     * node types are ignored.
     */
    private boolean packExists(File base) {
        for(Node item : activeList.getItems()) {
            if(item.getClass() == PackViewController.class) {
                PackViewController p = (PackViewController) item;
                if (p.getBase().getAbsolutePath().equals(base.getAbsolutePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts a step that runs one task and then posts the step for the next index, so pack views
     * are added one per event cycle.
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

    //remove pack from list
    public void removeItem(PackViewController item) {
        // Deferred to the JavaFX thread so it runs after work already queued there.
        Platform.runLater(()->activeList.getItems().remove(item));
    }

    //handle profile button click
    private void setupProfileButtons() {
        btAll.setOnAction(actionEvent -> {
            buttonSwitch(btAll);
        });
        bt1.setOnAction(actionEvent -> {
            buttonSwitch(bt1);
        });
        bt2.setOnAction(actionEvent -> {
            buttonSwitch(bt2);
        });
        bt3.setOnAction(actionEvent -> {
            buttonSwitch(bt3);
        });
        bt4.setOnAction(actionEvent -> {
            buttonSwitch(bt4);
        });
        bt5.setOnAction(actionEvent -> {
            buttonSwitch(bt5);
        });
        bt6.setOnAction(actionEvent -> {
            buttonSwitch(bt6);
        });
    }

    //switch to new active profile
    private void buttonSwitch(Button bt) {
        // Only the pressed button is disabled, marking the active profile; all the others are
        // enabled again.
        Button[] bts = {btAll, bt1, bt2, bt3, bt4, bt5, bt6};
        for(Button item : bts) {
            item.setDisable(item == bt);
        }

        // The mapping is btAll to ALL, bt1 through bt5 to S1 through S5, and bt6 to HIDDEN.
        if(btAll.equals(bt)) {
            slot = Slot.ALL;
        }

        if(bt1.equals(bt)) {
            slot = Slot.S1;
        }

        if(bt2.equals(bt)) {
            slot = Slot.S2;
        }

        if(bt3.equals(bt)) {
            slot = Slot.S3;
        }

        if(bt4.equals(bt)) {
            slot = Slot.S4;
        }

        if(bt5.equals(bt)) {
            slot = Slot.S5;
        }

        if(bt6.equals(bt)) {
            slot = Slot.HIDDEN;
        }

        // Every switch rebuilds the list, even when the same slot is chosen again.
        showAllPacks();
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

    //open filter pane
    @FXML
    void btFilter(ActionEvent event) {
        if(mainViewController.getFilterHolder().getCenter() != null) {
            mainViewController.setFilterHolder(null);
        } else {
            mainViewController.setFilterHolder(mainViewController.filterViewController);
        }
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

    //get all pack views currently in the list
    public List<PackViewController> getActiveList() {

        List<PackViewController> list = new ArrayList<>();

        for(Node item : activeList.getItems()) {
            if(item.getClass() == PackViewController.class)
            {
                list.add((PackViewController) item);
            }
        }

        return list;
    }

    //set current active filter
    public void setFilter(Filter filter) {
        // Any non-null filter shows the marker. An empty one is removed from the CentralController
        // and the marker hidden.
        filterDisp.setVisible(filter != null);
        if(filter != null && filter.filterIsEmpty()) {
            centralController.activeFilter = null;
            filterDisp.setVisible(false);
        }

        selectionController.clearSelected();
        // A filter change rebuilds all pack views for the current slot.
        showAllPacks();
    }

    //show/hide selection tools
    public void updateSelectedPanel(Set<model.Package> selected) {
        if(selected.size() > 0) {
            itemCount.setText(selected.size() + " " + GlobalValues.bundle.getString("selection_count"));
            selectedTools.setVisible(true);
        } else {
            selectedTools.setVisible(false);
        }
    }

    //open the reload popup if a reload is pending
    public void checkReload() {
        // The flag is cleared before the popup opens, so one pending reload opens it only once.
        if(needReload) {
            needReload = false;
            mainViewController.openReload();
        }
    }

    //rebuild the pack views after an import
    public void updateAfterImport(){
        Platform.runLater(()->showAllPacks());
    }

    //get a list of all current open packs
    public List<String> getOpenPacks() {
        return openPacks;
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    public void scrollToItem(PackViewController item) {
        activeList.scrollTo(item);
    }

    /**
     * Stores the slot in the settings and pulses the matching button. The pack leaves the list
     * only when a specific slot is shown and the target differs. Example: viewing S1, moving to S3
     * removes it; viewing ALL keeps it.
     */
    public void moveToSlot(PackViewController item, Slot slot) {
        Settings settings = centralController.getStructure().getSettings();
        settings.addToSlot(item.getBase(), slot);
        animateSlotAdd(slot);
        if(this.slot != Slot.ALL)
            if(slot != this.slot) {
                activeList.getItems().remove(item);
            }
    }

    public void updateAllLoadUnload() {
        for(Node item : activeList.getItems()) {
            if(item.getClass() == PackViewController.class)
            {
                PackViewController p = (PackViewController) item;
                Platform.runLater(p::recalculateNameComplete);
            }
        }
    }

    /**
     * Repeats the hidden-button check from showAllPacks, but rebuilds only when the hidden slot
     * has to be left.
     */
    public void checkForHidden() {
        Settings settings = mainViewController.getCentralController().getStructure().getSettings();
        boolean hasHiddenFolders = settings.getHidden().size() != 0;
        bt6.setVisible(hasHiddenFolders);

        if(!hasHiddenFolders && slot == Slot.HIDDEN) {
            buttonSwitch(btAll);
            return;
        }
    }

    /**
     * EMPTY pulses btAll. ALL matches no case, so no button moves.
     */
    public void animateSlotAdd(Slot slot) {
        switch (slot) {
            case S1:
                scaleAnimationButton(bt1);
                break;
            case S2:
                scaleAnimationButton(bt2);
                break;
            case S3:
                scaleAnimationButton(bt3);
                break;
            case S4:
                scaleAnimationButton(bt4);
                break;
            case S5:
                scaleAnimationButton(bt5);
                break;
            case EMPTY:
                scaleAnimationButton(btAll);
                break;
            case HIDDEN:
                scaleAnimationButton(bt6);
        }
    }

    /**
     * Grows the node to 1.25 times over 200 ms. The finish handler then starts a second 200 ms
     * transition back to 1.0. The handler is set after play, which works because the transition
     * finishes on a later pulse.
     */
    private void scaleAnimationButton(Node node) {
        ScaleTransition transition = new ScaleTransition();
        transition.setNode(node);
        transition.setToX(1.25);
        transition.setToY(1.25);
        transition.setAutoReverse(true);
        transition.setDuration(Duration.millis(200));
        transition.play();
        transition.setOnFinished(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ScaleTransition transition = new ScaleTransition();
                transition.setNode(node);
                transition.setToX(1.00);
                transition.setToY(1.00);
                transition.setAutoReverse(true);
                transition.setDuration(Duration.millis(200));
                transition.play();
            }
        });
    }

    @FXML
    void btHelp() {
        mainViewController.openWebHelpPopUp(WebLinks.help_home);
    }

    /**
     * Each pack view's select-all is posted to the JavaFX thread separately.
     */
    public void selectAllDisplayed() {
        for(Node item: activeList.getItems()) {
            if(item.getClass() == PackViewController.class) {
                PackViewController p = (PackViewController) item;
                Platform.runLater(p::selectAllItems);
            }
        }
    }

    public void updateWidth() {
        // Empty HBox items are collected and removed after the loop, since removing from the list
        // while iterating it would break the iteration.
        List<HBox> boxes = new ArrayList<>();
        for(Node item: activeList.getItems()){
            if(item.getClass() == PackViewController.class)
            {
                PackViewController p = (PackViewController) item;
                Platform.runLater(p::widthChanged);
            } else if (item.getClass() == HBox.class) {
                HBox b = (HBox) item;
                if(b.getChildren().size() == 0) {
                    boxes.add(b);
                }
            }
        }
        activeList.getItems().removeAll(boxes);
    }

    /**
     * The pack view carries out its own removal.
     */
    public void removePackView(PackViewController packViewController) {
        packViewController.removeThis();
    }

    public ListView<Node> getRealActiveList() {
        return activeList;
    }
}
