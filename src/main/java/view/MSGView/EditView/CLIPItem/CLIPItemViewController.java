/*
 * Loads its FXML layout with itself as both root and controller, keeps the clip item, base name
 * and image bytes, and fills the view later on the JavaFX thread. setUp turns the item's name into
 * a readable label, shows its order under a localized prefix, and decodes the optional image bytes
 * into the ImageView. getOrder exposes the item's order to callers.
 */
package view.MSGView.EditView.CLIPItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import model.CLIPResource;

import utils.GlobalValues;

public class CLIPItemViewController extends AnchorPane {

    private CLIPResource.CLIPXMLItem clipxmlItem;
    private byte[] imageArray;
    private String baseName;

    @FXML
    private ImageView image;
    @FXML
    private Label l_Name;
    @FXML
    private Label l_type;


    public CLIPItemViewController(CLIPResource.CLIPXMLItem clipxmlItem, String baseName, byte[] image) {

        final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/MSGView/EditView/CLIPItem/CLIPItemView.fxml"));

        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        this.clipxmlItem = clipxmlItem;
        this.imageArray = image;
        this.baseName = baseName;

        // Fields are assigned before this, so the queued setUp always sees them; it also runs
        // after the FXML fields have been injected.
        Platform.runLater(this::setUp);
    }

    private void setUp() {

        // The base name is removed with replaceAll, so it is matched as a regular expression.
        // Example: name "base_happy_pose" with base "base" gives "_happy_pose", then " happy
        // pose", then "happy pose", and finally "Happy pose".
        String displayName = clipxmlItem.getName().replaceAll(baseName, "");
        displayName = displayName.replaceAll("_", " ");
        if (displayName.startsWith(" ")) {
            // Only the first leading space is dropped.
            displayName = displayName.replaceFirst(" ", "");
        }


        // Names of one or two characters keep their original case.
        if (displayName.length() > 2) {

            String firstLetter = displayName.substring(0, 1);
            String rest = displayName.substring(1);

            displayName = firstLetter.toUpperCase(Locale.ROOT) + rest;
        }

        l_Name.setText(displayName);
        l_type.setText(GlobalValues.bundle.getString("edit_pose_order") + " " + clipxmlItem.getOrder());


        // Without image bytes the labels are still set and the ImageView stays empty.
        if (imageArray == null) {
            return;
        }

        InputStream st;

        try {

            st = new ByteArrayInputStream(imageArray);

            Image im = new Image(st);

            image.setImage(im);

            st.close();


        } catch (Exception exception) {

            // Decoding or closing errors are only printed, so the row stays without an image.
            System.out.println(exception.getMessage() + " " + exception.getCause());
        }
    }

    public int getOrder() {
        return clipxmlItem.getOrder();
    }
}
