/*
 * Lets the user pick a root directory on the splash screen in three ways: from a saved settings
 * path, from a drop-down of subfolders under the settings' default path, or by browsing with a
 * directory chooser. Every route ends in setFile, which keeps the chosen directory in root and
 * shows its absolute path in the text field. The start button writes root back into the settings
 * and raises the launcher's startRoot flag, and the close button exits the process. The FXML must
 * be loaded before setUp runs, because setUp fills the injected choice box.
 */
package view.SplashView.RootSelectorView;

import application.Launcher;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;

import model.Settings;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class RootSelectorViewController extends BorderPane {
    @FXML
    private ChoiceBox<String> choice;
    @FXML
    private TextField path;

    private Launcher launcher;
    private MainViewController mainViewController;

    /**
     * Maps each choice-box label back to its directory for the selection listener; a subfolder
     * literally named "-Default-" is overwritten by the default-path entry, since that put comes
     * later.
     */
    private HashMap<String, File> subMap = new HashMap<>();

    private String defPath = null;
    /**
     * Last directory accepted by setFile; while it is null, bt_Start does nothing.
     */
    private File root = null;

    /**
     * The FXML is loaded first so that choice and path are injected before setUp reads them; a
     * failed load is only printed.
     */
    public RootSelectorViewController(Launcher launcher, MainViewController mainViewController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/SplashView/RootSelectorView/RootSelectorView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        // Both references must be set before setUp, which reaches the settings through
        // mainViewController.
        this.launcher = launcher;
        this.mainViewController = mainViewController;

        setUp();
    }

    private void setUp() {
        System.out.println("Hallo");
        Settings settings = mainViewController.getCentralController().getStructure().getSettings();
        defPath = settings.getDefaultPath();

        // A saved path is applied first, so it shows in the field even when no default path
        // exists; a later choice-box selection replaces it.
        if(settings.getPath() != null) {
            File settingsPath = new File(settings.getPath());
            if(settingsPath.exists() && settingsPath.isDirectory()) {
                setFile(settingsPath);
            }
        }

        // Without a default path the choice box stays empty and gets no listener.
        if(defPath == null) {
            return;
        }

        File defPathFile = new File(defPath);

        if(defPathFile.exists() && defPathFile.isDirectory()) {
            // Only directories directly under the default path are offered; plain files are
            // skipped.
            File[] files = defPathFile.listFiles();
            for(final File item : files) {
                if(item.isDirectory()) {
                    subMap.put(item.getName(), item);
                    choice.getItems().add(item.getName());
                }
            }

            // "-Default-" is added after all subfolders and maps to the default path itself.
            subMap.put("-Default-", defPathFile);
            choice.getItems().add("-Default-");
            choice.getSelectionModel().selectedIndexProperty().addListener(
                    new ChangeListener<Number>() {
                        @Override
                        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                            int newIndex = (int) newValue;
                            // The range check filters out -1, which the selection model reports
                            // when the selection is cleared.
                            if (newIndex >= 0 && newIndex < choice.getItems().size()) {
                                String v = choice.getItems().get(newIndex);
                                if (subMap.containsKey(v)) {
                                    File f = subMap.get(v);
                                    setFile(f);
                                }
                            }
                        }
                    }
            );
        }
    }



    /**
     * Existence is checked again here; for invalid input, both root and the text field stay
     * unchanged.
     */
    private void setFile(File file) {
        if (file.exists() && file.isDirectory()) {
            root = file;
            path.setText(root.getAbsolutePath());
        }
    }

    @FXML
    void bt_Start(ActionEvent event) {
        // root is checked again at click time, and only then is the path persisted and startRoot
        // set for the launcher to read.
        if (root != null && root.exists() && root.isDirectory()) {
            mainViewController.getCentralController().getStructure().getSettings().setPath(root.getAbsolutePath());
            launcher.startRoot = true;
        }
    }

    @FXML
    void bt_Open(ActionEvent event) {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choose a folder");
        File file = directoryChooser.showDialog(this.getScene().getWindow());

        // showDialog returns null when the dialog is cancelled.
        if(file != null && file.exists() && file.isDirectory()) {
            setFile(file);
        }
    }

    @FXML
    void bt_Close(ActionEvent event) {
        System.exit(0);
    }
}
