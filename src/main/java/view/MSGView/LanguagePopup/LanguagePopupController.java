/*
 * Fetches a list of language files as JSON from a web link and shows them as
 * LanguageItemController rows. The constructor loads the FXML, captures the settings and runs
 * startUp on a new thread. startUp reads the "files" array, parses each entry into a LanguageItem,
 * keeps only the newest item per author and locale, and passes the list to displayLanguages on the
 * JavaFX thread. Rows call setNeedRefresh after a successful download, and noAction then asks the
 * settings view to refresh its languages before closing the popup. LanguageItem derives time,
 * author and locale from file names shaped like time_author…_x_locale.
 */
package view.MSGView.LanguagePopup;

import controller.NetworkController;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

import model.Settings;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.GlobalValues;
import utils.WebLinks;

import view.MainView.MainViewController;
import view.SettingsView.SettingsViewController;

public class LanguagePopupController extends BorderPane {

    private MainViewController mainViewController;
    private SettingsViewController settingsViewController;
    /**
     * Set to true by an item row after a successful download and read when the popup closes.
     */
    private boolean needRefresh = false;

    @FXML
    private ListView<LanguageItemController> activeList;

    @FXML
    private Label lable;

    /**
     * Captured once here, while getSettings reads the current settings again on each call.
     */
    private Settings settings;

