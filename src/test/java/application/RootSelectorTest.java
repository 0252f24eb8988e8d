/*
 * Puts two profile folders under the Mods root and starts with selectiveStart on, so the splash
 * shows the root selector. The test picks Profile1 and presses Start, then checks that the
 * settings path now points at Profile1. It also checks that only the Hair pack is loaded, since
 * Profile2's package lies outside the new root.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;

import org.junit.jupiter.api.Test;

import testutil.App;
import testutil.ModFiles;
import utils.Basics;
import view.PackView.PackViewController;
import view.SplashView.RootSelectorView.RootSelectorViewController;
import view.SplashView.SplashViewController;

/** J03: with selectiveStart the splash asks for the Mods root, and a sub-folder becomes it. */
class RootSelectorTest {

    @Test
    void aSubFolderChosenOnTheSplashBecomesTheModsRoot() throws Exception {
        App.clean();
        ModFiles.cas(new File(App.HOME_MODS, "Profile1/Hair/hair.package"), null);
        ModFiles.other(new File(App.HOME_MODS, "Profile2/other.package"));
        App.settings("path=" + App.HOME_MODS.getAbsolutePath(), "selectiveStart=true");

        App.start(false);
        App.waitFor(() -> SplashViewController.sHolder != null && SplashViewController.sHolder.getCenter() instanceof RootSelectorViewController, 20);
        RootSelectorViewController selector = (RootSelectorViewController) SplashViewController.sHolder.getCenter();
        // lookup returns a Node, so the cast to a typed ChoiceBox is unchecked.
        @SuppressWarnings("unchecked")
        ChoiceBox<String> choice = (ChoiceBox<String>) selector.lookup("#choice");
        // The choice is set before Start is fired, so the selector starts with Profile1.
        App.fx(() -> choice.setValue("Profile1"));
        App.fx(() -> ((Button) selector.lookup("#btStart")).fire());
        App.waitFor(() -> Basics.mainViewController != null && Basics.mainViewController.getHomeViewController() != null, 30);

        assertEquals(new File(App.HOME_MODS, "Profile1").getAbsolutePath(), Basics.mainViewController.getCentralController().getStructure().getSettings().getPath());
        App.waitFor(() -> Basics.mainViewController.getHomeViewController().getActiveList().size() == 1, 10);
        // The pack names must be exactly ["Hair"], which shows that other.package in Profile2 was
        // not scanned.
        assertEquals(List.of("Hair"), Basics.mainViewController.getHomeViewController().getActiveList().stream().map(PackViewController::getName).toList());
    }
}
