/*
 * Runs a swipe-style review of packages. fillBasicList picks packages from itemsController.fastMap
 * that pass the current Filter settings and optional base folder, and shuffles them into
 * toSendList. getNextPackage moves each one from toSendList to send. setFeedback tags the package
 * with one of three swipe categories (like 1, fav -2, dislike -1), saves it, and moves it from
 * send to gotFeedback. updateFilter only takes effect on the next fillBasicList. The folder tree
 * of the settings path is built as nested JSON and can be cached through preFolderStructure.
 */
package model;

import controller.CentralController;
import controller.IOController;
import controller.ItemsController;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.Enums.FeedbackType;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.GlobalValues;

import view.MainView.MainViewController;

public class SwipeSession
{
  private MainViewController mainViewController;
  private CentralController  centralController;
  private ItemsController    itemsController;

  /**
   * Records whether categories 1, -2 and -1 all exist in the structure; setupCategories sets it.
   */
  private boolean       hasCategories  = false;
  /**
   * Cached folder tree. getFolderStructure returns it once it is set, and nothing here clears it.
   */
  private JSONObject    folderStructure= null;
  /**
   * Three stages: toSendList holds queued packages, send holds packages handed out and awaiting
   * feedback, and gotFeedback holds packages already answered.
   */
  List<Package>         toSendList =  new ArrayList<>();
  List<Package>         send =  new ArrayList<>();
  List<Package>         gotFeedback =  new ArrayList<>();

  /**
   * These defaults are used by fillBasicList until updateFilter replaces them.
   */
  private boolean       onlyThumbnails = true;
  private boolean       onlyNew        = true;
  public PackType       packType       = PackType.NONE;
  public File           baseFolder     = null;

  public SwipeSession(MainViewController mainViewController)
  {
    this.mainViewController = mainViewController;
    centralController       = mainViewController.getCentralController();
    itemsController         = centralController.itemsController;
  }


  /**
   * Clears all three lists first, so earlier feedback tracking is lost on every refill.
   */
  public void fillBasicList()
  {
    toSendList.clear();
    send.clear();
    gotFeedback.clear();

    Filter filter = new Filter();
    filter.setOnlyNewCC(onlyNew);
    filter.setOnlyWithThumbnails(onlyThumbnails);
    filter.setPackType(packType);

    for(Package p : itemsController.fastMap.values())
    {
      // Path.startsWith compares whole name elements, so with base /a/b the path /a/b/c matches
      // but /a/bc does not. A null baseFolder accepts every package.
      boolean folder = (baseFolder == null) || (p.getFile().getAbsoluteFile().toPath().startsWith(baseFolder.getAbsoluteFile().toPath()));
      if(filter.passesFilter(p) && folder)
      {
        toSendList.add(p);
      }
    }
    Collections.shuffle(toSendList);
    System.out.println("FilesCount: " + toSendList.size());
  }

  /**
   * Returns early if all three swipe categories exist. Otherwise it adds each missing one as
   * hidden and not auto-tagged.
   */
  public void setupCategories()
  {
    {
      if(hasCategories())
      {
        hasCategories = true;
        return;
      }
      Structure          structure         = centralController.getStructure();
      Map<Integer,Category>                map               = structure.getCategoryIDMap();
      List<Category>     categories        = structure.getCategories();

      if(!map.containsKey(1))
      {
        Category category_Like = new Category(GlobalValues.bundle.getString("cc_swiper_like"));
        category_Like.setId(1);
        category_Like.setDisplay(false);
        category_Like.setAutoTag(false);
        categories.add(category_Like);
      }
      if(!map.containsKey(-2))
      {
        Category category_Fav = new Category(GlobalValues.bundle.getString("cc_swiper_fav"));
        category_Fav.setId(-2);
        category_Fav.setDisplay(false);
        category_Fav.setAutoTag(false);
        categories.add(category_Fav);
      }
      if(!map.containsKey(-1))
      {
        Category category_Dislike = new Category(GlobalValues.bundle.getString("cc_swiper_dislike"));
        category_Dislike.setId(-1);
        category_Dislike.setDisplay(false);
        category_Dislike.setAutoTag(false);
        categories.add(category_Dislike);
      }

      // The new categories were only added to the list; rebuilding the id map makes hasCategories
      // find them.
      structure.recreateIdMap();
      hasCategories = hasCategories();
    }

  }

