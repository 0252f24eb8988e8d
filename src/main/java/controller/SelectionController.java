/*
 * Tracks which packages the user has selected, both as a set of packages and as a list of their
 * item views, and runs bulk actions on that selection. Every change that goes through update()
 * pushes the current set to the selected-panel of each active main view. Delete, move and category
 * actions open pop-ups on the main view controller. Moving files runs on a worker thread behind a
 * loading pop-up. When it finishes, it refreshes on the JavaFX thread every pack view that may
 * have gained or lost files.
 */
package controller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ListView;

import model.Package;

import utils.Basics;
import utils.GlobalValues;
import utils.PackageUtils;

import view.ItemViews.PackageItemViewController;
import view.MSGView.Loading.LoadingViewController;
import view.MainView.MainViewController;
import view.PackView.PackViewController;

public class SelectionController {
    // General Selection stuff
    private CentralController centralController;
    private MainViewController mainViewController;

    /**
     * Item acted on through a single-item action. moveItemsToFolder also refreshes its pack view
     * when exactly one package is moved.
     */
    private PackageItemViewController singleItem = null;
    /**
     * Packages can be selected without a view via addSelected(Package), so this set may hold more
     * entries than selectedItems.
     */
    private Set<Package> selected = new HashSet<>();
    /**
     * Kept in the order items were added, because shiftSelect treats the second-to-last entry as
     * the anchor of a range selection.
     */
    private List<PackageItemViewController> selectedItems =  new ArrayList<>();

    public SelectionController(CentralController centralController) {
        this.centralController = centralController;
        mainViewController = centralController.getMainViewController();
    }

    // Selection stuff
    public void addSelected(PackageItemViewController item) {
        // The contains check keeps each view once, so the list index used by shiftSelect is not
        // skewed by repeated clicks.
        if (!selectedItems.contains(item)) {
            selectedItems.add(item);
        }
        selected.add(item.getPack());
        update();
    }

    /**
     * Adds only to the package set, so getPackageViewItem will not find a view for this package.
     */
    public void addSelected(Package p) {
        selected.add(p);
        update();
    }

    public void removeSelected(PackageItemViewController item) {
        selected.remove(item.getPack());
        // Removes by package as well, so any other view of an equal package also stops counting as
        // selected.
        selectedItems.remove(item);
        update();
    }

    public void clearSelected() {
        singleItem = null;
        // Views are unmarked before the list is cleared, because afterwards they could no longer
        // be reached.
        for (PackageItemViewController item : selectedItems) item.setSelected(false);
        selectedItems.clear();
        selected.clear();
        update();
    }

    /**
     * Same reset as clearSelected but without update(), so the selected-panels keep showing the
     * old selection until something calls update().
     */
    public void simpleClearSelected() {
        singleItem = null;
        for (PackageItemViewController item : selectedItems) item.setSelected(false);
        selectedItems.clear();
        selected.clear();
    }

    /**
     * Expects the clicked item to be already appended as the last entry, so the item before it is
     * the range start. With fewer than two entries nothing happens.
     */
    public void shiftSelect(PackageItemViewController item) {
        System.out.println("Hallo 0");
        if(selectedItems.size() < 2) return;
        System.out.println("Hallo 1");
        PackageItemViewController lastItem = selectedItems.get(selectedItems.size() - 2);

        // A range is only built inside one pack view. Items from different views, or from no view,
        // are ignored.
        if (item.getPackViewController() != lastItem.getPackViewController()) return;
        System.out.println("Hallo 2");

        if (item.getPackViewController() == null) return;
        System.out.println("Hallo 3");
        // selectShift changes UI state, so it is deferred to the JavaFX application thread.
        Platform.runLater(() -> item.getPackViewController().selectShift(item, lastItem));
    }

    // Handling of Actions
    public void deleteSingleItem(PackageItemViewController item) {
        // Remembered so later steps know which view the single deletion came from.
        singleItem = item;
        mainViewController.openDeletePopUp(item.getPack());
    }

    public void moveSingleItem(PackageItemViewController item) {
        List<Package> li = new ArrayList<>();
        li.add(item.getPack());
        mainViewController.openMovePopUp(li);
    }

