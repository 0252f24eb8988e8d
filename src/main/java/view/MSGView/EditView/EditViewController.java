/*
 * A JavaFX popup for editing one package item. The constructor loads the FXML layout with this
 * object as both root and controller, then setUp fills the fields, stats and images and attaches
 * listeners. The user can browse images taken from the package file, pick one as the thumbnail,
 * load a local image or fetch one from the web, rename the item and edit its note. saveAction
 * writes these changes through ImageData, PackageUtils and IOController, then closes the popup.
 * Background threads run the web image lookup and a package check, and the check reports back
 * through displayReq. The fields images, pos, savePos and setUserImage together decide which image
 * is saved and whether the save button is enabled.
 */
package view.MSGView.EditView;

import controller.CentralController;
import controller.IOController;
import controller.NetworkController;
import controller.ResourceController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import model.CASPResource;
import model.COBJResource;
import model.Package;
import model.PackType;
import model.Settings;

import org.apache.commons.io.FilenameUtils;

import utils.Basics;
import utils.CCGroups.RelationsCC;
import utils.GlobalValues;
import utils.ImageData;
import utils.PackageHandler;
import utils.PackageUtils;
import utils.Translate;

import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;

/**
 * Extends BorderPane so that the loaded FXML tree is attached directly to this instance, and the
 * popup can be shown as a single node.
 */
public class EditViewController extends BorderPane {

    //region FXML
    @FXML
    private Button btSave, btLeft, btRight, btSetThumb, btOpenS4S, btImageSearch, btCheckItem;
    @FXML
    private Label imageTitle, imagePosLabel, newDef, l_filename, label_missing;
    /**
     * Shows the current image. When setUserImage is true, saveAction saves whatever this view
     * holds at that moment.
     */
    @FXML
    private ImageView image;

    @FXML
    private TextField tfFilePath, tfDisplayName, tfNote;

    @FXML
    private Label stFileType, stPack, stCCType, stImageSource;
    @FXML
    private VBox cas_value_box, holder, cobj_value_box, box, box_left;

    @FXML
    private Label v1, v2, v3, v4, v5, v6;
    @FXML
    private HBox hBox;
    @FXML
    private BorderPane reqItemsBox, mainBox, usedItemsBox;
    //endregion

    private MainViewController mainViewController;

    /**
     * The list entry being edited. saveAction tells it to reload, and saveCashImage gives it the
     * freshly written cache image.
     */
    private PackageItemViewController packageItem;

    //region image action fields
    private List<byte[]> images;
    /**
     * Index into images of the image shown. leftAction and rightAction wrap it around both ends,
     * and setThumAction copies it into savePos.
     */
    private int pos = 0;
    /**
     * Set once a file-chooser or web image has replaced the shown image. saveAction then saves
     * image.getImage() with the "[USER]" tag and ignores savePos.
     */
    private boolean setUserImage = false;
    /**
     * -1 means no package image was chosen as the thumbnail. Any other value is the index into
     * images that setThumAction stored; pos is never negative, so -1 never matches it.
     */
    private int savePos = -1;
    //endregion

    //region local copy
    private String unchangedName, unchangedNote;
    private Image im;
    private Settings settings;
    /**
     * Package being edited, taken from packageItem in the constructor. Most handlers work on its
     * file.
     */
    private Package p;
    //endregion

    //region threads
    private Thread downloadThread, searchThread;
    //endregion

    public boolean mouseIn;

    public EditViewController(MainViewController mainViewController, PackageItemViewController packageItem) {
        //region set fxml data
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/EditView/EditView.fxml"));
        // Lets text keys in the FXML resolve against the app's resource bundle.
        loader.setResources(GlobalValues.bundle);
        // Makes this instance the root node and also the target of @FXML injection and of the
        // onAction handlers.
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        //endregion
        this.mainViewController = mainViewController;

        this.packageItem = packageItem;

        settings = mainViewController.getCentralController().getStructure().getSettings();
        p = packageItem.getPack();
        setUp();
    }

