/*
 * Runs the Folders page and the folder actions on Home against one running app: @BeforeAll seeds
 * nested mod folders, and most tests work on a folder of their own (Rename, Old, Gone, Into,
 * Moving), so they do not disturb one another. menu right-clicks a node, finds the showing
 * ContextMenu among the open windows, fires the entry with the given text and hands back anything
 * it threw. item waits for a folder row whose label starts with the name and " (", and tiles
 * lists, sorted, the file names of the package tiles in the open folder. Results are checked on
 * disk, in Settings slots and in the package map.
 */
package view.FolderView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.HeadlessException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import model.Settings;
import model.Slot;
import testutil.App;
import testutil.ModFiles;
import utils.GlobalValues;
import view.ItemViews.PackageItemViewController;
import view.MSGView.DeleteView.DeleteFolderViewController;
import view.MSGView.Rename.RenameViewController;
import view.MainView.MainViewController;
import view.PackView.PackViewController;
import view.PacksView.FolderItemController;

/** J10, J24-J26: the Folders page, renaming, deleting and opening folders. */
class FoldersTest {
    static MainViewController main;

    @BeforeAll
    static void start() throws Exception {
        // Clean-up comes first, ahead of the mods written below and of App.start.
        App.clean();
        ModFiles.cas(new File(App.MODS, "Hair/hair.package"), null);
        ModFiles.cas(new File(App.MODS, "Hair/Short/short.package"), null);
        ModFiles.build(new File(App.MODS, "Build/chair.package"), null);
        ModFiles.other(new File(App.MODS, "Rename/r.package"));
        ModFiles.other(new File(App.MODS, "Old/old1.package"));
        ModFiles.other(new File(App.MODS, "Old/Sub/old2.package"));
        ModFiles.other(new File(App.MODS, "Gone/gone.package"));
        ModFiles.other(new File(App.MODS, "Into/in.package"));
        ModFiles.other(new File(App.MODS, "Moving/moving.package"));
        App.settings();
        main = App.start();
    }

