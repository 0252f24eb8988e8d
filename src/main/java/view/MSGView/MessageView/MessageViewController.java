/*
 * An OK dialog that loads its FXML layout onto itself and fills the title, message and button text
 * from its constructor arguments. The second constructor also stores a Runnable that is run when
 * the button is pressed, and then the popup is closed.
 */
package view.MSGView.MessageView;

import controller.CentralController;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class MessageViewController extends BorderPane {
	public CentralController centralController;
	public MainViewController mainViewController;
	/**
	 * Stays null when the four-argument constructor is used, so pressing OK only closes the popup.
	 */
	private Runnable okAction = null;

	@FXML private Label title;
	@FXML private Label text;
	@FXML private Button bt_OK;
	
	/**
	 * The MessageViewController is designed as viable OK Dialog
	 * with closeQuery without an assigned Runnable
	 * 
	 * @param mainViewController
	 * @param t_tile
	 * @param t_msg
	 * @param t_button
	 */
	public MessageViewController(MainViewController mainViewController, String t_tile, String t_msg, String t_button) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/MessageView/MessageView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);

		try {
			loader.load();
		} catch (IOException e) {
			System.out.println(e.getMessage()+" "+ e.getCause());
		}

		this.mainViewController = mainViewController;
		this.centralController = mainViewController.getCentralController();
		// The labels are filled only after load, because the @FXML fields are injected during
		// load.
		title.setText(t_tile);
		text.setText(t_msg);
		bt_OK.setText(t_button);
	}
	
	/**
	 * The MessageViewController is designed as viable OK Dialog
	 * with closeQuery and Runnable
	 * 
	 * @param mainViewController
	 * @param t_tile
	 * @param t_msg
	 * @param t_button
	 * @param runnable
	 */
	public MessageViewController(MainViewController mainViewController, String t_tile, String t_msg, String t_button, Runnable runnable) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/MessageView/MessageView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);

		try {
			loader.load();
		} catch (IOException e) {
			System.out.println(e.getMessage()+" "+ e.getCause());
		}

		this.mainViewController = mainViewController;
		this.centralController = mainViewController.getCentralController();
		// okAction is stored before the labels are set, but it is run only later, from yesAction.
		okAction = runnable;
		title.setText(t_tile);
		text.setText(t_msg);
		bt_OK.setText(t_button);
	}

	@FXML
	void yesAction(ActionEvent event) {
		// The action runs at once on the FX thread that handled the click, while closing is
		// deferred with runLater. The close therefore happens after whatever the action has done.
		if (okAction != null) {
			okAction.run();
		}
		Platform.runLater(()->mainViewController.closePopup());
	}
}
