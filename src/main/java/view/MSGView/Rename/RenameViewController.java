/*
 * Backs one text-entry popup used three ways: renaming a category, adding a category, or renaming
 * a folder on disk. Each constructor loads the same view, stores the object it serves, and
 * schedules setup. setup picks the mode from which fields are set, adjusts the texts, installs a
 * listener that enables the Yes button only for useful input, and stores the matching action in
 * yesActionRunnable. yesAction later runs that stored action.
 */
package view.MSGView.Rename;

import controller.CentralController;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import model.Category;
import model.Settings;
import model.Slot;

import utils.GlobalValues;

import view.CategoriesView.CategoriesViewController;
import view.MainView.MainViewController;
import view.PackView.PackViewController;
import view.PacksView.FolderItemController;

public class RenameViewController extends BorderPane
{
	@FXML
	private TextField textfield;
	@FXML
	private Button btYes;
	@FXML
	private Label error;
	@FXML
	private Label l_title;


	private CentralController centralController;
	private MainViewController mainViewController;
	private PackViewController packViewController;
	private CategoriesViewController categoriesViewController;
	/**
	 * Set only by the category-rename constructor; with categoriesViewController set and this
	 * null, setup adds a new category instead.
	 */
	private Category categorie;
	private FolderItemController folderItem = null;
	/**
	 * Stays null when no mode applies, such as a folder rename whose base is null, and Yes then
	 * does nothing.
	 */
	private Runnable yesActionRunnable = null;


	private File base = null;
	/**
	 * The folder's current name, used to keep Yes disabled while the text still matches it.
	 */
	private String baseName = "";


	/**
	 * Constructor 1
	 */
	public RenameViewController(MainViewController mainViewController, PackViewController packViewController)
	{

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Rename/RenameView.fxml"));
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
		this.packViewController = packViewController;

		Platform.runLater(this::setup);

	}

	/**
	 * Constructor 2
	 */
	public RenameViewController(MainViewController mainViewController, FolderItemController folderItem)
	{

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Rename/RenameView.fxml"));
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
		this.folderItem = folderItem;

		Platform.runLater(this::setup);

	}

	/**
	 * Constructor 3
	 */
	public RenameViewController(MainViewController mainViewController, CategoriesViewController categoriesViewController)
	{

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Rename/RenameView.fxml"));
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
		this.categoriesViewController = categoriesViewController;

		Platform.runLater(this::setup);

	}

	/**
	 * Constructor : Rename category
	 */
	public RenameViewController(MainViewController mainViewController, CategoriesViewController categoriesViewController, Category categorie)
	{

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Rename/RenameView.fxml"));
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
		this.categoriesViewController = categoriesViewController;
		this.categorie = categorie;

		Platform.runLater(this::setup);

	}

	/*
	 * ####################
	 * FXML
	 * ####################
	 */

	private void setup()
	{
		// Category rename takes precedence: it needs both the categories view and a category,
		// while the add mode needs only the categories view.
		if (categoriesViewController != null && categorie != null)
		{
			textRenameCategory();
			textfield.setText(categorie.getName());
			textfield.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
				{
					// Disabled while the trimmed text equals the current name or is empty; typing
					// " Maps " for a category named Maps keeps it disabled.
					btYes.setDisable(categorie.getName().trim().equals(newValue.trim()) || newValue.trim().length() == 0);
				}
			});

