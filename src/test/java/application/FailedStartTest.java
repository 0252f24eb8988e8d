/*
 * Starts the program with a settings path that does not exist and waits for the failed-start popup
 * in the main overlay. It then fires a click on the .black-out backdrop and checks that the
 * overlay stays visible and the failed-start flag stays set.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.event.Event;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

import testutil.App;
import utils.Basics;
import view.MSGView.FaildStart.FaildStartViewController;

/** J05: a Mods folder that does not exist opens the popup that asks for one, and it can't be clicked away. */
class FailedStartTest {

    @Test
    void aMissingModsFolderOpensTheFailedStartPopup() throws Exception {
        App.clean();
        App.settings("path=" + App.WORK.getAbsolutePath() + "/NoSuchMods");
        App.start(false);
        App.waitFor(() -> Basics.mainViewController != null && Basics.mainViewController.getOverlay().getCenter() instanceof FaildStartViewController, 30);

        // A synthetic single primary-button click on the backdrop.
        App.fx(() -> Event.fireEvent(App.find(".black-out"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null)));
        assertTrue(Basics.mainViewController.getOverlay().isVisible());
        assertTrue(Basics.mainViewController.isFailedStart());
    }
}
