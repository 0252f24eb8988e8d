/*
 * Drives the settings page of one running program. start writes a German language file by
 * prefixing every English text, runs a local web server from WebServer.java that offers it, points
 * the program at it through s4mm.server, starts the program and opens settings. node finds a
 * control by switching tabs until it shows, and fire clicks it. after calls a private file
 * callback of the controller by reflection. saved stores the settings and reads them back as the
 * next start would. GameFilesTest reuses STUBS, main, settings, node and fire after putting its
 * own program into main.
 */
package view.SettingsView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

import controller.IOController;
import model.Settings;
import testutil.App;
import testutil.ModFiles;
import utils.GlobalValues;
import view.MSGView.LanguagePopup.LanguageItemController;
import view.MSGView.LanguagePopup.LanguagePopupController;
import view.MainView.MainViewController;
import view.MainView.Tools.StartGameController;
import view.SettingsView.SlotSettings.SlotSettingsViewController;

/** J02, J36, J37 and opening the data folder, through the settings page of the running program. */
class SettingsTest {
    /**
     * Root of the test folders: the basedir property when it is set, else three levels up from the
     * working folder.
     */
    static final File STUBS = new File(System.getProperty("basedir", "../../.."), "stubs");
    /**
     * Shared with GameFilesTest, which assigns its own program here before using the helpers.
     */
    static MainViewController main;
    static Process web;

