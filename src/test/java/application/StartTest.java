package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testutil.App;
import testutil.ModFiles;
import view.MainView.MainViewController;
import view.PackView.PackViewController;

/** J04/J09: the program starts over a Mods folder and Home lists its packs. */
class StartTest {
    static MainViewController main;

    @BeforeAll
    static void start() throws Exception {
        App.clean();
        ModFiles.cas(new File(App.MODS, "Hair/hair.package"), ModFiles.png(0xff0000));
        ModFiles.build(new File(App.MODS, "Build/chair.package"), null);
        ModFiles.other(new File(App.MODS, "loose.package"));
        App.settings();
        main = App.start();
    }

    @Test
    void homeListsOnePackPerFolderPlusUnsorted() throws Exception {
        App.waitFor(() -> main.getHomeViewController().getActiveList().size() == 3, 10);
        List<String> names = main.getHomeViewController().getActiveList().stream().map(PackViewController::getName).toList();
        assertTrue(names.containsAll(List.of("Hair", "Build", "Unsorted")), names.toString());
        assertEquals(3, main.getCentralController().getItemsController().fastMap.size());
    }
}
