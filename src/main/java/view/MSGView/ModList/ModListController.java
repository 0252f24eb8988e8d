/*
 * Builds a popup that lets the user choose and order package attributes, then writes one CSV row
 * per package on a background thread. The constructor loads the FXML layout with this object as
 * root and controller, fills the list of column choices and shows the column box. saveCSVFile
 * reads the checked columns in list order and asks for a target file. A worker thread then builds
 * each row by calling one ta_ helper per column and writes all rows with opencsv. The worker
 * touches the UI only through setTab and updateLoading, which hand their work to the JavaFX thread
 * with Platform.runLater.
 */
package view.MSGView.ModList;

import com.opencsv.CSVWriter;

import controller.CentralController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import model.Category;
import model.Enums.CCListType;
import model.Package;

import org.apache.commons.io.FilenameUtils;

import utils.Basics;
import utils.GlobalValues;

import view.MSGView.ModList.TypeItem.CCListTypeItem;

public class ModListController extends BorderPane {

    /**
     * Supplies the main view, settings, structure and IO controller that the helpers and dialogs
     * use.
     */
    private CentralController centralController;

    /**
     * Packages exported by saveCSVFile, one CSV row each, in the set's iteration order.
     */
    private Set<Package> packageSet;

    private File destination = null;
    /**
     * Worker of the latest save, kept so that a new save can interrupt one that is still running.
     */
    private Thread savingThread = null;

    /**
     * Holds one CCListTypeItem per column choice; its order and check boxes decide which CSV
     * columns are written and in what order.
     */
    @FXML
    private ListView<CCListTypeItem> activeList_csv;

    /**
     * Holds either box_csv or box_loading, swapped by setTab.
     */
    @FXML
    private VBox mainHolder;

    @FXML
    private VBox box_csv;

    @FXML
    private VBox box_loading;

    @FXML
    private ProgressBar bar;

    @FXML
    private Label l_loading_top;

    @FXML
    private Label l_loading_bottom;

