/*
 * Unlocks supporter status. checkCode sends a code to a web endpoint; on a JSON reply it sets
 * GlobalValues.isSupporter and writes a machine fingerprint from hardwareCode to a hidden file.
 * checkIfSupporter later compares that file with a freshly computed fingerprint, so the status
 * carries over only for the same user and machine.
 */
package utils;

import controller.NetworkController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import javafx.application.Platform;

import model.Settings;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

import view.MSGView.MessageView.MessageViewController;
import view.MainView.MainViewController;
import view.SupportMeView.SupportMeController;

public class SupporterUtils {
	
	/**Checks in for supporter code
	 * 
	 * @param code
	 * @param mainViewController
	 * @param sController
	 */
	public static void checkCode(String code, MainViewController mainViewController, SupportMeController sController) {
		
		String link = WebLinks.php_supporter_checkID + code;
		String result = NetworkController.getBodyFromUrls(link);
		sController.setCodeBt(false);
		
		// A null body counts as an unreachable server. A body of exactly false, with surrounding
		// whitespace ignored, counts as a rejected code.
		if (result == null) {
			mainViewController.displayMessage(
					GlobalValues.bundle.getString("general_no_server"),2000,200);
			return;
		}
		System.out.println("Result: " + result);
		
		if (result.trim().matches("false")) {
			mainViewController.displayMessage(
					GlobalValues.bundle.getString("support_unlock_invalid"),2000,200);
			return;
		}
		
		// Any exception, such as a body that is not JSON or lacks username, is shown as an invalid
		// code. isSupporter is set before the file is written, so a failed write still leaves
		// supporter status on for this run.
		try {
			JSONObject obj = new JSONObject(result);
			String name = obj.getString("username");
			
			GlobalValues.isSupporter = true;
			int codeValue = hardwareCode();
			
			if (!createCodeFile(codeValue)) {
				mainViewController.displayMessage("Failed to save code file!",2000,200);
			}
			
			// Platform.runLater runs these view changes on the JavaFX application thread.
			Platform.runLater(() -> {
				mainViewController.openSupportMe();
				mainViewController.openMessagePopUp(new MessageViewController(mainViewController,
						GlobalValues.bundle.getString("support_title") + " " + name,
						GlobalValues.bundle.getString("support_text"),
						GlobalValues.bundle.getString("general_okay")));
				
			});
			
		}catch (Exception e) {
			mainViewController.displayMessage(
					GlobalValues.bundle.getString("support_unlock_invalid"),2000,200);
			return;
		}
		
		
		
	}
	
	/**Gets the HardwareCode of the computer
	 * 
	 * @return
	 */
	public static int hardwareCode() {
		
		//OSHI
		SystemInfo systemInfo = new SystemInfo();
		HardwareAbstractionLayer hardware = systemInfo.getHardware();
		
		//get informations
		String info0 = System.getProperty("user.name");
		String info1 = systemInfo.getOperatingSystem().getFamily();
		String info2 = systemInfo.getOperatingSystem().getManufacturer();
		String info3 = hardware.getProcessor().toString();
		
		String mix = info0 + info1 + info2 + info3;
		
		// String.hashCode is fixed by the Java specification, so the same user name, OS and
		// processor description give the same int on every run.
		return mix.hashCode();
	}
	
	/**Tries to write the Code into a (hidden) file
	 * 
	 * @param code
	 * @return
	 */
	public static boolean createCodeFile(int code) {

		String filename = ".code.s4mm";
		File parent = new File("PackData");
		if (GlobalValues.isMac)parent = new File(Settings.getDefaultMacStoragePath());
		
		// The folder is not created here; if it is missing, no file is written and false is
		// returned.
		if (!parent.exists())return false;
		
		File file = new File(parent.getAbsolutePath() + File.separator + filename);
		
		//Write to file
		Writer wr = null;
		try {
			wr = new FileWriter(file);
			wr.write("" + code);
			wr.close();
			if (!GlobalValues.isMac)Files.setAttribute(file.toPath(), "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
			
			return file.exists();
		}catch (IOException e) {
			return false;
		}
	}
	
	public static boolean hasCorrectCode() {
		
		String filename = ".code.s4mm";
		File parent = new File("PackData");
		if (GlobalValues.isMac)parent = new File(Settings.getDefaultMacStoragePath());
		
		if (!parent.exists())return false;
		
		File file = new File(parent.getAbsolutePath() + File.separator + filename);
		if (!file.exists())return false;
		
		String code = hardwareCode() + "";
		
		try {
			String data = FileUtils.readFileToString(file, "UTF-8");
			// matches treats the stored code as a regex. A decimal int such as -12345 has no
			// special characters, so this is an exact comparison after trimming.
			return data.trim().matches(code.trim());
			
		}catch (IOException e) {
			return false;
		}
	}
	
	public static void checkIfSupporter() {
		GlobalValues.isSupporter = hasCorrectCode();
	}
}
