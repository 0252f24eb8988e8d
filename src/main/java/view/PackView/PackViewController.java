/*
 * Shows one folder of packages as a collapsible header in a shared ListView. When the header
 * opens, the folder's files are filtered into Package objects, split into pages, and laid out as
 * HBox rows inserted directly after the header in activeList. redoGrid and generateGridWithMap do
 * the page split on a background thread, and every row build and list change goes back to the FX
 * thread through Platform.runLater. loadingId is bumped on open, close, width change and each
 * fill, so a stepwise insert started by an older fill stops. usedHBoxes records the rows this
 * header inserted, so clearAll removes exactly those; a second constructor builds a tray header
 * that collects packages one by one through addPackage.
 */
package view.PackView;

import controller.CentralController;
import controller.ItemsController;
import controller.SelectionController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import model.Package;
import model.PackFileCollection;
import model.Settings;
import model.Slot;

import utils.Basics;
import utils.GlobalValues;
import utils.PackageUtils;

import view.HomeView.HomeViewController;
import view.ItemViews.PackageItemViewController;

public class PackViewController extends VBox {

    private CentralController centralController;

    private HomeViewController homeViewController;
    private String name;
    /**
     * Filtered packages of this pack in display order; selection ranges, load/unload and paging
     * all index into this list.
     */
    private List<Package> list = new ArrayList<>();

    /**
     * Pages of packages, each a subList view of the list it was cut from, so the pages must be
     * rebuilt after that list changes structurally.
     */
    private List<List<Package>> allPackages = new ArrayList<>();

    /**
     * The shared ListView holding this header; rows go right after this node's current index in
     * its items.
     */
    private ListView<Node> activeList;

    /**
     * Rows this pack currently has inside activeList; fillGrid replaces them, and clearAll removes
     * them.
     */
    private List<HBox> usedHBoxes = new ArrayList<>();

    /**
     * Whether rows are shown; while false, redoGrid at most recounts the name.
     */
    private boolean open = true;

    /**
     * Loaded and unloaded counts from the last updateName, shifted by recalculateNamePlusMinusOne
     * without rescanning the folder.
     */
    private int lastLoaded = 0, lastUnloaded = 0;

    /**
     * Loading related
     */

    private int loadingId = 0;           //Loading ID for cancel further loading of old loadings
    private boolean loading = false;

    /**
     * Zero-based index into allPackages.
     */
    private int pos = 0;            //Current Page

    /**
     * The latest background split, kept so the next redoGrid or generateGridWithMap can interrupt
     * it before starting another.
     */
    private Thread thread = null;           //Background Loading thread

    /**
     * When true, refillBigList runs checkFilter again instead of reusing list and then resets the
     * flag.
     */
    private boolean change = false;

    @FXML
    private Pane spacer;        //Special fixed spacer

    @FXML
    private Pane dot;

    @FXML
    private Pane arrow;

    @FXML
    private BorderPane box;

    @FXML
    private Label nameLabel;

    @FXML
    private Label smallCount;

    @FXML
    private Label label_pages;

    @FXML
    private Button btS;

    @FXML
    private Button btLeft;

    @FXML
    private Button btRight;

    @FXML
    private HBox infoBox;

    @FXML
    private HBox pages;
    @FXML
    private VBox testHolder;

    /**
     * Folder scanned for packages; null for tray headers, which makes recalculateNameComplete
     * return at once.
     */
    private File base;

    /**
     * Unsorted packs scan recursively, get a localized name, and only offer the open-in-explorer
     * menu item.
     */
    private final boolean unsorted;

    private boolean folderMode = false;     //If true just a folder for other PackItems and itselfs

    private ContextMenu contextMenu;

    /**
     * When true, checkFilter asks the home view to run checkReload after counting.
     */
    private boolean lastInList = false;

    /**
     * Background style appended to every border style set on hover, so the slot color survives
     * hover changes.
     */
    private String boxColor = "";

    private boolean trayMode = false;           //ModusOperandi: pack is not regulary in the HomeView but in a 'virtual' tray. Changes operation.

    private boolean allAtOnceLoading = true;        //Boolean if loading of items is done completely a once. Else is done stepwise.
    private int updateSize = 5;                     //Size of each step if allAtOnceLoading is false
    private int updateDelay = 300;                  //Delay between each step if allAtOnceLoading false


    private Package lastSelected;           //Last selected Package for selectItem()

    /**
     * Normal builder of PackViewController.
     *
     * @param base    Base Folder.
     * @param unsorted    True if is Unsorted Folder
     * @param folderMode    True if no standard PackViewController
     */

