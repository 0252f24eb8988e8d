/*
 * Asks where to move a list of packages. The top-level choice box lists the directories in the
 * settings path plus an unsorted entry that stands for the path itself. Picking an entry records
 * the target folder and, when subfolder moves are on, nests SubFolderViewController rows that
 * report deeper picks back through setFolder and setSubCount. The Yes button hands the list and
 * the last recorded folder to the selection controller, and setSubCount grows the popup by one row
 * height per nesting level.
 */
package view.MSGView.Move;

import controller.CentralController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class MsgMoveViewController extends BorderPane
{
	public CentralController centralController;
	public MainViewController mainViewController;

	/**
	 * Its size picks the single or multiple wording in setUp.
	 */
	private List<model.Package> list;
	@FXML
	private ChoiceBox<String> choice;
	@FXML
	private Label title;
	@FXML
	private Label text;
	@FXML
	private Button buttonYes;
	@FXML
	private VBox holder;
	private int selectedIndex;

	/**
	 * Maps each displayed choice text to its folder; rebuilt in setUp.
	 */
	private HashMap<String, File> map = new HashMap<>();
	private double height = 35;
	private double baseHeight = 220;
	private int subFolders = 0;

	/**
	 * Null until a choice is made, then overwritten by each top-level or nested pick.
	 */
	private File selectedFolder = null;

	/**
	 * Constructor
	 */
	public MsgMoveViewController(MainViewController mainViewController, List<model.Package> list)
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Move/MsgMoveView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		try
		{
			loader.load();
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage() + " " + e.getCause());
		}
		this.mainViewController = mainViewController;
		this.centralController = mainViewController.getCentralController();
		this.list = list;
		setUp();
	}

	/*
	 * ####################
	 * LOCAL METHODS
	 * ####################
	 */

	private void setUp()
	{
		if (list.size() > 1)
		{
			title.setText(GlobalValues.bundle.getString("pop_moveM_T"));
			text.setText(GlobalValues.bundle.getString("pop_moveM_M"));
		}
		else
		{
			title.setText(GlobalValues.bundle.getString("pop_moveS_T"));
			text.setText(GlobalValues.bundle.getString("pop_moveS_M"));
		}
		File base = new File(centralController.getStructure().getSettings().getPath());
		List<String> options = new ArrayList<>();
		map = new HashMap<>();

		// With an unreadable or empty settings path, the choice box stays empty and no listener is
		// attached.
		File[] files = base.listFiles();
		if (files != null && files.length != 0)
		{
			for (File item : files)
			{
				if (item.isDirectory())
				{
					// The program folders mod_data and ModManagerFiles are never offered as
					// targets.
					if (item.getName().matches("mod_data") || item.getName().matches("ModManagerFiles"))
						continue;
					options.add(item.getName());
					map.put(item.getName(), item);
				}
			}
			// The unsorted entry is added last and maps to the settings path itself, so moving
			// there puts items at the top level.
			options.add(GlobalValues.bundle.getString("general_unsorted"));
			map.put(GlobalValues.bundle.getString("general_unsorted"), base);

			choice.setItems(FXCollections.observableArrayList(options));

			choice.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
				{
					buttonYes.setDisable(false);
					selectedIndex = (int) newValue;
					selectedFolder = map.get(choice.getItems().get(selectedIndex));

					// Shown subfolder rows are rebuilt for each new top-level pick.
					if (GlobalValues.subfolderMove)
						addSubFolder(selectedFolder);
				}
			});
		}
	}

	/**
	 * Replaces the holder with a first-level subfolder row for base, or clears it and shrinks the
	 * popup back to its base height when base has no subdirectories or cannot be listed.
	 */
	private void addSubFolder(File base)
	{
		File[] list = base.listFiles();
		if (list != null)
		{
			List<File> sFolder = new ArrayList<>();
			for (File item : list)
			{
				if (item.exists())
					if (item.isDirectory())
						sFolder.add(item);
			}
			if (sFolder.size() != 0)
			{
				// A level 1 row calls setSubCount(1) in its own setUp, giving a height of 220 + 1
				// * 35 = 255.
				SubFolderViewController subFolderViewController = new SubFolderViewController(this, sFolder, base, 1);
				holder.getChildren().clear();
				holder.getChildren().add(subFolderViewController);
			}
			else
			{
				holder.getChildren().clear();
				setSubCount(0);
			}
		}
		else
		{
			holder.getChildren().clear();
			setSubCount(0);
		}

	}

	/*
	 * ####################
	 * FXML
	 * ####################
	 */

	@FXML
	void noAction(ActionEvent event)
	{
		mainViewController.closePopup();
	}

	@FXML
	void yesAction(ActionEvent event)
	{
		// Uses whatever selectedFolder holds now, which a nested row may have replaced.
		centralController.selectionController.moveItemsToFolder(list, selectedFolder);
		centralController.selectionController.clearSelected();
	}

	/*
	 * ####################
	 * GETTER/SETTER
	 * ####################
	 */

	public void setFolder(File folder)
	{
		selectedFolder = folder;
	}

	public void setHeight()
	{
		// Example: two nested levels give 220 + 2 * 35 = 290; both preferred and maximum height
		// are set to it.
		double h = baseHeight + subFolders * height;
		this.setPrefHeight(h);
		this.setMaxHeight(h);
	}

	public void setSubCount(int count)
	{
		subFolders = count;
		setHeight();
	}
}
