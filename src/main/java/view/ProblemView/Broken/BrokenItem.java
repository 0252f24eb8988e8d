/*
 * Renders one row of the broken-package list: the row number, the package file name, the number of
 * missing entries, a readable list of their resource types, and the package image when one exists.
 * The constructor loads the row's FXML with itself as root and controller, stores the package and
 * missing list, and defers setUp to the FX thread. Its buttons open the package location in the
 * system file browser or delete the package through the delete popup. After a delete, the row asks
 * its BrokenController to drop it.
 */
package view.ProblemView.Broken;

import controller.CentralController;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import model.Enums.ResTypes;

import utils.GlobalValues;
import utils.PackageUtils;

public class BrokenItem extends AnchorPane {
    @FXML
    private Label lNumber;
    @FXML
    private Label lName;
    @FXML
    private Label lError;
    @FXML
    private Label lMissing;
    @FXML
    private ImageView image;
    @FXML
    private ImageView defIcon;

    private File file;
    private int number;
    private model.Package aPackage;
    private List<String> missing;

    private CentralController centralController;

    private BrokenController brokenController;

    public BrokenItem(model.Package p, List<String> missing, int  number, CentralController centralController, BrokenController brokenController){


        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/Broken/BrokenItemView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        this.file = p.getFile();
        this.number = number;
        this.aPackage = p;
        this.missing = missing;
        this.centralController = centralController;
        this.brokenController = brokenController;


        Platform.runLater(this::setUp);
    }

    /**
     * Each missing entry is mapped to a type name with PackageUtils.getType. An entry whose lookup
     * gives UNKN is shown as UNKN followed by its hex text in brackets. An entry that cannot be
     * split, cut or parsed is printed and left out.
     */
    public void setUp(){
        lNumber.setText(""+this.number);
        lName.setText(file.getName());
        lError.setText("" + missing.size());

        StringBuilder stringBuilder = new StringBuilder();

        for (String item : missing){
            try {
                // the resource type is the hex value before the first '-', after a two-character prefix
                String number = item.split("-")[0].substring(2).toUpperCase(Locale.ROOT);
                long value = Long.parseLong(number, 16);
                ResTypes types = PackageUtils.getType(value);
                if (types != ResTypes.UNKN){
                    stringBuilder.append(types.toString()).append(", ");
                } else {
                    stringBuilder.append(ResTypes.UNKN + "(" + number + ")").append(", ");
                }

            } catch (Exception e){
                e.printStackTrace();
            }
        }


        // Every name is added with a trailing ", ", so cutting at the last comma removes it; for
        // example "A, B, " becomes "A, B".
        String st = stringBuilder.toString();
        int last = st.lastIndexOf(",");
        if (last != -1){
            st = st.substring(0,last);
        }

        lMissing.setText(st);

        // When nothing was added, because the list is empty or no entry parsed, the raw entries
        // are shown instead, which is "[]" for an empty list.
        if (st.length() == 0){
            lMissing.setText(Arrays.toString(missing.toArray()));
        }

        // An image source of 0 leaves the default icon in place and skips loading.
        if (aPackage.getImageSource() == 0){
            return;
        }

        File image = aPackage.getImage();

        if (image != null && image.exists()){

            defIcon.setVisible(false);
            // The Image constructor reads the whole stream, so the stream can be closed right
            // after. If the file cannot be opened, the default icon is already hidden and no image
            // is set.
            try {
                InputStream inputStream = new FileInputStream(image);
                Image im = new Image(inputStream);
                inputStream.close();

                this.image.setImage(im);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    @FXML
    void openInFolder(ActionEvent event){
        if (file == null || !file.exists()){
            return;
        }
        File parentFolder = file.getParentFile();

        if(System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows"))
        {
            try {
                Runtime.getRuntime().exec(new String[]{"explorer.exe", "/select,", file.getAbsolutePath()});
            } catch (IOException ioException) {
                System.out.println(ioException.getMessage() + " " + ioException.getCause());
            }
        }
        else
        {

            Desktop desktop = Desktop.getDesktop();

            try {
                desktop.open(parentFolder);
            } catch (IOException ioException) {
                System.out.println(ioException.getMessage() + " " + ioException.getCause());
            }
        }

    }
    @FXML
    void delete(ActionEvent event){
        // Kept here because inside the anonymous Runnable, this refers to the Runnable rather than
        // the row.
        BrokenItem brokenItem = this;
        // The runnable deletes the package first, then on the FX thread closes the popup and
        // removes this row from the list.
        centralController.getMainViewController().openDeletePopUp(new Runnable() {
            @Override
            public void run() {
                PackageUtils.deletePackage(aPackage, centralController.itemsController, centralController.getStructure().getSettings());
                Platform.runLater(() -> {
                    centralController.getMainViewController().closePopup();
                    brokenItem.removeThisItem();
                });
            }
        });
    }


    /**
     * Replaces the default icon with the box image from the resource controller.
     */
    private void changeImages(){
        defIcon.setImage(centralController.resourceController.getImageResource("/assets/dark/images/box.png"));
    }


    /**
     * Removing the row goes through the owning BrokenController, which holds the list.
     */
    public void removeThisItem(){
        brokenController.removeItem(this);

    }


}
