/*
 * Shows one related package as a row: its cleaned file name, a localized relation label chosen by
 * isRequired, and the package's image as a rounded background when that image file exists.
 * openFolder reveals the package file: on Windows Explorer opens with the file selected, and on
 * other systems the parent folder is opened through Basics. openEdit looks up the package's item
 * view in the central items controller and opens the edit popup only if that item's file still
 * exists on disk. The constructor loads the FXML and stores the package, its file and both
 * controllers, then queues setUp on the JavaFX thread.
 */
package view.MSGView.EditView.RelationItem;

import controller.CentralController;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import utils.Basics;
import utils.GlobalValues;

import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;

public class RelationItemController extends AnchorPane {


    private boolean isRequired;

    private MainViewController mainViewController;
    private CentralController centralController;
    private model.Package aPackage;

    @FXML
    private Pane pane;

    @FXML
    private Label l_Name;

    @FXML
    private Label l_type;
    private File file;


    public RelationItemController(model.Package p,
                                  MainViewController mainViewController,
                                  boolean isRequired) {

        final FXMLLoader loader = new FXMLLoader(
                this.getClass().getResource("/view/MSGView/EditView/RelationItem/RelationItemView.fxml"));

        loader.setResources(GlobalValues.bundle);

        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        // The file is read once here, and setUp calls getName on it without a null check.
        this.file = p.getFile();
        this.aPackage = p;
        this.centralController = mainViewController.getCentralController();
        this.mainViewController = mainViewController;
        this.isRequired = isRequired;

        Platform.runLater(this::setUp);
    }

    private void setUp() {

        l_Name.setText(Basics.cleanName(file.getName()).replace(".package", ""));

        // The two checks are complementary, so exactly one relation label is always set.
        if (isRequired) {
            l_type.setText(GlobalValues.bundle.getString("edit_relations_needed"));
        }

        if (!isRequired) {
            l_type.setText(GlobalValues.bundle.getString("edit_relations_needs"));
        }

        // The image path depends on the current settings from the central structure.
        File imageFile = aPackage.getImagePath( centralController.getStructure().getSettings());

        // The radius is only applied together with the background image.
        String round = "-fx-background-radius: 7; -fx-border-radius: 20;";

        if (imageFile.exists()) {
            // toURI yields a file: URL, which the CSS url() form accepts.
            pane.setStyle("-fx-background-image: url(\"" + imageFile.toURI().toString() + "\"); -fx-background-size:  cover;" + round);
        }
    }

    @FXML
    void openFolder() {

        // A missing or deleted file does nothing rather than opening an invalid location.
        if (file == null || !file.exists()) {
            return;
        }

        File parentFolder = file.getParentFile();

        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) {
            try {
                // The "/select," argument makes Explorer open the containing folder with the file
                // highlighted, so parentFolder is not used on this branch.
                Runtime.getRuntime().exec("explorer.exe /select," + file.getAbsolutePath());
            } catch (IOException ioException) {
                System.out.println(ioException.getMessage() + " " + ioException.getCause());
            }
        } else {
            Basics.openFolder(parentFolder);
        }
    }

    @FXML
    void openEdit() {

        // An existing item view is preferred; getItem is only tried when none is found.
        PackageItemViewController item = centralController.itemsController.getPackItemIfExists(this.aPackage);
        if (item == null) {
            item = centralController.itemsController.getItem(this.aPackage);
        }

        // The package's file must still exist on disk before the edit popup opens.
        if (item != null && item.getPack() != null && item.getPack().getFile() != null && item.getPack().getFile().exists()) {
            mainViewController.openEditPopUp(item);
        } else {
            mainViewController.displayMessage("Error: Package not found!", 2000, 200);
        }

    }


}
