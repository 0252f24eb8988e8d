/*
 * Runs the Categories page against one running app, shared by all tests: @BeforeAll seeds three
 * mods, starts the app, and each test drives real controls on the FX thread through App.fx,
 * polling with App.waitFor for results that arrive later. Helpers open the page, find the tile of
 * a category (or the add tile for null), fill the shared add/rename popup, and create a category
 * by name. Categories added by one test stay in the shared Structure for the others, so each test
 * uses names no other test uses. Results are checked in the model, on disk (an OFF suffix on
 * disabled files), in the Home filter and through a save/load round trip.
 */
package view.CategoriesView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import controller.ItemsController;
import model.Category;
import model.Structure;
import testutil.App;
import testutil.ModFiles;
import view.CategoriesView.Item.CategoryItemController;
import view.CategoriesView.Item.TagItemController;
import view.MSGView.Rename.RenameViewController;
import view.MainView.MainViewController;

/** J29: the Categories page; the categories reach the Home filter and survive a restart. */
class CategoriesTest {
    static MainViewController main;
    static ItemsController items;

    @BeforeAll
    static void start() throws Exception {
        App.clean();
        // Each later test relies on these three names and folders: longhair gets a category, table
        // gets one that is then deleted, and loose, in the Mods root, is never put in any
        // category.
        ModFiles.cas(new File(App.MODS, "Hair/longhair.package"), null);
        ModFiles.build(new File(App.MODS, "Build/table.package"), null);
        ModFiles.other(new File(App.MODS, "loose.package"));
        App.settings();
        // App.settings runs first so the app starts with those settings; the returned main view is
        // the entry point for every lookup below.
        main = App.start();
        // Maps file names to package models through getPackItem and fastMap.
        items = main.getCentralController().getItemsController();
    }

    /**
     * Fires the Categories nav button and takes the page from the centre of #insertPane; every
     * test calls this first, so it never depends on where an earlier test left the app.
     */
    static CategoriesViewController page() throws Exception {
        App.fx(() -> ((Button) App.find("#btCategories")).fire());
        return (CategoriesViewController) ((BorderPane) App.find("#insertPane")).getCenter();
    }

    static List<Category> categories() {
        return main.getCentralController().getStructure().getCategories();
    }

