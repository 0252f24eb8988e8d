/*
 * A JavaFX BorderPane that loads its own FXML layout and walks the user through a first-run guide,
 * showing one of five pages at a time in pageHolder with a matching indicator pane. Setup runs
 * after construction on the FX thread. It reads CPU and memory through OSHI, picks a performance
 * tier that pre-fills the item limits and toggle buttons, and preloads default folders. Page 2
 * re-applies the language and asks the holder to rebuild if the locale changed. Page 4 enables the
 * start button only when both folders are valid directories, and moving past it writes the choices
 * into Settings, hands them to the main view's structure and sets the launcher's startRoot flag.
 */
package view.SplashView.StartGuide;

import application.Launcher;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.util.Duration;

import model.Settings;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;

import utils.Basics;
import utils.GlobalValues;
import utils.LanguageHelper;

import view.MainView.MainViewController;

public class StartGuideController extends BorderPane
{	
	@FXML private VBox p1;
	@FXML private VBox p3;
	@FXML private VBox p4;
	@FXML private VBox p5;
	
	@FXML private VBox pageHolder;
	
	@FXML private Pane i1;
	@FXML private Pane i2;
	@FXML private Pane i3;
	@FXML private Pane i4;
	@FXML private Pane i5;

	/**
	 * Not injected from FXML; the constructors build it as a language page that receives this
	 * controller.
	 */
	private VBox p2;
	
	@FXML private Button bt_Nex;
	@FXML private Button bt_Prev;
	
	@FXML private Label l_cpu_1;
	@FXML private Label l_cpu_2;
	@FXML private Label l_ram_1;
	@FXML private Label l_ram_2;
	@FXML private Label title;
	
	@FXML private TextField tf_modFolder;
	@FXML private TextField tf_simsFolder;
	@FXML private TextField tf_maxItems;
	@FXML private TextField tf_itemsPerPage;
	
	@FXML private Button bt_page_off;
	@FXML private Button bt_page_on;
	@FXML private Button bt_ani_on;
	@FXML private Button bt_ani_off;
	
	/**
	 * Replaced by the second constructor's argument; start() fills it and resetLanguage reads the
	 * language from it.
	 */
	private Settings settings = new Settings();
	
	private enum Tier
	{
		LOW,
		MEDIUM,
		GOOD
	}
	
	private Launcher launcher;
	private MainViewController mainViewController;
	private SGHolderController holder;
	
	/**
	 * Locale active when this guide was built; resetLanguage compares against it to detect a
	 * change.
	 */
	private Locale loadedLocal;
	
	/**
	 * Index of the current page; 0 to 4 are shown, and btNext can push it to 5, which triggers
	 * start().
	 */
	int pos = 0;
	
	/**
	 * Working values of the two numeric fields; loadTier overwrites them, and the debounced
	 * listeners keep the last accepted input here so rejected text can be restored.
	 */
	int vMaxItems = 1500;
	int vPageItems = 200;
	
	/**
	 * Null until a directory is chosen or found by setPathSelection; pathAreValid needs both to be
	 * set.
	 */
	private File fileModFolder;
	private File fileSimsFolder;
	
	public StartGuideController(Launcher launcher, MainViewController mainViewController, SGHolderController holder, int page)
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/SplashView/StartGuide/StartGuideView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		
		try
		{
			loader.load();
		}
        catch (IOException e)
		{
        	System.out.println(e.getMessage() + " " + e.getCause());
        }
		
		this.launcher = launcher;
		this.mainViewController = mainViewController;
		this.holder = holder;
		pos = page;
		p2 = new SGLanguageController(this);
		
		loadedLocal = GlobalValues.language;
		displayPage(page);

