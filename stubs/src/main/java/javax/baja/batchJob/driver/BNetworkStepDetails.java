// Stand-in for the Niagara framework's BNetworkStepDetails: the details of one run of a network job step.
package javax.baja.batchJob.driver;

import javax.baja.batchJob.BJobStepDetails;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNetworkStepDetails
  extends BJobStepDetails
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkStepDetails.class);
}
