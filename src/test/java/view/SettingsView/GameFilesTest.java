/*
 * Runs the settings page's game actions against a fresh copy of the game folder from STUBS: the
 * base game list, reading the thumbnail cache, disable and enable all, play with cache export, and
 * recalculate. start builds one CAS part in top.package that points at three resources. It adds a
 * mesh.package with the first resource's instance and a cache thumbnail keyed by the part's
 * instance, then starts the program with that game path and opens settings. All tests share the
 * one running program and the packages map, and JUnit runs them in method-name order, so each sees
 * what the earlier ones left.
 */
package view.SettingsView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import model.Package;
import testutil.App;
import testutil.ModFiles;
import utils.CCGroups.RelationsCC;
import view.MSGView.DeleteView.YesNoController;
import view.MainView.Tools.StartGameController;

/** J34, J35, J38-J41 and enable/disable all: the settings page's runs over the game stand-in and a thumbnail cache. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class GameFilesTest {
    /**
     * One instance keys both the CAS part and its cache thumbnail, which is how the cache read
     * pairs them; the play test's export names its PNG after it in hex, 1122334455667788.png.
     */
    static final long INSTANCE = 0x1122334455667788L;
    /**
     * TGI strings in the form the relations report: 8-digit type, 8-digit group, 16-digit
     * instance, lower case. LOST is caspUsing's second triple, which neither mesh.package nor the
     * game list holds.
     */
    static final String MESH = "0x220557da-0x00000000-0x00000000000000a1", LOST = "0x00b2d882-0x00000001-0x00000000000000b2";
    /**
     * GAME is rebuilt under App.WORK on each run, so the log the play test waits for can only come
     * from this run.
     */
    static final File GAME = new File(App.WORK, "Game"), CACHE = new File(App.SIMS, "localthumbcache.package");
    /**
     * The items controller's map, keyed by file name; the disable test shows the key stays
     * top.package while the file becomes top.packageOFF.
     */
    static Map<String, Package> packages;

    @BeforeAll
    static void start() throws Exception {
        App.clean();
        // Deleting before the copy drops anything a previous run left in it.
        FileUtils.deleteDirectory(GAME);
        FileUtils.copyDirectory(new File(SettingsTest.STUBS, "The Sims 4"), GAME);
        // a CAS part without thumbnail that uses a resource of mesh.package, one found nowhere and one of the base game
        ModFiles.write(new File(App.MODS, "Hair/top.package"), List.of(new ModFiles.Entry(ModFiles.CASP, INSTANCE,
                caspUsing(0x220557DA, 0, 0xA1, 0x00B2D882, 1, 0xB2, 0x034AEECB, 0, 0xBA5E0001L), false)));
        // Its one entry has instance 0xA1, the instance of caspUsing's first triple, which is what
        // makes top.package need mesh.package.
        ModFiles.write(new File(App.MODS, "Hair/mesh.package"), List.of(new ModFiles.Entry(ModFiles.STBL, 0xA1, new byte[]{'S', 'T', 'B', 'L', 5, 0}, false)));
        ModFiles.write(CACHE, List.of(new ModFiles.Entry(ModFiles.THUM_CAS, INSTANCE, cachedThumb(), false)));
        // Written before App.start so the program reads the copied game folder when it starts.
        App.settings("gamePath=" + GAME.getAbsolutePath());
        SettingsTest.main = App.start();
        packages = SettingsTest.main.getCentralController().getItemsController().fastMap;
        // Every test begins on the settings page.
        App.fx(() -> ((Button) App.find("#btSettings")).fire());
    }

    /** the smallest CASP with a TGI list of (type, group, instance) triples */
    static byte[] caspUsing(long... tgis) {
        // The last byte of this base CASP is taken as the TGI count and overwritten below.
        byte[] base = ModFiles.caspV43(2, 0x2078);
        // Each triple adds 16 bytes, all little endian: an 8-byte instance, a 4-byte group and a
        // 4-byte type. The nine longs in start give 3 triples and 48 extra bytes.
        ByteBuffer b = ByteBuffer.allocate(base.length + tgis.length / 3 * 16).order(ByteOrder.LITTLE_ENDIAN).put(base);
        // This is an absolute put, so the position stays at the end of base, where the triples go;
        // the count must fit in one byte.
        b.put(base.length - 1, (byte) (tgis.length / 3));
        for (int i = 0; i < tgis.length; i += 3) b.putLong(tgis[i + 2]).putInt((int) tgis[i + 1]).putInt((int) tgis[i]);
        return b.array();
    }

    /** a cache thumbnail as the game writes it: a JPEG whose first segment holds the alpha PNG at byte 32 */
    static byte[] cachedThumb() throws Exception {
        byte[] jpg = image("jpg"), png = image("png");
        // The JPEG start marker FF D8 is followed by an APP15 marker FF EF. The segment length 28
        // + png counts its own two bytes, 26 zero bytes and the PNG, so the PNG starts at 4 + 2 +
        // 26 = 32. The JPEG follows without its own 2-byte start marker, giving jpg + 30 + png
        // bytes, the allocated size.
        return ByteBuffer.allocate(jpg.length + 30 + png.length).put(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xEF})
                .putShort((short) (28 + png.length)).put(new byte[26]).put(png).put(jpg, 2, jpg.length - 2).array();
    }

    static byte[] image(String format) throws Exception {
        // A 4 by 4 image with one white pixel, which ImageIO encodes as "jpg" or "png".
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** fires a button of the settings page once the last loading popup has closed (it closes itself more than once) */
    static void run(String id) throws Exception {
        // The visibility check alone can pass between two closes of the same popup, which is why
        // the fixed pause follows it.
        App.waitFor(() -> !SettingsTest.main.getOverlay().isVisible(), 30);
        Thread.sleep(500);
        SettingsTest.fire(id);
    }

    @Test
    void baseGameListIsWrittenWithTheGameVersionThenTheRelations() throws Exception {
        run("#btGameList");
        // Relations are worked out after the list is written, so waiting for top.package's one
        // needed package means both steps are done.
        App.waitFor(() -> RelationsCC.getNeed("top.package").size() == 1, 30);
        List<String> list = Files.readAllLines(new File(App.PACK_DATA, "gamelist.txt").toPath());
        // The first line holds the copied game's version; the TGI lines follow in any order, hence
        // containsAll.
        assertEquals("[VERSION]{1.0.0}", list.get(0));
        assertTrue(list.containsAll(List.of("0x034aeecb-0x00000000-0x00000000ba5e0001", "0x319e4f1d-0x00000000-0x00000000ba5e0002",
                "0x220557da-0x00000000-0x00000000ba5e0003")), list.toString());
        // top.package needs mesh.package through instance 0xA1. Its third triple is in the game
        // list, so it adds no package, and the second triple is reported missing.
        assertEquals(List.of("mesh.package"), RelationsCC.getNeed("top.package"));
        assertEquals(List.of("top.package"), RelationsCC.getIsNeed("mesh.package"));
        assertEquals(List.of(LOST), RelationsCC.getMissingElement("top.package"));
    }

    @Test
    void cachedThumbnailsGoToTheModsWithoutOne() throws Exception {
        run("#btReadCache");
        // Polls until the package's image source turns 4 after the cache read.
        App.waitFor(() -> packages.get("top.package").getImageSource() == 4, 30);
        File image = packages.get("top.package").getImagePath(SettingsTest.settings());
        assertTrue(image.exists() && image.getName().startsWith("[CACHE]"), image.toString());
    }

    @Test
    void disableAllThenEnableAll() throws Exception {
        run("#btUnloadAll");
        // Disabling renames each package by appending OFF; enabling removes the suffix again.
        App.waitFor(() -> new File(App.MODS, "Hair/top.packageOFF").exists() && new File(App.MODS, "Hair/mesh.packageOFF").exists(), 30);
        assertEquals("top.packageOFF", packages.get("top.package").getFile().getName());
        run("#btLoadAll");
        App.waitFor(() -> new File(App.MODS, "Hair/top.package").exists() && new File(App.MODS, "Hair/mesh.package").exists(), 30);
        assertEquals("top.package", packages.get("top.package").getFile().getName());
    }

    @Test
    void playButtonStartsTheGameAndItsCacheButtonExportsThenTrashesTheCache() throws Exception {
        // bt_play_on puts a StartGameController into sp_play_holder.
        run("#bt_play_on");
        StartGameController play = (StartGameController) ((StackPane) App.find("#sp_play_holder")).getChildren().get(0);
        File log = new File(GAME, "Game/Bin/TS4_x64.log");
        App.fx(() -> ((Button) play.lookup("#btStart")).fire());
        // The program in the copied game folder writes this log when it is launched.
        App.waitFor(log::exists, 10);
        assertTrue(Files.readString(log.toPath()).startsWith("started"));

        File exported = new File(App.PACK_DATA, "localCacheThumbnails");
        // Both folders are emptied first, so the exported file count and the trashed cache can
        // only come from this export.
        FileUtils.deleteDirectory(exported);
        File trash = new File(System.getProperty("user.home"), ".Trash");
        FileUtils.deleteDirectory(trash);
        trash.mkdirs();
        // btCache asks for confirmation in the overlay, and btYes answers it.
        App.fx(() -> ((Button) play.lookup("#btCache")).fire());
        YesNoController yesNo = (YesNoController) SettingsTest.main.getOverlay().getCenter();
        App.fx(() -> ((Button) yesNo.lookup("#btYes")).fire());
        App.waitFor(() -> exported.list() != null && exported.list().length == 1, 30);
        // The cache is moved into the trash folder rather than deleted.
        App.waitFor(() -> !CACHE.exists() && new File(trash, CACHE.getName()).exists(), 30);
        // There is one PNG per cached thumbnail, named by its instance in hex without 0x.
        assertTrue(Arrays.asList(exported.list()).contains("1122334455667788.png"));
    }

    @Test
    void recalculateAllRewritesThePackageInfos() throws Exception {
        File info = new File(App.PACK_DATA, "data/top.packageINFO");
        // The info was written at start; the assertion fails if there was nothing to delete.
        assertTrue(info.delete());
        run("#btRecalculate");
        App.waitFor(info::exists, 30);
    }
}
