/*
 * Disables JavaFX HiDPI scaling when the DPI file exists, then starts Launcher.
 */
package application;

import controller.IOController;

public class Runner
{
    public static void main(String[] args)
    {
        if(IOController.dpiEnableFileExists())
            System.setProperty("prism.allowhidpi", "false");
        Launcher.main(args);
    }
}
