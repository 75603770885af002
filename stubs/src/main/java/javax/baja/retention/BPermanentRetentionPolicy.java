// Stand-in for the Niagara framework's BPermanentRetentionPolicy: the policy that keeps finished jobs for good (the
// stand-in BatchJobService keeps every job it ran).
package javax.baja.retention;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPermanentRetentionPolicy
  extends BStruct
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermanentRetentionPolicy.class);
}
