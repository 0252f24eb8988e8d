/*
 * Root window content of the application: it loads its own FXML layout, creates the
 * CentralController, and works as the hub that swaps pages into insertPane and shows modal popups
 * in overlay. Pages are built lazily, cached in fields and reused, and refreshLanguage drops that
 * cache so pages are rebuilt with new strings. Most popups follow one pattern: openPopUpStuff dims
 * and blurs the background, overlay gets the popup, popupIsCloseable decides whether a click on
 * blackOut closes it, and moveToZero animates it in, while closePopup undoes this. The constructor
 * runs first, then setStage installs the width listener, and startActions must follow because its
 * height listener reads the stage.
 */
package view.MainView;

import controller.CentralController;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import model.Category;
import model.Enums.LoadingType;
import model.Filter;

import org.json.JSONObject;

import utils.AnimationValues;
import utils.Basics;
import utils.CSSEditor;
import utils.GlobalValues;
import utils.ThemeHelper;
import utils.TrayUtils;

import view.AboutView.AboutViewController;
import view.CategoriesView.CategoriesViewController;
import view.CategoriesView.Popup.CategoriesPopupController;
import view.FolderView.FolderViewController;
import view.HomeView.FilterView.FilterViewController;
import view.HomeView.HomeViewController;
import view.ImportView.ImportImprovedController;
import view.ItemViews.PackageItemViewController;
import view.MSGView.DeleteView.DeleteFolderViewController;
import view.MSGView.DeleteView.YesNoController;
import view.MSGView.EditView.EditViewImprovedController;
import view.MSGView.FaildStart.FaildStartViewController;
import view.MSGView.LanguagePopup.LanguagePopupController;
import view.MSGView.Loading.LoadingViewController;
import view.MSGView.MSGView.MSGViewController;
import view.MSGView.MessageView.MessageViewController;
import view.MSGView.ModList.ModListController;
import view.MSGView.ModsNotEnabled.ModsNotEnabledController;
import view.MSGView.Move.MsgMoveViewController;
import view.MSGView.Reload.ReloadViewController;
import view.MSGView.Rename.RenameViewController;
import view.MSGView.SwipeServer.SwipeServerViewController;
import view.MSGView.VersionView.VersionViewController;
import view.MainView.Tools.StartGameController;
import view.ModIndex.NewModIndexController;
import view.PackView.PackViewController;
import view.PacksView.FolderItemController;
import view.ProblemView.BrokenMods.Popup.BMPopupController;
import view.ProblemView.ProblemViewController;
import view.SettingsView.SettingsViewController;
import view.SupportMeView.SupportMeController;
import view.SupportMeView.SupporterController;
import view.SupportMeView.ThemeEditor.ThemeEditorController;
import view.TrayView.TrayViewController;

public class MainViewController extends AnchorPane {

    @FXML
    private BorderPane emptyPane;
    /**
     * Hosts the current page; the is*Active checks compare its center by identity with the cached
     * page controllers.
     */
    @FXML
    private BorderPane insertPane;
    /**
     * Holds a page-specific filter panel; every page opener clears it, and setMainBlur blurs it
     * together with holder.
     */
    @FXML
    private BorderPane filterHolder;
    @FXML
    private BorderPane bpMax;
    @FXML
    private Pane blackPanel;
    @FXML
    private Pane l1;
    @FXML
    private Pane l2;
    @FXML
    private BorderPane loadingPanel;
    /**
     * Hosts the popup that is currently open; each opener replaces its center, so only one popup
     * shows at a time.
     */
    @FXML
    private BorderPane overlay;
    /**
     * Banner for a clipboard import, shown and hidden by fading its opacity and toggling mouse
     * transparency.
     */
    @FXML
    private BorderPane clipboardImports;
    /**
     * Dimming layer behind popups; its opacity and mouse transparency are set by openPopUpStuff,
     * openMovePopUp, closePopup and closeImport, and its clicks go to blackOutAction.
     */
    @FXML
    private Pane blackOut;
    @FXML
    private AnchorPane holder;
    @FXML
    private VBox vbMin;
    @FXML
    private VBox vbMax;
    /**
     * dragBox is kept in this holder only while the stage is taller than the limit in
     * setUpHeightListener.
     */
    @FXML
    private VBox dragBoxHolder;
    @FXML
    private VBox box1;
    @FXML
    private VBox box2;
    @FXML
    private HBox contentHolder;
    @FXML
    private HBox hB_U1;
    @FXML
    private HBox hB_U2;
    @FXML
    private Label l_version_small;
    @FXML
    private Label l_version;
    @FXML
    private Label infoMSG;
    @FXML
    private StackPane dragBox;
    /**
     * Receives the start-game control built by displayStartGameButton.
     */
    @FXML
    private StackPane sp_play_holder;
    @FXML
    private Button bt_c2;
    @FXML
    private Button bt_c1;
    @FXML
    private Button bt_Tray_Big;
    @FXML
    private Button bt_Tray_Small;
    @FXML
    private Label l_general_by_Author;
    @FXML
    private Label l_main_home;
    @FXML
    private Label l_main_folders;
    @FXML
    private Label l_main_categories;
    @FXML
    private Label l_main_tray;
    @FXML
    private Label l_main_prob;
    @FXML
    private Label l_main_support;
    @FXML
    private Label l_main_settings;
    @FXML
    private Label l_main_help;
    @FXML
    private Label l_main_drag_files;
    @FXML
    private Label l_main_add_cc;

