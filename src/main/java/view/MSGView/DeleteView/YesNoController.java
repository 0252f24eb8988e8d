/*
 * Yes/no confirmation popup with three ways to build it. A type key picks localised deletion
 * texts, and a Runnable passed with a type or with custom texts runs on yes after the popup
 * closes. For "delete" and "deleteMulti" without a Runnable, setToDelete must be called before yes
 * is pressed. The packages are then deleted on a worker thread behind a loading popup, and
 * afterwards every affected pack view is redrawn on the FX thread.
 */
package view.MSGView.DeleteView;

import controller.CentralController;
import controller.SelectionController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import utils.Basics;
import utils.GlobalValues;
import utils.PackageUtils;

import view.ItemViews.PackageItemViewController;
import view.MSGView.Loading.LoadingViewController;
import view.MainView.MainViewController;
import view.PackView.PackViewController;

public class YesNoController extends BorderPane {
	
	public CentralController centralController;
	public MainViewController mainViewController;
	
	/**
	 * Stays null with the custom-text constructor, so yesAction then does nothing unless a
	 * Runnable was given.
	 */
	private String type;

    @FXML
    private Label title;

    @FXML
    private Label text;

    @FXML
    private Button btYes;

    @FXML
    private Button btNo;
    
    /**
     * Must be set through setToDelete before a delete-type yes is handled, because both delete
     * branches read it.
     */
    private List<model.Package> toDelete;
    
    /**
     * When non-null, this takes precedence over the type in yesAction.
     */
    private Runnable yesAction = null;

