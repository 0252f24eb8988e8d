/*
 * Checks that new category ids keep clear of four reserved values. It also checks that getMap
 * turns each category's package list into a map from package name to the ids of the categories
 * holding it.
 */
package model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CategoryTest {
    @Test
    void newIdsAvoidTheReservedOnes() {
        for (int i = 0; i < 10_000; i++) {
            int id = new Category("c" + i).getId();
            assertFalse(id == 0 || id == 1 || id == -1 || id == -2, "id " + id);
        }
    }

    @Test
    void mapInvertsThePackageLists() {
        Category a = new Category("a"), b = new Category("b"), empty = new Category("empty");
        a.addPackage("hair.package");
        a.addPackage("sofa.package");
        b.addPackage("hair.package");
        b.addPackage("gone.package");
        b.removePackage("gone.package");
        // gone.package was removed and the empty category holds nothing, so neither adds a key.
        assertEquals(Map.of("hair.package", Set.of(a.getId(), b.getId()), "sofa.package", Set.of(a.getId())),
                Category.getMap(List.of(a, b, empty)));
    }
}
