/*
 * Builds one tile of a tray view, loading its layout from FXML with itself as both root and
 * controller, then filling the labels and a preview image from either a TrayItem or a SaveItem.
 * Each constructor stores its item and defers the matching setup to the JavaFX thread with
 * Platform.runLater. Mouse enter and exit fade a colour overlay and scale the image, unless the
 * tile is flagged as selected. A primary click passes whichever item is set to the tray view
 * controller.
 */
package view.TrayView.TrayItemView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import model.SaveItem;
import model.TrayItem;

import utils.GlobalValues;

import view.TrayView.TrayViewController;

public class TrayItemController extends AnchorPane{
	private byte[] imageArray;
	private String baseName;
	private File imageFolder;

	private TrayItem trayItem;
	private SaveItem saveItem;
	private TrayViewController trayViewController;
	@FXML
	private Pane def, bg,color;
	@FXML
	private ImageView image;
	@FXML
	private Label l_Name, l_creator, l_date;
	@FXML
	private StackPane stackpane;
	private boolean isSelected = false;

	/**
	 * Factor the image grows to while hovered.
	 */
	private double scale = 1.1;

	public TrayItemController(TrayItem trayItem, TrayViewController trayViewController,File imageFolder) {

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/TrayView/TrayItemView/TrayItemView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}

		this.trayItem = trayItem;
		this.trayViewController = trayViewController;
		this.imageFolder = imageFolder;
		Platform.runLater(this::setUpTray);
	}

	public TrayItemController(SaveItem saveItem, TrayViewController trayViewController,File imageFolder) {

		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/TrayView/TrayItemView/TrayItemView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}

		this.saveItem = saveItem;
		this.trayViewController = trayViewController;
		this.imageFolder = imageFolder;
		Platform.runLater(this::setUpSave);
	}

	private void setUpTray() {
		l_Name.setText(trayItem.getFamilyName());
		l_creator.setText(trayItem.getCreatorName());

		// Convert the Date
		String dateFormat = "dd.MM.yyyy";
		// Timestamps are epoch milliseconds shown in the default time zone, e.g. a value of 0
		// gives a date of 01.01.1970 in UTC zones.
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(trayItem.getCreationTime());
		String formatedDate = formatter.format(calendar.getTime());
		l_date.setText(formatedDate);

		//Setting up the image
		String n = trayItem.getTrayItem_File().getName().replace(".trayitem", "");
		// Only names containing "!" get a preview lookup. Otherwise the image and the placeholder
		// keep their FXML defaults.
		if (n.contains("!")) {
			n = n.split("!0x")[1];
			// Takes six characters after the first two following "!0x". For example,
			// "x!0x12345678ab" gives "12345678ab", then "345678", then "[HHI]345678.png".
			n = "[HHI]" + n.substring(2, 8) + ".png";
			File file = new File(imageFolder.getAbsolutePath() + File.separator + n);
			if (file.exists()) {
				image.setImage(new Image(file.toURI().toString()));
			}
			// The placeholder pane shows only when no preview file was found.
			def.setVisible(!file.exists());
		}
	}

	private void setUpSave() {
		l_Name.setText(saveItem.getName());
		l_creator.setText("-");
		
		//Convert the Date
		String dateFormat = "dd.MM.yyyy";
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(saveItem.getCreationTime());
		String formatedDate = formatter.format(calendar.getTime());
		l_date.setText(formatedDate);
		
		//Load the image
		String n = saveItem.getSaveFile().getName()+".png";
		
		File file = new File(imageFolder.getAbsolutePath() + File.separator + n);
		if (file.exists()) {
			image.setImage(new Image(file.toURI().toString()));
		}
		def.setVisible(!file.exists());
	}

	public long getDate() {
		return trayItem.getCreationTime();
	}

	@FXML
	void onClick(MouseEvent event) {
		// Each constructor sets only one of the two items, so at most one switch runs per click.
		if (event.getButton() == MouseButton.PRIMARY && trayItem != null) {
			trayViewController.animatedSwitch(trayItem);
		}
		if (event.getButton() == MouseButton.PRIMARY && saveItem != null) {
			trayViewController.animatedSwitch(saveItem);
		}
	}

	@FXML
	void onEnter(MouseEvent event) {
		animation(true);
	}

	@FXML
	void onExit(MouseEvent event) {
		animation(false);
	}

	private void animation(boolean in) {
		// A selected tile ignores hover, so its current look stays until it is deselected.
		if (isSelected) {
			return;
		}
		double speed = 200;
		double from = 0;
		double to = 0.8;
		double from_scale = 1;
		double to_scale = scale;
		// Leaving swaps the targets to opacity 0 and scale 1. No start values are set on the
		// transitions, so they begin from the node's current state, and a quick exit reverses a
		// half-finished enter smoothly.
		if (!in) {
			from = to;
			to = 0;
			from_scale = to_scale;
			to_scale = 1;
		}
		FadeTransition fadeTransition = new FadeTransition();
		fadeTransition.setDuration(new Duration(speed));
		fadeTransition.setNode(color);
		
		fadeTransition.setToValue(to);
		fadeTransition.play();
		
		ScaleTransition scaleTransition = new ScaleTransition();
		scaleTransition.setDuration(new Duration(speed));
		scaleTransition.setNode(image);
		scaleTransition.setToX(to_scale);
		scaleTransition.setToY(to_scale);
		scaleTransition.play();
	}

	public void setSelected(boolean selected) {
		// The flag is set before animating. So setSelected(true) returns early inside animation
		// and keeps whatever hover state the tile had, while setSelected(false) clears the flag
		// first and then plays the exit animation.
		isSelected = selected;
		animation(selected);
	}

	public TrayItem getTrayItem() {
		return trayItem;
	}

	public SaveItem getSaveItem() {
		return saveItem;
	}
	
	private void setImage(byte[] array) {
		Image im;
		InputStream st;
		try {
		// Decodes the bytes with JavaFX Image. Any failure here is printed and the current image
		// is left unchanged.
		st = new ByteArrayInputStream(array);
		im = new Image(st);
		image.setImage(im);
		st.close();
		} catch (Exception exception) {
		System.out.println(exception.getMessage() + " " + exception.getCause());
		}
	}

}
