/*
 * Tests the support page as a non-supporter sees it, against a web server run from WebServer.java
 * with a three-entry supporter list, and tests the help buttons and the About page. Everything
 * printed goes both to the console and to out, so each opened link is checked by its [LINK] line.
 * Both tests share one running program and the server's request log.
 */
package view.SupportMeView;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.App;
import utils.Basics;
import utils.GlobalValues;
import utils.WebLinks;
import view.AboutView.AboutViewController;
import view.MainView.MainViewController;
import view.MSGView.MessageView.MessageViewController;

/** J45/J46 support page of a non-supporter over stubs/WebServer.java; J49 help buttons and About page. */
class SupportTest {
    static MainViewController main;
    static Process web;
    static File log;
    /**
     * Collects standard output from the moment start installs the tee.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        File stub = new File(App.WORK, "stub");
        stub.mkdirs();
        File list = new File(stub, "supporters.txt");
        // Three supporters with types 0, 1 and -1; the page shows only Anna and Ben*.
        Files.writeString(list.toPath(), "# name;type\nAnna;0\nBen;1\nHidden;-1\n");
        log = new File(stub, "web.log");
        int port = freePort();
        // The server's output goes to log, so requests such as checkID can be found there.
        web = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File(App.WORK, "../../../stubs/WebServer.java").getPath(),
                "" + port, "1", stub.getPath(), list.getPath(), stub.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // Polls up to 300 times at 100 ms each, 30 s in all, for the listening line.
        for (int i = 0; i < 300 && !Files.readString(log.toPath()).contains("listening"); i++) Thread.sleep(100);
        System.setProperty("s4mm.server", "http://127.0.0.1:" + port);
        // Auto-flush makes each printed link reach out before the assertions read it.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, out), true));
        App.clean();
        App.settings();
        main = App.start();
    }

    @AfterAll
    static void stop() {
        web.destroy();
    }

    /**
     * The socket is closed on return, so nothing listens on that port afterwards.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static BorderPane insertPane() {
        return App.find("#insertPane");
    }

    static void fire(javafx.scene.Node parent, String id) throws Exception {
        App.fx(() -> ((javafx.scene.control.ButtonBase) parent.lookup(id)).fire());
    }

    /** sends the code and waits until the page answers with a message */
    static String send(SupportMeController page, String code) throws Exception {
        Label info = App.find("#infoMSG");
        App.fx(() -> {
            // Clearing infoMSG first means the wait below sees the answer to this code, not an
            // earlier one.
            info.setText("");
            ((TextField) page.lookup("#tf_code")).setText(code);
        });
        fire(page, "#bt_code");
        // bt_code stays disabled while a request runs.
        App.waitFor(() -> !info.getText().isEmpty() && !page.lookup("#bt_code").isDisabled(), 15);
        return info.getText();
    }

    @Test
    void supportPageListsSupportersOpensLinksAndRefusesCodes() throws Exception {
        fire(main, "#btSupport");
        SupportMeController page = (SupportMeController) insertPane().getCenter();
        App.waitFor(() -> page.lookupAll(".textLightGrey").size() == 2, 15);
        Set<String> names = page.lookupAll(".textLightGrey").stream().map(n -> ((Label) n).getText()).collect(Collectors.toSet());
        assertEquals(Set.of("Anna", "Ben*"), names);

        fire(page, "#btPatreon");
        assertTrue(out.toString().contains("[LINK]: " + WebLinks.support_re_p));
        fire(page, "#btPayPal");
        assertInstanceOf(MessageViewController.class, ((BorderPane) App.find("#overlay")).getCenter());
        App.fx(main::closePopup);

        String invalid = GlobalValues.bundle.getString("support_unlock_invalid");
        assertEquals(invalid, send(page, "short"));
        // A code of the wrong length is refused before any request is made.
        assertFalse(Files.readString(log.toPath()).contains("checkID"), "a wrong-length code goes to no server");
        // A 16-character code reaches the server's checkID, which refuses it.
        assertEquals(invalid, send(page, "ABCDEFGH12345678"));
        assertTrue(Files.readString(log.toPath()).contains("checkID"));
        // A port that was just released has no listener, so the next check cannot reach a server.
        System.setProperty("s4mm.server", "http://127.0.0.1:" + freePort());
        assertEquals(GlobalValues.bundle.getString("general_no_server"), send(page, "ABCDEFGH12345678"));
        assertFalse(GlobalValues.isSupporter);
        assertFalse(new File(App.PACK_DATA, ".code.s4mm").exists());
    }

    @Test
    void helpButtonsOpenAboutAndTheHelpLinks() throws Exception {
        fire(main, "#btHelp");
        AboutViewController about = (AboutViewController) insertPane().getCenter();
        assertEquals(Basics.getVersionString(), ((Label) about.lookup("#l_version")).getText());
        fire(about, "#btGuide");
        assertTrue(out.toString().contains("[LINK]: " + WebLinks.guide));

        String[][] pages = {{"#btHome", WebLinks.help_home}, {"#btSettings", WebLinks.help_settings}, {"#btFolderView", WebLinks.help_folders},
                {"#btProblems", WebLinks.help_problems}, {"#btCategories", WebLinks.help_categories}};
        for (String[] p : pages) {
            fire(main, p[0]);
            // Each help page has a button labelled ?; the first one found is clicked.
            Button help = (Button) insertPane().getCenter().lookupAll(".button").stream()
                    .filter(n -> "?".equals(((Button) n).getText())).findFirst().orElseThrow();
            App.fx(help::fire);
            assertTrue(out.toString().contains("[LINK]: " + p[1]), p[0]);
        }
    }
}
