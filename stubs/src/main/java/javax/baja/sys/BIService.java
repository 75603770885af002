// Stand-in for the Niagara framework's BIService: a component the station finds by its service types.
package javax.baja.sys;

public interface BIService
{
  Type[] getServiceTypes();
  void serviceStarted() throws Exception;
  void serviceStopped() throws Exception;
  boolean isRunning();
}
