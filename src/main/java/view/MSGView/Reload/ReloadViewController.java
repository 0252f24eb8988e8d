/*
 * Shows a progress popup while all package files are reloaded: the constructor loads the view and
 * schedules calcAllPackages, which passes the label and progress bar to the items controller for
 * progress display, then closes the popup and opens the home view.
 */
package view.MSGView.Reload;

import controller.CentralController;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class ReloadViewController extends BorderPane
{
	public CentralController centralController;
	public MainViewController mainViewController;

	@FXML
	private ProgressBar bar;
	@FXML
	private Label text;


	public ReloadViewController(MainViewController mainViewController)
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/Reload/ReloadView.fxml"));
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
		// Deferred with Platform.runLater so the reload runs after the constructor has returned
		// and the view fields are set.
		Platform.runLater(this::calcAllPackages);
	}

	/*
	 * ####################
	 * LOCAL METHODS
	 * ####################
	 */

	private void calcAllPackages()
	{
		centralController.getItemsController().reloadAllFilesDeep(text, bar);
		mainViewController.closePopup();
		mainViewController.openHome();
	}

}
