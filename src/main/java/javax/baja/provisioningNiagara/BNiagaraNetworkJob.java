package javax.baja.provisioningNiagara;

import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import javax.baja.agent.AgentList;
import javax.baja.batchJob.BValueList;
import javax.baja.batchJob.BatchJobOp;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceNetworkJob;
import javax.baja.batchJob.driver.BNetworkJobStage;
import javax.baja.batchJob.driver.BNetworkJobStep;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraNetworkJob is used to execute a batch job operation on a NiagaraNetwork.
 * It contains an initial BNetworkJobStage containing the first round of steps,
 * followed by a BForEachStationStage.
 *
 */
public class BNiagaraNetworkJob
  extends BDeviceNetworkJob
{
  /*-
   class BNiagaraNetworkJob
   {
   }
   -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraNetworkJob.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private final static BOrd NIAGARA_NETWORK_ORD = BOrd.make("service:niagaraDriver:NiagaraNetwork");

  /**
   * No-arg constructor
   */
  public BNiagaraNetworkJob()
  {
    // Every constructor binds the job to the same NiagaraNetwork service ord.
    super(NIAGARA_NETWORK_ORD);
  }

  /**
   * Construct with the name of a station to process.
   */
  public BNiagaraNetworkJob(String deviceName)
  {
    super(NIAGARA_NETWORK_ORD);
    BString deviceNameAsBString = BString.make(deviceName);
    setDevicesToProcess(BValueList.make(deviceNameAsBString));
  }

  /**
   * Construct with the names of the stations to process.
   */
  public BNiagaraNetworkJob(String[] deviceNames)
  {
    super(NIAGARA_NETWORK_ORD);
    
    BString[] deviceNamesAsBString = new BString[deviceNames.length];
    
    // An empty array gives an empty device list. A null array throws before any devices are set.
    for (int i = 0; i < deviceNamesAsBString.length; i++)
    {
      deviceNamesAsBString[i] = BString.make(deviceNames[i]);
    }

    setDevicesToProcess(BValueList.make(deviceNamesAsBString));
  }

  /**
   * Make the op that runs this job.
   */
  public BatchJobOp makeOp(Context cx)
  {
    return new NiagaraNetworkJobOp(cx);
  }

////////////////////////////////////////////////////////////////
// Steps and stages
////////////////////////////////////////////////////////////////

  /**
   * Add a step to the initial stage for this network job.
   */
  public void addStep(BNetworkJobStep step)
  {
    getInitialStage().addStep(step);
  }

  /**
   * Add a ForEachStation step.
   */
  public void addStep(BDeviceJobStep step)
  {
    // The overload is picked by static type. Network steps go to the initial stage, which runs
    // once; device steps go to the stage that runs per station.
    getForEachStationStage().addStep(step);
  }

  /**
   * Get the current job state for the station.
   */
  public BJobState getStationState(String stationName)
  {
    // Station state is keyed by the name wrapped as a BString, the same form the constructors
    // store, so names must match exactly.
    return getForEachStationStage().getDeviceState(BString.make(stationName));
  }  

  /**
   * Get initial stage.
   * If not yet initialized, then initialize default stages for this job.  Either this
   * method or the getForEachStationStage method must be called to populate
   * the job with its required stages.
   */
  public BNetworkJobStage getInitialStage()
  {
    // make sure default stages are init'ed
    initStages();

    // This cast holds because initStages registers "initial" as a BNetworkJobStage.
    return(BNetworkJobStage)getStage("initial");
  }

  /**
   * Get processing stage.
   * If not yet initialized, then initialize default stages for this job.  Either this
   * method or the getInitialStage method must be called to populate the job
   * with its required stages.
   */
  public BForEachStationStage getForEachStationStage()
  {
    // make sure default stages are init'ed
    initStages();

    return(BForEachStationStage)getStage("forEachStation");
  }

  public void setStationState(String stationName, BJobState state)
  {
    getForEachStationStage().setDeviceState(BString.make(stationName), state);
  }

  protected void initStages()
  {
    // Only "initial" is checked because both stages are always added together here. Adding them in
    // this order keeps the initial stage ahead of the per-station stage, as the job expects.
    if (getStage("initial") == null)
    {
      addStage(new BNetworkJobStage("initial"));
      addStage(new BForEachStationStage());
    }
  }

  /**
   * Remove DeviceNetworkJobView from the agent list.
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // The inherited agents are kept, except the generic device-network view.
    list.remove("batchJob:DeviceNetworkJobView");
    return list;
  }



}
