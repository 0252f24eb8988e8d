/*
 * Builds the pop-up for editing one package: it loads its own layout, fills the controls from the
 * package held by the given item view, and lets the user rename it, edit its note, pick a
 * thumbnail and look at type-specific data. The thumbnail can come from images inside the package
 * or the local cache, a picked file, a web search result or a community server. Those choices are
 * held in a few flags and indices until saveAction writes them back through the IO, image and
 * package helpers. Tab buttons swap which box fills mainHolder. Network work (web search,
 * community lookup and upload) runs on plain threads and hands UI changes back with
 * Platform.runLater.
 */
package view.MSGView.EditView;

import controller.CentralController;
import controller.IOController;
import controller.NetworkController;
import controller.ResourceController;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import model.CASPResource;
import model.CLIPResource;
import model.COBJResource;
import model.CommunityItem;
import model.Settings;

import org.apache.commons.io.FilenameUtils;

import utils.Basics;
import utils.CCGroups.RelationsCC;
import utils.CommunityUtil;
import utils.GlobalValues;
import utils.ImageData;
import utils.PackageHandler;
import utils.PackageUtils;
import utils.Translate;

import view.ItemViews.PackageItemViewController;
import view.MSGView.EditView.CLIPItem.CLIPItemViewController;
import view.MSGView.EditView.RelationItem.RelationItemController;
import view.MainView.MainViewController;

public class EditViewImprovedController extends BorderPane {

    private MainViewController mainViewController;
    private PackageItemViewController packageItem;
    private Settings settings;
    private model.Package p;
    /**
     * Candidate thumbnails as raw encoded bytes, in browse order; it stays null when the image
     * source is 3, because setUp then skips loading.
     */
    private List<byte[]> images;
    /**
     * Index into images of the picture on screen; the left and right actions wrap it at both ends.
     */
    private int pos = 0;
    /**
     * Set when the shown image came from a picked file or a web search, so saveAction takes the
     * user-image branch and records source 3.
     */
    private boolean setUserImage = false;
    /**
     * Set only by the community download button; saveAction uses the community branch only when
     * this is true and setUserImage is false.
     */
    private boolean setCommunityImage = false;
    /**
     * Index into images chosen as the new thumbnail, or -1 when none is chosen; the text listeners
     * keep Save enabled while it is not -1.
     */
    private int savePos = -1;
    /**
     * Baselines the name and note fields are compared against to decide whether Save should be
     * enabled.
     */
    private String unchangedName;
    private String unchangedNote;
    private Image im;
    /**
     * At most one web image search runs at a time; btImageSearch starts a new thread only when
     * this one is null or finished.
     */
    private Thread downloadThread;

    public EditViewImprovedController(MainViewController mainViewController, PackageItemViewController packageItem){
        // The bundle lets the layout resolve its localized texts; if loading throws, the error is
        // only printed and construction goes on.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/MSGView/EditView/EditViewImproved.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            System.out.println(exception.getMessage() +" "+ exception.getCause());
        }
        this.mainViewController = mainViewController;
        this.packageItem = packageItem;
        this.settings = mainViewController.getCentralController().getStructure().getSettings();

        // setUp has to run after these assignments, because it reads p, settings and the injected
        // controls.
        this.p = packageItem.getPack();

