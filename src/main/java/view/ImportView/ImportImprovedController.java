/*
 * Walks the user through a list of files one at a time. For each file the user picks a name, a
 * destination folder and a preview picture: the package's own largest thumbnail, the first image
 * from a web search, or none. The file is then moved, a PNG preview is written and a package entry
 * is registered. The constructor loads the FXML with this object as both root and controller, then
 * defers startUp to the FX thread, which fills the folder choice and shows the file at position 0.
 * pos, pictureType and the folder map are shared by every step; Next saves and advances, Skip only
 * advances, and the "all" button moves every remaining file on a background thread before closing
 * the import.
 */
package view.ImportView;

import controller.CentralController;
import controller.NetworkController;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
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
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import model.Enums.LoadingType;
import model.Settings;
import model.Structure;

import org.apache.commons.io.FilenameUtils;

import utils.Basics;
import utils.GlobalValues;
import utils.PackageHandler;
import utils.PackageUtils;

import view.MSGView.Loading.LoadingViewController;
import view.MainView.MainViewController;

public class ImportImprovedController extends BorderPane {

  @FXML
  private Label labelStatus;

  @FXML
  private TextField tf_name;
  @FXML
  private TextField tf_note;
  @FXML
  private ChoiceBox<String> cb_folders;
  @FXML
  private ImageView im_thumbnail;
  @FXML
  private ImageView im_web;
  @FXML
  private HBox picHolder;
  @FXML
  private Button bt_next;
  @FXML
  private Button bt_Skip;
  @FXML
  private Button bt_All;
  @FXML
  private VBox vb_thumbnails;
  @FXML
  private VBox vb_web;
  @FXML
  private VBox vb_none;

  public CentralController centralController;
  public MainViewController mainViewController;

  /**
   * Queue being imported; pos indexes the file currently shown.
   */
  private List<File> files;

  /**
   * Which preview source will be saved for the current file; NOTSELECTED lasts until a source is
   * found or the user clicks one.
   */
  public enum Picture {
    WEB,
    NONE,
    THUM,
    NOTSELECTED,
  }

  /**
   * Maps each folder label shown in cb_folders to its directory; filled by setUpPacks and used by
   * moveItem to resolve the destination.
   */
  private HashMap<String, File> map = new HashMap<>();
  private int pos = 0;
  private Picture pictureType = Picture.NOTSELECTED;
  /**
   * Incremented when a move fails or when no preview file exists after saving.
   */
  private int failed = 0;

