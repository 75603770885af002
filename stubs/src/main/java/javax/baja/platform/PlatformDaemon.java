// Stand-in for the Niagara framework's PlatformDaemon: a host's platform daemon and the managers it offers.
package javax.baja.platform;

public interface PlatformDaemon
{
  StationManager getStationManager();

  /** Stand-in: the daemon session the platform is reached through (the backup stand-in zips the host's stations). */
  com.tridium.platform.daemon.BDaemonSession getDaemonSession();
}
