/*
 * Start-guide page for choosing the interface language and listing downloadable translations. The
 * choice box is filled on the FX thread from the installed resource bundles. Picking an entry
 * swaps GlobalValues.bundle, stores the locale in the shared settings and calls updateGlobals.
 * Meanwhile a background thread fetches the remote language index, keeps only the newest file per
 * author and language, and hands that list back to the FX thread, which builds one
 * LanguageItemController row per item. handleResult reloads the choice box when its value is 0 and
 * otherwise shows the failure box.
 */
package view.SplashView.StartGuide;

import controller.NetworkController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import model.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.GlobalValues;
import utils.LanguageHelper;
import utils.WebLinks;

import view.MSGView.LanguagePopup.LanguageItemController;
import view.MSGView.LanguagePopup.LanguagePopupController;

public class SGLanguageController extends VBox {
    @FXML
    private ChoiceBox<String> cb_language;
    @FXML
    private ListView<LanguageItemController> lv_language;

    @FXML
    private VBox vb_fail;

    private Settings settings;
    private StartGuideController startGuideController;

    /**
     * Keyed by the display name shown in the choice box so a selection can be turned back into its
     * bundle; if two bundles produce the same name, the later one wins.
     */
    private HashMap<String, ResourceBundle> localeHashMap = new HashMap<>();
    private String locale;

    public SGLanguageController(StartGuideController controller) {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/SplashView/StartGuide/SGLanguageView.fxml"));
        loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        this.startGuideController = controller;
        this.settings = controller.getSettings();
        // setup_CB is deferred to the FX thread, while setup_LV runs on its own thread so the
        // network fetch does not block the UI; its results come back through runLater.
        Platform.runLater(this::setup_CB);
        Thread t1 = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        setup_LV();
                    }
                }
        );
        t1.start();
    }

    private void setup_CB() {
        // Clearing both the items and the map lets setup_CB run again from handleResult without
        // duplicating entries.
        cb_language.getItems().clear();
        localeHashMap.clear();

        Set<ResourceBundle> resourceBundles = LanguageHelper.getBundleSetRefresh();

        for(ResourceBundle resourceBundle : resourceBundles) {
            // The name joins the English and native display names, for example a German bundle
            // gives "German/Deutsch".
            String name = resourceBundle.getLocale().getDisplayName(Locale.ENGLISH) + "/" + resourceBundle.getLocale().getDisplayName(resourceBundle.getLocale());

            // A bundle with an empty locale yields two empty names joined by "/", so the length is
            // 1, and it is shown with the localized "system" label instead.
            if (name.length() == 1)
                name = GlobalValues.bundle.getString("settings_system");
            cb_language.getItems().add(name);
            localeHashMap.put(name, resourceBundle);

            // The entry matching the current bundle's language is preselected before the listener
            // is attached, so this preselection does not write the settings.
            if (resourceBundle.getLocale().getLanguage().equals(GlobalValues.bundle.getLocale().getLanguage())) {
                cb_language.setValue(name);
            }
        }

        cb_language.getSelectionModel().selectedIndexProperty().addListener(
                new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        int i = (int) newValue;
                        if (i >= 0 && i < cb_language.getItems().size()) {
                            String v = cb_language.getItems().get(i);
                            GlobalValues.bundle = localeHashMap.get(v);
                            // The comparison uses the newly selected bundle's settings_system
                            // text, because GlobalValues.bundle was swapped on the previous line.
                            // A match stores an empty locale, otherwise the language code such as
                            // "de" is stored.
                            if (v.equals(GlobalValues.bundle.getString("settings_system")))
                                locale = "";
                            else
                                locale = GlobalValues.bundle.getLocale().getLanguage();
                            settings.setLocale(locale);
                            settings.updateGlobals();
                        }
                    }
                }
        );
    }

    private void setup_LV() {
        JSONObject obj = NetworkController.getJsonFromUrls(WebLinks.allLanguages);
        // Stops early when the fetch returns null or the reply has no "files" array, leaving the
        // list empty.
        if (obj == null) {
            showMSG("Connection Error!");
            return;
        }
        if (!obj.has("files")) {
            showMSG("Empty Request!");
            return;
        }
        List<LanguagePopupController.LanguageItem> languageItems = new ArrayList<>();
        JSONArray arr = obj.getJSONArray("files");

        for (int i = 0; i < arr.length(); i++) {
            JSONObject fileObj = arr.getJSONObject(i);
            if (fileObj.has("file") && fileObj.has("link")) {
                LanguagePopupController.LanguageItem item = new LanguagePopupController.LanguageItem(fileObj.getString("file"), fileObj.getString("link"));
                // Entries that fail to parse or have no locale are skipped, as are entries missing
                // "file" or "link".
                if (item.isError() || item.getLocale() == null) {
                    continue;
                }
                // Replace an older entry of the same author and language; skip this one if a newer is listed
                int addPos = -1;
                boolean newerListed = false;
                // Authors are compared case-insensitively. Example: the list holds an "A"/de entry
                // with time 1, and a new "a"/de entry with time 2 arrives; the older time sets
                // addPos, so the first entry is removed and the new one appended. If the listed
                // entry's time were equal or later, newerListed would drop the new item instead.
                for (int j = 0; j < languageItems.size(); j++) {
                    LanguagePopupController.LanguageItem cur = languageItems.get(j);
                    boolean sameAuthor = cur.getAuthor().toLowerCase().equals(item.getAuthor().toLowerCase());
                    boolean sameLanguage = cur.getLocale().equals(item.getLocale());
                    if (sameAuthor && sameLanguage) {
                        if (cur.getTime().before(item.getTime())) {
                            addPos = j;
                        } else {
                            newerListed = true;
                        }
                    }
                }
                if (newerListed) {
                    continue;
                }
                if (addPos != -1) {
                    languageItems.remove(addPos);
                }
                languageItems.add(item);
            }
        }
        // The rows are built on the FX thread, because this method runs on the background thread.
        Platform.runLater(() -> displayLanguages(languageItems));
    }

    private void displayLanguages(List<LanguagePopupController.LanguageItem> languageItems) {
        lv_language.getItems().clear();
        for (LanguagePopupController.LanguageItem item : languageItems) {
            LanguageItemController controller = new LanguageItemController(this, item, startGuideController.getMainViewController());
            lv_language.getItems().add(controller);
        }
    }

    public void showMSG(String text) {
    }

    public void handleResult(int value) {
        if (value == 0) {
            Platform.runLater(this::setup_CB);
        }
        // vb_fail is shown for any nonzero value and hidden for 0.
        vb_fail.setVisible((value != 0));
    }

    public StartGuideController getController() {
        return startGuideController;
    }
}
