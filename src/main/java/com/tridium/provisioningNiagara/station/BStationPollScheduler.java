package com.tridium.provisioningNiagara.station;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationPollScheduler polls each subscribed BStationProxy
 * at the rate named by its pollFrequency.
 */
public class BStationPollScheduler
  extends BPollScheduler
{
  /*-
   class BStationPollScheduler
   {
   }
   -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  /**
   * doPoll casts every pollable to BStationProxy and calls its asynchronous poll action, so only
   * station proxies may be subscribed to this scheduler.
   */
  public static final Type TYPE = Sys.loadType(BStationPollScheduler.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// BPollScheduler
////////////////////////////////////////////////////////////////

  /**
   * Poll a subscribed station proxy.
   */
  @Override
  public void doPoll(BIPollable pollable)
    throws Exception
  {
    ((BStationProxy)pollable).poll();
  }
}
