/*
 * Builds the tray screen: a list of household tray items or save items, and a detail panel for the
 * one that is picked, with this VBox loaded from FXML. startUp runs a five-step background load.
 * It exports preview images, builds and sorts a TrayController and a SavesController, and fills
 * the list. The tab buttons fade the list out and refill it from either controller. Picking an
 * entry goes through animatedSwitch, which fades the panel out, calls displayItem to fill labels,
 * files, images and a PackViewController, then fades it back in. displayItem also starts a
 * background scan that matches the item's file bytes against the CC map, adding packages only
 * while that item is still the current one.
 */
package view.TrayView;

import controller.CentralController;
import controller.SavesController;
import controller.SelectionController;
import controller.TrayController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import model.Enums.LoadingType;
import model.SaveItem;
import model.TrayItem;

import org.apache.commons.codec.binary.Hex;

import utils.Basics;
import utils.GlobalValues;
import utils.TrayUtils;
import utils.WebLinks;

import view.MSGView.Loading.LoadingViewController;
import view.MainView.MainViewController;
import view.PackView.PackViewController;
import view.TrayView.TrayItemView.TrayItemController;

public class TrayViewController extends VBox {

    public CentralController centralController;
    public MainViewController mainViewController;

    /**
     * Taken from the central controller; every displayItem call clears its selection before
     * showing a new item.
     */
    private SelectionController selectionController;
    /**
     * Folder from the settings' tray path, where preview PNGs and the "binary" subfolder are
     * looked up by derived file names.
     */
    private File imageFolder;

    /**
     * Holds one TrayItemController row per tray or save item, sorted newest first.
     */
    @FXML
    private ListView<TrayItemController> activeList;
    @FXML
    private Label l_Type;
    @FXML
    private Label l_Name;
    @FXML
    private Label l_Creator;
    @FXML
    private Label l_NumberOfSims;
    @FXML
    private Label l_Created;
    @FXML
    private Label l_Modified;
    @FXML
    private Label l_FileCount;
    @FXML
    private Label l_ImagePos;


    /**
     * Labels of the save detail box, filled only by displayItem(SaveItem).
     */
    @FXML
    private Label l_Name_Save;
    @FXML
    private Label l_NumberOfSaves;
    @FXML
    private Label l_Created_Save;
    @FXML
    private Label l_FileCount_Save;
    @FXML
    private Label l_ImagePos_Save;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private VBox fileHolder;
    /**
     * Holds the single PackViewController of the shown item; updateWidth walks its entries.
     */
    @FXML
    private ListView<Node> packHolder;
    @FXML
    private VBox fileHolder_Save;

    @FXML
    private Button btLeft;
    @FXML
    private Button btRight;
    @FXML
    private Button btHouse;
    @FXML
    private Button btPlot;
    @FXML
    private Button btSaves;
    @FXML
    private Button btLeft_Save;
    @FXML
    private Button btRight_Save;


    @FXML
    private ImageView image;
    @FXML
    private ImageView image_Save;

    /**
     * Tooltips set in the constructor tie these to load, unload, move, remove, deselect and
     * category actions, matching the handlers further down.
     */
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

    /**
     * Both are driven by updateSelectedPanel: the count text and whether the selection toolbar is
     * visible.
     */
    @FXML
    private Label itemCount;
    @FXML
    private HBox selectedTools;

    /**
     * Replaced on every displayItem call; scan callbacks read this field when they run, which is
     * why they first compare the item with the current one.
     */
    private PackViewController packViewController;

    @FXML
    private VBox box_Holder;

    /**
     * At most one of these two boxes is a child of box_Holder at a time; animatedSwitch swaps
     * them.
     */
    @FXML
    private VBox box_Tray;
    @FXML
    private VBox box_Save;


    /**
     * Both stay null until startAction has finished its last step, and startUp skips loading once
     * trayController is set.
     */
    private TrayController trayController;
    private SavesController savesController;

