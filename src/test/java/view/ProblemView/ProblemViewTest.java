/*
 * Runs the Problems page against a Mods folder built to fill each of its tabs. Two broken packages
 * feed the import problems, three chairs written the same way in folders A to C beside a lamp feed
 * the duplicates, and one enabled and one disabled script feed the script-mod finder. A copied
 * game folder with an executable TS4_x64.exe is the game path, so starting the game runs that
 * file, which leaves a log the test reads. start opens the Problems page once; each test switches
 * to its tab by firing its button and confirms deletes through the shared yes helper.
 */
package view.ProblemView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.App;
import testutil.ModFiles;
import testutil.ModFiles.Entry;
import utils.GlobalValues;
import view.MainView.MainViewController;
import view.ProblemView.Duplications.DItemViewController;
import view.ProblemView.Duplications.DSubViewController;

/** J30-J32: the Problems page's import problems, duplicates and script-mod finder over a hand-made Mods folder. */
class ProblemViewTest {
    static MainViewController main;
    static File game = new File(App.WORK, "Game/The Sims 4");

    @BeforeAll
    static void start() throws Exception {
        App.clean();
        // An index with no entries and a text file that is no DBPF package, the two import
        // problems the first test expects.
        ModFiles.write(new File(App.MODS, "Bad/empty.package"), List.of());
        Files.writeString(new File(App.MODS, "Bad/NotAPackage.package").toPath(), "just text");
        for (String folder : List.of("A", "B", "C")) ModFiles.other(new File(App.MODS, folder + "/chair.package"));
        // A package unlike the chairs, in its own folder, which must stay out of the duplicate
        // group and survive the delete.
        ModFiles.write(new File(App.MODS, "D/lamp.package"), List.of(new Entry(ModFiles.STBL, 7, new byte[]{'S', 'T', 'B', 'L', 5, 1}, false)));
        new File(App.MODS, "Scripts").mkdirs();
        Files.write(new File(App.MODS, "Scripts/mod.ts4script").toPath(), new byte[]{'P', 'K'});
        Files.write(new File(App.MODS, "Scripts/old.ts4scriptOFF").toPath(), new byte[]{'P', 'K', 3});
        // The game folder is copied from the stubs folder, reached relative to the work folder.
        FileUtils.copyDirectory(new File(App.WORK, "../../../stubs/The Sims 4"), game);
        new File(game, "Game/Bin/TS4_x64.exe").setExecutable(true);
        App.settings("gamePath=" + game.getAbsolutePath());
        main = App.start();
        App.fx(() -> App.<Button>find("#btProblems").fire());
    }

    /**
     * Fires any Button of the Problems page by id, so it also serves #bt_rescan, #bt_delete and
     * #btStart.
     */
    static void tab(String id) throws Exception {
        App.fx(() -> ((Button) node(id)).fire());
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) {
        return (T) main.getProblemViewController().lookup(id);
    }

    /**
     * Confirms the dialog a delete opens in the overlay.
     */
    static void yes() throws Exception {
        App.fx(() -> ((Button) main.getOverlay().getCenter().lookup("#btYes")).fire());
    }

    @Test
    void importProblemsListTheReasonAndDelete() throws Exception {
        tab("#bt_problems");
        ListView<Node> list = node("#listView");
        // an empty index, and a .package that is no DBPF file; not the .ts4script files (zips)
        App.waitFor(() -> list.getItems().size() == 2, 10);
        // Rows are compared sorted by name, so their order in the list does not matter; each
        // reason is the bundle's problems_import_code text.
        assertEquals(List.of("NotAPackage.package: " + GlobalValues.bundle.getString("problems_import_code_3"),
                "empty.package: " + GlobalValues.bundle.getString("problems_import_code_1")), rows(list));

        // left is a new variable for each pass so the lambda can capture i - 1; each wait ends
        // when the list has shrunk by one.
        for (int i = 2; i > 0; i--) {
            int left = i - 1;
            // The third child of each row is its delete button, and row 0 is always deleted.
            App.fx(() -> ((Button) ((HBox) list.getItems().get(0)).getChildren().get(2)).fire());
            yes();
            App.waitFor(() -> list.getItems().size() == left, 10);
        }
        assertFalse(new File(App.MODS, "Bad/empty.package").exists() || new File(App.MODS, "Bad/NotAPackage.package").exists());
        // With both rows gone, the page shows its #lEmpty notice.
        assertTrue(node("#lEmpty").isVisible());
    }

