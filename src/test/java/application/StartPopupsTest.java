/*
 * Starts a local HTTP server whose version endpoint answers one more than GlobalValues.version,
 * and points the program at it through the s4mm.server system property. It also writes an
 * Options.ini with mods disabled before starting. The single test checks the mods-disabled
 * warning, the update flag and the update hint, closes the warning, then clicks the hint to open
 * the version popup.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.testfx.api.FxRobot;

import com.sun.net.httpserver.HttpServer;

import testutil.App;
import testutil.ModFiles;
import utils.Basics;
import utils.GlobalValues;
import view.MSGView.ModsNotEnabled.ModsNotEnabledController;
import view.MSGView.VersionView.VersionViewController;
import view.MainView.MainViewController;

/** J06/J07: mods disabled in the game's options open a warning; a newer version on the server shows the update hint. */
class StartPopupsTest {
    static HttpServer server;
    static MainViewController main;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s4mm/version/version.php", exchange -> {
            // A JSON body such as {"version":1007000001}, always one above the running version.
            byte[] body = ("{\"version\":" + (GlobalValues.version + 1) + "}").getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body exactly; closing the exchange ends the
            // response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before App.start below, so the program asks this server and not a public one.
        System.setProperty("s4mm.server", "http://127.0.0.1:" + server.getAddress().getPort());
        App.clean();
        // modsdisabled = 1 and scriptmodsenabled = 0 are what should bring up the warning.
        Files.writeString(new File(App.SIMS, "Options.ini").toPath(), "[options]\nmodsdisabled = 1\nscriptmodsenabled = 0\n");
        ModFiles.other(new File(App.MODS, "loose.package"));
        App.settings();
        main = App.start();
    }

    @AfterAll
    static void stop() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    @Test
    void disabledModsOpenTheWarningAndANewerVersionTheUpdateHint() throws Exception {
        App.waitFor(() -> main.getOverlay().getCenter() instanceof ModsNotEnabledController, 10);
        ModsNotEnabledController warning = (ModsNotEnabledController) main.getOverlay().getCenter();
        assertTrue(warning.lookup("#mods_disabled").isVisible());
        // The disabled message shows and the enabled one is hidden.
        assertFalse(warning.lookup("#mods_enabled").isVisible());

        assertTrue(GlobalValues.updateAvailable);
        assertTrue(App.find("#hB_U1").isVisible());
        App.fx(() -> ((Button) warning.lookup("#btOk")).fire());
        // After OK the overlay must be hidden, otherwise it would sit over the hint that is
        // clicked next.
        assertFalse(main.getOverlay().isVisible());
        // A real mouse click through the TestFX robot, not a fired event.
        new FxRobot().clickOn((Node) App.find("#hB_U1"), MouseButton.PRIMARY);
        App.waitFor(() -> main.getOverlay().getCenter() instanceof VersionViewController, 5);
        VersionViewController version = (VersionViewController) main.getOverlay().getCenter();
        // The popup's label must show the running version string, trimmed of surrounding space.
        assertEquals(Basics.getVersionString(), ((Label) version.lookup("#up_version")).getText().trim());
    }
}
