/*
 * Starts the program over a Mods folder built once before any test. The Hair folder holds a CAS
 * package with a thumbnail and a build package without one, the Other folder holds one plain
 * package, and one more plain package sits at the top of Mods. After start the Home page must list
 * three packs. One test pages through the Hair pack one tile at a time and hovers a tile. The
 * other drops a new file into Other and checks that a trip to Home loads it.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.App;
import testutil.ModFiles;
import view.ItemViews.ItemOverlay.ItemOverlay;
import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;
import view.PackView.PackViewController;

/** J04/J08/J09: the program starts over a Mods folder, Home lists and shows its mods, and picks up new files. */
class StartTest {
    /**
     * Set once in start and read by both tests, so whatever one test changes in the running
     * program is still there for the other.
     */
    static MainViewController main;

    @BeforeAll
    static void start() throws Exception {
        App.clean();
        // Only hair.package gets a thumbnail, so the chair tile later shows its name as text
        // instead of a picture.
        ModFiles.cas(new File(App.MODS, "Hair/hair.package"), ModFiles.png(0xff0000));
        ModFiles.build(new File(App.MODS, "Hair/chair.package"), null);
        ModFiles.other(new File(App.MODS, "Other/loose.package"));
        ModFiles.other(new File(App.MODS, "root.package"));
        // maxItemPage=1 puts one tile on a page, so the two-file Hair pack has two pages.
        App.settings("usePages=true", "maxItemPage=1");
        main = App.start();
        // Three packs are expected: Hair, Other and Unsorted, the last taking root.package from
        // the top of Mods.
        App.waitFor(() -> main.getHomeViewController().getActiveList().size() == 3, 10);
    }

    /**
     * Fires a MOUSE_CLICKED with a click count of one straight at the node at (0,0); this is how
     * the Hair header gets opened.
     */
    static void click(javafx.scene.Node node, MouseButton button) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.MIDDLE, false, false, true, null));
    }

    @Test
    void homeShowsPacksTilesOverlayAndPages() throws Exception {
        List<String> names = main.getHomeViewController().getActiveList().stream().map(PackViewController::getName).toList();
        // Sorted here so that only the set of names is checked, not the order Home lists them in.
        assertEquals(List.of("Hair", "Other", "Unsorted"), names.stream().sorted().toList());
        assertFalse(App.find("#hB_U1").isVisible()); // no server: no update hint

        PackViewController hair = App.pack("Hair");
        App.fx(() -> click(hair.lookup("#box"), MouseButton.PRIMARY));
        App.waitFor(() -> App.tiles().size() == 1, 10);
        // Two files at one per page give "1/2" while the first page shows.
        assertEquals("1/2", ((Label) hair.lookup("#label_pages")).getText());

        // pages sorted by name: chair (no thumbnail: a text tile) first, then hair with its thumbnail and recolour mark
        PackageItemViewController chair = App.tiles().get(0);
        assertEquals("chair.package", chair.getPack().getFile().getName());
        // Polled because the tile's text is filled in after the tile appears.
        App.waitFor(() -> ((VBox) chair.lookup("#textHolder")).getChildren().stream().anyMatch(n -> n instanceof Text t && t.getText().equals("chair")), 5);

        // Moving one page right swaps the single tile for hair.package.
        App.fx(() -> ((Button) hair.lookup("#btRight")).fire());
        App.waitFor(() -> App.tiles().size() == 1 && App.tiles().get(0).getPack().getFile().getName().equals("hair.package"), 10);
        PackageItemViewController tile = App.tiles().get(0);
        App.waitFor(() -> ((ImageView) tile.lookup("#imageView")).getImage() != null, 5);
        assertTrue(((VBox) tile.lookup("#infosHolder")).getChildren().stream().anyMatch(n -> ((Label) n).getText().equals("Recolour")));

        // Entering the tile is what puts an ItemOverlay into its overlayHolder; the event is fired
        // at the tile directly.
        App.fx(() -> Event.fireEvent(tile, new MouseEvent(MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, MouseButton.NONE, 0,
                false, false, false, false, false, false, false, false, false, false, null)));
        StackPane overlayHolder = (StackPane) tile.lookup("#overlayHolder");
        assertTrue(overlayHolder.getChildren().get(0) instanceof ItemOverlay);
        assertEquals("hair", ((Label) overlayHolder.getChildren().get(0).lookup("#name")).getText());
    }

    @Test
    void aFileAddedWhileRunningIsReloadedIntoHome() throws Exception {
        // Written while the program runs, into a pack that Home already shows.
        ModFiles.other(new File(App.MODS, "Other/new.package"));
        App.fx(() -> ((Button) App.find("#btHome")).fire());
        // Allows up to 20 s for the items map, keyed by file name, to take in the new file.
        App.waitFor(() -> main.getCentralController().getItemsController().fastMap.containsKey("new.package"), 20);
        // The reload shows the main overlay, so the test waits for it to hide before checking that
        // the loaded package has its file.
        App.waitFor(() -> !main.getOverlay().isVisible(), 10);
        assertNotNull(main.getCentralController().getItemsController().fastMap.get("new.package").getFile());
        assertFalse(main.getOverlay().isVisible());
    }
}
