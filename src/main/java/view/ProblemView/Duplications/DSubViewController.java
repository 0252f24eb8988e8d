/*
 * Shows one file of a duplicate group with its name, its folder relative to the mods path, and
 * buttons to open the folder or delete the file. Delete is passed to the parent row, which
 * confirms the delete, moves the file to the trash and rebuilds itself.
 */
package view.ProblemView.Duplications;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import utils.Basics;
import utils.GlobalValues;

public class DSubViewController extends BorderPane {

    private File file;
    private DItemViewController dItemViewController;

    @FXML
    private Label lName;

    @FXML
    private Label lPath;

    @FXML
    private Button btOpen;

    @FXML
    private Button btDelete;

    public DSubViewController(File file, DItemViewController dItemViewController) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/Duplications/DSubView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.dItemViewController = dItemViewController;
        this.file = file;
        setUp();
    }

    private void setUp(){
        lName.setText(file.getName());
        String path = file.getAbsolutePath();
        // Cuts the settings path off the front and the file name off the end. With path "C:\Mods"
        // (7 chars) and file "C:\Mods\sub\a.package" (21 chars), substring(7, 12) gives "\sub\".
        // This relies on the file lying under the settings path.
        path = path.substring(dItemViewController.getStringLength(), path.length()-file.getName().length());
        lPath.setText(path);

        btDelete.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("general_delete")));
        btOpen.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("pack_open_in_explorer")));

        // Handlers are wired in code here, after the file is known, rather than in the FXML.
        btOpen.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                openInFolder();
            }
        });

        btDelete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                delete();
            }
        });

    }

    /**
     * A null or missing file does nothing. os.name is lower-cased with Locale.ROOT so the Windows
     * check does not depend on the user's locale.
     */
    private void openInFolder() {
        if(file==null || !file.exists())
            return;
        File parentFolder = file.getParentFile();
        System.out.println(file.getAbsolutePath());
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) {
            try {
                // explorer.exe with /select opens the folder with the file highlighted. Passing an
                // array keeps paths that contain spaces as single arguments.
                Runtime.getRuntime().exec(new String[]{"explorer.exe", "/select,", file.getAbsolutePath()});
            } catch (IOException e) {
                System.out.println(e.getMessage() + " " + e.getCause());
            }
        } else {
            // On other systems only the parent folder is opened, with no file selected.
            Basics.openFolder(parentFolder);
        }
    }

    private void delete() {
        dItemViewController.delete(this);
    }


    public File getFile() {
        return file;
    }

}
