/*
 * Pairs a save file with a set of its version files. It hands itself to TrayUtils.addBasicStats
 * while being built; name stays null and creation time stays 0 unless a setter changes them.
 */
package model;

import java.io.File;
import java.util.Set;

import utils.TrayUtils;

public class SaveItem
{
  private File      saveFile;
  private Set<File> versions;

  private long      creationTime = 0;
  private String    name;

  public SaveItem(File saveFile, Set<File> versions)
  {
    this.saveFile = saveFile;
    this.versions = versions;
    // Called last, so saveFile and versions are already set when this object is passed on.
    TrayUtils.addBasicStats(this);
  }

  public File getSaveFile()
  {
    return saveFile;
  }

  public Set<File> getVersions()
  {
    return versions;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public long getCreationTime()
  {
    return creationTime;
  }

  public void setCreationTime(long creationTime)
  {
    this.creationTime = creationTime;
  }
}
