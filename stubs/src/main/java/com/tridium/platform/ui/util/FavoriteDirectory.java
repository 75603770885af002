// Stand-in for the Niagara framework's FavoriteDirectory: the directory last used for a purpose, kept per key in the user's settings.
package com.tridium.platform.ui.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.file.*;

public final class FavoriteDirectory
{
  private FavoriteDirectory() {}
  public static BDirectory loadByPath(String category, String key, FilePath def)
  {
    FilePath p = saved.getOrDefault(category + "/" + key, def);
    if (p == null) return null;
    try
    {
      BIFile f = BFileSystem.INSTANCE.findFile(p);
      return f instanceof BDirectory ? (BDirectory)f : null;
    }
    catch (Exception e) { return null; }
  }
  public static void savePath(String category, String key, FilePath path) { saved.put(category + "/" + key, path); }
  public static void savePath(String category, String key, BDirectory dir) { savePath(category, key, dir.getFilePath()); }
  private static final Map<String, FilePath> saved = new ConcurrentHashMap<>();
}
