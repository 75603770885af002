package com.tridium.provisioningNiagara;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.program.BProgramService;
import com.tridium.sys.BStationMain;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.web.BWebService;

/**
 * The supervisor as the start builds it, its stand-in hosts and remote stations.
 */
public final class Supervisor
{
  public static final String USER = "admin";
  public static final String PASSWORD = "Secret123";

  public final BStation station;
  public final BNiagaraNetwork network;
  public final BProvisioningNiagaraNetworkExt ext;

  /** Starts the supervisor with stations "name=localhost:foxPort"; the host refuses the extension's licence. */
  public Supervisor(String... stations)
  {
    // The previous supervisor must be stopped before this one starts, or its threads run on into
    // this test.
    stopLast();
    station = BStationMain.start(stations);
    // Recorded here so the next constructor can stop this supervisor.
    last = this;
    network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    // This is null if the network has no child of that name.
    ext = (BProvisioningNiagaraNetworkExt)network.get("ProvisioningNiagaraNetworkExt");
  }

  /** Starts the extension as the host would after a granted licence. */
  public Supervisor startExt() throws Exception
  {
    // The constructor leaves the extension unstarted. Here it is started and awaited for up to 20
    // s; a slower start fails with a TimeoutException.
    ext.serviceStarted();
    ext.whenServiceStarted().get(20, TimeUnit.SECONDS);
    return this;
  }

  public BNiagaraStation station(String name) { return (BNiagaraStation)network.get(name); }

  /** Points the station's platform connection at the host's daemon port with the given credentials. */
  public BPlatformConnection connect(String name, int daemonPort, String user, String password)
  {
    BPlatformConnection conn = (BPlatformConnection)station(name).getMixIn(BPlatformConnection.TYPE);
    conn.setPort(daemonPort);
    conn.setSecure(false);
    conn.setCredentials(new BUsernameAndPassword(user, password));
    return conn;
  }

  /** A fresh stand-in host at localhost:daemonPort holding one station (auto-start, running). */
  public static DaemonHost host(int daemonPort, String stationName) throws Exception
  {
    // Host folders are keyed by daemon port. A leftover folder is emptied so the new host starts
    // with nothing.
    File dir = new File(DaemonHost.root(), "localhost_" + daemonPort);
    if (dir.exists())
      try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(dir.toPath()))
      {
        // Reverse order deletes every child before its parent, since a folder can only be deleted
        // once it is empty.
        s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
    DaemonHost host = DaemonHost.create("localhost", daemonPort, USER, PASSWORD);
    // A null station name gives a host with no station.
    if (stationName != null)
    {
      host.createStation(stationName);
      host.startStation(stationName);
    }
    return host;
  }

  /** The remote station run by the host, reached over fox at localhost:foxPort. */
  public static BStation remoteStation(String name, DaemonHost host, int foxPort)
  {
    // A minimal station tree: the services a remote station needs, plus a Niagara network under
    // Drivers.
    BStation remote = new BStation();
    remote.setStationName(name);
    BFolder services = new BFolder();
    remote.add("Services", services);
    services.add("ProgramService", new BProgramService());
    services.add("CertManagerService", new BCertManagerService());
    services.add("WebService", new BWebService());
    services.add("FoxService", new BFoxService());
    BFolder drivers = new BFolder();
    remote.add("Drivers", drivers);
    drivers.add("NiagaraNetwork", new BNiagaraNetwork());
    BFoxSession.registerStation("localhost:" + foxPort, remote, null, host);
    remote.start();
    return remote;
  }

  /** Workbench's proxy of the supervisor's component, over a fox session to the supervisor as USER. */
  public <T extends BComponent> T client(T component) throws Exception
  {
    // Each call takes a new fox port, so repeated calls never collide.
    int fox = port();
    BFoxSession.registerStation("localhost:" + fox, station, null, null);
    BFoxProxySession session = BFoxProxySession.make(BLocalHost.INSTANCE, fox, USER, PASSWORD);
    return (T)BOrd.make("station:|" + component.getSlotPath()).get(session);
  }

  /** The widgets (components) of the given class under root, depth first. */
  public static <T> java.util.List<T> findAll(javax.baja.sys.BComponent root, Class<T> cls)
  {
    java.util.List<T> list = new java.util.ArrayList<>();
    for (javax.baja.sys.BComponent c : root.getChildComponents())
    {
      if (cls.isInstance(c)) list.add(cls.cast(c));
      list.addAll(findAll(c, cls));
    }
    return list;
  }

  /** A port no other test uses. */
  public static int port() { return ports.incrementAndGet(); }

  /**
   * Polls every 20 ms for up to 20 s. The condition is checked before the deadline, so one that
   * becomes true just in time still passes.
   */
  public static void await(BooleanSupplier condition, String what) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** Stops the previous test's supervisor, so its threads (jobs, polls, pings, workers) end before the next one starts. */
  private static synchronized void stopLast()
  {
    // Synchronized so that two supervisors built at once cannot both miss the one to stop.
    if (last != null) last.station.stop();
    last = null;
  }

  private static Supervisor last;

  /** Earlier runs' host folders go: a port a test leaves without a host must not find one from another run. */
  static
  {
    if (DaemonHost.root().exists())
      try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(DaemonHost.root().toPath()))
      {
        // Checked IOExceptions are wrapped because a static initializer cannot throw them.
        s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
      catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
  }

  /**
   * nanoTime % 1000 lies in -999..999, so the counter starts between 10010 and 29990 in steps of
   * 10. For example, 437 starts at 24370, and the first port() is 24371.
   */
  private static final AtomicInteger ports = new AtomicInteger(20000 + (int)(System.nanoTime() % 1000) * 10);
}
