// Stand-in for the Niagara framework's BAbstractService: a service with status, fault cause, enable flag and licence feature.
package javax.baja.sys;

import java.util.concurrent.CompletableFuture;
import javax.baja.license.Feature;
import javax.baja.status.BStatus;

public abstract class BAbstractService extends BComponent implements BIService
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public Type[] getServiceTypes() { return new Type[] { getType() }; }

  /** Null when the service needs no licence. */
  public Feature getLicenseFeature() { return null; }

  public boolean completesStarted() { return false; }

  public CompletableFuture<Void> whenServiceStarted() { return started; }

  /** Called by the host after serviceStarted() returned. */
  public void serviceStartedByHost()
  {
    if (!completesStarted()) whenServiceStarted().complete(null);
  }

  public void configFail(String cause)
  {
    setFaultCause(cause == null ? "fault" : cause);
    updateStatus();
  }

  public boolean isFatalFault() { return false; }

  public boolean isDisabled() { return !getEnabled(); }

  public void updateStatus()
  {
    int bits = 0;
    if (!getEnabled()) bits |= BStatus.DISABLED;
    if (getFaultCause().length() > 0) bits |= BStatus.FAULT;
    setStatus(BStatus.make(bits));
  }

  public static final Type TYPE = Sys.loadType(BAbstractService.class);

  private final CompletableFuture<Void> started = new CompletableFuture<>();
}
