/*
 * Steps the user through a list of files one at a time. For each file they can pick a name, a
 * target folder and a preview picture, and the file is then moved and registered with the items
 * controller. The constructor loads the FXML layout with this object as both root and controller,
 * and startUp then fills the folder choices and shows the first file. The shared index pos is
 * moved forward by advance, which either shows the next file or closes the overlay. The picture
 * choice is held in pictureType and is set by the thumbnail scan, a background web search and the
 * click handlers. The bulk button instead moves every remaining file on a worker thread without
 * pictures, posting progress to the FX thread.
 */
package view.ImportView;

import controller.CentralController;
import controller.NetworkController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;

import model.Settings;
import model.Structure;

import org.apache.commons.io.FilenameUtils;

import utils.Basics;
import utils.GlobalValues;
import utils.PackageHandler;
import utils.PackageUtils;

import view.MainView.MainViewController;

/**
 * The Class ImportViewController is the logic behind the ImportView. It
 * displays a overlay Pane in the MainView where it is possible to add the
 * selected packages to the hash one by one.
 *
 */
public class ImportViewController extends AnchorPane {

  /**
   * Shows the position as "current/total", for example "3/10" while the third of ten files is
   * shown.
   */
  @FXML
  private Label labelStatus;

  @FXML
  private Label fileType;

  @FXML
  private TextField displayNameField;

  @FXML
  private ChoiceBox<String> packs;

  @FXML
  private BorderPane mainWindow;

  /**
   * Progress pane shown during a bulk import in place of mainWindow.
   */
  @FXML
  private BorderPane loadingWindow;

  @FXML
  private Label barLabel;

  /**
   * Made visible when the chosen name already belongs to a registered item, and hidden again
   * whenever a new file is loaded.
   */
  @FXML
  private Label l_name;

  @FXML
  private ProgressBar bar;

  @FXML
  private StackPane stThum;

  @FXML
  private StackPane stWeb;

  @FXML
  private StackPane stNone;

  @FXML
  private ImageView imThum;

  @FXML
  private ImageView imWeb;

  /**
   * Holds the picture option frames in display order and is rebuilt for each file.
   */
  @FXML
  private HBox picHolder;

  @FXML
  private Button nextBt;

  public CentralController centralController;

  public MainViewController mainViewController;

  /**
   * Which preview picture will be saved for the current file; NOTSELECTED lets the first option
   * that becomes available claim the choice.
   */
  public enum Picture {
    WEB, NONE, THUM, NOTSELECTED
  }

  /**
   * Maps each folder name offered in packs to its directory; moveItem resolves the selected choice
   * through it.
   */
  private HashMap<String, File> map = new HashMap<>();

  private List<File> files;
  /**
   * Zero-based index into files of the file currently shown; only advance increases it.
   */
  private int pos = 0;
  private Picture pictureType = Picture.NOTSELECTED;

  /**
   * Incremented when a move or image save does not succeed, but never read in this class.
   */
  private int failed = 0;

  /**
   * Instantiates a new import view controller.
   *
   * @param mainViewController the main view controller
   * @param list               the list containing all files that should be
   *                           imported
   */
  public ImportViewController(final MainViewController mainViewController, final List<File> list) {
    final FXMLLoader loader =
        new FXMLLoader(this.getClass().getResource("/view/ImportView/ImportView.fxml"));
    loader.setResources(GlobalValues.bundle);
    loader.setRoot(this);
    loader.setController(this);

    // A load failure is only printed, and construction carries on.
    try {
      loader.load();
    } catch (final IOException e) {
      System.out.println(e.getMessage() + " " + e.getCause());
    }

    this.mainViewController = mainViewController;
    this.centralController = mainViewController.getCentralController();
    this.files = list;
    this.loadingWindow.setVisible(false);
    this.mainWindow.setMouseTransparent(false);
    this.mainWindow.setVisible(true);

    // Runs last because it needs the injected FXML fields, the controller and the file list.
    this.startUp();
  }

  /**
   * Start up.
   */
  private void startUp() {
    this.displayPos();
    this.setUpPacks();
    this.loadPosItem();
  }

