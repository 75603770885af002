// Stand-in for the Niagara framework's remote platform host (a stand-in-only class, no framework counterpart): a host kept in a folder per host:port, the state behind BDaemonSession.
package com.tridium.platform.daemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.baja.security.crypto.BSslTlsEnum;

import com.tridium.platform.BPlatformSSLSettings;

public final class DaemonHost
{
  /** The folder that holds every stand-in host. */
  public static File root() { return new File(System.getProperty("niagara.stub.hosts", "target/hosts")); }

  /** Creates (or updates) the host folder for host:port with its platform user and password. */
  public static DaemonHost create(String host, int port, String user, String password) throws IOException
  {
    DaemonHost h = new DaemonHost(new File(root(), host + "_" + port));
    if (!h.getHome().isDirectory() && !h.getHome().mkdirs()) throw new IOException("cannot create " + h.getHome());
    new File(h.dir, "stations").mkdirs();
    h.set("user", user);
    h.set("password", password);
    if (h.get("hostId", null) == null)
    {
      h.set("hostId", "Linux-x86-" + Integer.toHexString((host + ":" + port).hashCode()).toUpperCase());
      h.set("sessionTimestamp", Long.toString(System.currentTimeMillis()));
    }
    return h;
  }

  /** The host for host:port, or null when its folder does not exist. */
  public static DaemonHost find(String host, int port)
  {
    File d = new File(root(), host + "_" + port);
    return d.isDirectory() ? new DaemonHost(d) : null;
  }

  /** The host a session talks to; ConnectException when it is missing or rebooting. */
  public static DaemonHost of(BDaemonSession session) throws ConnectException
  {
    DaemonHost h = find(session.getHost().getHostname(), session.getPort());
    if (h == null) throw new ConnectException("Connection refused: " + session.getHost().getHostname() + ":" + session.getPort());
    h.checkUp();
    return h;
  }

  private DaemonHost(File dir) { this.dir = dir; }

  public File getDir() { return dir; }
  public File getHome() { return new File(dir, "home"); }

  /** A host file path: "!x/y" (niagara home) or "x/y" relative to the niagara home; "stations/..." are the stations' folders. */
  public File resolve(String path)
  {
    String p = path.startsWith("!") ? path.substring(1) : path;
    while (p.startsWith("/")) p = p.substring(1);
    if (p.startsWith("stations/")) return new File(dir, p);
    return p.isEmpty() ? getHome() : new File(getHome(), p);
  }

////////////////////////////////////////////////////////////////
// Host properties
////////////////////////////////////////////////////////////////

  public String get(String key, String def) { return load(new File(dir, "host.properties")).getProperty(key, def); }
  public void set(String key, String value) { update(new File(dir, "host.properties"), key, value); }
  public long getLong(String key, long def) { return Long.parseLong(get(key, Long.toString(def))); }

  /** Installed modules: name to version. */
  public Map<String, String> getModules()
  {
    Map<String, String> m = new TreeMap<>();
    load(new File(dir, "modules.properties")).forEach((k, v) -> m.put((String)k, (String)v));
    return m;
  }
  public void setModule(String name, String version) { update(new File(dir, "modules.properties"), name, version); }
  public void removeModule(String name) { update(new File(dir, "modules.properties"), name, null); }

  /** The daemon's SSL settings as stored by UpdateSSLSettingsMessage. */
  public BPlatformSSLSettings getSSLSettings()
  {
    BPlatformSSLSettings s = new BPlatformSSLSettings();
    s.setKeyAlias(get("ssl.keyAlias", s.getKeyAlias()));
    s.setSslAlgType(BSslTlsEnum.make(get("ssl.protocol", s.getSslAlgType().getTag())));
    return s;
  }

////////////////////////////////////////////////////////////////
// Reachability and reboot
////////////////////////////////////////////////////////////////