    /**
     * JSON read from the system clipboard by openClipboardImport; closeClipboardImport resets it
     * to null.
     */
    private JSONObject clipboardList;
    /**
     * One blur instance is shared by holder and filterHolder; startActions sets its radius to 20.
     */
    private GaussianBlur gaussianBlur = new GaussianBlur();
    private CentralController centralController;
    private SettingsViewController settingsViewController;
    private HomeViewController homeViewController;
    private FolderViewController folderViewController;
    private AboutViewController aboutViewController;
    /**
     * Replaced with a fresh instance by resetFilterView on every openHome and openFolderView, and
     * nulled by refreshLanguage.
     */
    public FilterViewController filterViewController;
    private ProblemViewController problemViewController;
    private CategoriesViewController categoriesView;
    private SupportMeController supportMeController;
    private SupporterController supporterController;
    private TrayViewController trayViewController;
    private ImportImprovedController importViewController;
    private Stage stage;
    private boolean failedStart = false;
    /**
     * Read by blackOutAction; each popup opener sets it, so it always describes the popup opened
     * last.
     */
    private boolean popupIsCloseable = true;

    /**
     * Also installs the width listener, so each call adds one more listener to the given stage;
     * call it before startActions.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        widthUpdater();
    }

    public Stage getStage() {
        return stage;
    }

    public MainViewController() {
        System.out.println("[STARTUP] Start MainViewController");
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MainView/MainView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        // The CentralController receives this view both through its constructor and through the
        // setter.
        centralController = new CentralController(this);
        centralController.setMainViewController(this);
        infoMSG.setVisible(false);
        updateTheme();
        // The start-game button and the removal of the tray buttons are queued on the FX thread,
        // so they run after the constructor returns.
        Platform.runLater(this::displayStartGameButton);
        Platform.runLater(() -> {
            if (!GlobalValues.developerMode) {
                box1.getChildren().remove(bt_Tray_Big);
                box2.getChildren().remove(bt_Tray_Small);
            }
        });
    }

    /**
     * Applies the default theme unless a custom theme is enabled and its folder holds files ending
     * in basic.css, items.css, list.css and mainView.css. The custom path also greys the logo;
     * every fallback path ungreys it. All work runs later on the FX thread.
     */
    public void updateTheme() {
        Platform.runLater(() -> {
            if (!GlobalValues.useCustomTheme) {
                ThemeHelper.changeTheme(this);
                greyLogo(false);
            } else {
                File folder = centralController.getStructure().getSettings().getCSSSavedFolder();
                if (folder == null || !folder.exists()) {
                    ThemeHelper.changeTheme(this);
                    greyLogo(false);
                    return;
                }
                File[] files = folder.listFiles();
                if (files == null || files.length == 0) {
                    ThemeHelper.changeTheme(this);
                    greyLogo(false);
                    return;
                }
                boolean f1 = false, f2 = false, f3 = false, f4 = false;
                // Matching is by name suffix, so one file can satisfy a flag only if its name ends
                // with that exact text; subfolders are ignored.
                for (File item : files) {
                    if (item.isFile()) {
                        if (item.getName().endsWith("basic.css")) {
                            f1 = true;
                        }
                        if (item.getName().endsWith("items.css")) {
                            f2 = true;
                        }
                        if (item.getName().endsWith("list.css")) {
                            f3 = true;
                        }
                        if (item.getName().endsWith("mainView.css")) {
                            f4 = true;
                        }
                    }
                }
                if (!f1 || !f2 || !f3 || !f4) {
                    ThemeHelper.changeTheme(this);
                    greyLogo(false);
                    return;
                }
                // no error until here
                greyLogo(true);
                // Both flags default to true and keep that value if themeColors is missing or too
                // short, since any exception is ignored.
                boolean rounded = true;
                boolean dark = true;
                try {
                    // After lower-casing, only the exact text "true" matches; for example "TRUE"
                    // gives true and "yes" gives false.
                    rounded = GlobalValues.themeColors[9].toLowerCase(Locale.ROOT).matches("true");
                    dark = GlobalValues.themeColors[8].toLowerCase(Locale.ROOT).matches("true");
                } catch (Exception ignore) {
                }
                ThemeHelper.changeTheme(this, folder, rounded, dark);
            }
        });
    }