  /**
   * Sets the up packages.
   */
  public void setUpPacks() {

    // Every subdirectory of the settings path becomes a choice, except mod_data and
    // ModManagerFiles, and the base folder itself is offered as "Unsorted".
    final File base = new File(this.centralController.getStructure().getSettings().getPath());

    final List<String> options = new ArrayList<>();
    // Replacing the map drops the choices from any earlier call.
    this.map = new HashMap<>();

    final File[] files = base.listFiles();

    // listFiles returns null when the path is not a readable directory; then packs stays unset and
    // the new map is empty, so moveItem returns null for every choice.
    if (files == null) {
      return;
    }

    for (final File item : files) {
      if (item.isDirectory() && !item.getName().matches("mod_data") && !item.getName().matches("ModManagerFiles")) {
        options.add(item.getName());
        this.map.put(item.getName(), item);
      }
    }

    // Added last and selected by default, so files go to the base folder unless the user picks
    // another.
    options.add("Unsorted");
    this.map.put("Unsorted", base);

    this.packs.setItems(FXCollections.observableArrayList(options));
    this.packs.setValue("Unsorted");
  }

  /**
   * Load the current element to the Import Pane
   */
  private void loadPosItem() {
    // Requires pos to be below files.size().
    final File currentFile = this.files.get(this.pos);

    this.l_name.setVisible(false);

    // The extension comes from the cleaned name and is upper-cased, so "Hair.package" gives
    // "PACKAGE".
    final String end = FilenameUtils.getExtension(Basics.cleanName(currentFile.getName())).toUpperCase();
    this.fileType.setText(end);
    if (!end.matches("PACKAGE") && !end.matches("TS4SCRIPT")) {
      // advance calls back into this method, so a run of unsupported files is passed over until a
      // supported file or the end of the list.
      this.advance();
      return;
    }

    this.displayPos();
    this.displayNameField.setPromptText(FilenameUtils.getBaseName(currentFile.getName()));
    this.displayNameField.setText("");

    // The thumbnail frame, if any, is added before the none frame, and setWeb later inserts the
    // web frame ahead of the none frame.
    this.picHolder.getChildren().clear();

    this.pictureType = Picture.NOTSELECTED;
    this.setFrame(this.stNone, false);
    this.setFrame(this.stThum, false);
    this.setFrame(this.stWeb, false);

    this.setThum(currentFile);

    this.picHolder.getChildren().add(this.stNone);

    // The search does network I/O, so it runs on its own thread; setWeb posts its result back to
    // the FX thread.
    if (GlobalValues.useAutoWebSearch) {
      new Thread(() -> ImportViewController.this.setWeb(currentFile)).start();
    }

  }

  /**
   * Sets the largest thumbnail to the thumbnail option and enable it is there is
   * one.
   *
   * @param file the currently selected file
   */
  private void setThum(final File file) {
    // Only .package and .packageOFF files are scanned, so script files never get a thumbnail
    // option.
    if (!file.getName().endsWith(".package") && !file.getName().endsWith(".packageOFF")) {
      return;
    }

    final List<byte[]> thums = PackageHandler.getAllThums(file);

    if (thums.size() != 0) {

      byte[] biggest = null;

      int size = -1;

      // Keeps the longest byte array, and the first one on ties because the comparison is strict;
      // lengths 200, 900, 900 pick the second entry.
      for (final byte[] item : thums) {
        if (size < item.length) {
          biggest = item;
          size = item.length;
        }
      }

      if (biggest == null) {
        return;
      }

      this.imThum.setImage(new Image(new ByteArrayInputStream(biggest)));
      this.picHolder.getChildren().add(this.stThum);

      // A thumbnail claims the choice only if nothing has been chosen yet.
      if (this.pictureType == Picture.NOTSELECTED) {
        this.pictureType = Picture.THUM;
      }
    }

  }

  /**
   * Search for a web picture and enables it if one is found.
   *
   * @param file the selected file
   */
  private void setWeb(final File file) {

    // Runs off the FX thread, and only the first returned URL is used.
    final List<String> urls = NetworkController.getGooglePicturesUrls(Basics.smartSearchInput(file.getName()));
    final Image webImage = urls.size() != 0 ? new Image(urls.get(0)) : null;

    // searched off the FX thread; shown only while its file is still the current one
    Platform.runLater(() -> {
      if (this.files.indexOf(file) != this.pos) {
        return;
      }
      if (webImage != null) {
        this.imWeb.setImage(webImage);
        // The none frame is removed and added again so that the web option appears before it.
        if (this.picHolder.getChildren().contains(this.stNone)) {
          this.picHolder.getChildren().remove(this.stNone);
        }
        this.picHolder.getChildren().add(this.stWeb);
        this.picHolder.getChildren().add(this.stNone);

        if (this.pictureType == Picture.NOTSELECTED) {
          this.pictureType = Picture.WEB;
        }
        this.displayChoice();
      } else {
        // With no result, the choice falls back to none only if it is still unset.
        if (this.pictureType == Picture.NOTSELECTED) {
          this.pictureType = Picture.NONE;
        }
        this.displayChoice();
      }
    });
  }

