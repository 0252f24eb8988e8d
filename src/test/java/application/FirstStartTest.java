/*
 * Runs a first start with no settings file: a CAS package in the home Mods folder and an
 * Options.ini beside it are prepared, and the start guide is clicked through with its Next button.
 * The test then checks the chosen Mods path, the single loaded pack and the settings file saved
 * afterwards.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

import controller.IOController;
import testutil.App;
import testutil.ModFiles;
import utils.Basics;
import view.SplashView.SplashViewController;
import view.SplashView.StartGuide.SGHolderController;

/** J01/J50: without settings the start guide runs in the splash, and its choices start the program. */
class FirstStartTest {

    @Test
    void theStartGuideTakesTheFoundFoldersAndOpensTheMainWindow() throws Exception {
        App.clean();
        ModFiles.cas(new File(App.HOME_MODS, "Hair/hair.package"), null);
        File sims = App.HOME_MODS.getParentFile();
        // Written in the parent of the Mods folder with mods not disabled and script mods enabled,
        // the reverse of what StartPopupsTest writes.
        Files.writeString(new File(sims, "Options.ini").toPath(), "[options]\nmodsdisabled = 0\nscriptmodsenabled = 1\n");

        App.start(false);
        App.waitFor(() -> SplashViewController.sHolder != null && SplashViewController.sHolder.getCenter() instanceof SGHolderController, 20);
        Button next = (Button) SplashViewController.sHolder.lookup("#bt_Nex");
        // Five presses of the same Next button, one per guide page; the button is looked up once
        // and reused.
        for (int page = 1; page <= 5; page++) {
            App.fx(next::fire);
        }
        App.waitFor(() -> Basics.mainViewController != null && Basics.mainViewController.getHomeViewController() != null, 30);

        assertEquals(App.HOME_MODS.getAbsolutePath(), Basics.mainViewController.getCentralController().getStructure().getSettings().getPath());
        // Exactly one pack is expected: the Hair folder that holds the single package.
        App.waitFor(() -> Basics.mainViewController.getHomeViewController().getActiveList().size() == 1, 10);
        assertEquals("Hair", App.pack("Hair").getName());

        // what Launcher.stop does on exit
        Basics.mainViewController.getCentralController().getIoController().saveSettings();
        assertTrue(IOController.hasSettingsFile());
        // The file is read straight from App.PACK_DATA; the checks only look for the substrings
        // "Mods" and "simsFolderPath", with the file content as the failure message.
        String saved = Files.readString(new File(App.PACK_DATA, "settings.properties").toPath());
        assertTrue(saved.contains("Mods"), saved);
        assertTrue(saved.contains("simsFolderPath"), saved);
    }
}
