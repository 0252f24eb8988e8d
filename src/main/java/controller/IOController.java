/*
 * Keeps the application's state on disk: settings, per-package notes and serialized package info,
 * hidden folders and slot order, category and abnormal-CC data, a game list text file, starter
 * images, a DPI flag file and the stdout/stderr logs. Paths default to a "PackData" folder
 * relative to the working directory, held in static File fields; when GlobalValues.isMac is set,
 * most methods first reassign their field to a file under Settings.getDefaultMacStoragePath().
 * Settings are a properties file, and the extra settings data, categories and package info are
 * written with Java serialization and read back with unchecked casts, so readers and writers must
 * agree on types. Most failures are swallowed or printed, so loaders fall back to an empty value,
 * null or the state the caller already had.
 */
package controller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import model.Category;
import model.Settings;
import model.Slot;
import model.Structure;

import utils.Basics;
import utils.CCGroups.AbnormalCC;
import utils.GlobalValues;
import utils.PackageHandler;
import utils.Translate;

import view.MSGView.Loading.LoadingViewController;
import view.SplashView.SplashViewController;

public class IOController {
	/**
	 * Reassigned to the Mac storage path by getSettingsProperties, loadSettings, hasSettingsFile
	 * and saveSettings, so its value depends on which of these ran last.
	 */
	private static File SAVE_FILE = new File("PackData" + File.separator + "settings.properties");

	/**
	 * Resolved from the settings path on the first getNodeFromPackage or writeNode call and not
	 * recomputed afterwards in this class, so a later change of the settings path does not move
	 * it.
	 */
	private static File NODE_FILE = null;

	private static File HIDDEN_FOLDERS = new File("PackData" + File.separator + "hidden.s4mm");

	private static File SLOT_ORDER = new File("PackData" + File.separator + "slots.s4mm");

	private static File LOG_FILE = new File("PackData" + File.separator + "log.txt");

	private static File ERROR_FILE = new File("PackData" + File.separator + "error.txt");

	private static File LANGUAGE_FOLDER = new File("PackData" + File.separator + "language");

	private static File MOOD_FOLDER = new File("PackData" + File.separator + "starter");

	private static File BAD_FILES = new File("PackData" + File.separator + "badFiles.txt");

	private static File ABNORMAL_CC = new File("PackData" + File.separator + "abnormalCC.s4mm");

	private static File GAME_LIST = new File("PackData" + File.separator + "gamelist.s4mm");

	private static File GAME_LIST_TXT = new File("PackData" + File.separator + "gamelist.txt");

	private static File CATEGORIES_FILE = new File("PackData" + File.separator + "categories.s4mm");

	/**
	 * Returns the language folder, creating it and filling it from bundled resources when needed;
	 * on Mac the folder lives under the default storage path. An existing but empty folder is
	 * refilled, and null is returned when the folder is missing and cannot be created.
	 */
	public static File getLanguageFolder() {
		if (GlobalValues.isMac) {
			System.out.println("[1]");
			LANGUAGE_FOLDER = new File(Settings.getDefaultMacStoragePath() + File.separator + "language");
			if (LANGUAGE_FOLDER.exists() && LANGUAGE_FOLDER.isDirectory()) {
				File[] l;
				// listFiles returns null on an I/O error; in that case nothing is extracted and
				// the folder is still returned.
				if ((l = LANGUAGE_FOLDER.listFiles()) != null && l.length == 0) {
					extractLanguages(LANGUAGE_FOLDER);
				}
				return LANGUAGE_FOLDER;
			}
			// mkdir creates only the last path element, so a missing parent directory makes this
			// fail and the method return null.
			if (LANGUAGE_FOLDER.mkdir()) {
				extractLanguages(LANGUAGE_FOLDER);
				return LANGUAGE_FOLDER;
			}
			return null;
		}
		if (LANGUAGE_FOLDER.exists() && LANGUAGE_FOLDER.isDirectory()) {
			File[] l;
			if ((l = LANGUAGE_FOLDER.listFiles()) != null && l.length == 0) {
				extractLanguages(LANGUAGE_FOLDER);
			}
			return LANGUAGE_FOLDER;
		}
		if (LANGUAGE_FOLDER.mkdir()) {
			extractLanguages(LANGUAGE_FOLDER);
			return LANGUAGE_FOLDER;
		}
		return null;

	}

