/*
 * Shows one row of the duplicate list, built from a group of file paths taken from DupCC.dup.
 * setUp takes the first existing file as the reference hash and adds a DSubViewController for each
 * existing file with the same hash; notEmpty records whether at least two matched. delete moves
 * one file to the trash after confirmation, rebuilds the row, and asks DuplicationsViewController
 * to drop it when no pair is left. getFilesToDelete chooses one file to keep and returns the rest.
 */
package view.ProblemView.Duplications;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import model.Settings;

import utils.Basics;
import utils.CCGroups.DupCC;
import utils.GlobalValues;

import view.MainView.MainViewController;

public class DItemViewController extends AnchorPane {

    @FXML
    private Label lNameA;

    @FXML
    private Label lNameB;

    @FXML
    private Label lPathA;

    @FXML
    private Label lPathB;

    @FXML
    private Label hashResult;

    @FXML
    private Label lNumber;

    @FXML
    private VBox holder;

    private DuplicationsViewController duplicationsViewController;
    private Settings settings;
    private MainViewController mainViewController;

    /**
     * The group's paths; setUp may swap this for a copy without its first entry.
     */
    private List<String> stringsList  = new ArrayList<>();

    /**
     * Length of the settings path, which DSubViewController cuts off the front of each absolute
     * path to show a relative folder.
     */
    int len = 0;
    private boolean notEmpty = false;

    public DItemViewController(List<String> list, DuplicationsViewController duplicationsViewController, MainViewController mainViewController, int number) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/ProblemView/Duplications/DItemView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.stringsList = list;
        this.duplicationsViewController = duplicationsViewController;
        this.mainViewController = mainViewController;
        settings = mainViewController.getCentralController().getStructure().getSettings();
        this.len = settings.getPath().length();
        lNumber.setText(""+number);
        setUp();
    }


    public void setUp(){
        holder.getChildren().clear();
        // An empty hash means no reference is set yet, so the first existing file becomes the
        // reference.
        String hash = "";
        for(String item: stringsList){
            File file = new File(item);
            if(file.exists()){
                if(hash.equals("")) {
                    hash = DupCC.getHash(file);
                    // A reference hash of "-" stops the rebuild here, leaving the holder empty.
                    if(hash.equals("-"))
                        return;
                    DSubViewController dSubViewController = new DSubViewController(file,this);
                    holder.getChildren().add(dSubViewController);

                }else{
                    String comHash = DupCC.getHash(file);
                    // Files whose hash differs from the reference are left out of the row.
                    if(comHash.equals(hash)) {
                        DSubViewController dSubViewController = new DSubViewController(file,this);
                        holder.getChildren().add(dSubViewController);
                    }
                }
            }
        }

        // One shown file is a lone match, so the row only counts when two or more files are shown.
        notEmpty = holder.getChildren().size()>1;
        // the first file of this size may have no twin of equal content: try the others
        if(!notEmpty && stringsList.size()>2){ stringsList = new ArrayList<>(stringsList.subList(1, stringsList.size())); setUp(); }
    }

    public boolean isNotEmpty() {
        return notEmpty;
    }

    public int getStringLength() {
        return len;
    }

    /**
     * The trash move and rebuild run only inside the runnable handed to the delete popup; a failed
     * move leaves the row unchanged and shows an error message.
     */
    public void delete(DSubViewController subViewController) {
        File file = subViewController.getFile();
        // Inside the anonymous Runnable, this would mean the runnable, so the row is captured here
        // for removeItem.
        DItemViewController controller = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(Basics.moveToTrash(file)){
                    setUp();
                    if(!notEmpty)
                        duplicationsViewController.removeItem(controller);
                }else
                    mainViewController.displayMessage(GlobalValues.bundle.getString("pop_delete_Error"), 1500, 200);
            }
        };

        mainViewController.openDeletePopUp(runnable, "delete");
    }

    /**
     * Returns an empty set when one file or none still exists, so deleteAll never proposes the
     * last copy.
     */
    public Set<File> getFilesToDelete(){
        Set<File> fileSet = new HashSet<>();
        Set<File> allFiles = new HashSet<>();

        for(Node item: holder.getChildren()){
            // Exact class comparison, so only file sub-views in the holder are counted.
            if(item.getClass()==DSubViewController.class) {
                File iF = ((DSubViewController) item).getFile();
                if(iF.exists())
                    allFiles.add(iF);
            }
        }

        if(allFiles.size()<=1)
            return fileSet;

        File oneToStay = null;

        // Keeps the last file in set order whose name does not start with "[D". For {"[D]x", "x"},
        // "x" stays and {"[D]x"} is returned.
        for(File item : allFiles){
            if(!item.getName().startsWith("[D"))
                oneToStay = item;
        }
        // When every name starts with "[D", the last file the loop sees is the one kept.
        if(oneToStay==null){
            for(File item: allFiles) {
                oneToStay = item;
            }
        }
        allFiles.remove(oneToStay);

        return allFiles;
    }

}
