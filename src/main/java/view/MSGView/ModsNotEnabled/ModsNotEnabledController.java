/*
 * Shows a popup telling which of mods and scripts are enabled: the FXML view is loaded with this
 * object as both root and controller, then the constructor's two flags pick which pane of each
 * pair is visible, and the back button closes the popup through the main view.
 */
package view.MSGView.ModsNotEnabled;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class ModsNotEnabledController extends BorderPane
{
	private MainViewController mainViewController;


	@FXML
	private BorderPane mods_disabled;

	@FXML
	private BorderPane mods_enabled;

	@FXML
	private BorderPane scripts_enabled;

	@FXML
	private BorderPane scrips_disabled;

	public ModsNotEnabledController(MainViewController mainViewController, boolean mods, boolean scripts)
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/ModsNotEnabled/ModsNotEnabledView.fxml"));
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

		// Each flag shows exactly one pane of its pair, so mods=true shows mods_enabled and hides
		// mods_disabled.
		mods_disabled.setVisible(!mods);
		mods_enabled.setVisible(mods);
		scripts_enabled.setVisible(scripts);
		scrips_disabled.setVisible(!scripts);
	}

	@FXML
	void goBack(ActionEvent event)
	{
		mainViewController.closePopup();
	}

}
