// Stand-in for the Niagara framework's StationManager: finds the stations installed on a platform.
package javax.baja.platform;

public interface StationManager
{
  /** The station of that name, or null when the platform has none. */
  RemoteStation getStation(String name) throws Exception;
}