    public PackViewController(File base, CentralController centralController, boolean unsorted, boolean folderMode, ListView<Node> activeList) {
        // The FXML is loaded with this object as both root and controller, so the @FXML fields are
        // injected before the code below uses them; a load failure is only printed, and those
        // fields stay null.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/PackView/PackView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.unsorted = unsorted;
        this.folderMode = folderMode;
        this.base = base;
        name = base.getName();
        if (unsorted) {
            name = GlobalValues.bundle.getString("general_unsorted");
        }
        this.centralController = centralController;
        this.activeList = activeList;
        // Only this constructor sets homeViewController; tray headers leave it null, which is why
        // hasHomeView and removeThis check it.
        homeViewController = centralController.getMainViewController().getHomeViewController();
        // The pack reopens at once only when the home view is active, its path is in the
        // open-packs set and keepPackOpen is on; the 1 ms rotation snaps the arrow from -90 to 0,
        // the open position.
        if (centralController.getMainViewController().isHomeActive() && homeViewController.getOpenPacks().contains(base.getAbsolutePath()) && GlobalValues.keepPackOpen) {
            rotTrans(arrow, 1, 90, -90);
            open = true;
            redoGrid();
            btS.setDisable(false);
        } else {
            // Closed state: the arrow snaps from 0 to -90 and the load/unload button stays
            // disabled until the pack opens.
            rotTrans(arrow, 1, -90, 0);
            open = false;
            btS.setDisable(true);
        }

        setupContextMenu();
        if (GlobalValues.useSlotColors) {
            // Without slot colors the dot is taken out of the info box, so later dot styling has
            // no visible effect.
            Platform.runLater(this::slotColors);
        } else {
            infoBox.getChildren().remove(dot);
        }
        // The page bar starts detached; openPack and setUpPages attach it again when paging has
        // more than one page.
        getChildren().remove(pages);

    }

