/*
 * A popup that loads its FXML layout onto itself and shows a single localized count of errors. The
 * controller fields are taken from the main view after the layout loads.
 */
package view.MSGView.MSGView;

import controller.CentralController;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class MSGViewController extends BorderPane {
	@FXML private Label errors;
	public CentralController centralController;
	public MainViewController mainViewController;

	public MSGViewController(MainViewController mainViewController) {
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/MSGView/MSGView.fxml"));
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

	}


	/**
	 * For an amount of 3, the label reads "3 " followed by the localized import_errors text. The
	 * label is set directly, so this must be called on the FX thread.
	 */
	public void setErrors(int amount) {
		errors.setText(amount+" "+GlobalValues.bundle.getString("import_errors"));
	}

}