    /** each row of the import problems as "name: reasons", sorted */
    static List<String> rows(ListView<Node> list) {
        // Each row's first child is a VBox whose labels 0 and 2 hold the file name and the reason.
        return list.getItems().stream().map(row -> ((VBox) ((HBox) row).getChildren().get(0)).getChildren())
                .map(t -> ((Label) t.get(0)).getText() + ": " + ((Label) t.get(2)).getText()).sorted().toList();
    }

    @Test
    void duplicatesAreGroupedAndDeletedDownToOne() throws Exception {
        tab("#bt_dup");
        // Rescan is pressed only once the tab's first scan has finished and the button is enabled
        // again, and the list is read after the rescan ends.
        App.waitFor(() -> !node("#bt_rescan").isDisabled(), 10);
        tab("#bt_rescan");
        ListView<DItemViewController> list = node("#listView");
        App.waitFor(() -> !node("#bt_rescan").isDisabled() && list.getItems().size() == 1, 10);
        VBox group = (VBox) list.getItems().get(0).lookup("#holder");
        assertEquals(3, group.getChildren().size(), "the three chairs, not the lamp of the same size");

        // The one group entry whose file name starts with "[D" is deleted by itself first;
        // #bt_delete then removes the other duplicates down to one chair.
        DSubViewController copy = group.getChildren().stream().map(n -> (DSubViewController) n)
                .filter(d -> d.getFile().getName().startsWith("[D")).findFirst().orElseThrow();
        App.fx(() -> ((Button) copy.lookup("#btDelete")).fire());
        yes();
        App.waitFor(() -> group.getChildren().size() == 2, 10);
        tab("#bt_delete");
        yes();
        App.waitFor(() -> chairs().size() == 1, 10);
        assertEquals(List.of("chair.package"), chairs());
        assertTrue(new File(App.MODS, "D/lamp.package").exists());
    }

    /**
     * Names of all files under Mods, searched recursively, that contain "chair", so one result
     * means one copy is left.
     */
    static List<String> chairs() {
        return FileUtils.listFiles(App.MODS, null, true).stream().map(File::getName).filter(n -> n.contains("chair")).toList();
    }

    @Test
    void scriptModFinderDisablesScriptsAndStartsTheGame() throws Exception {
        tab("#bt_mod_finder");
        ListView<?> unknown = node("#lv_unknown");
        // The finder lists one unknown entry before starting; after #btStart, mod.ts4script must
        // be disabled and old.ts4scriptOFF stays off.
        App.waitFor(() -> unknown.getItems().size() == 1, 10);
        tab("#btStart");
        App.waitFor(() -> main.getOverlay().getCenter().lookup("#btOpenSims") != null, 10);
        assertTrue(new File(App.MODS, "Scripts/mod.ts4scriptOFF").exists());
        assertTrue(new File(App.MODS, "Scripts/old.ts4scriptOFF").exists());

        // Opening the game runs the copied TS4_x64.exe, whose log must start with "started";
        // closing the finder hides the overlay.
        App.fx(() -> ((Button) main.getOverlay().getCenter().lookup("#btOpenSims")).fire());
        App.waitFor(() -> main.getOverlay().getCenter().lookup("#btFinderClose") != null, 10);
        assertTrue(Files.readString(new File(game, "Game/Bin/TS4_x64.log").toPath()).startsWith("started"));
        App.fx(() -> ((Button) main.getOverlay().getCenter().lookup("#btFinderClose")).fire());
        assertFalse(main.getOverlay().isVisible());
    }
}
