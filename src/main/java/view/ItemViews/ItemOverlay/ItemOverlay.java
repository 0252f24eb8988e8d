/*
 * Builds a stack pane from an FXML layout that shows a package item's display name and one button
 * that toggles the item between loaded and unloaded. The button label is set at construction and
 * again after each click, reading the item's active state only after the toggle call has returned.
 */
package view.ItemViews.ItemOverlay;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

import utils.GlobalValues;

import view.ItemViews.PackageItemViewController;

public class ItemOverlay  extends StackPane {

	
	@FXML
    private Label name;

    @FXML
    private Button btLoad;

	private PackageItemViewController item;

	public ItemOverlay(PackageItemViewController item) {
		
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/ItemViews/ItemOverlay/ItemOverlayView.fxml"));
		loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            // Loading injects the name and btLoad fields, which the lines below use, so it has to
            // run first.
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        
        this.item = item;
        
        name.setText(item.getDisplayName());
        
        btLoad.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				item.btLoad();
				// Relabels the button once the toggle is done so the text matches the item's new
				// state.
				setupButton();
			}
		});
        
        setupButton();
	}
	
	/**
	 * Picks the "item_unload" text while the item is active and "item_load" otherwise.
	 */
	public void setupButton() {
        String btText = "";
        if(item.isActive())btText = GlobalValues.bundle.getString("item_unload");
        else btText = GlobalValues.bundle.getString("item_load");
        
        btLoad.setText(btText);
	}
}
