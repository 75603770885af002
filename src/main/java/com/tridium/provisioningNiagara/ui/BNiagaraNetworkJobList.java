package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.BBatchJobList;

import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The list of niagara network jobs.
 */
public class BNiagaraNetworkJobList
  extends BBatchJobList
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  protected Type getJobType()
  {
    // The base list works with this job type, which here is Niagara network jobs only.
    return BNiagaraNetworkJob.TYPE;
  }

}