    /**
     * Dispatches one synthetic MOUSE_CLICKED of the given button straight to the node with no
     * modifier keys; the secondary button is what opens the context menus used by menu.
     */
    static void click(Node node, MouseButton button) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1,
                false, false, false, false, button == MouseButton.PRIMARY, false, false, button == MouseButton.SECONDARY, false, true, null));
    }

    /** right-clicks the node and picks the menu entry with this text; returns what the entry threw */
    static Throwable menu(Node node, String text) throws Exception {
        // A one-element array lets the FX-thread lambda hand the throwable back to the calling
        // thread.
        Throwable[] thrown = new Throwable[1];
        App.fx(() -> {
            click(node, MouseButton.SECONDARY);
            // Takes the first ContextMenu window that is showing; orElseThrow fails the test if
            // the right-click opened none.
            ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow();
            // Anything the entry's action throws is caught, so the menu is still hidden and the
            // caller can assert on the error, as openAFolderInTheFileManager does.
            try {
                menu.getItems().stream().filter(i -> i.getText().equals(text)).findFirst().orElseThrow().fire();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            // Hiding the menu keeps it from being found as the showing menu on the next call.
            menu.hide();
        });
        return thrown[0];
    }

    /**
     * The Folders page is reached through the nav button; its controller comes from the main view,
     * not from a lookup.
     */
    static FolderViewController folders() throws Exception {
        App.fx(() -> ((Button) App.find("#btFolderView")).fire());
        return main.getFolderViewController();
    }

    @SuppressWarnings("unchecked")
    static List<FolderItemController> items(FolderViewController fv) {
        return ((ListView<FolderItemController>) fv.lookup("#folderList")).getItems();
    }

    static String label(FolderItemController item) {
        return ((Label) item.lookup("#folderName")).getText();
    }

    /**
     * Labels carry a count, such as "Hair (1)"; matching on "Hair (" finds that row but not one
     * named "Hairs". Waits with a limit of 10, since the list fills in after the page opens.
     */
    static FolderItemController item(FolderViewController fv, String name) throws Exception {
        App.waitFor(() -> items(fv).stream().anyMatch(i -> label(i).startsWith(name + " (")), 10);
        return items(fv).stream().filter(i -> label(i).startsWith(name + " (")).findFirst().orElseThrow();
    }

    /**
     * Only HBox rows of the active list hold tiles; other nodes in it, such as pack headers, are
     * skipped. The names are sorted so the result can be compared with a fixed list.
     */
    static List<String> tiles(FolderViewController fv) {
        return fv.getActiveList().getItems().stream().filter(n -> n instanceof javafx.scene.layout.HBox)
                .flatMap(row -> ((javafx.scene.layout.HBox) row).getChildren().stream())
                .filter(n -> n instanceof PackageItemViewController).map(t -> ((PackageItemViewController) t).getPack().getFile().getName()).sorted().toList();
    }

    @Test
    void browseTheTreeAndCreateASubFolder() throws Exception {
        FolderViewController fv = folders();
        FolderItemController hair = item(fv, "Hair");
        // Opening Hair lists its sub-folder Short, while the tiles show only hair.package;
        // short.package stays inside Short.
        App.fx(() -> click(hair.lookup("#apFolders"), MouseButton.PRIMARY));
        item(fv, "Short");
        App.waitFor(() -> tiles(fv).equals(List.of("hair.package")), 10);
        // Separators are turned into "/" so the check does not depend on the platform.
        assertEquals("Mods/Hair", ((Label) fv.lookup("#folderPath")).getText().replace(File.separatorChar, '/'));

        App.fx(() -> {
            ((TextField) fv.lookup("#newFolderName")).setText("New");
            ((Button) fv.lookup("#btAddFolder")).fire();
        });
        // No wait is needed: the directory exists as soon as the button's action returns.
        assertTrue(new File(App.MODS, "Hair/New").isDirectory());
        item(fv, "New");

        // The back row is found by its localized label, which is taken from the same bundle the
        // app uses.
        FolderItemController back = items(fv).stream().filter(i -> label(i).equals(GlobalValues.bundle.getString("packs_back"))).findFirst().orElseThrow();
        App.fx(() -> click(back.lookup("#apFolders"), MouseButton.PRIMARY));
        item(fv, "Build");
        assertEquals("Mods", ((Label) fv.lookup("#folderPath")).getText());
    }

    @Test
    void renameAFolderFromHomeAndFromFoldersItsSlotFollows() throws Exception {
        App.fx(() -> ((Button) App.find("#btHome")).fire());
        Settings settings = main.getCentralController().getStructure().getSettings();
        PackViewController pack = App.pack("Rename");
        // The entry's text is the localized slot label plus " 2", which puts the folder in slot
        // S2.
        menu(pack.lookup("#box"), GlobalValues.bundle.getString("pack_slot") + " 2");
        assertEquals(Slot.S2, settings.getFileSlot(new File(App.MODS, "Rename")));

        menu(pack.lookup("#box"), GlobalValues.bundle.getString("pack_rename"));
        rename("Renamed");
        App.waitFor(() -> new File(App.MODS, "Renamed/r.package").exists(), 5);
        // The slot is stored per folder path, so a rename has to move it: the new path is S2 and
        // the old one is EMPTY.
        assertEquals(Slot.S2, settings.getFileSlot(new File(App.MODS, "Renamed")));
        assertEquals(Slot.EMPTY, settings.getFileSlot(new File(App.MODS, "Rename")));
        // The Home pack view and the package model both have to follow the new path.
        App.waitFor(() -> pack.getBase().getName().equals("Renamed"), 5);
        assertEquals(new File(App.MODS, "Renamed/r.package"), main.getCentralController().getItemsController().getPackItem("r.package").getFile());

        FolderViewController fv = folders();
        FolderItemController item = item(fv, "Renamed");
        // The second rename goes through the Folders page; the same row object must show the new
        // base name.
        menu(item.lookup("#apFolders"), GlobalValues.bundle.getString("pack_rename"));
        rename("Again");
        App.waitFor(() -> new File(App.MODS, "Again/r.package").exists(), 5);
        assertEquals(Slot.S2, settings.getFileSlot(new File(App.MODS, "Again")));
        assertEquals("Again", item.getBase().getName());
        assertEquals(new File(App.MODS, "Again/r.package"), main.getCentralController().getItemsController().getPackItem("r.package").getFile());
    }

    @Test
    void openingAFolderUpdatesItsHeaderOnTheFxThread() throws Exception {
        FolderViewController fv = folders();
        // Records, for each tooltip change on a pack header, whether it ran on the FX thread.
        List<Boolean> onFxThread = new ArrayList<>();
        ListChangeListener<Node> watch = c -> {
            // Each PackViewController added to the active list gets a listener on the tooltip of
            // its #nameLabel.
            while (c.next()) for (Node n : c.getAddedSubList()) if (n instanceof PackViewController p)
                ((Label) p.lookup("#nameLabel")).tooltipProperty().addListener((o, a, b) -> onFxThread.add(Platform.isFxApplicationThread()));
        };
        // The list watcher is registered before the click, so the pack view added by opening Build
        // is seen.
        App.fx(() -> fv.getActiveList().getItems().addListener(watch));
        FolderItemController build = item(fv, "Build");
        App.fx(() -> click(build.lookup("#apFolders"), MouseButton.PRIMARY));
        // Waits for the tile and for at least one recorded change; otherwise the check below would
        // pass on an empty list.
        App.waitFor(() -> tiles(fv).equals(List.of("chair.package")) && !onFxThread.isEmpty(), 10);
        // The watcher is removed so later tests that use the same list are not recorded.
        App.fx(() -> fv.getActiveList().getItems().removeListener(watch));
        assertFalse(onFxThread.contains(false), "the pack's header was changed off the FX thread");
    }

    @Test
    void aRenamedFolderTakesTheSelectionUnderItsNewName() throws Exception {
        FolderViewController fv = folders();
        FolderItemController into = item(fv, "Into");
        // Into is renamed first; the row object into is then used under its new name.
        menu(into.lookup("#apFolders"), GlobalValues.bundle.getString("pack_rename"));
        rename("Inside");
        App.waitFor(() -> new File(App.MODS, "Inside/in.package").exists(), 5);

        App.fx(() -> {
            // The selection and the swap both run in the same FX runnable, so nothing can clear
            // the selection between them.
            main.getCentralController().selectionController.addSelected(main.getCentralController().getItemsController().getPackItem("moving.package"));
            ((Button) into.lookup("#btSwap")).fire();
        });
        App.waitFor(() -> !new File(App.MODS, "Moving/moving.package").exists(), 10);
        assertTrue(new File(App.MODS, "Inside/moving.package").exists());
        // The mod must land in Inside and Into must not be created again, so the row acts on the
        // renamed folder.
        assertFalse(new File(App.MODS, "Into").exists());
    }

    /**
     * A non-empty text field means the popup has been filled with the current name and is ready to
     * accept a new one.
     */
    static void rename(String name) throws Exception {
        RenameViewController popup = (RenameViewController) main.getOverlay().getCenter();
        App.waitFor(() -> !((TextField) popup.lookup("#textfield")).getText().isEmpty(), 5);
        App.fx(() -> {
            ((TextField) popup.lookup("#textfield")).setText(name);
            ((Button) popup.lookup("#btYes")).fire();
        });
    }

    @Test
    void deleteAFolderMovingItsModsOutOrToTheTrash() throws Exception {
        FolderViewController fv = folders();
        FolderItemController old = item(fv, "Old");
        menu(old.lookup("#apFolders"), GlobalValues.bundle.getString("general_delete"));
        DeleteFolderViewController popup = (DeleteFolderViewController) main.getOverlay().getCenter();
        // bt1 moves the mods out: old1 from Old and old2 from Old/Sub both end up directly in the
        // Mods root.
        App.fx(() -> ((Button) popup.lookup("#bt1")).fire());
        App.waitFor(() -> new File(App.MODS, "old1.package").exists() && new File(App.MODS, "old2.package").exists(), 10);
        assertFalse(new File(App.MODS, "Old/Sub/old2.package").exists());
        // The package map has to point to the moved file, not to its old place under Old/Sub.
        assertEquals(new File(App.MODS, "old2.package"), main.getCentralController().getItemsController().getPackItem("old2.package").getFile());
        // once the move has finished, the emptied folder goes to the trash
        App.waitFor(() -> !new File(App.MODS, "Old").exists() && !items(fv).contains(old), 10);

        // The overlay has to close before the second delete opens its own popup.
        App.waitFor(() -> !main.getOverlay().isVisible(), 10);
        FolderItemController gone = item(fv, "Gone");
        menu(gone.lookup("#apFolders"), GlobalValues.bundle.getString("general_delete"));
        DeleteFolderViewController popup2 = (DeleteFolderViewController) main.getOverlay().getCenter();
        // bt2, the second choice, removes Gone with its mod; the row leaves the list and the
        // overlay closes.
        App.fx(() -> ((Button) popup2.lookup("#bt2")).fire());
        App.waitFor(() -> !new File(App.MODS, "Gone").exists() && !items(fv).contains(gone), 10);
        assertFalse(main.getOverlay().isVisible());
    }

    @Test
    void openAFolderInTheFileManager() throws Exception {
        // headless, Desktop.getDesktop() refuses: the menu entries reach Desktop.open with no file manager to ask
        FolderViewController fv = folders();
        Throwable fromFolders = menu(item(fv, "Build").lookup("#apFolders"), GlobalValues.bundle.getString("pack_open_in_explorer"));
        assertTrue(fromFolders instanceof HeadlessException, String.valueOf(fromFolders));
        // The stack trace must pass through FolderItemController; the name prefix also matches its
        // nested and anonymous classes.
        assertTrue(Arrays.stream(fromFolders.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(FolderItemController.class.getName())));

        App.fx(() -> ((Button) App.find("#btHome")).fire());
        Throwable fromHome = menu(App.pack("Build").lookup("#box"), GlobalValues.bundle.getString("pack_open_in_explorer"));
        assertTrue(fromHome instanceof HeadlessException, String.valueOf(fromHome));
        // The same check for the Home page, where the entry belongs to PackViewController.
        assertTrue(Arrays.stream(fromHome.getStackTrace()).anyMatch(e -> e.getClassName().startsWith(PackViewController.class.getName())));
    }
}