	public static String language_name = "language";

	private CentralController centralController;
	/**
	 * Set only by loadSettings when no settings file exists; read through isFirstStart.
	 */
	private boolean firstStart = false;

	/**
	 * Loads the tag list at construction so Translate's catalog tag map is ready before any other
	 * controller work.
	 */
	public IOController(CentralController centralController) {
		this.centralController = centralController;
		loadXMLList();
	}

	public void loadXMLList() {
		String path = getClass().getResource("/assets/tagList.xml").getFile();
		File file = new File(path);
		// The resource is copied to a temporary file so it can be handed over as a File even when
		// it sits inside a jar; getResourceAsFile yields null if the resource is not found.
		file = getResourceAsFile("assets/tagList.xml");
		Translate.calcCatalogTagMao(file);
	}

	/**
	 * Never returns null: a missing file or any load error gives an empty Properties.
	 */
	public static Properties getSettingsProperties() {
		Properties properties = new Properties();
		if (GlobalValues.isMac)
			SAVE_FILE = new File(Settings.getDefaultMacStoragePath() + File.separator + "settings.properties");
		if (!SAVE_FILE.exists())
			return properties;
		try {
			Properties prop = new Properties();
			InputStream in = new FileInputStream(SAVE_FILE);
			prop.load(in);
			return prop;

		} catch (Exception e) {
			return properties;
		}
	}

	/**
	 * A missing file triggers centralController.firstStart() and sets the first-start flag without
	 * assigning Settings here; a read or parse error installs a fresh Settings with its firstStart
	 * defaults instead.
	 */
	public void loadSettings() {
		System.out.print("[IO LOAD SETTINGS]: ");

		if (GlobalValues.isMac)
			SAVE_FILE = new File(Settings.getDefaultMacStoragePath() + File.separator + "settings.properties");
		if (!SAVE_FILE.exists()) {
			System.out.println("No settings (FIRST START)");
			centralController.firstStart();
			firstStart = true;
			return;
		}
		try {
			Properties prop = new Properties();
			InputStream in = new FileInputStream(SAVE_FILE);
			prop.load(in);

			Settings s = Settings.getSettingsFromProperties(prop);
			// Runs before setSettings so the hidden list and slot map are already inside the
			// Settings object when the structure receives it.
			loadSettingsPlus(s);
			centralController.getStructure().setSettings(s);

			System.out.println("Settings loaded");
		} catch (Exception e) {
			Settings s = new Settings();
			s.firstStart();
			centralController.getStructure().setSettings(s);
			System.out.println(e.getMessage());
			System.out.println("Settings not loaded");
		}
	}

	/**
	 * On Mac the file goes to the storage path chosen in the settings, or to a newly created
	 * default storage folder when none is set; elsewhere it goes to PackData.
	 */
	public void saveSettings() {
		if (GlobalValues.isMac) {
			String path = centralController.getStructure().getSettings().getStoragePath();
			if (path == null) {
				Settings.createDefStorageMac();
				path = Settings.getDefaultMacStoragePath();
			}

			SAVE_FILE = new File(path + File.separator + "settings.properties");
			saveData(SAVE_FILE);
			saveSettingsPlus(centralController.getStructure().getSettings());
			return;
		}

		// FileOutputStream does not create parent folders, so PackData must exist before the
		// write.
		File setFolder = new File("PackData");

		if (!setFolder.exists())
			setFolder.mkdir();
		saveData(SAVE_FILE);
		saveSettingsPlus(centralController.getStructure().getSettings());
	}

