/*
 * JavaFX entry class that prepares the whole application before any window appears, then saves
 * state on exit. main sets platform flags and language and launches with a preloader. init checks
 * supporter status and updates and builds the main view. When settings are missing or a root
 * choice is requested, init blocks until startRoot turns true. start puts the prepared view into a
 * 1280x720 window and runs its start actions, and stop saves settings, abnormal CC and categories.
 * The main view controller built in init is the state carried into start and stop.
 */
package application;

import com.sun.javafx.PlatformUtil;
import com.sun.javafx.application.LauncherImpl;

import controller.CentralController;
import controller.IOController;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import utils.Basics;
import utils.GlobalValues;
import utils.LanguageHelper;
import utils.SupporterUtils;
import utils.VersionChecker;

import view.MainView.MainViewController;
import view.SplashView.RootSelectorView.RootSelectorViewController;
import view.SplashView.SplashViewController;
import view.SplashView.StartGuide.SGHolderController;

public class Launcher extends Application
{
    /**
     * Static so other classes can reach the window; assigned at the top of start.
     */
    public static Stage primaryStage = null;
    public static Stage primaryScene = null;

    private CentralController centralController;
    private MainViewController mainViewController;

    /**
     * Polled by the wait loops in init; the guide and root-selector controllers receive this
     * launcher, and init cannot leave either phase until the flag is true.
     */
    public boolean startRoot = false;

    /**
     * Runs before start and off the JavaFX application thread, so everything here delays the first
     * window while the preloader is shown.
     */
    @Override
    public void init() throws Exception {

        if (GlobalValues.writeLog)
            IOController.logPrint();
        if (GlobalValues.writeLog)
            IOController.logError();

        System.out.println("------------------------------------------------------------------------------------");
        System.out.println("  ______ __   __          __  __ _____  _      ______ \n" +
                " |  ____|\\ \\ / /    /\\   |  \\/  |  __ \\| |    |  ____|\n" +
                " | |__    \\ V /    /  \\  | \\  / | |__) | |    | |__   \n" +
                " |  __|    > <    / /\\ \\ | |\\/| |  ___/| |    |  __|  \n" +
                " | |____  / . \\  / ____ \\| |  | | |    | |____| |____ \n" +
                " |______|/_/ \\_\\/_/    \\_\\_|  |_|_|    |______|______|\n" +
                "                                                                                ");
        System.out.println("------------------------------------------------------------------------------------");
        System.out.println("[NOTE]:This is the debug version of S4MM. In this version it is normal and intended to see this window. Errors, if they come up, should be displayed here.");

        if(PlatformUtil.isMac())
            System.out.println("[STARTUP OS]: MacOS");
        if(PlatformUtil.isWindows())
            System.out.println("[STARTUP OS]: Windows");

        /* check supporter and start here*/
        SupporterUtils.checkIfSupporter();
        System.out.println("[SUPPORTER]: " + GlobalValues.isSupporter);


        // Timing starts after the banner and supporter check but includes any time spent waiting
        // in the guide or root selector.
        long startTime = System.nanoTime();

        SplashViewController splashViewController = new SplashViewController();

        // Created before the splash phases so the guide or root selector can be handed it and the
        // version check can read its settings.
        MainViewController mCon = new MainViewController();

        System.out.println("[VERSION]: " + Basics.getVersionString());

        VersionChecker.updateAvailable(mCon.getCentralController().getStructure().getSettings());

        // Without a settings file the start guide is shown; otherwise the root selector appears
        // only when rootSelect is set, and with neither init goes straight to building the main
        // view.
        if(!IOController.hasSettingsFile())
        {
            splashViewController.setHolder(new SGHolderController(this, mCon));
            //start guide screen
            while (!startRoot)
            {
                // Each pass starts a thread that sleeps 100 ms and joins it, so the flag is
                // rechecked about ten times a second; an interrupt only ends that sleep early and
                // the loop continues.
                Thread t2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e){
                            System.out.println(e.getMessage() + " " + e.getCause());
                        }
                    }
                });
                t2.start();
                t2.join();
            }
            splashViewController.setHolder(null);
        }
        else if(GlobalValues.rootSelect)
        {
            splashViewController.setHolder(new RootSelectorViewController(this, mCon));
            //root selection screen
            while (!startRoot)
            {
                // Same polling wait as the start-guide branch, ended by the root selector setting
                // startRoot.
                Thread t2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e){
                            System.out.println(e.getMessage() + " " + e.getCause());
                        }
                    }
                });
                t2.start();
                t2.join();
            }
            splashViewController.setHolder(null);
        }

        System.out.println("[THREADS IN USE]: " + Thread.activeCount());

        //ad main view controller to splash controller
        mainViewController = splashViewController.generateAll(mCon);

        long estimatedTime = System.nanoTime() - startTime;

        // Printed in raw nanoseconds, so 2500000000 means two and a half seconds.
        System.out.println("[STARTUP TIME]: " + estimatedTime);
    }

    /**
     * Runs on the JavaFX application thread after init; if init left mainViewController null, a
     * fresh controller is used so a window is still built.
     */
    @Override
    public void start(Stage primaryStage) {
        try {
            Launcher.primaryStage = primaryStage;
            if(mainViewController == null)
                mainViewController = new MainViewController();
            Scene scene = new Scene(mainViewController,1280,720);
            scene.getStylesheets().add(this.getClass().getResource("application.css").toExternalForm());
            primaryStage.setScene(scene);
            // The minimum of 1050x640 is below the initial 1280x720, so the window can shrink but
            // not past that size.
            primaryStage.setMinHeight(640);
            primaryStage.setMinWidth(1050);
            Image image = new Image("/assets/images/Icon.png");
            primaryStage.getIcons().add(image);
            primaryStage.setTitle("Sims 4 Mod Manager - by Example");
            primaryStage.show();

            // The controller is published and given the stage only after the window is shown;
            // isFailedStart then chooses between the normal start actions and the failure
            // handling.
            Basics.mainViewController = mainViewController;

            mainViewController.setStage(primaryStage);
            if(!mainViewController.isFailedStart())
                mainViewController.startActions();
            else
                mainViewController.handleFailStart();
        }catch(Exception e) {
            // Any failure while building the window is printed and not rethrown.
            System.out.println(e.getMessage() + " " + e.getCause());
        }
    }

    /**
     * isMac and the language are fixed before launchApplication because init and the view
     * constructors run afterwards; simulateMac forces the Mac path on any operating system.
     */
    public static void main(String[] args) {
        GlobalValues.isMac = PlatformUtil.isMac();

        //todo set to false in production!!!
        if(GlobalValues.simulateMac)
            GlobalValues.isMac = true;

        LanguageHelper.setLanguageFromSettings(); //load custom language from settings before anything else
        LauncherImpl.launchApplication(Launcher.class, LauncherPreloader.class, args);
    }

    /**
     * Saves through the IOController of the main view's central controller; the JVM is exited
     * explicitly only when forceClose is set.
     */
    @Override
    public void stop(){
        mainViewController.getCentralController().getIoController().saveSettings();
        mainViewController.getCentralController().getIoController().saveAbnormalCC();
        mainViewController.getCentralController().getIoController().saveCategories(mainViewController.getCentralController().getStructure());
        if(GlobalValues.forceClose)
            System.exit(0);
    }
}
