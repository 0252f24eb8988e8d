/*
 * Shows one row per category of the Structure, plus a last row built without a category, and
 * carries out the add, rename and delete requests those rows make through the main view's popups.
 * Adding and deleting go through categoriesChanged, which rebuilds the structure's id map and the
 * static Category.map before redrawing; a rename only redraws.
 */
package view.CategoriesView;

import controller.CentralController;
import controller.IOController;

import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.VBox;

import model.Category;
import model.Structure;

import utils.GlobalValues;
import utils.WebLinks;

import view.CategoriesView.Item.CategoryItemController;
import view.MainView.MainViewController;

public class CategoriesViewController extends VBox {

    public CentralController centralController;
    public MainViewController mainViewController;

    @FXML
    private VBox categoryHolder;

    public CategoriesViewController(MainViewController mainViewController){
        FXMLLoader fxmlLoader =
                new FXMLLoader(getClass().getResource("/view/CategoriesView/CategoriesView.fxml"));
        fxmlLoader.setResources(GlobalValues.bundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.mainViewController = mainViewController;
        centralController = mainViewController.getCentralController();
        // The first fill runs on a later FX pulse, after the constructor has finished.
        Platform.runLater(this::refresh);
    }

    private void refresh(){
        categoryHolder.getChildren().clear();
        for(Category c : centralController.getStructure().getCategories()){
            categoryHolder.getChildren().add(new CategoryItemController(this, c));
        }
        // The row built without a category is always added last, after all category rows.
        categoryHolder.getChildren().add(new CategoryItemController(this));
    }

    private void categoriesChanged(){
        Structure structure = centralController.getStructure();
        // Rebuilding the id map here makes the next addNewCategory check its new id against the
        // current list, including the category just added.
        structure.recreateIdMap();
        Category.map = Category.getMap(structure.getCategories());
        refresh();
    }

    public MainViewController getMainViewController() {
        return mainViewController;
    }

    public void addNewCategoryAction(){
        mainViewController.openRenamePopUp(this, null);
    }

    public void changeNameCategoryAction(Category c){
        mainViewController.openRenamePopUp(this, c);
    }

    public void deleteCategory(Category c){
        if(c == null) return;
        // The deletion is handed to the popup as a Runnable, so nothing changes until that
        // Runnable runs.
        mainViewController.openDeletePopUp(() -> {
            List<Category> categories = centralController.getStructure().getCategories();
            categories.remove(c);
            // Every package in fastMap carrying the id loses it and is saved at once, one save per
            // affected package.
            for(model.Package p : centralController.itemsController.fastMap.values()){
                if(p.hasCategory(c.getId())){
                    p.removeCategory(c.getId());
                    IOController.savePackage(p, centralController.getStructure().getSettings());
                }
            }
            // The maps are rebuilt and the rows redrawn on the FX thread through runLater.
            Platform.runLater(this::categoriesChanged);
        }, "deleteCategory");
    }

    public boolean categoryNameIsFree(String name){
        for(Category c : centralController.getStructure().getCategories()){
            // Both names are trimmed and compared ignoring case, so " Hair " clashes with an
            // existing "hair".
            if(c.getName().trim().equalsIgnoreCase(name.trim())) return false;
        }
        return true;
    }

    public void changeNameCategory(Category c, String name){
        // The id stays the same, so the maps need no rebuild; only the rows are redrawn.
        c.setName(name);
        refresh();
    }

    public void addNewCategory(String name){
        Structure structure = centralController.getStructure();
        Category c = new Category(name);
        while(structure.getCategoryIDMap().containsKey(c.getId())) c = new Category(name);
        structure.getCategories().add(c);
        categoriesChanged();
    }

    @FXML
    void btHelp(){
        mainViewController.openWebHelpPopUp(WebLinks.help_categories);
    }
}
