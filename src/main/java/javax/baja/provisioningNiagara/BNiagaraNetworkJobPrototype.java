package javax.baja.provisioningNiagara;

import javax.baja.batchJob.BBatchJobPrototype;
import javax.baja.retention.BPermanentRetentionPolicy;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetworkJobPrototype is used to create a user-defined batch job operation
 * based on a BNiagaraNetworkJob.
 */
public class BNiagaraNetworkJobPrototype
  extends BBatchJobPrototype
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final Property jobPrototype = newProperty(Flags.HIDDEN, new BNiagaraNetworkJob(), null);
  /**
   * Defaults to permanent retention. The facets pick the retention field editor and name
   * NiagaraNetworkJob as the retainable type and this prototype as the domain type.
   */
  public static final Property retentionPolicy = newProperty(0, new BPermanentRetentionPolicy(),
    BFacets.make(new String[]{"fieldEditor", "retainableType", "domainType"},
      new BString[]{BString.make("batchJob:RetentionPolicyFE"),
        BString.make("provisioningNiagara:NiagaraNetworkJob"),
        BString.make("provisioningNiagara:NiagaraNetworkJobPrototype")}));

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobPrototype.class);

}