  public ImportImprovedController(MainViewController mainViewController, List<File> list) {

    FXMLLoader loader = new FXMLLoader(
        getClass().getResource("/view/ImportView/ImportImprovedView.fxml"));
    loader.setResources(GlobalValues.bundle);
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException e) {
      System.out.println(e.getMessage() + " " + e.getCause());
    }
    this.mainViewController = mainViewController;
    this.centralController = mainViewController.getCentralController();
    this.files = list;
    // Deferred so startUp runs after the fields above are assigned.
    Platform.runLater(this::startUp);
  }

  private void startUp() {
    bt_Skip.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("import_skip")));
    bt_All.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("import_same")));
    setUpPacks();
    loadPosItem();
  }

  /**
   * Offers each direct subdirectory of the settings path except mod_data and ModManagerFiles, plus
   * a localized "unsorted" entry mapped to the base folder itself, which is preselected. If the
   * base cannot be listed, the choice box and map stay empty, and every later move returns null.
   */
  private void setUpPacks() {
    File base = new File(centralController.getStructure().getSettings().getPath());
    List<String> options = new ArrayList<>();
    this.map = new HashMap<>();
    File[] files = base.listFiles();
    if (files == null) {
      return;
    }
    for (File item : files) {
      if (item.isDirectory() && !item.getName().matches("mod_data")
          && !item.getName().matches("ModManagerFiles")) {
        options.add(item.getName());
        map.put(item.getName(), item);
      }
    }
    String unsorted = GlobalValues.bundle.getString("general_unsorted");
    options.add(unsorted);
    map.put(unsorted, base);
    cb_folders.setItems(FXCollections.observableArrayList(options));
    cb_folders.setValue(unsorted);
  }

  /**
   * Resets the inputs and the picture choice for the file at pos. The thumbnail is read
   * synchronously. The web search runs on its own thread and may finish after vb_none is added,
   * which is why setWeb reorders the boxes.
   */
  private void loadPosItem() {
    File currentFile = files.get(pos);
    displayPos();
    tf_name.setPromptText(FilenameUtils.getBaseName(currentFile.getName()));
    tf_name.setText("");
    tf_note.setText("");
    picHolder.getChildren().clear();
    // Must be reset before setThum and setWeb, since each only claims the choice while it is still
    // NOTSELECTED.
    pictureType = Picture.NOTSELECTED;
    setThum(currentFile);
    if (GlobalValues.useAutoWebSearchImport) {
      new Thread(() -> {
        setWeb(currentFile);
      }).start();
    }
    picHolder.getChildren().add(vb_none);
    Platform.runLater(() -> {
      bt_next.setDisable(false);
    });
  }

  private void displayPos() {
    // One-based for display: pos 0 of 5 files shows "1/5".
    labelStatus.setText(pos + 1 + "/" + files.size());
  }

  /**
   * Only .package and .packageOFF files are scanned. The longest byte array wins and ties keep the
   * earlier one; lengths 300, 1200, 1200 select the second. With no thumbnails, nothing is added
   * and the choice is left to setWeb.
   */
  private void setThum(File file) {
    if (!file.getName().endsWith(".package") && !file.getName().endsWith(".packageOFF")) {
      return;
    }

    List<byte[]> thums = PackageHandler.getAllThums(file);
    if (thums.size() != 0) {
      byte[] biggest = null;
      int size = -1;
      for (byte[] item : thums) {
        if (size < item.length) {
          biggest = item;
          size = item.length;
        }
      }
      if (biggest == null) {
        return;
      }
      im_thumbnail.setImage(new Image(new ByteArrayInputStream(biggest)));
      picHolder.getChildren().add(vb_thumbnails);
      if (pictureType == Picture.NOTSELECTED) {
        pictureType = Picture.THUM;
      }
      displayChoice();
    }
  }

  /**
   * Runs on a worker thread, so the search and the Image construction happen off the FX thread,
   * and only the UI changes are posted back.
   */
  private void setWeb(File file) {
    List<String> urls = NetworkController.getGooglePicturesUrls(
        Basics.smartSearchInput(file.getName()));
    Image webImage = urls.size() != 0 ? new Image(urls.get(0)) : null;
    // searched off the FX thread; shown only while its file is still the current one
    Platform.runLater(() -> {
      if (files.indexOf(file) != pos) {
        return;
      }
      if (webImage != null) {
        im_web.setImage(webImage);
        // keep the "none" option as the last entry
        if (picHolder.getChildren().contains(vb_none)) {
          picHolder.getChildren().remove(vb_none);
        }
        picHolder.getChildren().add(vb_web);
        picHolder.getChildren().add(vb_none);
        if (pictureType == Picture.NOTSELECTED) {
          pictureType = Picture.WEB;
        }
        displayChoice();
      } else {
        // Without a web image, an earlier thumbnail choice is kept; NONE is used only if nothing
        // else was found.
        if (pictureType == Picture.NOTSELECTED) {
          pictureType = Picture.NONE;
        }
        displayChoice();
      }
    });
  }

  /**
   * Moving past the last file closes the import view.
   */
  private void advance() {
    pos++;
    if (pos < files.size()) {
      loadPosItem();
    } else {
      mainViewController.closeImport();
    }
  }

  /**
   * Stays on the current file when the name is taken or the move fails, so the user can retry or
   * skip. An empty name field falls back to the original base name, and the original extension is
   * always kept: "Hair.package" with a blank field saves as "Hair.package".
   */
  private void saveCurrent() {
    File currentFile = files.get(pos);
    model.Package pack = new model.Package(null);
    String name = tf_name.getText().trim();

    if (name.length() == 0) {
      name = FilenameUtils.getBaseName(currentFile.getName());
    }
    String sName = Basics.cleanName(name + "." + FilenameUtils.getExtension(currentFile.getName()));
    String saveName = name + "." + FilenameUtils.getExtension(currentFile.getName());

    // The clash check uses the cleaned name, the same key used for fastMap below.
    model.Package existingPack = centralController.itemsController.getPackItem(sName);
    if (existingPack != null) {
      mainViewController.displayMessage(GlobalValues.bundle.getString("general_nameInUse"), 1500,
          200);
      return;
    }

    File moved = moveItem(currentFile, cb_folders.getValue(), saveName);

    if (moved == null) {
      failed++;
    } else {
      String prefix = "";
      // NOTSELECTED shares the [NONE] prefix. It sets no image source below, because only NONE,
      // THUM and WEB are mapped to 0, 1 and 2.
      if (pictureType == Picture.NONE || pictureType == Picture.NOTSELECTED) {
        prefix = "[NONE]";
      }
      if (pictureType == Picture.THUM) {
        prefix = "[CC]";
      }
      if (pictureType == Picture.WEB) {
        prefix = "[WEB]";
      }
      Settings settings = centralController.getStructure().getSettings();
      File imageFile = new File(settings.getImage().getAbsolutePath() + File.separator + prefix
          + Basics.cleanName(moved.getName()) + ".png");
      saveImage(imageFile, moved, settings);

      // saveImage reports no errors, so the file's existence is the only success test.
      if (imageFile.exists()) {
        pack.setImagePath(imageFile);
        if (pictureType == Picture.WEB) {
          pack.setImageSource(2);
        }
        if (pictureType == Picture.NONE) {
          pack.setImageSource(0);
        }
        if (pictureType == Picture.THUM) {
          pack.setImageSource(1);
        }
      } else {
        failed++;
      }

      pack.setFile(moved);
      model.Package packValues = PackageHandler.onlyValues(moved, settings);
      pack.setCobj(packValues.getCobj());
      pack.setCasp(packValues.getCasp());
      pack.setClip(packValues.getClip());
      pack.setResources(packValues.getResources());
      PackageUtils.addAutoTagCategories(pack, centralController.getStructure());
      // Keyed by the cleaned moved file name, so later getPackItem lookups find this entry.
      centralController.getItemsController().fastMap.put(Basics.cleanName(moved.getName()), pack);
      if (tf_note.getText().trim().length() != 0) {
        centralController.getIoController().writeNode(pack, tf_note.getText().trim());
      }
      advance();
    }
  }

  @FXML
  void btClose(ActionEvent event) {
    mainViewController.closePopup();
  }

  @FXML
  void btNextAction(ActionEvent event) {
    saveCurrent();
  }

  /**
   * Next is disabled so the per-item save cannot run while the batch is moving files. The loading
   * view is built on the worker thread, but it is shown via runLater, and saveRest continues on
   * the worker.
   */
  @FXML
  void btNextAll(ActionEvent event) {
    bt_next.setDisable(true);
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        LoadingViewController loadingViewController = new LoadingViewController(mainViewController,
            LoadingType.NONE);
        Platform.runLater(() -> {
          loadingViewController.setText(GlobalValues.bundle.getString("import_load"));
          mainViewController.openCustomLoadingPopUp(loadingViewController);
        });
        saveRest(loadingViewController);
      }
    };
    Thread t1 = new Thread(runnable);
    t1.start();
  }

  @FXML
  void btSkip(ActionEvent event) {
    advance();
  }

  /**
   * Opens a browser search for the current file name with spaces turned into "+", on Google or
   * Bing depending on the global flag. Browse failures are ignored.
   */
  @FXML
  void googleSearch(ActionEvent event) {
    if (pos < files.size() && pos >= 0) {
      File f = files.get(pos);
      if (f == null) {
        return;
      }
      String name = f.getName();

      name = Basics.googleSearchName(name);

      name = name.replaceAll(" ", "+");

      if (GlobalValues.useGoogle) {
        name = "https://www.google.com/search?q=" + name;
      } else {
        name = "https://www.bing.com/search?q=" + name;
      }
      try {
        Desktop.getDesktop().browse(new URI(name));
      } catch (Exception e) {
      }
    }
  }

  @FXML
  void c_thumbnails() {
    selectType(vb_thumbnails);
  }

  @FXML
  void c_web() {
    selectType(vb_web);
  }

  @FXML
  void c_none() {
    selectType(vb_none);
  }

  /**
   * Highlights only the given box and sets pictureType to match, so a click overrides any
   * automatic choice.
   */
  private void selectType(VBox box) {
    VBox[] boxes = new VBox[]{vb_none, vb_web, vb_thumbnails};
    for (VBox item : boxes) {
      setVBoxState(item == box, item);
    }
    if (box == vb_none) {
      pictureType = Picture.NONE;
    }
    if (box == vb_web) {
      pictureType = Picture.WEB;
    }
    if (box == vb_thumbnails) {
      pictureType = Picture.THUM;
    }
  }

  /**
   * For NOTSELECTED no branch of selectType matches, so no box is highlighted.
   */
  private void displayChoice() {
    selectType(pictureType);
  }

  private void selectType(Picture p) {
    if (p == Picture.NONE) {
      selectType(vb_none);
    }
    if (p == Picture.WEB) {
      selectType(vb_web);
    }
    if (p == Picture.THUM) {
      selectType(vb_thumbnails);
    }
  }

  /**
   * Expects the box's first child to be a StackPane with at least three children; children 0 and 2
   * are the selection markers toggled together.
   */
  private void setVBoxState(boolean state, VBox box) {
    Node node = box.getChildren().get(0);
    StackPane stackPane = (StackPane) node;
    stackPane.getChildren().get(0).setVisible(state);
    stackPane.getChildren().get(2).setVisible(state);
  }

  /**
   * Returns null when the folder label is unknown, the destination is missing or not a directory,
   * the target name already exists, or renameTo returns false. Callers treat null as a failed
   * move.
   */
  private File moveItem(File item, String value, String name) {
    File des = this.map.get(value);
    if (des == null || !des.exists() || !des.isDirectory()) {
      return null;
    }
    File aim = new File(des.getAbsolutePath() + File.separator + name);
    if (aim.exists()) {
      return null;
    }
    boolean suc = item.renameTo(aim);
    if (suc) {
      return aim;
    } else {
      return null;
    }
  }

  /**
   * NONE and NOTSELECTED both fall through to the placeholder branch, which is given the moved
   * file and the settings rather than imageFile. PNG write errors are only printed.
   */
  private void saveImage(File imageFile, File baseFile, Settings settings) {
    Image image = null;
    if (pictureType == Picture.THUM) {
      image = im_thumbnail.getImage();
    }
    if (pictureType == Picture.WEB) {
      image = im_web.getImage();
    }
    if (image != null) {
      BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);
      try {
        ImageIO.write(bImage, "png", imageFile);
      } catch (Exception e) {
        System.out.println(e.getMessage() + " " + e.getCause());
      }
    } else {
      PackageHandler.createPlaceHolder(baseFile, settings);
    }
  }

  /**
   * Starts at pos inclusive, so the file on screen is moved too. It keeps only files whose last
   * dot segment of the cleaned name is PACKAGE or TS4SCRIPT, ignoring case; a ".packageOFF" file
   * yields "PACKAGEOFF" and is left behind.
   */
  private void saveRest(LoadingViewController loadingViewController) {
    List<File> rest = new ArrayList<>();
    for (int i = pos; i < files.size(); i++) {
      String[] nameParts = Basics.cleanName(files.get(i).getName()).split("\\.");
      String end = nameParts[nameParts.length - 1].toUpperCase(Locale.ROOT);
      if (end.matches("PACKAGE") || end.matches("TS4SCRIPT")) {
        rest.add(files.get(i));
      }
    }
    // Progress is posted before each move, so three files report 1/3, 2/3, 3/3. The close is
    // queued after every move has returned.
    int maxCount = rest.size();
    for (int i = 0; i < rest.size(); i++) {
      int index = i;
      Platform.runLater(() -> {
        loadingViewController.updateUI(maxCount, index + 1);
      });
      saveSingleItem(rest.get(i));
    }
    Platform.runLater(() -> {
      mainViewController.closeImport();
    });

  }

  /**
   * Keeps the original file name and uses the folder chosen for the current item. Duplicates are
   * only caught by moveItem's exists check, and the item is registered through loadCPItemInHash
   * instead of saveCurrent's manual setup.
   */
  private void saveSingleItem(File file) {
    Structure structure = this.centralController.getStructure();
    File moved = moveItem(file, cb_folders.getValue(), file.getName());
    if (moved == null) {
      failed++;
    } else {
      this.centralController.getItemsController().loadCPItemInHash(moved, structure);
    }
  }

}
