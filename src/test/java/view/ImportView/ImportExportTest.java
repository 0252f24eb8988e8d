/*
 * Tests importing files dropped onto the main window and writing the mod list to CSV, over a Mods
 * folder holding one Hair package and one disabled script. start launches a web stub over a folder
 * with one blue chair.png, sets the headless screen size and starts the app once; stop ends that
 * process. A drop is a DragEvent built around a local dragboard. The CSV export answers its save
 * dialog by mocking FileChooser construction, so no real dialog opens. The tests share the app, so
 * the import test's new files are still present when the export tests count rows by
 * fastMap.size().
 */
package view.ImportView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

import com.opencsv.CSVReader;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import controller.ItemsController;
import testutil.App;
import testutil.ModFiles;
import testutil.WebStub;
import utils.GlobalValues;
import view.MSGView.ModList.ModListController;
import view.MSGView.ModList.TypeItem.CCListTypeItem;
import view.MainView.MainViewController;
import view.PackView.PackViewController;

/** J27 import of new CC by drag and drop, J42 export of the mod list as CSV. */
class ImportExportTest {
    static MainViewController main;
    /**
     * The web stub's process, kept so stop can destroy it after all tests.
     */
    static Process web;
    /**
     * Drop source of the import test; files still here after the import are the ones that were not
     * imported.
     */
    static File incoming = new File(App.WORK, "incoming");

    @BeforeAll
    static void start() throws Exception {
        File images = new File(App.WORK, "web-images");
        images.mkdirs();
        Files.write(new File(images, "chair.png").toPath(), ModFiles.png(0x0000ff));
        web = WebStub.start(images);
        // Screen size and depth for the headless platform, set before the app starts.
        System.setProperty("headless.geometry", "1280x1024-32");
        App.clean();
        ModFiles.cas(new File(App.MODS, "Hair/hair.package"), ModFiles.png(0xff0000));
        new File(App.MODS, "Scripts").mkdirs();
        // A disabled script; the export shows its NAME as script_x and builds its search link from
        // that.
        Files.write(new File(App.MODS, "Scripts/script_x.ts4scriptOFF").toPath(), new byte[]{'P', 'K'});
        App.settings();
        main = App.start();
    }

    @AfterAll
    static void stop() {
        web.destroy();
    }

    @Test
    void importsDroppedFilesOneByOneAndTheRestAtOnce() throws Exception {
        incoming.mkdirs();
        // Six files: a CAS package with a red thumbnail, four plain packages and a script, which
        // the import steps through as 1/6 and onwards.
        List<File> files = List.of(ModFiles.cas(new File(incoming, "Top.package"), ModFiles.png(0xff0000)),
                ModFiles.other(new File(incoming, "blue_chair.package")), ModFiles.other(new File(incoming, "plain.package")),
                ModFiles.other(new File(incoming, "skipme.package")), ModFiles.other(new File(incoming, "x1.package")),
                Files.write(new File(incoming, "x2.ts4script").toPath(), new byte[]{'P', 'K'}).toFile());
        App.fx(() -> main.getStage().setHeight(900));
        App.fx(drop(files));
        // The drop opens the import window as the overlay's center.
        ImportImprovedController imp = (ImportImprovedController) main.getOverlay().getCenter();
        HBox pics = at(imp, "#picHolder");
        // The first file shows its own thumbnail box once it has been read.
        App.waitFor(() -> pics.getChildren().contains(at(imp, "#vb_thumbnails")), 10);
        assertEquals("1/6", this.<Label>at(imp, "#labelStatus").getText());
        // Top.package is renamed NewTop, given a note and sent to Hair; the checks below expect
        // Hair/NewTop.package and the note under that name.
        App.fx(() -> {
            this.<TextField>at(imp, "#tf_name").setText("NewTop");
            this.<TextField>at(imp, "#tf_note").setText("top note");
            this.<ChoiceBox<String>>at(imp, "#cb_folders").setValue("Hair");
        });
        fire(imp, "#bt_next");
        // For blue_chair.package the window offers a web image box, which appears once the search
        // has answered; choosing Unsorted puts the file in the Mods root.
        App.waitFor(() -> pics.getChildren().contains(at(imp, "#vb_web")), 15);
        App.fx(() -> this.<ChoiceBox<String>>at(imp, "#cb_folders").setValue(GlobalValues.bundle.getString("general_unsorted")));
        fire(imp, "#bt_next");
        App.fx(() -> {
            // A primary click, with primaryButtonDown and stillSincePress set, on #vb_none picks
            // no image for plain.package, which is then renamed; its image is later stored with
            // the [NONE] prefix and image source 0.
            Event.fireEvent(at(imp, "#vb_none"), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, true, null));
            this.<TextField>at(imp, "#tf_name").setText("renamed");
        });
        // Next accepts renamed.package, Skip leaves skipme.package behind, and All imports
        // x1.package and x2.ts4script together, so the wait looks for the script both on disk and
        // in fastMap.
        fire(imp, "#bt_next");
        fire(imp, "#bt_Skip");
        fire(imp, "#bt_All");
        App.waitFor(() -> new File(App.MODS, "x2.ts4script").exists() && items().fastMap.containsKey("x2.ts4script"), 15);