  /** Throws ConnectException while the host is gone or rebooting; after a reboot, starts the auto-start stations. */
  public synchronized void checkUp() throws ConnectException
  {
    if (!dir.isDirectory()) throw new ConnectException("Connection refused: " + dir.getName());
    if (getLong("downUntil", 0) > System.currentTimeMillis()) throw new ConnectException("Connection refused: " + dir.getName() + " is rebooting");
    if ("true".equals(get("bootPending", "false")))
    {
      set("bootPending", null);
      for (String s : getStationNames())
        if ("true".equals(getStationValue(s, "autoStart", "true"))) startStation(s);
    }
  }

  /** Stops the stations; the host is unreachable for rebootMillis and comes back with a new session timestamp. */
  public synchronized void reboot()
  {
    for (String s : getStationNames()) if (isRunning(s)) stopStation(s, "Station stopped: host reboot");
    long up = System.currentTimeMillis() + getLong("rebootMillis", 1500);
    set("downUntil", Long.toString(up));
    set("sessionTimestamp", Long.toString(up));
    set("bootPending", "true");
  }

////////////////////////////////////////////////////////////////
// Stations
////////////////////////////////////////////////////////////////

  public String[] getStationNames()
  {
    File[] f = new File(dir, "stations").listFiles(File::isDirectory);
    if (f == null) return new String[0];
    String[] names = new String[f.length];
    for (int i = 0; i < f.length; i++) names[i] = f[i].getName();
    java.util.Arrays.sort(names);
    return names;
  }

  public File createStation(String name)
  {
    File d = getStationDir(name);
    d.mkdirs();
    if (getStationValue(name, "status", null) == null) setStationValue(name, "status", "idle");
    return d;
  }

  public File getStationDir(String name) { return new File(new File(dir, "stations"), name); }
  public String getStationValue(String name, String key, String def) { return load(stationFile(name, ".properties")).getProperty(key, def); }
  public void setStationValue(String name, String key, String value) { update(stationFile(name, ".properties"), key, value); }
  public boolean isRunning(String name) { return "running".equals(getStationValue(name, "status", "idle")); }

  public synchronized void startStation(String name)
  {
    setStationValue(name, "status", "running");
    appendOutput(name, "Station started: " + name);
  }

  public synchronized void stopStation(String name, String why)
  {
    setStationValue(name, "status", "idle");
    appendOutput(name, why);
  }

  public String readOutput(String name)
  {
    File f = stationFile(name, ".out");
    try { return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : ""; }
    catch (IOException e) { throw new RuntimeException(e); }
  }

  public void appendOutput(String name, String text)
  {
    try
    {
      Files.write(stationFile(name, ".out").toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8),
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    catch (IOException e) { throw new RuntimeException(e); }
  }

  private File stationFile(String name, String ext) { return new File(new File(dir, "stations"), name + ext); }

////////////////////////////////////////////////////////////////
// Figures
////////////////////////////////////////////////////////////////

  /** Bytes held under a file or folder. */
  public static long size(File f)
  {
    if (f.isFile()) return f.length();
    long n = 0;
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) n += size(k);
    return n;
  }

  public int countRunning()
  {
    int n = 0;
    for (String s : getStationNames()) if (isRunning(s)) n++;
    return n;
  }

  /** Memory taken: 32 MB per running station plus its files. */
  public long usedMemoryKb()
  {
    long kb = 0;
    for (String s : getStationNames()) if (isRunning(s)) kb += 32768 + size(getStationDir(s)) / 1024;
    return kb;
  }

////////////////////////////////////////////////////////////////
// Properties files
////////////////////////////////////////////////////////////////

  private static synchronized Properties load(File f)
  {
    Properties p = new Properties();
    if (f.exists())
      try (InputStream in = new FileInputStream(f)) { p.load(in); }
      catch (IOException e) { throw new RuntimeException(e); }
    return p;
  }

  private static synchronized void update(File f, String key, String value)
  {
    Properties p = load(f);
    if (value == null) p.remove(key); else p.setProperty(key, value);
    f.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(f)) { p.store(out, null); }
    catch (IOException e) { throw new RuntimeException(e); }
  }

  private final File dir;
}
