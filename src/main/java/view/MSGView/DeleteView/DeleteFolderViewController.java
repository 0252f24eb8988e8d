/*
 * Confirmation popup for deleting a folder, opened from either a folder item or a pack view;
 * whichever one is passed supplies the folder and is updated once the folder is gone. delOp1 first
 * moves the folder's recognised packages into the folder at the settings path on a worker thread.
 * It trashes the folder only if no file remains anywhere under it, and otherwise shows this popup
 * again with its error label. delOp2 trashes the folder with its contents as they are. After
 * layout, both option buttons are given the wider button's width.
 */
package view.MSGView.DeleteView;

import controller.CentralController;
import controller.ItemsController;
import controller.SelectionController;

import java.io.File;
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

import model.PackFileCollection;
import model.Settings;

import utils.Basics;
import utils.GlobalValues;

import view.MainView.MainViewController;
import view.PackView.PackViewController;
import view.PacksView.FolderItemController;

public class DeleteFolderViewController extends BorderPane {
	
	public CentralController centralController;
	public MainViewController mainViewController;
	
	private PackViewController packViewController = null;
	private FolderItemController folderItemController = null;
	
    @FXML
    private Button btNo;

    @FXML
    private Button bt1;

    @FXML
    private Button bt2;
    
    @FXML
    private Label error;
    
    @FXML
    private Label info;
   
    private File base;

    //For Folders
    public DeleteFolderViewController(MainViewController mainViewController, FolderItemController folderItemController) {
		
		// Unlike the pack-view constructor, this one applies no light-mode or corner styling.
		FXMLLoader loader= new FXMLLoader(this.getClass().getResource("/view/MSGView/DeleteView/DeleteFolderView.fxml"));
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

	    this.folderItemController = folderItemController;
	    
	    Platform.runLater(this::buttonWidth);
	}
    
    //Called later to ensure that the actual button width gets used and not a vague estimation
    private void buttonWidth() {
    	// Gives both buttons the wider button's current width; for example, widths 120 and 90 give
    	// both a preferred width of 120.
    	double w1 = bt1.getWidth();
    	double w2 = bt2.getWidth();
    	
    	// When both buttons are under 100 wide, nothing changes; for example, 80 and 95 keep their
    	// own widths.
    	if(w1 < 100 && w2 < 100)return;
    	
    	// Equal widths take the else branch, which uses the same value.
    	if(w1 > w2) {
    		bt1.setPrefWidth(w1);
    		bt2.setPrefWidth(w1);
    	}else {
    		bt1.setPrefWidth(w2);
    		bt2.setPrefWidth(w2);
    	}
    }
    
    //For pack views
    public DeleteFolderViewController(MainViewController mainViewController, PackViewController packViewController) {
		
		FXMLLoader loader= new FXMLLoader(this.getClass().getResource("/view/MSGView/DeleteView/DeleteFolderView.fxml"));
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
	
	    this.packViewController = packViewController;
	    
	    if(GlobalValues.lightMode)Basics.setLightMode(this);
	    if(!GlobalValues.roundedCorners)Basics.removeCorners(this);
	    
	    
	    Platform.runLater(this::buttonWidth);
	}
    
    
    @FXML
    void noAction(ActionEvent event) {
    	mainViewController.closePopup();
    }

    @FXML
    void delOp1(ActionEvent event) {
    	// The folder is read again from whichever view was given, at the moment of the click.
    	setBase();
    	if(base == null || !base.exists())return;
    	
    	
    	Settings s = centralController.getStructure().getSettings();
    	
    	//The first part moves the content of the folder to the unsorted folder
    	File unsorted = new File(s.getPath());
    	
    	// If the settings path is missing or is not a directory, nothing is moved or deleted and
    	// the popup stays open.
    	if(!unsorted.exists() || !unsorted.isDirectory())return;

    	
    	PackFileCollection pfc = new PackFileCollection(base);
    	List<File> files = pfc.getFilesList();
    	List<model.Package> packages = new ArrayList<model.Package>();
    	
    	ItemsController ic = centralController.itemsController;
    	
    	// Only files whose cleaned name matches a known package are moved; any other content stays
    	// behind and makes hasFiles true below.
    	for(File item : files) {
    		String cleanName = Basics.cleanName(item.getName());
    		model.Package p = ic.getPackItem(cleanName);
    		if(p != null) {
    			packages.add(p);
    		}
    	}
    	SelectionController sc = centralController.selectionController;
    	// The move runs on the returned thread, which is joined below.
    	Thread move = sc.moveItemsToFolder(packages, unsorted);
    	
    	//the move runs in a thread of its own: check the folder once it has finished
    	new Thread(() -> {
    		// The wait happens on its own thread so the FX thread stays free, and the UI work is
    		// handed back through runLater.
    		try {
    			move.join();
    		} catch (InterruptedException e) {
    			// If the wait is interrupted, the message is printed and the folder check still
    			// runs.
    			System.out.println(e.getMessage() + " " + e.getCause());
    		}
    		Platform.runLater(() -> {
    			// Any file left at any depth keeps the folder; the popup is shown again with the
    			// info label hidden and the error label visible.
    			if(hasFiles(base)) {
    				info.setVisible(false);
    				error.setVisible(true);
    				mainViewController.openPopUpStuff(); //the loading popup replaced this one
    				mainViewController.getOverlay().setCenter(this);
    			}else {
    				// deleteClose acts only once the trash step has really removed the folder.
    				Basics.moveToTrash(base);
    				deleteClose();
    			}
    		});
    	}).start();
    }

    @FXML
    void delOp2(ActionEvent event) {
    	setBase();
    	if(base == null || !base.exists())return;

    	// Trashes the folder with all of its packages inside, without moving them first.
    	Basics.moveToTrash(base);
    	deleteClose();
    }

    /**
     * Recurses depth-first and returns true at the first regular file; a null listing also counts
     * as having files, so the folder is kept. A folder holding only empty subfolders "a" and "b"
     * returns false.
     */
    private boolean hasFiles(File folder) {
    	File[] files = folder.listFiles();

    	if (files == null)return true;
    	if (files.length == 0)return false;

    	for (File item : files) {
    		if (item.isFile())return true;
    		
			if (item.isDirectory()) {
				if (hasFiles(item)) return true;
			}
		}
		
    	return false;
    }
    
    private void setBase() {
    	// Only the view passed to the constructor is non-null, so exactly one of these two lines
    	// assigns.
    	if(packViewController != null)base = packViewController.getBase();
    	if(folderItemController != null)base = folderItemController.getBase();
    }
    
    private void deleteClose() {
    	// The views are updated and the popup is closed only if the folder no longer exists;
    	// otherwise the popup stays open.
    	if(base != null && !base.exists()) {
    		if(packViewController != null)packViewController.removeThis();
        	if(folderItemController != null) folderItemController.removeFolderFromFoldersList();
    		noAction(null);
    	}
    }
}
