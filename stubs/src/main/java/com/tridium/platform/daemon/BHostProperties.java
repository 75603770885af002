// Stand-in for the Niagara framework's BHostProperties: what a platform daemon tells about its host, read from the host's folder.
package com.tridium.platform.daemon;

import java.util.Arrays;
import java.util.Map;

import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platform.BFilesystemAttributes;

public class BHostProperties extends BObject
{
  /**
   * Every value here comes from the host folder's settings or a fixed default, and the CPU figures
   * are made up from the count of running stations rather than measured as on a real daemon: 3
   * running gives 30 current and 24 overall, capped at 100.
   */
  public BHostProperties() { this(null); }

  BHostProperties(DaemonHost h)
  {
    if (h == null) return;
    hostId = h.get("hostId", "");
    os = h.get("os", "linux");
    model = h.get("model", "stub");
    niagaraVersion = h.get("niagaraVersion", "4.10.0.0");
    sessionTimestamp = h.get("sessionTimestamp", "");
    allowStationRestart = Boolean.parseBoolean(h.get("allowStationRestart", "true"));
    servlets = h.get("servlets", "platform,files,reboot").split(",");
    numCpus = Integer.parseInt(h.get("numCpus", "2"));
    int running = h.countRunning();
    currentCpuUsage = Math.min(100, running * 10);
    overallCpuUsage = Math.min(100, running * 8);
    totalMemory = (int)h.getLong("totalMemoryKb", 1048576);
    freeMemory = (int)Math.max(0, totalMemory - h.usedMemoryKb());
    long disk = h.getLong("diskKb", 4194304);
    filesystems.add("home", new BFilesystemAttributes(disk, Math.max(0, disk - DaemonHost.size(h.getDir()) / 1024)));
    modules = h.getModules();
  }

  public String getHostId() { return hostId; }
  public String getOs() { return os; }
  public String getModel() { return model; }
  public String getNiagaraVersion() { return niagaraVersion; }
  public boolean isNiagara4() { return niagaraVersion.startsWith("4."); }
  public String getSessionTimestamp() { return sessionTimestamp; }
  public boolean getAllowStationRestart() { return allowStationRestart; }
  public boolean supportsServlet(String name) { return Arrays.asList(servlets).contains(name); }
  public int getNumCpus() { return numCpus; }
  public int getCurrentCpuUsage() { return currentCpuUsage; }
  public int getOverallCpuUsage() { return overallCpuUsage; }
  public int getTotalPhysicalMemory() { return totalMemory; }
  public int getFreePhysicalMemory() { return freeMemory; }
  public BVector getFilesystemAttributes() { return filesystems; }
  /** Installed modules: name to version. */
  public Map<String, String> getModules() { return modules; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHostProperties.class);

  private String hostId = "", os = "", model = "", niagaraVersion = "", sessionTimestamp = "";
  private boolean allowStationRestart;
  private String[] servlets = new String[0];
  private int numCpus, currentCpuUsage, overallCpuUsage, totalMemory, freeMemory;
  private final BVector filesystems = new BVector();
  private Map<String, String> modules = new java.util.TreeMap<>();
}