    /**
     * Applies the active state to every selected package, then redraws the selected views to show
     * it. clearSelected runs last, because the loops need the selection intact.
     */
    public void loadAllSelected(boolean load) {
        for (Package item : selected) {
            PackageUtils.setActiveState(item, load);
        }

        for (PackageItemViewController item : selectedItems) {
            item.showIfActive();
        }
        mainViewController.updateLoadedUnloaded();
        clearSelected();
    }

    /**
     * Drops only the view. Its package stays in the selected set.
     */
    public void removePackItemView(PackageItemViewController it) {
        selectedItems.remove(it);
    }

    public void openSwap() {
        // Copies the set so the pop-up works on a snapshot that later selection changes do not
        // alter.
        mainViewController.openMovePopUp(new ArrayList<>(selected));
    }

    public void openDelete() {
        mainViewController.openDeletePopUp(new ArrayList<>(selected));
    }

    public void editCategories(PackageItemViewController item) {
        singleItem = item;
        List<Package> list = new ArrayList<>();
        list.add(item.getPack());
        mainViewController.openCategoriesPopUp(list);
    }

    public void editCategories() {
        mainViewController.openCategoriesPopUp(new ArrayList<>(selected));
    }

    /**
     * Each check is independent, so every view that reports itself active gets the same live set.
     */
    public void update() {
        if (mainViewController.isFolderActive()) mainViewController.getFolderViewController().updateSelectedPanel(selected);
        if (mainViewController.isHomeActive()) mainViewController.getHomeViewController().updateSelectedPanel(selected);
        if (mainViewController.isTrayActive()) mainViewController.getTrayViewController().updateSelectedPanel(selected);
    }

    public void moveSelectedItemsToFolder(File destination) {
        moveItemsToFolder(new ArrayList<>(selected), destination);
    }

