/*
 * Runs the Home actions on selected mods (move, delete, categories) and the slot and hidden-pack
 * views, against one app started once for all tests. Setup writes eight mods into five folders,
 * adds empty folders to move into, and writes two categories, Favs and Old, with Java
 * serialization before the app starts. testutil.HomePage opens a pack and returns its tiles,
 * clicks them and waits for the listed pack labels. Each test works on a folder of its own, so
 * running order does not matter.
 */
package view.HomeView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.HomePage.click;
import static testutil.HomePage.open;
import static testutil.HomePage.waitForPacks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Category;
import testutil.App;
import testutil.HomePage;
import testutil.ModFiles;
import utils.GlobalValues;
import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;

/** J15, J16, J17, J13: move, delete, categorise the selection; profiles and hidden packs. */
class HomeActionsTest {
    static MainViewController main;

    @BeforeAll
    static void start() throws Exception {
        App.clean();
        for (String f : List.of("Hair/a", "Hair/b", "Build/chair", "Trash/x", "Trash/y", "Cat/p", "Cat/q", "Slot/s"))
            ModFiles.other(new File(App.MODS, f + ".package"));
        // Folders with no mods exist only as move targets; Build/Sub/Deep gives Sub a nested
        // folder to choose from.
        new File(App.MODS, "Build/Sub/Deep").mkdirs();
        new File(App.MODS, "Build/Sub2").mkdirs();
        new File(App.MODS, "Empty").mkdirs();
        List<Category> categories = new ArrayList<>();
        for (String name : List.of("Favs", "Old")) categories.add(new Category(name));
        App.PACK_DATA.mkdirs();
        // The category list is written before App.start, so Favs and Old can be assigned without
        // being created first.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(App.PACK_DATA, "categories.s4mm")))) {
            out.writeObject(categories);
        }
        // With subfolderMove on, the move popup offers a chooser for sub-folders below the chosen
        // folder.
        App.settings("subfolderMove=true");
        main = App.start();
        // Only folders holding mods are listed; Empty and the sub-folders of Build do not show up.
        waitForPacks("Build (1)", "Cat (2)", "Hair (2)", "Slot (1)", "Trash (2)");
    }

    static void fire(Node root, String id) throws Exception {
        App.fx(() -> ((Button) root.lookup(id)).fire());
    }

    static Node popup() {
        return main.getOverlay().getCenter();
    }

    /**
     * Each tile gets a primary click in turn; the tests rely on this leaving all of them selected.
     */
    static void select(List<PackageItemViewController> tiles) throws Exception {
        for (PackageItemViewController t : tiles) click(t, MouseButton.PRIMARY, false);
    }

    @SuppressWarnings("unchecked")
    static void choose(Node root, String value) throws Exception {
        App.fx(() -> ((ChoiceBox<String>) root.lookup("#choice")).setValue(value));
    }

    @Test
    void moveToFolderAndSubFolder() throws Exception {
        select(open("Hair", 2));
        fire(main, "#b4");
        Node move = popup();
        assertEquals(GlobalValues.bundle.getString("pop_moveM_T"), ((Label) move.lookup("#title")).getText());
        // Yes stays disabled until a destination is chosen.
        assertTrue(move.lookup("#buttonYes").isDisabled());
        choose(move, "Empty");
        fire(move, "#buttonYes");
        // Hair is no longer listed with its two mods once both have moved to Empty.
        App.waitFor(() -> HomePage.packs().contains("Empty (2)") && !HomePage.packs().contains("Hair (2)"), 5);
        assertTrue(new File(App.MODS, "Empty/a.package").exists() && new File(App.MODS, "Empty/b.package").exists());
        assertFalse(new File(App.MODS, "Hair/a.package").exists());

        select(open("Build", 1));
        fire(main, "#b4");
        Node moveSub = popup();
        choose(moveSub, "Build");
        // The first child of the popup's #holder is the chooser for Build's sub-folders; its own
        // #holder takes the chooser for the next level.
        Node sub = ((VBox) moveSub.lookup("#holder")).getChildren().get(0);
        VBox deeper = (VBox) sub.lookup("#holder");
        choose(sub, "Sub");
        // Sub contains Deep, so choosing it adds one more chooser.
        assertEquals(1, deeper.getChildren().size());
        // a sibling without sub-folders takes the chooser of Sub's folders away
        choose(sub, "Sub2");
        assertTrue(deeper.getChildren().isEmpty());
        // Sub is chosen again and Deep is left unset, so the mod goes to Build/Sub.
        choose(sub, "Sub");
        fire(moveSub, "#buttonYes");
        App.waitFor(() -> new File(App.MODS, "Build/Sub/chair.package").exists(), 5);
        assertFalse(new File(App.MODS, "Build/chair.package").exists());
        // A finished move clears the selection.
        assertEquals(0, main.getCentralController().selectionController.getSelected().size());
    }

    @Test
    void deleteSelectionAfterYes() throws Exception {
        // Only x.package is selected; y.package must survive.
        select(open("Trash", 2).subList(0, 1));
        // The thumbnail is named "[NONE]", then the file name, then ".png", in the settings image
        // folder; it has to go along with the mod.
        File thumbnail = new File(main.getCentralController().getStructure().getSettings().getImage(), "[NONE]x.package.png");
        assertTrue(thumbnail.exists());
        fire(main, "#b5");
        Node yesNo = popup();
        assertEquals(GlobalValues.bundle.getString("pop_deleteM_T"), ((Label) yesNo.lookup("#title")).getText());
        fire(yesNo, "#btYes");
        App.waitFor(() -> !main.getOverlay().isVisible(), 5);
        assertEquals(0, main.getCentralController().selectionController.getSelected().size());
        // Basics.moveToTrash: headless, JNA moves the file into the trash folder App.clean made
        assertFalse(new File(App.MODS, "Trash/x.package").exists());
        assertTrue(new File(System.getProperty("user.home"), ".Trash/x.package").exists());
        assertTrue(new File(App.MODS, "Trash/y.package").exists());
        assertFalse(thumbnail.exists());
        // The pack count drops from 2 to 1 and x.package leaves the map.
        App.waitFor(() -> HomePage.packs().contains("Trash (1)"), 5);
        assertFalse(main.getCentralController().getItemsController().fastMap.containsKey("x.package"));
    }

    static List<String> labels(PackageItemViewController tile) {
        return ((VBox) tile.lookup("#categoriesHolder")).getChildren().stream().map(n -> ((Label) n).getText()).toList();
    }

    /**
     * Waits until the popup lists the category, since its choice box can fill in after it opens.
     */
    @SuppressWarnings("unchecked")
    static void assign(String category) throws Exception {
        Node popup = popup();
        App.waitFor(() -> ((ChoiceBox<String>) popup.lookup("#categoriesBox")).getItems().contains(category), 5);
        App.fx(() -> ((ChoiceBox<String>) popup.lookup("#categoriesBox")).setValue(category));
        fire(popup, "#btAssign");
    }

    static Node item(ListView<Node> list, String name) {
        return list.getItems().stream().filter(i -> ((Label) i.lookup("#l_name")).getText().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void assignCategories() throws Exception {
        List<PackageItemViewController> t = open("Cat", 2);
        select(t);
        fire(main, "#b7");
        assign("Favs");
        fire(popup(), "#btBack");
        // Both selected tiles must show Favs.
        App.waitFor(() -> labels(t.get(0)).equals(List.of("Favs")) && labels(t.get(1)).equals(List.of("Favs")), 5);

        // The tile's own category button works on that tile alone, so Old goes only to the first.
        App.fx(() -> t.get(0).btCategoryAction());
        assign("Old");
        fire(popup(), "#btBack");
        App.waitFor(() -> labels(t.get(0)).size() == 2 && labels(t.get(1)).equals(List.of("Favs")), 5);

        fire(main, "#b7");
        ListView<Node> active = (ListView<Node>) popup().lookup("#activeList");
        // With both tiles selected, the list holds the two categories found on them.
        App.waitFor(() -> active.getItems().size() == 2, 5);
        // Old is on only one of the two tiles, so its row offers #btAdd to give it to all; Favs is
        // on both, so its row has none.
        assertTrue(popup().lookup("#special") != null && item(active, "Old").lookup("#btAdd") != null);
        assertTrue(item(active, "Favs").lookup("#btAdd") == null);
        fire(item(active, "Old"), "#btAdd");
        fire(item(active, "Favs"), "#btRemove");
        fire(popup(), "#btBack");
        // After add and remove, both tiles show only Old.
        App.waitFor(() -> labels(t.get(0)).equals(List.of("Old")) && labels(t.get(1)).equals(List.of("Old")), 5);
        // The categories of q.package are stored on disk as data/q.packageINFO.
        assertTrue(new File(App.PACK_DATA, "data/q.packageINFO").exists());
    }

    /**
     * Right-clicks the pack, fires the entry with the given text on the FX thread and hides the
     * menu afterwards.
     */
    static void menu(String pack, String text) throws Exception {
        click(App.pack(pack).lookup("#box"), MouseButton.SECONDARY, false);
        ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow();
        MenuItem entry = menu.getItems().stream().filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
        App.fx(() -> { entry.fire(); menu.hide(); });
    }

    @Test
    void profilesAndHidden() throws Exception {
        menu("Slot", GlobalValues.bundle.getString("pack_slot") + " 1");
        // Slot view 1 lists only packs in slot 1, so only Slot remains.
        fire(main, "#bt1");
        waitForPacks("Slot (1)");
        fire(main, "#btAll");
        App.waitFor(() -> HomePage.packs().size() > 1, 5);
        // A hidden pack leaves the All view, and the hidden-packs button #bt6 becomes visible.
        menu("Slot", GlobalValues.bundle.getString("pack_hide"));
        App.waitFor(() -> !HomePage.packs().contains("Slot (1)"), 5);
        assertTrue(main.lookup("#bt6").isVisible());
        fire(main, "#bt6");
        waitForPacks("Slot (1)");
        // Showing the pack again puts it back into the All view.
        menu("Slot", GlobalValues.bundle.getString("pack_show"));
        fire(main, "#btAll");
        App.waitFor(() -> HomePage.packs().contains("Slot (1)"), 5);
    }
}
