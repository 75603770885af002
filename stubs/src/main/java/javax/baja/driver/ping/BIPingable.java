// Stand-in for the Niagara framework's BIPingable: something its network's ping monitor pings, with a ping health.
package javax.baja.driver.ping;

public interface BIPingable
{
  BPingHealth getHealth();

  BPingMonitor getMonitor();

  void doPing() throws Exception;

  void pingOk();

  void pingFail(String cause);
}