    public ModListController(CentralController centralController, Set<Package> packageSet){
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/MSGView/ModList/ModListView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage()+" "+e.getCause());
        }

        this.centralController = centralController;
        this.packageSet = packageSet;
        fillCSVList();
        setTab(box_csv);
        destination = new File(centralController.getStructure().getSettings().getStoragePath()+ File.separator+"modlist.html");
    }

    @FXML
    void goBack(ActionEvent event) {
        centralController.getMainViewController().closePopup();
    }

    @FXML
    void saveAction(ActionEvent event) {
        saveCSVFile();
    }

    /**
     * Rebuilds the column list with seven choices, of which only NAME and FILETYPE start checked.
     */
    private void fillCSVList(){
        activeList_csv.getItems().clear();
        List<CCListType> typeList = new ArrayList<>();
        List<CCListType> defTypes = new ArrayList<>();

        typeList.add(CCListType.NAME);
        typeList.add(CCListType.FILETYPE);
        typeList.add(CCListType.FOLDER);
        typeList.add(CCListType.TYPE);
        typeList.add(CCListType.CATEGORY);
        typeList.add(CCListType.NODE);
        typeList.add(CCListType.SEARCH);

        defTypes.add(CCListType.NAME);
        defTypes.add(CCListType.FILETYPE);

        for(CCListType t: typeList){
            CCListTypeItem ccListTypeItem = new CCListTypeItem(t, activeList_csv);
            activeList_csv.getItems().add(ccListTypeItem);
            ccListTypeItem.setCheckBoxStatus(defTypes.contains(t));
        }

        // Buttons are checked only after every item is added, since checkButtons needs each item's
        // final index and the full list size.
        for(CCListTypeItem item : activeList_csv.getItems()){
            item.checkButtons();
        }
    }

    /**
     * Reads the choices and shows the file dialog on the JavaFX thread, then leaves row building
     * and writing to a new thread.
     */
    private void saveCSVFile(){
        List<CCListType> typesInOrder = new ArrayList<>();

        for(CCListTypeItem item: activeList_csv.getItems()){
            if(item.getCheckBoxStatus()){
                // The contains check keeps each type at most once, in the order the items appear.
                if(!typesInOrder.contains(item.getType())) {
                    typesInOrder.add(item.getType());
                }
            }
        }

        // With nothing checked, no dialog opens and a short message is shown instead.
        if(typesInOrder.size()==0){
            centralController.getMainViewController().displayMessage("No data selected!",1500,200);
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV File");
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CSV", "*.csv"));
        File file = fileChooser.showSaveDialog(getScene().getWindow());

        // Returns quietly if the dialog was cancelled or the chosen file has no existing parent
        // directory.
        if(file == null || file.getParentFile()==null|| !file.getParentFile().isDirectory()){
            return;
        }
        // A save that is still running is interrupted before savingThread is replaced by the new
        // worker.
        if(savingThread != null && savingThread.isAlive()){
            savingThread.interrupt();
        }

        setTab(box_loading);

        savingThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The total counts the header as step one plus one step per package; with 3
                // packages size is 4 and the labels run from [1/4] to [4/4].
                final int size = packageSet.size()+1;
                List<String[]> lines = new ArrayList<>();

                StringBuilder header = new StringBuilder();
                for(CCListType type: typesInOrder){
                    header.append(type).append(",");
                }

                // Drops the trailing comma, then splits the text back into one header cell per
                // type name.
                lines.add(header.substring(0,header.toString().length()-1).split(","));

                updateLoading(Basics.percent(size,1),"[1/"+size+"]");
                // The counter starts at 2 because the header already used step 1.
                int in = 2;

                for(Package p: packageSet){
                    List<StringBuilder> cells = new ArrayList<>();

                    for(CCListType type: typesInOrder){
                        StringBuilder packageInfo = new StringBuilder(); //one cell: a note may hold commas
                        cells.add(packageInfo);
                        // Each helper appends its value plus a trailing comma to the cell just
                        // added, and continue moves on to the next type.
                        switch (type){
                            case NAME: {
                                ta_Name(p,packageInfo);
                                continue;
                            }
                            case FILETYPE: {
                                ta_Filetype(p,packageInfo);
                                continue;
                            }
                            case CATEGORY: {
                                ta_Categories(p,packageInfo);
                                continue;
                            }
                            case NODE: {
                                ta_Node(p,packageInfo);
                                continue;
                            }
                            case TYPE: {
                                ta_Type(p,packageInfo);
                                continue;
                            }
                            case SEARCH: {
                                ta_Search(p,packageInfo);
                                continue;
                            }
                            case FOLDER: {
                                ta_Folder(p,packageInfo);
                                continue;
                            }
                        }
                    }

                    // Progress is reported after the row's cells are built and before the row is
                    // added.
                    updateLoading(Basics.percent(size,in),"["+in+"/"+size+"]");
                    in++;
                    // Strips the trailing comma each helper appended, so a cell built as "abc,"
                    // becomes "abc"; opencsv's writeAll then quotes each cell so commas inside a
                    // value stay in one cell.
                    lines.add(cells.stream().map(c -> c.substring(0,c.length()-1)).toArray(String[]::new));
                }

                // try-with-resources closes the writer; any exception here shows the second status
                // text instead of the first.
                try(CSVWriter writer = new CSVWriter(new FileWriter(file))){
                    writer.writeAll(lines);

                    updateLoading(Basics.percent(size,in),GlobalValues.bundle.getString("save_mod_list_status_1"));
                }
                catch (Exception e){
                    updateLoading(Basics.percent(size,in),GlobalValues.bundle.getString("save_mod_list_status_2"));
                }


                // The one-second pause keeps the final status visible before the column box
                // returns; an interrupt during it is rethrown unchecked, which skips the switch
                // back.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                setTab(box_csv);
            }
        });
        savingThread.start();
    }

    /**
     * Callable from the worker thread because the swap runs later on the JavaFX thread; the
     * loading box is reset each time it is shown.
     */
    private void setTab(VBox vBox){
        Platform.runLater(() -> {
            mainHolder.getChildren().clear();
            if(vBox == box_loading){
                resetLoading();
            }
            mainHolder.getChildren().add(vBox);
        });
    }

    /**
     * Writes the file name without its extension, so mod.package gives mod; a package with no file
     * gives an empty cell.
     */
    private void ta_Name(Package p, StringBuilder sb){
        String name = "";
        if(p.getFile()!=null){
            name = FilenameUtils.getBaseName(p.getFile().getName());
        }
        sb.append(name).append(",");
    }

    /**
     * Writes the extension with a trailing OFF removed, so abcOFF becomes abc; a package with no
     * file gives an empty cell.
     */
    private void ta_Filetype(Package p, StringBuilder sb){
        String name = "";
        if(p.getFile()!=null){
            name = FilenameUtils.getExtension(p.getFile().getName());
            if(name.endsWith("OFF")){
                name = name.substring(0,name.length()-3);
            }
        }
        sb.append(name).append(",");
    }

    /**
     * Joins category names with |, looking up each id in the structure's id map and skipping ids
     * not found; ids 3 and 7 with 7 missing give only the name for 3, and no match gives an empty
     * cell.
     */
    private void ta_Categories(Package p, StringBuilder sb){
        StringBuilder cats = new StringBuilder();
        HashMap<Integer,Category> map = centralController.getStructure().getCategoryIDMap();
        boolean first = true;

        for(Integer value : p.getCategories()){
            Category c = map.get(value);
            if(c!=null) {
                if(first){
                    first = false;
                    // The first name found starts the text, so no leading | is written.
                    cats = new StringBuilder(c.getName());
                    continue;
                }
                cats.append("|").append(c.getName());
            }
        }

        sb.append(cats).append(",");
    }

    /**
     * Writes whatever the IO controller returns for the package, converted to text by append.
     */
    private void ta_Node(Package p, StringBuilder sb){
        sb.append(centralController.getIoController().getNodeFromPackage(p)).append(",");
    }

    /**
     * Lists which of CAS, COBJ and CLIP are present, in that order and joined by |, for example
     * CAS|CLIP; with none present the cell is OTHER.
     */
    private void ta_Type(Package p, StringBuilder sb){
        String t = "";
        if(p.getCasp()!=null){
            t = "CAS";
        }
        if(p.getCobj()!=null){
            if(t.length()==0){
                t = "COBJ";
            }
            else{
                t += "|COBJ";
            }
        }
        if(p.getClip()!=null){
            if(t.length()==0){
                t = "CLIP";
            }
            else{
                t += "|CLIP";
            }
        }
        if(t.length() == 0){
            t = "OTHER";
        }
        sb.append(t).append(",");
    }

    /**
     * Builds a web search URL from the name that Basics.googleSearchName returns, with spaces
     * turned into +; a package with no file gives an empty cell.
     */
    private void ta_Search(Package p, StringBuilder sb){
        String link = "";
        if(p.getFile()!=null){
            String name = p.getFile().getName();
            name = Basics.googleSearchName(name);
            name = name.replaceAll(" ","+");

            link = "https://www.google.com/search?q="+name;
        }
        sb.append(link).append(",");
    }

    /**
     * Writes the parent folder with every occurrence of the settings path removed, so
     * /mods/sub/a.package with the path /mods gives /sub.
     */
    private void ta_Folder(Package p, StringBuilder sb){
        String pa = "";
        if(p.getFile()!=null){
            String path = p.getFile().getParentFile().getAbsolutePath();
            String modPath = centralController.getStructure().getSettings().getPath();

            pa = path.replace(modPath,"");
        }
        sb.append(pa).append(",");
    }

    /**
     * pro is a fraction shown on the bar and floored to a whole percent, so 0.456 shows 45%.
     */
    private void updateLoading(double pro, String info){
        Platform.runLater(() -> {
            bar.setProgress(pro);
            l_loading_bottom.setText(info);
            int v = (int) Math.floor(pro*100);
            l_loading_top.setText(v+"%");
        });
    }

    /**
     * Runs inside setTab's runLater, so it runs on the JavaFX thread.
     */
    private void  resetLoading(){
        bar.setProgress(0.0);
        l_loading_bottom.setText("-");
        l_loading_top.setText("-");
    }
}
