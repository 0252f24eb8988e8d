/*
 * Opens the edit popup of single mods by right-clicking their tiles, and checks what it shows and
 * what its buttons change. The checks cover disk, the notes file, the image folder and the items
 * map. start copies a Sims 4 Studio stub script into the work folder, names it in the settings,
 * and launches a web stub over a folder with one blue image. The image search and the open-in-S4S
 * button therefore both have something to call. The three tests share one app but each edits a
 * different mod: hair in Hair, and chair and loose in Unsorted.
 */
package view.MSGView.EditView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import controller.ItemsController;
import testutil.App;
import testutil.ModFiles;
import testutil.WebStub;
import view.ItemViews.PackageItemViewController;
import utils.GlobalValues;
import view.MSGView.DeleteView.YesNoController;
import view.MSGView.Loading.LoadingViewController;
import view.MainView.MainViewController;

/** J18-J22 and the single delete: the edit popup a right click on a tile opens. */
class EditViewTest {
    static MainViewController main;
    static Process web;
    /**
     * Written by the copied Sims 4 Studio script when it runs; deleted in start so the wait only
     * sees this run's file.
     */
    static File s4sLog = new File(App.WORK, "sims4studio.log");

    @BeforeAll
    static void start() throws Exception {
        File images = new File(App.WORK, "web-images");
        images.mkdirs();
        Files.write(new File(images, "chair.png").toPath(), ModFiles.png(0x0000ff));
        web = WebStub.start(images);
        App.clean();
        // A CAS package with two THUM_CAS thumbnails, red at instance 1 and green at instance 2.
        ModFiles.write(new File(App.MODS, "Hair/hair.package"), List.of(new ModFiles.Entry(ModFiles.CASP, 1, ModFiles.caspV43(2, 0x2078), false),
                new ModFiles.Entry(ModFiles.THUM_CAS, 1, ModFiles.png(0xff0000), false), new ModFiles.Entry(ModFiles.THUM_CAS, 2, ModFiles.png(0x00ff00), false)));
        ModFiles.build(new File(App.MODS, "chair.package"), null);
        ModFiles.other(new File(App.MODS, "loose.package"));
        File s4s = new File(App.WORK, "sims4studio");
        // REPLACE_EXISTING lets the copy run over a previous run's file, and setExecutable lets
        // the app launch it.
        Files.copy(new File(WebStub.STUBS, "sims4studio").toPath(), s4s.toPath(), StandardCopyOption.REPLACE_EXISTING);
        s4s.setExecutable(true);
        s4sLog.delete();
        App.settings("s4sPath=" + s4s.getAbsolutePath());
        main = App.start();
    }

    @AfterAll
    static void stop() {
        web.destroy();
    }

    @Test
    void showsDetailsRenamesNotesAndTakesAThumbnailOfThePackage() throws Exception {
        EditViewImprovedController edit = edit("Hair", "hair.package");
        assertEquals("PACKAGE", this.<Label>at(edit, "#stFileType").getText());
        assertEquals("Hair", this.<Label>at(edit, "#stPack").getText());
        assertEquals("CAS", this.<Label>at(edit, "#stCCType").getText());
        // For a CAS mod the CAS part button sits inside #buttonHolder.
        assertSame(at(edit, "#buttonHolder"), at(edit, "#btCASP").getParent());
        // #btRight moves to the second, green thumbnail and #btSetThumb makes it the mod's
        // picture; after saving it is stored as [CC]longhair.package.png.
        fire(edit, "#btRight");
        fire(edit, "#btSetThumb");
        App.fx(() -> {
            this.<TextField>at(edit, "#tfDisplayName").setText("longhair");
            this.<TextField>at(edit, "#tfNote").setText("soft hair");
        });
        // Saving renames the file inside Hair, keys fastMap by the new name and stores the note
        // under that name.
        fire(edit, "#btSave");
        assertTrue(new File(App.MODS, "Hair/longhair.package").exists());
        assertFalse(new File(App.MODS, "Hair/hair.package").exists());
        assertNotNull(items().fastMap.get("longhair.package"));
        Properties notes = new Properties();
        notes.load(new FileReader(new File(App.MODS, "node.properties")));
        assertEquals("soft hair", notes.getProperty("longhair.package"));
        assertEquals(0x00ff00, color("[CC]longhair.package.png"));
    }