    public LanguagePopupController(MainViewController mainViewController, SettingsViewController settingsViewController) {

        final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/MSGView/LanguagePopup/LanguagePopupView.fxml"));

        loader.setResources(GlobalValues.bundle);

        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        this.mainViewController = mainViewController;
        this.settingsViewController = settingsViewController;
        settings = mainViewController.getCentralController().getStructure().getSettings();

        lable.setWrapText(true);

        // The network request runs off the JavaFX thread so the popup can appear without waiting
        // for it.
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                startUp();
            }
        });

        t1.start();

    }

    private void startUp() {

        JSONObject obj = NetworkController.getJsonFromUrls(WebLinks.allLanguages);

        if (obj == null) {
            showMSG("Connection Error!");
            return;
        }

        if (!obj.has("files")) {
            showMSG("Empty Request!");
            return;
        }

        List<LanguageItem> languageItems = new ArrayList<>();

        JSONArray arr = obj.getJSONArray("files");

        for (int i = 0; i < arr.length(); i++) {
            JSONObject io = arr.getJSONObject(i);

            // Entries that lack either key are skipped.
            if (!io.has("file") || !io.has("link")) {
                continue;
            }

            LanguageItem item = new LanguageItem(io.getString("file"), io.getString("link"));
            // Items are skipped if their time is not a number or if no available Locale matches
            // their language code.
            if (item.isError() || item.getLocale() == null) {
                continue;
            }

            // The loop ends with addPos pointing to an older entry with the same author (ignoring
            // case) and locale, or newerListed set if a matching entry is as new or newer.
            // Example: with (x, de, time 100) already listed, an item (X, de, 200) replaces it,
            // but an item with time 100 or 50 is dropped.
            int addPos = -1;
            boolean newerListed = false;
            for (int j = 0; j < languageItems.size(); j++) {

                LanguageItem cur = languageItems.get(j);
                boolean sameAuthor = cur.getAuthor().toLowerCase().equals(item.getAuthor().toLowerCase());
                boolean sameLanguage = cur.getLocale().equals(item.getLocale());

                if (sameAuthor && sameLanguage && cur.getTime().before(item.getTime())) {
                    addPos = j;
                } else if (sameAuthor && sameLanguage) {
                    newerListed = true;
                }

            }

            if (newerListed) {
                continue;
            }

            if (addPos != -1) {
                // The older duplicate is removed and the newer one is appended at the end, so the
                // list does not keep the source order.
                languageItems.remove(addPos);
            }

            languageItems.add(item);

        }

        Platform.runLater(() -> displayLanguages(languageItems));

    }

    @FXML
    void noAction(ActionEvent event) {

        // The settings view is refreshed only if at least one download finished successfully.
        if (needRefresh) {
            settingsViewController.refreshLanguages();
        }

        mainViewController.closePopup();
    }

    public void showMSG(String text) {
        mainViewController.displayMessage(text, 2000, 200);
    }

    public Settings getSettings() {
        return mainViewController.getCentralController().getStructure().getSettings();
    }

    private void displayLanguages(List<LanguageItem> languageItems) {

        // Clearing first means a second call replaces the rows instead of adding duplicates.
        activeList.getItems().clear();

        for (LanguageItem item : languageItems) {
            LanguageItemController controller = new LanguageItemController(this, item, mainViewController);
            activeList.getItems().add(controller);
        }


    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * Holds one language file's metadata, parsed from its file name when the item is constructed;
     * error marks a name whose time part is not a number.
     */
    public static class LanguageItem {

        private String name;
        private Date time;
        private String author;
        private Locale locale;
        private String link;

        private String saveName;

        private boolean error = false;

        public LanguageItem(String name, String link) {
            // getBaseName drops any directory and the extension, so "1000_ab_cd_x_fr.properties"
            // becomes "1000_ab_cd_x_fr".
            this.name = FilenameUtils.getBaseName(name);
            this.link = link;

            calculate();
        }

        private void calculate() {
            // Trace for "1000_ab_cd_x_fr": the parts are [1000, ab, cd, x, fr], so the time is
            // "1000", the locale code is "fr", and the author is built from index 1 up to length
            // minus 3, giving " ab cd" with a leading space; the second-to-last part is never
            // used.
            String[] baseSplit = name.split("_");

            String timeString = baseSplit[0];
            String localString = baseSplit[baseSplit.length - 1];
            StringBuilder author = new StringBuilder();

            for (int i = 1; i < baseSplit.length - 2; i++) {
                author.append(" ").append(baseSplit[i]);
            }

            // Several available locales share a language code, such as fr, fr_FR and fr_CA, and
            // the last match in the array wins; locale stays null if nothing matches.
            for (Locale item : Locale.getAvailableLocales()) {
                if (item.getLanguage().toLowerCase().equals(localString.toLowerCase())) {
                    this.locale = item;
                }
            }

            try {
                this.time = new Date();
                // The time part is read as epoch milliseconds.
                long timeLong = Long.parseLong(timeString);
                time.setTime(timeLong);
            } catch (NumberFormatException e) {
                // On a parse failure author and saveName stay null, and startUp discards the item
                // through isError.
                error = true;
                return;
            }

            this.author = author.toString();
            // Example: locale code "fr" gives "language_fr.properties".
            saveName = "language_" + localString + ".properties";

        }

        public String getName() {
            return name;
        }

        public Date getTime() {
            return time;
        }

        public String getAuthor() {
            return author;
        }

        public Locale getLocale() {
            return locale;
        }

        public String getLocalString() {
            // Shows the language in English and in itself, for example "French/français"; locale
            // must be non-null.
            return locale.getDisplayLanguage(Locale.ENGLISH) + "/" + locale.getDisplayLanguage(locale);
        }

        public String getTimeString() {
            // The milliseconds are converted to seconds and read in UTC; only the day and the
            // month constant's name are shown, for example "1 JANUARY" for time 0.
            LocalDateTime localDateTime = LocalDateTime.ofEpochSecond(time.getTime() / 1000, 0, ZoneOffset.ofHours(0));

            return localDateTime.getDayOfMonth() + " " + localDateTime.getMonth().toString();
        }

        public boolean isError() {
            return error;
        }

        @Override
        public String toString() {
            return "Name: " + name + " | " +
                    "Author: " + author + " | " +
                    "Date: " + time.toString() + " | " +
                    "Language: " + locale.getDisplayLanguage() + "/" + locale.getDisplayLanguage(locale);
        }

        public String getLink() {
            return link;
        }

        public String getSaveName() {
            return saveName;
        }
    }

}
