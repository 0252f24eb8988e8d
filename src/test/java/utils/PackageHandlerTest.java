/*
 * Reads package files made by ModFiles through PackageHandler.readPackage and checks the type, CAS
 * tags, categories, thumbnails and prices it finds. It also exports thumbnails from a cache
 * package and an image from a save. All tests share one Structure whose settings point at a
 * temporary Mods folder and storage folder. setup runs first so that language, the CAS mapping and
 * IOController are ready before any read.
 */
package utils;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import controller.IOController;
import model.CASP.AgeGender;
import model.CASP.BodyType;
import model.CASP.CASPMapper;
import model.Category;
import model.Filter;
import model.PackType;
import model.SaveItem;
import model.Settings;
import model.Structure;
import testutil.ModFiles;

/** readPackage reads a .package into a model.Package, as ItemsController does when it loads the mods folder. */
class PackageHandlerTest {
    @TempDir
    static Path dir;
    /**
     * Shared by every test, so categories added in one test stay for the rest.
     */
    static Structure structure = new Structure();

    @BeforeAll
    static void setup() {
        LanguageHelper.setLanguageFromSettings();
        CASPMapper.calcAll();
        // Created for its side effect only; the instance is not kept.
        new IOController(null);
        Settings s = new Settings();
        s.setPath(dir.resolve("Mods").toString());
        s.setStoragePath(dir.resolve("storage").toString());
        dir.resolve("storage").toFile().mkdirs();
        structure.setSettings(s);
    }

    static model.Package read(File f) {
        // Fails the test on null instead of letting a later call throw.
        model.Package p = PackageHandler.readPackage(f, structure);
        assertNotNull(p);
        return p;
    }

    static PackType type(model.Package p) {
        // The first filter in this order that passes wins, so a package matching CASP is never
        // reported as BMI or OTHER; if none passes the result is NONE.
        for (PackType t : new PackType[]{PackType.CASP, PackType.BMI, PackType.OTHER}) {
            Filter f = new Filter();
            f.setPackType(t);
            if (f.passesFilter(p)) return t;
        }
        return PackType.NONE;
    }

    @Test
    void casPackageWithThumbnailAndCategory() throws Exception {
        Category hair = new Category("Hair");
        hair.addPackage("hair.package");
        structure.getCategories().add(hair);
        // Category.map is static and is recomputed here so that the read sees the Hair category.
        Category.map = Category.getMap(structure.getCategories());

        // The file is named hair.packageOFF yet matches the category entry hair.package, so the
        // OFF suffix is ignored when categories are looked up.
        model.Package p = read(ModFiles.cas(dir.resolve("Mods/hair.packageOFF").toFile(), ModFiles.png(0x336699)));
        assertEquals(PackType.CASP, type(p));
        assertTrue(p.getCasp().getBodyTypes().contains(BodyType.HAIR));
        assertEquals(Set.of(AgeGender.TEEN, AgeGender.YOUNGADULT, AgeGender.ADULT, AgeGender.ELDER, AgeGender.FEMALE),
                p.getCasp().getAgeGenders_Tags());
        assertEquals(Set.of(hair.getId()), p.getCategories());
        // 1 for a package with its own thumbnail; strings.package, which has none, gets 0.
        assertEquals(1, p.getImageSource());
        File image = p.getImage();
        assertTrue(image.isFile());
        // The extracted thumbnail is saved in the image folder taken from the settings.
        assertEquals(structure.getSettings().getImage(), image.getParentFile());
    }

    @Test
    void buildAndOtherPackages() throws Exception {
        model.Package build = read(ModFiles.build(dir.resolve("Mods/table.package").toFile(), ModFiles.png(0x884422)));
        assertEquals(PackType.BMI, type(build));
        // The price that cobj(250) wrote into the deflated COBJ body.
        assertEquals(java.util.List.of(250), build.getCobj().getPrices());
        assertTrue(build.getImage().isFile());

        model.Package other = read(ModFiles.other(dir.resolve("Mods/strings.package").toFile()));
        assertEquals(PackType.OTHER, type(other));
        assertEquals(0, other.getImageSource());
    }

    /** a game thumbnail: a JPEG whose APP1 segment holds the alpha PNG at byte 32 */
    static byte[] gameThumb(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpg);
        byte[] j = jpg.toByteArray(), alpha = ModFiles.png(0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(j, 0, 20); // SOI and the JFIF segment
        // These 12 bytes are the APP1 marker, a big-endian length of 10 plus the PNG size, and 8
        // zeros. The length counts its own 2 bytes, the 8 zeros and the PNG, so the PNG begins at
        // byte 20 + 12 = 32.
        out.write(ByteBuffer.allocate(12).put((byte) 0xFF).put((byte) 0xE1).putShort((short) (10 + alpha.length)).array());
        out.write(alpha);
        // The rest of the JPEG follows the inserted segment unchanged.
        out.write(j, 20, j.length - 20);
        return out.toByteArray();
    }

    @Test
    void cacheThumbnailsAreCounted() throws Exception {
        // Two thumbnails with different instances, one deflated and one stored; both are counted.
        File cache = ModFiles.write(dir.resolve("Sims4/localthumbcache.package").toFile(), List.of(
                new ModFiles.Entry(ModFiles.THUM_CAS, 0x1122334455667788L, gameThumb(0xCC2222), true),
                new ModFiles.Entry(ModFiles.THUM_BUILD, 0x99AABBCCDDEEFF00L, gameThumb(0x2222CC), false)));
        assertEquals(2, PackageHandler.exportAllThumsFromCache(cache, structure.getSettings()));
    }

    @Test
    void zlibSaveImageIsExported() throws Exception {
        // A save file with one deflated thumbnail entry of type 0x14; the export writes a PNG
        // named after the save into the tray folder.
        File save = ModFiles.write(dir.resolve("Sims4/saves/Slot_00000001.save").toFile(),
                List.of(new ModFiles.Entry(0x14, 1, gameThumb(0x22CC22), true)));
        TrayUtils.exportSaveImages(structure.getSettings(), Set.of(new SaveItem(save, Set.of())));
        assertTrue(new File(structure.getSettings().getTray(), "[20]Slot_00000001.save.png").isFile());
    }
}