		Platform.runLater(this::setup);
	}

	/**
	 * Same as the constructor above, but it keeps the given Settings instead of a fresh one.
	 */
	public StartGuideController(Launcher launcher, MainViewController mainViewController, SGHolderController holder, int page, Settings settings)
	{
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/SplashView/StartGuide/StartGuideView.fxml"));
		loader.setResources(GlobalValues.bundle);
		loader.setRoot(this);
		loader.setController(this);
		
		try
		{
			loader.load();
		}
        catch (IOException e)
		{
        	System.out.println(e.getMessage() + " " + e.getCause());
        }
		
		this.launcher = launcher;
		this.mainViewController = mainViewController;
		this.holder = holder;
		this.settings = settings;
		pos = page;
		p2 = new SGLanguageController(this);
		
		loadedLocal = GlobalValues.language;
		displayPage(page);

		Platform.runLater(this::setup);
	}
	
	/**
	 * Buttons are updated before the range check, so index 5 runs start() but leaves the last page
	 * on screen. At index 4 Next is labelled as start and disabled until pathAreValid; any other
	 * index re-enables it. Indices 3 and 4 both get the settings title.
	 */
	private void displayPage(int index)
	{
		bt_Prev.setDisable(!(index > 0));

		if(index == 2)
		{
			System.out.println("Check Language!");
			// Runs after the current event; resetLanguage rebuilds the guide only if the locale
			// changed.
			Platform.runLater(this::resetLanguage);
		}
		
		if(index == 5)
		{
			start();
		}

		if(index == 4)
		{
			bt_Nex.setText(GlobalValues.bundle.getString("splash_start"));
			bt_Nex.setDisable(!pathAreValid());
		} else
		{
			bt_Nex.setText(GlobalValues.bundle.getString("import_next"));
			bt_Nex.setDisable(false);
		}
		
		VBox[] pages = new VBox[] {p1, p2, p3, p4, p5};
		Pane[] ins = new Pane[] {i1, i2, i3, i4, i5};
		
		if(index >= 0 && index < pages.length)
		{
			pageHolder.getChildren().clear();
			pageHolder.getChildren().add(pages[index]);
			
			for(int i = 0; i < ins.length; i++)
			{
				ins[i].setVisible(i == index);
			}
			
			String title = "";
			switch(index) {
			case 0: title = GlobalValues.bundle.getString("sg_t1"); break;
			case 1: title = GlobalValues.bundle.getString("sg_t2"); break;
			case 2: title = GlobalValues.bundle.getString("sg_t3"); break;
			default: title = GlobalValues.bundle.getString("main_settings"); break;
			};
			
			this.title.setText(title);
		}
	}
	
	@FXML void btClose()
	{
		// Ends the whole JVM, not just this window.
		System.exit(0);
	}
	
	@FXML void btNext()
	{
		// There is no upper bound here, because Next on page 4 stays disabled until both paths are
		// valid, so pos reaches 5 only after a valid selection.
		pos++;
		displayPage(pos);
	}
	
	@FXML void btPrev()
	{
		pos--;
		if(pos < 0)
			pos = 0;
		
		displayPage(pos);
	}
	
	@FXML void changeModFolder()
	{
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Choose a your Mod Folder");
		File file = directoryChooser.showDialog(this.getScene().getWindow());
		
		// A cancelled dialog returns null, which keeps the previously chosen folder.
		if(file != null && file.exists() && file.isDirectory())
		{
			this.fileModFolder = file;
			updatePath();
		}
	}
	
	@FXML void changeSimsFolder()
	{
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Choose a your Sims Folder (in Documents)");
		File file = directoryChooser.showDialog(this.getScene().getWindow());
		
		if(file != null && file.exists() && file.isDirectory())
		{
			this.fileSimsFolder = file;
			updatePath();
		}
	}
	
	private void start()
	{
		settings.getDefaultPath();
		// Both folders are non-null here because reaching this call requires pathAreValid on page
		// 4.
		settings.setPath(this.fileModFolder.getAbsolutePath());
		settings.setSimsFolderPath(this.fileSimsFolder.getAbsolutePath());
		
		settings.setMaxItemCount(Integer.parseInt(tf_maxItems.getText()));
		settings.setMaxItemPage(Integer.parseInt(tf_itemsPerPage.getText()));
		
		// Each toggle pair encodes its state by which button is disabled: a disabled "on" button
		// means the option is selected.
		settings.setUsePages(bt_page_on.isDisable());
		settings.setSmallZoom(bt_ani_on.isDisable());

		mainViewController.getCentralController().getStructure().setSettings(settings);
		settings.checkSpecialPath();
		settings.updateGlobals();
	
		launcher.startRoot = true;
	}
	
	private void setup()
	{
		displaySystemSpecs();
		setPathSelection();
		setSpecsControls();
	}
	
	private void displaySystemSpecs()
	{
		SystemInfo systemInfo = new SystemInfo();
		HardwareAbstractionLayer hardware = systemInfo.getHardware();

		CentralProcessor processor = hardware.getProcessor();
		
		l_cpu_1.setText(processor.toString().split("\n")[0].trim());
		l_cpu_2.setText(processor.getPhysicalProcessorCount() + " Cores" + " | " + processor.getLogicalProcessorCount() + " Threads");
	
		l_ram_1.setText(Basics.humanReadableByteCountSI(hardware.getMemory().getTotal()) + " GB (total)");
		l_ram_2.setText(Basics.humanReadableByteCountSI(Runtime.getRuntime().maxMemory()) + " GB (usable by program)");
		
		// maxMemory() is in bytes; thresholds are in MB
		long avMem = Runtime.getRuntime().maxMemory();
		// The tier starts at GOOD and is only lowered. For example, 8 threads with a 3 GiB max
		// heap becomes MEDIUM from the thread count, and memory keeps it there because 3 GiB is at
		// least 2048 MiB. With a 1.5 GiB heap it drops to LOW.
		Tier tier = Tier.GOOD;
		
		if(processor.getLogicalProcessorCount() <= 8)
			tier = Tier.MEDIUM;
		if(processor.getLogicalProcessorCount() <= 4)
			tier = Tier.LOW;
		// The L suffix keeps 4096*1024*1024, which is 2^32, from overflowing int.
		if(tier == Tier.GOOD && avMem < 4096L * 1024 * 1024)
			tier = Tier.MEDIUM;
		if((tier == Tier.MEDIUM || tier ==Tier.GOOD) && avMem < 2048L * 1024 * 1024)
			tier = Tier.LOW;
		
		loadTier(tier);
	}

	private void setPathSelection()
	{
		// This local Settings shadows the field and is used only to read default paths, so the
		// field stays untouched.
		Settings settings = new Settings();
		settings.setPath(settings.getDefaultPath());

		if(settings.getPath() != null && settings.getPath().length() != 0)
		{
			File fM = new File(settings.getPath());
			if(fM.exists() && fM.isDirectory())
			{
				this.fileModFolder = fM;
			}
		}

		if(settings.getSimsFolderPath() != null && settings.getSimsFolderPath().length() != 0)
		{
			File fS = new File(settings.getSimsFolderPath());
			if(fS.exists() && fS.isDirectory())
			{
				this.fileSimsFolder = fS;
			}
		}
		
		updatePath();
	}

	private void setSpecsControls()
	{
		// One-element arrays let the lambdas swap in a new Timeline, since captured locals must be
		// effectively final.
		Timeline[] timeline = new Timeline[] {new Timeline()};
		
		// Each edit restarts a 500 ms timer, so only the text present when typing pauses is
		// validated. For example, with vPageItems at 200, entering 150 lowers the page field and
		// vPageItems to 150 as well, while 0 or 10000 restores the last accepted max.
		tf_maxItems.textProperty().addListener((observable, oldValue, newValue) -> 
		{
			KeyFrame f1 = new KeyFrame(Duration.millis(500), event2 ->
			{
				try
				{
					int value = Integer.parseInt(newValue);

					int pageValue = vPageItems;
					
					if(value > 0 && value < 10000)
					{
						if(value < pageValue)
						{
							tf_itemsPerPage.setText("" + value);
							vPageItems = value;
						}
						
						vMaxItems = value;
					} else
					{
						tf_maxItems.setText("" + vMaxItems);
					}
				} catch (Exception e)
				{
					tf_maxItems.setText("" + vMaxItems);
				}
			});
			
			if(timeline[0].getStatus() == Animation.Status.RUNNING) 
			{
				timeline[0].stop();
			}
			
			timeline[0] = new Timeline(f1);
			
			Platform.runLater(() -> {
				timeline[0].play();
			});
		});
		
		Timeline[] timeline2 = new Timeline[] {new Timeline()};
		
		// The page size must be positive and strictly below vMaxItems; with a max of 1500, typing
		// 1500 is rejected and the field reverts to vPageItems.
		tf_itemsPerPage.textProperty().addListener((observable, oldValue, newValue) -> 
		{
			KeyFrame f1 = new KeyFrame(Duration.millis(500), event2 ->
			{
				try
				{
					int value = Integer.parseInt(newValue);
					int maxItems = vMaxItems;
					
					if(value > 0 && value < maxItems)
					{
						vPageItems = value;
					} else
					{
						tf_itemsPerPage.setText("" + vPageItems);
					}
				} catch (Exception e)
				{
					tf_itemsPerPage.setText("" + vPageItems);
				}
			});
			
			if(timeline2[0].getStatus() == Animation.Status.RUNNING) 
			{
				timeline2[0].stop();
			}
			
			timeline2[0] = new Timeline(f1);
			
			Platform.runLater(() -> {
				timeline2[0].play();
			});
		});
		
		// Each pair acts as a two-way switch: clicking one button disables it and re-enables its
		// partner.
		bt_page_off.setOnAction(new EventHandler<ActionEvent>()
		{
            @Override public void handle(ActionEvent event)
			{
            	bt_page_off.setDisable(true);
            	bt_page_on.setDisable(false);
            }
        });
		
		bt_page_on.setOnAction(new EventHandler<ActionEvent>()
		{
            @Override public void handle(ActionEvent event)
			{
            	bt_page_off.setDisable(false);
            	bt_page_on.setDisable(true);
            }
        });
		
		bt_ani_off.setOnAction(new EventHandler<ActionEvent>()
		{
            @Override public void handle(ActionEvent event)
			{
            	bt_ani_off.setDisable(true);
            	bt_ani_on.setDisable(false);
            }
        });
		
		bt_ani_on.setOnAction(new EventHandler<ActionEvent>()
		{
            @Override public void handle(ActionEvent event)
			{
            	bt_ani_off.setDisable(false);
            	bt_ani_on.setDisable(true);
            }
        });
	}
	
	/**
	 * True only when both folders are set, exist and are directories.
	 */
	private boolean pathAreValid()
	{
		if(fileModFolder == null || fileSimsFolder == null)
			return false;
		if(fileModFolder.exists() && fileSimsFolder.exists())
		{
			if(fileModFolder.isDirectory() && fileSimsFolder.isDirectory())
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Refreshes both path fields, and on page 4 re-evaluates whether Next can start.
	 */
	private void updatePath()
	{
		if(this.fileModFolder == null)
		{
			tf_modFolder.setText("");
		}
		if(this.fileModFolder != null)
		{
			tf_modFolder.setText(this.fileModFolder.getAbsolutePath());
		}
		
		if(this.fileSimsFolder == null)
		{
			tf_simsFolder.setText("");
		}
		if(this.fileSimsFolder != null)
		{
			tf_simsFolder.setText(this.fileSimsFolder.getAbsolutePath());
		}
		
		if(pos == 4)
		{
			bt_Nex.setDisable(!pathAreValid());
		}
	}

	/**
	 * Every tier selects pages on; only LOW selects animation off, so start() stores smallZoom as
	 * false for that tier alone.
	 */
	private void loadTier(Tier tier)
	{
		switch(tier)
		{
		case LOW:
			vMaxItems = 750;
			vPageItems = 20;
			
			bt_ani_off.setDisable(true);
			bt_ani_on.setDisable(false);
			
			bt_page_on.setDisable(true);
			bt_page_off.setDisable(false);
			break;
		case MEDIUM:
			vMaxItems = 1500;
			vPageItems = 200;
			
			bt_ani_off.setDisable(false);
			bt_ani_on.setDisable(true);
			
			bt_page_on.setDisable(true);
			bt_page_off.setDisable(false);
			break;
		case GOOD:
			vMaxItems = 3000;
			vPageItems = 500;
			
			bt_ani_off.setDisable(false);
			bt_ani_on.setDisable(true);
			
			bt_page_on.setDisable(true);
			bt_page_off.setDisable(false);
			break;
		}
		
		// During setup these run before setSpecsControls attaches the listeners, so the presets
		// are not re-validated.
		tf_maxItems.setText("" + vMaxItems);
		tf_itemsPerPage.setText("" + vPageItems);
	}

	public MainViewController getMainViewController()
	{
		return mainViewController;
	}

	public Settings getSettings()
	{
		return settings;
	}
	
	/**
	 * Applies the language from settings. If it differs from the locale this guide was built with,
	 * the holder rebuilds at the current page with these settings and the main view refreshes its
	 * labels.
	 */
	private void resetLanguage()
	{
		LanguageHelper.setLanguageFromSettings(settings);
		
		if(!loadedLocal.equals(GlobalValues.language))
		{
			holder.refresh(pos, settings);
			mainViewController.refreshLanguage();
		}
	}
}