    /**
     * Index into images; updateImage wraps it at both ends.
     */
    private int imagePos = 0;
    private List<File> images = new ArrayList<>();

    /**
     * Background scan for the shown item; interrupted before a new one is started.
     */
    private Thread ccChecker = null;

    /**
     * The item shown in the detail panel; scan callbacks drop results for any item that no longer
     * matches, and reload redisplays the tray one.
     */
    private TrayItem currentItem_Tray;
    private SaveItem currentItem_Save;

    /**
     * Duration in milliseconds of every fade and scale animation here.
     */
    private double speed = 100.0;
    /**
     * Size factor the panel shrinks to while fading out and grows back from while fading in, i.e.
     * 98 percent.
     */
    private double scale = 0.98;

    private File tF = new File("C:\\Users\\user\\Documents\\Testing\\testFile.bnry");

    public TrayViewController(MainViewController mainViewController) {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/TrayView/TrayView.fxml"));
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
        selectionController = centralController.selectionController;

        // The panel starts fully transparent, which animatedSwitch reads as "fill it and fade in"
        // rather than "fade out first".
        scrollPane.setOpacity(0);

        imageFolder = centralController.getStructure().getSettings().getTray();

        b1.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_load")));
        b2.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_unload")));
        b4.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_move")));
        b5.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_remove")));
        b6.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_deselect")));
        b7.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("selection_category")));

        // Removing both detail boxes keeps the panel empty until the first item is picked.
        setup();
        box_Holder.getChildren().clear();
    }

    /**
     * The Plot button only shows a message and never changes tab; Saves is refused on Mac before
     * any tab change.
     */
    private void setup() {

        // Shared by the handlers so switchTab can mark the pressed button as the active tab.
        Button[] bts = {btHouse, btSaves, btPlot};

        btHouse.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                switchTab(bts, btHouse);
                // clear fades the panel and list out first; the refill runs only once the panel
                // fade has finished.
                clear(new Runnable() {
                    @Override
                    public void run() {
                        displayTrayItems(trayController);
                    }
                });
            }
        });

        btPlot.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                mainViewController.displayMessage("Plots are not ready yet! Check again in the next update!", 3000, 200);
            }
        });

        btSaves.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Returning here leaves the tab buttons and the list untouched.
                if (GlobalValues.isMac) {
                    mainViewController.displayMessage(GlobalValues.bundle.getString("general_only_windows"), 2000, 200);
                    return;
                }
                switchTab(bts, btSaves);
                clear(new Runnable() {
                    @Override
                    public void run() {
                        displaySaveItems(savesController);
                    }
                });
            }
        });
    }

    /**
     * Disables only the pressed button and re-enables the others, so the active tab cannot be
     * pressed again.
     */
    private void switchTab(Button[] bts, Button bt) {
        for (Button item : bts) {
            item.setDisable(item == bt);
        }
    }

    /**
     * Loads only once; the extra thread and short sleep let the caller return before startAction
     * starts its own worker thread.
     */
    public void startUp() {
        if (trayController != null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startAction();
            }
        }).start();
    }

    /**
     * Runs five steps on a worker thread, each setting the popup text "[n/5]" and reporting step n
     * of 5. Images are exported before the list is built, the list is shown before the CC map is
     * built, and both controllers are stored last. Until then checkForCC returns early and startUp
     * still runs.
     */
    private void startAction() {
        // Keeps the outer instance, since this inside the anonymous Runnable is the Runnable
        // itself.
        TrayViewController trayViewController = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoadingViewController loadingViewController = new LoadingViewController(mainViewController, LoadingType.NONE);
                // The popup is opened on the FX thread because this code runs on a worker thread.
                Platform.runLater(() -> mainViewController.openCustomLoadingPopUp(loadingViewController));

                loadingViewController.setText("[1/5] " + GlobalValues.bundle.getString("tray_loading1"));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TrayUtils.exportHHIAndSGIImages(centralController.getStructure().getSettings());
                loadingViewController.updateUI(5, 1);

                loadingViewController.setText("[2/5] " + GlobalValues.bundle.getString("tray_loading2"));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TrayController trayController = new TrayController(centralController);
                trayController.sortFiles();
                loadingViewController.updateUI(5, 2);

                loadingViewController.setText("[3/5] " + GlobalValues.bundle.getString("tray_loading3"));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Uses the local controller, since the field is still null at this point; rows are
                // added on the FX thread.
                Platform.runLater(() -> displayTrayItems(trayController));
                loadingViewController.updateUI(5, 3);

                loadingViewController.setText("[4/5] " + GlobalValues.bundle.getString("tray_loading4"));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Built after the list is shown; checkForCC reads this map through getCcCASPMap.
                trayController.createCASPMap();
                loadingViewController.updateUI(5, 4);

                loadingViewController.setText("[5/5] " + GlobalValues.bundle.getString("tray_loading5"));
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Step five sorts the save files and exports their preview images.
                SavesController savesController = new SavesController(centralController);
                savesController.sortFiles();
                savesController.exportImages();
                loadingViewController.updateUI(5, 5);

                // Stored only after every step, so a half-built controller is never seen through
                // these fields.
                trayViewController.setTrayController(trayController);
                trayViewController.setSavesController(savesController);

                loadingViewController.delayedReturn();
            }
        }).start();
    }

    @FXML
    void btHelp() {
        mainViewController.openWebHelpPopUp(WebLinks.help_categories);
    }

    /**
     * Sorts a copy of the items ascending by creation time and then reverses it, so times 100,
     * 300, 200 end up as 300, 200, 100. The list is cleared at once, but each row is added later
     * through Platform.runLater.
     */
    private void displaySaveItems(SavesController savesController) {

        File folder = centralController.getStructure().getSettings().getTray();

        activeList.getItems().clear();

        // Fades the list back in if clear faded it out.
        if (activeList.getOpacity() != 1) {
            FadeTransition fadeTransition2 = new FadeTransition();
            fadeTransition2.setNode(activeList);
            fadeTransition2.setDuration(new Duration(speed));
            fadeTransition2.setToValue(1);
            fadeTransition2.play();
        }

        List<SaveItem> list = new ArrayList<>(savesController.getSaveItems());
        list.sort(Comparator.comparingLong(SaveItem::getCreationTime));
        Collections.reverse(list);

        for (SaveItem item : list) {
            TrayItemController controller = new TrayItemController(item, this, folder);
            Platform.runLater(() -> activeList.getItems().add(controller));
        }
    }

    /**
     * Same as displaySaveItems for tray items: the list is cleared at once and rows newest first
     * are queued on the FX thread.
     */
    private void displayTrayItems(TrayController trayController) {
        activeList.getItems().clear();

        if (activeList.getOpacity() != 1) {
            FadeTransition fadeTransition2 = new FadeTransition();
            fadeTransition2.setNode(activeList);
            fadeTransition2.setDuration(new Duration(speed));
            fadeTransition2.setToValue(1);
            fadeTransition2.play();
        }

        File folder = centralController.getStructure().getSettings().getTray();

        List<TrayItem> list = new ArrayList<>(trayController.getTrayItems());
        list.sort(Comparator.comparingLong(TrayItem::getCreationTime));
        Collections.reverse(list);

        for (TrayItem item : list) {
            TrayItemController controller = new TrayItemController(item, this, folder);
            Platform.runLater(() -> activeList.getItems().add(controller));
        }
    }

    public void setTrayController(TrayController trayController) {
        this.trayController = trayController;
    }

    /**
     * Works in two passes. If the panel is visible, it fades out and shrinks, and the finish
     * handler calls this method again. That second call sees opacity 0, fills the panel via
     * displayItem and fades it in, so the contents only change while hidden. A shown save box is
     * removed and the tray box added first.
     */
    public void animatedSwitch(TrayItem trayItem) {
        if (box_Holder.getChildren().contains(box_Save))
            box_Holder.getChildren().clear();

        if (!box_Holder.getChildren().contains(box_Tray))
            box_Holder.getChildren().add(box_Tray);

        if (scrollPane.getOpacity() == 0) {
            displayItem(trayItem);

            FadeTransition fadeTransition = new FadeTransition();
            fadeTransition.setNode(scrollPane);
            fadeTransition.setDuration(new Duration(speed));
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);
            fadeTransition.play();

            ScaleTransition scaleTransition = new ScaleTransition();
            scaleTransition.setNode(scrollPane);
            scaleTransition.setDuration(new Duration(speed));
            scaleTransition.setToX(1);
            scaleTransition.setToY(1);

            // Grows from 0.98 to full size while fading in from 0.
            scaleTransition.setFromX(scale);
            scaleTransition.setFromY(scale);
            scaleTransition.play();
        } else {
            FadeTransition fadeTransition = new FadeTransition();
            fadeTransition.setNode(scrollPane);
            fadeTransition.setDuration(new Duration(speed));
            fadeTransition.setToValue(0);

            // Runs once the fade-out reaches opacity 0, so the second call takes the
            // fill-and-fade-in branch.
            fadeTransition.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    animatedSwitch(trayItem);
                }
            });

            fadeTransition.play();

            ScaleTransition scaleTransition = new ScaleTransition();
            scaleTransition.setNode(scrollPane);
            scaleTransition.setDuration(new Duration(speed));
            scaleTransition.setToX(scale);
            scaleTransition.setToY(scale);
            scaleTransition.play();
        }

        // Row marks change at once, before any animation finishes; only the row built from this
        // exact object, by reference, is marked.
        for (TrayItemController item : activeList.getItems()) {
            item.setSelected((trayItem == item.getTrayItem()));
        }
    }

    /**
     * Same two-pass fade as the TrayItem version, but it swaps in the save box and marks rows by
     * their save item.
     */
    public void animatedSwitch(SaveItem saveItem) {

        if (box_Holder.getChildren().contains(box_Tray))
            box_Holder.getChildren().clear();

        if (!box_Holder.getChildren().contains(box_Save))
            box_Holder.getChildren().add(box_Save);

        if (scrollPane.getOpacity() == 0) {
            displayItem(saveItem);

            FadeTransition fadeTransition = new FadeTransition();
            fadeTransition.setNode(scrollPane);
            fadeTransition.setDuration(new Duration(speed));
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);
            fadeTransition.play();

            ScaleTransition scaleTransition = new ScaleTransition();
            scaleTransition.setNode(scrollPane);
            scaleTransition.setDuration(new Duration(speed));
            scaleTransition.setToX(1);
            scaleTransition.setToY(1);

            scaleTransition.setFromX(scale);
            scaleTransition.setFromY(scale);
            scaleTransition.play();
        } else {
            FadeTransition fadeTransition = new FadeTransition();
            fadeTransition.setNode(scrollPane);
            fadeTransition.setDuration(new Duration(speed));
            fadeTransition.setToValue(0);

            fadeTransition.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    animatedSwitch(saveItem);
                }
            });

            fadeTransition.play();

            ScaleTransition scaleTransition = new ScaleTransition();
            scaleTransition.setNode(scrollPane);
            scaleTransition.setDuration(new Duration(speed));
            scaleTransition.setToX(scale);
            scaleTransition.setToY(scale);
            scaleTransition.play();
        }

        for (TrayItemController item : activeList.getItems()) {
            item.setSelected((saveItem == item.getSaveItem()));
        }
    }

    /**
     * Clears the selection, makes this the current item, then fills labels, file names, image
     * gallery and pack list before starting the CC scan thread.
     */
    private void displayItem(TrayItem trayItem) {

        selectionController.clearSelected();
        currentItem_Tray = trayItem;

        l_Name.setText(trayItem.getFamilyName());
        l_Creator.setText(trayItem.getCreatorName());
        // The count is the number of SGI files of the item.
        l_NumberOfSims.setText("" + trayItem.getSGI_Files().size());
        // The extra 2 are the tray item file and household file listed below, so 1 HHI and 3 SGI
        // files show "(6)".
        l_FileCount.setText("(" + (trayItem.getHHI_Files().size() + trayItem.getSGI_Files().size() + 2) + ")");

        // Day, month and four-digit year separated by dots, in the default time zone from
        // Calendar.getInstance.
        String dateFormat = "dd.MM.yyyy";
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(trayItem.getCreationTime());
        String formatedDate = formatter.format(calendar.getTime());
        calendar.setTimeInMillis(trayItem.getModifiedTime());
        String formatedDate1 = formatter.format(calendar.getTime());
        l_Created.setText(formatedDate);
        l_Modified.setText(formatedDate1);

        // Labels follow this order: tray item file, household file, then HHI and SGI files.
        List<File> fileList = new ArrayList<>();
        fileList.add(trayItem.getTrayItem_File());
        fileList.add(trayItem.getHouseHold_File());
        fileList.addAll(trayItem.getHHI_Files());
        fileList.addAll(trayItem.getSGI_Files());

        fileHolder.getChildren().clear();

        for (File item : fileList) {
            String name = item.getName();

            Label label = new Label();
            label.setText(name);
            label.setStyle("-fx-font-size:14;");
            label.getStyleClass().add("greyText");

            fileHolder.getChildren().add(label);
        }

        // The gallery restarts at the first image for every shown item.
        images.clear();
        imagePos = 0;

        String n = trayItem.getTrayItem_File().getName().replace(".trayitem", "");

        // The household image name is derived from the id part after "!0x" in the tray item file name
        if (n.contains("!")) {
            // Keeps characters 2 to 7 of the text after "!0x", so a name ending in "!0x12345678ab"
            // gives "[HHI]345678.png"; the image is added only if that file exists.
            n = n.split("!0x")[1];
            n = "[HHI]" + n.substring(2, 8) + ".png";
            File file = new File(imageFolder.getAbsolutePath() + File.separator + n);
            if (file.exists())
                images.add(file);
        }

        // Each SGI file maps to "[SGI]" plus its name with ".sgi" changed to ".png", e.g. "a.sgi"
        // to "[SGI]a.png"; files not found are skipped.
        for (File item : trayItem.getSGI_Files()) {
            String name = item.getName().replace(".sgi", ".png");
            File file = new File(imageFolder.getAbsolutePath() + File.separator + "[SGI]" + name);
            if (file.exists()) {
                images.add(file);
            }
        }

        btLeft.setDisable(images.size() == 0);
        btRight.setDisable(images.size() == 0);

        // With no images the position reads "-/-" and the previous item's picture is removed.
        if (images.size() == 0) {
            l_ImagePos.setText("-/-");
            image.setImage(null);
        } else {
            updateImage();
        }

        packHolder.getItems().clear();

        // A fresh pack list named after the family; the scan thread adds found packages to it.
        packViewController = new PackViewController(centralController, trayItem.getFamilyName(), packHolder);

        packHolder.getItems().add(packViewController);

        // Stops the scan of the previously shown item before starting one for this item.
        if (ccChecker != null && ccChecker.isAlive())
            ccChecker.interrupt();

        // The scan reads the whole household file, so it runs off the FX thread.
        ccChecker = new Thread(new Runnable() {
            @Override
            public void run() {
                checkForCC(trayItem);
            }
        });
        ccChecker.start();
    }

    /**
     * The save version of displayItem: labels, file names, preview image and pack list, then a
     * scan of the matching binary file if one exists.
     */
    private void displayItem(SaveItem saveItem) {
        selectionController.clearSelected();
        currentItem_Save = saveItem;

        String nameSave = saveItem.getName();
        l_Name_Save.setText(nameSave);
        // The 1 is the main save file, so 2 versions show "3" and "(3)".
        l_NumberOfSaves.setText("" + (1 + saveItem.getVersions().size()));
        l_FileCount_Save.setText("(" + (1 + saveItem.getVersions().size()) + ")");

        String dateFormat = "dd.MM.yyyy";
        DateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(saveItem.getCreationTime());
        String formatedDate = formatter.format(calendar.getTime());
        l_Created_Save.setText(formatedDate);

        List<File> fileList = new ArrayList<>();
        fileList.add(saveItem.getSaveFile());
        fileList.addAll(saveItem.getVersions());

        fileHolder_Save.getChildren().clear();

        for (File item : fileList) {
            String name = item.getName();

            Label label = new Label();
            label.setText(name);
            label.setStyle("-fx-font-size:14;");
            label.getStyleClass().add("greyText");

            fileHolder_Save.getChildren().add(label);
        }

        images.clear();
        imagePos = 0;
        // The preview is named after the save file with ".png" appended.
        File file = new File(imageFolder.getAbsolutePath() + File.separator + saveItem.getSaveFile().getName() + ".png");
        if (file.exists())
            image_Save.setImage(new Image(file.toURI().toString()));

        packHolder.getItems().clear();

        packViewController = new PackViewController(centralController, nameSave, packHolder);
        packHolder.getItems().add(packViewController);


        // The scan file sits in the "binary" subfolder as "[0x06]" plus the save file name plus
        // ".binary"; a checker is only started when it exists.
        File dFile = new File(imageFolder.getAbsolutePath() + File.separator + "binary" + File.separator + "[0x06]" + saveItem.getSaveFile().getName() + ".binary");

        if (dFile.exists()) {
            if (ccChecker != null && ccChecker.isAlive())
                ccChecker.interrupt();
            ccChecker = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkForCC(dFile, saveItem);
                }
            });
            ccChecker.start();
        }
    }


    /**
     * updateImage wraps the position, so stepping past the last image returns to the first.
     */
    @FXML
    void rightAction() {
        imagePos++;
        updateImage();
    }

    /**
     * Stepping below the first image wraps to the last one in updateImage.
     */
    @FXML
    void leftAction() {
        imagePos--;
        updateImage();
    }

    /**
     * These toolbar handlers forward to SelectionController, which acts on whatever it has
     * selected.
     */
    @FXML
    void btDeleteAction(ActionEvent event) {
        selectionController.openDelete();
    }

    @FXML
    void btSwapAction(ActionEvent event) {
        selectionController.openSwap();
    }

    @FXML
    void btClear(ActionEvent event) {
        selectionController.clearSelected();
    }

    /**
     * true loads the selected packages, false in btUnload unloads them.
     */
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


    /**
     * Wraps imagePos at both ends: with 3 images, 3 becomes 0 and -1 becomes 2, and the label then
     * reads e.g. "1/3".
     */
    private void updateImage() {

        if (imagePos >= images.size())
            imagePos = 0;

        if (imagePos < 0)
            imagePos = images.size() - 1;

        // With an empty list the wrap leaves 0 or -1, both out of range, so nothing is shown.
        if (imagePos >= 0 && imagePos < images.size()) {
            File imageFile = images.get(imagePos);
            image.setImage(new Image(imageFile.toURI().toString()));
            l_ImagePos.setText(imagePos + 1 + "/" + images.size());
        }
    }

    /**
     * Returns at once until loading has stored trayController. It hex-encodes every byte of the
     * household file and posts a package for each CC map key whose TrayUtils.revert form occurs in
     * that text; any exception is printed and ends the scan.
     */
    private void checkForCC(TrayItem trayItem) {

        if (trayController == null) {
            return;
        }

        Map<String, model.Package> map = trayController.getCcCASPMap();

        try {
            byte[] fileContent = Files.readAllBytes(trayItem.getHouseHold_File().toPath());

            StringBuilder stringBuilder = new StringBuilder();

            // Each byte becomes two hex digits, e.g. 0x0A gives "0a", so the text is twice the
            // file length.
            for (int i = 0; i < fileContent.length; i++) {
                String b = Hex.encodeHexString(new byte[]{fileContent[i]});
                stringBuilder.append(b);
            }

            String complete = stringBuilder.toString().toLowerCase(Locale.ROOT);

            for (String item : map.keySet()) {
                if (complete.contains(TrayUtils.revert(item))) {
                    if (packViewController != null)
                        Platform.runLater(() -> {

                            if (trayItem == currentItem_Tray)
                                packViewController.addPackage(map.get(item));
                        });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scan over a save's binary file; it still needs trayController because the CC map lives
     * there.
     */
    private void checkForCC(File binaryFile, SaveItem saveItem) {

        if (trayController == null) {
            return;
        }

        Map<String, model.Package> map = trayController.getCcCASPMap();

        try {
            byte[] fileContent = Files.readAllBytes(binaryFile.toPath());

            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < fileContent.length; i++) {
                String b = Hex.encodeHexString(new byte[]{fileContent[i]});
                stringBuilder.append(b);
            }

            String complete = stringBuilder.toString().toLowerCase(Locale.ROOT);

            for (String item : map.keySet()) {
                if (complete.contains(TrayUtils.revert(item))) {
                    if (packViewController != null)
                        Platform.runLater(() -> {

                            // Drops matches if another save was shown before this callback ran.
                            if (saveItem == currentItem_Save)
                                packViewController.addPackage(map.get(item));
                        });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redisplays the current tray item through the full fade, which rebuilds its pack list and
     * reruns its scan; does nothing for saves or after clear.
     */
    public void reload() {

        if (currentItem_Tray != null)
            animatedSwitch(currentItem_Tray);
    }

    /**
     * Shows the count with the bundle's label when anything is selected, otherwise hides the
     * toolbar.
     */
    public void updateSelectedPanel(Set<model.Package> selected) {

        if (selected.size() > 0) {
            itemCount.setText(selected.size() + " " + GlobalValues.bundle.getString("selection_count"));
            selectedTools.setVisible(true);
        } else
            selectedTools.setVisible(false);
    }

    /**
     * Resets the current tray item so pending scan callbacks drop their results and reload does
     * nothing. It then fades the panel and list to 0 together. Only the panel fade's finish
     * handler runs the callback, leaving the panel at opacity 0 so the next animatedSwitch fades
     * straight in.
     */
    private void clear(Runnable runnable) {

        currentItem_Tray = null;

        FadeTransition fadeTransition = new FadeTransition();
        FadeTransition fadeTransition2 = new FadeTransition();

        fadeTransition.setNode(scrollPane);
        fadeTransition2.setNode(activeList);

        fadeTransition.setDuration(new Duration(speed));
        fadeTransition2.setDuration(new Duration(speed));
        fadeTransition.setToValue(0);
        fadeTransition2.setToValue(0);

        fadeTransition.setOnFinished(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Empties the list again right before the refill callback runs.
                activeList.getItems().clear();
                runnable.run();
            }
        });

        fadeTransition.play();
        fadeTransition2.play();
    }

    public void setSavesController(SavesController savesController) {
        this.savesController = savesController;
    }

    /**
     * Matches the exact class and defers each widthChanged call to the FX thread.
     */
    public void updateWidth() {

        for (Node item : packHolder.getItems()) {
            if (item.getClass() == PackViewController.class) {
                PackViewController p = (PackViewController) item;
                Platform.runLater(p::widthChanged);
            }
        }
    }
}
