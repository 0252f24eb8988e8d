/*
 * One row in the popup's category list, naming a category and holding buttons that hand it back to
 * the owning popup. The popup then updates every selected package and rebuilds the whole list,
 * replacing this row.
 */
package view.CategoriesView.Popup;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import model.Category;

import utils.GlobalValues;

public class CategoriesPopupItemController extends BorderPane {
	@FXML
    private Label l_name;

    @FXML
    private Label special;

    @FXML
    private Button btAdd;

    @FXML
    private HBox holder;

    @FXML
    private HBox specialHolder;
    
    private CategoriesPopupController categoriesPopupController;
    private Category category;
    
    /**
     * complete means every selected package already has this category, so there is nothing left to
     * add.
     */
    public CategoriesPopupItemController(CategoriesPopupController categoriesPopupController, Category category, boolean complete) {
    	
    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/CategoriesView/Popup/CategoriesPopupItemView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		try { loader.load(); } catch (IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
		
		this.category = category;
		this.categoriesPopupController = categoriesPopupController;
		
		l_name.setText(category.getName());
		if(complete) {
			// Complete rows lose both the add button and the partial marker; partial rows keep
			// them.
			holder.getChildren().remove(btAdd);
			specialHolder.getChildren().remove(special);
		}
    }
    
    @FXML
    void removeItem() {
    	// Removes the category from all selected packages, not only from those counted as having
    	// it.
    	categoriesPopupController.removeCategory(category);
    }
    
    @FXML
    void addItem() {
    	categoriesPopupController.assignCategory(category);
    }
    
    public Category getCategory() {
    	return category;
    }

}