    /**
     * Returns the started thread so a caller can wait for the move to finish. The loading pop-up
     * is opened before the thread starts and closed at its end on the JavaFX thread.
     */
    public Thread moveItemsToFolder(List<Package> list, File destination){
        LoadingViewController loadingViewController = new LoadingViewController(mainViewController, null);
        loadingViewController.setText(GlobalValues.bundle.getString("pop_loading_move"));
        mainViewController.openCustomLoadingPopUp(loadingViewController);
        Thread move = new Thread(new Runnable() {
            @Override
            public void run() {
                List<PackViewController> controllers = new ArrayList<>();
                int index = 0;
                int size = list.size();
                // Collects pack views to redraw. These are the views related to the packages, plus
                // the view of each package's selected item view, plus the single item's view when
                // one package is moved.
                controllers.addAll(Basics.getRelatedControllers(list, mainViewController));
                for (Package item : list) {
                    PackViewController c = null;
                    // Only views in selectedItems are found, so packages selected without a view
                    // add no controller here.
                    PackageItemViewController it = getPackageViewItem(item);
                    if (it != null) c = it.getPackViewController();

                    if (c != null && !controllers.contains(c)) {controllers.add(c);}
                    if (list.size() == 1)if(singleItem != null) if(singleItem.getPackViewController() != null) controllers.add(singleItem.getPackViewController());

                    // A failed rename is logged and skipped, and the loop goes on with the next
                    // package.
                    if (!moveItem(item, destination)) System.out.println("Move not done!!!!");
                    // Reports progress before index is incremented. With 3 packages the calls are
                    // (3,0), (3,1), (3,2), and the call after the loop sends (3,3).
                    loadingViewController.updateUI(size, index);
                    index++;
                }
                System.out.println("Size-Controllers: " + controllers.size());
                loadingViewController.updateUI(size, index);

                List<PackViewController> activeList = null;
                // Destination views are only looked for in the home view, and only when it is
                // active.
                if (mainViewController.isHomeActive()) activeList = mainViewController.getHomeViewController().getActiveList();
                if (activeList != null) {
                    boolean found = false;
                    for (PackViewController i : activeList) {
                        String pPath = i.getBase().getAbsolutePath();
                        // A view whose base path equals the destination's absolute path needs a
                        // redraw, since it receives the files.
                        if (pPath.compareTo(destination.getAbsolutePath()) == 0) {
                            if (!controllers.contains(i)) {
                                controllers.add(i);
                            }
                            found = true;
                        } else {
                            // Path.startsWith compares whole path components, so a base of /a/b
                            // matches /a/b/c but not /a/bc. Unsorted views are excluded from this
                            // parent match.
                            if (destination.getAbsoluteFile().toPath().startsWith(pPath) && !i.isUnsorted()) {
                                if (!controllers.contains(i)) {
                                    controllers.add(i);
                                }
                                found = true;
                            }
                        }
                    }
                    // No existing view shows the destination, so a new pack view is created for it
                    // unless the settings hide that folder.
                    if (!found) {
                        if (!centralController.getStructure().getSettings().isFolderHidden(destination)) {
                            if (mainViewController.isHomeActive()) {
                                ListView<Node> listView = null;
                                if (mainViewController.isHomeActive())
                                    listView = mainViewController.getHomeViewController().getRealActiveList();
                                PackViewController newController = new PackViewController(destination, centralController, false, false, listView);
                                newController.recalculateNameComplete();
                                if (listView != null) {
                                    if (listView.getItems().size() == 0) {
                                        Platform.runLater(() -> mainViewController.getHomeViewController().getRealActiveList().getItems().add(newController));
                                    } else {
                                        int addIndex = -1;
                                        // Finds the first pack view that is unsorted or whose name
                                        // sorts after the new one. Nodes of any other exact class
                                        // are skipped. For existing names Alpha and Gamma, a new
                                        // Beta gets index 1.
                                        for (int i = 0; i < listView.getItems().size() && addIndex == -1; i++) {
                                            Node node = listView.getItems().get(i);
                                            if (node.getClass() == PackViewController.class) {
                                                PackViewController cur = (PackViewController) node;
                                                String name = cur.getName();
                                                if (cur.isUnsorted()) {
                                                    addIndex = i;
                                                } else if (name.compareTo(newController.getName()) > 0) {
                                                    addIndex = i;
                                                }
                                            }
                                        }
                                        // An index of -1 means no position was found, so the new
                                        // view is appended.
                                        int insertAt = addIndex != -1 ? addIndex : listView.getItems().size(); // sorts last: at the end
                                        Platform.runLater(() -> mainViewController.getHomeViewController().getRealActiveList().getItems().add(insertAt, newController));
                                    }
                                }
                            }
                        }
                    }
                }

                // Each redraw is queued on the JavaFX thread, because this loop runs on the worker
                // thread.
                for (PackViewController item : controllers) {
                    Platform.runLater(() -> {
                        item.setChange(true);
                        item.redoGrid();
                    });
                }
                if (mainViewController.isFolderActive()) mainViewController.getFolderViewController().recalculateLast();
                Platform.runLater(()->{mainViewController.closePopup();});
            }
        });
        move.start();
        return move;
    }

    private boolean moveItem(Package item, File des) {
        File fi = item.getFile();

        // Keeps the file name and only changes its parent folder.
        File aim = new File(des.getAbsolutePath() + File.separator + fi.getName());

        // File.renameTo reports failure as false rather than throwing. The package's file is
        // updated only after a successful rename.
        boolean suc = fi.renameTo(aim);
        if (suc){
            item.setFile(aim);
            return true;
        }
        return false;
    }

    // Getter and Setter -----------------------------------------------------------------------------------
    public PackageItemViewController getPackageViewItem(Package pack) {
        // Linear search over selected item views by equals. Returns null when no view matches.
        if(pack == null) return null;
        for (PackageItemViewController item : selectedItems) {
            if (item.getPack() != null) if (pack.equals(item.getPack())) return item;
        }
        return null;
    }

    public boolean packIsSelected(Package p) {
        return selected.contains(p);
    }

    public PackageItemViewController getSingleItem() {
        return singleItem;
    }

    public void setSingleItem(PackageItemViewController singleItem) {
        this.singleItem = singleItem;
    }

    /**
     * Returns the live set, so callers see and can change the selection directly.
     */
    public Set<Package> getSelected() {
        return selected;
    }
}
