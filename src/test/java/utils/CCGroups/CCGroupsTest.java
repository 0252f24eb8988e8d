/*
 * Tests the static duplicate and relation tables. DupCC groups files by size and compares them by
 * a content hash. RelationsCC records, for each package, what it needs, what needs it and which
 * ids it lacks. Both tables are static, so each test resets them before use.
 */
package utils.CCGroups;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.Package;

class CCGroupsTest {
    @TempDir
    Path dir;

    File file(String name, String content) throws Exception {
        return Files.writeString(dir.resolve(name), content).toFile();
    }

    @Test
    void dupGroupsBySizeAndTellsContentApart() throws Exception {
        File a = file("a.package", "abcd"), b = file("b.package", "abce"), c = file("c.package", "abcd"), single = file("d.package", "xy");
        // dup is static and reset here so that nothing earlier leaks into the grouping.
        DupCC.dup = new HashMap<>();
        // a is added twice yet shows up once, and d.package, alone at 2 bytes, is dropped by
        // cleanHashMap. The three 4-byte files stay in one group even though b's content differs.
        for (File f : List.of(a, b, c, single, a)) DupCC.addFile(f);
        DupCC.cleanHashMap();
        assertEquals(Map.of(4L, List.of(a.getAbsolutePath(), b.getAbsolutePath(), c.getAbsolutePath())), DupCC.dup);
        assertEquals(DupCC.getHash(a), DupCC.getHash(c));
        assertNotEquals(DupCC.getHash(a), DupCC.getHash(b));
        // A missing file hashes to "-" instead of failing.
        assertEquals("-", DupCC.getHash(new File(dir.toFile(), "missing.package")));
    }

    @Test
    void relationsAreKeptBothWays() {
        RelationsCC.clear();
        // The OFF suffix of the disabled file is dropped, so the package is known as hair.package.
        RelationsCC.add(new Package(new File("hair.packageOFF")), List.of("0x1-0x0-0x2"), List.of("mesh.package"));
        RelationsCC.add(new Package(new File("recolor.package")), List.of(), List.of("mesh.package"));
        // Lists keep the order of the add calls.
        assertEquals(List.of("hair.package", "recolor.package"), RelationsCC.getIsNeed("mesh.package"));
        assertEquals(List.of("mesh.package"), RelationsCC.getNeed("hair.package"));
        assertEquals(Map.of("hair.package", List.of("0x1-0x0-0x2")), RelationsCC.getCcIsMissing());
        assertEquals(List.of(), RelationsCC.getIsNeed("unknown.package"));
        assertEquals(List.of(), RelationsCC.getNeed("unknown.package"));
        assertEquals(List.of(), RelationsCC.getMissingElement("recolor.package"));
        RelationsCC.clear();
    }
}
