/*
 * A loading popup that loads its FXML layout onto itself and, when built, schedules one background
 * job picked by a LoadingType. The jobs re-read the values of every known package, enable or
 * disable all mod files by renaming them, export and analyze the thumbnail cache (optionally
 * moving it to the trash), or hand this popup to the game info controller for a base game list or
 * relation check. Each job runs on a new thread and posts progress to the bar and labels through
 * Platform.runLater, because JavaFX nodes may only be changed on the FX thread. Most paths finish
 * with delayedReturn, which waits 300 ms and then asks the main view to close the popup.
 */
package view.MSGView.Loading;

import controller.CentralController;
import controller.GameInfoController;
import controller.IOController;
import controller.ItemsController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;

import model.Enums.LoadingType;
import model.PackFileCollection;
import model.Package;
import model.Settings;

import utils.Basics;
import utils.GlobalValues;
import utils.PackageHandler;

import view.MainView.MainViewController;

public class LoadingViewController extends BorderPane {
	public CentralController centralController;
	public MainViewController mainViewController;
	/**
	 * Number of failed recalculateValues tries; it is never reset, and on the third failure the
	 * popup closes without calculating.
	 */
	private int attempt=0;
	
	@FXML public ProgressBar bar;
	@FXML public Label text;
	/**
	 * lable holds the job title, while text shows the progress figure, such as "25%" or "3/10".
	 */
	@FXML public Label lable;
	
	

	//counts files that could not be renamed
	private int errors=0;
	