  /**
   * Display the current choice as a green border in the interface.
   */
  private void displayChoice() {
    // At most one frame gets the green border, and NOTSELECTED leaves all three transparent.
    this.setFrame(this.stNone, this.pictureType == Picture.NONE);
    this.setFrame(this.stThum, this.pictureType == Picture.THUM);
    this.setFrame(this.stWeb, this.pictureType == Picture.WEB);
  }

  /**
   * Display current position in the import set.
   */
  private void displayPos() {
    this.labelStatus.setText((this.pos + 1) + "/" + this.files.size());
  }

  /**
   * Sets the border of the node to green or transparent.
   *
   * @param node     the node
   * @param isActive the active
   */
  private void setFrame(final Node node, final boolean isActive) {
    // Both styles use the same radius, so only the colour changes.
    String style = "";

    if (isActive) {
      style = "-fx-border-color: #76f066;" + "-fx-border-radius: 7; ";
    } else {
      style = "-fx-border-color: transparent;" + "-fx-border-radius: 7; ";
    }
    node.setStyle(style);
  }

  /**
   * Moves to the next element in the import set. If none is left. Closes the
   * import view.
   */
  private void advance() {
    // pos is increased first; once it reaches files.size(), the overlay is closed instead.
    this.pos++;
    if (this.pos < this.files.size()) {
      this.loadPosItem();
    } else {
      this.mainViewController.closeImport();
    }
  }

  /**
   * Save current is pressed.
   */
  private void saveCurrent() {
    final File currentFile = this.files.get(this.pos);
    final model.Package pack = new model.Package(null);

    // A blank field falls back to the original base name, which is also the prompt text.
    String name = this.displayNameField.getText().trim();

    if (name.length() == 0) {
      name = FilenameUtils.getBaseName(currentFile.getName());
    }

    // The cleaned name is used only to look for an existing item, while the raw name becomes the
    // file name; for example, "Hat" and "x.package" give the save name "Hat.package".
    final String sName = Basics.cleanName(name + "." + FilenameUtils.getExtension(currentFile.getName()));
    final String saveName = name + "." + FilenameUtils.getExtension(currentFile.getName());

    final model.Package existing = this.centralController.itemsController.getPackItem(sName);

    // A duplicate name keeps the current file shown, so the user can enter another name.
    if (existing != null) {
      this.l_name.setVisible(true);
      return;
    }

    // On a failed move, pos is not advanced and the same file stays shown.
    final File moved = this.moveItem(currentFile, this.packs.getValue(), saveName);
    if (moved == null) {
      this.failed++;

    } else {

      final Settings settings = this.centralController.getStructure().getSettings();

      // The prefix records the picture source, and NOTSELECTED falls through to "[NONE]".
      final String prefix = this.pictureType == Picture.WEB ? "[WEB]" : this.pictureType == Picture.THUM ? "[CC]" : "[NONE]";
      final File imageFile = new File(
          settings.getImage().getAbsolutePath() + File.separator + prefix + Basics.cleanName(moved.getName()) + ".png");

      // For none or an unset choice, saveImage asks PackageHandler for a placeholder instead; the
      // exists check below covers both paths.
      this.saveImage(imageFile, moved, settings);

      if (imageFile.exists()) {
        pack.setImagePath(imageFile);
        // Source codes are 0 for none, 1 for a thumbnail and 2 for a web image; NOTSELECTED sets
        // no code.
        if (this.pictureType == Picture.WEB) {
          pack.setImageSource(2);
        }
        if (this.pictureType == Picture.NONE) {
          pack.setImageSource(0);
        }
        if (this.pictureType == Picture.THUM) {
          pack.setImageSource(1);
        }

      } else {
        this.failed++;
      }

      pack.setFile(moved);
      // Metadata is read from the moved file and copied onto the new package.
      final model.Package otherPackage = PackageHandler.onlyValues(moved, settings);
      pack.setCobj(otherPackage.getCobj());
      pack.setCasp(otherPackage.getCasp());
      pack.setClip(otherPackage.getClip());
      pack.setResources(otherPackage.getResources());

      PackageUtils.addAutoTagCategories(pack, centralController.getStructure());

      // Registered under the cleaned name of the moved file.
      this.centralController.getItemsController().fastMap.put(Basics.cleanName(moved.getName()), pack);

      // Moves on only after a successful move.
      this.advance();
    }
  }