        setUp();
    }

    //__________________Setup___________________________
    private void setUp(){
        // Browsing and thumbnail buttons stay disabled unless an image loader below finds more
        // than one picture; Save stays off until something changes.
        btLeft.setDisable(true);
        btRight.setDisable(true);
        btSetThumb.setDisable(true);
        btSave.setDisable(true);

        tfFilePath.setText(p.getFile().getAbsolutePath());
        // The display name is the file name without its extension, e.g. "Hair.package" gives
        // "Hair"; saveAction adds the extension back when renaming.
        this.unchangedName = FilenameUtils.getBaseName(p.getFile().getName());
        tfDisplayName.setText(this.unchangedName);
        // The stored note for this package becomes both the field text and the baseline for change
        // detection.
        this.unchangedNote = mainViewController.getCentralController().getIoController().getNodeFromPackage(p);
        tfNote.setText(this.unchangedNote);
        File file = p.getFile();
        displayStats(file);

        //Show current image
        setImage(packageItem.getImageFile());


        // Web image search is turned off when the current image source is 1.
        btImageSearch.setDisable(p.getImageSource() == 1);



        //Display Image Source
        switch (p.getImageSource()){
            case 0: stImageSource.setText(GlobalValues.bundle.getString("edit_image_ni")); //No Image
                ResourceController resourceController = mainViewController.getCentralController().resourceController;
                // Source 0 shows a placeholder box icon; the asset under the dark folder is used
                // when lightMode is set.
                if(GlobalValues.lightMode) image.setImage(resourceController.getImageResource("/assets/dark/images/box.png"));
                else image.setImage(resourceController.getImageResource("/assets/images/box.png"));
                break;
            case 1: stImageSource.setText(GlobalValues.bundle.getString("edit_image_th")); break; //Creator
            case 2: stImageSource.setText(GlobalValues.bundle.getString("edit_image_ws")); break; //Web Search
            case 3: stImageSource.setText(GlobalValues.bundle.getString("edit_image_us")); break; //User
            case 4: stImageSource.setText(GlobalValues.bundle.getString("edit_image_ch")); break; //Cash
            case 5: stImageSource.setText(GlobalValues.bundle.getString("edit_image_co")); break; //Community
            default: System.out.println("WTF"); break;
        }

        // All tab buttons, passed to enableAllButtons so that only the tab being shown is
        // disabled.
        Button[] buttons = {btBasic,btCASP,btCOBJ,btCLIP,btRelations,btCommunity};
        btBasic.setDisable(false);
        btCASP.setDisable(false);
        btCOBJ.setDisable(false);
        btCLIP.setDisable(false);
        btRelations.setDisable(false);
        btCommunity.setDisable(false);

        //Load package images
        if(p.getImageSource() != 3) loadImagesAllFromPackage();

        // Save is enabled as soon as the name differs from the baseline; changing it back disables
        // Save only if no user image and no thumbnail choice is pending.
        tfDisplayName.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if(newValue.equals(unchangedName)){
                    if(!setUserImage&&(savePos == -1)) btSave.setDisable(true);
                }else btSave.setDisable(false);
            } catch (PatternSyntaxException patternSyntaxException) {
                System.out.println("WTF Snytax");
                btSave.setDisable(false);
            }
        });

        tfNote.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                if(newValue.equals(unchangedNote)){
                    if(!setUserImage&&(savePos == -1)) btSave.setDisable(true);
                }else btSave.setDisable(false);
            } catch (PatternSyntaxException patternSyntaxException) {
                System.out.println("WTF Snytax");
                btSave.setDisable(false);
            }
        });


        //_______________[ Set Up Buttons ]__________________

        buttonHolder.getChildren().clear();
        // The tab bar is rebuilt from scratch with the Basic tab first and already selected; the
        // other tab buttons are appended below only when their data exists.
        buttonHolder.getChildren().add(btBasic);
        btBasic.setDisable(true);
        mainHolder.getChildren().clear();
        mainHolder.getChildren().add(box_basic);

        btBasic.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                mainHolder.getChildren().clear();
                mainHolder.getChildren().add(box_basic);
                enableAllButtons(btBasic,buttons);
            }
        });
        btCASP.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                mainHolder.getChildren().clear();
                mainHolder.getChildren().add(box_casp);
                enableAllButtons(btCASP,buttons);
            }
        });
        btCOBJ.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                mainHolder.getChildren().clear();
                mainHolder.getChildren().add(box_cobj);
                enableAllButtons(btCOBJ,buttons);
            }
        });
        btRelations.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                mainHolder.getChildren().clear();
                mainHolder.getChildren().add(box_relation);
                enableAllButtons(btRelations,buttons);
            }
        });
        btCommunity.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                mainHolder.getChildren().clear();
                mainHolder.getChildren().add(box_community);
                enableAllButtons(btCommunity,buttons);
                // Every opening of the Community tab starts a fresh lookup thread, so the status
                // shown is refreshed each time.
                new Thread(()->{
                    checkItem();
                }).start();
            }
        });
        btCLIP.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                mainHolder.getChildren().clear();
                mainHolder.getChildren().add(box_pose);
                enableAllButtons(btCLIP,buttons);
            }
        });

        // CAS, object and pose tabs appear only for packages carrying that resource; pose packs
        // also need the CLIP to be marked as an S4S pose pack.
        if(p.getCasp() != null){
            buttonHolder.getChildren().add(btCASP);
            setCASPStats(p);
        }

        if(p.getCobj() != null){
            buttonHolder.getChildren().add(btCOBJ);
            setCOBJStats(p);
        }

        if(p.getClip() != null){
            if(p.getClip().isS4SPosePack()){
                buttonHolder.getChildren().add(btCLIP);
                setS4SPosePack(p);
            }
        }

        // hasRelations fills the relations list as a side effect while deciding whether the tab is
        // shown.
        if(hasRelations()){
            buttonHolder.getChildren().add(btRelations);
            setRelations(p);
        }

        if(GlobalValues.useCommunity){
            buttonHolder.getChildren().add(btCommunity);
            tf_hash.setText(p.getFileHash());
            // Upload starts enabled only for user-set images (source 3); displayCommunityItem may
            // later change this once the server answers.
            btc_upload.setDisable(p.getImageSource() != 3);
            setupCommunity();
        }

        tooltips();

        // The S4S button is enabled only when a non-empty path is stored in the settings.
        if(mainViewController.getCentralController().getStructure().getSettings().getS4sPath() != null && mainViewController.getCentralController().getStructure().getSettings().getS4sPath().length() != 0){
            btOpenS4S.setDisable(false);
        }
    }

    private void tooltips(){
        btc_brokenYES.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("community_bt_brokenYes")));
        btc_brokenNO.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("community_bt_brokenNo")));
        btc_updateYES.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("community_bt_updateYes")));
        btc_updateNO.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("community_bt_updateNo")));
        btc_download.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("community_bt_download")));
        btc_report.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("community_bt_report")));
        btc_upload.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("community_bt_upload")));

        bt_google_search.setTooltip(Basics.createToolTip(GlobalValues.bundle.getString("edit_bt_google_tooltip")));
    }

    private void setupCommunity(){
        // Copies the community preview into the main image and sets the flags so saveAction writes
        // it with source 5; browsing is switched off because the shown image is no longer one of
        // images.
        btc_download.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                image.setImage(image_community.getImage());
                btLeft.setDisable(true);
                btRight.setDisable(true);
                imagePosLabel.setText("-/-");
                setUserImage = false;
                setCommunityImage = true;
                btSave.setDisable(false);
                btc_download.setDisable(true);
            }
        });

        btc_upload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Only images of exactly 104x148 or 425x587 pixels may be uploaded; any other size
                // shows a message and nothing is sent.
                double w = image.getImage().getWidth();
                double h = image.getImage().getHeight();
                boolean s1 = w == 104 && h == 148;
                boolean s2 = w == 425 && h == 587;
                if(!(s1||s2)){
                    mainViewController.displayMessage(GlobalValues.bundle.getString("community_im_unsupported"),2000,200);
                    return;
                }
                btc_upload.setDisable(true);
                // The button is disabled before the background upload so the same image is not
                // sent twice from repeated clicks.
                new Thread(()->{
                    uploadImage(image.getImage(),p.getFileHash());
                }).start();
            }
        });
    }
    //__________________Buttons___________________________
    //Close Popup
    @FXML
    void noAction(ActionEvent event) {
        // Closing discards every pending change, since nothing is written before saveAction.
        mainViewController.closePopup();
    }
    //Open in Explorer
    @FXML
    void btOpenFolder(ActionEvent event) {
        File itemFile = p.getFile();
        File parentFolder = itemFile.getParentFile();
        // On Windows the explorer is asked to open the folder with the file selected; elsewhere
        // only the parent folder is opened.
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) {
            try {
                Runtime.getRuntime().exec("explorer.exe /select," + itemFile.getAbsolutePath());
            } catch (IOException ioException) {
                System.out.println(ioException.getMessage() +" "+ ioException.getCause());
            }
        } else {
            Basics.openFolder(parentFolder);
        }
    }
    //Image left
    @FXML
    void leftAction(ActionEvent event) {
        // Wraps to the last image, e.g. with 3 images pos 0 becomes -1 and then 2, and the label
        // reads "3/3".
        pos--;
        if(pos < 0) pos = images.size()-1;
        imagePosLabel.setText((pos+1)+"/"+images.size());
        if(images.size() != 0) setImage(images.get(pos));
        displayNewDef();
    }
    //Image right
    @FXML
    void rightAction(ActionEvent event) {
        // Wraps to the first image, e.g. with 3 images pos 2 becomes 3 and then 0, and the label
        // reads "1/3".
        pos++;
        if(pos > images.size()-1) pos = 0;
        imagePosLabel.setText((pos+1)+"/"+images.size());
        if(images.size() != 0) setImage(images.get(pos));
        displayNewDef();
    }
    //Change Image
    @FXML
    void openImagesFromFiles(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Image");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpeg", "*.jpg"));

        // A null result means the dialog was cancelled, and nothing changes.
        File file = fileChooser.showOpenDialog(getScene().getWindow());

        if (file != null) {
            setImage(file);
            // Picking a file overrides an earlier community choice, so saveAction takes the
            // user-image branch.
            setUserImage = true;
            setCommunityImage = false;
            btSave.setDisable(false);
        }
    }
    //Recalculate
    @FXML
    void recalculateValues(ActionEvent event) {
        // Re-reads only the CAS and object data from the file; the pose data already on p is kept
        // and only redrawn.
        model.Package nV = PackageHandler.onlyValues(p.getFile(),settings);

        p.setCasp(nV.getCasp());
        p.setCobj(nV.getCobj());

        // The package is saved right away, without waiting for the Save button.
        IOController.savePackage(p,settings);
        displayStats(p.getFile());
        if(p.getCasp() != null)  setCASPStats(p);
        if(p.getCobj() != null)  setCOBJStats(p);
        if(p.getClip() != null)  {
            if(p.getClip().isS4SPosePack()){
                setS4SPosePack(p);
            }
        }
    }
    //Save Changes
    @FXML
    void saveAction(ActionEvent event) {
        // This local p shadows the field and is taken fresh from the item view for the rest of the
        // save.
        model.Package p = packageItem.getPack();

        // Before anything is written, a new non-blank name is checked against existing items with
        // the current extension added, e.g. "Hair2" for "x.package" looks up "Hair2.package"; a
        // match shows the warning label and aborts the whole save.
        if(!unchangedName.equals(tfDisplayName.getText().trim()) && !tfDisplayName.getText().trim().equals("")){
            String name = tfDisplayName.getText().trim()+"."+FilenameUtils.getExtension(Basics.cleanName(p.getFile().getName()));
            model.Package p1 = mainViewController.getCentralController().getItemsController().getPackItem(name);
            if(p1 != null) {
                l_filename.setVisible(true);
                return;
            }
        }

        //Save Image
        File imageFile = p.getImagePath(settings);
        // The branches below are exclusive: a user image, then a community image, then a chosen
        // package thumbnail; each sets the image source only when ImageData reports the image was
        // changed.
        File baseFile = p.getFile();

        if(setUserImage&&!setCommunityImage){
            //Set User Image
            boolean changed = ImageData.changeImage(imageFile,image.getImage(),baseFile,"[USER]",mainViewController.getCentralController().getStructure().getSettings(),p);
            if(changed){
                p.setImageSource(3);
                saveCashImage(image.getImage(),packageItem);
            }
        }else if(!setUserImage&&setCommunityImage){
                //Set Community Image
                boolean changed = ImageData.changeImage(imageFile,image.getImage(),baseFile,"[COMMUNITY]",mainViewController.getCentralController().getStructure().getSettings(),p);
                if(changed){
                    p.setImageSource(5);
                    saveCashImage(image.getImage(),packageItem);
                }
        }else {
            // Reached when neither flag decides; without a chosen thumbnail (savePos -1) the image
            // is left alone.
            if(savePos != -1){
                    //Set selected package image
                    Image curImage = new Image(new ByteArrayInputStream(images.get(savePos)));
                    boolean changed = ImageData.changeImage(imageFile,curImage,baseFile,"[CC]",mainViewController.getCentralController().getStructure().getSettings(),p);
                    if(changed){
                        p.setImageSource(1);
                        saveCashImage(curImage,packageItem);
                    }
            }
        }

        IOController ioController = mainViewController.getCentralController().getIoController();

        //Change Name
        if(!unchangedName.equals(tfDisplayName.getText().trim()) && !tfDisplayName.getText().trim().equals("")){
            // The note is blanked for the package before the rename and written again with the
            // field text afterwards.
            ioController.writeNode(packageItem.getPack(),"");
            PackageUtils.changeFileName(p,tfDisplayName.getText().trim(),settings, mainViewController.getCentralController().itemsController);
        }

        // Runs on every save, so the trimmed note text is always written, even when it is
        // unchanged.
        ioController.writeNode(packageItem.getPack(),tfNote.getText().trim());

        // The package record is stored after the image, name and note steps, then the item view is
        // asked to reload.
        IOController.savePackage(p,settings);
        packageItem.delayedReload();

        mainViewController.closePopup();
    }
    //Set Thumbnail
    @FXML
    void setThumAction(ActionEvent event) {
        // Marks the currently shown package image as the one to save as thumbnail and shows the
        // marker next to it.
        savePos = pos;
        btSave.setDisable(false);
        displayNewDef();
    }

    //_________________[ Thum Button Actions ]______________
    @FXML
    void btImageSearch(ActionEvent event) {
        System.out.println("IMAGE GOOGLE");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The button is disabled through the FX thread because this runnable runs on the
                // background search thread.
                Platform.runLater(()->btImageSearch.setDisable(true));
                setWebImage(p.getFile(),image);
            }
        };
        // A click while a search is still running is ignored.
        if(downloadThread == null || !downloadThread.isAlive()){
            downloadThread = new Thread(runnable);
            downloadThread.start();
        }
    }

    @FXML
    void googleSearch(MouseEvent event) {
        File f = p.getFile();
        if(f==null) return;
        String name = f.getName();
        // Ctrl-click builds the query with a different name helper than a plain click does.
        if(event.isControlDown()){
            name = Basics.googleSearchNameOnlyTSR(name);
        }else {
            name = Basics.googleSearchName(name);
        }
        // Spaces become "+" for the query string, which then goes to Google or Bing depending on
        // the global flag.
        name = name.replaceAll(" ","+");
        if(GlobalValues.useGoogle){
            name = "https://www.google.com/search?q="+name;
        }else name = "https://www.bing.com/search?q="+name;

        openLink(name);
    }

    @FXML
    private void btOpenS4SAction() {
        try {
            // On macOS the app path goes to "open" and the package path is passed after "--args";
            // other systems start the program directly with the quoted path, and any failure is
            // only printed.
            if(GlobalValues.isMac) Runtime.getRuntime().exec(new String[] { "open", settings.getS4sPath(), "--args", p.getFile().getAbsolutePath() });
            else{
                Settings s = mainViewController.getCentralController().getStructure().getSettings();
                ProcessBuilder builder = new ProcessBuilder( s.getS4sPath(), "\""+p.getFile().getAbsolutePath()+"\"");
                builder.redirectErrorStream(true);
                builder.start();
            }
        } catch (Exception exception){
            System.out.println(exception.getMessage() +" "+ exception.getCause());
        }
    }
    //_________________[ NavBar Buttons ]________________________
    @FXML
    void btDeleteAction(ActionEvent event) {
        packageItem.btDeleteAction();
    }
    @FXML
    void btCategoryAction() {
        packageItem.btCategoryAction();
    }
    @FXML
    void btSwapAction(ActionEvent event) {
        packageItem.btSwapAction();
    }
    //._____________________ [ Custom ] ____________________________
    private String getPackName(File file){
        // Cuts off as many leading characters as the mods root path has, then splits on the
        // separator; e.g. root "C:\Mods" with file "C:\Mods\PackA\x.package" leaves
        // "\PackA\x.package", split into "", "PackA", "x.package", giving "PackA".
        int length = mainViewController.getCentralController().getStructure().getSettings().getPath().length();
        String p = file.getAbsolutePath();
        if(length < file.getAbsolutePath().length()){
            p = file.getAbsolutePath().substring(length);
        }
        // A file directly in the root gives only two parts, e.g. "", "x.package", and is reported
        // as unsorted.
        String[] arr = p.split(Pattern.quote(File.separator));
        if(arr.length >= 3){
            return arr[1];
        }
        return GlobalValues.bundle.getString("general_unsorted");
    }
    private void displayStats(File file){
        //Set File Type
        String[] ar1 = Basics.cleanName(file.getName()).split("\\.");
        String end = ar1[ar1.length-1].toUpperCase(Locale.ROOT);
        stFileType.setText(end);

        //Set Pack Name
        stPack.setText(getPackName(file));

        //Set Type
        List<String> types = new ArrayList<>();
        if(p.getCasp() != null){
            types.add("CAS");
        }
        if(p.getCobj() != null){
            types.add("COBJ");
        }
        if(p.getClip() != null){
            types.add("CLIP");
        }
        // With no recognised resource the type shows the "other" text; otherwise the found kinds
        // are joined, e.g. CAS and CLIP give "CAS, CLIP".
        if(types.size() == 0){
            stCCType.setText(GlobalValues.bundle.getString("filter_other"));
        }else {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < types.size(); i++) {
                String value = types.get(i);
                if(i == 0) stringBuilder.append(value);
                if(i != 0) stringBuilder.append(", ").append(value);
            }
            stCCType.setText(stringBuilder.toString());
        }
    }
    private void loadImagesFromPackage(){
        // Loads package thumbnails only and falls back to all embedded images for CLIP packages
        // with no thumbnails; the label uses the current pos, which is not reset here.
        images = PackageHandler.getAllThums(p.getFile());
        imagePosLabel.setText("-/-");
        if(images.size() != 0) setImage(images.get(0));
        if(images.size() > 1){
            imagePosLabel.setText((pos+1)+"/"+images.size());
            btLeft.setDisable(false);
            btRight.setDisable(false);
            btSetThumb.setDisable(false);
        }
        if(images.size() == 0 && p.getClip() != null){
            images = PackageHandler.getAllIMGs(p.getFile());
            if(images.size() != 0) setImage(images.get(0));
            if(images.size() > 1){
                imagePosLabel.setText((pos+1)+"/"+images.size());
                btLeft.setDisable(false);
                btRight.setDisable(false);
                btSetThumb.setDisable(false);
            }
        }
    }
    private void loadImagesAllFromPackage(){
        // Resets browsing to the first image, since the list is rebuilt from nothing.
        pos = 0;
        images = PackageHandler.getAllThums(p.getFile());
        // For CLIP packages all embedded images are appended after the thumbnails, so indices of
        // the thumbnails stay first.
        if(p.getClip() != null) {
            images.addAll(PackageHandler.getAllIMGs(p.getFile()));
        }

        File folder = settings.getLocalCache();

        for (String item:p.getResources()) {
            // Only resource strings exactly 40 characters long that contain a dash are looked up
            // in the local cache.
            if(item.length() == 40 && item.contains("-")){
                String[] sp = item.split("-");
                // The cache file name is the third dash-separated part without its first two
                // characters, upper-cased, plus ".png"; missing or unreadable files are skipped.
                String v = sp[2].substring(2).toUpperCase(Locale.ROOT)+".png";
                File sF = new File(folder.getAbsolutePath()+File.separator+v);
                if(sF.exists()) {
                    try {
                        byte[] fileContent = Files.readAllBytes(sF.toPath());
                        images.add(fileContent);
                    }catch (Exception e){}
                }
            }
        }

        // The label reads "-/-" when no image was found, and "1/n" otherwise.
        imagePosLabel.setText("-/-");
        if(images.size() != 0) {
            setImage(images.get(0));
            imagePosLabel.setText((pos+1)+"/"+images.size());
        }
        if(images.size() > 1){
            imagePosLabel.setText((pos+1)+"/"+images.size());
            btLeft.setDisable(false);
            btRight.setDisable(false);
            btSetThumb.setDisable(false);
        }
    }
    private void setWebImage(File file, ImageView image){
        if(file == null){
            return;
        }
        if(!file.exists()){
            return;
        }
        // Runs on the search thread: the first URL is fetched for the cleaned name, and only links
        // starting with "http" are shown, loaded by the Image constructor on the FX thread.
        String searchValue = Basics.googleSearchName(file.getName());
        String link = NetworkController.getFirstUrl(searchValue);
        // A hit counts as a user image, so saving it records source 3; with no hit the button text
        // changes but the button stays disabled.
        if(link.length() != 0 && link.startsWith("http")){
            Platform.runLater(()->{
                image.setImage(new Image(link));
                btImageSearch.setDisable(false);
                setUserImage = true;
                setCommunityImage = false;
                btSave.setDisable(false);
            });
        }else Platform.runLater(()->{
            btImageSearch.setText(GlobalValues.bundle.getString("edit_googleImageSearch_NoImage"));
        });
    }
    private void displayNewDef(){
        // The marker shows only while the image on screen is the one chosen by setThumAction.
        newDef.setVisible(pos == savePos);
    }
    private void setImage(File file){
        if(file == null) return;
        if(!file.exists()) return;
        // Only names ending exactly in ".jpeg", ".png" or ".jpg" are loaded; other files are
        // ignored.
        if(file.getName().endsWith(".jpeg") || file.getName().endsWith(".png") || file.getName().endsWith(".jpg")){
            try {
                InputStream st = new FileInputStream(file);
                Image im = new Image(st);
                st.close();
                image.setImage(im);
                // A picture from a file is not an entry of images, so it cannot be chosen as
                // package thumbnail.
                btSetThumb.setDisable(true);
            } catch (IOException exception) {
                System.out.println(exception.getMessage() +" "+ exception.getCause());
            }
        }
    }
    private void setImage(byte[] array){
        try {
            // Does not touch the thumbnail button, so browsing package images keeps it usable.
            InputStream st = new ByteArrayInputStream(array);
            Image im = new Image(st);
            image.setImage(im);
            st.close();
        }catch (Exception exception){
            System.out.println(exception.getMessage() +" "+ exception.getCause());
        }
    }
    private void saveCashImage(Image image, PackageItemViewController item){
        // Without a temp folder no cache image is written and the item view keeps its old one.
        File tmpFolder = settings.getTMP();
        if(tmpFolder == null) return;
        //Setup Image
        BufferedImage bImage = SwingFXUtils.fromFXImage(image, null);
        // Drawing onto a white, opaque RGB canvas turns transparent areas white before the PNG is
        // written.
        BufferedImage copy = new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = copy.createGraphics();
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0,0,copy.getWidth(),copy.getHeight());
        g2d.drawImage(bImage, 0, 0, null);
        g2d.dispose();
        bImage = copy;
        // The file name carries the hash code of the flattened copy, so each save writes its own
        // cache file in the temp folder.
        File cashImage = new File(tmpFolder+File.separator+"cashImage"+bImage.hashCode()+".png");
        try {
            ImageIO.write(bImage, "png", cashImage);
            // The item view is given the new file only when it exists after writing.
            if(cashImage.exists()){
                item.setCashImage(cashImage);
                System.out.println("CASH IMAGE -> "+cashImage.getAbsolutePath());
            }else{
                System.out.println("CASH BROKEN -> "+cashImage.getAbsolutePath());
            }

        } catch (Exception exception) {
            System.out.println(exception.getMessage() +" "+ exception.getCause());
        }
    }
    //__________________FXML Elements_________________________
    @FXML
    private Label newDef,l_filename,label_missing,label_needs,label_needed,label_s4s_name,label_s4s_author;
    @FXML
    private ImageView image,s4s_packIcon,image_community;
    @FXML
    private TextField tfFilePath,tfDisplayName,tfNote,tf_hash;
    @FXML
    private Label stFileType,stPack,stCCType,stImageSource,l_uploadInfo;
    @FXML
    private VBox mainHolder,box_casp,box_cobj,box_relation,box_pose,box_community;
    @FXML
    private AnchorPane box_basic;
    /**
     * v1, v2, v3 and v6 show CAS data; v4 and v5 show object prices and tags.
     */
    @FXML
    private Label v1,v2,v3,v4,v5,v6;
    @FXML
    private ListView<RelationItemController> list_relations;
    @FXML
    private ListView<CLIPItemViewController> list_poses;
    @FXML
    private Button btc_upload,btc_report,btc_download,btc_updateYES,btc_updateNO,btc_brokenYES,btc_brokenNO;
    @FXML
    private Label lc_update,lc_broken;


    //__________________Stats_________________________
    private void setCASPStats(model.Package item){
        // With no CAS data its fields show dashes instead of values from another package.
        CASPResource caspResource = item.getCasp();
        if(caspResource == null){
            v1.setText("---------");
            v2.setText("---------");
            v3.setText("---------");
            v6.setText("---------");
            return;
        }
        v1.setText(Basics.CASPListToString(caspResource.getAgeGenders_Tags()));
        v2.setText(Basics.CASPListToString(caspResource.getAppropriate_ageGenders_Tags()));
        v3.setText(Basics.CASPListToStringBody(caspResource.getBodyTypes()));
        v6.setText(Basics.CASPListToStringOutfit(caspResource.getOutfitCategory()));
    }
    private void setCOBJStats(model.Package item){
        COBJResource cobjResource = item.getCobj();
        if(cobjResource == null){
            v4.setText("---------");
            v5.setText("---------");
            return;
        }
        // Prices are shown in list form, e.g. two prices 10 and 20 give "[10, 20]".
        v4.setText(Arrays.toString(cobjResource.getPrices().toArray(new Integer[0])));
        v5.setText(Translate.translateCOBJTagList(cobjResource.getTags()));
    }
    private @FXML Button btSave,btLeft,btRight,btSetThumb,btOpenS4S,btImageSearch,btCheckItem,bt_google_search, btBasic,btCASP,btCOBJ,btCLIP,btRelations,btCommunity;
    private @FXML HBox buttonHolder;
    private @FXML Label imageTitle,imagePosLabel;
    private void setRelations(model.Package item){
        CentralController controller = mainViewController.getCentralController();
        String key = Basics.cleanName(item.getFile().getName());

        List<String> needed = RelationsCC.getIsNeed(key);
        List<String> need = RelationsCC.getNeed(key);
        List<String> missing = RelationsCC.getMissingElement(key);
    }
    private void enableAllButtons(Button pressed, Button[] buttons){
        for (Button item:buttons) {
            // Exactly the pressed button is disabled, marking the open tab, and every other tab
            // button is enabled.
            item.setDisable(item == pressed);
        }
    }
    public boolean hasRelations(){
        // The list is cleared first so that calling this again does not duplicate entries.
        list_relations.getItems().clear();

        CentralController controller = mainViewController.getCentralController();
        String key = Basics.cleanName(p.getFile().getName());

        List<String> left = RelationsCC.getIsNeed(key);
        // Counts are the sizes of the relation lists, so they can be larger than the number of
        // rows when some packages were skipped below.
        label_needed.setText(""+left.size());

        for (String item:left) {
            model.Package pack = controller.getItemsController().getPackItem(item);
            if(pack == null) continue; // gone since the relations were calculated
            // The flag is true for packages that need this one and false for packages this one
            // needs; those two groups fill the list in that order.
            RelationItemController controller1 = new RelationItemController(pack,mainViewController,true);
            list_relations.getItems().add(controller1);
        }

        List<String> right = RelationsCC.getNeed(key);
        label_needs.setText(""+right.size());
        for (String item:right) {
            model.Package pack = controller.getItemsController().getPackItem(item);
            if(pack == null) continue; // gone since the relations were calculated
            RelationItemController controller1 = new RelationItemController(pack,mainViewController,false);
            list_relations.getItems().add(controller1);
        }

        List<String> missing = RelationsCC.getMissingElement(key);
        label_missing.setText(""+missing.size());
        // A non-zero count of missing elements is shown in red.
        if(missing.size() != 0){
            label_missing.setStyle("-fx-text-fill: #dd3434");
        }

        // The tab is shown when any of the three lists has entries, even if every row was skipped.
        return left.size() != 0 || right.size() != 0 || missing.size() != 0;
    }
    //S4S Pose packs
    private void setS4SPosePack(model.Package item){
        CLIPResource resource = item.getClip();
        if(resource == null) return;
        // The author is the text before the first colon of the complete name, e.g. "Maker:Pack"
        // gives "Maker"; without a colon the label is left as it is.
        if(resource.getSort_name() != null){
            label_s4s_name.setText(resource.getSort_name());
        }
        String completeName = resource.getComplete_name();
        if(completeName != null && completeName.contains(":")){
            label_s4s_author.setText(completeName.split(":")[0]);
        }
        // Images are keyed by the lower-case last part of an icon reference, which onlyLast
        // computes, so the icon and each pose are found with the same key.
        HashMap<String,byte[]> imagesMap = PackageHandler.getIMGByteMap(item.getFile());
        if(imagesMap.containsKey(onlyLast(resource.getIcon()))){
            byte[] array = imagesMap.get(onlyLast(resource.getIcon()));
            try {
                InputStream st = new ByteArrayInputStream(array);
                Image im = new Image(st);
                s4s_packIcon.setImage(im);
                st.close();
            }catch (Exception exception){
                System.out.println(exception.getMessage() +" "+ exception.getCause());
            }
        }
        //Add all Poses
        list_poses.getItems().clear();
        String baseName = resource.getComplete_name();
        for(CLIPResource.CLIPXMLItem element : resource.getItems()){
            String key = onlyLast(element.getIcon());

            // Poses whose icon has no matching image are left out of the list.
            if(imagesMap.containsKey(key)){
                byte[] arr = imagesMap.get(key);
                CLIPItemViewController controller = new CLIPItemViewController(element,baseName,arr);
                list_poses.getItems().add(controller);
            }
        }
        // Poses are ordered by ascending order value; equal values keep no guaranteed order among
        // themselves.
        list_poses.getItems().sort((o1, o2) -> {
            int or1 = o1.getOrder();
            int or2 = o2.getOrder();
            if(or1 > or2) return 1;
            if(or1 < or2) return -1;
            return 0;
        });
    }
    private String onlyLast(String value){
        // Takes the third part of a three-part colon reference, lower-cased, e.g. "a:b:IconX"
        // gives "iconx"; any other part count gives "".
        String[] slit = value.split(":");
        if(slit.length != 3) return "";
        return slit[2].toLowerCase(Locale.ROOT);
    }
    private void openLink(String url){
        try {
            // Any failure to open the browser is ignored.
            Desktop.getDesktop().browse(new URI(url));
        }catch (Exception e){}
    }
    //Community Service
    private void checkItem(){
        // Runs on a background thread; without a file hash no request is made and the labels keep
        // their current texts.
        if(p.getFileHash().trim().length() == 0) return;
        CommunityItem item = CommunityUtil.checkItem(p.getFileHash());
        Platform.runLater(()->{
            displayCommunityItem(item);
        });
    }
    private void displayCommunityItem(CommunityItem item){
        // A broken or update count must reach this value before the tab reports "yes".
        final int minValue = 2;
        if(item == null){
            lc_broken.setText(GlobalValues.bundle.getString("community_status_noData"));
            lc_update.setText(GlobalValues.bundle.getString("community_status_noData"));
            btc_download.setDisable(true);
            btc_report.setDisable(true);
            return;
        }

        // An image counts only if its URL is longer than 10 characters after trimming, starts with
        // "http" and ends with ".png".
        boolean hasImage = item.getImageUrl().trim().length() > 10
                && item.getImageUrl().startsWith("http")
                && item.getImageUrl().endsWith(".png");

        // Downloading also needs the item to be marked checked; reporting needs only an image, and
        // upload is enabled only while the server has none.
        btc_download.setDisable(!(hasImage && item.isChecked()));
        btc_report.setDisable(!hasImage);
        btc_upload.setDisable(hasImage);



        if(hasImage && item.isChecked()) {
            // The preview is loaded in the background so the FX thread does not wait for the
            // download.
            image_community.setImage(new Image(item.getImageUrl(),true));
        }

        // A count of 2 or more shows "yes"; a lower count shows the no-data text, not "no".
        if(item.getBroken() >= minValue){
            lc_broken.setText(GlobalValues.bundle.getString("community_status_yes"));
        }else {
            lc_broken.setText(GlobalValues.bundle.getString("community_status_noData"));
        }
        if(item.getUpdate() >= minValue){
            lc_update.setText(GlobalValues.bundle.getString("community_status_yes"));
        }else {
            lc_update.setText(GlobalValues.bundle.getString("community_status_noData"));
        }
    }
    private void uploadImage(Image image, String hash){
        // The image is written to a fixed tmp.png in the temp folder and sent only if that file
        // exists afterwards.
        File tmp = new File(settings.getTMP().getAbsolutePath()+File.separator+"tmp.png");
        ImageData.changeImage(tmp,image);
        if(tmp.exists()){
            // The result code picks the message shown; codes not matched below keep "Unknown
            // Error!".
            int r = CommunityUtil.upload(tmp,p.getFileHash(),l_uploadInfo);
            String string = "Unknown Error!";
            if(r == 0)string = "File already exists!";
            if(r == 1)string = "Upload finished!";
            if(r == 8)string = "Wrong Key!";
            if(r == 7)string = "Missing Values!";
            if(r == 6)string = "Upload Failed!";
            if(r == 4)string = "Wrong File!";
            if(r == 5)string = "File to big!";
            if(r == 5)string = "File to big!";

            mainViewController.displayMessage(string,1500,200);
        }
    }
}