    @Test
    void takesTheFirstWebImageAndOpensInSims4Studio() throws Exception {
        EditViewImprovedController edit = edit("Unsorted", "chair.package");
        // The search goes to the web stub; #btSave stays disabled until a result is in.
        fire(edit, "#btImageSearch");
        App.waitFor(() -> !at(edit, "#btSave").isDisabled(), 15);
        // The script logs the path it was started with, which must be the mod's absolute path on
        // the first line.
        fire(edit, "#btOpenS4S");
        App.waitFor(() -> s4sLog.exists(), 10);
        assertEquals(new File(App.MODS, "chair.package").getAbsolutePath(), Files.readAllLines(s4sLog.toPath()).get(0));
        fire(edit, "#btSave");
        // The picked web image is saved with the [USER] prefix and the mod's image source becomes
        // 3.
        assertEquals(0x0000ff, color("[USER]chair.package.png"));
        assertEquals(3, items().fastMap.get("chair.package").getImageSource());
    }

    @Test
    void recalculatesAndAsksBeforeDeleting() throws Exception {
        EditViewImprovedController edit = edit("Unsorted", "loose.package");
        File file = new File(App.MODS, "loose.package");
        // The file is rewritten as a build package after the popup opened, so #btRecalculate must
        // read it again from disk: the type becomes COBJ and a COBJ is attached.
        ModFiles.build(file, null);
        fire(edit, "#btRecalculate");
        assertEquals("COBJ", this.<Label>at(edit, "#stCCType").getText());
        assertNotNull(items().fastMap.get("loose.package").getCobj());
        // Delete asks first with the pop_deleteS_T title; Yes shows the loading view at once, and
        // the file and its fastMap entry go afterwards, hence the wait.
        fire(edit, "#btDelete");
        YesNoController yesNo = (YesNoController) main.getOverlay().getCenter();
        assertEquals(GlobalValues.bundle.getString("pop_deleteS_T"), this.<Label>at(yesNo, "#title").getText());
        fire(yesNo, "#btYes");
        assertTrue(main.getOverlay().getCenter() instanceof LoadingViewController);
        App.waitFor(() -> !file.exists() && !items().fastMap.containsKey("loose.package"), 10);
    }

    static ItemsController items() {
        return main.getCentralController().getItemsController();
    }

    /** opens the pack and right-clicks the mod's tile */
    static EditViewImprovedController edit(String pack, String key) throws Exception {
        // Waits for the pack header and opens the pack only if it is closed, then waits until the
        // tile exists. The tile gets a MOUSE_CLICKED with the secondary button down and
        // stillSincePress set. The popup that opens is the overlay's center.
        App.waitFor(() -> main.getHomeViewController().getActiveList().stream().anyMatch(p -> p.getName().equals(pack)), 10);
        App.fx(() -> main.getHomeViewController().getActiveList().stream().filter(p -> p.getName().equals(pack) && !p.isOpen()).forEach(p -> p.openPack()));
        App.waitFor(() -> items().getPackItemIfExists(items().fastMap.get(key)) != null, 10);
        PackageItemViewController tile = items().getPackItemIfExists(items().fastMap.get(key));
        App.fx(() -> Event.fireEvent(tile, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                false, false, false, false, false, false, true, false, false, true, null)));
        return (EditViewImprovedController) main.getOverlay().getCenter();
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T at(Node parent, String id) {
        return (T) parent.lookup(id);
    }

    void fire(Node parent, String id) throws Exception {
        ButtonBase button = at(parent, id);
        App.fx(button::fire);
    }

    static int color(String image) throws Exception {
        File file = new File(main.getCentralController().getStructure().getSettings().getImage(), image);
        // Reads the pixel at (1, 1) and masks off alpha, so the result compares with RGB values
        // such as 0x00ff00.
        return ImageIO.read(file).getRGB(1, 1) & 0xffffff;
    }
}
