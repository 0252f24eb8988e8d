/*
 * Tag row that switches among three HBox states by removing and re-adding them among the pane's
 * children: an add button, a text entry, and a label showing the tag. A new row starts in add
 * mode. addAction switches to entry and commits the text when the field loses focus.
 * checkEnteredName either falls back to add mode or stores the tag in the owning category, shows
 * it, and asks the owner for a fresh add row. Rows for stored tags go straight to display through
 * setTag.
 */
package view.CategoriesView.Item;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import utils.GlobalValues;

public class TagItemController extends AnchorPane {
	
	private CategoryItemController categoryItemController;
	/**
	 * Set after a successful commit, so later focus losses on the same field do not add the tag
	 * again.
	 */
	private boolean isDone = false;
	
	@FXML
    private HBox box_Name;

    @FXML
    private HBox box_Display;

    @FXML
    private HBox box_Add;

    @FXML
    private TextField textField;

    @FXML
    private Label l_name;
    
    public TagItemController(CategoryItemController categoryItemController) {
		
    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/CategoriesView/Item/TagItemView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		try { loader.load(); } catch (IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
		
		this.categoryItemController = categoryItemController;
		// Only box_Add is left, so a new row starts in add mode.
		getChildren().remove(box_Name);
		getChildren().remove(box_Display);
	}
        
	public void setTag(String tag) {
		getChildren().remove(box_Add);
		getChildren().remove(box_Name);
		
		// The contains check avoids adding a node that is already a child, which JavaFX rejects as
		// a duplicate.
		if(!getChildren().contains(box_Display)) {
			getChildren().add(box_Display);
		}
		
		l_name.setText(tag);
	}
	
	@FXML
    void addAction() {
		getChildren().remove(box_Add);
		getChildren().remove(box_Display);
		
		if(!getChildren().contains(box_Name)) {
			getChildren().add(box_Name);
		}
		
		TagItemController tagItemController = this;
		// Focus is requested and the listener attached on a later FX pass, after the entry box has
		// been put back.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				textField.requestFocus();
				textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						// Losing focus, for example by clicking elsewhere, is what commits the
						// entry.
						if(newValue == false) {
							tagItemController.checkEnteredName(textField.getText());
						}
					}
				});
		    }
		});
	}
	
	@FXML
	public void checkEnteredName(String value) {
		if(isDone) {
			return;
		}
		
		value = value.trim();
		System.out.println("Changename: " + value);
		
		// Empty input after trimming, or a tag the category already has (such as "  red " when
		// "red" exists), clears the field and returns the row to add mode.
		if(value.length() < 1 || categoryItemController.getCategory().getTags().contains(value)) {
			textField.setText("");
			getChildren().remove(box_Name);
			getChildren().remove(box_Display);
			
			if(!getChildren().contains(box_Add)) {
				getChildren().add(box_Add);
			}
			
			return;
		}
		
		// The tag goes into the model first; then the row switches to display, is marked done, and
		// the owner appends a new add row.
		categoryItemController.getCategory().addTag(value);
		setTag(value);
		isDone = true;
		categoryItemController.addNewBasicTag();
	}

    @FXML
    void removeItem() {
    	categoryItemController.removeTag(this, l_name.getText());
    }

}
