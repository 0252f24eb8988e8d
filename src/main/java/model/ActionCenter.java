/*
 * Splits each received text at its first space into a command and an argument, runs it against the
 * shared swipe session and replies through the swipe server. The replies are: package data for
 * next, "empty" when no package is left, "ok" after feedback or a filter change, the folder
 * structure as text, and "unknown" for an unrecognised command or any exception.
 */
package model;

import java.io.File;
import java.nio.file.Files;

import controller.SwipeServer;

import model.Enums.FeedbackType;

import org.json.JSONObject;

import utils.Basics;

/*
 * Answers the commands of the CC Swiper phone app, one frame each:
 * "next", "like <id>", "dislike <id>", "fav <id>", "folders" and "filter <json>".
 */
public class ActionCenter
{
  private final SwipeServer  swipeServer;
  private final SwipeSession swipeSession;

  public ActionCenter(SwipeServer swipeServer, SwipeSession swipeSession)
  {
    this.swipeServer = swipeServer;
    this.swipeSession = swipeSession;
  }

  public void handleAction(String received)
  {
    // Example: "like  abc " is trimmed to "like  abc", split with limit 2 into ["like", " abc"],
    // and arg becomes "abc". An empty text gives [""] and falls to the default branch.
    String[] parts = received.trim().split(" ", 2);
    String arg = parts.length > 1 ? parts[1].trim() : "";
    try
    {
      switch (parts[0])
      {
        case "next" -> sendNext();
        case "like" -> feedback(FeedbackType.LIKE, arg);
        case "dislike" -> feedback(FeedbackType.DISLIKE, arg);
        case "fav" -> feedback(FeedbackType.FAV, arg);
        case "folders" -> swipeServer.sendMsg(swipeSession.getFolderStructure().toString(), null);
        case "filter" -> {
          JSONObject filter = new JSONObject(arg);
          String folder = filter.optString("folder", "");
          // Missing keys default to onlyNew true, onlyThumbnails true, type NONE and no folder. A
          // type name that PackType lacks throws from valueOf and leads to the "unknown" reply.
          // The filter is set before fillBasicList rebuilds the list from it.
          swipeSession.updateFilter(filter.optBoolean("onlyNew", true), filter.optBoolean("onlyThumbnails", true),
                  PackType.valueOf(filter.optString("type", PackType.NONE.name())), folder.isEmpty() ? null : new File(folder));
          swipeSession.fillBasicList();
          swipeServer.sendMsg("ok", null);
        }
        default -> swipeServer.sendMsg("unknown", null);
      }
    }
    catch (Exception e)
    {
      System.out.println("[SWIPE ACTION]: " + e.getMessage() + " " + e.getCause());
      try
      {
        swipeServer.sendMsg("unknown", null); //the phone waits for an answer
      }
      catch (Exception e2)
      {
        System.out.println("[SWIPE ACTION]: " + e2.getMessage() + " " + e2.getCause());
      }
    }
  }

  private void sendNext() throws Exception
  {
    Package p = swipeSession.getNextPackage();
    if(p == null)
    {
      swipeServer.sendMsg("empty", null);
      return;
    }
    Settings settings = swipeServer.getViewController().getMainViewController().getCentralController().getStructure().getSettings();
    File image = p.getImagePath(settings);
    // Bytes are read only when the image file exists; otherwise the message goes out with null
    // data.
    byte[] data = image != null && image.exists() ? Files.readAllBytes(image.toPath()) : null;
    JSONObject msg = new JSONObject();
    // id is the cleaned file name, while name is the raw file name.
    msg.put("id", Basics.cleanName(p.getFile().getName()));
    msg.put("name", p.getFile().getName());
    swipeServer.sendMsg(msg.toString(), data);
  }

  private void feedback(FeedbackType type, String id) throws Exception
  {
    swipeSession.setFeedback(type, id);
    swipeServer.sendMsg("ok", null);
  }
}
