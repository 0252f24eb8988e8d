/*
 * Builds the settings pane from its FXML layout and ties its controls to the shared Settings
 * object held by the central controller. The constructor loads the layout with this object as both
 * root and controller, then defers setUp to a later FX pulse. setUp copies the current settings
 * into the controls and attaches the handlers. Most options are on/off button pairs: the button
 * for the current state is disabled, and most change methods flip both buttons, write the Settings
 * field and copy it into a GlobalValues flag read elsewhere. Numeric fields apply after a pause in
 * typing, and path choosers check a pick before storing it.
 */
package view.SettingsView;

import controller.CentralController;
import controller.IOController;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import model.Enums.LoadingType;
import model.Settings;

import utils.Basics;
import utils.GlobalValues;
import utils.LanguageHelper;
import utils.WebLinks;

import view.MainView.MainViewController;
import view.SettingsView.SlotSettings.SlotSettingsViewController;

public class SettingsViewController extends VBox { 
    		
	@FXML
	private TextField pathTextField;
	
	@FXML
	private TextField pathS4S;
	
	@FXML
	private TextField tf_maxItems;
	
	@FXML
	private TextField pathGame;
	
	@FXML
	private TextField pathSimsFolder;
	
	@FXML
	private TextField pathTrayFolder;
	
	@FXML
	private TextField tf_maxItemsPerPage;
	
	@FXML
	private TextField tf_maxFolderDepth;
	
	@FXML
	private Button bt_dark_off;
	
	@FXML
	private Button bt_dark_on;
	
	@FXML
	private Button bt_ko_on;
	
	@FXML
	private Button bt_ko_off;
	
	@FXML
	private Button chpS4S;
	
	@FXML
	private Button chpGame;
	
	@FXML
	private Button bt_sN_off;

	@FXML
	private Button bt_sN_on;
	
	@FXML
	private Button bt_RC_off;
	
	@FXML
	private Button bt_RC_on;
	
	@FXML
	private Button bt_ti_on;
	
	@FXML
	private Button bt_ti_off;
	
	@FXML
	private Button bt_dL_on;
	
	@FXML
	private Button bt_dL_off;
	
	@FXML
	private Button bt_mS_on;
	
	@FXML
	private Button bt_mS_off;
		
	@FXML
	private Button bt_sc_on;
	
	@FXML
	private Button bt_sc_off;
	
	@FXML
	private Button bt_sz_on;
	
	@FXML
	private Button bt_sz_off;
	
	@FXML
	private Button btGetLanguages;
	
	@FXML
	private Button bt_cc_off;
	
	@FXML
	private Button bt_cc_on;
	
	@FXML
	private Button btOpenTheme;
	
	@FXML
	private Button bt_ct_on;
	
	@FXML
	private Button bt_ct_off;
	
	@FXML
	private Button bt_page_off;
		
	@FXML
	private Button bt_page_on;
	
	@FXML
	private Button bt_play_on;
	
	@FXML
	private Button bt_play_off;
		
	@FXML
	private Button bt_dpi_off;
		
	@FXML
	private Button bt_dpi_on;
			
	@FXML
	private Button bt_relations_on;
		
	@FXML
	private Button bt_relations_off;
	
	@FXML
	private Slider sizeSlider;
	
	@FXML
	private ChoiceBox<String> ch_language;
	
	@FXML
	private VBox slotColorHolder;
	
	@FXML
	private VBox vHolder;
	
	@FXML
	private VBox vGeneral;
	
	@FXML
	private VBox vBehavior;
	
	@FXML
	private VBox vApparence;
	
	@FXML
	private VBox themeBox;
	
	@FXML
	private Button cb_gen;
	
	@FXML
	private Button cb_beh;
	
	@FXML
	private Button cb_app;

	@FXML
	private Label translation;
	
	@FXML
	private Label s4sLabel;
	
	@FXML
	private Label gameListVersion;
	
	@FXML
	private Label lGameFolder;
		
	/**
	 * Maps each entry shown in the language choice box to its bundle, so the selection listener
	 * can turn the chosen text back into a bundle; two bundles with the same display text would
	 * overwrite each other.
	 */
	private HashMap<String, ResourceBundle> localeHashMap = new HashMap<String, ResourceBundle>();
	
    public CentralController centralController;
	
	public MainViewController mainViewController;
    
	/**
	 * Value copied into GlobalValues.smallNBOffset while the small navigation bar is on; 0 is
	 * written when it is off.
	 */
	private int snbOffset = 167;
	
