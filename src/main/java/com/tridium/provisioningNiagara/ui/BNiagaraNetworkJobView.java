package com.tridium.provisioningNiagara.ui;

import com.tridium.batchJob.ui.driver.BDeviceNetworkJobView;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetworkJobView is a view on a BNiagaraNetworkJob that navigates
 * to the BNiagaraNetworkJobList.
 */
public class BNiagaraNetworkJobView
  extends BDeviceNetworkJobView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJobView.class);

  protected BOrd getJobListOrd() { return JOB_LIST_ORD; }

  /**
   * Resolves the provisioning network extension service and opens its NiagaraNetworkJobList view.
   * Both names must match the registered service and view.
   */
  private static final BOrd JOB_LIST_ORD = BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt|view:provisioningNiagara:NiagaraNetworkJobList");

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


}
