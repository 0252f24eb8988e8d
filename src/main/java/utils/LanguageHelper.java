/*
 * Turns a language code into a ResourceBundle and publishes it, with its locale, in GlobalValues.
 * scan builds the list of selectable bundles, cached in bundles until getBundleSetRefresh rebuilds
 * it. Every bundle comes from load, which reads the folder file and chains non-English bundles to
 * English.
 */
package utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import controller.IOController;

import model.Settings;

/*
 * The texts of the program: language_<code>.properties files in the language folder, with the English file of the
 * program as the fallback. The "System" entry (Locale.ROOT) stands for the language of the system.
 */
public class LanguageHelper {
    /**
     * Classpath copy of English, read only when the language folder holds no English file.
     */
    private static final String ENGLISH = "/assets/all_Languages/" + IOController.language_name + "_en.properties";
    private static Set<ResourceBundle> bundles;

    public static void setLanguageFromSettings() {
        setLanguage(IOController.getSettingsProperties().getProperty("locale", ""));
    }

    public static void setLanguageFromSettings(Settings s) {
        setLanguage(s.getLocale());
    }

    public static Set<ResourceBundle> getBundleSet() {
        if (bundles == null) bundles = scan();
        return bundles;
    }

    public static Set<ResourceBundle> getBundleSetRefresh() {
        ResourceBundle.clearCache();
        bundles = scan();
        return bundles;
    }

    private static void setLanguage(String code) {
        // A null or empty code uses the system language, so on a French system the file ending
        // "_fr.properties" is tried.
        String language = code == null || code.isEmpty() ? Locale.getDefault().getLanguage() : code;
        ResourceBundle bundle = load(language, new Locale(language));
        // A code with no file of its own falls back to English.
        if (bundle == null) bundle = load("en", Locale.ENGLISH);
        GlobalValues.bundle = bundle;
        // getLocale gives the Locale handed to load, so a code "fr" is published as new
        // Locale("fr").
        GlobalValues.language = bundle.getLocale();
        System.out.println("[LANGUAGE]: " + GlobalValues.language);
    }

    private static Set<ResourceBundle> scan() {
        Set<ResourceBundle> set = new LinkedHashSet<>();
        String system = Locale.getDefault().getLanguage();
        // The first entry is tagged Locale.ROOT to mark "System"; it holds English texts when the
        // system language has no file.
        ResourceBundle systemBundle = load(system, Locale.ROOT);
        set.add(systemBundle != null ? systemBundle : load("en", Locale.ROOT));
        // LinkedHashSet keeps the order: System, English, then the folder files sorted by name.
        set.add(load("en", Locale.ENGLISH));
        File folder = IOController.getLanguageFolder();
        File[] files = folder == null ? null : folder.listFiles((dir, name) -> name.startsWith(IOController.language_name + "_") && name.endsWith(".properties"));
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) {
                // For "<language_name>_fr.properties" this cuts the prefix and underscore and the
                // ".properties" suffix, leaving "fr".
                String code = f.getName().substring(IOController.language_name.length() + 1, f.getName().length() - ".properties".length());
                // English is already in the set, and bundles compare by identity, so loading it
                // again would add a second English entry.
                if (!code.equals("en")) {
                    ResourceBundle b = load(code, new Locale(code));
                    if (b != null) set.add(b);
                }
            }
        }
        return set;
    }

    /* the bundle of a language code from the language folder, English from the program when the folder lacks it */
    private static ResourceBundle load(String code, Locale locale) {
        File folder = IOController.getLanguageFolder();
        File file = folder == null ? null : new File(folder, IOController.language_name + "_" + code + ".properties");
        // The folder file wins; the classpath is used only for "en", so any other code without a
        // file yields a null stream and load returns null. The stream is closed once
        // PropertyResourceBundle has read it.
        try (InputStream in = file != null && file.exists() ? Files.newInputStream(file.toPath())
                : code.equals("en") ? LanguageHelper.class.getResourceAsStream(ENGLISH) : null) {
            if (in == null) return null;
            LocaleBundle bundle = new LocaleBundle(in, locale);
            // Keys missing from a translation resolve through a freshly loaded English parent; the
            // recursion ends because "en" never chains.
            if (!code.equals("en")) bundle.fallBackTo(load("en", Locale.ENGLISH));
            return bundle;
        } catch (IOException e) {
            System.out.println("[LANGUAGE]: " + e.getMessage() + " " + e.getCause());
            return null;
        }
    }

    /**
     * Keeps the Locale passed in, so getLocale reports it, including Locale.ROOT for the System
     * entry.
     */
    private static class LocaleBundle extends PropertyResourceBundle {
        private final Locale locale;

        LocaleBundle(InputStream in, Locale locale) throws IOException {
            super(in);
            this.locale = locale;
        }

        void fallBackTo(ResourceBundle english) {
            setParent(english);
        }

        @Override
        public Locale getLocale() {
            return locale;
        }
    }
}