  /**
   * Save the rest in a background task.
   */
  private void saveRest() {
    // Runs on the worker thread started by btNextAll, and starts at pos so the file currently
    // shown is included.
    final List<File> rest = new ArrayList<>();

    for (int i = this.pos; i < this.files.size(); i++) {
      final String[] parts = Basics.cleanName(this.files.get(i).getName()).split("\\.");
      // Without a dot in the name, the whole name is taken as the extension.
      final String end = parts[parts.length - 1].toUpperCase(Locale.ROOT);
      if (end.matches("PACKAGE") || end.matches("TS4SCRIPT")) {
        rest.add(this.files.get(i));
      }
    }

    final int size = rest.size();

    for (int i = 0; i < rest.size(); i++) {

      // With four files, the progress steps are 0.25, 0.5, 0.75 and 1.0.
      final double pro = (1 + i) / (double) size;
      final int index = i;

      // This method runs off the FX thread, so controls are only updated through runLater.
      Platform.runLater(() -> {
        ImportViewController.this.barLabel.setText((index + 1) + "/" + rest.size());
        ImportViewController.this.bar.setProgress(pro);
      });

      this.saveSingleItem(rest.get(i));
    }

    // Closes the overlay after every remaining file has been handled.
    Platform.runLater(() -> ImportViewController.this.mainViewController.closeImport());
  }

  /**
   * Save a single item for the background import.
   *
   * @param file the single file
   */
  private void saveSingleItem(final File file) {
    final Structure structure = this.centralController.getStructure();

    // Keeps the original file name and saves no picture.
    final File moved = this.moveItem(file, this.packs.getValue(), file.getName());

    if (moved == null) {
      this.failed++;
    }

    else {
      this.centralController.getItemsController().loadCPItemInHash(moved, structure);
    }

  }

  /**
   * Move a file into the specified directory with the selectedName
   *
   * @param item  original file
   * @param value selected option name
   * @param name  selected name
   * @return the new file
   */
  private File moveItem(final File item, final String value, final String name) {

    // An unknown choice or a missing directory gives null.
    final File des = this.map.get(value);

    if ((des == null) || (!des.exists() || !des.isDirectory())) {
      return null;
    }

    final File aim = new File(des.getAbsolutePath() + File.separator + name);

    // An existing file at the target is not overwritten; null is returned instead.
    if (aim.exists()) {
      return null;
    }

    // renameTo reports failure by returning false rather than throwing, and that case also gives
    // null.
    final boolean suc = item.renameTo(aim);

    if (suc) {
      return aim;
    }

    return null;

  }

  /**
   * Save image based on the current choices.
   *
   * @param imageFile the image file
   * @param baseFile  the base file
   * @param settings  the settings
   */
  private void saveImage(final File imageFile, final File baseFile, final Settings settings) {
    Image image = null;

    // Only the thumbnail and web choices carry an image to write.
    if (this.pictureType == Picture.THUM) {
      image = this.imThum.getImage();
    }

    if (this.pictureType == Picture.WEB) {
      image = this.imWeb.getImage();
    }

    if (image != null) {
      final BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);
      try {
        // A write failure is only printed, which leaves imageFile missing for saveCurrent to
        // detect.
        ImageIO.write(bImage, "png", imageFile);
      } catch (final Exception e) {
        System.out.println(e.getMessage() + " " + e.getCause());
      }
    } else {
      PackageHandler.createPlaceHolder(baseFile, settings);
    }
  }

  @FXML
  void btClose(final ActionEvent event) {
    this.mainViewController.closeImport();
  }

  /**
   * Moves on only when saveCurrent succeeds.
   */
  @FXML
  void btNext(final ActionEvent event) {
    this.saveCurrent();
  }

  @FXML
  void btNextAll(final ActionEvent event) {

    // Disabled so that single saves cannot run alongside the bulk import.
    this.nextBt.setDisable(true);

    Platform.runLater(() -> {
      ImportViewController.this.loadingWindow.setVisible(true);
      ImportViewController.this.mainWindow.setVisible(false);
    });

    // Runs on a separate thread so the FX thread stays free to draw the progress.
    final Thread t1 = new Thread(this::saveRest);
    t1.start();
  }

  /**
   * A skipped file is left where it is.
   */
  @FXML
  void btSkip(final ActionEvent event) {
    this.advance();
  }

  /**
   * A click replaces any automatic choice made for this file.
   */
  @FXML
  void clickNone(final MouseEvent event) {
    this.pictureType = Picture.NONE;
    this.displayChoice();
  }

  @FXML
  void clickWeb(final MouseEvent event) {
    this.pictureType = Picture.WEB;
    this.displayChoice();
  }

  @FXML
  void clickThum(final MouseEvent event) {
    this.pictureType = Picture.THUM;
    this.displayChoice();

  }

}
