// Stand-in for the Niagara framework's LocalInstallableRegistry: the supervisor's software registry, the folder "~sw"
// (Sys.getNiagaraUserHome()/sw) of module jars and .dist files, read afresh on every query.
package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;
import javax.baja.file.BFileSystem;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;

public class LocalInstallableRegistry
  implements InstallableRegistry
{
  public static LocalInstallableRegistry getInstance() { return INSTANCE; }

  private static final LocalInstallableRegistry INSTANCE = new LocalInstallableRegistry();
  private static final FilePath DIR = new FilePath("~sw");

  private LocalInstallableRegistry()
  {
  }

  /** Hears each installable registered from now on. */
  public interface RegistryListener
  {
    void installableRegistered(BInstallable inst);
  }

  /** Hears this installation's registrations (its user home's "~sw"), not those of a Workbench installed apart. */
  public void addListener(RegistryListener l) { listeners.put(l, Sys.getNiagaraUserHome()); }

////////////////////////////////////////////////////////////////
// Queries
////////////////////////////////////////////////////////////////

  /** Every installable of the folder, sorted by name and then newest first. */
  private List<BInstallable> all(DaemonSessionTaskListener monitor) throws Exception
  {
    List<BInstallable> list = new ArrayList<>();
    if (BFileSystem.INSTANCE.findFile(DIR) == null) return list;
    for (BIFile f : BFileSystem.INSTANCE.listFiles(DIR))
    {
      if (f.isDirectory()) continue;
      BInstallable inst = BInstallable.make(f);
      if (inst != null) list.add(inst);
    }
    list.sort(Comparator.comparing((BInstallable i) -> i.getInstallableName().toLowerCase())
      .thenComparing(BInstallable::getVersion, (a, b) -> b.compareTo(a)));
    return list;
  }

  private static List<BInstallable> latest(List<BInstallable> all)
  {
    Map<String, BInstallable> map = new LinkedHashMap<>();
    for (BInstallable i : all) map.putIfAbsent(i.getType() + "/" + i.getInstallableName().toLowerCase(), i);
    return new ArrayList<>(map.values());
  }

  private static boolean meets(BDependency d, BInstallable i)
  {
    BPart part = i.getPart();
    if (part != null) return d.isMetBy(part);
    if (!i.getInstallableName().equalsIgnoreCase(d.getPartName())) return false;
    if (d.getVersion().equals(BVersion.ZERO)) return true;
    int c = i.getVersion().compareTo(d.getVersion());
    return d.getRelation() == BVersionRelation.exact ? c == 0 : c >= 0;
  }

  public BInstallable findInstallable(BDependency d, DaemonSessionTaskListener monitor) throws Exception
  {
    BInstallable[] found = findInstallables(d, monitor);
    return found.length == 0 ? null : found[0];
  }

  public BInstallable[] findInstallables(BDependency d, DaemonSessionTaskListener monitor) throws Exception
  {
    List<BInstallable> list = new ArrayList<>();
    for (BInstallable i : all(monitor)) if (meets(d, i)) list.add(i);
    return list.toArray(new BInstallable[0]);
  }

  /** The installable of that name, installable type and vendor version, or null. */
  public BInstallable findInstallable(String name, Version version, Type type, DaemonSessionTaskListener monitor) throws Exception
  {
    for (BInstallable i : all(monitor))
      if (i.getInstallableName().equalsIgnoreCase(name) && (type == null || i.getType().is(type))
        && (version == null || i.getVersion().getVendorVersion().compareTo(version) == 0))
        return i;
    return null;
  }

  public ClosableCursor getInstallables(boolean latestOnly, DaemonSessionTaskListener monitor) throws Exception
  {
    return getInstallables(latestOnly, monitor, null, null);
  }

  public ClosableCursor getInstallables(boolean latestOnly, DaemonSessionTaskListener monitor, String includes) throws Exception
  {
    return getInstallables(latestOnly, monitor, includes, null);
  }

  /**
   * includes: only installables whose file name matches it (BPart.matchesName) or whose name or file name matches it as a
   * regular expression (else as a file name pattern, "*.dist"); excludes: leaves out those whose name or file name matches
   * that expression or pattern. null = no filter.
   */
  public ClosableCursor getInstallables(boolean latestOnly, DaemonSessionTaskListener monitor, String includes, String excludes)
    throws Exception
  {
    List<BInstallable> list = new ArrayList<>();
    for (BInstallable i : latestOnly ? latest(all(monitor)) : all(monitor))
    {
      if (includes != null && !BPart.matchesName(i.getInstallableFileName(), includes) && !matches(i, includes)) continue;
      if (excludes != null && matches(i, excludes)) continue;
      list.add(i);
    }
    return new ListCursor(list);
  }

  public ClosableCursor getInstallables(BDependency dependency, DaemonSessionTaskListener monitor) throws Exception
  {
    return new ListCursor(java.util.Arrays.asList(findInstallables(dependency, monitor)));
  }

  private static boolean matches(BInstallable i, String regex)
  {
    try { return i.getInstallableName().matches(regex) || i.getInstallableFileName().matches(regex); }
    catch (PatternSyntaxException e)
    {
      // not a regular expression: a file name pattern with * and ? wildcards ("*.dist")
      String glob = "\\Q" + regex.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E";
      return i.getInstallableName().matches(glob) || i.getInstallableFileName().matches(glob);
    }
  }

////////////////////////////////////////////////////////////////
// Registering
////////////////////////////////////////////////////////////////

  /** Copies the installable's file into the registry folder (unless it is there already) and tells the listeners. */
  public void register(BInstallable inst, DaemonSessionTaskListener monitor) throws Exception
  {
    BIFile src = inst.getLocalInstallableFile();
    if (src == null) throw new IOException("installable has no file: " + inst.getInstallableFileOrd());
    if (src.getFilePath().equals(DIR.merge(src.getFileName())))
    {
      registered(BInstallable.make(src), monitor);
      return;
    }
    try (InputStream in = src.getInputStream())
    {
      register(inst.getInstallableName(), inst.getInstallableFileName(), inst.getVersion(), in, monitor);
    }
  }

  /** Writes the file into the registry folder as fileName (with "-version" added when another version has that name). */
  public void register(String name, String fileName, BVersion version, InputStream in, DaemonSessionTaskListener monitor)
    throws Exception
  {
    BFileSystem.INSTANCE.makeDir(DIR);
    FilePath path = DIR.merge(fileName);
    BIFile existing = BFileSystem.INSTANCE.findFile(path);
    if (existing != null)
    {
      BInstallable old = BInstallable.make(existing);
      if (old != null && !old.getVersion().equals(version))
      {
        int dot = fileName.lastIndexOf('.');
        path = DIR.merge(fileName.substring(0, dot < 0 ? fileName.length() : dot) + "-" + version.getVendorVersionString()
          + (dot < 0 ? "" : fileName.substring(dot)));
      }
    }
    BIFile file = BFileSystem.INSTANCE.makeFile(path);
    try (OutputStream out = file.getOutputStream())
    {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
    BInstallable inst = BInstallable.make(BFileSystem.INSTANCE.findFile(path));
    if (inst == null) { file.delete(); throw new IOException("not an installable: " + fileName); }
    registered(inst, monitor);
  }

  private void registered(BInstallable inst, DaemonSessionTaskListener monitor)
  {
    DaemonSessionTaskListener.report(monitor, "registry", "Registered " + inst.toString(null));
    listeners.forEach((l, home) -> { if (home.equals(Sys.getNiagaraUserHome())) l.installableRegistered(inst); });
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  private static class ListCursor
    implements ClosableCursor
  {
    ListCursor(List<BInstallable> list) { this.list = list; }

    public Context getContext() { return null; }

    public boolean next() { return ++index < list.size(); }

    public boolean next(Class type)
    {
      while (next()) if (type.isInstance(get())) return true;
      return false;
    }

    public boolean nextComponent() { return next(BComponent.class); }

    public BObject get() { return list.get(index); }

    public void close() { index = list.size(); }

    private final List<BInstallable> list;
    private int index = -1;
  }

  private final Map<RegistryListener, java.io.File> listeners = new java.util.concurrent.ConcurrentHashMap<>();
}