  private boolean hasCategories()
  {
    Structure          structure         = centralController.getStructure();
    Set<Integer> set         = structure.getCategoryIDMap().keySet();
    return set.contains(-2) && set.contains(-1) &&set.contains(1);
  }

  /**
   * The three categories exclude each other: fav removes like and dislike before adding -2. An
   * unknown id does nothing. Any other FeedbackType value changes no category but still saves the
   * package.
   */
  public void setFeedback(FeedbackType feedback, String id)
  {
    Package s = itemsController.getPackItemOrNull(id);
    if(s == null) return;

    if(feedback == FeedbackType.FAV)
    {
      s.removeCategory(-1);
      s.removeCategory(1);
      s.addCategory(-2);
    }
    if(feedback == FeedbackType.DISLIKE)
    {
      s.removeCategory(-2);
      s.removeCategory(1);
      s.addCategory(-1);
    }
    if(feedback == FeedbackType.LIKE)
    {
      s.removeCategory(-1);
      s.removeCategory(-2);
      s.addCategory(1);
    }
    IOController.savePackage(s, centralController.getStructure().getSettings());

    // Only packages handed out by getNextPackage move to gotFeedback. Repeated feedback saves
    // again but cannot move the package twice.
    if(send.contains(s))
    {
      send.remove(s);
      gotFeedback.add(s);
    }
  }

  /**
   * Takes the head of the shuffled queue and returns null once it is empty.
   */
  public Package getNextPackage()
  {
    if(toSendList.size() == 0)
      return null;

    Package s = toSendList.get(0);
    toSendList.remove(0);
    send.add(s);
    return s;
  }

  public void preFolderStructure()
  {
    folderStructure = getFolderStructure();
  }

  /**
   * Returns the parent of the settings path, so /x/Mods gives /x.
   */
  public String getBaseFile()
  {
    File baseFolder = new File(centralController.getStructure().getSettings().getPath());
    return baseFolder.getParentFile().getAbsolutePath();
  }

  public JSONObject getFolderStructure()
  {
    if(folderStructure != null)
      return folderStructure;

    JSONObject jsonObject = new JSONObject();

    File baseFolder = new File(centralController.getStructure().getSettings().getPath());
    // For a missing folder it returns an empty object that is not cached, so the next call scans
    // again.
    if(!baseFolder.exists())
    {
      mainViewController.displayMessage("No Base Folder!", 2000, 200);
      return jsonObject;
    }

    // The result is not stored in folderStructure; only preFolderStructure fills the cache.
    return addFolderToJson(baseFolder, true);
  }

  /**
   * Recursive. Each node has name and folderpath, only the root node gets baseFolder, and
   * subfolder appears only when the folder has subdirectories.
   */
  private JSONObject addFolderToJson(File folder, boolean first)
  {
    JSONObject obj = new JSONObject();
    obj.put("name", folder.getName());
    obj.put("folderpath", folder.getAbsolutePath());
    if(first)
      obj.put("baseFolder", getBaseFile());

    File[] files = folder.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    });
    // listFiles gives null for a non-directory or on an I/O error; both are treated as a leaf.
    if(files == null || files.length == 0)
    {
      return obj;
    }

    JSONArray jsonArray = new JSONArray();
    for(File item : files)
    {
      jsonArray.put(addFolderToJson(item, false));
    }
    obj.put("subfolder", jsonArray);

    return obj;
  }


  public void updateFilter(boolean onlyNew, boolean onlyThumbnails, PackType packType, File baseFolder)
  {
    this.onlyNew = onlyNew;
    this.onlyThumbnails = onlyThumbnails;
    this.packType = packType;
    this.baseFolder = baseFolder;
  }
}
