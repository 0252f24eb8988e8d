/*
 * Renders one folder row in the folder browser, either as a real folder at base or as a back row
 * that leads to the parent of base. In folder mode the row shows the name with its entry count. A
 * click opens the folder, or its parent, in the FolderViewController, and the swap button moves
 * the current selection into that target. calcName and hideAction fill the pack-list labels with
 * the hidden state and a recursive count of mod files. setBase and setBaseAndRecalculate repoint
 * known packages or item views at the new location, and a right click offers delete, rename and
 * open in explorer.
 */
package view.PacksView;

import controller.ItemsController;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import model.PackFileCollection;
import model.Settings;
import model.Slot;

import utils.Basics;
import utils.GlobalValues;

import view.FolderView.FolderViewController;
import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;

public class FolderItemController extends AnchorPane {

    @FXML private Label nameLabel, folderName, slotLabel;

    @FXML private HBox tools;

    @FXML private ImageView imInVis, imVis;

    @FXML private Pane imBack, imFolder;
    @FXML private Button btHide;

    @FXML private AnchorPane apPacks, apFolders;

    @FXML private Button btSwap;

    private MainViewController mainViewController;

    /**
     * The folder this row stands for. For a back row it is the current folder, and clicks and
     * moves target its parent.
     */
    private File base;
    /**
     * When true, counting does not descend into subfolders and calcName shows the unsorted label
     * instead of the folder name.
     */
    private boolean isUnsorted;
    private FolderViewController folderViewController;
    private boolean isBack = false;

    private Settings settings;

    private ContextMenu contextMenu;

    public FolderItemController(File base, FolderViewController folderViewController, boolean isBack, MainViewController mainViewController){
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/PacksView/PackListItem.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        }catch (IOException exception) {
            System.out.println(exception.getMessage() + " " + exception.getCause());
        }

        this.mainViewController = mainViewController;
        this.base = base;
        this.folderViewController = folderViewController;
        this.isBack = isBack;
        // Folder mode shows the folder pane and lets it take clicks, and hides the pack pane.
        // calcNameFolderMode may then make the pane inert for a back row at the root.
        apFolders.setVisible(true);
        apFolders.setMouseTransparent(false);
        apPacks.setVisible(false);
        calcNameFolderMode();

        updateSwapButton();
        btSwap.setOnAction(event -> {
            // For a back row the target is the parent folder, which is also where a primary click
            // navigates.
            File des = this.base;

            if(isBack)
                des = this.base.getParentFile();

            // The selected items are moved before the selection is cleared, and this row is then
            // passed to setLastItem.
            folderViewController.centralController.selectionController.moveSelectedItemsToFolder(des);
            folderViewController.centralController.selectionController.clearSelected();
            folderViewController.setLastItem(this);
        });

