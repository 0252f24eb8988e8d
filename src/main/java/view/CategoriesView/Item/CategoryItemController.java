/*
 * Builds one row of the categories screen from an FXML layout. With a category, the row shows its
 * name, auto-tag and visibility checkboxes, and an editable list of tag rows. Without one, it
 * shows only an add button that asks the parent view to create a category. setUp is queued with
 * Platform.runLater, so the FXML fields are already injected when it runs, and reload runs it
 * again. Load and unload start a background thread that switches packages in the items map on or
 * off by membership in this category, while a loading popup reports progress.
 */
package view.CategoriesView.Item;

import controller.CentralController;
import controller.ItemsController;

import java.io.IOException;
import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;

import model.Category;

import utils.Basics;
import utils.GlobalValues;
import utils.PackageUtils;

import view.CategoriesView.CategoriesViewController;
import view.MSGView.Loading.LoadingViewController;
import view.MainView.MainViewController;

public class CategoryItemController extends AnchorPane {
	
	private CategoriesViewController categoriesViewController;
	/**
	 * Null marks the placeholder row built by the one-argument constructor; the action methods
	 * pass it on to the parent view as it stands.
	 */
	private Category categorie;
	
	@FXML
    private Button btAdd;

    @FXML
    private Button btDelete;

    @FXML
    private Button btRename;
    
    @FXML
    private Button btUnload;

    @FXML
    private Button btLoad;

    @FXML
    private HBox buttonHolder;

    @FXML
    private AnchorPane mainHolder;

    @FXML
    private Label l_Name;

    @FXML
    private FlowPane tagHolder;

    @FXML
    private CheckBox autoTag;

    @FXML
    private CheckBox visibleBox;

    public CategoryItemController(CategoriesViewController categoriesViewController) {
    	// The layout uses this object as both root and controller, so load() fills the @FXML
    	// fields; if loading fails the error is only printed and those fields stay null.
    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/CategoriesView/Item/CategoryItemView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		try { loader.load(); } catch (IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
		
		this.categoriesViewController = categoriesViewController;
		// setUp is queued on the FX thread and runs after the constructor returns, not inside it.
		Platform.runLater(this::setUp);
    }
    
    public CategoryItemController(CategoriesViewController categoriesViewController, Category categorie) {
    	FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/CategoriesView/Item/CategoryItemView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		try { loader.load(); } catch (IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
		
		this.categoriesViewController = categoriesViewController;
		this.categorie = categorie;
		Platform.runLater(this::setUp);
    }
    
    private void setUp() {
    	
    	btDelete.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("categories_tooltip_delete")));
    	btRename.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("categories_tooltip_rename")));
    	
    	btLoad.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("categories_tooltip_load")));
    	btUnload.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("categories_tooltip_unload")));
    	
    	mainHolder.setVisible(categorie != null);
    	
    	if(categorie != null) {
    		// The button bar holding the add button is dropped from rows that stand for a real
    		// category.
    		getChildren().remove(buttonHolder);
    		l_Name.setText(categorie.getName());
    		
    	
    		// The box gets the model value before the listener below is attached, so setting this
    		// initial value does not trigger that listener.
    		autoTag.setSelected(categorie.isAutoTag());
    		autoTag.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,Boolean newValue) {
					categorie.setAutoTag(newValue);
				}
			});
    		
    		visibleBox.setSelected(categorie.isDisplay());
    		visibleBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,Boolean newValue) {
					categorie.setDisplay(newValue);
				}
			});
    		
    		// Clearing first lets reload rebuild the list without duplicates; each stored tag gets
    		// a row switched to display mode by setTag.
    		tagHolder.getChildren().clear();
    		for(String item : categorie.getTags()) {
    			TagItemController tagItemController = new TagItemController(this);
    			tagItemController.setTag(item);
    			tagHolder.getChildren().add(tagItemController);
    		}
    		
    		// One more row, left in add mode, is appended after the stored tags for entering a new
    		// tag.
    		tagHolder.getChildren().add(new TagItemController(this));
    	} else {
    		// Placeholder row only: its add button delegates category creation to the parent view.
    		btAdd.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					categoriesViewController.addNewCategoryAction();
				}
			});
    	}
    	
    }

    @FXML
    void deleteAction() {
    	categoriesViewController.deleteCategory(categorie);
    }
    
    @FXML
    void renameAction() {
    	categoriesViewController.changeNameCategoryAction(categorie);
    }

    @FXML
    void loadAction(MouseEvent event) {
    	// Holding Ctrl while clicking makes the change exclusive, so packages outside this
    	// category get the opposite state.
    	changeState(true, event.isControlDown());
    }

    @FXML
    void unloadAction(MouseEvent event) {
    	changeState(false, event.isControlDown());
    }
    
    public Category getCategory() {
		return categorie;
	}

    public void reload() {
		setUp();
	}

	/**
	 * Called from a tag row's remove button; it updates the category model and then drops that row
	 * from the pane.
	 */
	public void removeTag(TagItemController tagItem, String tag) {
		categorie.removeTag(tag);
		tagHolder.getChildren().remove(tagItem);
	}

	/**
	 * Called once a tag row commits a new tag, so another add row follows the committed one.
	 */
	public void addNewBasicTag() {
		tagHolder.getChildren().add(new TagItemController(this));
	}

	/**
	 * With load true and exclusive true, packages in this category are activated and all others
	 * deactivated; with exclusive false, the others keep their state.
	 */
	private void changeState(boolean load, boolean exclusive) {
		MainViewController mainViewController = categoriesViewController.getMainViewController();
		CentralController centralController = mainViewController.getCentralController();
		
		// The loading popup is opened on the calling thread before the worker starts, so progress
		// updates have a view to go to.
		LoadingViewController loadingViewController = new LoadingViewController(mainViewController, null);
		String message = GlobalValues.bundle.getString("categories_loading_load");
		if(!load) {
			message = GlobalValues.bundle.getString("categories_loading_unload");
		}
		
		loadingViewController.lable.setText(message);
		mainViewController.openCustomLoadingPopUp(loadingViewController);

		new Thread(new Runnable() {
			@Override
			public void run() {
				ItemsController itemsController = centralController.itemsController;
				Collection<model.Package> packages = itemsController.fastMap.values();
				int count = 0;
				int categoryId = categorie.getId();
				// Progress is reported after every package as count of size, for example 3 of 10
				// after the third; updateUI is called from this worker thread.
				int size = packages.size();
				for(model.Package item : packages) {
					if(item.hasCategory(categoryId)) {
						PackageUtils.setActiveState(item, load);
					} else if (exclusive){
						PackageUtils.setActiveState(item, !load);
					}
					count++;
					loadingViewController.updateUI(size, count);
				}
				
				// The popup stays up half a second after the last package, then is closed through
				// Platform.runLater on the FX thread.
				try { Thread.sleep(500L); } catch (InterruptedException e) { e.printStackTrace(); }
				Platform.runLater(() -> mainViewController.closePopup());
			}
		}).start();
	}

}
