/*
 * Asks the user for a folder and exits once it is confirmed. openChooser opens a directory picker,
 * writes the chosen absolute path into the settings, shows it in the text field, and enables the
 * yes button. yesAction saves the settings through the IO controller and ends the process.
 */
package view.MSGView.FaildStart;

import controller.CentralController;

import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class FaildStartViewController extends BorderPane {

    public CentralController centralController;
    public MainViewController mainViewController;

    @FXML
    private Button btYes;

    @FXML
    private TextField textfield;


    public FaildStartViewController(MainViewController controller) {

        final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/MSGView/FaildStart/FaildStartView.fxml"));

        loader.setResources(GlobalValues.bundle);

        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        mainViewController = controller;
        centralController = controller.getCentralController();
    }

    @FXML
    void yesAction(ActionEvent event) {
        // Settings are saved first because System.exit ends the JVM right after.
        centralController.getIoController().saveSettings();
        System.exit(0);
    }



    @FXML
    void openChooser(ActionEvent event) {


        DirectoryChooser directoryChooser = new DirectoryChooser();

        directoryChooser.setTitle("Choose the Sims 4 Mod folder");

        File file = directoryChooser.showDialog(this.getScene().getWindow());

        // A cancelled dialog returns null; files and paths that do not exist are also ignored.
        if (file == null || !file.exists() || !file.isDirectory()) {
            return;
        }
        mainViewController.getCentralController().getStructure().getSettings().setPath(file.getAbsolutePath());
        textfield.setText(file.getAbsolutePath());

        // The yes button is enabled only here, after a valid directory has been stored.
        btYes.setDisable(false);
    }
}
