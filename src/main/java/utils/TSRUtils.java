/*
 * Searches a download site for a package by its file name and opens the result in the browser when
 * the search yields exactly one link; otherwise it shows a not-found message.
 */
package utils;

import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import view.MainView.MainViewController;

public class TSRUtils {
	
	public static String base = "https://www.thesimsresource.com";
	
	
	/**Searches for the first entry on TSR
	 * 
	 * @param mainViewController
	 * @param p
	 */
	public static void openFirstOnTSR(MainViewController mainViewController, model.Package p) {
		if (p.getFile() == null)return;
		
		//Get the name
		String name = FilenameUtils.getBaseName(p.getFile().getName());
		// Turns the base name into search words. My_Hair-TSR becomes "my hair tsr ", and the added
		// trailing space lets " tsr " match at the end and be removed, leaving "my hair ".
		name = name.replaceAll("_", " ");
		name = name.replaceAll("-", " ");
		name = name + " ";
		name = name.toLowerCase(Locale.ROOT);
		name = name.replaceAll(" tsr ", " ");
		name = name.replaceAll("  ", " ");
		name = name.replaceAll("  ", " ");
		if (name.startsWith("[d1]"))name = name.substring(4);
		name = Basics.smartSearchInputWithoutSims(name);
		name = name.trim();
		name = name.replaceAll(" ", "+");
		String searchUrl = " https://www.thesimsresource.com/downloads/browse/category/sims4/search/" + name;
		System.out.println("Loading: " + searchUrl);
		
		
		//Use JSoup to get HTML
		try {
			Document doc = Jsoup.connect(searchUrl).get();
			Element element = doc.body().getElementById("browse-files");
			Elements elements = element.getAllElements();
			// getAllElements includes the element itself, so index 0 is the browse-files element
			// and links are all of its descendants that have an href. A page opens only when
			// exactly one is found. A missing element or a network error is caught and falls
			// through to the not-found message.
			if(elements.size() > 0){
			    System.out.println(elements.get(0));
			    Elements links = elements.get(0).getElementsByAttribute("href");
			    if (links.size() == 1) {
			    	String href = links.attr("href");
			    	Basics.openLink(base + href);
			    	return;
			    }
			}
			
		}catch(Exception e) {
			
		}
		mainViewController.displayMessage("Page was not found!", 2000, 200);
	}
}
