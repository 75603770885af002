// Stand-in for the Niagara framework's BWbDeployableNtplFile: a .ntpl file that can be deployed (a station's file space
// makes plain BNtplFiles; make wraps one): checks that the station a template goes to has the modules the template needs.
package com.tridium.template.ui.file;

import com.tridium.install.BVersion;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.template.file.BNtplFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.file.BIFileStore;
import javax.baja.naming.OrdScheme;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWbDeployableNtplFile extends BNtplFile
{
  public static final Type TYPE = Sys.loadType(BWbDeployableNtplFile.class);
  public Type getType() { return TYPE; }

  public BWbDeployableNtplFile(BIFileStore store) { super(store); }
  public BWbDeployableNtplFile() {}

  /** The same file, as a deployable template file. */
  public static BWbDeployableNtplFile make(BNtplFile file)
  {
    return new BWbDeployableNtplFile(file.getStore());
  }

  /**
   * Checks the modules named in the template's manifest against those installed on the host of the station that
   * holds target (nothing to check for a station without a host folder).
   * Returns two maps of module name to the version the template needs: [0] the modules the station lacks,
   * [1] the modules the station has in an older version.
   */
  public List<Map<String, BVersion>> checkRemoteModuleDependencies(BComponent target, String title)
  {
    Map<String, BVersion> missing = new HashMap<>();
    Map<String, BVersion> old = new HashMap<>();
    DaemonHost host = hostOf(OrdScheme.stationOf(target));
    if (host == null) return result(missing, old);
    Map<String, String> stationModules = host.getModules();
    for (Map.Entry<String, String> e : getModules().entrySet())
    {
      BVersion need = new BVersion(e.getValue());
      String have = stationModules.get(e.getKey());
      if (have == null) missing.put(e.getKey(), need);
      else if (new BVersion(have).compareTo(need) < 0) old.put(e.getKey(), need);
    }
    return result(missing, old);
  }

  private static List<Map<String, BVersion>> result(Map<String, BVersion> missing, Map<String, BVersion> old)
  {
    List<Map<String, BVersion>> result = new ArrayList<>();
    result.add(missing);
    result.add(old);
    return result;
  }

  /** The stand-in host whose "stations" folder holds the station's home, or null (a station without a host). */
  private static DaemonHost hostOf(BStation station)
  {
    File hostDir = station.getStationHome().getAbsoluteFile().getParentFile().getParentFile();
    if (!DaemonHost.root().getAbsoluteFile().equals(hostDir.getParentFile())) return null;
    String name = hostDir.getName();
    int u = name.lastIndexOf('_');
    if (u < 0) return null;
    try { return DaemonHost.find(name.substring(0, u), Integer.parseInt(name.substring(u + 1))); }
    catch (NumberFormatException e) { return null; }
  }
}