    /**
     * Second phase of startup: builds the settings and home pages, applies the saved nav-bar size
     * and the height listener, and queues the home page. The stage must already be set, because
     * setUpHeightListener reads it.
     */
    public void startActions() {
        settingsViewController = new SettingsViewController(this);
        homeViewController = new HomeViewController(this);
        gaussianBlur.setRadius(20);
        setVersion();
        smallNavBar(centralController.getStructure().getSettings().isSmallNavBar());
        setUpHeightListener();
        Platform.runLater(this::openHome);
        // The mods-enabled check runs on its own thread, so the FX thread is not held up while it
        // works.
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                centralController.getGameInfoController().checkIfModsEnabled();
            }
        });
        t1.start();
        // In developer mode, inverted CSS is exported when the local folder exists, and a banner
        // is queued on the FX thread.
        if (GlobalValues.developerMode) {
            File folder = new File("C:\\Users\\developer\\Documents\\Sims 4 Manager Assests\\CSS");
            if (folder.exists()) {
                CSSEditor.exportInverted(folder, centralController.resourceController);
            }
            Platform.runLater(() -> displayMessage("APPLICATION IN DEVELOPER MODE", 2000, 100));
        }
    }

    /**
     * Exactly one pair is visible: the update boxes when GlobalValues.updateAvailable is set,
     * otherwise the two version labels.
     */
    private void setVersion() {
        l_version_small.setText(Basics.getVersionString());
        l_version.setText(GlobalValues.bundle.getString("general_version") + " " + Basics.getVersionString());
        boolean up = GlobalValues.updateAvailable;
        hB_U1.setVisible(up);
        hB_U2.setVisible(up);
        l_version_small.setVisible(!up);
        l_version.setVisible(!up);
    }

    /**
     * Swaps the navigation column in contentHolder between vbMin and bpMax while keeping the page
     * content second. For example, [bpMax, content] with isSmall true becomes [content] after the
     * removal, then [vbMin, content]. When the wanted column is already present, or more than one
     * child remains, the list is left as it is.
     */
    public void smallNavBar(boolean isSmall) {
        if (isSmall) {
            contentHolder.getChildren().remove(bpMax);
            if (!contentHolder.getChildren().contains(vbMin) && contentHolder.getChildren().size() == 1) {
                Node holder = contentHolder.getChildren().get(0);
                contentHolder.getChildren().clear();
                contentHolder.getChildren().add(vbMin);
                contentHolder.getChildren().add(holder);
            }
        } else {
            contentHolder.getChildren().remove(vbMin);
            if (!contentHolder.getChildren().contains(bpMax) && contentHolder.getChildren().size() == 1) {
                Node holder = contentHolder.getChildren().get(0);
                contentHolder.getChildren().clear();
                contentHolder.getChildren().add(bpMax);
                contentHolder.getChildren().add(holder);
            }
        }
    }

    /**
     * The failure view is shown without the scale-in animation and cannot be closed by clicking
     * the backdrop.
     */
    public void handleFailStart() {
        System.out.println("Failed start");
        openPopUpStuff();
        FaildStartViewController failed = new FaildStartViewController(this);
        popupIsCloseable = false;
        overlay.setCenter(failed);
    }

    /**
     * openAbout shows whatever aboutViewController holds, so the controller is created here first.
     */
    @FXML
    void btHelp(ActionEvent event) {
        if (aboutViewController == null) {
            aboutViewController = new AboutViewController(this);
        }
        openAbout();
    }

    @FXML
    void btHome(ActionEvent event) {
        openHome();
    }

    /**
     * openCategoriesView uses the cached field as it is, so the view is built here before it
     * opens.
     */
    @FXML
    void btCategories(ActionEvent event) {
        if (categoriesView == null) {
            categoriesView = new CategoriesViewController(this);
        }
        openCategoriesView();
    }

    /**
     * openFolderView calls cleanStart on the cached controller, so it has to exist before that
     * call.
     */
    @FXML
    void btFolderView(ActionEvent event) {
        if (folderViewController == null) {
            folderViewController = new FolderViewController(this);
        }
        openFolderView();
    }

    @FXML
    void btProblems(ActionEvent event) {
        if (problemViewController == null) {
            problemViewController = new ProblemViewController(this);
        }
        openProblems();
    }

    @FXML
    void btSettings(ActionEvent event) {
        openSettings();
    }

    @FXML
    void btSupport(ActionEvent event) {
        openSupportMe();
    }

    /**
     * Outside developer mode the tray page is blocked and only a two-second banner appears.
     */
    @FXML
    void btTray(ActionEvent event) {
        if (!GlobalValues.developerMode) {
            displayMessage("Tray Mode is not ready yet... Please wait for update!", 2000, 200);
            return;
        }
        openTray();
    }

    /**
     * The dialog offers only .package and .ts4script files; it returns null on cancel, and in that
     * case, or with no files chosen, no import opens.
     */
    @FXML
    void btAddCC(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Multiple Files");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
                "Sims 4 Stuff", "*.package", "*.ts4script"));
        List<File> files = fileChooser.showOpenMultipleDialog(this.getScene().getWindow());
        if (files != null && files.size() > 0) {
            openImport(files);
        }
    }

    /**
     * Accepting a transfer mode only when the dragboard carries files means a drop event reaches
     * handelDrop only for file drags.
     */
    @FXML
    void handelDragOver(DragEvent event) {
        if (event.getDragboard().hasFiles()) {
            event.acceptTransferModes(TransferMode.ANY);
        }
    }

    @FXML
    void handelDrop(DragEvent event) {
        List<File> files = event.getDragboard().getFiles();
        System.out.println("Files:");
        if (files != null && files.size() > 0) {
            openImport(files);
        }
    }

    /**
     * Hides the banner and overwrites the system clipboard, so a later openClipboardImport no
     * longer reads the earlier JSON.
     */
    @FXML
    void btCClear(ActionEvent event) {
        closeClipboardImport();
        StringSelection stringSelection = new StringSelection("");
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
    }

    @FXML
    void btCImport(ActionEvent event) {

    }

    /*
     * getters/setters
     *
     */
    public BorderPane getFilterHolder() {
        return filterHolder;
    }

    public void setFilterHolder(Node node) {
        filterHolder.setCenter(node);
    }

    public CentralController getCentralController() {
        return centralController;
    }

    public void setCentralController(CentralController centralController) {
        this.centralController = centralController;
    }

    /**
     * Clears the filter panel and shows the problems page, creating it on first use.
     */
    public void openProblems() {
        if (problemViewController == null) {
            problemViewController = new ProblemViewController(this);
        }
        filterHolder.setCenter(null);
        insertPane.setCenter(problemViewController);
    }

    /**
     * The tray page needs a tray folder in the settings; without one only an info popup appears.
     * On the first call the page is built and an info popup opens whose button runs openTray
     * again; that second call finds the controller and shows the page.
     */
    public void openTray() {
        if (!TrayUtils.hasTrayFolder(centralController.getStructure().getSettings())) {
            openMessagePopUp(GlobalValues.bundle.getString("import_infos"),
                    GlobalValues.bundle.getString("tray_NoFolder"),
                    GlobalValues.bundle.getString("general_okay"));
            return;
        }
        filterHolder.setCenter(null);
        // Selection is cleared before the tray page appears, so items selected on other pages do
        // not carry over.
        centralController.selectionController.clearSelected();
        boolean trayIsNull = trayViewController == null;
        if (trayIsNull) {
            trayViewController = new TrayViewController(this);
        }
        if (trayIsNull) {
            MainViewController ms = this;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ms.openTray();
                }
            };
            MessageViewController msg = new MessageViewController(this,
                    GlobalValues.bundle.getString("import_infos"),
                    GlobalValues.bundle.getString("tray_fm_text"),
                    GlobalValues.bundle.getString("tray_fm_button"),
                    runnable);
            openMessagePopUp(msg);
        } else {
            insertPane.setCenter(trayViewController);
            // startUp and reload are queued in this order, so reload runs after startUp on the FX
            // thread.
            Platform.runLater(trayViewController::startUp);
            Platform.runLater(trayViewController::reload);
        }
    }

    /**
     * GlobalValues.isSupporter picks which of the two pages to show; each page is cached in its
     * own field.
     */
    public void openSupportMe() {
        filterHolder.setCenter(null);
        if (GlobalValues.isSupporter) {
            if (supporterController == null) {
                supporterController = new SupporterController(this);
            }
            insertPane.setCenter(supporterController);
        } else {
            if (supportMeController == null) {
                supportMeController = new SupportMeController(this);
            }
            insertPane.setCenter(supportMeController);
        }
    }

    /**
     * Builds a new theme editor on every call; the cached pages are not involved.
     */
    public void openThemeEditor() {
        openPopUpStuff();
        ThemeEditorController themeEditorController = new ThemeEditorController(this);
        popupIsCloseable = true;
        overlay.setCenter(themeEditorController);
        moveToZero(overlay.getCenter());
    }

    //page opener
    public void openHome() {
        if (homeViewController == null) {
            homeViewController = new HomeViewController(this);
        }
        centralController.setActiveFilter(null);
        resetFilterView();
        filterHolder.setCenter(null);
        insertPane.setCenter(homeViewController);
        homeViewController.setFilter(null);
    }

    public void openSettings() {
        if (settingsViewController == null) {
            settingsViewController = new SettingsViewController(this);
        }
        filterHolder.setCenter(null);
        insertPane.setCenter(settingsViewController);
    }

    /**
     * Same filter reset as openHome, then cleanStart resets the folder page; folderViewController
     * must already be set.
     */
    public void openFolderView() {
        centralController.setActiveFilter(null);
        resetFilterView();
        filterHolder.setCenter(null);
        insertPane.setCenter(folderViewController);
        folderViewController.cleanStart();
    }

    public void openAbout() {
        filterHolder.setCenter(null);
        insertPane.setCenter(aboutViewController);
    }

    public void openCategoriesView() {
        filterHolder.setCenter(null);
        insertPane.setCenter(categoriesView);
    }

    //popup stuff
    public void openSwipe() {
        openPopUpStuff();
        SwipeServerViewController controller = new SwipeServerViewController(this);
        popupIsCloseable = false;
        overlay.setCenter(controller);
        moveToZero(overlay.getCenter());
    }

    //delete
    public void openDeletePopUp(model.Package item) {
        openPopUpStuff();
        YesNoController yesNoController = new YesNoController(this, "delete");
        List<model.Package> l = new ArrayList<>();
        l.add(item);
        yesNoController.setToDelete(l);
        popupIsCloseable = true;
        overlay.setCenter(yesNoController);
        moveToZero(overlay.getCenter());
    }

    /**
     * The confirmation runs the caller's okAction instead of deleting a list of packages.
     */
    public void openDeletePopUp(Runnable okAction) {
        openPopUpStuff();
        YesNoController yesNoController = new YesNoController(this, okAction, "delete");
        popupIsCloseable = true;
        overlay.setCenter(yesNoController);
        moveToZero(overlay.getCenter());
    }

    /**
     * Same as the Runnable overload, but the caller picks the type string passed to
     * YesNoController.
     */
    public void openDeletePopUp(Runnable okAction, String type) {
        openPopUpStuff();
        YesNoController yesNoController = new YesNoController(this, okAction, type);
        popupIsCloseable = true;
        overlay.setCenter(yesNoController);
        moveToZero(overlay.getCenter());
    }

    //version
    public void openVersionPopUp() {
        openPopUpStuff();
        VersionViewController controller = new VersionViewController(this);
        popupIsCloseable = true;
        overlay.setCenter(controller);
        moveToZero(overlay.getCenter());
    }

    /**
     * The caller builds the controller; the popup cannot be closed with a backdrop click.
     */
    public void openTestingAssistant(BMPopupController controller) {
        openPopUpStuff();
        popupIsCloseable = false;
        overlay.setCenter(controller);
        moveToZero(overlay.getCenter());
    }

    public void openModListPopup(ModListController controller) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(controller);
        moveToZero(overlay.getCenter());
    }

    public void openModsEnabledPopup(boolean mods, boolean scripts) {
        openPopUpStuff();
        ModsNotEnabledController controller = new ModsNotEnabledController(this, mods, scripts);
        popupIsCloseable = true;
        overlay.setCenter(controller);
        moveToZero(overlay.getCenter());
    }

    /**
     * Loading popups cannot be closed by the user; the code that started the work has to call
     * closePopup.
     */
    public void openLoadingPopUp(LoadingType type) {
        openPopUpStuff();
        LoadingViewController controller = new LoadingViewController(this, type);
        popupIsCloseable = false;
        overlay.setCenter(controller);
        moveToZero(overlay.getCenter());
    }

    /**
     * Like openLoadingPopUp, but with a loading view the caller has already configured.
     */
    public void openCustomLoadingPopUp(LoadingViewController controller) {
        openPopUpStuff();
        popupIsCloseable = false;
        overlay.setCenter(controller);
        moveToZero(overlay.getCenter());
    }

    public void openDeletePopUp(List<model.Package> item) {
        openPopUpStuff();
        YesNoController yesNoController = new YesNoController(this, "deleteMulti");
        yesNoController.setToDelete(item);
        popupIsCloseable = true;
        overlay.setCenter(yesNoController);
        moveToZero(overlay.getCenter());
    }

    public void openCategoriesPopUp(List<model.Package> item) {
        openPopUpStuff();
        CategoriesPopupController controller = new CategoriesPopupController(this, item);
        popupIsCloseable = true;
        overlay.setCenter(controller);
        moveToZero(overlay.getCenter());
    }

    /**
     * Opens the link through Basics.openLink; no popup is shown.
     */
    public void openWebHelpPopUp(String url) {
        Basics.openLink(url);
    }

    /**
     * Sets up the backdrop inline instead of calling openPopUpStuff: blackOut goes straight to 0.4
     * opacity with no fade.
     */
    public void openMovePopUp(List<model.Package> item) {
        blackOut.setVisible(true);
        blackOut.setOpacity(0.4);
        blackOut.setMouseTransparent(false);
        overlay.setVisible(true);
        overlay.setMouseTransparent(false);
        MsgMoveViewController msgMoveViewController = new MsgMoveViewController(this, item);
        popupIsCloseable = true;
        overlay.setCenter(msgMoveViewController);
        setMainBlur(true);
        moveToZero(overlay.getCenter());
    }

    public void openEditPopUp(PackageItemViewController item) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(new EditViewImprovedController(this, item));
        moveToZero(overlay.getCenter());
    }

    public void openRenamePopUp(PackViewController packViewController) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(new RenameViewController(this, packViewController));
        moveToZero(overlay.getCenter());
    }

    /**
     * Picks the RenameViewController constructor by whether a category is passed.
     */
    public void openRenamePopUp(CategoriesViewController categoriesViewController, Category categorie) {
        openPopUpStuff();
        popupIsCloseable = true;
        if (categorie == null) {
            overlay.setCenter(new RenameViewController(this, categoriesViewController));
        }
        if (categorie != null) {
            overlay.setCenter(new RenameViewController(this, categoriesViewController, categorie));
        }
        moveToZero(overlay.getCenter());
    }

    public void openRenamePopUp(FolderItemController plItem) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(new RenameViewController(this, plItem));
        moveToZero(overlay.getCenter());
    }

    public void openDeleteFolderPopUp(PackViewController packViewController) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(new DeleteFolderViewController(this, packViewController));
        moveToZero(overlay.getCenter());
    }

    public void openDeleteFolderPopUp(FolderItemController folderItemController) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(new DeleteFolderViewController(this, folderItemController));
        moveToZero(overlay.getCenter());
    }

    /**
     * Builds a message popup from the given title, text and button label.
     */
    public void openMessagePopUp(String title, String msg, String button) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(new MessageViewController(this, title, msg, button));
        moveToZero(overlay.getCenter());
    }

    public void openMessagePopUp(MessageViewController msg) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(msg);
        moveToZero(overlay.getCenter());
    }

    public void openDialogPopUp(YesNoController msg) {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(msg);
        moveToZero(overlay.getCenter());
    }

    public void openNewIndexPopup() {
        openPopUpStuff();
        popupIsCloseable = true;
        overlay.setCenter(new NewModIndexController(this));
        moveToZero(overlay.getCenter());
    }

    /**
     * Hides the backdrop and overlay, lets clicks through again, removes the blur and clears any
     * overlay click handler. It sets opacity to 0.7, and openPopUpStuff fades only below 0.4, so
     * the next popup shows the backdrop at 0.7 with no fade.
     */
    public void closePopup() {
        blackOut.setVisible(false);
        blackOut.setOpacity(0.7);
        blackOut.setMouseTransparent(true);
        overlay.setVisible(false);
        overlay.setMouseTransparent(true);
        setMainBlur(false);
        overlay.setOnMouseClicked(null);
    }

    /**
     * The import controller is kept in a field so closeImport and checkRounded can reach it.
     */
    private void openImport(List<File> list) {
        openPopUpStuff();
        popupIsCloseable = true;
        importViewController = new ImportImprovedController(this, list);
        overlay.setCenter(importViewController);
        moveToZero(overlay.getCenter());
    }

    public void openLanguageDownloadPopup(SettingsViewController settingsViewController) {
        openPopUpStuff();
        popupIsCloseable = true;
        LanguagePopupController languagePopupController = new LanguagePopupController(this, settingsViewController);
        overlay.setCenter(languagePopupController);
        moveToZero(overlay.getCenter());
    }

    /**
     * Does something only while an import is open; nulling the field first turns repeat calls into
     * no-ops. It swaps in a message view and refreshes home. After a one-second delay, the message
     * fades for 300 ms and then the backdrop is hidden as in closePopup.
     */
    public void closeImport() {
        if (importViewController != null) {
            importViewController = null;
            MSGViewController msgViewController = new MSGViewController(this);
            overlay.setCenter(msgViewController);
            if (homeViewController != null) {
                homeViewController.updateAfterImport();
            }
            FadeTransition fade = new FadeTransition();
            fade.setDuration(Duration.millis(300));
            fade.setToValue(0.0);
            fade.setNode(msgViewController);
            fade.setDelay(Duration.seconds(1));
            fade.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    blackOut.setVisible(false);
                    blackOut.setOpacity(0.7);
                    blackOut.setMouseTransparent(true);
                    overlay.setVisible(false);
                    overlay.setMouseTransparent(true);
                    setMainBlur(false);
                }
            });
            fade.play();
        }
    }

    /**
     * Parses the clipboard text as a JSON object. Any failure, such as non-text content or invalid
     * JSON, returns with no banner and leaves clipboardList unchanged. The banner becomes
     * clickable only when its fade-in ends.
     */
    public void openClipboardImport() {
        try {
            String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            clipboardList = new JSONObject(data);
        } catch (Exception e) {
            return;
        }

        FadeTransition fadeTransition = new FadeTransition();
        fadeTransition.setNode(clipboardImports);
        fadeTransition.setDuration(Duration.millis(300));
        fadeTransition.setToValue(1.0);
        fadeTransition.setOnFinished(end -> clipboardImports.setMouseTransparent(false));
        fadeTransition.play();
    }

    /**
     * Clears the stored JSON at once, but the banner keeps taking clicks until its 300 ms fade-out
     * ends.
     */
    public void closeClipboardImport() {
        clipboardList = null;
        FadeTransition fadeTransition = new FadeTransition();
        fadeTransition.setNode(clipboardImports);
        fadeTransition.setDuration(Duration.millis(300));
        fadeTransition.setToValue(0.0);
        fadeTransition.setOnFinished(end -> clipboardImports.setMouseTransparent(true));
        fadeTransition.play();
    }

    /**
     * The reload view is shown without animation and cannot be closed with a backdrop click.
     */
    public void openReload() {
        openPopUpStuff();
        ReloadViewController reload = new ReloadViewController(this);
        popupIsCloseable = false;
        overlay.setCenter(reload);
    }

    public HomeViewController getHomeViewController() {
        return homeViewController;
    }

    /**
     * Blurs or unblurs the page area and the filter panel together, using the shared GaussianBlur.
     */
    private void setMainBlur(boolean isBlur) {
        if (isBlur) {
            holder.setEffect(gaussianBlur);
            filterHolder.setEffect(gaussianBlur);
        } else {
            holder.setEffect(null);
            filterHolder.setEffect(null);
        }
    }

    /**
     * Common backdrop setup for popups: shows and unlocks blackOut and overlay and blurs the page.
     * The fade from 0 to 0.4 plays only while the current opacity is below 0.4, so when one popup
     * replaces another the backdrop does not flash back to transparent.
     */
    public void openPopUpStuff() {
        blackOut.setVisible(true);
        blackOut.setMouseTransparent(false);
        overlay.setVisible(true);
        overlay.setMouseTransparent(false);
        setMainBlur(true);
        FadeTransition fadeTransition = new FadeTransition();
        fadeTransition.setDuration(AnimationValues.popup);
        fadeTransition.setNode(blackOut);
        fadeTransition.setFromValue(0.0);
        fadeTransition.setToValue(0.4);
        if (blackOut.getOpacity() < 0.4) {
            fadeTransition.play();
        }
    }

    /**
     * Pop-in effect, skipped for a null node or when GlobalValues.uselessAnimations is off. Scale
     * from 0.92 to 1 and fade from 0.2 to 1 run in parallel with the same duration.
     */
    public void moveToZero(Node node) {
        if (node == null || !GlobalValues.uselessAnimations) {
            return;
        }
        ScaleTransition scaleTransition = new ScaleTransition();
        scaleTransition.setNode(node);
        scaleTransition.setDuration(AnimationValues.popupWindow);
        scaleTransition.setToY(1);
        scaleTransition.setToX(1);
        scaleTransition.setFromY(0.92);
        scaleTransition.setFromX(0.92);

        FadeTransition fadeTransition = new FadeTransition();
        fadeTransition.setNode(node);
        fadeTransition.setDuration(AnimationValues.popupWindow);
        fadeTransition.setToValue(1);
        fadeTransition.setFromValue(0.2);
        scaleTransition.play();
        fadeTransition.play();
    }

    public BorderPane getOverlay() {
        return overlay;
    }

    public boolean isFailedStart() {
        return failedStart;
    }

    public void setFailedStart(boolean failedStart) {
        this.failedStart = failedStart;
    }

    /**
     * Shows dragBox only while the stage is taller than 820 px. It is removed at setup, then added
     * at index 0 when the height crosses above 820 and removed when it crosses back. For example,
     * 800 to 850 adds it, 850 to 900 changes nothing, and 900 to 800 removes it. A stage already
     * above 820 at setup keeps the box hidden until such a crossing.
     */
    public void setUpHeightListener() {
        dragBoxHolder.getChildren().remove(dragBox);
        getStage().heightProperty().addListener((obs, oldVal, newVal) -> {
            int oldHeight = oldVal.intValue();
            int newHeight = newVal.intValue();
            final int limit = 820;
            if (newHeight > limit && oldHeight <= limit) {
                if (!dragBoxHolder.getChildren().contains(dragBox)) {
                    dragBoxHolder.getChildren().add(0, dragBox);
                }
            } else if (newHeight <= limit && oldHeight > limit) {
                dragBoxHolder.getChildren().remove(dragBox);
            }
        });
    }

    public boolean isHomeActive() {
        return insertPane.getCenter() == homeViewController;
    }

    /**
     * Besides comparing the center by identity, this also requires the controller to exist.
     */
    public boolean isFolderActive() {
        return insertPane.getCenter() == folderViewController && folderViewController != null;
    }

    public FolderViewController getFolderViewController() {
        return folderViewController;
    }

    /**
     * Only removes rounded corners, from this view and from every cached page that exists; it
     * never restores them.
     */
    public void checkRounded() {
        if (!GlobalValues.roundedCorners) {
            if (settingsViewController != null) {
                Basics.removeCorners(settingsViewController);
            }
            if (homeViewController != null) {
                Basics.removeCorners(homeViewController);
            }
            if (folderViewController != null) {
                Basics.removeCorners(folderViewController);
            }
            if (aboutViewController != null) {
                Basics.removeCorners(aboutViewController);
            }
            if (categoriesView != null) {
                Basics.removeCorners(categoriesView);
            }
            if (importViewController != null) {
                Basics.removeCorners(importViewController);
            }
            Basics.removeCorners(this);
        }
    }

    /**
     * Replaces the public filterViewController with a new instance on each call.
     */
    public void resetFilterView() {
        filterViewController = new FilterViewController(this);
    }

    /**
     * Stores the filter on CentralController, then passes it to home or folders, whichever page is
     * showing.
     */
    public void setFilter(Filter filter) {
        centralController.activeFilter = filter;
        if (isHomeActive()) {
            homeViewController.setFilter(filter);
        }
        if (isFolderActive()) {
            folderViewController.setFilter(filter, false);
        }
    }

    @FXML
    void btUpdateInfo(MouseEvent event) {
        openVersionPopUp();
    }

    /**
     * Only a primary-button click closes the popup, and only when the last opened popup allows it.
     */
    @FXML
    void blackOutAction(MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY && popupIsCloseable) {
            closePopup();
        }
    }

    //reload
    public void updateLoadedUnloaded() {
        if (isHomeActive()) {
            homeViewController.updateAllLoadUnload();
        } else if (isFolderActive()) {
            folderViewController.updateAllLoadUnload();
        }
    }

    /**
     * speed is the duration of each slide in ms and duration is how long the label stays. For
     * example, (text, 2000, 100) slides infoMSG down from y = -80 in 100 ms, holds it for 2000 ms,
     * slides it back in 100 ms, then hides it. Safe to call from any thread because the work is
     * queued on the FX thread.
     */
    public void displayMessage(String text, int duration, int speed) {
        Platform.runLater(() -> {
            infoMSG.setText(text);
            infoMSG.setVisible(true);
            TranslateTransition in = new TranslateTransition();
            in.setNode(infoMSG);
            in.setDuration(Duration.millis(speed));
            in.setFromY(-80);
            in.setToY(0);
            in.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    TranslateTransition out = new TranslateTransition();
                    out.setNode(infoMSG);
                    out.setDuration(Duration.millis(speed));
                    out.setFromY(0);
                    out.setToY(-80);
                    out.setDelay(Duration.millis(duration));
                    out.setOnFinished(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            infoMSG.setVisible(false);
                        }
                    });
                    out.play();
                }
            });
            in.play();
        });

    }

    public SettingsViewController getSettingsViewController() {
        return settingsViewController;
    }

    /**
     * Saturation -1 shows the two logo panes in greyscale; updateTheme uses it to mark that a
     * custom theme is active.
     */
    public void greyLogo(boolean grey) {
        if (grey) {
            ColorAdjust effect = new ColorAdjust();
            effect.setSaturation(-1);
            l1.setEffect(effect);
            l2.setEffect(effect);
        } else {
            l1.setEffect(null);
            l2.setEffect(null);
        }
    }

    /**
     * Acts only on the home page; other pages ignore the request.
     */
    public void selectAllInFilter() {
        if (isHomeActive()) {
            homeViewController.selectAllDisplayed();
        }
    }

    public TrayViewController getTrayViewController() {
        return trayViewController;
    }

    public boolean isTrayActive() {
        return insertPane.getCenter() == trayViewController;
    }

    public boolean isProblemActive() {
        return insertPane.getCenter() == problemViewController;
    }

    // relayouts the item views shortly after the items per row changed
    private void widthUpdater() {
        AtomicInteger last = new AtomicInteger();
        Timeline[] timeline = {new Timeline()};
        MainViewController m = this;
        stage.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                int current = Basics.itemsPerRow(m);
                if (current != last.get()) {
                    if (timeline[0].getStatus() == Animation.Status.RUNNING) {
                        timeline[0].stop();
                    }
                    KeyFrame kf1 = new KeyFrame(Duration.millis(500), e -> updateHomeAndFolder());
                    timeline[0] = new Timeline(kf1);
                    // Both starting the new timeline and recording the count are queued on the FX
                    // thread, so last changes only after this listener call returns.
                    Platform.runLater(() -> {
                        timeline[0].play();
                        last.set(current);
                    });
                }
            }
        });
    }

    /**
     * Calls updateWidth on each page that is currently showing: folders, home and tray.
     */
    private void updateHomeAndFolder() {
        if (isFolderActive()) {
            folderViewController.updateWidth();
        }
        if (isHomeActive()) {
            homeViewController.updateWidth();
        }
        if (isTrayActive()) {
            trayViewController.updateWidth();
        }
    }

    /**
     * The holder is cleared first, so repeat calls never stack a second start button; it stays
     * empty when GlobalValues.displayPlayGame is off.
     */
    public void displayStartGameButton() {
        sp_play_holder.getChildren().clear();
        if (GlobalValues.displayPlayGame) {
            sp_play_holder.getChildren().add(new StartGameController(this));
        } else {
            return;
        }
    }

    public ProblemViewController getProblemViewController() {
        return problemViewController;
    }

    /**
     * Re-reads every nav label and the version text from the current bundle. The settings page is
     * rebuilt right away only when it is showing; the other cached pages are dropped so they are
     * rebuilt with new strings the next time they open.
     */
    public void refreshLanguage() {
        l_general_by_Author.setText(GlobalValues.bundle.getString("general_by_Author"));
        l_main_home.setText(GlobalValues.bundle.getString("main_home"));
        l_main_folders.setText(GlobalValues.bundle.getString("main_folders"));
        l_main_categories.setText(GlobalValues.bundle.getString("main_categories"));
        l_main_tray.setText(GlobalValues.bundle.getString("main_tray"));
        l_main_prob.setText(GlobalValues.bundle.getString("main_prob"));
        l_main_support.setText(GlobalValues.bundle.getString("main_support"));
        l_main_settings.setText(GlobalValues.bundle.getString("main_settings"));
        l_main_help.setText(GlobalValues.bundle.getString("main_help"));
        l_main_drag_files.setText(GlobalValues.bundle.getString("main_drag_files"));
        l_main_add_cc.setText(GlobalValues.bundle.getString("main_add_cc"));
        setVersion();
        if (insertPane.getCenter() == settingsViewController && settingsViewController != null) {
            settingsViewController = new SettingsViewController(this);
            insertPane.setCenter(settingsViewController);
        } else {
            settingsViewController = null;
        }
        // The openers that create on null, such as openHome or the nav button handlers, rebuild
        // these pages when they are next opened.
        homeViewController = null;
        folderViewController = null;
        aboutViewController = null;
        filterViewController = null;
        problemViewController = null;
        categoriesView = null;
        supportMeController = null;
        supporterController = null;
        trayViewController = null;
    }
}
