/*
 * Helpers that build licence fixtures: XML text for a Tridium licence or certificate, hosts
 * holding them, and a two-station supervisor connected to such hosts. Both documents carry fixed
 * expirations, and the licence also carries the host id and generation day given. Other helpers
 * read a host's files, find the host behind a station's platform session and fetch a station's
 * licence ext.
 */
package com.tridium.provisioningNiagara.license;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.Supervisor;
import com.tridium.sys.license.dom.VendorLicense;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;

/** Licence files for the tests: expired (they grant nothing), Tridium's, generated on the day given. */
public final class Licenses
{
  public static String license(String hostId, String generated)
  {
    // The generated day is inserted as given, so callers pass ISO dates that millis can also
    // parse.
    return "<license vendor=\"Tridium\" version=\"4.10\" hostId=\"" + hostId + "\" generated=\"" + generated
      + "\" expiration=\"2021-01-01\"><feature name=\"maintenance\" expiration=\"2021-01-01\"/></license>";
  }

  public static String certificate(String generated)
  {
    return "<certificate vendor=\"Tridium\" generated=\"" + generated + "\" expiration=\"2021-01-01\"/>";
  }

  public static VendorLicense parse(String text) throws IOException
  {
    return VendorLicense.make("test", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true);
  }

  /**
   * Returns the day's UTC midnight in epoch milliseconds; for example, 1970-01-02 gives 86400000.
   */
  public static long millis(String day) { return LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }

  /** A fresh host running the station, holding a licence generated on the day (and a certificate when certDay is not null). */
  public static DaemonHost host(int daemonPort, String station, String day, String certDay) throws Exception
  {
    DaemonHost host = Supervisor.host(daemonPort, station);
    // The licence is stamped with the host's own hostId so it belongs to the host that holds it.
    write(host.resolve("!licenses/Tridium.license"), license(host.get("hostId", null), day));
    if (certDay != null) write(host.resolve("!certificates/Tridium.certificate"), certificate(certDay));
    return host;
  }

  /** A supervisor (home: the folder) with stations jace1 and jace2 on hosts holding licences of the days, connected. */
  public static Supervisor supervisor(File home, String day1, String day2) throws Exception
  {
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port());
    // The home is set before startExt, so the extension starts with the given folder.
    sup.station.setStationHome(home);
    sup.startExt();
    for (int i = 1; i <= 2; i++)
    {
      int port = Supervisor.port();
      // jace1 gets only a licence of day1; jace2 gets a licence and a certificate, both of day2.
      host(port, "jace" + i, i == 1 ? day1 : day2, i == 1 ? null : day2);
      // Each connection is pinged once here, so tests begin with it already tried.
      sup.connect("jace" + i, port, Supervisor.USER, Supervisor.PASSWORD).doPing();
    }
    return sup;
  }

  public static DaemonHost host(Supervisor sup, String station) throws Exception
  {
    return DaemonHost.of(((BPlatformConnection)sup.station(station).getMixIn(BPlatformConnection.TYPE)).getDaemonSession());
  }

  public static BLicenseStationExt ext(Supervisor sup, String station)
  {
    return (BLicenseStationExt)sup.station(station).getMixIn(BLicenseStationExt.TYPE);
  }

  public static String read(DaemonHost host, String path) throws IOException
  {
    return new String(Files.readAllBytes(host.resolve(path).toPath()), StandardCharsets.UTF_8);
  }

  static void write(File f, String text) throws IOException
  {
    // Parent folders are made first, since a fresh host may have no licenses or certificates
    // folder.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
