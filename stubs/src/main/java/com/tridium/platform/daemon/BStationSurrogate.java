// Stand-in for the Niagara framework's BStationSurrogate: a station on a daemon's host; its operations change the station's state in the host folder.
package com.tridium.platform.daemon;

import java.io.InputStream;
import java.util.Map;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public class BStationSurrogate extends BAppSurrogate
{
  /** The named station of the session's host (operations fail when the host has no such station). */
  public static BStationSurrogate make(BDaemonSession session, String name) throws Exception
  {
    session.host();
    return new BStationSurrogate(session, name);
  }

  public static BStationSurrogate[] makeAll(BDaemonSession session) throws Exception
  {
    String[] names = session.host().getStationNames();
    BStationSurrogate[] r = new BStationSurrogate[names.length];
    for (int i = 0; i < names.length; i++) r[i] = new BStationSurrogate(session, names[i]);
    return r;
  }

  public static boolean isAnyStationRunning(BDaemonSession session) throws Exception
  {
    return session.host().countRunning() > 0;
  }

  public BStationSurrogate() { super(null, ""); }

  private BStationSurrogate(BDaemonSession session, String name) { super(session, name); }

  public String getStationName() { return name; }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  /** unknown when the host has no such station. */
  public BStationStatus getStationStatus() throws Exception
  {
    return isInstalled() ? BStationStatus.make(value("status", "idle")) : BStationStatus.unknown;
  }

  boolean isInstalled() throws Exception { return host().getStationDir(name).isDirectory(); }
  public BStationStatus getAppStatus() throws Exception { return getStationStatus(); }
  public boolean getIsAutoStart() throws Exception { return Boolean.parseBoolean(value("autoStart", "true")); }
  public boolean getIsAutoRestart() throws Exception { return Boolean.parseBoolean(value("autoRestart", "true")); }
  public boolean getIsAcceptingMessages() throws Exception { return getStationStatus() == BStationStatus.running; }
  public int getLogBufferSize() throws Exception { return Integer.parseInt(value("logBufferSize", "500")); }
  public int getLogBufferFileSize() throws Exception { return Integer.parseInt(value("logBufferFileSize", "0")); }

  /** A running station may be restarted when its host allows it. */
  public boolean isRestartEnabled() throws Exception
  {
    return getIsAcceptingMessages() && Boolean.parseBoolean(host().get("allowStationRestart", "true"));
  }

  public void updateLogBufferSize(int size, int fileSize) throws Exception
  {
    installed().setStationValue(name, "logBufferSize", Integer.toString(size));
    host().setStationValue(name, "logBufferFileSize", Integer.toString(fileSize));
  }

  public void updateSettings(boolean autoStart, boolean autoRestart) throws Exception
  {
    installed().setStationValue(name, "autoStart", Boolean.toString(autoStart));
    host().setStationValue(name, "autoRestart", Boolean.toString(autoRestart));
  }

  private String value(String key, String def) throws Exception { return host().getStationValue(name, key, def); }

  private DaemonHost installed() throws Exception
  {
    if (!isInstalled()) throw new IllegalStateException("Station " + name + " is not installed on " + session.getHost());
    return host();
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  public void startStation(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    run(hint, listener, "start", "Starting station " + name, () -> {
      if (getStationStatus() != BStationStatus.running) host().startStation(name);
    });
  }

  public void stopStation(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    run(hint, listener, "stop", "Stopping station " + name, () -> {
      if (getStationStatus() == BStationStatus.idle) return;
      if (Boolean.parseBoolean(value("stopHangs", "false"))) hang(hint);
      else host().stopStation(name, "Station stopped: " + name);
    });
  }

  /** A station whose station value stopHangs is true never stops: it stays stopping until the hint cancels the wait. */
  private void hang(ICancelHint hint) throws Exception
  {
    host().setStationValue(name, "status", "stopping");
    while (hint != null)
    {
      if (hint.isCanceled()) throw new ICancelHint.CanceledException();
      Thread.sleep(50);
    }
  }

  public void killStation(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    run(hint, listener, "kill", "Killing station " + name, () -> host().stopStation(name, "Station killed: " + name));
  }

  /** Saves a running station: its config.bog is rewritten (touched) and the save is logged. */
  public void saveStation(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception
  {
    run(hint, listener, "save", "Saving station " + name, () -> {
      if (getStationStatus() != BStationStatus.running) throw new IllegalStateException("Station " + name + " is not running");
      java.io.File bog = new java.io.File(host().getStationDir(name), "config.bog");
      if (bog.exists()) bog.setLastModified(System.currentTimeMillis());
      host().setStationValue(name, "lastSave", Long.toString(System.currentTimeMillis()));
      host().appendOutput(name, "Station saved: " + name);
    });
  }

  /**
   * Unlike the framework's surrogate, which asks the daemon and returns while the station is still
   * starting or stopping, these methods finish the operation before they return, with no cancel
   * hint and no task listener.
   */
  public void startStationAsync() throws Exception { startStation(null, null); }
  public void stopStationAsync() throws Exception { stopStation(null, null); }
  public void killStationAsync() throws Exception { killStation(null, null); }
  public void saveStationAsync() throws Exception { saveStation(null, null); }
  public void startAppAsync() throws Exception { startStation(null, null); }
  protected void stopApp(ICancelHint hint, DaemonSessionTaskListener listener) throws Exception { stopStation(hint, listener); }

  public void restartStationAsync() throws Exception
  {
    if (!isRestartEnabled()) throw new IllegalStateException("Restart of " + name + " not permitted");
    stopStation(null, null);
    startStation(null, null);
  }

  /** Appends a dump of the station VM's threads (this VM: the stand-in station runs in-process) to its output. */
  public void dumpThreads() throws Exception
  {
    installed();
    StringBuilder sb = new StringBuilder("Thread dump for station ").append(name).append(":\n");
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
    {
      sb.append('"').append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
      for (StackTraceElement el : e.getValue()) sb.append("    at ").append(el).append('\n');
    }
    host().appendOutput(name, sb.toString());
  }

  /** The running station reloads its module list after an install. */
  public void syncStationModulesAsync() throws Exception
  {
    host().appendOutput(name, "Modules synced: " + host().getModules().keySet());
  }

  /** The station output; follow keeps reading new output, updatesOnly skips what was already written. */
  public InputStream getStationOutput(boolean follow, boolean updatesOnly) throws Exception
  {
    return new StationOutputStream(host(), name, follow, updatesOnly);
  }

  private interface Op { void run() throws Exception; }

  private void run(ICancelHint hint, DaemonSessionTaskListener listener, String id, String msg, Op op) throws Exception
  {
    if (hint != null && hint.isCanceled()) throw new ICancelHint.CanceledException();
    installed();
    DaemonSessionTask task = new DaemonSessionTask(name + "." + id, msg);
    if (listener != null) listener.taskStarted(task);
    op.run();
    task.update(msg + ": done, " + getStationStatus().getTag(), 100);
    if (listener != null) listener.taskFinished(task);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSurrogate.class);
}