	public SettingsViewController(MainViewController mainViewController) {
		
		// The bundle must be set before load so that resource keys in the layout resolve to the
		// current language.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/SettingsView/SettingsView.fxml"));
		loader.setResources(GlobalValues.bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            // If loading fails, only the message is printed and construction continues with the
            // injected fields left unset.
            loader.load();
        } catch (IOException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        }
        
        // Both controller references are assigned before setUp is queued, because setUp and every
        // handler reach the settings and the main view through them.
        this.mainViewController = mainViewController;
        this.centralController = mainViewController.getCentralController();
         
        // These labels are switched to the mac wording after load, because load fills them with
        // the default keys.
        if (GlobalValues.isMac) {
        	s4sLabel.setText(GlobalValues.bundle.getString("settings_s4s_path_mac"));
        	lGameFolder.setText(GlobalValues.bundle.getString("settings_gameFolder_path_mac"));
        }
        
		// Control setup runs on a later FX pulse, not inside the constructor.
		Platform.runLater(this::setUp);
		
	}
	
	/**
	 * Reads one Settings instance and captures it in every handler lambda, so all later changes go
	 * to that same object rather than to a fresh lookup.
	 */
	public void setUp() {
		
		double vs = 1.0;
		// Non-supporters see the theme section dimmed to 0.4 opacity; its buttons are only wired
		// further down when GlobalValues.isSupporter is true.
		if (!GlobalValues.isSupporter) vs = 0.4;
		themeBox.setOpacity(vs);
		
		Settings s = centralController.getStructure().getSettings();
				
	    pathTextField.setText(s.getPath());
		
		if (s.getS4sPath() != null)
			pathS4S.setText(s.getS4sPath());
		if (s.getTrayFolderPath() != null)
			pathTrayFolder.setText(s.getTrayFolderPath());
		// Game and Sims folder paths are skipped when null or empty, which leaves the field's
		// layout text in place.
		if (s.getGamePath() != null && s.getGamePath().length() != 0)
			pathGame.setText(s.getGamePath());
		if (s.getSimsFolderPath() != null && s.getSimsFolderPath().length() != 0)
			pathSimsFolder.setText(s.getSimsFolderPath());
		
		// The keep-open pair gets no lambda here; its handlers are the @FXML methods
		// bt_ko_on_action and bt_ko_off_action.
		boolean ko = s.isKeepPacksOpen();
		bt_ko_on.setDisable(ko);
		bt_ko_off.setDisable(!ko);

		bt_sN_on.setDisable(s.isSmallNavBar());
		bt_sN_off.setDisable(!s.isSmallNavBar());
		// The global offset is set at startup as well as on toggle, so it matches the saved
		// setting before the user touches the buttons.
		if (s.isSmallNavBar()) {
			GlobalValues.smallNBOffset= snbOffset;
		}
		
		bt_sN_on.setOnAction(event -> {
			changeSmallNavBar(s, true);
		});
		bt_sN_off.setOnAction(event -> {
			changeSmallNavBar(s, false);
		});
		
		bt_RC_off.setDisable(!s.isRoundedCorners());
		bt_RC_on.setDisable(s.isRoundedCorners());
		bt_RC_on.setOnAction(event -> {
			changeRoundedCorners(s, true);
		});
		bt_RC_off.setOnAction(event -> {
			changeRoundedCorners(s, false);
		});
		
		bt_dark_off.setDisable(!s.isDarkMode());
		bt_dark_on.setDisable(s.isDarkMode());
		bt_dark_on.setOnAction(event -> {
			changeDarkMode(s, true);
		});
		bt_dark_off.setOnAction(event -> {
			changeDarkMode(s, false);
		});
		
		bt_ti_on.setDisable(s.isTextImage());
		bt_ti_off.setDisable(!s.isTextImage());
		bt_ti_on.setOnAction(e -> {
			changeTextImage(s, true);
		});
		bt_ti_off.setOnAction(e -> {
			changeTextImage(s, false);
		});
		
		bt_dL_on.setDisable(s.isLoadDisplay());
		bt_dL_off.setDisable(!s.isLoadDisplay());		
		bt_dL_on.setOnAction(event -> {
			changeDisplayLoad(s, true);
		});
		bt_dL_off.setOnAction(event -> {
			changeDisplayLoad(s, false);
		});
		
		bt_mS_on.setDisable(s.isSubfolderMove());
		bt_mS_off.setDisable(!s.isSubfolderMove());
		bt_mS_on.setOnAction(event -> {
			changeSubfolderMove(s, true);
		});
		bt_mS_off.setOnAction(event -> {
			changeSubfolderMove(s, false);
		});
		
		bt_sc_on.setDisable(s.isSlotColors());
		bt_sc_off.setDisable(!s.isSlotColors());
		// The slot color panel is built one pulse later still and only when the option is on; the
		// holder is cleared first so at most one panel is present.
		Platform.runLater(() -> {
			if (s.isSlotColors()) {
				slotColorHolder.getChildren().clear();
				slotColorHolder.getChildren().add(new SlotSettingsViewController(this, s));
			}
		});
		bt_sc_on.setOnAction(event -> {
			changeSlotColors(s, true);
		});
		bt_sc_off.setOnAction(event -> {
			changeSlotColors(s, false);
		});		

		bt_sz_on.setDisable(s.isSmallZoom());
		bt_sz_off.setDisable(!s.isSmallZoom());		
		bt_sz_on.setOnAction(event -> {
			changeSmallZoom(s, true);
		});
		bt_sz_off.setOnAction(event -> {
			changeSmallZoom(s, false);
		});
		
		bt_cc_on.setDisable(s.isCheckLocalThumbCacheAtStart());
		bt_cc_off.setDisable(!s.isCheckLocalThumbCacheAtStart());
		
		bt_cc_on.setOnAction(event -> {
			changeCheckThumbCacheOnStartup(s, true);
		});
		bt_cc_off.setOnAction(event -> {
			changeCheckThumbCacheOnStartup(s, false);
		});
		
		bt_relations_on.setDisable(s.isCheckRelationsAtStart());
		bt_relations_off.setDisable(!s.isCheckRelationsAtStart());
		
		bt_relations_on.setOnAction(event -> {
			changeRelationsOnStartup(s, true);
		});
		bt_relations_off.setOnAction(event -> {
			changeRelationsOnStartup(s, false);
		});
		
		bt_page_on.setDisable(s.isUsePages());
		bt_page_off.setDisable(!s.isUsePages());
		
		bt_page_on.setOnAction(event -> {
			changeUsePages(s, true);
		});
		bt_page_off.setOnAction(event -> {
			changeUsePages(s, false);
		});
		
		bt_play_on.setDisable(s.isDisplayPlayGame());
		bt_play_off.setDisable(!s.isDisplayPlayGame());
		
		bt_play_on.setOnAction(event -> {
			changeDisplayPlayButton(s, true);
		});
		bt_play_off.setOnAction(event -> {
			changeDisplayPlayButton(s, false);
		});
		
		// The dpi pair is not driven by Settings; its state comes from whether IOController finds
		// its dpi file.
		boolean useDpi = IOController.dpiEnableFileExists();
		
		bt_dpi_on.setDisable(!useDpi);
		bt_dpi_off.setDisable(useDpi);
		
		bt_dpi_on.setOnAction(event -> {
			changeDpi(true);
		});
		bt_dpi_off.setOnAction(event -> {
			changeDpi(false);
		});
		
		// Text input is applied 500 ms after the last change; a pending timer is restarted
		Timeline[] timeline = new Timeline[]{new Timeline()};
		
		tf_maxItemsPerPage.setText("" + s.getMaxItemPage());
		// Each keystroke schedules a check of the text as it stands at that moment.
		tf_maxItemsPerPage.textProperty().addListener((observable, oldValue, newValue) -> {
		    
			KeyFrame f1 = new KeyFrame(Duration.millis(500), event -> {
				try {
					int value = Integer.parseInt(newValue);
					// Accepted only when strictly between 0 and both the global item limit and the
					// saved item count; with a saved count of 500, typing 600 is ignored and the
					// text stays. Non-numeric text makes the parse fail, and the catch writes the
					// current page size back into the field.
					if (value > 0 && value < GlobalValues.maxItems && value < s.getMaxItemCount()) {
						s.setMaxItemPage(value);
						GlobalValues.maxItemPage = value;
					}
				} catch (Exception e) {
					// Writing the text again fires this listener a second time, so the restored
					// value goes through the same delayed check.
					tf_maxItemsPerPage.setText("" + GlobalValues.maxItemPage);
				}
			});
		   
			// Stopping the running timer means only the last edit in a quick burst is applied;
			// typing "1" then "2" inside 500 ms applies only 12.
			if (timeline[0].getStatus() == Animation.Status.RUNNING) timeline[0].stop();
		   	timeline[0] = new Timeline(f1);
		   	Platform.runLater(() -> {timeline[0].play();});
		    
		});
	
		Timeline[] timeline2 = new Timeline[]{new Timeline()};
		
		tf_maxFolderDepth.setText("" + s.getMaxFolderDepth());
		tf_maxFolderDepth.textProperty().addListener((observable, oldValue, newValue) -> {
		    
			KeyFrame f1 = new KeyFrame(Duration.millis(500), event -> {
				try {
					int value = Integer.parseInt(newValue);
					// Depths 1 to 19 are stored; other numbers are ignored without resetting the
					// text.
					if (value > 0 && value < 20) {
						s.setMaxFolderDepth(value);
						GlobalValues.maxFolderDepth = value;
					}
				} catch (Exception e) {
					tf_maxFolderDepth.setText("" + GlobalValues.maxFolderDepth);
				}
			});
		   
			if (timeline2[0].getStatus() == Animation.Status.RUNNING) timeline2[0].stop();
			timeline2[0] = new Timeline(f1);
		   	Platform.runLater(() -> {timeline2[0].play();});
		    
		});
		
		// Custom theme buttons and the theme editor button only get handlers for supporters, so
		// for others they do nothing.
		if (GlobalValues.isSupporter) {
			bt_ct_on.setDisable(s.getCustomTheme());
			bt_ct_off.setDisable(!s.getCustomTheme());
			bt_ct_on.setOnAction(event -> {
				changeCustomTheme(s, true);
			});
			bt_ct_off.setOnAction(event -> {
				changeCustomTheme(s, false);
			});		
			btOpenTheme.setOnAction(new EventHandler<ActionEvent>() {
	    		@Override
	    		public void handle(ActionEvent event) {
	    			mainViewController.openThemeEditor();
	    	    } 
	    	});
		}
		
		sizeSlider.setValue(s.getSize());
		
		// Each slider move stores the new size and has the items controller resize the items at
		// once, with no delay.
		sizeSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (observable != newValue) {
				s.setSize((Double) newValue);
				centralController.getItemsController().resizeItems();
			}
		});		
		
		Timeline[] timeline1 = new Timeline[]{new Timeline()};
		
		tf_maxItems.setText("" + s.getMaxItemCount());
		tf_maxItems.textProperty().addListener((observable, oldValue, newValue) -> {
		    
			KeyFrame f1 = new KeyFrame(Duration.millis(500), event -> {
				try {
					int value = Integer.parseInt(newValue);
					// Counts from 11 to 19999 are stored; a parse failure resets the field to
					// GlobalValues.maxItems rather than to the saved count.
					if (value > 10 && value < 20000) {
						s.setMaxItemCount(value);
					}
				} catch (Exception e) {
					tf_maxItems.setText("" + GlobalValues.maxItems);
				}
			});
		   
			if (timeline1[0].getStatus() == Animation.Status.RUNNING) timeline1[0].stop();
		   	timeline1[0] = new Timeline(f1);
		   	Platform.runLater(() -> {timeline1[0].play();});
		    
		});

		Set<ResourceBundle> resourceBundles = LanguageHelper.getBundleSet();
		for (ResourceBundle it: resourceBundles) {
			
			// Entry text is the English name, a slash, then the native name; a locale with no
			// display name yields just "/", which is replaced by the localized system label.
			String name = it.getLocale().getDisplayName(Locale.ENGLISH) + "/" + it.getLocale().getDisplayName(it.getLocale());
			
			if (name.length() == 1) name = GlobalValues.bundle.getString("settings_system");
			ch_language.getItems().add(name);
			
			localeHashMap.put(name, it);
			
			// The entry whose language code equals the saved locale is preselected; the selection
			// listener is attached only after this loop, so this preselection does not trigger a
			// language change.
			if (it.getLocale().getLanguage().equals(s.getLocale())) {
				ch_language.setValue(name);
			}			
			
		}
		
		
		String auth = GlobalValues.bundle.getString("aa_translation_info");
		// The credit label keeps its layout text when the translation info is empty or equals the
		// fixed default credit; only other text replaces it.
		if (auth.length() == 0 || auth.equals("English translation created by Sample Author"));
		else translation.setText(auth);
		
		ch_language.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				
				int index = (int) newValue;
				
				// The index can be -1 or out of range while the item list is cleared or rebuilt,
				// so those events are ignored.
				if (index >= 0 && index < ch_language.getItems().size()) {            	
					String v = ch_language.getItems().get(index);
					// The global bundle is replaced before the comparison below, so the system
					// label is read from the newly chosen bundle.
					GlobalValues.bundle = localeHashMap.get(v);

					if (v.equals(GlobalValues.bundle.getString("settings_system"))) {
						s.setLocale("");
					} else {
						s.setLocale(GlobalValues.bundle.getLocale().getLanguage());
					}
					
					// The stored locale is applied through LanguageHelper before the main view
					// rereads its texts.
					LanguageHelper.setLanguageFromSettings(s);
					mainViewController.refreshLanguage();    
				}
			}
		});
		
		cb_gen.setOnAction(new EventHandler<ActionEvent>() {
	        @Override public void handle(ActionEvent e) {
	        	setCategory(cb_gen);
	        }
	    });
		
		cb_beh.setOnAction(new EventHandler<ActionEvent>() {
	        @Override public void handle(ActionEvent e) {
	        	setCategory(cb_beh);
	        }
	    });
		
		cb_app.setOnAction(new EventHandler<ActionEvent>() {
	        @Override public void handle(ActionEvent e) {
	        	setCategory(cb_app);
	        }
	    });
		
		// The general pane is shown first whenever setUp runs.
		setCategory(cb_gen);
		
		// Game list version text comes from the game info controller and is set once here, not
		// refreshed on later loads.
		gameListVersion.setText(centralController.getGameInfoController().getGameListVersion());
		
	}
			
	/**
	 * Change the view on the page
	 * @param bt Button with the representing category
	 */
	private void setCategory(Button bt) {
	
		// Only one category pane sits in the holder at a time; the chosen button is disabled and
		// the other two are enabled.
		vHolder.getChildren().clear();
		
		Button[] bts = new Button[] {cb_app, cb_beh, cb_gen};
		
		for (Button item : bts) {
			item.setDisable(bt == item);
		}
		
		if (bt == cb_app) vHolder.getChildren().add(vApparence);
		if (bt == cb_beh) vHolder.getChildren().add(vBehavior);
		if (bt == cb_gen) vHolder.getChildren().add(vGeneral);
		
	}
	
	/**
	 * Change the small navigation bar setting
	 * @param settings
	 * @param isSmall
	 */
	private void changeSmallNavBar(Settings settings, boolean isSmall) {
		
		bt_sN_on.setDisable(isSmall);
		bt_sN_off.setDisable(!isSmall);
		settings.setSmallNavBar(isSmall);
		// The main view is told to resize its navigation bar before the global offset changes.
		mainViewController.smallNavBar(isSmall);
		
		if (isSmall) {
			GlobalValues.smallNBOffset= snbOffset;
		} else {
			GlobalValues.smallNBOffset= 0;
		}
		
	}
	
	/**
	 * Change the rounded corners settings
	 * @param settings
	 * @param isRound
	 */
	private void changeRoundedCorners(Settings settings, boolean isRound) {
		
		bt_RC_on.setDisable(isRound);
		bt_RC_off.setDisable(!isRound);
		settings.setRoundedCorners(isRound);
		GlobalValues.roundedCorners = isRound;
		// Switching rounded corners turns the custom theme off, and that call's updateTheme is
		// what reapplies the styling.
		changeCustomTheme(settings, false);
		
	}
	
	/**
	 * Change the dark mode setting
	 * @param settings
	 * @param isDark
	 */
	private void changeDarkMode(Settings settings, boolean isDark) {
		
		bt_dark_on.setDisable(isDark);
		bt_dark_off.setDisable(!isDark);
		settings.setDarkMode(isDark);
		GlobalValues.lightMode = !isDark;
		// Same as rounded corners: dark mode turns the custom theme off, and changeCustomTheme's
		// updateTheme call refreshes the look.
		changeCustomTheme(settings, false);
	
	}
	
	/**
	 * Unlike most toggles here, this one only writes Settings and sets no GlobalValues flag.
	 */
	private void changeTextImage(Settings settings, boolean isText) {
		
		bt_ti_off.setDisable(!isText);
		bt_ti_on.setDisable(isText);
		settings.setTextImage(isText);
		
	}
	
	/**
	 * Should the amount of loaded packages be displayed
	 * @param settings
	 * @param isOn
	 */
	private void changeDisplayLoad(Settings settings, boolean isOn) {
		
		bt_dL_off.setDisable(!isOn);
		bt_dL_on.setDisable(isOn);
		settings.setLoadDisplay(isOn);
		GlobalValues.loadedCount = isOn;
		
	}
	
	private void changeSubfolderMove(Settings settings, boolean isOn) {
		
		bt_mS_off.setDisable(!isOn);
		bt_mS_on.setDisable(isOn);
		settings.setSubfolderMove(isOn);
		GlobalValues.subfolderMove = isOn;
		
	}
	
	/**
	 * Change the slotc color settings
	 * @param settings
	 * @param isOn
	 */
	private void changeSlotColors(Settings settings, boolean isOn) {

		bt_sc_off.setDisable(!isOn);
		bt_sc_on.setDisable(isOn);
		settings.setSlotColors(isOn);
		GlobalValues.useSlotColors = isOn;
		// Any existing panel is removed first, so turning the option on twice never stacks two
		// panels.
		slotColorHolder.getChildren().clear();
		if (isOn) {
			slotColorHolder.getChildren().add(new SlotSettingsViewController(this, settings));
		}
		
	}

	/**
	 * Small zoom possibility on items
	 * @param settings
	 * @param isOn
	 */
	private void changeSmallZoom(Settings settings, boolean isOn) {
		
		bt_sz_off.setDisable(!isOn);
		bt_sz_on.setDisable(isOn);
		settings.setSmallZoom(isOn);
		GlobalValues.smallZoom = isOn;
		
	}

	/**
	 * Change the local cache settings
	 * @param settings
	 * @param isOn
	 */
	private void changeCheckThumbCacheOnStartup(Settings settings, boolean isOn) {
		
		bt_cc_off.setDisable(!isOn);
		bt_cc_on.setDisable(isOn);
		settings.setCheckLocalThumbCacheAtStart(isOn);
		GlobalValues.checkLocalThumbCacheAtStart = isOn;
		
	}

	/**
	 * Change relation check settings
	 * @param settings
	 * @param isOn
	 */
	private void changeRelationsOnStartup(Settings settings, boolean isOn) {
		
		bt_relations_off.setDisable(!isOn);
		bt_relations_on.setDisable(isOn);
		settings.setCheckRelationsAtStart(isOn);
		GlobalValues.checkRelationsAtStart = isOn;
	
	}
	
	/**
	 * Change the use of the custom theme flag
	 * @param settings
	 * @param isOn
	 */
	public void changeCustomTheme(Settings settings, boolean isOn) {

		// Turning the theme on requires a saved CSS folder with a regular file ending in each of
		// basic.css, items.css, list.css and mainView.css; a folder holding only the first three
		// fails. Any failure shows a message and returns before the buttons, the setting or the
		// theme are changed. Turning it off skips these checks.
		if (isOn) {
			File folder = settings.getCSSSavedFolder();
			if (folder == null || !folder.exists()) {
				noTheme();
				return;
			}
			File[] files = folder.listFiles();
			if (files == null || files.length == 0) {
				noTheme();
				return;
			} else {
			
				boolean f1 = false, f2 = false, f3 = false, f4 = false;
				for (File item : files) {
					
					// Subfolders are skipped, so a directory named like one of the suffixes does
					// not count.
					if (!item.isFile()) {
						continue;
					}
					
					// The check is by name ending, so a file named mybasic.css also satisfies it.
					if (item.getName().endsWith("basic.css")) {
						f1 = true;
					}
					if (item.getName().endsWith("items.css")) {
						f2 = true;
					}
					if (item.getName().endsWith("list.css")) {
						f3 = true;
					}
					if (item.getName().endsWith("mainView.css")) {
						f4 = true;
					}
				}
				
				if (!f1 || !f2 || !f3 || !f4) {
					noTheme();
					return;
				}
			}
			
		}
		
		bt_ct_off.setDisable(!isOn);
		bt_ct_on.setDisable(isOn);
		settings.setCustomTheme(isOn);
		GlobalValues.useCustomTheme = isOn;
		
		// Reached both for on and off, so every successful call reapplies the theme.
		mainViewController.updateTheme();

	}
	
	/**
	 * Use the paging system？
	 */
	public void changeUsePages(Settings settings, boolean isOn) {
		
		bt_page_off.setDisable(!isOn);
		bt_page_on.setDisable(isOn);
		settings.setUsePages(isOn);
		GlobalValues.usePages = isOn;
	}
	
	/**
	 * Display the play game button?
	 */
	public void changeDisplayPlayButton(Settings settings, boolean isOn) {
		
		bt_play_off.setDisable(!isOn);
		bt_play_on.setDisable(isOn);
		settings.setDisplayPlayGame(isOn);
		GlobalValues.displayPlayGame = isOn;
		
		// The start-game button is updated on a later pulse, after the flag above is already set.
		Platform.runLater(() -> {
			mainViewController.displayStartGameButton();
		});
		
	}
	
	/**
	 * Change the dpi property
	 */
	public void changeDpi(boolean useDPI) {
		
		bt_dpi_off.setDisable(!useDPI);
		bt_dpi_on.setDisable(useDPI);
		// This setting is kept only in the system property and the file written through
		// IOController, not in Settings.
		System.setProperty("prism.allowhidpi", "" + !useDPI);
		IOController.dpiFile(!useDPI);
		
	}
	
	/**
	 * No Custom Theme Display function
	 */
	private void noTheme() {
		mainViewController.displayMessage("Custom theme was not found! Please create one first.", 2000, 200);
	}
		
	@FXML
	void checkRelations(ActionEvent event) {
		mainViewController.openLoadingPopUp(LoadingType.CHECK_RELATIONS);
	}
	
	@FXML
	void readLocalCache(ActionEvent event) {
		mainViewController.openLoadingPopUp(LoadingType.ANALYZE_CACHE);
	}

	@FXML
	void btChangePath(ActionEvent event) {	
		
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Choose the Sims 4 Mod folder");
		
		File file = directoryChooser.showDialog(getScene().getWindow());
		// A cancelled dialog returns null and only prints a message; the stored mod path and field
		// stay unchanged.
		if (file != null && file.exists() && file.isDirectory()) {
		
			System.out.println("Ok");
						
			centralController.getStructure().getSettings().setPath(file.getAbsolutePath());
			pathTextField.setText(file.getAbsolutePath());
		} else {
			System.out.println("Nope");
		}
		
	}
	
	@FXML
	void btChangeS4S(ActionEvent event) {	
		
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select Sims 4 Studio Executable");
		
		// The filter depends on the platform: executables on other systems, application bundles on
		// mac.
		if (!GlobalValues.isMac) {
			fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Executable", "*.exe"));	
		} else {
			fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Application", "*.app"));	
		}
		
		File file = fileChooser.showOpenDialog(getScene().getWindow());
		
		// A successful pick updates the field and the stored path; a cancelled one leaves both
		// unchanged.
		if (file != null && file.exists()) {
						
			pathS4S.setText(file.getAbsolutePath());
			centralController.getStructure().getSettings().setS4sPath(file.getAbsolutePath());
			
		}
		
	}

	@FXML
	void btChangeGame(ActionEvent event) {	
		
		if (GlobalValues.isMac) {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Select Sims 4 game application");
			fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Application", "*.app"));	
			File file = fileChooser.showOpenDialog(getScene().getWindow());
			if (file == null) {
				return;
			}
			
			// On mac the chosen application bundle is checked through its Contents subfolder; if
			// that is missing, nothing happens and no message is shown.
			File rF = new File(file.getAbsolutePath() + File.separator + "Contents");
			
			if (rF.exists()) {
				checkGameFolder(rF);
			}
		
			
		} else {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			directoryChooser.setTitle("Choose the Sims 4 Game folder");
			
			File file = directoryChooser.showDialog(getScene().getWindow());
			// Directory picks are checked by checkGameFolder, which stores the path only when
			// Basics accepts it.
			if (file != null && file.exists() && file.isDirectory()) {
				
				checkGameFolder(file);
										
			} 
		}
	}
	
	@FXML
	void btChangeSimsFolder(ActionEvent event) {	
		
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Choose the Sims 4 (in Documents) folder");
		
		File file = directoryChooser.showDialog(getScene().getWindow());
		
		if (file != null && file.exists() && file.isDirectory()) {
			// The folder is stored only when checkSimsFolder finds its three expected files.
			checkSimsFolder(file);
		} 
	}

	@FXML
	void btChangeTrayFolder() {
	
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Choose the Sims 4 Tray folder");
		
		File file = directoryChooser.showDialog(getScene().getWindow());
		if (file != null && file.exists() && file.isDirectory()) {
			
			// The tray folder is stored without any check of its contents.
			checkTrayFolder(file);
									
		} 
	}

	@FXML
	void bt_ko_on_action(ActionEvent event) {
		
		// Paired with bt_ko_off_action: each handler disables its own button and enables the
		// other, then writes the keep-open flag straight to Settings with no GlobalValues copy.
		bt_ko_off.setDisable(false);
		bt_ko_on.setDisable(true);	
		centralController.getStructure().getSettings().setKeepPacksOpen(true);
		
	}


	@FXML
	void bt_ko_off_action(ActionEvent event) {
		
		bt_ko_off.setDisable(true);
		bt_ko_on.setDisable(false);
		centralController.getStructure().getSettings().setKeepPacksOpen(false);
		
	}
	
	@FXML
	void recalculateValues() {
		mainViewController.openLoadingPopUp(LoadingType.RECALCULATE);
	}
	
	@FXML
	void loadAll() {
		mainViewController.openLoadingPopUp(LoadingType.LOAD);
	}
	
	@FXML
	void unloadAll() {
		mainViewController.openLoadingPopUp(LoadingType.UNLOAD);
	}
	
	@FXML
	void languagePopup(ActionEvent event) {
		mainViewController.openLanguageDownloadPopup(this);
	}

	@FXML
	void loadGameList(ActionEvent event) {
		
		Settings settings = centralController.getStructure().getSettings();
			
		String path = settings.getGamePath();
		// Building the game list needs an existing game path; otherwise only a message is shown
		// and no popup opens.
		if (path == null || !new File(path).exists()) {
			mainViewController.displayMessage(GlobalValues.bundle.getString("settings_gameList_noFolder"), 2000, 200);
		} else {
			mainViewController.openLoadingPopUp(LoadingType.GAME_LIST);
		}
		
	}

	@FXML
	void openDataFolder(ActionEvent e) {
		String st = centralController.getStructure().getSettings().getStoragePath();
		// Returns without any message when no storage path is set or it is not an existing
		// directory.
		if (st == null) return;
        File file = new File(st);
        if (!file.exists() || !file.isDirectory()) return;
        Basics.openFolder(file);
	}
	
	/**
	 * Check if the Game folder is plausible
	 * @param folder
	 */
	private void checkGameFolder(File folder) {
		
		// Basics.isGameFolder decides validity; when it accepts the folder, its absolute path goes
		// both to Settings and to the text field.
		if (Basics.isGameFolder(folder)) {
			centralController.getStructure().getSettings().setGamePath(folder.getAbsolutePath());
			pathGame.setText(folder.getAbsolutePath());
		} else {
			mainViewController.displayMessage(GlobalValues.bundle.getString("settings_gameFolder_path_error"), 2500, 200);
		}
		
	}

	/**
	 * Check if it is the correct Sims Folder
	 * @param folder
	 */
	private void checkSimsFolder(File folder) {
		File c1 = new File(folder.getAbsolutePath() + File.separator + "GameVersion.txt");
		File c2 = new File(folder.getAbsolutePath() + File.separator + "Options.ini");
		File c3 = new File(folder.getAbsolutePath() + File.separator + "UserSetting.ini");
		// All three files must exist as regular files; if any one is missing, the error is shown
		// and nothing is stored.
		if (!c1.exists() || !c1.isFile() || !c2.exists() || !c2.isFile() || !c3.exists() || !c3.isFile()) {
			mainViewController.displayMessage(GlobalValues.bundle.getString("settings_sims_folder_error"), 2500, 200);
			return;
		}
		
		centralController.getStructure().getSettings().setSimsFolderPath(folder.getAbsolutePath());
		pathSimsFolder.setText(folder.getAbsolutePath());
	}
	
	/**
	 * Set the Tray folder
	 * @param folder
	 */
	private void checkTrayFolder(File folder) {
		
		centralController.getStructure().getSettings().setTrayFolderPath(folder.getAbsolutePath());
		pathTrayFolder.setText(folder.getAbsolutePath());
		
	}
	
	/**
	 * Refresh the list of possible languages
	 */
	public void refreshLanguages() {

		Settings s = centralController.getStructure().getSettings();
		// The bundle set is reloaded, and the map and choice items are cleared so no stale entries
		// remain.
		Set<ResourceBundle> resourceBundles = LanguageHelper.getBundleSetRefresh();
		
		localeHashMap.clear();
		ch_language.getItems().clear();
		
		for (ResourceBundle it: resourceBundles) {
			
			String name = it.getLocale().getDisplayName(Locale.ENGLISH) + "/" + it.getLocale().getDisplayName(it.getLocale());
			
			if (name.length() == 1) name = GlobalValues.bundle.getString("settings_system");
			ch_language.getItems().add(name);
			
			localeHashMap.put(name, it);
			
			if (it.getLocale().getLanguage().equals(s.getLocale())) {
				// Here the selection listener is already attached, so this call can fire it, which
				// reassigns the global bundle and refreshes the main view.
				ch_language.setValue(name);
			}			
			
		}
		
	}
	
	@FXML
	void btHelp() {
		// Opens the help popup at the settings help link from WebLinks.
		mainViewController.openWebHelpPopUp(WebLinks.help_settings);
	}

}