        setUpContextMenu();
    }

    public void calcNameFolderMode(){
        if(!isBack){
            int count = 0;

            // listFiles returns null when base is not a directory or cannot be read. The count
            // then stays 0, so the label reads, for example, name (0).
            File[] files = base.listFiles();

            if(files != null) {
                // Counts every direct entry, files and subfolders alike, unlike
                // relevantItemsCount, which counts only mod files and descends into subfolders.
                count = files.length;
            }

            folderName.setText(base.getName() + " (" + count + ")");
        }else{
            imFolder.setVisible(false);
            imBack.setVisible(true);

            folderName.setText(GlobalValues.bundle.getString("packs_back"));

            // A back row whose base equals the configured root path, compared as trimmed strings,
            // is disabled and ignores the mouse, so navigation cannot go above that root.
            String path =folderViewController.centralController.getStructure().getSettings().getPath().trim();

            if(path.equals(base.getAbsolutePath().trim())){
                apFolders.setMouseTransparent(true);
                apFolders.setDisable(true);
            }
        }
    }

    public void calcName(){
        Settings settings = mainViewController.getCentralController().getStructure().getSettings();

        if(isUnsorted){
            nameLabel.setText(GlobalValues.bundle.getString("general_unsorted") + " (" + relevantItemsCount() + ")");
        }else{
            btHide.setDisable(false);
            String name = base.getName().trim();

            boolean isHidden = false;

            // The hidden state lives in Settings. The two icons are set opposite to each other, so
            // exactly one of them shows.
            if(settings.isFolderHidden(base)){
                isHidden = true;
            }

            imInVis.setVisible(isHidden);
            imVis.setVisible(!isHidden);

            nameLabel.setText(name + " (" + relevantItemsCount() + ")");
        }
    }

    @FXML
    void btEdit(){
    }

    @FXML
    void onMouseClick(MouseEvent event){
        // A primary click navigates: a back row opens the parent of base, and a folder row opens
        // base itself. A secondary click never shows the menu for a back row.
        if(event.getButton() == MouseButton.PRIMARY){
            if(isBack)
                folderViewController.setupFolderOnBase(base.getParentFile());
            else
                folderViewController.setupFolderOnBase(base);
        }else if(event.getButton() == MouseButton.SECONDARY){
            if(contextMenu != null && !isBack)
                contextMenu.show(this, event.getScreenX(), event.getScreenY());
        }
    }

    public File getBase(){
        return this.base;
    }

    public void setBase(File base){
        // The old base is kept so item views can be moved from the old path to the new one.
        // calcName already reads the new base.
        File oldBase = this.base;

        this.base = base;

        calcName();
        calcPackItemsBase(base, oldBase);

        updateSwapButton();
    }

    public void setBaseAndRecalculate(File newBase){
        // Only files under newBase whose cleaned name matches a known Package get their file
        // reference replaced, and unmatched files are skipped. base is assigned after the loop,
        // then the folder label is recomputed.
        PackFileCollection packFileCollection = new PackFileCollection(newBase);

        List<File> list = packFileCollection.getFilesList();

        ItemsController itemsController = mainViewController.getCentralController().itemsController;
        for(File item : list){
            model.Package p = itemsController.getPackItem(Basics.cleanName(item.getName()));
            if(p != null){
                p.setFile(item);
            }
        }

        this.base = newBase;
        calcNameFolderMode();
    }

    public void calcPackItemsBase(File nBase, File oBase) {
        PackFileCollection packFileCollection = new PackFileCollection(nBase);

        List<String> names = packFileCollection.getFileNameList();

        ItemsController itemsController = mainViewController.getCentralController().getItemsController();
        for(String item : names){
            // Finds each file's item view by its cleaned name. Files without a view are ignored,
            // and the rest are told that the base moved from oBase to nBase.
            PackageItemViewController pi = itemsController.getMapItem(Basics.cleanName(item));

            if(pi != null)
                pi.recalculateBase(nBase, oBase);
        }
    }

    @FXML
    void hideAction(ActionEvent event){
        Settings settings = mainViewController.getCentralController().getStructure().getSettings();

        // Toggles the state: a hidden folder is unhidden and a visible one is hidden. calcName
        // then refreshes the icons and the label.
        if(settings.isFolderHidden(base)){
            settings.removeFromHidden(base);
        }else{
            settings.addToHidden(base);
        }

        calcName();
    }

    /**
     * Counts files ending in .package, .packageOFF, .ts4script or .ts4scriptOFF under base. For
     * example, base holding a.package and sub/b.ts4scriptOFF gives 2. Returns 0 when base cannot
     * be listed.
     */
    private int relevantItemsCount(){
        int c = 0;

        File[] files = base.listFiles();

        if(files == null)
            return c;

        for(File item : files){
            // When isUnsorted is true, a directory falls into the else branch and counts only if
            // its own name ends in a mod extension.
            if (item.isDirectory() && !isUnsorted) {
                c += relevantItemsCount(item);
            } else {
                if (item.getName().endsWith(".package") || item.getName().endsWith(".packageOFF") || item.getName().endsWith(".ts4script") || item.getName().endsWith(".ts4scriptOFF")) {
                    c++;
                }
            }
        }

        return c;
    }

    /**
     * Applies the same rule as the version without arguments to a subfolder, and recurses as deep
     * as the folders are nested.
     */
    private int relevantItemsCount(File file){
        int c = 0;

        File[] files = file.listFiles();

        if(files == null)
            return c;

        for(File item : files){
            if (item.isDirectory() && !isUnsorted) {
                c += relevantItemsCount(item);
            } else {
                if (item.getName().endsWith(".package") || item.getName().endsWith(".packageOFF") || item.getName().endsWith(".ts4script") || item.getName().endsWith(".ts4scriptOFF")) {
                    c++;
                }
            }
        }

        return c;
    }

    /**
     * sets the profile of the mod in the list
     */
    public void updateProfil(){
        settings = mainViewController.getCentralController().getStructure().getSettings();
        // A slot of EMPTY shows a dash, and slots S1 to S5 show their digit.
        Slot slot = settings.getFileSlot(base);

        if(slot == Slot.EMPTY){
            slotLabel.setText("-");
        }else{
            switch(slot){
                case S1 -> slotLabel.setText("1");
                case S2 -> slotLabel.setText("2");
                case S3 -> slotLabel.setText("3");
                case S4 -> slotLabel.setText("4");
                case S5 -> slotLabel.setText("5");
            }
        }
    }

    public void setSwapButtonVisibility(boolean isVisible) {
        btSwap.setVisible(isVisible);
    }

    private void updateSwapButton(){
        // The tooltip names the current base, so setBase refreshes it whenever the folder changes.
        btSwap.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("packs_move_to") + " " + base.getName()));
    }

    private void setUpContextMenu(){
        contextMenu = new ContextMenu();
        MenuItem op1 = new MenuItem(GlobalValues.bundle.getString("general_delete"));
        MenuItem op2 = new MenuItem(GlobalValues.bundle.getString("pack_rename"));
        MenuItem op3 = new MenuItem(GlobalValues.bundle.getString("pack_open_in_explorer"));

        // Delete goes to the main view's delete-folder popup together with this row. Rename is
        // skipped when no folder view is attached.
        op1.setOnAction(actionEvent -> {
            mainViewController.openDeleteFolderPopUp(this);
        });

        op2.setOnAction(actionEvent -> {
            if(folderViewController != null)
                folderViewController.renameFolder(this);
        });

        op3.setOnAction(actionEvent -> {
            Basics.openFolder(base);
        });

        contextMenu.getItems().add(op1);
        contextMenu.getItems().add(op2);
        contextMenu.getItems().add(op3);
    }

    public void removeFolderFromFoldersList(){
        // Does nothing when no folder view is attached.
        if(folderViewController != null)
            folderViewController.removeFolderFromList(this);
    }

}