        for (String f : List.of("Hair/NewTop.package", "blue_chair.package", "renamed.package", "x1.package"))
            assertTrue(new File(App.MODS, f).exists(), f);
        // Only the skipped file may remain, so each imported file must have left the drop folder.
        assertEquals(List.of("skipme.package"), Arrays.asList(incoming.list()));
        Properties notes = new Properties();
        // Notes are kept by file name in node.properties inside the Mods folder.
        notes.load(new FileReader(new File(App.MODS, "node.properties")));
        assertEquals("top note", notes.getProperty("NewTop.package"));
        File images = main.getCentralController().getStructure().getSettings().getImage();
        // Each image name starts with the source chosen in the import: [CC] for the package's own
        // thumbnail, [WEB] for the search result, [NONE] for no image.
        for (String f : List.of("[CC]NewTop.package.png", "[WEB]blue_chair.package.png", "[NONE]renamed.package.png"))
            assertTrue(new File(images, f).exists(), f);
        assertEquals(0, items().fastMap.get("renamed.package").getImageSource());
        // blue_chair, renamed and x1 went to the root, so an Unsorted pack must appear.
        App.waitFor(() -> main.getHomeViewController().getActiveList().stream().map(PackViewController::getName).toList().contains("Unsorted"), 10);
    }

    @Test
    void theImportWindowAnswersWhileTheWebSearchWaitsForItsServer() throws Exception {
        // Saved so the finally block can put the server back for the other tests.
        String server = System.getProperty("s4mm.server");
        // The search server here is a loopback socket that accepts a connection but never replies;
        // port 0 takes any free port.
        try (ServerSocket slow = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            System.setProperty("s4mm.server", "http://127.0.0.1:" + slow.getLocalPort());
            File lamp = ModFiles.other(new File(App.WORK, "incoming-slow/lamp.package"));
            App.fx(() -> main.getStage().setHeight(900));
            // Posted with runLater rather than App.fx so the test thread is free to accept the
            // search's connection.
            Platform.runLater(drop(List.of(lamp)));
            try (Socket search = slow.accept()) { // the search has asked and gets no answer yet
                // queued before the search's own answer, so it runs first unless the search holds the FX thread
                CompletableFuture<Boolean> noneChosen = new CompletableFuture<>();
                // This task can only run while the FX thread is free; it reads whether the third
                // child of #vb_none's first StackPane is visible, and false means no image has
                // been chosen yet.
                Platform.runLater(() -> {
                    VBox none = at(main.getOverlay().getCenter(), "#vb_none");
                    noneChosen.complete(((StackPane) none.getChildren().get(0)).getChildren().get(2).isVisible());
                });
                // A TimeoutException here means the FX thread stayed blocked while the search
                // waited for its answer.
                assertFalse(noneChosen.get(30, TimeUnit.SECONDS), "the FX thread waits for the web search");
            }
        } finally {
            // Restored whether the assertion passed or not, so later web searches reach the usual
            // server.
            System.setProperty("s4mm.server", server);
        }
        ImportImprovedController imp = (ImportImprovedController) main.getOverlay().getCenter();
        // Skipping the only dropped file must close the import window.
        fire(imp, "#bt_Skip");
        App.waitFor(() -> !(main.getOverlay().getCenter() instanceof ImportImprovedController), 10);
    }

    @Test
    void exportsChosenColumnsInOrderForAllModsOrTheSelection() throws Exception {
        File all = new File(App.WORK, "all.csv");
        // Item 6 is toggled, then moved to the top by six #bt_Up presses, each acting on the index
        // it has just reached. The item now at index 2 is then toggled too. The header must read
        // SEARCH, NAME, so columns follow the list order.
        List<String[]> rows = export(all, list -> {
            fire(list.get(6), "#checkBox");
            for (int i = 6; i > 0; i--) fire(list.get(i), "#bt_Up");
            fire(list.get(2), "#checkBox");
        }, items().fastMap.size() + 1);
        assertEquals(List.of("SEARCH", "NAME"), List.of(rows.get(0)));
        // For script_x.ts4scriptOFF the NAME cell is script_x, and SEARCH is a Google query for
        // "Sims script x", with the underscore turned into a space.
        assertTrue(rows.stream().anyMatch(r -> r[0].equals("https://www.google.com/search?q=Sims+script+x") && r[1].equals("script_x")));

        // With one mod selected the export writes only that mod, so two lines: the header and the
        // hair row.
        App.fx(() -> main.getCentralController().selectionController.addSelected(items().fastMap.get("hair.package")));
        rows = export(new File(App.WORK, "selection.csv"), list -> {}, 2);
        assertEquals(List.of("hair", "package"), List.of(rows.get(1)));
        // Cleared so the next export covers all mods again.
        App.fx(() -> main.getCentralController().selectionController.clearSelected());

        // a note with a comma stays one cell, an empty note in the last column stays a cell
        Files.writeString(new File(App.MODS, "node.properties").toPath(), "\nhair.package=imported, web image\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        rows = export(new File(App.WORK, "notes.csv"), list -> {
            fire(list.get(1), "#checkBox");
            fire(list.get(5), "#checkBox");
        }, items().fastMap.size() + 1);
        assertEquals(List.of("NAME", "NODE"), List.of(rows.get(0)));
        assertTrue(rows.stream().anyMatch(r -> List.of(r).equals(List.of("hair", "imported, web image"))));
        assertTrue(rows.stream().anyMatch(r -> List.of(r).equals(List.of("script_x", ""))));
    }

    /**
     * Callback that toggles and reorders the column items before saving; unlike Consumer it may
     * throw, as fire does.
     */
    interface Choice { void on(List<CCListTypeItem> list) throws Exception; }

    /** opens the export from the filter panel, lets choose the columns, answers the file chooser with csv */
    List<String[]> export(File csv, Choice choice, int lines) throws Exception {
        // The filter panel is created on the first press of #btFilter, so the button is fired only
        // while the holder is empty.
        if (main.getFilterHolder().getCenter() == null) App.fx(() -> App.<Button>find("#btFilter").fire());
        // The open button has no id used here, so it is found among all .button nodes by its
        // translated text.
        Button open = main.lookupAll(".button").stream().filter(n -> n instanceof Button b && b.getText().equals(GlobalValues.bundle.getString("filter_save_mod_list")))
                .map(n -> (Button) n).findFirst().orElseThrow();
        App.fx(open::fire);
        ModListController modList = (ModListController) main.getOverlay().getCenter();
        // choice gets the dialog's own item list, so its fire calls act on the rows that decide
        // the columns.
        choice.on(this.<ListView<CCListTypeItem>>at(modList, "#activeList_csv").getItems());
        App.fx(() -> {
            // mockConstruction only affects FileChooser objects built on the current thread, so it
            // is opened inside the FX task where #btSave builds the chooser. Each mock returns csv
            // from the save dialog and an empty list the code can add its extension filters to.
            try (MockedConstruction<FileChooser> chooser = Mockito.mockConstruction(FileChooser.class, (fc, context) -> {
                when(fc.getExtensionFilters()).thenReturn(FXCollections.observableArrayList());
                when(fc.showSaveDialog(any())).thenReturn(csv);
            })) {
                this.<Button>at(modList, "#btSave").fire();
            }
        });
        // The file may be written after #btSave returns, so it is read again until it has the
        // expected number of rows.
        App.waitFor(() -> read(csv).size() == lines, 10);
        return read(csv);
    }

    static List<String[]> read(File csv) {
        try (CSVReader reader = new CSVReader(new FileReader(csv))) {
            // readAll gives one String array per CSV line, with quoted commas kept inside their
            // cell.
            return reader.readAll();
        } catch (Exception e) {
            // A missing or half-written file counts as no rows, so the wait in export just keeps
            // polling.
            return List.of();
        }
    }

    /** a drop of the files on the main window's drag box */
    static Runnable drop(List<File> files) {
        // dragBox is looked up when drop is called; the returned Runnable is meant for the FX
        // thread, as both callers run it through App.fx or Platform.runLater.
        Node dragBox = App.find("#dragBox");
        return () -> {
            // Dragboard has no public constructor, so one over a local clipboard is built through
            // JavaFX's internal helpers.
            Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent content = new ClipboardContent();
            content.putFiles(files);
            board.setContent(content);
            // The drop carries the files with MOVE as transfer mode and no gesture source or
            // target.
            Event.fireEvent(dragBox, new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.MOVE, null, null, null));
        };
    }

    static ItemsController items() {
        return main.getCentralController().getItemsController();
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T at(Node parent, String id) {
        return (T) parent.lookup(id);
    }

    /**
     * Takes any ButtonBase, so it also fires the column checkboxes and arrow buttons of the mod
     * list.
     */
    void fire(Node parent, String id) throws Exception {
        ButtonBase button = at(parent, id);
        App.fx(button::fire);
    }
}
