// Stand-in for the Niagara framework's BStation: the root of a station; finds its services and starts them as the host
// does, checking each service's licence feature before serviceStarted().
package javax.baja.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javax.baja.license.Feature;
import javax.baja.space.BComponentSpace;

public class BStation extends BComponent
{
  public static final Property stationName = newProperty(0, "station", null);
  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }

  /** The station's own folder: set for an in-process remote station, else under the niagara user home. */
  public java.io.File getStationHome()
  {
    java.io.File f = home != null ? home : new java.io.File(Sys.getNiagaraUserHome(), "stations/" + getStationName());
    f.mkdirs();
    return f;
  }

  public void setStationHome(java.io.File home) { this.home = home; }

  public synchronized BComponentSpace getSpace()
  {
    if (space == null) space = new BComponentSpace(getStationName(), this);
    return space;
  }

  public BComponent getService(Type type)
  {
    BComponent[] all = getServices(type);
    if (all.length == 0) throw new ServiceNotFoundException(String.valueOf(type));
    return all[0];
  }

  public BComponent[] getServices(Type type)
  {
    List<BComponent> list = new ArrayList<>();
    collect(this, type, list);
    return list.toArray(new BComponent[0]);
  }

  private static void collect(BComponent c, Type type, List<BComponent> list)
  {
    if (c instanceof BIService)
      for (Type t : ((BIService)c).getServiceTypes())
        if (t.is(type)) { list.add(c); break; }
    for (BComponent k : c.getChildComponents()) collect(k, type, list);
  }

  /** Starts the component tree, then each service behind its licence check. */
  public void start()
  {
    super.start();
    for (BComponent c : getServices(BComponent.TYPE))
    {
      BIService svc = (BIService)c;
      if (svc instanceof BAbstractService)
      {
        BAbstractService as = (BAbstractService)svc;
        try
        {
          Feature f = as.getLicenseFeature();
          if (f != null) f.check();
        }
        catch (Exception e)
        {
          Logger.getLogger("sys").warning(as.getType() + " is not licensed: " + e.getMessage());
          as.configFail("unlicensed: " + e.getMessage());
          continue;
        }
      }
      try
      {
        svc.serviceStarted();
        if (svc instanceof BAbstractService) ((BAbstractService)svc).serviceStartedByHost();
      }
      catch (Exception e)
      {
        Logger.getLogger("sys").warning(c.getType() + " failed to start: " + e);
      }
    }
  }

  public void stop()
  {
    for (BComponent c : getServices(BComponent.TYPE))
      try { ((BIService)c).serviceStopped(); } catch (Exception ignore) {}
    super.stop();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStation.class);

  private BComponentSpace space;
  private java.io.File home;
}
