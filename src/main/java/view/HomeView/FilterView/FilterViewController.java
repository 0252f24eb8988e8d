/*
 * Drives the filter side panel, turning the pack-type check boxes, status check boxes, search
 * field and category box into a Filter for the MainViewController. Every path ends in setFilter,
 * which writes the current search, status flags and category into the given Filter, forwards it
 * and keeps it as lastFilter. Because of this, status and category changes re-apply the most
 * recent filter with the new settings. The four pack-type boxes form an exclusive group. Checking
 * CAS, BUL or CLIP swaps a fresh sub-panel into addBox, and that sub-panel's controller builds its
 * own Filters and calls setFilter back.
 */
package view.HomeView.FilterView;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import model.Category;
import model.Filter;
import model.PackType;

import utils.GlobalValues;

import view.HomeView.FilterView.CASPView.CASPViewController;
import view.HomeView.FilterView.CLIPView.CLIPViewController;
import view.HomeView.FilterView.COBJView.COBJViewController;
import view.MSGView.ModList.ModListController;
import view.MainView.MainViewController;

public class FilterViewController extends AnchorPane{

    /**
     * Receives each finished Filter and supplies the central controller used for categories,
     * search and selections. It is assigned before setUpStatsButtons, which already needs it.
     */
    private MainViewController mainViewController;
    /**
     * Sub-panel controllers. Each one is rebuilt when its pack type is checked, so its choices
     * start empty.
     */
    private CASPViewController caspViewController;
    private COBJViewController cobjViewController;
    private CLIPViewController clipViewController;

    @FXML private CheckBox cas;
    @FXML private CheckBox bul;
    @FXML private CheckBox oth;
    @FXML private CheckBox clip;
    @FXML private CheckBox cb_unload;
    @FXML private CheckBox cb_load;
    @FXML private CheckBox cb_merged;
    @FXML private CheckBox cb_recolor;

    @FXML private VBox addBox;
    @FXML private TextField searchField;
    @FXML private ChoiceBox<String> categoriesBox;

    /**
     * Maps the category names shown in categoriesBox to their Category. The "-" entry has no key,
     * and categoryAdd reads that as no category.
     */
    private HashMap<String,Category> categoryHashMap = new HashMap<>();

    /**
     * Starts as an empty Filter, so the check-box handlers always have a filter to re-apply.
     */
    private Filter lastFilter = new Filter();

    public FilterViewController(MainViewController mainViewController){
        // FXML loading injects the @FXML fields that setUpStatsButtons uses. The sub-panel
        // controllers are created here but are added to addBox only by the pack-type handlers.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/HomeView/FilterView/FilterView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage()+" "+e.getCause());
        }

        this.mainViewController = mainViewController;
        caspViewController = new CASPViewController(this);
        cobjViewController = new COBJViewController(this);

