/*
 * Represents one downloadable language file as a list row that can belong to one of two owners:
 * the language popup or the start guide's language controller. Each constructor loads the same
 * FXML and sets only its own owner field, and downloadThis branches on which one is non-null.
 * setUp fills the locale, author and date labels and wires the download button. downloadThis
 * disables the button, downloads on a background thread using the owner's settings, then reports
 * the result back on the JavaFX thread, either through the popup's messages and refresh flag or
 * through the start guide's handleResult.
 */
package view.MSGView.LanguagePopup;

import controller.NetworkController;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import utils.GlobalValues;

import view.MainView.MainViewController;
import view.SplashView.StartGuide.SGLanguageController;

public class LanguageItemController extends AnchorPane {

    /**
     * Non-null only when the first constructor was used.
     */
    private LanguagePopupController languagePopupController;
    /**
     * Non-null only when the second constructor was used.
     */
    private SGLanguageController languagePopupController_sgl;
    private LanguagePopupController.LanguageItem languageItem;
    private MainViewController mainViewController;

    @FXML
    private Label l_locale;

    @FXML
    private Label l_author;

    @FXML
    private Label l_date;

    @FXML
    private Button downloadButton;



    public LanguageItemController(LanguagePopupController languagePopupController,
                                  LanguagePopupController.LanguageItem languageItem,
                                  MainViewController mainViewController) {

        final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/MSGView/LanguagePopup/LanguageItemView.fxml"));

        loader.setResources(GlobalValues.bundle);

        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        this.languageItem = languageItem;
        this.languagePopupController = languagePopupController;
        this.mainViewController = mainViewController;

        Platform.runLater(this::setUp);
    }

    public LanguageItemController(SGLanguageController languagePopupController,
                                  LanguagePopupController.LanguageItem languageItem,
                                  MainViewController mainViewController) {

        final FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/view/MSGView/LanguagePopup/LanguageItemView.fxml"));

        loader.setResources(GlobalValues.bundle);

        loader.setRoot(this);
        loader.setController(this);

        try {
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }

        this.languageItem = languageItem;
        this.languagePopupController_sgl = languagePopupController;
        this.mainViewController = mainViewController;

        Platform.runLater(this::setUp);
    }

    /**
     * Runs on the JavaFX thread after construction, so all FXML labels are available.
     */
    private void setUp() {

        l_author.setText(languageItem.getAuthor());
        l_locale.setText(languageItem.getLocalString());

        // Example: an item whose time is epoch zero shows "(1 JANUARY)".
        l_date.setText("(" + languageItem.getTimeString() + ")");

        downloadButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                downloadThis();
            }
        });

    }


    public void downloadThis() {

        // Disabling first stops repeated clicks from starting parallel downloads of the same file.
        downloadButton.setDisable(true);

        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {

                // A code of 0 is treated as success below; if neither owner were set it would stay
                // 0.
                int code = 0;

                if (languagePopupController != null) {
                    code = NetworkController.downloadLanguage(languageItem, languagePopupController.getSettings());
                }

                // Start guide rows get their settings through the start guide's main view
                // controller instead of the popup.
                if (languagePopupController_sgl != null) {
                    code = NetworkController.downloadLanguage(languageItem,
                            languagePopupController_sgl.getController().getMainViewController().getCentralController().getStructure().getSettings());
                }

                // The lambda needs an effectively final copy of the result code.
                int finalCode = code;
                // The button and owner updates have to happen on the JavaFX thread, not the
                // download thread.
                Platform.runLater(() -> {

                    if (languagePopupController != null) {
                        if (finalCode == 0) {
                            //OK
                            downloadButton.setVisible(false);
                            // Marks the popup so that closing it refreshes the settings view's
                            // language list.
                            languagePopupController.setNeedRefresh(true);
                            languagePopupController.showMSG("Download completed!");
                        } else {
                            //Error
                            downloadButton.setDisable(false);
                            languagePopupController.showMSG("Download Failed!");
                        }

                    } else {
                        // In the start guide branch, a failure does not re-enable the button here;
                        // the code is handed to handleResult.
                        if (finalCode == 0) {
                            //OK
                            downloadButton.setVisible(false);
                        }
                        languagePopupController_sgl.handleResult(finalCode);
                    }
                });
            }
        });
        t1.start();
    }
}