	/**
	 * Overwrites the file with the current settings as properties; errors are printed and not
	 * passed on.
	 */
	public void saveData(File file) {
		try {
			Settings s = centralController.getStructure().getSettings();
			Properties prop = s.getSettingsAsProperties();
			try (FileOutputStream out = new FileOutputStream(file)) {
				prop.store(out, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the note stored for a package, keyed by its file name passed through clearName, or
	 * "" when the file is missing, the key is absent or reading fails.
	 */
	public String getNodeFromPackage(model.Package p) {
		if (NODE_FILE == null) {
			Settings s = centralController.getStructure().getSettings();
			NODE_FILE = new File(s.getPath() + File.separator + "node.properties");
		}
		Properties prop = new Properties();
		if (!NODE_FILE.exists())
			return "";
		try {
			try (InputStream in = new FileInputStream(NODE_FILE)) {
				prop.load(in);
			}
			return (String) prop.getOrDefault(clearName(p.getFile().getName()), "");

		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads the whole node file, changes one entry and rewrites it. Empty content removes the
	 * entry, but when the file does not exist yet the entry is written as given, even if empty.
	 */
	public void writeNode(model.Package p, String content) {
		if (NODE_FILE == null) {
			Settings s = centralController.getStructure().getSettings();
			NODE_FILE = new File(s.getPath() + File.separator + "node.properties");
		}
		try {
			Properties prop = new Properties();

			if (!NODE_FILE.exists()) {
				prop.put(clearName(p.getFile().getName()), content);
				try (FileOutputStream out = new FileOutputStream(NODE_FILE)) {
					prop.store(out, null);
				}
				return;
			} else {
				try (InputStream in = new FileInputStream(NODE_FILE)) {
					prop.load(in);
				}
				if (content.length() == 0) {
					prop.remove(clearName(p.getFile().getName()));
				} else
					prop.put(clearName(p.getFile().getName()), content);
				try (FileOutputStream out = new FileOutputStream(NODE_FILE)) {
					prop.store(out, null);
				}
			}

		} catch (Exception e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
	}

	/**
	 * Two separate try blocks, so a failure writing the hidden list still lets the slot map be
	 * written; errors are ignored. On Mac both files use the default storage path, not the storage
	 * path from the settings.
	 */
	private void saveSettingsPlus(Settings s) {
		if (GlobalValues.isMac) {
			HIDDEN_FOLDERS = new File(Settings.getDefaultMacStoragePath() + File.separator + "hidden.s4mm");
			SLOT_ORDER = new File(Settings.getDefaultMacStoragePath() + File.separator + "slots.s4mm");
		}

		try {
			ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(HIDDEN_FOLDERS));
			stream.writeObject(s.getHidden());
			stream.close();
		} catch (Exception e) {
		}
		try {
			ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(SLOT_ORDER));
			stream.writeObject(s.getSlotMap());
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Each file is read independently; a missing or unreadable file leaves that value in the
	 * Settings unchanged.
	 */
	private void loadSettingsPlus(Settings s) {
		if (GlobalValues.isMac) {
			HIDDEN_FOLDERS = new File(Settings.getDefaultMacStoragePath() + File.separator + "hidden.s4mm");
			SLOT_ORDER = new File(Settings.getDefaultMacStoragePath() + File.separator + "slots.s4mm");
		}

		FileInputStream inputStream = null;
		ObjectInputStream stream = null;
		try {
			inputStream = new FileInputStream(HIDDEN_FOLDERS);
			stream = new ObjectInputStream(inputStream);
			// The cast must match what saveSettingsPlus wrote: a List of File here and a HashMap
			// from File to Slot below.
			List<File> hidden = (List<File>) stream.readObject();
			s.setHidden(hidden);
			stream.close();
		} catch (Exception e) {
		}

		try {
			inputStream = new FileInputStream(SLOT_ORDER);
			stream = new ObjectInputStream(inputStream);
			@SuppressWarnings("unchecked")
			HashMap<File, Slot> slotMap = (HashMap<File, Slot>) stream.readObject();
			s.setSlotMap(slotMap);
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the package into the settings data folder as Basics.cleanName of its file name
	 * followed by "INFO"; with no data folder nothing is written. loadPackage and
	 * deletePackageInfo build the same name, so they find this file when given a file with the
	 * same name.
	 */
	public static void savePackage(model.Package p, Settings s) {
		File data = s.getData();
		if (data == null)
			return;
		File file = new File(data.getAbsolutePath() + File.separator + Basics.cleanName(p.getFile().getName()) + "INFO");
		try {
			ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(file));
			stream.writeObject(p);
			stream.close();
		} catch (Exception exception) {
			System.out.println(exception.getMessage() + " " + exception.getCause());
		}
	}

	/**
	 * Returns null when there is no data folder, no INFO file, or deserialization fails, for
	 * example when the stored class no longer matches model.Package.
	 */
	public static model.Package loadPackage(Settings s, File f) {
		File data = s.getData();
		if (data == null)
			return null;
		File file = new File(data.getAbsolutePath() + File.separator + Basics.cleanName(f.getName()) + "INFO");

		if (!file.exists())
			return null;
		model.Package result = null;
		FileInputStream inputStream = null;
		ObjectInputStream stream = null;
		try {
			inputStream = new FileInputStream(file);
			stream = new ObjectInputStream(inputStream);
			result = (model.Package) stream.readObject();
			stream.close();
			return result;
		} catch (Exception exception) {
			System.out.println(exception.getMessage() + " " + exception.getCause());
			return null;
		}
	}

	/**
	 * The result of delete is ignored, so a file that cannot be removed stays without notice.
	 */
	public static void deletePackageInfo(Settings s, File f) {
		File data = s.getData();
		if (data == null)
			return;
		File file = new File(data.getAbsolutePath() + File.separator + Basics.cleanName(f.getName()) + "INFO");

		if (!file.exists())
			return;
		file.delete();
	}

	/**
	 * Copies a classpath resource into a temporary file removed when the JVM exits. The system
	 * class loader takes the path without a leading slash, unlike the Class.getResourceAsStream
	 * call in extractLanguages.
	 */
	public static File getResourceAsFile(String resourcePath) {
		try {
			InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(resourcePath);
			if (in == null) {
				System.out.println("XML File is null");
				return null;
			}

			// The temp file name prefix comes from the stream's hash code; the ".tmp" suffix is
			// fixed.
			File tempFile = File.createTempFile(String.valueOf(in.hashCode()), ".tmp");
			tempFile.deleteOnExit();

			try (FileOutputStream out = new FileOutputStream(tempFile)) {
				// copy stream
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				}

			}
			return tempFile;
		} catch (IOException e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
		return null;

	}

	/**
	 * Node keys go through this in both reading and writing, so a stored note is found again only
	 * through this exact transformation.
	 */
	private static String clearName(String filename) {
		filename = Basics.cleanName(filename);
		filename = filename.replaceAll("=", "_");
		return filename;
	}

	/// log
	public static void logPrint() {
		if (GlobalValues.isMac) {
			LOG_FILE = new File(Settings.getDefaultMacStoragePath() + File.separator + "log.txt");
		}

		try {
			PrintStream fileStream = new PrintStream(LOG_FILE.getAbsolutePath());
			System.setOut(fileStream);

		} catch (Exception e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
	}

	/**
	 * Same for System.err, so printStackTrace calls after this land in the error file.
	 */
	public static void logError() {
		if (GlobalValues.isMac) {
			ERROR_FILE = new File(Settings.getDefaultMacStoragePath() + File.separator + "error.txt");
		}
		try {
			PrintStream fileStream = new PrintStream(ERROR_FILE.getAbsolutePath());
			System.setErr(fileStream);

		} catch (Exception e) {
			System.out.println(e.getMessage() + " " + e.getCause());
		}
	}

	/**
	 * Appends one line per call; on Mac the file is named badFiles.rtf rather than badFiles.txt.
	 * Write errors are ignored.
	 */
	public static void writeBadFile(String msg) {
		if (GlobalValues.isMac) {
			BAD_FILES = new File(Settings.getDefaultMacStoragePath() + File.separator + "badFiles.rtf");
		}

		try (FileWriter fw = new FileWriter(BAD_FILES, true);
				BufferedWriter bw = new BufferedWriter(fw);
				PrintWriter out = new PrintWriter(bw)) {
			out.println(msg);
		} catch (IOException e) {
		}

	}

	/**
	 * Copies the twelve bundled language files from /assets/all_Languages/ into the folder, but
	 * only when its listing is empty and not null. The first missing resource or error returns at
	 * once, so later names are skipped while files already written stay.
	 */
	public static void extractLanguages(File folder) {
		File[] files = folder.listFiles();
		if (files != null && files.length <= 0) {
			String[] names = new String[] {
					"language_cs.properties",
					"language_de.properties",
					"language_es.properties",
					"language_fr.properties",
					"language_it.properties",
					"language_ja.properties",
					"language_ko.properties",
					"language_pl.properties",
					"language_pt.properties",
					"language_ru.properties",
					"language_en.properties",
					"language_zh.properties" };

			for (String name : names) {
				InputStream stream = null;
				OutputStream resStreamOut = null;
				try {
					stream = IOController.class.getResourceAsStream("/assets/all_Languages/" + name);
					if (stream == null)
						return;
					int readBytes;
					byte[] buffer = new byte[4096];
					String outPathVideos = new File(
							IOController.class
									.getProtectionDomain()
									.getCodeSource()
									.getLocation()
									.toURI()
									.getPath())
											.getParentFile()
											.getPath()
											.replace('\\', '/');
					resStreamOut = new FileOutputStream(folder.getAbsolutePath() + File.separator + name);
					// Copies in 4096-byte blocks until read signals end of stream.
					while ((readBytes = stream.read(buffer)) > 0) {
						resStreamOut.write(buffer, 0, readBytes);
					}
				} catch (Exception ex) {
					return;
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (resStreamOut != null) {
						try {
							resStreamOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
	}

	/**
	 * Serializes the static AbnormalCC.abnormal map; errors are ignored.
	 */
	public void saveAbnormalCC() {
		if (GlobalValues.isMac) {
			ABNORMAL_CC = new File(Settings.getDefaultMacStoragePath() + File.separator + "abnormalCC.s4mm");
		}
		try {
			ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(ABNORMAL_CC));
			stream.writeObject(AbnormalCC.abnormal);
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces AbnormalCC.abnormal only after a full successful read; on any failure the map
	 * already in memory is kept.
	 */
	public void loadAbnormal() {
		if (GlobalValues.isMac) {
			ABNORMAL_CC = new File(Settings.getDefaultMacStoragePath() + File.separator + "abnormalCC.s4mm");
		}
		FileInputStream inputStream = null;
		ObjectInputStream stream = null;
		try {
			inputStream = new FileInputStream(ABNORMAL_CC);
			stream = new ObjectInputStream(inputStream);
			@SuppressWarnings("unchecked")
			HashMap<String, List<Integer>> result = (HashMap<String, List<Integer>>) stream.readObject();
			stream.close();
			AbnormalCC.abnormal = result;
			System.out.println("[FILES]: ABNORMAL LOADED");

		} catch (Exception exception) {
			try {
				// If opening the file failed, stream is still null; the exception from this close
				// is caught by the inner catch.
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Exports thumbnails from the game's localthumbcache.package. Return codes: -4 no Sims folder
	 * set, -1 folder missing or not a directory (no message shown), -2 no cache file, -3
	 * PackageHandler returned -1, 0 success.
	 */
	public int exportLocalCacheThumbnails() {

		Settings settings = centralController.getStructure().getSettings();
		String simsFolder = settings.getSimsFolderPath();
		if (simsFolder == null) {
			centralController.getMainViewController().displayMessage(GlobalValues.bundle.getString("error_noSimsFolder"),
					2000,
					200);
			return -4;
		}
		File folder = new File(simsFolder);
		if (folder.exists() && folder.isDirectory()) {
			File cacheFile = new File(folder.getAbsolutePath() + File.separator + "localthumbcache.package");
			if (!cacheFile.exists()) {
				centralController.getMainViewController().displayMessage(
						GlobalValues.bundle.getString("error_noCacheFileFound"),
						2000,
						200);
				return -2;
			}
			int v = PackageHandler.exportAllThumsFromCache(cacheFile, settings);
			if (v == -1) {
				centralController.getMainViewController().displayMessage("Error while Reading", 2000, 200);
				return -3;
			}
			return 0;
		}
		return -1;
	}

	public static HashMap<String, File> localThumbCache = new HashMap<String, File>();

	/**
	 * Overwrites the file with a "[VERSION]{...}" header line followed by one item per line;
	 * errors are ignored.
	 */
	public void saveGameListAsTxt(List<String> list, String Version) {
		if (GlobalValues.isMac) {
			GAME_LIST_TXT = new File(Settings.getDefaultMacStoragePath() + File.separator + "gamelist.txt");
		}
		try {
			FileWriter fw = new FileWriter(GAME_LIST_TXT);
			fw.write("[VERSION]{" + Version + "}" + "\n");
			for (String item : list)
				fw.write(item + "\n");
			fw.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Same format, reporting progress every tenth item: with 25 items updateUI gets (25, 10) and
	 * (25, 20), so the final count is reported only when the size is a multiple of ten. Lines
	 * follow the Set's iteration order.
	 */
	public void saveGameListAsTxt(Set<String> list,
			String Version,
			LoadingViewController loadingViewController) {
		if (GlobalValues.isMac) {
			GAME_LIST_TXT = new File(Settings.getDefaultMacStoragePath() + File.separator + "gamelist.txt");
		}
		try {
			FileWriter fw = new FileWriter(GAME_LIST_TXT);
			fw.write("[VERSION]{" + Version + "}" + "\n");
			int pos = 1;
			int size = list.size();
			for (String item : list) {
				fw.write(item + "\n");
				if (pos % 10 == 0) {
					loadingViewController.updateUI(size, pos);
				}
				pos++;
			}
			fw.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Keeps only lines starting with "0x", which drops the version header; a missing or unreadable
	 * file yields an empty set.
	 */
	public Set<String> loadGameListAsTxt() {
		Set<String> list = new HashSet<String>();
		if (GlobalValues.isMac) {
			GAME_LIST_TXT = new File(Settings.getDefaultMacStoragePath() + File.separator + "gamelist.txt");
		}

		try {
			BufferedReader br = new BufferedReader(new FileReader(GAME_LIST_TXT));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("0x"))
					list.add(line);
			}
			br.close();

		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Joins all lines with no separator, trims, then removes every space character: " 1.2 .3 "
	 * gives "1.2.3". Returns null when the result is empty or reading fails.
	 */
	public String readVersionTextFile(File file) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			StringBuilder stringBuilder = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				stringBuilder.append(line);
			}
			String value = stringBuilder.toString();
			value = value.trim();
			value = value.replaceAll(" ", "");
			if (value.length() != 0) {
				br.close();
				return value;
			}
			br.close();
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Returns the text between the first '{' and first '}' of the first "[VERSION]" line, so
	 * "[VERSION]{1.5}" gives "1.5". Missing braces give null; for "[VERSION]}{" start 10 and end 9
	 * make substring throw, which is caught, so null as well.
	 */
	public String readTextFileVersion() {
		if (GlobalValues.isMac) {
			GAME_LIST_TXT = new File(Settings.getDefaultMacStoragePath() + File.separator + "gamelist.txt");
		}
		if (!GAME_LIST_TXT.exists())
			return null;

		try {
			BufferedReader br = new BufferedReader(new FileReader(GAME_LIST_TXT));
			String line;
			while ((line = br.readLine()) != null) {
				if (!line.startsWith("[VERSION]"))
					continue;
				int start = line.indexOf("{");
				int end = line.indexOf("}");
				if (start == -1 || end == -1)
					return null;
				return line.substring(start + 1, end);
			}

		} catch (Exception e) {
		}
		return null;
	}

	public boolean isFirstStart() {
		return (firstStart);
	}

	/**
	 * Serializes the structure's category list; errors are ignored.
	 */
	public void saveCategories(Structure structure) {
		if (GlobalValues.isMac) {
			CATEGORIES_FILE = new File(Settings.getDefaultMacStoragePath() + File.separator + "categories.s4mm");
		}
		try {
			ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(CATEGORIES_FILE));
			stream.writeObject(structure.getCategories());
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets categories only after a successful read, so a missing file leaves the structure's
	 * current list in place.
	 */
	public void loadCategories(Structure structure) {
		if (GlobalValues.isMac) {
			CATEGORIES_FILE = new File(Settings.getDefaultMacStoragePath() + File.separator + "categories.s4mm");
		}
		FileInputStream inputStream = null;
		ObjectInputStream stream = null;
		try {
			inputStream = new FileInputStream(CATEGORIES_FILE);
			stream = new ObjectInputStream(inputStream);
			@SuppressWarnings("unchecked")
			List<Category> result = (List<model.Category>) stream.readObject();
			structure.setCategories(result);
			stream.close();
		} catch (Exception exception) {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	public static boolean hasSettingsFile() {
		if (GlobalValues.isMac) {
			SAVE_FILE = new File(Settings.getDefaultMacStoragePath() + File.separator + "settings.properties");
		}
		return SAVE_FILE.exists();
	}

	/**
	 * Writes a random subset of the images as PNGs into the starter folder. A non-zero
	 * GlobalValues.starterImageMaxCount clears the folder first and caps the count; zero keeps
	 * existing files and caps at 300. With 500 entries and a limit of zero, 300 shuffled entries
	 * are written, replacing files of the same name.
	 */
	public static void saveMoodImages(HashMap<String, byte[]> map, Settings settings) {

		if (GlobalValues.isMac) {
			MOOD_FOLDER = new File(Settings.getDefaultMacStoragePath() + File.separator + "starter");
		}
		if (!MOOD_FOLDER.exists()) {
			if (!MOOD_FOLDER.mkdir())
				return;
		}
		// Runs after the folder check, so an empty map can still leave a newly created, empty
		// starter folder.
		if (map.size() == 0)
			return;

		if (GlobalValues.starterImageMaxCount != 0) {
			File[] files = MOOD_FOLDER.listFiles();
			if (files != null && files.length != 0)
				for (File item : files)
					item.delete();
		}

		List<Map.Entry<String, byte[]>> list = new ArrayList<Map.Entry<String, byte[]>>(map.entrySet());
		Collections.shuffle(list);

		int max = GlobalValues.starterImageMaxCount;
		if (max == 0)
			max = 300;
		for (int i = 0; i < list.size() && i < max; i++) {
			Map.Entry<String, byte[]> item = list.get(i);
			File file = new File(MOOD_FOLDER.getAbsolutePath() + File.separator + item.getKey() + ".png");
			PackageHandler.saveImage(item.getValue(), settings, file);

		}
		// Lets an open splash view pick from the new set of images.
		if (SplashViewController.splashViewController != null)
			SplashViewController.splashViewController.setRandomImage();
	}

	/**
	 * Picks one folder entry uniformly; if that entry is not an existing .png file, null is
	 * returned without trying another.
	 */
	public static File getRandomStarterImage() {
		if (GlobalValues.isMac) {
			MOOD_FOLDER = new File(Settings.getDefaultMacStoragePath() + File.separator + "starter");
		}

		if (!MOOD_FOLDER.exists()) {
			return null;
		}

		File[] files = MOOD_FOLDER.listFiles();
		if (files == null || files.length == 0)
			return null;
		int randomNum = ThreadLocalRandom.current().nextInt(0, files.length);
		File file = files[randomNum];
		if (file.exists() && file.getName().endsWith(".png") && file.isFile())
			return file;
		return null;
	}

	/**
	 * The flag is the presence of the file. This checks the OS name rather than
	 * GlobalValues.isMac: only Windows uses PackData, any other system uses the default Mac
	 * storage path.
	 */
	public static boolean dpiEnableFileExists() {
		File dpiFile = new File("PackData" + File.separator + "dpiScale.s4mm");

		if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("window"))
			dpiFile = new File(Settings.getDefaultMacStoragePath() + File.separator + "dpiScale.s4mm");

		return dpiFile.exists();
	}

	/**
	 * true creates an empty flag file (nothing changes if it exists), false deletes it if present.
	 */
	public static void dpiFile(boolean exists) {
		File dpiFile = new File("PackData" + File.separator + "dpiScale.s4mm");
		if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("window"))
			dpiFile = new File(Settings.getDefaultMacStoragePath() + File.separator + "dpiScale.s4mm");

		if (!exists) {
			if (!dpiFile.exists())
				return;
			dpiFile.delete();
		} else {
			try {
				dpiFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
