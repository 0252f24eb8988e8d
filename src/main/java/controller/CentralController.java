/*
 * Builds and wires the application's controllers around one shared Structure. Construction runs
 * setup, which loads settings, abnormal entries and categories into the structure and derives the
 * category lookups. setup then prepares storage and only afterwards creates the controllers that
 * receive this instance, finishing with a call back into the main view. The structure and IO
 * controller are exposed through getters, which Launcher uses to read settings and to save on
 * exit.
 */
package controller;

import model.CASP.CASPMapper;
import model.Category;
import model.Filter;
import model.Settings;
import model.Structure;

import view.MainView.MainViewController;

public class CentralController
{
    private MainViewController mainViewController;
    public Filter activeFilter;

    private Structure structure;
    private IOController ioController;
    private NetworkController networkController;
    public ItemsController itemsController;
    public SelectionController selectionController;
    public ResourceController resourceController;

    private GameInfoController gameInfoController;

    public void setStructure(Structure structure) {
        this.structure = structure;
    }

    /**
     * mainViewController is stored before setup runs because setup ends by calling checkRounded on
     * it.
     */
    public CentralController(MainViewController mainViewController)
    {
        this.mainViewController = mainViewController;
        setup();
    }

    public void setup()
    {
        CASPMapper.calcAll();
        structure = new Structure();
        itemsController = new ItemsController(this);

        ioController = new IOController(this);
        ioController.loadSettings();
        ioController.loadAbnormal();
        ioController.loadCategories(structure);

        // Category.map and the structure's id map are derived from the categories just loaded, so
        // they must follow loadCategories; the settings calls below likewise rely on loadSettings
        // having run.
        Category.map = Category.getMap(structure.getCategories());
        structure.recreateIdMap();

        structure.getSettings().updateGlobals();
        structure.getSettings().createStorage();
        structure.getSettings().clearTmp();
        // These controllers are created only after settings, categories and storage are ready,
        // each receiving this instance.
        gameInfoController = new GameInfoController(this);
        selectionController = new SelectionController(this);
        resourceController = new ResourceController(this);


        networkController = new NetworkController(this);


        mainViewController.checkRounded();
    }

    public MainViewController getMainViewController() {
        return mainViewController;
    }

    public void setMainViewController(MainViewController mainViewController) {
        this.mainViewController = mainViewController;
    }

    public Structure getStructure() {
        return structure;
    }

    public IOController getIoController() {
        return ioController;
    }

    public void setIoController(IOController ioController) {
        this.ioController = ioController;
    }

    public NetworkController getNetworkController() {
        return networkController;
    }

    public void setNetworkController(NetworkController networkController) {
        this.networkController = networkController;
    }

    /**
     * Replaces the loaded settings with fresh ones prepared by Settings.firstStart; storage is
     * created only if those carry a path, unlike setup, which calls createStorage unconditionally.
     */
    public void firstStart()
    {
        Settings s = new Settings();
        s.firstStart();
        structure.setSettings(s);
        if(structure.getSettings().getPath() != null)
            structure.getSettings().createStorage();
    }

    public ItemsController getItemsController() {
        return itemsController;
    }

    public void setItemsController(ItemsController itemsController) {
        this.itemsController = itemsController;
    }

    public Filter getActiveFilter() {
        return activeFilter;
    }

    public void setActiveFilter(Filter activeFilter) {
        this.activeFilter = activeFilter;
    }

    public GameInfoController getGameInfoController() {
        return gameInfoController;
    }
}
