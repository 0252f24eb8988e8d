package testutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javafx.application.Preloader;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import application.Launcher;
import application.LauncherPreloader;
import utils.Basics;
import utils.GlobalValues;
import utils.LanguageHelper;
import view.ItemViews.PackageItemViewController;
import view.MainView.MainViewController;
import view.PackView.PackViewController;

/**
 * Starts S4MM in this JVM the way Runner and the JavaFX launcher do (preloader splash, Launcher.init, Launcher.start),
 * headless, in the working directory of the tests (target/test-run/work), over files the test makes.
 * Each test class runs in a JVM of its own (see pom.xml), so the program's static state starts fresh.
 */
public class App {
    public static final File WORK = new File("").getAbsoluteFile();
    public static final File PACK_DATA = new File(WORK, "PackData");
    public static final File MODS = new File(WORK, "Mods");
    public static final File SIMS = new File(WORK, "Sims4");
    /** the Mods folder the program finds by itself: ~/Documents/Electronic Arts/The Sims 4/Mods */
    public static final File HOME_MODS = new File(System.getProperty("user.home"), "Documents/Electronic Arts/The Sims 4/Mods");

    public static Launcher launcher;
    public static Thread initThread;

    /** a fresh PackData and Mods folder, a Sims 4 user folder with mods enabled, a trash folder, and no server to ask */
    public static void clean() throws IOException {
        FileUtils.deleteDirectory(PACK_DATA);
        FileUtils.deleteDirectory(MODS);
        FileUtils.deleteDirectory(SIMS);
        FileUtils.deleteDirectory(new File(System.getProperty("user.home"), "Documents"));
        MODS.mkdirs();
        SIMS.mkdirs();
        new File(System.getProperty("user.home"), ".Trash").mkdirs(); // the trash folder Basics.moveToTrash finds through JNA
        Files.writeString(new File(SIMS, "Options.ini").toPath(), "[options]\nmodsdisabled = 0\nscriptmodsenabled = 1\n");
        Files.writeString(new File(SIMS, "GameVersion.txt").toPath(), "1.0.0");
        Files.writeString(new File(SIMS, "UserSetting.ini").toPath(), "[options]\n");
        if (System.getProperty("s4mm.server") == null) System.setProperty("s4mm.server", "http://127.0.0.1:9");
    }

    /** PackData/settings.properties for the Mods folder, with extra "key=value" lines (a later key wins) */
    public static void settings(String... extra) throws IOException {
        PACK_DATA.mkdirs();
        StringBuilder s = new StringBuilder();
        s.append("path=").append(MODS.getAbsolutePath()).append('\n');
        s.append("simsFolderPath=").append(SIMS.getAbsolutePath()).append('\n');
        s.append("storagePath=PackData\n");
        s.append("maxItemCount=100\n"); // the pool of item tiles built at start (1500 by default, ~8 s)
        for (String line : extra) s.append(line).append('\n');
        Files.writeString(new File(PACK_DATA, "settings.properties").toPath(), s.toString().replace("\\", "\\\\"));
    }

    /** starts the program and waits for its main window; with waitForMain=false returns once init() runs */
    public static MainViewController start(boolean waitForMain) throws Exception {
        GlobalValues.isMac = false;
        LanguageHelper.setLanguageFromSettings();
        FxToolkit.registerPrimaryStage();
        LauncherPreloader preloader = new LauncherPreloader();
        FxToolkit.setupFixture(() -> preloader.start(new Stage()));
        launcher = new Launcher();
        initThread = new Thread(() -> {
            try {
                launcher.init();
                FxToolkit.setupFixture(() -> {
                    preloader.handleStateChangeNotification(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START));
                    launcher.start(new Stage());
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        initThread.start();
        if (!waitForMain) return null;
        initThread.join(60_000);
        waitFor(() -> Basics.mainViewController != null && Basics.mainViewController.getHomeViewController() != null, 20);
        WaitForAsyncUtils.waitForFxEvents();
        return Basics.mainViewController;
    }

    public static MainViewController start() throws Exception {
        return start(true);
    }

    public static void waitFor(BooleanSupplier condition, int seconds) throws TimeoutException {
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, () -> {
            WaitForAsyncUtils.waitForFxEvents();
            return condition.getAsBoolean();
        });
    }

    /** runs on the FX thread and waits for it and the events it caused */
    public static void fx(Runnable action) throws Exception {
        FxToolkit.setupFixture(action);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** the pack of this name on the Home page */
    public static PackViewController pack(String name) {
        return Basics.mainViewController.getHomeViewController().getActiveList().stream()
                .filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    /** the item tiles the Home page shows */
    public static List<PackageItemViewController> tiles() {
        List<PackageItemViewController> tiles = new ArrayList<>();
        for (Node row : Basics.mainViewController.getHomeViewController().getRealActiveList().getItems())
            if (row instanceof HBox box)
                for (Node n : box.getChildren()) if (n instanceof PackageItemViewController t) tiles.add(t);
        return tiles;
    }

    /** the node of the main window with this id or style class selector */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(String selector) {
        return (T) Basics.mainViewController.lookup(selector);
    }
}
