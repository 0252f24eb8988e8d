/*
 * Drives the Home page of one started app through its filter panel, tile selection and
 * enable/disable actions, checking pack headers, the selection set and file names on disk. start
 * builds a Mods folder with Hair (3), Build (2), Poses (2), Scripts (1) and two loose files that
 * form Unsorted (2). It also serializes a Favs category holding a.package, then starts the app and
 * waits for those headers. The tests share that app and folder through the static main. The filter
 * and selection tests therefore end by clearing the search and waiting for the full pack list
 * again. The helpers open the filter panel on demand and fire controls on the FX thread.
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import model.Category;
import testutil.App;
import testutil.HomePage;
import testutil.ModFiles;
import testutil.ModFiles.Entry;
import utils.GlobalValues;
import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;

/** J11, J12, J14: filter and search, select, enable/disable on the Home page. */
class HomeFilterSelectTest {
    /**
     * Resource type ids used only for the two Poses packages: both get a CLIP entry, and posepack
     * also gets an XML entry, which is the only difference between them once #cb_s4s narrows Poses
     * (2) to Poses (1).
     */
    static final int CLIP = 0x6B20C4F3, XML = 0x7DF2169C;
    /**
     * The one app instance every test drives; set once in start and read by all helpers.
     */
    static MainViewController main;

