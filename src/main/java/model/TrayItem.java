/*
 * Groups the files of one tray entry: a household file, a tray item file, and two sets of related
 * files. TrayUtils.addBasicStats fills the times and names during construction. toString prints a
 * labelled listing of all the file names.
 */
package model;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import utils.TrayUtils;

public class TrayItem
{
  private File houseHold_File;
  private File trayItem_File;

  /**
   * The constructor replaces these empty sets with the passed sets as they are, without copying
   * them, so later changes by the caller show through.
   */
  private Set<File>     SGI_Files    = new HashSet<>();
  private Set<File>     HHI_Files    = new HashSet<>();

  /**
   * These stay zero until addBasicStats or a setter assigns them.
   */
  private long          creationTime = 0;
  private long          modifiedTime = 0;

  private String        familyName;
  private String        creatorName;


  public TrayItem(File houseHold_File, File trayItem_File, Set<File> SGI_Files, Set<File> HHI_Files)
  {
    this.houseHold_File = houseHold_File;
    this.trayItem_File = trayItem_File;
    this.SGI_Files = SGI_Files;
    this.HHI_Files = HHI_Files;
    // Runs after every field is assigned, so addBasicStats receives a fully populated item.
    TrayUtils.addBasicStats(this);
  }

  @Override
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("------------- Tray -------------").append("\n");
    // A null household or tray file makes getName throw here. Iteration order over the HashSets
    // below is unspecified.
    stringBuilder.append("HHB: ").append(houseHold_File.getName()).append("\n");
    stringBuilder.append("TRI: ").append(trayItem_File.getName()).append("\n");
    for(File item : HHI_Files)
    {
      stringBuilder.append("HHI: ").append(item.getName()).append("\n");
    }
    for(File item : SGI_Files)
    {
      stringBuilder.append("SGI: ").append(item.getName()).append("\n");
    }
    stringBuilder.append("--------------------------------").append("\n");
    return stringBuilder.toString();
  }

  public File getTrayItem_File()
  {
    return trayItem_File;
  }

  public long getCreationTime()
  {
    return creationTime;
  }

  public void setCreationTime(long creationTime)
  {
    this.creationTime = creationTime;
  }

  public String getFamilyName()
  {
    return familyName;
  }

  public void setFamilyName(String familyName)
  {
    this.familyName = familyName;
  }

  public String getCreatorName()
  {
    return creatorName;
  }

  public void setCreatorName(String creatorName)
  {

    this.creatorName = creatorName;
  }

  public Set<File> getSGI_Files()
  {
    return SGI_Files;
  }

  public Set<File> getHHI_Files()
  {
    return HHI_Files;
  }

  public File getHouseHold_File()
  {
    return houseHold_File;
  }

  public long getModifiedTime()
  {
    return modifiedTime;
  }

  public void setModifiedTime(long modifiedTime)
  {
    this.modifiedTime = modifiedTime;
  }
}
