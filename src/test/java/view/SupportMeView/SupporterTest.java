/*
 * Tests the supporter page. The flag is set after start and setUp is run again, so btSupport opens
 * SupporterController. The theme editor test recolours the preview, toggles stylesheets and
 * gradients, saves the theme and switches it through settings. The swiper test runs the Phone.java
 * client against the swiper server on port 4343, checks the ratings in memory and on disk, then
 * sends a split frame on a second connection and closes the popup. Standard output is teed into
 * out for the link checks.
 */
package view.SupportMeView;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import controller.IOController;
import controller.ItemsController;
import model.Settings;
import testutil.App;
import testutil.ModFiles;
import utils.GlobalValues;
import utils.WebLinks;
import view.MSGView.SwipeServer.SwipeServerViewController;
import view.MainView.MainViewController;
import view.SupportMeView.ThemeEditor.ThemeEditorController;

/** Behind the supporter check (set by the test): J47 theme editor and J48 CC Swiper from the supporter page. */
class SupporterTest {
    static MainViewController main;
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        App.clean();
        // a, b and c lie in Hair and d in Hair2, each a CAS part with a green PNG.
        for (String name : new String[] {"a", "b", "c"}) ModFiles.cas(new File(App.MODS, "Hair/" + name + ".package"), ModFiles.png(0x00ff00));
        ModFiles.cas(new File(App.MODS, "Hair2/d.package"), ModFiles.png(0x00ff00));
        App.settings();
        main = App.start();
        // Set after start, so setUp below rebuilds the settings page with the flag on.
        GlobalValues.isSupporter = true;
        System.setOut(new PrintStream(new TeeOutputStream(System.out, out), true));
        App.fx(() -> main.getSettingsViewController().setUp());
    }

    static void fire(Node parent, String id) throws Exception {
        App.fx(() -> ((ButtonBase) parent.lookup(id)).fire());
    }

    /**
     * With isSupporter true, the support button opens the supporter page in insertPane.
     */
    static SupporterController supporterPage() throws Exception {
        fire(main, "#btSupport");
        return (SupporterController) ((BorderPane) App.find("#insertPane")).getCenter();
    }

    static Node popup() {
        return ((BorderPane) App.find("#overlay")).getCenter();
    }

    @Test
    void supporterPageHelpLinks() throws Exception {
        SupporterController page = supporterPage();
        fire(page, "#hyperInfoSwiper");
        fire(page, "#hyperInfoThemeEditor");
        assertTrue(out.toString().contains("[LINK]: " + WebLinks.cc_swiper_help));
        assertTrue(out.toString().contains("[LINK]: " + WebLinks.theme_editor_help));
    }

    @Test
    void themeEditorRecoloursPreviewSavesAndSettingsAppliesIt() throws Exception {
        fire(supporterPage(), "#btOpenEditor");
        ThemeEditorController editor = (ThemeEditorController) popup();
        File theme = new File(App.PACK_DATA, "theme");
        String[] files = {"basic.css", "items.css", "list.css", "mainView.css"};
        // Opening the editor writes the four template files into PACK_DATA/theme/template.
        for (String f : files) assertTrue(new File(theme, "template/" + f).isFile(), f);

        Label title = (Label) editor.lookup("#previewTitle");
        App.fx(() -> ((ColorPicker) editor.lookup("#c1")).setValue(Color.web("#ff0000")));
        // applyCss makes getTextFill report the new colour now rather than after the next pulse.
        App.fx(title::applyCss);
        assertEquals(Color.web("#ff0000"), title.getTextFill());

        Parent preview = (Parent) editor.lookup("#preview");
        // bt_ro_off adds corner.css to the preview, and bt_im_light adds light/images.css.
        fire(editor, "#bt_ro_off");
        fire(editor, "#bt_im_light");
        assertTrue(preview.getStylesheets().stream().anyMatch(s -> s.endsWith("corner.css")));
        assertTrue(preview.getStylesheets().stream().anyMatch(s -> s.endsWith("light/images.css")));
        // basic.css keeps its gradient until both gradient options are off.
        assertTrue(Files.readString(new File(theme, "basic.css").toPath()).contains("linear-gradient(to bottom"));
        fire(editor, "#bt_gr_off");
        fire(editor, "#bt_grC_off");
        assertFalse(Files.readString(new File(theme, "basic.css").toPath()).contains("linear-gradient"));

        fire(editor, "#btSave");
        // Saving copies all four files to saved and stores the colours in themeColors, #ff0000
        // first.
        for (String f : files) assertTrue(new File(theme, "saved/" + f).isFile(), f);
        assertTrue(Files.readString(new File(theme, "saved/basic.css").toPath()).contains("#ff0000"));
        assertTrue(main.getCentralController().getStructure().getSettings().getSettingsAsProperties()
                .getProperty("themeColors").startsWith("#ff0000,"));
        String saved = new File(theme, "saved/basic.css").toURI().toString();
        // The main view picks up the saved basic.css by its file URI.
        App.waitFor(() -> main.getStylesheets().contains(saved), 5);

        fire(main, "#btSettings");
        Node settings = main.getSettingsViewController();
        fire(settings, "#cb_app");
        // bt_ct_off removes the saved theme from the main view, and bt_ct_on adds it back.
        fire(settings, "#bt_ct_off");
        App.waitFor(() -> !main.getStylesheets().contains(saved), 5);
        fire(settings, "#bt_ct_on");
        App.waitFor(() -> main.getStylesheets().contains(saved), 5);
    }

    @Test
    void swiperRatesModsFromAPhoneAndClosesWithThePopup() throws Exception {
        fire(supporterPage(), "#btStartServer");
        SwipeServerViewController swiper = (SwipeServerViewController) popup();
        Node start = swiper.lookup("#bt_start");
        // bt_start is disabled at first; after it is fired, the status text shows the server
        // waiting for a phone.
        App.waitFor(() -> !start.isDisabled(), 5);
        fire(swiper, "#bt_start");
        Label status = (Label) swiper.lookup("#l_status");
        App.waitFor(() -> status.getText().equals(GlobalValues.bundle.getString("cc_swiper_online_waiting")), 10);

        // Hair2 lies beside Hair and starts with its name: its d.package stays out of the Hair list
        String hair = "{\"folder\":\"" + new File(App.MODS, "Hair").getAbsolutePath() + "\",";
        // hair opens a filter JSON naming the Hair folder, and each filter command adds its own
        // ending. Every argument after host and port is one command, and Phone prints each as
        // command -> answer. The commands rate a, b and c, list the folders, send a malformed
        // filter and a narrower one, then ask for the next package.
        Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File(App.WORK, "../../../stubs/Phone.java").getPath(),
                "127.0.0.1", "4343", "filter " + hair + "\"onlyNew\":true}", "next", "like a.package", "dislike b.package", "fav c.package",
                "folders", "filter {bad", "filter " + hair + "\"onlyNew\":true,\"onlyThumbnails\":true}", "next").redirectErrorStream(true).start();
        String said = new String(phone.getInputStream().readAllBytes());
        assertEquals(0, phone.waitFor(), said);
        // The first next answer names a, b or c and carries more than 0 bytes of data.
        Matcher next = Pattern.compile("next -> \\{.*\"id\":\"[abc]\\.package\".*\\} \\| data: (\\d+) bytes").matcher(said);
        assertTrue(next.find() && Integer.parseInt(next.group(1)) > 0, said);
        assertTrue(said.contains("folders -> {") && said.contains("\"name\":\"Hair\""), said);
        assertTrue(said.contains("filter {bad -> unknown"), said);
        assertTrue(said.contains("filter " + hair + "\"onlyNew\":true,\"onlyThumbnails\":true} -> ok"), said);
        // With all three Hair packages rated and onlyNew set, the last next answer is empty.
        assertTrue(said.trim().endsWith("next -> empty | data: 0 bytes"), said);
        ItemsController items = main.getCentralController().getItemsController();
        // like gives category 1, dislike -1 and fav -2.
        assertTrue(items.fastMap.get("a.package").getCategories().contains(1));
        assertTrue(items.fastMap.get("b.package").getCategories().contains(-1));
        assertTrue(items.fastMap.get("c.package").getCategories().contains(-2));
        // the ratings are saved: the next start reads them from the package infos
        Settings settings = main.getCentralController().getStructure().getSettings();
        // loadPackage reads the package infos from disk, so this shows the ratings were written.
        assertTrue(IOController.loadPackage(settings, new File(App.MODS, "Hair/a.package")).getCategories().contains(1));
        assertTrue(IOController.loadPackage(settings, new File(App.MODS, "Hair/c.package")).getCategories().contains(-2));

        // the server waits for the next phone without nesting the last session; a frame may come in pieces
        Socket[] second = new Socket[1];
        // Retries for up to 10 s until the server accepts a connection again.
        App.waitFor(() -> {
            try {
                second[0] = new Socket("127.0.0.1", 4343);
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 10);
        try (Socket split = second[0]) {
            split.setSoTimeout(5000);
            // The header's first byte is 4, and the four bytes of next arrive in two writes 300 ms
            // apart, so the server has to join them.
            split.getOutputStream().write(new byte[] {4, 0, 0, 0, 'n', 'e'});
            Thread.sleep(300);
            split.getOutputStream().write(new byte[] {'x', 't'});
            DataInputStream in = new DataInputStream(split.getInputStream());
            // Reads the 4-byte reply header and takes its first byte as the reply length.
            String text = new String(in.readNBytes(Byte.toUnsignedInt(in.readNBytes(4)[0])));
            // d.package, in Hair2, is the one package not yet rated.
            assertTrue(text.contains("\"id\":\"d.package\""), text);
            // Counts startServer frames on each thread's stack; a maximum of 1 means the second
            // session was not started from inside the first.
            assertEquals(1, Thread.getAllStackTraces().values().stream()
                    .mapToLong(trace -> Arrays.stream(trace).filter(f -> f.getMethodName().equals("startServer")).count()).max().getAsLong());
        }
        // btBack closes the popup and the server, and the wait ends once connecting fails.
        fire(swiper, "#btBack");
        App.waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", 4343)) {
                return false;
            } catch (Exception e) {
                return true;
            }
        }, 10);
        assertFalse(((BorderPane) App.find("#overlay")).isVisible());
    }
}
