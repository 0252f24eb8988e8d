package testutil;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import utils.Basics;
import view.HomeView.HomeViewController;
import view.ItemViews.PackageItemViewController;
import view.PackView.PackViewController;

/** What the Home page shows and the mouse clicks a user gives it. */
public class HomePage {
    public static HomeViewController home() {
        return Basics.mainViewController.getHomeViewController();
    }

    /** a click (as a user's, it bubbles up to the list) */
    public static void click(Node node, MouseButton button, boolean shift) throws Exception {
        // Unlike StartTest.click, this has coordinates, a shift flag and the down flag of the
        // pressed button, so handlers that read these see a full click.
        App.fx(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, button, 1, shift, false, false, false,
                button == MouseButton.PRIMARY, button == MouseButton.MIDDLE, button == MouseButton.SECONDARY, false, false, true, null)));
    }

    /** the pack headers as they read, e.g. "Hair (2)", sorted */
    public static List<String> packs() {
        // Header labels carry the count, so these strings are what the user reads.
        return home().getActiveList().stream().map(p -> ((Label) p.lookup("#nameLabel")).getText()).sorted().toList();
    }

    public static void waitForPacks(String... expected) throws Exception {
        List<String> want = List.of(expected).stream().sorted().toList();
        try {
            App.waitFor(() -> packs().equals(want), 10);
        } catch (Exception e) {
            // Turns the timeout into a message that shows what Home actually lists.
            throw new AssertionError("Home shows " + packs() + ", expected " + want);
        }
    }

    /** opens the pack by a click on its header and returns its tiles in their order */
    public static List<PackageItemViewController> open(String name, int count) throws Exception {
        PackViewController pack = App.pack(name);
        // Only a closed pack is clicked, so a pack that is already open stays as it is.
        if (!pack.isOpen()) click(pack.lookup("#box"), MouseButton.PRIMARY, false);
        App.waitFor(() -> tiles(pack).size() == count, 10);
        return tiles(pack);
    }

    public static List<PackageItemViewController> tiles(PackViewController pack) {
        List<Node> items = home().getRealActiveList().getItems();
        List<PackageItemViewController> tiles = new ArrayList<>();
        // Tiles are the HBox rows right after the pack's header, up to the next row that is not an
        // HBox; a pack that is not listed (indexOf -1 gives 0) yields no tiles.
        for (int i = items.indexOf(pack) + 1; i > 0 && i < items.size() && items.get(i) instanceof HBox box; i++) {
            for (Node n : box.getChildren()) if (n instanceof PackageItemViewController t) tiles.add(t);
        }
        return tiles;
    }
}
