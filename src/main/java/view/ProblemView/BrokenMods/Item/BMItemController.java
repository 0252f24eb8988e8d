/*
 * One row of the broken-mods list: loads its FXML layout and shows the package file's name and its
 * parent folder.
 */
package view.ProblemView.BrokenMods.Item;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import model.Package;

import utils.GlobalValues;

public class BMItemController extends AnchorPane {

    @FXML private Label l_name;
    @FXML private Label l_path;

    public BMItemController(Package p){
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/BrokenMods/Item/BMItemView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage()+" "+e.getCause());
        }

        l_name.setText(p.getFile().getName());
        // getParent gives the folder path as a string, or null for a file without a parent, which
        // leaves the label empty.
        l_path.setText(p.getFile().getParent());
    }
}