    @BeforeAll
    static void start() throws Exception {
        App.clean();
        // a and c get the same second caspV43 argument and b a different one; the male gender
        // filter later keeps just one of these three Hair mods.
        ModFiles.write(new File(App.MODS, "Hair/a.package"), List.of(new Entry(ModFiles.CASP, 1, ModFiles.caspV43(2, 0x2078), false)));
        ModFiles.write(new File(App.MODS, "Hair/b.package"), List.of(new Entry(ModFiles.CASP, 1, ModFiles.caspV43(2, 0x1004), false)));
        ModFiles.write(new File(App.MODS, "Hair/c.package"), List.of(new Entry(ModFiles.CASP, 1, ModFiles.caspV43(2, 0x2078), false)));
        ModFiles.build(new File(App.MODS, "Build/chair.package"), null);
        // The lamp's cobj argument of 50 is what the #tf_Min test works against: a minimum of 100
        // drops Build from two mods to one, and the search "Lamp" finds only this file.
        ModFiles.write(new File(App.MODS, "Build/lamp.package"), List.of(new Entry(ModFiles.COBJ, 1, ModFiles.cobj(50), true)));
        // A minimal tuning with a complete_name and an empty poses list, stored beside a CLIP
        // entry in posepack.package.
        String pose = "<?xml version=\"1.0\"?><I c=\"PosePack\" n=\"p\"><T n=\"complete_name\">Beach</T><L n=\"poses\"/></I>";
        ModFiles.write(new File(App.MODS, "Poses/posepack.package"), List.of(new Entry(CLIP, 1, new byte[8], false), new Entry(XML, 1, pose.getBytes(), false)));
        ModFiles.write(new File(App.MODS, "Poses/clip.package"), List.of(new Entry(CLIP, 1, new byte[8], false)));
        // Files in the Mods root, one with the OFF suffix, make up Unsorted (2); #cb_unload later
        // narrows it to one of them.
        ModFiles.other(new File(App.MODS, "loose.package"));
        ModFiles.other(new File(App.MODS, "off.packageOFF"));
        new File(App.MODS, "Scripts").mkdirs();
        // A script in its own folder gives the Scripts pack, which the #oth filter shows together
        // with Unsorted.
        Files.write(new File(App.MODS, "Scripts/mod.ts4script").toPath(), new byte[]{'P', 'K', 5, 6});
        // Favs gets id 7 and holds only a.package; it is written as a serialized list into
        // categories.s4mm before the app starts, so choosing Favs in the filter shows Hair (1).
        Category favs = new Category("Favs");
        favs.setId(7);
        favs.addPackage("a.package");
        App.PACK_DATA.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(App.PACK_DATA, "categories.s4mm")))) {
            out.writeObject(new ArrayList<>(List.of(favs)));
        }
        App.settings();
        main = App.start();
        // No test starts before the Home page shows these five headers with these counts.
        waitForPacks("Build (2)", "Hair (3)", "Poses (2)", "Scripts (1)", "Unsorted (2)");
    }

    /** a control of the filter panel, shown by the Home page's filter button */
    @SuppressWarnings("unchecked")
    static <T extends Node> T filter(String id) throws Exception {
        // The holder's center is null until #btFilter is first pressed, so the button is fired
        // only then and later calls reuse the open panel.
        if (main.getFilterHolder().getCenter() == null) App.fx(() -> ((Button) App.find("#btFilter")).fire());
        // The cast is unchecked, so a wrong T only fails with ClassCastException where the caller
        // assigns the result.
        return (T) main.filterViewController.lookup(id);
    }

    /**
     * The node found by id must be a Button; the lookup and the fire both run inside the FX task.
     */
    static void fire(Node root, String id) throws Exception {
        App.fx(() -> ((Button) root.lookup(id)).fire());
    }

    /**
     * A path under the Mods folder, used to check the .package and .packageOFF names after each
     * toggle.
     */
    static File mod(String path) {
        return new File(App.MODS, path);
    }

    /**
     * Firing a checkbox toggles it, so two calls with the same id turn that filter off again, as
     * done for #oth and #cb_unload.
     */
    static void check(String box) throws Exception {
        CheckBox c = filter(box);
        App.fx(c::fire);
    }

    @Test
    void filterAndSearch() throws Exception {
        TextField search = filter("#searchField");
        // Enter is simulated by an ActionEvent after setting the text; an empty text fired the
        // same way removes the search before the checkbox filters are tried.
        App.fx(() -> { search.setText("Lamp"); search.fireEvent(new ActionEvent()); });
        waitForPacks("Build (1)");
        App.fx(() -> { search.setText(""); search.fireEvent(new ActionEvent()); });
        // #cas shows only CAS mods, so only Hair (3) is expected.
        check("#cas");
        waitForPacks("Hair (3)");
        fire(main.filterViewController, "#bt_gender_male");
        waitForPacks("Hair (1)");
        check("#bul");
        waitForPacks("Build (2)");
        TextField min = filter("#tf_Min");
        // The minimum reacts to setText alone, without an ActionEvent; clearing the field brings
        // both Build mods back.
        App.fx(() -> min.setText("100"));
        waitForPacks("Build (1)");
        App.fx(() -> min.setText(""));
        waitForPacks("Build (2)");
        check("#clip");
        waitForPacks("Poses (2)");
        check("#cb_s4s");
        waitForPacks("Poses (1)");
        // #oth shows Scripts and Unsorted; it is switched off before #cb_unload, and #cb_unload is
        // switched off before the category is tried.
        check("#oth");
        waitForPacks("Scripts (1)", "Unsorted (2)");
        check("#oth");
        check("#cb_unload");
        waitForPacks("Unsorted (1)");
        check("#cb_unload");
        ChoiceBox<String> categories = filter("#categoriesBox");
        // Only a.package is in Favs, so Hair (1) is expected; "-" removes the category filter and
        // the full starting list must return.
        App.fx(() -> categories.setValue("Favs"));
        waitForPacks("Hair (1)");
        App.fx(() -> categories.setValue("-"));
        waitForPacks("Build (2)", "Hair (3)", "Poses (2)", "Scripts (1)", "Unsorted (2)");
    }

    @Test
    void selectClickShiftAllClear() throws Exception {
        List<PackageItemViewController> t = open("Hair", 3);
        // The controller's live set, fetched once and read after every action below.
        Set<model.Package> selected = main.getCentralController().selectionController.getSelected();
        Node bar = App.find("#selectedTools");
        // A plain primary click selects one tile and shows the #selectedTools bar.
        click(t.get(0), MouseButton.PRIMARY, false);
        assertEquals(1, selected.size());
        assertTrue(bar.isVisible());
        // A click with the last argument true on the third tile takes the range from the first, so
        // the middle tile counts too and shows its #selectedInfo mark.
        click(t.get(2), MouseButton.PRIMARY, true);
        assertEquals(3, selected.size());
        assertTrue(t.get(1).lookup("#selectedInfo").isVisible());
        // While tiles are selected, the item count label reads the count followed by the bundle's
        // selection_count text, here "3 ...".
        assertEquals("3 " + GlobalValues.bundle.getString("selection_count"), ((Label) App.find("#itemCount")).getText());
        for (int i = 0; i < 2; i++) click(App.pack("Build").lookup("#box"), MouseButton.PRIMARY, false); // open and close another pack
        // The selection must outlive another pack being opened and closed.
        assertEquals(3, selected.size());
        // #b6 on the main view is expected to empty the set, hide the bar and hide the middle
        // tile's mark.
        fire(main, "#b6");
        assertEquals(0, selected.size());
        assertFalse(bar.isVisible() || t.get(1).lookup("#selectedInfo").isVisible());
        // #btS on the Hair pack's header selects all three of its tiles.
        fire(App.pack("Hair"), "#btS");
        assertEquals(3, selected.size());
        // A click on the active list itself, not on a tile, empties the selection again.
        click(HomePage.home().getRealActiveList(), MouseButton.PRIMARY, false);
        assertEquals(0, selected.size());
        TextField search = filter("#searchField");
        App.fx(() -> { search.setText("chair"); search.fireEvent(new ActionEvent()); });
        waitForPacks("Build (1)");
        // With the search leaving only chair, #btSelectAll must select just that one mod; the size
        // is polled for up to 5 seconds instead of asserted at once.
        fire(main.filterViewController, "#btSelectAll");
        App.waitFor(() -> selected.size() == 1, 5);
        assertEquals("chair.package", selected.iterator().next().getFile().getName());
        // Clears the search so the full pack list is back; the other tests open packs from it.
        App.fx(() -> { search.setText(""); search.fireEvent(new ActionEvent()); });
        waitForPacks("Build (2)", "Hair (3)", "Poses (2)", "Scripts (1)", "Unsorted (2)");
    }

    @Test
    void enableDisable() throws Exception {
        List<PackageItemViewController> t = open("Hair", 3);
        Node offIcon = t.get(0).lookup("#unloadedIcon");
        // A middle click renames a.package to a.packageOFF on disk and shows the tile's
        // #unloadedIcon.
        click(t.get(0), MouseButton.MIDDLE, false);
        assertTrue(mod("Hair/a.packageOFF").exists() && !mod("Hair/a.package").exists());
        assertTrue(offIcon.isVisible());
        // A MOUSE_ENTERED with no button brings up the tile's overlay, whose #btLoad text names
        // the action for the current state: item_load while the file is off, item_unload after
        // loading.
        App.fx(() -> t.get(0).fireEvent(new MouseEvent(MouseEvent.MOUSE_ENTERED, 1, 1, 1, 1, MouseButton.NONE, 0,
                false, false, false, false, false, false, false, false, false, false, null)));
        Button overlayButton = (Button) t.get(0).lookup("#btLoad");
        assertEquals(GlobalValues.bundle.getString("item_load"), overlayButton.getText());
        App.fx(overlayButton::fire);
        assertTrue(mod("Hair/a.package").exists() && !offIcon.isVisible());
        assertEquals(GlobalValues.bundle.getString("item_unload"), overlayButton.getText());
        // Two plain clicks leave b and c selected for the batch button #b2, which must disable
        // both while a stays loaded.
        click(t.get(1), MouseButton.PRIMARY, false);
        click(t.get(2), MouseButton.PRIMARY, false);
        fire(main, "#b2");
        assertTrue(mod("Hair/b.packageOFF").exists() && mod("Hair/c.packageOFF").exists() && mod("Hair/a.package").exists());
        assertTrue(t.get(2).lookup("#unloadedIcon").isVisible());
        // After the click on b, #b1 must load b alone, leaving c off.
        click(t.get(1), MouseButton.PRIMARY, false);
        fire(main, "#b1");
        assertTrue(mod("Hair/b.package").exists() && mod("Hair/c.packageOFF").exists());
        // The header's #btUnloadAll and #btLoadAll act on all three files whatever the selection
        // is, and the tile icons follow the files.
        fire(App.pack("Hair"), "#btUnloadAll");
        assertTrue(mod("Hair/a.packageOFF").exists() && mod("Hair/b.packageOFF").exists() && mod("Hair/c.packageOFF").exists());
        fire(App.pack("Hair"), "#btLoadAll");
        assertTrue(mod("Hair/a.package").exists() && mod("Hair/b.package").exists() && mod("Hair/c.package").exists());
        assertFalse(t.get(2).lookup("#unloadedIcon").isVisible());
        // Scripts toggle the same way, with OFF appended after .ts4script; loading them back
        // leaves the folder as start built it.
        click(open("Scripts", 1).get(0), MouseButton.MIDDLE, false);
        assertTrue(mod("Scripts/mod.ts4scriptOFF").exists() && !mod("Scripts/mod.ts4script").exists());
        fire(App.pack("Scripts"), "#btLoadAll");
        assertTrue(mod("Scripts/mod.ts4script").exists());
    }
}