	public YesNoController(MainViewController mainViewController, String type) {
		
		FXMLLoader loader= new FXMLLoader(this.getClass().getResource("/view/MSGView/DeleteView/YesNoView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
	    loader.setController(this);
	    try {
	        loader.load();
	    } catch (IOException e) {
	        System.out.println(e.getMessage() + " " + e.getCause());
	    }
	    this.mainViewController = mainViewController;
	    this.centralController = mainViewController.getCentralController();

	    this.type = type;
	    
	    setUp();
	}
	
	public YesNoController(MainViewController mainViewController, Runnable yesAction, String type) {
		
		FXMLLoader loader= new FXMLLoader(this.getClass().getResource("/view/MSGView/DeleteView/YesNoView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
	    loader.setController(this);
	    try {
	        loader.load();
	    } catch (IOException e) {
	        System.out.println(e.getMessage() + " " + e.getCause());
	    }
	    this.mainViewController = mainViewController;
	    this.centralController = mainViewController.getCentralController();
	    
	    this.yesAction = yesAction;

	    this.type = type;
	    
	    setUp();
	}
	
	public YesNoController(MainViewController mainViewController, Runnable yesAction, String msg, String title, String buttonText){
		FXMLLoader loader= new FXMLLoader(this.getClass().getResource("/view/MSGView/DeleteView/YesNoView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
	    loader.setController(this);
	    try {
	        loader.load();
	    } catch (IOException e) {
	        System.out.println(e.getMessage() + " " + e.getCause());
	    }
	    this.mainViewController = mainViewController;
	    this.centralController = mainViewController.getCentralController();
	    
	    this.yesAction = yesAction;

	    // The texts are applied after the constructor returns; setUp is not called because no type
	    // is set.
	    Platform.runLater(() ->{
		    text.setText(msg);
		    this.title.setText(title);
		    
		    btYes.setText(buttonText);
		    
	    });
	}
	
	private void setUp() {
		// Any other type keeps the texts from the FXML.
		switch (type) {
		case "delete":
			title.setText(GlobalValues.bundle.getString("pop_deleteS_T"));
			text.setText(GlobalValues.bundle.getString("pop_deleteS_M"));
			break;
			
		case "deleteMulti":
			title.setText(GlobalValues.bundle.getString("pop_deleteM_T"));
			text.setText(GlobalValues.bundle.getString("pop_deleteM_M"));
			break;
			
		// yesAction has no case for this type, so it acts only through a Runnable.
		case "deleteCategory":
			title.setText(GlobalValues.bundle.getString("categories_Delete_Title"));
			text.setText(GlobalValues.bundle.getString("categories_Delete_Info"));
			break;

		default:
			break;
		}
	}
	
    @FXML
    void noAction(ActionEvent event) {
    	mainViewController.closePopup();
    }

    @FXML
    void yesAction(ActionEvent event) {
    	if(yesAction != null) {
    		// The popup is closed before the action runs.
    		noAction(null);
    		yesAction.run();
    		return;
    	}
    	
    	if(type == null)return;
    	switch (type) {
		case "delete":
		{
			PackageItemViewController item = null;
			// The view item is resolved before deleteList starts; removeSelected then runs right
			// away, while the worker thread may still be deleting.
			if(toDelete.size() == 1)item = centralController.getItemsController().getItem(toDelete.get(0));
			
			deleteList();
			
			if(item != null)centralController.selectionController.removeSelected(item);
			break;
		}
		case "deleteMulti":
		{
			deleteList();
			// The selection is cleared at once, not after the deletion finishes.
			centralController.selectionController.clearSelected();
			break;
		}
		default:
			break;
		}
    }
    
    public void setToDelete(List<model.Package> toDelete) {
    	this.toDelete = toDelete;
    }
    
    private void deleteList() {
    	// The loading popup takes the place of this one and is closed in the runLater block at the
    	// end.
    	LoadingViewController loadingViewController = new LoadingViewController(mainViewController, null);
		loadingViewController.setText(GlobalValues.bundle.getString("pop_loading_delete"));
		mainViewController.openCustomLoadingPopUp(loadingViewController);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SelectionController sc = centralController.selectionController;
				//Moved to a individual list to ensure that the packViewControllers have no duplicates
				List<PackViewController> controllers = new ArrayList<>();
				controllers.addAll(Basics.getRelatedControllers(toDelete, mainViewController));
				
				int index = 0;
				final int size = toDelete.size();
				
		    	for(model.Package item : toDelete) {
		    		PackViewController packViewController = null;
		    		
		    		// The item's view is looked up in the selection first and then in the items
		    		// controller.
		    		PackageItemViewController c = sc.getPackageViewItem(item);
		    		if(c == null)c = centralController.itemsController.getItemOrEmpty(item);
		    		
		    		if(c != null)packViewController = c.getPackViewController();
		    		
		    		if(packViewController != null && !controllers.contains(packViewController)) {
		    			controllers.add(packViewController);
		    		}
		    		
		    		// For a single-package delete, the pack view of the selection's single item is
		    		// also added for redrawing.
		    		if(toDelete.size() == 1 && sc.getSingleItem() != null && sc.getSingleItem().getPackViewController() != null) {  
		    			controllers.add(sc.getSingleItem().getPackViewController());
		    		}
		    		
					// The deletion runs on this worker thread, one package after another.
					PackageUtils.deletePackage(item, centralController.itemsController, centralController.getStructure().getSettings());
					
					// Progress is reported after each deletion; with 3 packages, the calls pass 0,
					// 1 and 2, and the final call below passes 3.
					loadingViewController.updateUI(size, index);
					index++;
				}
		    	loadingViewController.updateUI(size, index);
		    	// Back on the FX thread, closes the loading popup, marks each collected pack view
		    	// as changed and redraws it, and refreshes the problem panel if it is active.
		    	Platform.runLater(() -> {
		    		mainViewController.closePopup();
			    	
			    	for(PackViewController it : controllers) {
			    		it.setChange(true);
			    		it.redoGrid();
			    	}
			    	if(mainViewController.isProblemActive())mainViewController.getProblemViewController().updateSelectedPanel();
		    	});
			}
		}).start();
    }
}
