/*
 * Popup showing which categories a set of selected packages belong to, and letting the user assign
 * or remove a category for all of them at once. setup fills the choice box with category names
 * plus a "-" entry, then loadListView counts per category how many selected packages carry it. It
 * adds one row per category, marked complete when every selected package has it. Assigning and
 * removing update both the packages and the category, set a change flag and rebuild the list.
 * goBack closes the popup and, only after a change, refreshes each package's item view and saves
 * the package.
 */
package view.CategoriesView.Popup;

import controller.IOController;
import controller.ItemsController;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import model.Category;

import utils.Basics;
import utils.GlobalValues;

import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;

public class CategoriesPopupController extends BorderPane{
	
	private MainViewController mainViewController;
	
	private List<model.Package> selection;

	@FXML
    private ChoiceBox<String> categoriesBox;
	/**
	 * Maps displayed names back to categories; if two categories share a name, the later one in
	 * the list wins.
	 */
	private HashMap<String, Category> categoryHashMap = new HashMap<>();

    @FXML
    private ListView<CategoriesPopupItemController> activeList;
    /**
     * Number of selected packages that carry each category, rebuilt on every loadListView.
     */
    private HashMap<Category, Integer> countMap = new HashMap<>();

    @FXML
    private Label no_Categories;

    @FXML
    private HBox special;

    @FXML
    private VBox specialHolder;

	private boolean change = false;
    
	public CategoriesPopupController(MainViewController mainViewController, List<model.Package> selection) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/CategoriesView/Popup/CategoriesPopupView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		try { loader.load(); } catch (IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
		
		this.mainViewController = mainViewController;
		this.selection = selection;
		Platform.runLater(this::setup);
	}
	
	private void setup() {
		List<Category> categoryList = mainViewController.getCentralController().getStructure().getCategories();
		categoriesBox.getItems().clear();
		categoryHashMap.clear();
		
		for(Category item : categoryList) {
			String name = item.getName();
			categoriesBox.getItems().add(name);
			categoryHashMap.put(name, item);
		}
		
		// "-" has no entry in categoryHashMap, so assigning while it is selected does nothing.
		categoriesBox.getItems().add("-");
		categoriesBox.setValue("-");
		loadListView();
	}
	
	private void loadListView() {
		countMap.clear();
		activeList.getItems().clear();
		
		HashMap<Integer, Category> map = mainViewController.getCentralController().getStructure().getCategoryIDMap();
		for(model.Package item : selection) {
			// Category ids missing from the structure's ID map are skipped and do not count.
			for(int value : item.getCategories()) {
				if(map.containsKey(value)) {
					Category c = map.get(value);
					if(countMap.containsKey(c)) {
						countMap.put(c, countMap.get(c) + 1);
					} else {
						countMap.put(c, 1);
					}
				}
			}
		}
		
		int totalSize = selection.size();		
		boolean hasUncompleted = false;
		
		for(Category item : countMap.keySet()) {
			// With 3 packages selected, a category found on 2 is partial and gets an add button;
			// found on 3, it is complete.
			boolean complete = totalSize <= countMap.get(item);
			activeList.getItems().add(new CategoriesPopupItemController(this, item, complete));
			if(!complete) {
				hasUncompleted = true;
			}
		}
		
		no_Categories.setVisible(countMap.keySet().size() == 0);
		
		if(!hasUncompleted) {
			// The hint box is removed when no category is partial, including when the selection
			// has no categories at all.
			specialHolder.getChildren().remove(special);
		}
	}

    @FXML
    void goBack() {
    	mainViewController.closePopup();
    	// Saving happens only after an assign or remove; each package's existing item view, if
    	// any, redraws its categories first.
    	if(change) {
    		for(model.Package item : selection) {
    			ItemsController itemsController = mainViewController.getCentralController().itemsController;
    			PackageItemViewController packageItemViewController = itemsController.getPackItemIfExists(item);
    			
    			if(packageItemViewController != null) {
    				packageItemViewController.displayCategories();
    			}
    			
    			IOController.savePackage(item, mainViewController.getCentralController().getStructure().getSettings());
    		}
    	}
    }
    
    @FXML
    void assignCategoriesAction() {
    	String value = categoriesBox.getValue();
    	
    	if(categoryHashMap.containsKey(value)) {
    		assignCategory(categoryHashMap.get(value));
    	}
    }

	public void assignCategory(Category category) {
		change = true;
		for(model.Package item : selection) {
			item.addCategory(category.getId());
			// The category tracks packages by their cleaned file name, while the package tracks
			// the category by id.
			category.addPackage(Basics.cleanName(item.getFile().getName()));
		}
		
		loadListView();
	}
	
	public void removeCategory(Category category) {
		change = true;
		for(model.Package item : selection) {
			item.removeCategory(category.getId());
			category.removePackage(Basics.cleanName(item.getFile().getName()));
		}
		
		loadListView();
	}
}
