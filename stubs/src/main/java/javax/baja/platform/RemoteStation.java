// Stand-in for the Niagara framework's RemoteStation: a station installed on a remote host, seen through its platform daemon.
package javax.baja.platform;

public interface RemoteStation
{
  String getName();

  BStationStatus getStatus() throws Exception;

  /** Sets the minimum TLS protocol of the station's web and fox services (takes effect when it starts). */
  void updateStationTlsVersion(String tlsTag) throws Exception;

  /** Sets the certificate alias of the station's web and fox services (takes effect when it starts). */
  void updateStationCertAlias(String alias) throws Exception;
}