    /**
     * Takes the first folder below the configured library path as the pack name. The prefix is cut
     * by length only. Example: library "C:\Mods" and file "C:\Mods\Hair\x.package" leave
     * "\Hair\x.package", which splits to ["", "Hair", "x.package"] and returns "Hair". A file
     * lying directly in the library gives only two parts and falls back to the "unsorted" text.
     */
    private String getPackName(File file) {
        int length = mainViewController.getCentralController().getStructure().getSettings().getPath().length();
        String p = file.getAbsolutePath();
        if (length < file.getAbsolutePath().length()) {
            p = file.getAbsolutePath().substring(length);
        }
        // Pattern.quote is needed because split takes a regex, and on Windows the separator is a
        // backslash.
        String[] arr = p.split(Pattern.quote(File.separator));
        if (arr.length >= 3) {
            return (arr[1]);
        }
        return GlobalValues.bundle.getString("general_unsorted");
    }

    /**
     * Order matters here: controls start disabled, relations and stats are laid out, the stored
     * image is shown, and package images are loaded last so they can replace it.
     */
    private void setUp() {
        // The side boxes start hidden. checkForRelations adds them back only when there is
        // something to show in them.
        hBox.getChildren().remove(reqItemsBox);
        hBox.getChildren().remove(usedItemsBox);
        // Navigation and thumbnail selection are enabled later by loadImagesFromPackage, and only
        // when it finds more than one image. Save is enabled by the listeners or by an image
        // action.
        btLeft.setDisable(true);
        btRight.setDisable(true);
        btSetThumb.setDisable(true);
        btSave.setDisable(true);

        checkForRelations();

        tfFilePath.setText(p.getFile().getAbsolutePath());

        // Trimmed baseline for the rename. Both the name listener and saveAction detect a rename
        // by comparing the trimmed text to this value.
        unchangedName = packageItem.getDisplayName().trim();
        tfDisplayName.setText(unchangedName);
        unchangedNote = mainViewController.getCentralController().getIoController().getNodeFromPackage(p);
        tfNote.setText(unchangedNote); //Notiz IO

        File file = p.getFile();
        displayStats(file);

        // Only applies if the stored image file exists and ends in .jpeg, .png or .jpg. Otherwise
        // the view keeps its FXML default until a later step sets an image.
        setImage(packageItem.getImageFile());

        btImageSearch.setDisable(p.getImageSource() == 1); //um nochmal zu suchen für CC

        // Image source 0 replaces the shown image with a box icon, using the dark variant when
        // GlobalValues.lightMode is on. The other known values only set the source label.
        switch (p.getImageSource()) {
            case 0: {
                stImageSource.setText(GlobalValues.bundle.getString("edit_image_ni"));
                ResourceController resourceController = mainViewController.getCentralController().resourceController;
                if (GlobalValues.lightMode) {
                    image.setImage(resourceController.getImageResource("/assets/dark/images/box.png"));
                } else {
                    image.setImage(resourceController.getImageResource("/assets/images/box.png"));
                }
                break;
            }
            case 1:
                stImageSource.setText(GlobalValues.bundle.getString("edit_image_th"));
                break;
            case 2:
                stImageSource.setText(GlobalValues.bundle.getString("edit_image_ws"));
                break;
            case 3:
                stImageSource.setText(GlobalValues.bundle.getString("edit_image_us"));
                break;
            case 4:
                stImageSource.setText(GlobalValues.bundle.getString("edit_image_ch"));
                break;
            default:
                System.out.println("WTF");
                break;
        }
        // For any source other than 3, package images replace the stored image whenever at least
        // one is found. For source 3 the stored image stays and the arrows stay disabled.
        if (p.getImageSource() != 3) { //wenn aktuelles bild kein benutzer bild, dann lade alle aus dem pack!
            loadImagesFromPackage();
        }

        // The external tool can only be launched when a non-empty path is configured.
        if (mainViewController.getCentralController().getStructure().getSettings().getS4sPath() != null && mainViewController.getCentralController().getStructure().getSettings().getS4sPath().length() != 0) {
            btOpenS4S.setDisable(false);
        }

        //region onExit
        mainViewController.getOverlay().setOnMouseClicked(event -> {
            // mouseIn is kept up to date by onEnter and onExit. A click on the overlay therefore
            // closes the popup only when the pointer is outside this view, and it also asks a
            // running check thread to stop.
            if (!mouseIn) {
                if (searchThread != null && searchThread.isAlive()) {
                    searchThread.interrupt();
                }
                mainViewController.closePopup();
            }
        });
        //endregion


        tfDisplayName.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                // Returning the name to its original value disables save again, but only if no
                // image change is pending. Any other value enables save.
                if (newValue.equals(unchangedName)) {
                    if (!setUserImage && savePos == -1) {
                        btSave.setDisable(true);
                    }
                } else {
                    btSave.setDisable(false);
                }
            } catch (PatternSyntaxException exception) {
                System.out.println("WTF Snytax");
                btSave.setDisable(false);
            }
        });

        // Works like the name listener, but compares against unchangedNote.
        tfNote.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if (newValue.equals(unchangedNote)) {
                    if (!setUserImage && savePos == -1) {
                        btSave.setDisable(true);
                    }
                } else {
                    btSave.setDisable(false);
                }
            } catch (PatternSyntaxException exception) {
                System.out.println("WTF Snytax");
                btSave.setDisable(false);
            }
        });
    }

    /**
     * Example: after Basics.cleanName, a name like "hair.package" splits on dots and its last part
     * gives "PACKAGE". A name without a dot is shown whole, in upper case.
     */
    private void displayStats(File file) {
        String[] nameParts = Basics.cleanName(file.getName()).split("\\.");
        String end = nameParts[nameParts.length - 1].toUpperCase(Locale.ROOT);
        stFileType.setText(end);
        stPack.setText(getPackName(file));

        // The combined check must come first. Otherwise a package holding both resources would
        // fall into the single-resource branch.
        if (p.getCasp() != null && p.getCobj() != null) {
            stCCType.setText("CAS & BMI");
            setAdStats(p, PackType.CASPANDCOBJ);
        } else if (p.getCobj() != null) {
            stCCType.setText("BMI");
            setAdStats(p, PackType.BMI);
        } else if (p.getCasp() != null) {
            stCCType.setText("CAS");
            setAdStats(p, PackType.CASP);
        } else {
            stCCType.setText(GlobalValues.bundle.getString("filter_other"));
            setAdStats(p, PackType.OTHER);
        }
    }

    /**
     * Tries the package thumbnails first. Only when there are none and the package has a clip does
     * it fall back to getAllIMGs. pos is still 0 here, so with four images the label reads "1/4".
     * With one image or none it stays "-/-".
     */
    private void loadImagesFromPackage() {
        // Replaces the list that the arrow handlers and saveAction index into. savePos is not
        // reset here.
        images = PackageHandler.getAllThums(p.getFile());
        imagePosLabel.setText("-/-");
        if (images.size() != 0) {
            setImage(images.get(0));
        }
        if (images.size() > 1) {
            imagePosLabel.setText((pos + 1) + "/" + images.size());
            btLeft.setDisable(false);
            btRight.setDisable(false);
            btSetThumb.setDisable(false);
        }

        // Second pass with the same display and enable rules, used only when the thumbnail list
        // came back empty.
        if (images.size() == 0 && p.getClip() != null) {
            images = PackageHandler.getAllIMGs(p.getFile());
            if (images.size() != 0) {
                setImage(images.get(0));
            }
            if (images.size() > 1) {
                imagePosLabel.setText((pos + 1) + "/" + images.size());
                btLeft.setDisable(false);
                btRight.setDisable(false);
                btSetThumb.setDisable(false);
            }
        }
    }


    @FXML
    void btOpenFolder(ActionEvent event) {
        File itemFile = p.getFile();
        File parentFolder = itemFile.getParentFile();

        // On Windows, Explorer opens the folder with the file itself selected. Elsewhere, Desktop
        // only opens the parent folder.
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) {
            try {
                Runtime.getRuntime().exec("explorer.exe /select," + itemFile.getAbsolutePath());
            } catch (IOException ioException) {
                System.out.println(ioException.getMessage() + " " + ioException.getCause());
            }
        } else {
            java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
            try {
                desktop.open(parentFolder);
            } catch (IOException ioException) {
                System.out.println(ioException.getMessage() + " " + ioException.getCause());
            }
        }
    }

    @FXML
    void leftAction(ActionEvent event) {
        // Wraps to the last image: with three images, 0 becomes -1, then 2, and the label reads
        // "3/3". The arrows are only enabled when images holds more than one entry.
        pos--;
        if (pos < 0)
            pos = images.size() - 1;
        imagePosLabel.setText((pos + 1) + "/" + images.size());
        if (images.size() != 0) {
            setImage(images.get(pos));
        }
        // Shows the "new default" marker when the image now shown is the one picked with
        // setThumAction.
        displayNewDef();
    }

    @FXML
    void rightAction(ActionEvent event) {
        // Wraps to the first image: with three images, 2 becomes 3, then 0, and the label reads
        // "1/3".
        pos++;
        if (pos > images.size() - 1)
            pos = 0;
        imagePosLabel.setText((pos + 1) + "/" + images.size());
        if (images.size() != 0) {
            setImage(images.get(pos));
        }
        displayNewDef();
    }

    @FXML
    void noAction(ActionEvent event) {
        // interrupt only asks the check thread to stop. The popup closes whether or not that
        // thread has finished.
        if (searchThread != null && searchThread.isAlive()) {
            searchThread.interrupt();
        }
        mainViewController.closePopup();
    }

    @FXML
    void openImagesFromFiles(ActionEvent event) {
        // The filter extensions match the ones setImage(File) accepts. showOpenDialog returns null
        // on cancel, and then nothing changes.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Image");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpeg", "*.jpg"));
        File file = fileChooser.showOpenDialog(this.getScene().getWindow());
        if (file != null) {
            setImage(file);
            setUserImage = true;
            btSave.setDisable(false);
        }
    }

    @FXML
    void recalculateValues(ActionEvent event) {
        // Parses the package file again, copies only its CAS and object resources onto p, persists
        // p, and then redraws the stats from the new values.
        Package nV = PackageHandler.onlyValues(p.getFile(), settings);
        p.setCasp(nV.getCasp());
        p.setCobj(nV.getCobj());
        IOController.savePackage(p, settings);
        displayStats(p.getFile());
    }

    @FXML
    void saveAction(ActionEvent event) {
        // Sequence: the duplicate-name check can abort before anything is written. Then the image
        // is saved, then the rename and note, then the package itself.
        Package p = packageItem.getPack();

        //Duplikat cheack
        if (!unchangedName.equals(tfDisplayName.getText().trim())) {
            //nur wenn man den Namen geändert hat!
            if (!(tfDisplayName.getText().trim().equals(""))) {
                //nicht wenn man das Feld leergemacht
                String name = tfDisplayName.getText().trim() + "." + FilenameUtils.getExtension(Basics.cleanName(p.getFile().getName()));
                Package p1 = mainViewController.getCentralController().getItemsController().getPackItem(name);
                if (p1 != null) {
                    l_filename.setVisible(true);
                    return;
                }
            }
        }

        File imageFile = p.getImagePath(settings);
        File baseFile = p.getFile();
        // A user or web image takes precedence over a chosen package thumbnail. If neither is set,
        // the image files are left alone.
        if (setUserImage) {
            //region Benutzer hat Bild angepasst
            boolean changed = ImageData.changeImage(imageFile, image.getImage(), baseFile, "[USER]", mainViewController.getCentralController().getStructure().getSettings(), p);
            if (changed) {
                // The image source and the cache image are updated only when changeImage reports
                // that it changed something.
                p.setImageSource(3);
                saveCashImage(imageFile, image.getImage(), packageItem);
            }
            //endregion
        } else if (savePos != -1) {
            //region User hat kein Bild angepasst aber ein CC-Bild als Thumbnail ausgesucht.
            Image curImage = new Image(new ByteArrayInputStream(images.get(savePos)));
            boolean changed = ImageData.changeImage(imageFile, curImage, baseFile, "[CC]", mainViewController.getCentralController().getStructure().getSettings(), p);
            if (changed) {
                p.setImageSource(1);
                saveCashImage(imageFile, curImage, packageItem);
            }
            //endregion
        }

        IOController ioController = mainViewController.getCentralController().getIoController();
        //Wenn veränderter Dateiname verändert wurde
        if (!unchangedName.equals(tfDisplayName.getText().trim())) {
            if (!tfDisplayName.getText().trim().equals("")) {
                ioController.writeNode(packageItem.getPack(), ""); //leeren Note von altem Namen
                PackageUtils.changeFileName(p, tfDisplayName.getText().trim(), settings, mainViewController.getCentralController().itemsController);
            }
        }
        ioController.writeNode(packageItem.getPack(), tfNote.getText().trim()); //HINZUFÜGEN UND SPEICHERN VON NODE


        // Persists p, which includes any new image source set above, and only then reloads the
        // list entry and closes.
        IOController.savePackage(p, settings);
        packageItem.delayedReload();
        mainViewController.closePopup();
    }

    @FXML
    void setThumAction(ActionEvent event) {
        // Only records the choice and enables save. The thumbnail is written in saveAction, and
        // moving the arrows afterwards does not change savePos.
        savePos = pos;
        btSave.setDisable(false);
        displayNewDef();
    }

    //region google image search
    @FXML
    void btImageSearch(ActionEvent event) {
        // The lookup runs off the FX thread, so every UI change inside it goes through
        // Platform.runLater. A new thread starts only if none is running, so extra clicks while it
        // works are ignored.
        System.out.println("IMAGE GOOGLE");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Platform.runLater(() -> btImageSearch.setDisable(true));
                setWebImage(p.getFile(), image);
            }
        };
        if (downloadThread == null || !downloadThread.isAlive()) {
            downloadThread = new Thread(runnable);
            downloadThread.start();
        }

    }

    //endregion

    @FXML
    void googleSearch(ActionEvent event) {
        // Builds a web search link from the file name, with spaces turned into "+".
        // GlobalValues.useGoogle chooses between the two search engines.
        File f = p.getFile();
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

        Basics.openLink(name);
    }

    @FXML
    void checkItem(ActionEvent event) {
        // The button stays disabled after the check. The check runs on searchThread, which
        // noAction and the overlay click interrupt.
        btCheckItem.setDisable(true);
        // Captured here because, inside the anonymous Runnable, "this" refers to the Runnable and
        // not to the controller. checkPackage receives this controller so it can call displayReq.
        EditViewController editViewController = this;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mainViewController.getCentralController().getGameInfoController().checkPackage(p, editViewController);
            }
        });
        searchThread.start();
    }

    //region local image function
    private void setWebImage(File file, ImageView image) {
        // Runs on downloadThread. A missing file returns early and leaves the search button
        // disabled.
        if (file == null || !file.exists()) {
            return;
        }

        String searchValue = Basics.googleSearchName(file.getName());
        String link;

        link = NetworkController.getFirstUrl(searchValue);
        // Only a non-empty result beginning with "http" is used. The Image constructor then loads
        // from that URL, and setUserImage makes saveAction store it with the "[USER]" tag.
        if (link.length() != 0 && link.startsWith("http")) {
            Platform.runLater(() -> {
                image.setImage(new javafx.scene.image.Image(link));
                btImageSearch.setDisable(false); //nochmal suchen
                setUserImage = true; // das Bild das wir setzten wollen...
                btSave.setDisable(false);
            });
        } else {
            // When nothing is found, the button keeps the disabled state set before the search and
            // only shows the no-image text.
            Platform.runLater(() -> {
                btImageSearch.setText(GlobalValues.bundle.getString("edit_googleImageSearch_NoImage"));
            });
        }
    }

    private void displayNewDef() {
        newDef.setVisible(pos == savePos);
    }

    /**
     * The extension check is case-sensitive, so a name ending in ".PNG" is ignored. Thumbnail
     * selection is disabled because an image from a file has no index in images.
     */
    private void setImage(File file) {
        if (file != null && file.exists()) {
            if (file.getName().endsWith(".jpeg") || file.getName().endsWith(".png") || file.getName().endsWith(".jpg")) {
                try {
                    // The stream can be closed right after construction because Image reads an
                    // InputStream completely in its constructor.
                    InputStream st = new FileInputStream(file);
                    Image im = new Image(st);
                    st.close();
                    image.setImage(im);
                    btSetThumb.setDisable(true);
                } catch (IOException exception) {
                    System.out.println(exception.getMessage() + " " + exception.getCause());
                }
            }
        }
    }

    /**
     * Decodes one entry of images. Unlike the File overload, it leaves btSetThumb untouched, so
     * the arrow handlers keep it enabled.
     */
    private void setImage(byte[] array) {
        try {
            InputStream st = new ByteArrayInputStream(array);
            Image im = new Image(st);
            this.image.setImage(im);
            st.close();
        } catch (Exception exception) {
            System.out.println(exception.getMessage() + " " + exception.getCause());
        }
    }

    //endregion

    @FXML
    private void onExit(MouseEvent mouseEvent) {
        // Together with onEnter, tracks whether the pointer is over this view, so the overlay
        // click handler can tell a click outside from one inside.
        mouseIn = false;
    }

    @FXML
    private void onEnter(MouseEvent mouseEvent) {
        mouseIn = true;
    }

    /**
     * On macOS, "open" launches the configured app and passes the file after "--args". Elsewhere,
     * the executable is started directly with the path wrapped in quotes. In both cases the
     * process is not waited on, and errors are only printed.
     */
    @FXML
    private void btOpenS4SAction() {
        try {
            if (GlobalValues.isMac) {
                Runtime.getRuntime().exec(new String[]{"open", settings.getS4sPath(), "--args", p.getFile().getAbsolutePath()});
            } else {
                Settings s = mainViewController.getCentralController().getStructure().getSettings();
                ProcessBuilder builder = new ProcessBuilder(s.getS4sPath(), "\"" + p.getFile().getAbsolutePath() + "\"");
                builder.redirectErrorStream(true);
                builder.start();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
    }

    /**
     * Writes a flattened PNG copy of the saved image into the temp folder and hands it to the list
     * entry. If no temp folder is configured, nothing is written.
     */
    private void saveCashImage(File imagefile, Image image, PackageItemViewController item) {
        File tmpFolder = settings.getTMP();
        if (tmpFolder == null) {
            return;
        }

        BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);
        // TYPE_INT_RGB has no alpha channel, so the white fill below decides what transparent
        // pixels turn into.
        BufferedImage copy = new BufferedImage(bImage.getWidth(), bImage.getHeight(),
                BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = copy.createGraphics();
        g2d.setColor(Color.WHITE); //erstellt sonst schwarzen hintergund
        g2d.fillRect(0, 0, copy.getWidth(), copy.getHeight());
        g2d.drawImage(bImage, 0, 0, null);
        g2d.dispose();
        bImage = copy;

        // The name includes the hash code of the new BufferedImage, which gives each save its own
        // file name instead of reusing one.
        File cashImage = new File(tmpFolder + File.separator + "cashImage" + bImage.hashCode() + ".png");
        try {
            ImageIO.write(bImage, "png", cashImage);
            // The list entry only gets the file if it actually exists after the write.
            if (cashImage.exists()) {
                item.setCashImage(cashImage);
                System.out.println("CASH IMAGE -> " + cashImage.getAbsolutePath());
            } else {
                System.out.println("CASH BROKEN -> " + cashImage.getAbsolutePath());
            }
        } catch (Exception e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
    }

    /**
     * Fills the value labels for the resources the package has and removes the box of the kind it
     * lacks. The combined type keeps both boxes, and any other type removes both.
     */
    private void setAdStats(Package item, PackType packType) {
        switch (packType) {
            case CASP -> {
                CASPResource caspResource = item.getCasp();
                v1.setText(Basics.CASPListToString(caspResource.getAgeGenders_Tags()));
                v2.setText(Basics.CASPListToString(caspResource.getAppropriate_ageGenders_Tags()));
                v3.setText(Basics.CASPListToStringBody(caspResource.getBodyTypes()));
                v6.setText(Basics.CASPListToStringOutfit(caspResource.getOutfitCategory()));
                holder.getChildren().remove(cobj_value_box);
            }
            case BMI -> {
                COBJResource cobjResource = item.getCobj();
                // Turns the price list into text like "[100, 250]".
                v4.setText(Arrays.toString(cobjResource.getPrices().toArray(new Integer[0])));
                v5.setText(Translate.translateCOBJTagList(cobjResource.getTags()));
                holder.getChildren().remove(cas_value_box);
            }
            case CASPANDCOBJ -> {
                CASPResource caspResource = item.getCasp();
                v1.setText(Basics.CASPListToString(caspResource.getAgeGenders_Tags()));
                v2.setText(Basics.CASPListToString(caspResource.getAppropriate_ageGenders_Tags()));
                v3.setText(Basics.CASPListToStringBody(caspResource.getBodyTypes()));
                v6.setText(Basics.CASPListToStringOutfit(caspResource.getOutfitCategory()));

                COBJResource cobjResource = item.getCobj();
                v4.setText(Arrays.toString(cobjResource.getPrices().toArray(new Integer[0])));
                v5.setText(Translate.translateCOBJTagList(cobjResource.getTags()));
            }
            default -> {
                holder.getChildren().remove(cas_value_box);
                holder.getChildren().remove(cobj_value_box);
            }
        }
    }

    /**
     * Called with the result of the package check. It adds the requirement box back if needed,
     * shows the missing count in red when it is non-zero, and rebuilds the list from the required
     * keys. Keys that match no known package are skipped, and missing names are only printed.
     */
    public void displayReq(List<String> missing, List<String> req) {
        if (!hBox.getChildren().contains(reqItemsBox)) {
            hBox.getChildren().add(reqItemsBox);
        }
        label_missing.setText("" + missing.size());
        if (missing.size() != 0) {
            label_missing.setStyle("-fx-text-fill: #dd3434");
        }

        box.getChildren().clear();
        CentralController centralController = mainViewController.getCentralController();
        for (String key : req) {
            Package pack = centralController.getItemsController().getPackItem(key);
            if (pack != null) {
                StackPane stackPane = new StackPane();
                stackPane.setMaxWidth(165);
                stackPane.setPrefWidth(165);
                stackPane.setMinWidth(165);
                stackPane.setAlignment(Pos.CENTER);
                PackageItemViewController packageItemViewController = new PackageItemViewController(settings, centralController);
                packageItemViewController.setAsInfoDisplay(pack);


                box.getChildren().add(packageItemViewController);
                System.out.println("WID:" + packageItemViewController.getWidth());
            }
        }
        System.out.println("Missing: ");
        for (String item : missing) {
            System.out.println("  -> " + item);
        }
    }

    /**
     * Rebuilds the row from scratch. Items that list this one as needed go on the left, the main
     * box sits in the middle, and items this one needs go on the right. The order of the adds sets
     * the left-to-right order, and keys are the cleaned file names.
     */
    public void checkForRelations() {
        CentralController centralController = mainViewController.getCentralController();
        //remove all
        hBox.getChildren().clear();
        box_left.getChildren().clear();
        box.getChildren().clear();

        String key = Basics.cleanName(p.getFile().getName());
        List<String> left = RelationsCC.getIsNeed(key);
        if (left != null && left.size() != 0) {
            for (String k : left) {
                Package pack = centralController.getItemsController().getPackItem(k);
                if (pack != null) {
                    StackPane stackPane = new StackPane();
                    stackPane.setMaxWidth(165);
                    stackPane.setPrefWidth(165);
                    stackPane.setMinWidth(165);
                    stackPane.setAlignment(Pos.CENTER);
                    PackageItemViewController packageItemViewController = new PackageItemViewController(settings, centralController);
                    packageItemViewController.setAsInfoDisplay(pack);

                    box_left.getChildren().add(packageItemViewController);
                }
            }
            // The left box is added only if at least one of its keys resolved to a package.
            if (box_left.getChildren().size() != 0) {
                hBox.getChildren().add(usedItemsBox);
            }
        }
        hBox.getChildren().add(mainBox);

        List<String> right = RelationsCC.getNeed(key);
        if (right != null && right.size() != 0) {
            for (String k : right) {
                Package pack = centralController.getItemsController().getPackItem(k);
                if (pack != null) {
                    StackPane stackPane = new StackPane();
                    stackPane.setMaxWidth(165);
                    stackPane.setPrefWidth(165);
                    stackPane.setMinWidth(165);
                    stackPane.setAlignment(Pos.CENTER);
                    PackageItemViewController packageItemViewController = new PackageItemViewController(settings, centralController);
                    packageItemViewController.setAsInfoDisplay(pack);

                    box.getChildren().add(packageItemViewController);
                }
            }
            if (box.getChildren().size() != 0) {
                hBox.getChildren().add(reqItemsBox);
            }
        }
        // Unlike the two lists above, this one is used without a null check, so getMissingElement
        // has to return a list.
        List<String> missing = RelationsCC.getMissingElement(key);

        label_missing.setText("" + missing.size());
        if (missing.size() != 0) {
            label_missing.setStyle("-fx-text-fill: #dd3434");
        }

        // The requirement box is also shown when items are missing but none of the needed keys
        // resolved, so the red count is still visible.
        if (!hBox.getChildren().contains(reqItemsBox) && missing.size() != 0) {
            hBox.getChildren().add(reqItemsBox);
        }

        // side boxes take the height of the main box once it has been laid out
        Platform.runLater(() -> {
            double height = mainBox.getHeight();
            // Setting min, pref and max to the same height pins the side boxes, so their content
            // cannot stretch them beyond the main box.
            usedItemsBox.setMinHeight(height);
            usedItemsBox.setPrefHeight(height);
            usedItemsBox.setMaxHeight(height);

            reqItemsBox.setMinHeight(height);
            reqItemsBox.setPrefHeight(height);
            reqItemsBox.setMaxHeight(height);
        });
    }
}
