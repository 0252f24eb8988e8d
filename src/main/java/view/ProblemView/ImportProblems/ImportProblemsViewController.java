/*
 * Lists the files recorded in the static AbnormalCC.abnormal map, which is keyed by absolute path
 * and holds integer codes. Each row shows the file, its localized reasons and buttons to open its
 * folder or delete it. Every read and write of the map locks on AbnormalCC.class. refreshList
 * rebuilds the whole list after construction, after a delete and when the refresh button is
 * pressed.
 */
package view.ProblemView.ImportProblems;

import controller.CentralController;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import utils.Basics;
import utils.CCGroups.AbnormalCC;
import utils.GlobalValues;
import utils.PackageUtils;

import view.MainView.MainViewController;
import view.ProblemView.ProblemViewController;

/* The files the scan could not read (AbnormalCC), with the reason of each code. */
public class ImportProblemsViewController extends VBox {

    private MainViewController mainViewController;
    private CentralController centralController;
    private ProblemViewController problemViewController;

    @FXML
    private ListView<Node> listView;

    @FXML
    private Label lEmpty;

    public ImportProblemsViewController(ProblemViewController problemViewController, MainViewController mainViewController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/ImportProblems/ImportProblemsView.fxml"));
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

        Platform.runLater(this::refreshList);
    }

    private void refreshList() {
        listView.getItems().clear();
        List<Map.Entry<String, List<Integer>>> entries;
        synchronized (AbnormalCC.class) {
            // The entries are copied under the lock and walked outside it, so rows are built
            // without holding the lock while other code may change the map.
            entries = new ArrayList<>(AbnormalCC.abnormal.entrySet());
        }
        for (Map.Entry<String, List<Integer>> entry : entries) {
            File file = new File(entry.getKey());
            // A path whose file no longer exists gets no row but stays in the map.
            if (file.exists()) listView.getItems().add(createRow(file, entry.getValue()));
        }
        // The empty label shows whenever no row was added, including when every listed file has
        // gone.
        lEmpty.setVisible(listView.getItems().isEmpty());
    }

    private Node createRow(File file, List<Integer> codes) {
        StringBuilder reasons = new StringBuilder();
        for (int code : codes) {
            if (reasons.length() > 0) reasons.append(", ");
            // Each code becomes the text of key "problems_import_code_" + code, so codes [1, 3]
            // give "<text 1>, <text 3>"; a code without a key makes getString throw
            // MissingResourceException.
            reasons.append(GlobalValues.bundle.getString("problems_import_code_" + code));
        }
        Label name = new Label(file.getName());
        Label path = new Label(file.getParent());
        Label reason = new Label(reasons.toString());
        VBox text = new VBox(name, path, reason);
        HBox.setHgrow(text, Priority.ALWAYS);

        Button btOpen = new Button(GlobalValues.bundle.getString("pack_open_in_explorer"));
        btOpen.setOnAction(event -> openInFolder(file));
        Button btDelete = new Button(GlobalValues.bundle.getString("general_delete"));
        HBox row = new HBox(10, text, btOpen, btDelete);
        btDelete.setOnAction(event -> mainViewController.openDeletePopUp(() -> {
            // A Package is built from the bare file only so deletePackage can be called with it.
            PackageUtils.deletePackage(new model.Package(file), centralController.itemsController, centralController.getStructure().getSettings());
            // The entry is dropped only if the file is really gone, so after a failed delete the
            // row comes back on refresh.
            if (!file.exists()) {
                synchronized (AbnormalCC.class) {
                    AbnormalCC.abnormal.remove(file.getAbsolutePath());
                }
            }
            Platform.runLater(this::refreshList);
        }));
        return row;
    }

    private void openInFolder(File file) {
        // Opens the containing folder rather than the file; failures are only printed.
        new Thread(() -> { //on the FX thread Desktop.open may never return (Linux)
            try {
                Desktop.getDesktop().open(file.getParentFile());
            } catch (IOException | UnsupportedOperationException e) {
                System.out.println(e.getMessage() + " " + e.getCause());
            }
        }).start();
    }

    @FXML
    public void refresh(ActionEvent event) {
        // The rebuild is queued for a later FX pulse.
        Platform.runLater(this::refreshList);
    }
}
