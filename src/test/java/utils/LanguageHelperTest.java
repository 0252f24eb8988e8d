/*
 * Tests that LanguageHelper loads texts for a locale from PackData/language under the working
 * directory. It falls back to English both for an unknown locale and for keys that a partial file
 * lacks.
 */
package utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import model.Settings;

/** The texts come from PackData/language (relative to the working directory), English is the fallback. */
class LanguageHelperTest {
    /**
     * Holds the folders and files this test created; they are deleted in reverse so each file goes
     * before its folder.
     */
    final List<File> made = new ArrayList<>();

    void language(String code) {
        Settings s = new Settings();
        s.setLocale(code);
        LanguageHelper.setLanguageFromSettings(s);
    }

    @AfterEach
    void cleanUp() {
        // Switches back to English first so that later tests start from the default language.
        language("en");
        for (int i = made.size() - 1; i >= 0; i--) made.get(i).delete();
    }

    @Test
    void unknownLanguageFallsBackToEnglish() {
        language("zz");
        assertEquals(Locale.ENGLISH, GlobalValues.language);
        assertEquals("Adult", GlobalValues.bundle.getString("cas_ageGender_adult"));
    }

    @Test
    void partialLanguageFileUsesEnglishForMissingKeys() throws Exception {
        // Only folders that mkdir actually created are recorded, so an existing PackData is never
        // deleted.
        for (File f : List.of(new File("PackData"), new File("PackData/language")))
            if (f.mkdir()) made.add(f);
        File de = new File("PackData/language/language_de.properties");
        Files.writeString(de.toPath(), "cas_ageGender_adult=Erwachsener\n");
        made.add(de);
        language("de");
        assertEquals(new Locale("de"), GlobalValues.language);
        assertEquals("Erwachsener", GlobalValues.bundle.getString("cas_ageGender_adult"));
        assertEquals("Child", GlobalValues.bundle.getString("cas_ageGender_child"));
    }
}