    /**
     * Tray header: it has no base folder, no home view and no context menu, and its label shows
     * how many packages addPackage has collected.
     */
    public PackViewController(CentralController centralController, String fName, ListView<Node> activeList) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/PackView/PackView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        trayMode = true;
        unsorted = false;
        name = GlobalValues.bundle.getString("tray_cc_used") + " " + fName;
        this.centralController = centralController;
        this.activeList = activeList;
        infoBox.getChildren().remove(dot);
        Platform.runLater(() -> nameLabel.setText(name + " (0)"));
        // Tray headers always show the arrow in the open position.
        rotTrans(arrow, 1, 90, -90);
        getChildren().remove(pages);
    }


    /**
     * Sets the color of the colored BG-Square or the Slot Color Dot.
     */
    private void slotColors() {

        // The dot is removed when dot mode is off, even while slot colors are on, so only the
        // background can show the slot.
        if (!GlobalValues.useSlot_Color_Dot) {
            infoBox.getChildren().remove(dot);
        }
        Settings settings = centralController.getStructure().getSettings();
        Slot slot = settings.getFileSlot(this.base);
        // With no slot, or with ALL or HIDDEN, the current style is kept; EMPTY clears the color,
        // and S1 to S5 map to slotColors[0] to slotColors[4].
        if (slot == null) {
            return;
        }
        switch (slot) {
            case ALL:
                return;
            case EMPTY:
                setSpacerColor(null);
                return;
            case HIDDEN:
                return;
            case S1:
                setSpacerColor(GlobalValues.slotColors[0]);
                return;
            case S2:
                setSpacerColor(GlobalValues.slotColors[1]);
                return;
            case S3:
                setSpacerColor(GlobalValues.slotColors[2]);
                return;
            case S4:
                setSpacerColor(GlobalValues.slotColors[3]);
                return;
            case S5:
                setSpacerColor(GlobalValues.slotColors[4]);
                return;
        }
    }

    /**
     * Builds the box background and dot styles for a slot color; a null color means no slot and
     * produces a transparent box with a neutral dot chosen by light mode.
     */
    private void setSpacerColor(String color) {

        // The dot is drawn as a circle only when rounded corners are on.
        String rounded = "-fx-background-radius:100%;";
        String colorString = "303030";

        if (GlobalValues.lightMode) {
            colorString = "CFCFCF";
        }

        if (!GlobalValues.roundedCorners) {
            rounded = "";
        }

        if (color == null) {
            boxColor = "-fx-background-color: transparent;";
            box.setStyle(boxColor);
            // Reapplies the box style with the new boxColor; the handler ignores its event, so
            // passing null is fine.
            onMouseExited(null);
            dot.setStyle("-fx-background-color: #" + colorString + "; " + rounded);
            return;
        }

        if (GlobalValues.useSlot_Color_BG) {
            // The alpha suffix is appended to the six-digit hex, so the background is a
            // translucent version of the dot color.
            boxColor = "-fx-background-color: #" + color + GlobalValues.slotColorAlpha + ";";
            onMouseExited(null);
        }

        if (GlobalValues.useSlot_Color_Dot) {
            dot.setStyle("-fx-background-color: #" + color + "; " + rounded);
        }
    }

    /**
     * Unloads all Package Items
     */
    @FXML
    void actionUnloadAll(ActionEvent event) {
        unloadLoadAll(false);
    }

    /**
     * Loads all Package Items
     */
    @FXML
    void actionLoadAll(ActionEvent event) {
        unloadLoadAll(true);
    }

    /**
     * Changes page to the left side if possible
     */
    @FXML
    void leftAction() {
        // Clamped at the first page; the fill runs on a later FX pulse and is skipped when there
        // are no pages.
        pos--;
        if (pos < 0) {
            pos = 0;
        }
        setUpPages();

        Platform.runLater(() -> {
            if (allPackages.size() > pos) {
                fillGrid(allPackages.get(pos));
            }
        });
    }

    /**
     * Changes page to the right side if possible
     */
    @FXML
    void rightAction() {
        // setUpPages disables this button on the last page; the runLater guard skips the fill
        // whenever pos is not a valid page index.
        pos++;
        if (pos > allPackages.size()) {
            pos = allPackages.size() - 1;
        }

        if (pos < 0) {
            pos = 0;
        }
        setUpPages();
        Platform.runLater(() -> {
            if (allPackages.size() > pos) {
                fillGrid(allPackages.get(pos));
            }
        });
    }

    /**
     * Sets the active state of every package in list, including those on other pages, then
     * refreshes only the item views in the visible rows, then rescans to update the counts.
     */
    private void unloadLoadAll(boolean load) {
        for (Package item : list) {
            PackageUtils.setActiveState(item, load);
        }
        for (HBox box : usedHBoxes) {
            for (Node node : box.getChildren()) {
                // An exact class comparison, so only nodes whose runtime class is
                // PackageItemViewController itself are refreshed.
                if (node.getClass() == PackageItemViewController.class) {
                    PackageItemViewController item = (PackageItemViewController) node;
                    item.showIfActive();
                }
            }
        }
        recalculateNameComplete();
    }

    /**
     * Returns List of Package dependec to the active Filter conditions
     */
    public List<Package> checkFilter() {
        // Scans base (recursively for unsorted and folder packs), lets filterListFiles fill items
        // with matching packages, and reads its returned counts: arr[0] == 1 flags a missing
        // entry, and arr[1] and arr[2] are the loaded and unloaded counts.
        lastLoaded = 0;
        lastUnloaded = 0;
        ItemsController itemsController = centralController.getItemsController();
        boolean goDeep = unsorted || folderMode;
        PackFileCollection collection = new PackFileCollection(base, goDeep);
        List<Package> items = new ArrayList<>();

        int[] arr = Basics.filterListFiles(collection.getFilesList(), items, centralController.activeFilter, itemsController);
        if (arr[0] == 1) {
            System.out.println("Missing in " + nameLabel.getText());
            homeViewController.setNeedReload(true);
        }
        int size = items.size();

        // An ordinary pack with nothing left after filtering removes its rows and takes itself out
        // of the home view.
        if (size == 0 && !folderMode) {
            clearAll();
            homeViewController.removeItem(this);
        }

        updateName(arr);

        if (!folderMode && lastInList) {
            Platform.runLater(homeViewController::checkReload);
        }
        if (GlobalValues.sortAlphabetical) {
            // Sorts by the file name's natural String order, which is case-sensitive, so
            // "B.package" comes before "a.package".
            items.sort(Comparator.comparing(p -> p.getFile().getName()));
        }
        list = items;

        return items;
    }

    public void updateName(int[] counts) {
        // Everything below touches JavaFX nodes, so a call from another thread re-runs itself on
        // the FX thread.
        if (!Platform.isFxApplicationThread()) { Platform.runLater(() -> updateName(counts)); return; } //the loader thread filters too

        // The total is loaded plus unloaded; counts[0] is not used here.
        int count = counts[1] + counts[2];

        lastLoaded = counts[1];
        lastUnloaded = counts[2];
        String newText;

        // Resets name from the folder each time, so a value set through setName does not outlast
        // the next count.
        name = base.getName();

        if (unsorted) {
            name = "Unsorted";
        }

        // Above the cap the label splits the count, for example maxItems 100 and count 130 give
        // "Name (100 + 30)".
        if (count <= GlobalValues.maxItems) {
            Platform.runLater(() -> nameLabel.setText(name + " (" + count + ")"));
        } else {
            Platform.runLater(() -> nameLabel.setText(name + " (" + GlobalValues.maxItems + " + " + (count - GlobalValues.maxItems) + ")"));
        }

        // A count of zero removes the pack from the home view; tray headers have no home view and
        // are kept.
        if (count == 0 && homeViewController != null) {
            clearAll();
            homeViewController.removeItem(this);
        }

        // Dimmed when every counted package is unloaded, which includes a count of zero.
        if (counts[2] == count) {
            box.setOpacity(0.345);
        } else {
            box.setOpacity(1);
        }

        // Compact mode writes, for example, "(+3|-2)" into the small label; otherwise the same
        // numbers go into a tooltip on the name.
        if (GlobalValues.loadedCount) {
            newText = "(+" + counts[1] + "|-" + counts[2] + ")";
            smallCount.setText(newText);
            nameLabel.setTooltip(null);
        } else {
            newText = GlobalValues.bundle.getString("filter_more_loaded") + ": "+ counts[1] + " | " + GlobalValues.bundle.getString("filter_more_unloaded") + ": " + counts[2];
            nameLabel.setTooltip(Basics.createToolTip(newText));
        }
    }

    public File getBase() {
        return base;
    }

    /**
     * Checks the active filter settings and generates the grid view again
     */
    public void redoGrid() {
        System.out.println("Redo Grid " + nameLabel.getText());

        // A closed pack with pending changes only recounts its label, and a closed pack without
        // changes does nothing.
        if (!open && change) {
            Platform.runLater(this::recalculateNameComplete);
            return;
        }

        if (!open) {
            return;
        }

        // Tray headers rebuild from their collected list instead of scanning a folder.
        if (trayMode) {
            redoGridTrayMode();
            return;
        }

        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }

        // Filtering runs on the FX thread first; the background thread then splits the result into
        // pages, and the FX thread removes an empty ordinary pack or fills page pos when paging
        // has that page, otherwise the first page.
        Platform.runLater(() -> {
            list = checkFilter();

            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    refillBigList();
                    setUpPages();

                    int size = 0;
                    if (allPackages.size() != 0) {
                        // The size of the first page stands in for emptiness, because
                        // refillBigList always yields either no pages or a first page holding the
                        // leading items.
                        size = allPackages.get(0).size();
                    }
                    int finalSize = size;

                    Platform.runLater(() -> {
                        if (finalSize == 0 && !trayMode && !folderMode) {
                            removeThis();
                            return;
                        }

                        if (open && allPackages.size() != 0) {
                            if (GlobalValues.usePages && pos < allPackages.size()) {
                                fillGrid(allPackages.get(pos));
                            } else {
                                fillGrid(allPackages.get(0));
                            }
                        }
                    });
                }
            });
            thread.start();
        });
    }


    /**
     * Special case for redoGrid if pack view is placed in tray
     */
    private void redoGridTrayMode() {
        // Copies the list, clears the rows and the list, then re-adds each package so rows wrap
        // again at the current width; the list must be cleared first, because addPackage ignores
        // packages it already holds.
        List<Package> set = new ArrayList<>(list);
        clearAll();
        list.clear();
        Platform.runLater(() -> {
            for (Package item : set) {
                addPackage(item);
            }
        });
    }

    /**
     * Creates grid based on map and active filter settings.
     */

    public void generateGridWithMap() {
        // Same split as in redoGrid but without filtering first; refillBigList filters only when
        // list is empty or change is set, and this path always shows the first page.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                refillBigList();
                setUpPages();
                if (allPackages.size() > 0) {
                    Platform.runLater(() -> fillGrid(allPackages.get(0)));
                }
            }
        });
        thread.start();
    }


    /**
     * Refills allPackages list. Split into pages of maxItemPage items, or capped at maxItems without pages.
     */
    private synchronized void refillBigList() {

        // Reuses list unless it is empty or change is set; synchronized so two split threads on
        // this pack do not rebuild allPackages at the same time.
        List<Package> items = new ArrayList<>();

        if (list.size() > 0 && !change) {
            items = list;
        } else {
            change = false;
            items = checkFilter();
        }
        int size = items.size();
        allPackages.clear();

        if (GlobalValues.usePages) {
            int pagesSize = GlobalValues.maxItemPage;
            int index;
            // Cuts fixed-size pages, for example 23 items with maxItemPage 10 give [0,10), [10,20)
            // and [20,23); zero items give no pages at all.
            for (index = 0; index < size; index += pagesSize) {
                if (index + pagesSize < size) {
                    allPackages.add(items.subList(index, index + pagesSize));
                } else {
                    allPackages.add(items.subList(index, size));
                }
            }
        }
        //All in one page
        else {
            // Without paging there is always exactly one page, holding at most maxItems packages;
            // with zero items that page is empty.
            if (size > GlobalValues.maxItems) {
                allPackages.add(items.subList(0, GlobalValues.maxItems));
            } else {
                allPackages.add(items);
            }
        }
    }

    /**
     * Generates the grid based on the items. Adds HBoxes after list Element where PackViewController is placed
     */

    private void fillGrid(List<Package> items) {
        long start = System.currentTimeMillis();
        // Row width comes from the main view's layout and is at least one item.
        int hCount = Basics.itemsPerRow(centralController.getMainViewController());

        if (hCount < 1) {
            hCount = 1;
        }

        /**
         * Creates empty structure based on items and itemsPerRow as 2D List.
         */
        List<List<PackageItemViewController>> structure = new ArrayList<>();
        List<HBox> boxes = new ArrayList<>();

        int listPos = 0;
        // Packages without an item view are skipped, and a view already in the current row is not
        // added twice; each row that reaches hCount becomes an HBox, so 10 items at hCount 4 give
        // rows of 4, 4 and a last row of 2.
        for (Package item : items) {
            if (structure.size() <= listPos) {
                structure.add(new ArrayList<>());
            }
            PackageItemViewController cu = centralController.getItemsController().getItem(item, this);
            if (cu == null) {
                continue;
            }
            if (!structure.get(listPos).contains(cu)) {
                structure.get(listPos).add(cu);
                cu.setPackViewController(this);
            }
            if (structure.get(listPos).size() == hCount) {

                HBox currentBox = new HBox();
                // -1 is Region.USE_COMPUTED_SIZE, so each row sizes itself from its items.
                currentBox.setMinWidth(-1);
                currentBox.setPrefWidth(-1);
                currentBox.setMaxWidth(-1);
                currentBox.getChildren().addAll(structure.get(listPos));
                boxes.add(currentBox);
                listPos++;
            }
        }

        //Last HBox Row
        if (structure.size() > listPos && structure.get(listPos).size() > 0) {
            HBox currentBox = new HBox();
            currentBox.setMinWidth(-1);
            currentBox.setPrefWidth(-1);
            currentBox.setMaxWidth(-1);
            currentBox.getChildren().addAll(structure.get(listPos));
            boxes.add(currentBox);
        }


        // Invalidates any slowInsert chain from an earlier fill; the id passed to slowInsert is
        // read when that inner runnable runs.
        loadingId++;
        System.out.println("Prep Done!");
        // On the FX thread the old rows are removed first and the new ones inserted right after
        // the header, so the header's index is looked up only after the removal.
        Platform.runLater(() -> {
            if (usedHBoxes.size() != 0) {
                activeList.getItems().removeAll(usedHBoxes);
            }
            if (allAtOnceLoading) {
                activeList.getItems().addAll(activeList.getItems().indexOf(this) + 1, boxes);
            }
            else {
                Platform.runLater(() -> slowInsert(boxes, activeList.getItems().indexOf(this) + 1, 0, loadingId));
            }
            usedHBoxes = boxes;
            System.out.println("SIZE: " + activeList.getItems().size());
        });

        Platform.runLater(() -> {
            // A folder pack is marked open and its arrow turned only once its grid has been built.
            if (folderMode) {
                rotTrans(arrow, 300, 90, -90);
                open = true;
            }
            btS.setDisable(false);
        });
        long finish = System.currentTimeMillis();
        long timeElapsed = finish - start;
        System.out.println("Time: " + timeElapsed);
    }


    public String getName() {
        return name;
    }

    public boolean isUnsorted() {
        return unsorted;
    }

    public void setName(String name) {
        this.name = name;
    }
    @FXML
    void onMouseClicked(MouseEvent event) {
        // Tray headers ignore clicks; a primary click toggles an ordinary pack but always opens a
        // folder pack, and a secondary click shows the context menu.
        if (trayMode) {
            return;
        }
        if (event.getButton() == MouseButton.PRIMARY) {
            if (open && !folderMode) {
                closePack();
            } else {
                openPack();
            }
        } else if (event.getButton() == MouseButton.SECONDARY) {
            if (contextMenu != null)
                contextMenu.show(this, event.getScreenX(), event.getScreenY());
        }
        event.consume(); //the click is the pack's: the list behind it would clear the selection
    }


    public void openPack() {
        // Bumping loadingId stops stepwise inserts from an earlier opening; pos returns to the
        // first page.
        loadingId++;
        pos = 0;
        // The page bar is attached right away, and setUpPages removes it again when there is only
        // one page.
        if (!getChildren().contains(pages) && GlobalValues.usePages) {
            getChildren().add(pages);
        }
        btS.setDisable(false);

        if (folderMode) {
            // A folder pack snaps its arrow now, while an ordinary pack animates it over 300 ms
            // after the grid build has started.
            rotTrans(arrow, 1, 90, -90);
        }
        generateGridWithMap();
        if (!folderMode) {
            rotTrans(arrow, 300, 90, -90);
        }
        open = true;
        if (!folderMode) {
            // Recording the path lets a rebuilt header reopen itself when keepPackOpen is on.
            homeViewController.getOpenPacks().add(base.getAbsolutePath());
        }
    }

    public void closePack() {
        // Bumps loadingId so an unfinished stepwise insert cannot add rows after the pack closes.
        loadingId++;
        rotTrans(arrow, 300, -90, 0);
        open = false;
        homeViewController.getOpenPacks().remove(base.getAbsolutePath());
        btS.setDisable(true);
        getChildren().remove(pages);
        pos = 0;

        clearAll();
    }

    @FXML
    void onMouseEntered(MouseEvent event) {
        // Hover border color is chosen from the light or dark default or theme color index 7, with
        // boxColor appended so the slot background stays.
        String color = "#76F066";
        if (GlobalValues.lightMode) {
            color = "#890f99";
        }
        if (GlobalValues.useCustomTheme) {
            color = GlobalValues.themeColors[7];
        }
        box.setStyle("-fx-border-color: " + color + ";" + boxColor);
    }

    @FXML
    void onMouseExited(MouseEvent event) {
        box.setStyle("-fx-border-color:  transparent;" + boxColor);
    }

    @FXML
    void selectAll(ActionEvent event) {
        // Selects only the items in the rows currently shown, that is, the current page.
        if (!open) {
            return;
        }

        for (HBox box : usedHBoxes) {
            for (Node node : box.getChildren()) {
                if (node.getClass() == PackageItemViewController.class) {
                    PackageItemViewController item = (PackageItemViewController) node;
                    item.setSelected(true);
                    centralController.selectionController.addSelected(item);
                }
            }
        }
    }

    /**
     * Rotates from start by value, so (90, -90) ends at 0 for open and (-90, 0) ends at -90 for
     * closed.
     */
    private void rotTrans(Node node, int durInMil, double value, double start) {
        RotateTransition transition = new RotateTransition();
        transition.setNode(node);
        transition.setDuration(Duration.millis(durInMil));
        transition.setFromAngle(start);
        transition.setByAngle(value);
        transition.setCycleCount(1);
        transition.play();
    }

    /**
     * Builds the basic context menu. Depending on Slots and if if folderMode, unsorted or normal folder.
     */
    private void setupContextMenu() {
        contextMenu = new ContextMenu();

        Settings settings = centralController.getStructure().getSettings();

        // The hidden state is read once when the menu is built; the show/hide action toggles from
        // that value and then removes this header from the home view.
        boolean folderHidden = settings.isFolderHidden(base);

        MenuItem op1 = new MenuItem(GlobalValues.bundle.getString("pack_open_in_explorer"));
        MenuItem op2 = new MenuItem(GlobalValues.bundle.getString("pack_rename"));
        MenuItem op3 = new MenuItem(GlobalValues.bundle.getString("pack_hide"));
        if (folderHidden) {
            op3 = new MenuItem(GlobalValues.bundle.getString("pack_show"));
        }
        MenuItem op4 = new MenuItem(GlobalValues.bundle.getString("pack_slot_none") + " " + GlobalValues.bundle.getString("pack_slot"));
        MenuItem op5 = new MenuItem(GlobalValues.bundle.getString("pack_slot") + " 1");
        MenuItem op6 = new MenuItem(GlobalValues.bundle.getString("pack_slot") + " 2");
        MenuItem op7 = new MenuItem(GlobalValues.bundle.getString("pack_slot") + " 3");
        MenuItem op8 = new MenuItem(GlobalValues.bundle.getString("pack_slot") + " 4");
        MenuItem op9 = new MenuItem(GlobalValues.bundle.getString("pack_slot") + " 5");
        MenuItem op10 = new MenuItem(GlobalValues.bundle.getString("pop_delete_folder"));

        op1.setOnAction(event -> {
            Basics.openFolder(this.base);
        });

        op2.setOnAction(event -> {
            homeViewController.mainViewController.openRenamePopUp(this);
        });

        op3.setOnAction(event -> {

            if (folderHidden) {
                settings.removeFromHidden(base);
            } else {
                settings.addToHidden(base);
            }
            homeViewController.removePackView(this);
            homeViewController.checkForHidden();
        });

        // Each slot item moves the pack through the home view and then refreshes the colors, so
        // the new slot shows at once.
        op4.setOnAction(event -> {
            homeViewController.moveToSlot(this, Slot.EMPTY);
            if (GlobalValues.useSlotColors) {
                slotColors();
            }
        });

        op5.setOnAction(event -> {
            homeViewController.moveToSlot(this, Slot.S1);
            if (GlobalValues.useSlotColors) {
                slotColors();
            }
        });

        op6.setOnAction(event -> {
            homeViewController.moveToSlot(this, Slot.S2);
            if (GlobalValues.useSlotColors) {
                slotColors();
            }
        });

        op7.setOnAction(event -> {
            homeViewController.moveToSlot(this, Slot.S3);
            if (GlobalValues.useSlotColors) {
                slotColors();
            }
        });

        op8.setOnAction(event -> {
            homeViewController.moveToSlot(this, Slot.S4);
            if (GlobalValues.useSlotColors) {
                slotColors();
            }
        });

        op9.setOnAction(event -> {
            homeViewController.moveToSlot(this, Slot.S5);
            if (GlobalValues.useSlotColors) {
                slotColors();
            }
        });

        op10.setOnAction(event -> {
            homeViewController.mainViewController.openDeleteFolderPopUp(this);
        });

        // Folder packs get only the explorer item, hidden packs get open, rename, delete and show,
        // visible packs also get the six slot items, and every unsorted pack gets just the
        // explorer item added below.
        contextMenu.getItems().clear();
        if (folderMode) {
            if (!unsorted) {
                contextMenu.getItems().addAll(op1);
            }
        } else {
            if (folderHidden) {
                if (!unsorted) {
                    contextMenu.getItems().addAll(op1, op2, op10, op3);
                }
            } else {
                if (!unsorted) {
                    contextMenu.getItems().addAll(op1, op2, op10, op3, op4, op5, op6, op7, op8, op9);
                }
            }
        }

        if (unsorted) {
            contextMenu.getItems().add(op1);
        }
    }

    public void setLastInList(boolean lastInList) {
        this.lastInList = lastInList;
    }

    /**
     * Adds to the selection the packages strictly between the two items in list order; same,
     * adjacent or missing items add nothing.
     */
    public void selectShift(PackageItemViewController itemA, PackageItemViewController itemB) {
        Package p1 = itemA.getPack();
        Package p2 = itemB.getPack();
        int indexA = list.indexOf(p1);
        int indexB = list.indexOf(p2);

        if (!(indexA < 0 || indexB < 0 || indexA == indexB)) {
            if (indexA > indexB) {
                int tmp = indexA;
                indexA = indexB;
                indexB = tmp;
            }
            if (indexA + 1 == indexB) {
                System.out.println("OUT 2");
                return;
            }
            // The endpoints are excluded, and packages without an item view are added to the
            // selection as plain Package objects.
            List<Package> subList = list.subList(indexA + 1, indexB);

            ItemsController itemsController = centralController.itemsController;
            SelectionController selectionController = centralController.selectionController;

            for (Package item : subList) {
                PackageItemViewController cu = itemsController.getItemOrEmpty(item);
                if (cu == null) {
                    selectionController.addSelected(item);
                    continue;
                }
                selectionController.addSelected(cu);
            }
        } else {
            System.out.println("OUT 1");
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void recalculateNameComplete() {
        // Tray headers have no base folder and keep their own count through trayNameUpdate.
        if (base == null) {
            return;
        }
        // Rescans and recounts for the label only; list and the rows stay as they are.
        ItemsController itemsController = centralController.getItemsController();
        boolean goDeep = unsorted || folderMode;
        PackFileCollection collection = new PackFileCollection(base, goDeep);
        List<Package> items = new ArrayList<>();

        int[] arr = Basics.filterListFiles(collection.getFilesList(), items, centralController.activeFilter, itemsController);
        updateName(arr);
    }

    public void recalculateNamePlusMinusOne(boolean isLoaded) {
        // Moves one package between the counts without a rescan, for example 3 loaded and 2
        // unloaded become 4 and 1 when isLoaded is true.
        if (isLoaded) {
            lastLoaded++;
            lastUnloaded--;
        } else {
            lastLoaded--;
            lastUnloaded++;
        }
        int[] arr = new int[]{0, lastLoaded, lastUnloaded};
        updateName(arr);
    }

    public void setBaseAndUpdateName(File newBase) {
        // Scans the new folder non-recursively and points each cached Package whose cleaned file
        // name matches one of its files at that file, then switches base and recounts.
        PackFileCollection packFileCollection = new PackFileCollection(newBase);
        List<File> list = packFileCollection.getFilesList();
        ItemsController itemsController = this.centralController.itemsController;

        for (File item : list) {
            Package p = itemsController.getPackItem(Basics.cleanName(item.getName()));
            if (p != null) {
                p.setFile(item);
            }
        }
        this.base = newBase;
        recalculateNameComplete();
    }

    public void removeThis() {
        clearAll();
        if (homeViewController != null)
            homeViewController.removeItem(this);
    }

    public boolean isLoading() {
        return this.loading;
    }

    /**
     * Replacing the id decides which pending slowInsert chain may continue.
     */
    public void setCurrentLoadingId(int id) {
        this.loadingId = id;
    }

    /**
     * Adds every package in list, including those on other pages, and also marks the visible item
     * views as selected.
     */
    public void selectAllItems() {
        SelectionController controller = centralController.selectionController;
        for (Package item : list) {
            controller.addSelected(item);
        }

        for (HBox box : usedHBoxes) {
            for (Node node : box.getChildren()) {
                if (node.getClass() == PackageItemViewController.class) {
                    PackageItemViewController item = (PackageItemViewController) node;
                    item.setSelected(true);
                    controller.addSelected(item);
                }
            }
        }
    }

    private void setUpPages() {
        // Runs only with paging, and on the FX thread because it reads pos and allPackages and
        // changes controls.
        if (!GlobalValues.usePages) {
            return;
        }
        Platform.runLater(() -> {
            int size = allPackages.size();
            // Shows a one-based position, for example "2/5"; left is disabled on the first page
            // and right on the last.
            String st = (pos + 1) + "/" + size;

            btLeft.setDisable(pos - 1 < 0);
            btRight.setDisable(pos + 1 >= size);

            Platform.runLater(() -> label_pages.setText(st));

            // One page or fewer hides the page bar, and more than one attaches it.
            if (size <= 1) {
                getChildren().remove(pages);
            }

            if (size > 1 && !getChildren().contains(pages)) {
                getChildren().add(pages);
            }
        });
    }

    public void addPackage(Package pack) {
        // Runs on the FX thread; a package whose file is null or gone is dropped from list, and
        // one already in list is ignored.
        Platform.runLater(() -> {
            if (pack.getFile() == null || !pack.getFile().exists()) {
                list.remove(pack);
                return;
            }
            if (list.contains(pack)) {
                return;
            }
            int hCount = Basics.itemsPerRow(centralController.getMainViewController());

            if (hCount < 1) {
                hCount = 1;
            }
            PackageItemViewController cP = centralController.getItemsController().getItem(pack);
            if (cP == null) {
                return;
            }

            cP.setPackViewController(this);

            // A new row is opened when there is none yet or the last row holds hCount items; it
            // goes after the header and the existing rows, at header index + 1 + row count.
            if (usedHBoxes.size() == 0) {
                int basePos = activeList.getItems().indexOf(this);
                HBox currentBox = new HBox();
                currentBox.setMinWidth(-1);
                currentBox.setPrefWidth(-1);
                currentBox.setMaxWidth(-1);
                activeList.getItems().add(basePos + 1 + usedHBoxes.size(), currentBox);
                usedHBoxes.add(currentBox);
            } else if (usedHBoxes.get(usedHBoxes.size() - 1).getChildren().size() >= hCount) {
                int basePos = activeList.getItems().indexOf(this);
                HBox currentBox = new HBox();
                currentBox.setMinWidth(-1);
                currentBox.setPrefWidth(-1);
                currentBox.setMaxWidth(-1);
                activeList.getItems().add(basePos + 1 + usedHBoxes.size(), currentBox);
                usedHBoxes.add(currentBox);
            }

            usedHBoxes.get(usedHBoxes.size() - 1).getChildren().add(cP);
            // The package joins list only after its view is placed, so the duplicate check above
            // stays in step with the rows.
            list.add(pack);
            trayNameUpdate();

            //Calculate Height:
            int itemHeight = 266;

            // The list height is recomputed from the row count, for example hCount 3 and 7
            // packages give 3 rows: 3*266 + 8*3 + 5 = 827, plus 110 = 937.
            int rows = (int) Math.ceil(list.size() / (double) hCount);
            double pH = rows * itemHeight + 8 * rows + 5;
            double height = pH + 50 + 60;

            Platform.runLater(() -> {
                activeList.setPrefHeight(height);
                activeList.setMaxHeight(height);
                activeList.setMinHeight(height);
            });
        });
    }

    public void trayNameUpdate() {
        Platform.runLater(() -> nameLabel.setText(name + " (" + list.size() + ")"));
    }

    public void widthChanged() {
        // Bumps loadingId, rewraps tray packs, and for an open pack splits the current list again
        // without filtering before refilling page pos.
        loadingId++;
        if (trayMode) {
            redoGridTrayMode();
            return;
        }
        if (!open) {
            return;
        }
        List<Package> items = list;
        int size = items.size();

        allPackages.clear();

        if (GlobalValues.usePages) {
            int pagesSize = GlobalValues.maxItemPage;
            int index;
            for (index = 0; index < size; index += pagesSize) {
                if (index + pagesSize < size) {
                    allPackages.add(list.subList(index, index + pagesSize));
                } else {
                    allPackages.add(list.subList(index, size));
                }
            }
        }
        //All in one page
        else {
            if (size > GlobalValues.maxItems) {
                allPackages.add(list.subList(0, GlobalValues.maxItems));
            } else {
                allPackages.add(list);
            }
        }
        if (allPackages.size() > 0)
            fillGrid(allPackages.get(pos));
    }

    public void clearAll() {
        if (!Platform.isFxApplicationThread()) { Platform.runLater(this::clearAll); return; } //redoGrid's thread filters too
        // Removes only this pack's rows, leaving other headers' rows in the shared list.
        activeList.getItems().removeAll(usedHBoxes);
        usedHBoxes.clear();
    }

    public void selectItem(boolean secondary, PackageItemViewController controller) {
        // A plain select just records the anchor; a secondary select selects from the anchor
        // toward the clicked package and makes the clicked package the new anchor.
        Package p = controller.getPack();

        if (!secondary) {
            lastSelected = p;
            return;
        }

        if (lastSelected == null) {
            return;
        }
        int pIndex = list.indexOf(lastSelected);
        int sIndex = list.indexOf(p);
        lastSelected = p;
        ItemsController itemsController = centralController.itemsController;
        SelectionController selectionController = centralController.selectionController;

        if (pIndex >= 0 && sIndex >= 0 && pIndex != sIndex) {
            if (pIndex > sIndex) {
                int tmp = pIndex;
                pIndex = sIndex;
                sIndex = tmp;
            }
            // Covers indexes from the lower one up to but not including the higher one; packages
            // without an item view are added as plain Package objects.
            List<Package> subList = list.subList(pIndex, sIndex);
            PackageItemViewController itemViewController;
            for (Package item : subList) {
                itemViewController = itemsController.getItemOrEmpty(item);
                if (itemViewController != null) {
                    itemViewController.setSelected(true);
                    selectionController.addSelected(itemViewController);
                } else {
                    selectionController.addSelected(item);
                }
            }
        } else {
            System.out.println("Wrong indexes");
        }
    }

    public boolean hasHomeView() {
        return homeViewController != null;
    }

    public void setList(List<Package> list) {
        this.list = list;
    }

    private void slowInsert(List<HBox> boxes, int index, int start, int id) {
        // Inserts rows in batches: updateSize rows per batch, growing tenfold once start reaches
        // three batches, so with updateSize 5 the batches start at 0, 5 and 10, and at 15 up to 50
        // rows are inserted.
        int uSize = updateSize;
        if (start >= updateSize * 3) {
            uSize = uSize * 10;
        }
        System.out.println("SlowInsert: " + start);
        // The chain stops when all rows are in or when a newer fill, open or close has changed
        // loadingId.
        if (start >= boxes.size() || loadingId != id) {
            return;
        }

        int to = start + uSize;
        if (to > boxes.size()) {
            to = boxes.size();
        }

        List<HBox> sList = boxes.subList(start, to);
        if (sList.size() == 0) {
            return;
        }
        activeList.getItems().addAll(index, sList);
        // A helper thread waits updateDelay and then continues on the FX thread at the index just
        // past the rows inserted, so the batches stay in order; an interrupted sleep just
        // continues.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(updateDelay);
                } catch (Exception e) {
                }

                Platform.runLater(() -> slowInsert(boxes, index + sList.size(), start + sList.size(), id));
            }
        }).start();
    }

    public boolean isChange() {
        return change;
    }

    /**
     * Marks the filtered list as stale, so the next split filters again and a closed pack recounts
     * on redoGrid.
     */
    public void setChange(boolean change) {
        this.change = change;
    }
}