    @BeforeAll
    static void start() throws Exception {
        // the stub web server offers one language: a complete German file ("[de] " before every English text)
        File languages = new File(App.WORK, "webLanguages");
        languages.mkdirs();
        Properties de = new Properties();
        de.load(SettingsTest.class.getResourceAsStream("/assets/all_Languages/language_en.properties"));
        // For example, Settings becomes [de] Settings, the label text the language test expects.
        de.replaceAll((k, v) -> "[de] " + v);
        try (FileOutputStream out = new FileOutputStream(new File(languages, "language_de.properties"))) {
            de.store(out, null);
        }
        // Port 0 lets the system choose a free port; the socket is closed again so the server can
        // bind to it.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Runs the server's single source file with the same java command as this process; the
        // language folder is the server's third argument.
        web = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), new File(STUBS, "WebServer.java").getPath(),
                "" + port, "1", languages.getPath(), "none", "none").redirectErrorStream(true).start();
        // Reading that first line blocks until the server has printed it, so the server accepts
        // requests before the program starts.
        new BufferedReader(new InputStreamReader(web.getInputStream())).readLine(); // "listening on ..."
        // This must be set before App.start for the program to use this server.
        System.setProperty("s4mm.server", "http://127.0.0.1:" + port);
        App.clean();
        App.settings();
        main = App.start();
        App.fx(() -> ((Button) App.find("#btSettings")).fire());
    }

    @AfterAll
    static void stop() {
        web.destroy();
    }

    static Settings settings() {
        return main.getCentralController().getStructure().getSettings();
    }

    /** what the next start reads, after Launcher.stop's saveSettings */
    static Properties saved() throws Exception {
        // Writes settings.properties now instead of waiting for the program to stop.
        main.getCentralController().getIoController().saveSettings();
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(App.PACK_DATA, "settings.properties"))) {
            p.load(in);
        }
        return p;
    }

    /** a node of the settings page, switching tabs (cb_gen, cb_beh, cb_app) until it shows */
    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) throws Exception {
        // The node is looked for before each tab click, so no tab is clicked once it shows. An id
        // on cb_app clicks all three tabs, and the final lookup finds it; an id on no tab returns
        // null.
        SettingsViewController sv = main.getSettingsViewController();
        for (String tab : List.of("#cb_gen", "#cb_beh", "#cb_app")) {
            if (sv.lookup(id) != null) break;
            App.fx(() -> ((Button) sv.lookup(tab)).fire());
        }
        // Because the cast is unchecked, a wrong T fails at the caller's assignment, not here.
        return (T) sv.lookup(id);
    }

    static void fire(String id) throws Exception {
        Button b = node(id);
        App.fx(b::fire);
    }

    /**
     * method names a private one-File method of SettingsViewController, such as checkSimsFolder;
     * it runs on the FX thread with the given file, so no file dialog opens.
     */
    static void after(String method, File chosen) throws Exception {
        Method m = SettingsViewController.class.getDeclaredMethod(method, File.class);
        m.setAccessible(true);
        App.fx(() -> {
            try {
                m.invoke(main.getSettingsViewController(), chosen);
            } catch (ReflectiveOperationException e) {
                // The lambda cannot throw the checked reflection exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void pathsAreCheckedAndSavedForTheNextStart() throws Exception {
        // sims is a new, empty folder, so only the marker files created below decide whether it is
        // accepted.
        File sims = new File(App.WORK, "OtherSims4"), game = new File(STUBS, "The Sims 4"), tray = new File(App.WORK, "Tray");
        FileUtils.deleteDirectory(sims);
        sims.mkdirs();
        tray.mkdirs();
        // An accepted sims folder needs GameVersion.txt, Options.ini and UserSetting.ini; this one
        // lacks the last until after the first check.
        new File(sims, "GameVersion.txt").createNewFile();
        new File(sims, "Options.ini").createNewFile();
        String gameBefore = settings().getGamePath();
        after("checkSimsFolder", sims);            // no UserSetting.ini: refused
        after("checkGameFolder", App.MODS);        // no Data and Delta: refused
        // Both refused folders leave the old paths in place.
        assertEquals(App.SIMS.getAbsolutePath(), settings().getSimsFolderPath());
        assertEquals(gameBefore, settings().getGamePath());
        new File(sims, "UserSetting.ini").createNewFile();
        after("checkSimsFolder", sims);
        after("checkGameFolder", game);
        after("checkTrayFolder", tray);
        App.fx(() -> {   // what btChangePath and btChangeS4S do with the chosen file
            settings().setPath(tray.getAbsolutePath());
            settings().setS4sPath(new File(STUBS, "sims4studio").getAbsolutePath());
        });
        // The page's field shows the folder that was accepted.
        assertEquals(sims.getAbsolutePath(), ((TextField) node("#pathSimsFolder")).getText());
        saved();
        // Reloads from the saved file, so each path is checked the way the next start sees it.
        Settings next = Settings.getSettingsFromProperties(IOController.getSettingsProperties());
        assertEquals(sims.getAbsolutePath(), next.getSimsFolderPath());
        assertEquals(game.getAbsolutePath(), next.getGamePath());
        assertEquals(tray.getAbsolutePath(), next.getTrayFolderPath());
        assertEquals(tray.getAbsolutePath(), next.getPath());
        assertEquals(new File(STUBS, "sims4studio").getAbsolutePath(), next.getS4sPath());
    }

    /**
     * button is the id prefix of a pair of buttons ending in _on and _off. key is the saved
     * property, or null. on checks that the option took effect.
     */
    record Option(String button, String key, BooleanSupplier on) {}

    @Test
    void eachOptionTakesEffectAndIsSaved() throws Exception {
        new File(System.getProperty("user.home"), "Documents/Sims 4 Mod Manager Data").mkdirs(); // where Linux keeps the dpi file
        // The slot colour check expects exactly one editor in slotColorHolder, and the play check
        // expects the StartGameController that bt_play_on places.
        List<Option> options = List.of(
                new Option("bt_sN", "smallNavBar", () -> GlobalValues.smallNBOffset > 0 && App.find("#vbMin") != null),
                new Option("bt_RC", "roundedCorners", () -> GlobalValues.roundedCorners),
                new Option("bt_dark", "darkMode", () -> !GlobalValues.lightMode),
                new Option("bt_sz", "smallZoom", () -> GlobalValues.smallZoom),
                new Option("bt_ti", "textImage", () -> settings().isTextImage()),
                new Option("bt_sc", "slotColors", () -> GlobalValues.useSlotColors
                        && ((VBox) main.getSettingsViewController().lookup("#slotColorHolder")).getChildren().size() == 1),
                new Option("bt_ko", "keepPacksOpen", () -> settings().isKeepPacksOpen()),
                new Option("bt_dL", "loadDisplay", () -> GlobalValues.loadedCount),
                new Option("bt_mS", "subfolderMove", () -> GlobalValues.subfolderMove),
                new Option("bt_cc", "checkLocalThumbCacheAtStart", () -> GlobalValues.checkLocalThumbCacheAtStart),
                new Option("bt_relations", "checkRelationsAtStart", () -> GlobalValues.checkRelationsAtStart),
                new Option("bt_page", "usePages", () -> GlobalValues.usePages),
                new Option("bt_play", "displayPlayGame", () -> GlobalValues.displayPlayGame
                        && ((StackPane) App.find("#sp_play_holder")).getChildren().get(0) instanceof StartGameController),
                new Option("bt_dpi", null, () -> !IOController.dpiEnableFileExists()));
        // Each option is switched on, then off, so it ends off before the next one starts. For
        // bt_dpi, on means the dpi enable file is gone; it has no key, so only its effect is
        // checked.
        for (Option o : options) {
            for (boolean on : new boolean[]{true, false}) {
                fire("#" + o.button() + (on ? "_on" : "_off"));
                assertEquals(on, o.on().getAsBoolean(), o.button());
                // Properties are saved as the strings true and false.
                if (o.key() != null) assertEquals("" + on, saved().getProperty(o.key()), o.key());
            }
        }

        // the slot colour editor shown by bt_sc_on
        fire("#bt_sc_on");
        // bt_sc_on is fired again because the loop left slot colours off; its editor is the
        // holder's first child.
        SlotSettingsViewController slots = (SlotSettingsViewController) ((VBox) node("#slotColorHolder")).getChildren().get(0);
        App.fx(() -> {
            ColorPicker c1 = (ColorPicker) slots.lookup("#c1");
            c1.setValue(Color.web("#102030"));
            c1.fireEvent(new ActionEvent());   // as the picker's popup does
            ((Button) slots.lookup("#bt_dot_off")).fire();
            ((Button) slots.lookup("#bt_bg_on")).fire();
            ((TextField) slots.lookup("#tf_alpha")).setText("80");
        });
        // Colours are kept as hex without #, and slot 0 holds the picked colour.
        assertEquals("102030", GlobalValues.slotColors[0]);
        assertFalse(GlobalValues.useSlot_Color_Dot);
        assertTrue(GlobalValues.useSlot_Color_BG);
        assertEquals("80", GlobalValues.slotColorAlpha);
        Properties p = saved();
        // Only the first of the five saved colours changed; the rest keep their values.
        assertEquals("102030,46c9c1,384add,cc5ae7,f79525", p.getProperty("slotColorsHex"));
        assertEquals("false", p.getProperty("slotUseDot"));

        // the fields apply 500 ms after the last change; a wrong value is put back
        Slider size = node("#sizeSlider");
        // The slider and the three fields all use the delayed apply.
        TextField perPage = node("#tf_maxItemsPerPage"), max = node("#tf_maxItems"), depth = node("#tf_maxFolderDepth");
        App.fx(() -> {
            size.setValue(1.2);
            // x is not a number, so after the delay the field is reset to 6, its previous value.
            depth.setText("x");
        });
        App.waitFor(() -> depth.getText().equals("6"), 5);
        App.fx(() -> {
            perPage.setText("30");
            max.setText("400");
            depth.setText("4");
        });
        // This waits for all three values because they apply after the delay, not on setText.
        App.waitFor(() -> GlobalValues.maxItemPage == 30 && GlobalValues.maxFolderDepth == 4 && settings().getMaxItemCount() == 400, 5);
        p = saved();
        assertEquals("30", p.getProperty("maxItemPage"));
        assertEquals("400", p.getProperty("maxItemCount"));
        assertEquals("4", p.getProperty("maxFolderDepth"));
        // The slider value 1.2 is saved as the string 1.2.
        assertEquals("1.2", p.getProperty("size"));
    }

    @Test
    void aDownloadedLanguageCanBeChosenAndChangesTheTexts() throws Exception {
        fire("#btGetLanguages");
        LanguagePopupController popup = (LanguagePopupController) main.getOverlay().getCenter();
        @SuppressWarnings("unchecked")
        ListView<LanguageItemController> list = (ListView<LanguageItemController>) popup.lookup("#activeList");
        // The list fills from the server, which offers exactly one file.
        App.waitFor(() -> list.getItems().size() == 1, 10);
        Button download = (Button) list.getItems().get(0).lookup("#downloadButton");
        App.fx(download::fire);
        // The download button hides once the file is stored.
        App.waitFor(() -> !download.isVisible(), 10);
        assertTrue(new File(App.PACK_DATA, "language/language_de.properties").exists());
        App.fx(() -> ((Button) popup.lookup("#btClose")).fire());

        ChoiceBox<String> languages = node("#ch_language");
        // Choice items begin with the language name and a slash.
        String german = languages.getItems().stream().filter(n -> n.startsWith("German/")).findFirst().orElseThrow();
        // Setting the value switches the texts at once, so the label check needs no wait.
        App.fx(() -> languages.setValue(german));
        assertEquals("[de] Settings", ((Label) App.find("#l_main_settings")).getText());
        assertEquals("de", saved().getProperty("locale"));

        // files added right after the change, before Home is opened again, are imported and the popup closes
        File added = ModFiles.other(new File(App.WORK, "incoming/Fresh.package"));
        new File(App.MODS, "Hair").mkdirs(); // the import offers no folder in an empty Mods folder
        App.fx(() -> {
            // Mockito's construction mock only applies on the thread that opened it, so it is
            // opened inside App.fx, where btAddCC creates its FileChooser. The mock returns an
            // empty filter list and the one file, so no dialog shows, and it closes when the try
            // ends.
            try (MockedConstruction<FileChooser> chooser = Mockito.mockConstruction(FileChooser.class, (fc, context) -> {
                when(fc.getExtensionFilters()).thenReturn(FXCollections.observableArrayList());
                when(fc.showOpenMultipleDialog(any())).thenReturn(List.of(added));
            })) {
                App.<Button>find("#btAddCC").fire();
            }
        });
        // The import popup appears in the overlay, and its bt_next must become enabled before it
        // is clicked.
        Button next = (Button) main.getOverlay().getCenter().lookup("#bt_next");
        App.waitFor(() -> !next.isDisabled(), 10);
        App.fx(next::fire);
        App.waitFor(() -> !main.getOverlay().isVisible(), 5);
        // The import places the file in the Mods root.
        assertTrue(new File(App.MODS, "Fresh.package").exists());
    }

    @Test
    void openDataFolderHandsTheStorageFolderToTheDesktop() throws Exception {
        Button open = node("#btDataFolder");
        // The array lets the FX-thread lambda hand back whatever fire threw.
        Throwable[] thrown = new Throwable[1];
        App.fx(() -> {
            try {
                open.fire();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        // headless there is no desktop: reaching Desktop.getDesktop() is as far as the call can go here
        Throwable t = thrown[0];
        while (t != null && !(t instanceof HeadlessException)) t = t.getCause();
        // The cause chain is walked because the HeadlessException can arrive wrapped. The test
        // fails with the first throwable shown, or with null when fire threw nothing.
        assertTrue(t != null, String.valueOf(thrown[0]));
    }
}