    static Category category(String name) {
        return categories().stream().filter(c -> c.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Waits, with a limit of 5, until #categoryHolder has a child holding this exact Category
     * object (compared with ==), then returns it. For null (the add tile) it also waits until
     * #btAdd has an action handler; for a real category, until the tile no longer has
     * #buttonHolder. Every child is cast to CategoryItemController, so any other node in the
     * holder would throw.
     */
    static CategoryItemController tile(CategoriesViewController page, Category c) throws Exception {
        App.waitFor(() -> page.lookup("#categoryHolder") != null && ((VBox) page.lookup("#categoryHolder")).getChildren().stream()
                .anyMatch(n -> ((CategoryItemController) n).getCategory() == c
                        && (c == null ? ((Button) n.lookup("#btAdd")).getOnAction() != null : n.lookup("#buttonHolder") == null)), 5);
        return (CategoryItemController) ((VBox) page.lookup("#categoryHolder")).getChildren().stream()
                .filter(n -> ((CategoryItemController) n).getCategory() == c).findFirst().orElseThrow();
    }

    /** types the name into the open add/rename popup and confirms it */
    static RenameViewController enter(String name) throws Exception {
        RenameViewController popup = (RenameViewController) main.getOverlay().getCenter();
        // An empty Yes label means the popup is not filled in yet; typing before that could be
        // lost.
        App.waitFor(() -> !((Button) popup.lookup("#btYes")).getText().isEmpty(), 5);
        App.fx(() -> {
            ((TextField) popup.lookup("#textfield")).setText(name);
            ((Button) popup.lookup("#btYes")).fire();
        });
        return popup;
    }

    /**
     * Example: add(page, "Hats") clicks the add tile, enters Hats, then waits until categories()
     * holds a category named Hats, and returns that object.
     */
    static Category add(CategoriesViewController page, String name) throws Exception {
        CategoryItemController addTile = tile(page, null);
        App.fx(() -> ((Button) addTile.lookup("#btAdd")).fire());
        enter(name);
        App.waitFor(() -> category(name) != null, 5);
        return category(name);
    }

    /**
     * Dispatches one synthetic primary MOUSE_CLICKED straight to the node, with ctrl as the only
     * modifier that can be set, so a handler can tell a plain click from a Ctrl-click.
     */
    static void click(Node node, boolean ctrl) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, ctrl, false, false, true, false, false, false, false, true, null));
    }

    @Test
    void createRenameAndDeleteACategory() throws Exception {
        CategoriesViewController page = page();
        Category hats = add(page, "Hats");
        Category shoes = add(page, "Shoes");
        // The two new categories must get distinct ids, each above 1.
        assertTrue(hats.getId() != shoes.getId() && hats.getId() > 1);

        Node rename = tile(page, shoes).lookup("#btRename");
        App.fx(() -> ((Button) rename).fire());
        // "hats" differs from the existing "Hats" only in case; the name stays Shoes and the popup
        // stays open, so duplicate names are compared without case.
        enter("hats");
        assertEquals("Shoes", shoes.getName());
        assertTrue(main.getOverlay().isVisible());
        // The same popup is still open, so a second name can be entered without reopening it.
        enter("Boots");
        App.waitFor(() -> shoes.getName().equals("Boots"), 5);
        assertFalse(main.getOverlay().isVisible());

        model.Package table = items.getPackItem("table.package");
        // Gives table the category before the delete, so the delete has a package to strip it
        // from.
        table.addCategory(hats.getId());
        Node delete = tile(page, hats).lookup("#btDelete");
        App.fx(() -> ((Button) delete).fire());
        // The delete asks for confirmation in the overlay; its Yes button must be fired for
        // anything to happen.
        App.fx(() -> ((Button) main.getOverlay().getCenter().lookup("#btYes")).fire());
        App.waitFor(() -> category("Hats") == null, 5);
        assertFalse(table.hasCategory(hats.getId()));
        assertFalse(main.getCentralController().getStructure().getCategoryIDMap().containsKey(hats.getId()));
        // The Shoes tile must still be shown after Hats is gone.
        tile(page, shoes);
    }

    @Test
    void optionsAndAutoTagKeywordsTagNewMods() throws Exception {
        CategoriesViewController page = page();
        Category tops = add(page, "Tops");
        CategoryItemController tile = tile(page, tops);
        App.fx(() -> {
            ((CheckBox) tile.lookup("#autoTag")).fire();
            ((CheckBox) tile.lookup("#visibleBox")).fire();
        });
        // One fire turns each box off, so a new category starts with both auto-tag and display on.
        assertFalse(tops.isAutoTag());
        assertFalse(tops.isDisplay());
        // Auto-tag must be back on before the new mods arrive, or no keyword is applied to them.
        App.fx(() -> ((CheckBox) tile.lookup("#autoTag")).fire());
        assertTrue(tops.isAutoTag());

        FlowPane tags = (FlowPane) tile.lookup("#tagHolder");
        // The first child is the tag item with the add button; once the keyword is in, the holder
        // has two children.
        TagItemController tag = (TagItemController) tags.getChildren().get(0);
        App.fx(() -> ((Button) tag.lookup("#btAddTag")).fire());
        App.fx(() -> ((TextField) tag.lookup("#textField")).setText("Shirt"));
        // leaving the field keeps the keyword
        App.fx(() -> tile.lookup("#autoTag").requestFocus());
        assertEquals(List.of("Shirt"), tops.getTags());
        assertEquals(2, tags.getChildren().size());

        // new mods in the Mods root: Home's last pack (Unsorted) finds them and reloads
        ModFiles.other(new File(App.MODS, "blueshirt.package"));
        ModFiles.other(new File(App.MODS, "pants.package"));
        App.fx(() -> ((Button) App.find("#btHome")).fire());
        // Both files must be registered before the tags are checked; the limit here is 20 because
        // Home rescans the folder.
        App.waitFor(() -> items.fastMap.containsKey("blueshirt.package") && items.fastMap.containsKey("pants.package"), 20);
        // Example: the keyword is "Shirt" and blueshirt.package gets Tops while pants.package does
        // not, so the keyword is matched against the file name without case.
        assertTrue(items.getPackItem("blueshirt.package").hasCategory(tops.getId()));
        assertFalse(items.getPackItem("pants.package").hasCategory(tops.getId()));
        // The reload shows the overlay; it has to close before the next click.
        App.waitFor(() -> !main.getOverlay().isVisible(), 10);

        // The same tag item now holds Shirt; its remove button empties the keyword list.
        App.fx(() -> ((Button) tag.lookup("#btRemoveTag")).fire());
        assertEquals(List.of(), tops.getTags());
    }

    @Test
    void enableAndDisableTheModsOfACategory() throws Exception {
        CategoriesViewController page = page();
        Category cas = add(page, "Cas");
        // Only longhair is in Cas, so only its file should change.
        items.getPackItem("longhair.package").addCategory(cas.getId());
        CategoryItemController tile = tile(page, cas);

        // A plain click disables just the category's mods (Hair/longhair.package becomes
        // longhair.packageOFF) and leaves loose.package on.
        App.fx(() -> click(tile.lookup("#btUnload"), false));
        App.waitFor(() -> new File(App.MODS, "Hair/longhair.packageOFF").exists() && !main.getOverlay().isVisible(), 10);
        assertTrue(new File(App.MODS, "loose.package").exists());

        // with Ctrl: the category's mods on, all others off
        App.fx(() -> click(tile.lookup("#btLoad"), true));
        // table is not in Cas, so it is switched off as well, along with loose.
        App.waitFor(() -> new File(App.MODS, "loose.packageOFF").exists() && !main.getOverlay().isVisible(), 10);
        assertTrue(new File(App.MODS, "Hair/longhair.package").exists());
        assertTrue(new File(App.MODS, "Build/table.packageOFF").exists());
    }

    @Test
    void categoriesShowInTheHomeFilterAndSurviveARestart() throws Exception {
        // The tag is added in the model only, to check that save and load keep it.
        Category pets = add(page(), "Pets");
        pets.addTag("dog");
        App.fx(() -> ((Button) App.find("#btHome")).fire());
        App.fx(() -> ((Button) App.find("#btFilter")).fire());
        @SuppressWarnings("unchecked")
        ChoiceBox<String> box = (ChoiceBox<String>) main.filterViewController.lookup("#categoriesBox");
        // The box items are given as the failure message, to show what the filter listed instead.
        assertTrue(box.getItems().contains("Pets"), box.getItems().toString());

        // Launcher.stop saves them so; a fresh start reads them back
        main.getCentralController().getIoController().saveCategories(main.getCentralController().getStructure());
        assertTrue(new File(App.PACK_DATA, "categories.s4mm").isFile());
        // A new, empty Structure filled only from the saved file proves the data came from disk,
        // with id and tags intact.
        Structure fresh = new Structure();
        main.getCentralController().getIoController().loadCategories(fresh);
        Category read = fresh.getCategories().stream().filter(c -> c.getName().equals("Pets")).findFirst().orElseThrow();
        assertEquals(pets.getId(), read.getId());
        assertEquals(List.of("dog"), read.getTags());
    }
}
