/*
 * Shows one row of a nested folder picker: a choice box of a folder's subdirectories plus a "-"
 * entry meaning that folder itself, and a holder for the next row down. Rows form a chain; the
 * first is built by MsgMoveViewController with level 1, and each deeper one by its parent row with
 * level + 1. setFolder and setSubLevel walk up the chain through parent until they reach the
 * MsgMoveViewController, which keeps the chosen folder and the popup height.
 */
package view.MSGView.Move;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

import utils.GlobalValues;

public class SubFolderViewController extends VBox
{
	@FXML
	private ChoiceBox<String> choice;
	@FXML
	private VBox holder;

	/**
	 * Exactly one of parent and parentMain is set, depending on which constructor built the row.
	 */
	private SubFolderViewController parent;
	private MsgMoveViewController parentMain;
	private HashMap<String, File> map = new HashMap<>();

	private File base;
	private List<File> folder;

	/**
	 * Lets the anonymous listener pass this row as a parent, since this inside the listener refers
	 * to the listener.
	 */
	private SubFolderViewController current = this;
	private int subLevel = 0;

	public SubFolderViewController(MsgMoveViewController msgMoveViewController, List<File> folder, File base, int subLevel)
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Move/SubFolderView.fxml"));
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
		this.parentMain = msgMoveViewController;
		this.folder = folder;
		this.base = base;
		this.subLevel = subLevel;
		setUp();
	}

	public SubFolderViewController(SubFolderViewController parentController, List<File> folder, File base, int subLevel)
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Move/SubFolderView.fxml"));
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
		this.parent = parentController;
		this.folder = folder;
		this.base = base;
		this.subLevel = subLevel;
		setUp();
	}

	/*
	 * ####################
	 * LOCAL METHODS
	 * ####################
	 */

	private void setUp()
	{
		// Resets the popup height to this row's depth, dropping any height added by deeper rows.
		setSubLevel(subLevel);
		choice.getItems().clear();
		map.clear();
		for (File item : folder)
		{
			String name = item.getName();
			choice.getItems().add(name);
			map.put(name, item);
		}
		choice.getItems().add("-");
		map.put("-", base);
		// "-" is preselected before the listener is attached, so the initial value neither fires
		// it nor changes the chosen folder.
		choice.setValue("-");

		final int ns = subLevel + 1;

		choice.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				int selectedIndex = (int) newValue;
				// Picking "-" removes deeper rows and makes this row's own folder the target
				// again.
				if (choice.getItems().get(selectedIndex).equals("-"))
				{
					holder.getChildren().clear();
					setFolder(base);
					setSubLevel(subLevel);
					return;
				}

				File f = map.get(choice.getItems().get(selectedIndex));
				setFolder(f);
				holder.getChildren().clear();
				// Height is first reset to this level; the new child row raises it to ns in its
				// own setUp if f has subdirectories.
				setSubLevel(subLevel);

				File[] list = f.listFiles();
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
						SubFolderViewController subFolderViewController = new SubFolderViewController(current, sFolder, f, ns);
						holder.getChildren().clear();
						holder.getChildren().add(subFolderViewController);
					}

				}
			}

		});
	}

	public void setFolder(File folder)
	{
		if (parent != null)
		{
			parent.setFolder(folder);
		}
		else if (parentMain != null)
		{
			parentMain.setFolder(folder);
		}
	}

	public void setSubLevel(int level)
	{
		if (parent != null)
		{
			parent.setSubLevel(level);
		}
		else if (parentMain != null)
		{
			parentMain.setSubCount(level);
		}
	}
}