        setUpStatsButtons();
    }

    /**
     * Changes f in place: search, status and category are overwritten from the current controls. A
     * Filter built by a sub-panel or reused from lastFilter therefore always matches what the
     * panel now shows. The same object is then kept as lastFilter.
     */
    public void setFilter(Filter f){
        searchAdd(f);
        statsAdd(f);
        categoryAdd(f);
        mainViewController.setFilter(f);

        lastFilter = f;
    }

    /**
     * Besides wiring the status check boxes, this fills categoriesBox from the central
     * controller's structure, so it needs mainViewController to be set already.
     */
    private void setUpStatsButtons(){
        cb_unload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Unloaded and loaded exclude each other, but both can be off. Unchecking one
                // leaves the other as it is.
                if(cb_unload.isSelected()){
                    cb_load.setSelected(false);
                }

                if(lastFilter == null)
                    lastFilter = new Filter();

                // Re-applying the last filter lets statsAdd pick up the new check-box states while
                // the pack type and sub-panel settings are kept.
                setFilter(lastFilter);
            }
        });
        cb_load.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(cb_load.isSelected()){
                    cb_unload.setSelected(false);
                }

                if(lastFilter == null)
                    lastFilter = new Filter();

                setFilter(lastFilter);
            }
        });

        cb_merged.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(lastFilter == null)
                    lastFilter = new Filter();

                setFilter(lastFilter);
            }
        });

        cb_recolor.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(lastFilter == null)
                    lastFilter = new Filter();

                setFilter(lastFilter);
            }
        });

        //Popolamento categoryBox
        List<Category> categoryList = mainViewController.getCentralController().getStructure().getCategories();

        categoriesBox.getItems().clear();
        categoryHashMap.clear();
        for(Category item : categoryList){
            String name = item.getName();
            categoriesBox.getItems().add(name);
            categoryHashMap.put(name,item);
        }
        // The "-" entry is added last and selected, so the panel starts with no category filter.
        categoriesBox.getItems().add("-");
        categoriesBox.setValue("-");

        categoriesBox.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Deferred with runLater so that categoryAdd reads the box after the selection
                // change has finished.
                Platform.runLater(() ->{
                    if(lastFilter == null)
                        lastFilter = new Filter();

                    setFilter(lastFilter);
                });
            }
        });

    }

    @FXML
    void btSelectAll(ActionEvent event) {
        mainViewController.selectAllInFilter();
    }

    @FXML
    void btCas(ActionEvent event) {
        // setSelected on the other boxes does not fire their onAction handlers, so only this
        // handler runs while the group is kept exclusive.
        if(cas.isSelected()){
            bul.setSelected(false);
            oth.setSelected(false);
            clip.setSelected(false);

            Filter f = new Filter();
            f.setPackType(PackType.CASP);
            searchAdd(f);
            setFilter(f);

            // A new CASPViewController replaces any previous sub-panel, so its choices start
            // empty.
            addBox.getChildren().clear();
            caspViewController = null;
            caspViewController = new CASPViewController(this);
            addBox.getChildren().add(caspViewController);
        }else{
            // With the box unchecked, no pack type is set. The filter starts with only the search
            // text, and setFilter adds status and category.
            Filter onlySearch = new Filter();
            onlySearch.setSearch(searchField.getText().trim().toLowerCase(Locale.ROOT));
            setFilter(onlySearch);
            addBox.getChildren().clear();
        }
    }

    @FXML
    void btBul(ActionEvent event) {
        if(bul.isSelected()){
            cas.setSelected(false);
            oth.setSelected(false);
            clip.setSelected(false);

            Filter f = new Filter();
            f.setPackType(PackType.BMI);
            searchAdd(f);
            setFilter(f);

            addBox.getChildren().clear();
            cobjViewController = null;
            cobjViewController = new COBJViewController(this);
            addBox.getChildren().add(cobjViewController);
        }else{
            Filter onlySearch = new Filter();
            onlySearch.setSearch(searchField.getText().trim().toLowerCase(Locale.ROOT));
            setFilter(onlySearch);
            addBox.getChildren().clear();
        }
    }

    @FXML
    void btOth(ActionEvent event) {
        if(oth.isSelected()){
            bul.setSelected(false);
            cas.setSelected(false);
            clip.setSelected(false);

            Filter f = new Filter();
            f.setPackType(PackType.OTHER);
            searchAdd(f);
            setFilter(f);
            addBox.getChildren().clear();
        }else{
            Filter onlySearch = new Filter();
            onlySearch.setSearch(searchField.getText().trim().toLowerCase(Locale.ROOT));
            setFilter(onlySearch);
        }
    }

    @FXML
    void btClip(ActionEvent event) {
        if(clip.isSelected()){
            bul.setSelected(false);
            cas.setSelected(false);
            oth.setSelected(false);

            Filter f = new Filter();
            f.setPackType(PackType.CLIP);
            searchAdd(f);
            setFilter(f);
            addBox.getChildren().clear();

            clipViewController = null;
            clipViewController = new CLIPViewController(this);
            addBox.getChildren().add(clipViewController);
        }else{
            Filter onlySearch = new Filter();
            onlySearch.setSearch(searchField.getText().trim().toLowerCase(Locale.ROOT));
            setFilter(onlySearch);
            addBox.getChildren().clear();
        }
    }

    @FXML
    void searchEnter(ActionEvent event) {
       // Starts from the central controller's active filter, changing that object in place. The
       // pack type and sub-panel settings stay, while the search, status and category are
       // refreshed.
       Filter f = mainViewController.getCentralController().activeFilter;
       if(f == null){
           f = new Filter();
       }

       searchAdd(f);
       setFilter(f);
    }

    @FXML
    void btSaveModList(ActionEvent event) {
        // In the fallback branch, the values of fastMap are copied into a new HashSet, so the
        // popup receives its own set.
        Set<model.Package> set = mainViewController.getCentralController().selectionController.getSelected();
        if(set == null || set.size() == 0){
            // Nothing selected: use every known package
            mainViewController.openModListPopup(
                new ModListController(mainViewController.getCentralController(), new HashSet<>(mainViewController.getCentralController().itemsController.fastMap.values())));
        }else{
            mainViewController.openModListPopup(new ModListController(mainViewController.getCentralController(), set));
        }
    }

    /**
     * Search text is trimmed and lowercased with Locale.ROOT, so matching does not depend on the
     * default locale; for example, "  Hair " becomes "hair". A blank field writes "", so a reused
     * Filter loses any earlier search.
     */
    private void searchAdd(Filter f){
        if(!(searchField.getText().trim().length() == 0)){
            f.setSearch(searchField.getText().trim().toLowerCase(Locale.ROOT));
        }else{
            f.setSearch("");
        }
    }

    /**
     * 0 means no category. It is used for "-" and for any value not in categoryHashMap.
     */
    private void categoryAdd(Filter f){
        String value = categoriesBox.getValue();
        if(categoryHashMap.containsKey(value)){
            f.setCategoryId(categoryHashMap.get(value).getId());
        }else{
            f.setCategoryId(0);
        }
    }

    /**
     * Copies the four status check boxes into f, overwriting any values it already held.
     */
    private void statsAdd(Filter f){
        f.setUnloaded(cb_unload.isSelected());
        f.setLoaded(cb_load.isSelected());
        f.setMerged(cb_merged.isSelected());
        f.setRecolor(cb_recolor.isSelected());
    }

    public MainViewController getMainViewController() {
        return mainViewController;
    }
}