			yesActionRunnable = new Runnable() {
				@Override
				public void run()
				{
					String base = textfield.getText().trim();
					// The name needs more than one character and must not be in use; a taken name
					// shows the error label and keeps the popup open.
					if (base.length() > 1 && categoriesViewController.categoryNameIsFree(base))
					{
						categoriesViewController.changeNameCategory(categorie, base);
						// Close popup
						noAction(null);
					}
					else if (!categoriesViewController.categoryNameIsFree(base))
					{
						error.setVisible(true);
					}
				}
			};
			return;
		}
		else if (categoriesViewController != null)
		{
			textAddNewCategory();
			textfield.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
				{
					btYes.setDisable(newValue.trim().length() == 0);
				}
			});

			yesActionRunnable = new Runnable() {
				@Override
				public void run()
				{
					String base = textfield.getText().trim();
					// Same rules as renaming, but a free name creates a new category.
					if (base.length() > 1 && categoriesViewController.categoryNameIsFree(base))
					{
						categoriesViewController.addNewCategory(base);
						// Close popup
						noAction(null);
					}
					else if (!categoriesViewController.categoryNameIsFree(base))
					{
						error.setVisible(true);
					}
				}
			};
			return;
		}

		/*
		 * Method renaming a folder
		 */

		if (folderItem != null)
		{
			// Reached only without a categories view; a folderItem is used first, otherwise the
			// pack view supplies the base.
			base = folderItem.getBase();
		}
		else
		{
			base = packViewController.getBase();
		}
		if (base != null)
		{
			textfield.setText(base.getName());
			baseName = base.getName();
			textfield.textProperty().addListener(new ChangeListener<String>() {
				@Override
				public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
				{
					btYes.setDisable(newValue.trim().equals(baseName) || newValue.trim().length() == 0);
				}
			});
			yesActionRunnable = new Runnable() {
				@Override
				public void run()
				{
					renameBase();
				}
			};

		}
		// Folder texts are set even when base is null.
		textRenameFolder();
	}

	@FXML
	void noAction(ActionEvent event)
	{
		mainViewController.closePopup();
	}

	@FXML
	void yesAction(ActionEvent event)
	{
		if (yesActionRunnable != null)
		{
			// The stored action runs on a later pass of the JavaFX thread rather than inside the
			// click handler.
			Platform.runLater(yesActionRunnable);
		}
	}

	/**
	 * Renames the folder in place under a sibling path with the new name, then moves its slot
	 * assignment and refreshes the view that opened the popup; if renameTo fails, the error label
	 * is shown and nothing else changes.
	 */
	private void renameBase()
	{
		String nName = textfield.getText().trim();
		if (base != null && nName.length() != 0)
		{
			Settings settings = mainViewController.getCentralController().getStructure().getSettings();
			Slot slot = settings.getFileSlot(base);
			File oldBase = base;
			// Example: base /mods/Old with text "New" becomes /mods/New in the same parent
			// directory.
			File renamedFile = new File(base.getParentFile().getAbsolutePath() + File.separator + nName);
			if (base.renameTo(renamedFile))
			{
				// Only real slot assignments move: the old path is set to EMPTY and the new path
				// gets the old slot, while EMPTY, ALL and HIDDEN leave settings as they are.
				if (slot != Slot.EMPTY && slot != Slot.ALL && slot != Slot.HIDDEN)
				{
					settings.addToSlot(oldBase, Slot.EMPTY);
					settings.addToSlot(renamedFile, slot);
				}
				// The pack view update is deferred with runLater, whereas the folder item is
				// updated right away.
				if (packViewController != null)
					Platform.runLater(() -> packViewController.setBaseAndUpdateName(renamedFile));
				if (folderItem != null)
				{
					folderItem.setBaseAndRecalculate(renamedFile);
				}
				mainViewController.closePopup();
				error.setVisible(false);
			}
			else
			{
				error.setVisible(true);
			}
		}
	}

	/*
	 * ####################
	 * LOCAL METHODS
	 * ####################
	 */

	private void textRenameFolder()
	{
		l_title.setText(GlobalValues.bundle.getString("pop_rename_title"));
		error.setText(GlobalValues.bundle.getString("pack_rename_error"));
		btYes.setText(GlobalValues.bundle.getString("pack_rename"));
	}

	private void textAddNewCategory()
	{
		l_title.setText(GlobalValues.bundle.getString("categories_Add_New"));
		error.setText(GlobalValues.bundle.getString("categories_NameInUse"));
		btYes.setText(GlobalValues.bundle.getString("general_add"));
	}

	private void textRenameCategory()
	{
		l_title.setText(GlobalValues.bundle.getString("categories_Rename_Title"));
		error.setText(GlobalValues.bundle.getString("categories_NameInUse"));
		btYes.setText(GlobalValues.bundle.getString("pack_rename"));
	}

}