	public LoadingViewController(MainViewController mainViewController, LoadingType type) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Loading/LoadingView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);

		try {
			// If loading fails, the exception is only printed and the @FXML fields stay unset.
			loader.load();
		} catch (IOException e) {
			System.out.println(e.getMessage()+" "+ e.getCause());
		}
		
		this.mainViewController = mainViewController;
		this.centralController = mainViewController.getCentralController();
		
		// Jobs are deferred with runLater so they start after the constructor returns. Each
		// starter sets the title on the FX thread before it spawns its worker. A type that matches
		// none of these cases starts nothing and nothing here closes the popup.
		if (type == LoadingType.RECALCULATE) {
			Platform.runLater(this::recalculateValues);
		}
		if (type == LoadingType.LOAD) {
			Platform.runLater(this::loadAll);
		}
		if (type == LoadingType.UNLOAD) {
			Platform.runLater(this::unloadAll);
		}	
		if (type == LoadingType.ANALYZE_CACHE) {
			Platform.runLater(this::reanalyzeCache);
		}
		if (type == LoadingType.GAME_LIST) {
			Platform.runLater(this::calculateGameList);
		}
		if (type == LoadingType.ANALYZE_DELETE_CACHE) {
			Platform.runLater(this::analyzeAndDeleteCache);
		}
		if (type == LoadingType.CHECK_RELATIONS) {
			Platform.runLater(this::checkRelations);
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	///ANALYZE CACHE FILE
	///////////////////////////////////////////////////////////////////////////////////////////////
	private void analyzeAndDeleteCache() {
		lable.setText(GlobalValues.bundle.getString("pop_loading_analyze_title_1"));
		
		// analyzeAndDeleteCache and reanalyzeCache differ only in the delete flag passed to
		// analyzeThread.
		Thread t1 = new Thread(new Runnable() {
			public void run()
			{
				analyzeThread(true);
			}
		});  
		
		t1.start();
	}
	private void reanalyzeCache() {
		lable.setText(GlobalValues.bundle.getString("pop_loading_analyze_title_1"));
		
		Thread t1 = new Thread(new Runnable() {
			public void run()
			{
				analyzeThread(false);
			}
		});  
		
		t1.start();
	}


	/**
	 * RECALCULATE ALL PACKAGE VALUES
	 */
	private void recalculateValues() {
		lable.setText(GlobalValues.bundle.getString("pop_loading_recalc_title"));
		try {
			ItemsController itemsController = centralController.itemsController;
			Collection<Package> packages =itemsController.fastMap.values();
			// values() is a live view of the map, so it is copied into a list that the worker can
			// walk by index.
			List<Package> list = new ArrayList<Package>(packages);

			Thread t1 = new Thread(new Runnable() {  
				public void run()
				{
					calculationThread(list);
				}
			});  

			t1.start();
		} catch (Exception e) {
			// This catches failures while building the list or starting the thread. With attempt
			// starting at 0, the first and second failures (attempt 1 and 2) retry by recursion,
			// and the third (attempt 3) closes the popup.
			attempt++;
			if (attempt<3) {
				recalculateValues();
			} else {//Not calculated due to error
				delayedReturn();
			}
		}
	}

	private void calculateGameList() {
		lable.setText(GlobalValues.bundle.getString("pop_loading_recalc_title"));
		
		GameInfoController gameInfoController = centralController.getGameInfoController();
		// Inside the anonymous Runnable, this would mean the Runnable, so the outer instance is
		// captured first and passed on.
		LoadingViewController loadingViewController = this;
		
		Thread t1 = new Thread(new Runnable() {  
			public void run()
			{
				gameInfoController.calculateBaseGameList(loadingViewController);
			}
		});  
		t1.start();
	}
	private void checkRelations() {
		lable.setText(GlobalValues.bundle.getString("pop_loading_relations"));
		
		GameInfoController gameInfoController = centralController.getGameInfoController();
		LoadingViewController loadingViewController = this;
		
		Thread t1 = new Thread(new Runnable() {  
			public void run()
			{
				gameInfoController.calculateRelations(loadingViewController);
			}
		});  
		t1.start();
	}

	/**
	 * Load all files
	 */
	private void loadAll() {
		lable.setText(GlobalValues.bundle.getString("pop_loading_loadAll_title"));
		Thread t1 = new Thread(new Runnable() {
			public void run()
			{
				loadThread(true);
			}
		});  

		t1.start();
	}

	/**
	 * Unload all files
	 */
	private void unloadAll() {
		lable.setText(GlobalValues.bundle.getString("pop_loading_unloadAll_title"));
		Thread t1 = new Thread(new Runnable() {
			public void run()
			{
				loadThread(false);
			}
		});  

		t1.start();
	}
	/**
	 * This thread calculates the package values for a seperate thread 
	 */
	private void calculationThread(List<Package> list) {
		// For each non-null package whose file still exists as a regular file, the values are
		// re-read from disk, only casp and cobj are copied onto the existing item, and the item is
		// saved. Progress advances for every entry, including null ones, so the bar reaches 100%.
		Settings settings = centralController.getStructure().getSettings();
		int size = list.size(); //size of packages
		for (int i=0;i<list.size();i++) {
			Package item = list.get(i);
			if (item != null) {
				File f = item.getFile();
				//check if file exists and is a file
				if (f!=null && f.exists() && f.isFile()) {
					Package loaded = PackageHandler.onlyValues(f,settings);
					
					//override casp and cobj
					item.setCasp(loaded.getCasp());
					item.setCobj(loaded.getCobj());
					
					//save the item
					IOController.savePackage(item, settings);
				}
				// i+1 is copied into an effectively final local so the lambda can use it. With
				// size 4 and i = 0, the bar shows 0.25 and the text shows "25%".
				int index = i+1;
				Platform.runLater(()-> {
					double per = percent(size,index);
					bar.setProgress(per);
					text.setText((int)(per*100)+"%");
				});
			} else {
				int index = i+1;
				Platform.runLater(()-> {
					double per = percent(size,index);
					bar.setProgress(per);
					text.setText((int)(per*100)+"%");
				});
			}
		}	
		delayedReturn();
	}


	/**
	 * load true renames disabled files to their enabled extension, and false does the reverse. A
	 * null path or a path that is not a directory closes the popup at once, without the delay.
	 */
	private void loadThread(boolean load) {
		String path = mainViewController.getCentralController().getStructure().getSettings().getPath(); 
		//open folder
		if (path==null) {
			mainViewController.closePopup();
			return;//pathwas null
		} else {
			File folder = new File(path);
			//not a folder
			if (!folder.exists() || !folder.isDirectory()) { 
				mainViewController.closePopup();
				return;
			} else {
				//scan folder
				PackFileCollection collection = new PackFileCollection(folder);
				int size = collection.getSize();
				
				//rename file
				List<File> files = collection.getFilesList();
				for (int i=0;i<files.size();i++) {
					File current = files.get(i);
					//give percentage
					int pos = i+1;
					// The cast avoids integer division. With pos 3 and size 10, the bar gets 0.3
					// and the text shows "3/10".
					double currentPercentage = ((double) pos/size);
					renameFile(current,mainViewController.getCentralController().itemsController, load);
					
					//write to screen
					Platform.runLater(()-> bar.setProgress(currentPercentage));
					Platform.runLater(()-> text.setText(pos + "/"+size));
				}

				//with some delay close this window
				delayedReturn();
			}
		}
	}

	/**
	 * This method switches a file between its enabled and disabled extension
	 * 
	 * @param item the original file
	 * @param itemsController the items controller mnanging the filemap
	 * @param load if true the package will be turned into a .package file, otherwise a .packageOFF file
	 */
	private void renameFile(File item,ItemsController itemsController, boolean load) {
		// The package is looked up by its cleaned name before renaming, so a successful rename can
		// point the map entry at the new File.
		Package pack = itemsController.fastMap.get(Basics.cleanName(item.getName())); //clean name and get the package from map

		//.packageOFF
		if (item.getName().endsWith(".packageOFF") && load) {
			String nName = item.getName().replace(".packageOFF", ".package");
			File nFile = new File(item.getParentFile().getAbsolutePath()+File.separator+nName);
			if (!item.renameTo(nFile)) {
				errors++;
			} else {
				//also assign new File to packags
				if (pack!=null) {
					pack.setFile(nFile);
				}
			}
			return;
		}

		//.ts4scriptOFF
		if (item.getName().endsWith(".ts4scriptOFF") && load ) {
			String nName = item.getName().replace(".ts4scriptOFF", ".ts4script");
			File nFile = new File(item.getParentFile().getAbsolutePath()+File.separator+nName);
			if (!item.renameTo(nFile)) {
				errors++;
			} else {
				//also assign new File to packags
				if (pack!=null) {
					pack.setFile(nFile);
				}
			}
			return;
		}

		//.package
		if (item.getName().endsWith(".package") && !load) {
			String nName = item.getName().replace(".package", ".packageOFF");
			File nFile = new File(item.getParentFile().getAbsolutePath()+File.separator+nName);
			if (!item.renameTo(nFile)) {
				errors++;
			} else {
				//also assign new File to packags
				if (pack!=null) {
					pack.setFile(nFile);
				}
			}
			return;
		}

		//.ts4script
		if (item.getName().endsWith(".ts4script") && !load) {
			String nName = item.getName().replace(".ts4script", ".ts4scriptOFF");
			File nFile = new File(item.getParentFile().getAbsolutePath()+File.separator+nName);
			if (!item.renameTo(nFile)) {
				errors++;
			} else {
				//also assign new File to packags
				if (pack!=null) {
					pack.setFile(nFile);
				}
			}
			return;
		}
		// Reached when no case fits. For example, "a.package" with load true matches none of the
		// four checks and counts as an error.
		errors++;
	}

	/**
	 * return the percentage 
	 * @param max
	 * @param value
	 * @return percent
	 */
	private double percent(int max, int value) {
		// Returns value/max as a fraction from 0 to 1. For example, max 4 and value 3 give 300.0/4
		// = 75.0, which becomes 0.75. Because this is double arithmetic, a max of 0 gives Infinity
		// or NaN rather than an exception.
		double per = (100.0*value)/max;
		return per/100;
	}

	public void delayedReturn() {
		// The sleep runs on its own thread so a caller on the FX thread is not blocked. An
		// interrupted sleep is ignored, and the close still follows.
		Thread sleep = new Thread(new Runnable() {
			public void run()
			{
				//close loading dialog after a while
				try {
					Thread.sleep(300);
				} catch (Exception e) {}
				Platform.runLater(()-> mainViewController.closePopup());
			}
		}); 
		sleep.start();
	}

	/**
	 * Background thread to export the Cache THumbnail data
	 */
	private void analyzeThread(boolean delete) {
		
		//export data
		int result = centralController.getIoController().exportLocalCacheThumbnails();
		
		//write to label
		Platform.runLater(()-> lable.setText(GlobalValues.bundle.getString("pop_loading_analyze_title_2")));
		
		//analyze items map
		if (result == 0) {
			// A result of 0 means the export succeeded. Only then are the map items checked, and
			// the bar and title label are handed over for that check to update.
			centralController.getItemsController().checkForCacheThumbnails(centralController.getStructure().getSettings(),bar,lable);
		}
		
		//export failed
		if (result != 0) {
			centralController.getMainViewController().displayMessage(GlobalValues.bundle.getString("error_noCacheFileFound"), 2000, 200);	
		}
		
		//write to label
		Platform.runLater(()-> lable.setText(GlobalValues.bundle.getString("pop_loading_analyze_title_3")));
		
		//delete Cache Thumbnail
		Settings settings = centralController.getStructure().getSettings();
		// This runs whatever the export result was. A missing Sims folder shows a message and
		// closes.
		String simsFolder = settings.getSimsFolderPath();
		if (simsFolder==null) {
			centralController.getMainViewController().displayMessage(GlobalValues.bundle.getString("error_noSimsFolder"), 2000, 200);
			delayedReturn();
			return;
		}
		//locate localthumbcache.package in the sims folder
		File folder = new File(simsFolder);
		if (folder.exists() && folder.isDirectory()) {
			
			
			// A missing cache file shows a message and closes. It is moved to the trash only when
			// delete is true. A Sims path that is not a directory just closes.
			File cacheFile = new File(folder.getAbsolutePath()+File.separator+"localthumbcache.package");
			if (!cacheFile.exists()) {
				centralController.getMainViewController().displayMessage(GlobalValues.bundle.getString("error_noCacheFileFound"), 2000, 200);
				delayedReturn();
				return;
			}
			if (delete) {
				//remove cache file
				Basics.moveToTrash(cacheFile);
			}
			delayedReturn();
		} else delayedReturn();
	}
	
	/**
	 * Public progress hook that any worker thread may call, because the update is posted to the FX
	 * thread. It uses the same percent formatting as calculationThread.
	 */
	public void updateUI(int size, int index) {
		Platform.runLater(()-> {
			double per = percent(size,index);
			bar.setProgress(per);
			text.setText((int)(per*100)+"%");
		});
	}
	
	/**
	 * Sets the title label from any thread through runLater.
	 */
	public void setText(String text) {
		Platform.runLater(()-> lable.setText(text));
	}
}
