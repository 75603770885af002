/*
 * Sets the minimum TLS protocol version for a device's web HTTPS, Fox FOXS and platform daemon
 * settings, as a batch-job device step. doRun first opens a daemon session through
 * ProvisioningConnectionUtil and stops with a failed result unless the host reports Niagara 4. If
 * a station is running, it sets both services' minimum protocol over an engaged Fox session.
 * Otherwise it sends the level's tag to the RemoteStation. It then reads the daemon's current
 * platform SSL settings, replaces only the algorithm type with the chosen level, and sends them
 * back. It records failures on the result with failed() and complete(failed), and finishes by
 * calling success().
 */
package com.tridium.provisioningNiagara.tls;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.UpdateSSLSettingsMessage;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.RemoteStation;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;

/**
 *  A JobStep that can be configured with tls protocol version to set
 *
 */

@NiagaraType
@NiagaraProperty(
    name = "tlsLevel",
    type = "BSslTlsEnum",
    defaultValue = "BSslTlsEnum.DEFAULT"
)
public class BSetTlsLevelJobStep
  extends BDeviceJobStep
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "tlsLevel"

  /**
   * Slot for the {@code tlsLevel} property.
   * @see #getTlsLevel
   * @see #setTlsLevel
   */
  public static final Property tlsLevel = newProperty(0, BSslTlsEnum.DEFAULT, null);

  /**
   * Get the {@code tlsLevel} property.
   * @see #tlsLevel
   */
  public BSslTlsEnum getTlsLevel() { return (BSslTlsEnum)get(tlsLevel); }

  /**
   * Set the {@code tlsLevel} property.
   * @see #tlsLevel
   */
  public void setTlsLevel(BSslTlsEnum v) { set(tlsLevel, v, null); }

  //endregion Property "tlsLevel"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetTlsLevelJobStep.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
    public BSetTlsLevelJobStep() {}
    /**
     * Lets a job builder create the step with its TLS level already set.
     */
    public BSetTlsLevelJobStep(BSslTlsEnum tlsLevel) {setTlsLevel(tlsLevel);}
	
	protected void doRun(BBatchJobService service,
                         BDeviceStepDetails result,
                         BDevice device,
                         DeviceNetworkJobOp op)
            throws Exception
    {
		ProvisioningConnectionUtil connectionUtil = new ProvisioningConnectionUtil(device, result);
		// The daemon session is needed before anything else, because its host properties decide
		// whether the step may run at all.
		BDaemonSession session = connectionUtil.getDaemonSession();
		if (!session.getHostProperties().isNiagara4())
		{
		 	// Marks the step failed and completed, then returns at once, so on a non-Niagara 4
		 	// host no service or platform setting is touched.
		 	result.failed("provisioningNiagara", "SetTlsLevelJobStep.failed.notN4");
		   	result.complete(BJobState.failed);
		  	return;
		}
		
        // Chooses the route for the station-side change: live services over Fox when running,
        // otherwise the stored station through RemoteStation.
        boolean hasRunningStation = connectionUtil.hasRunningStation(); 

		if (hasRunningStation) 
        {
        	BFoxSession foxSession = connectionUtil.getEngagedFoxSession();
            try
            {
                BOrd ord = BOrd.make("service:web:WebService");
                // Resolving against the Fox session gives the remote WebService proxy, which is
                // leased before its minimum protocol is written.
                BWebService webService = (BWebService)ord.get(foxSession);
                webService.lease();
                webService.setHttpsMinProtocol(getTlsLevel());
                result.message("provisioningNiagara","SetTlsLevelJobStep.webSet");
            }
            catch (Exception e)
            {
                // Marks the result failed, but execution continues with the Fox service and the
                // platform update.
                result.failed("provisioningNiagara","SetTlsLevelJobStep.error.webService");
                result.complete(BJobState.failed);
            }
            try
            {
                BOrd ord = BOrd.make("service:fox:FoxService");
                BFoxService foxService = (BFoxService)ord.get(foxSession);
                foxService.lease();
                // Receives the same BSslTlsEnum value as the web service, so web and Fox end up
                // with one minimum level.
                foxService.setFoxsMinProtocol(getTlsLevel());
                result.message("provisioningNiagara","SetTlsLevelJobStep.foxSet");
            }
            catch (Exception e)
            {
                // As with the web service, the result is marked failed and the step goes on.
                result.failed("provisioningNiagara","SetTlsLevelJobStep.error.foxService");
                result.complete(BJobState.failed);
            }
            // Runs after both service attempts, whether or not they failed, because both use this
            // session.
            connectionUtil.disengageFoxSession();
        }
        else
        {
            // The device must be a BNiagaraStation here, or the cast throws out of doRun.
            RemoteStation station = connectionUtil.getRemoteStation(((BNiagaraStation)device).getStationName());
	    	try 
	    	{
		    	// The remote station takes the enum's tag string, not the enum object itself.
		    	station.updateStationTlsVersion(getTlsLevel().getTag());
		    	result.message("provisioningNiagara","SetTlsLevelJobStep.webSet");
				result.message("provisioningNiagara","SetTlsLevelJobStep.foxSet");
			} catch (Exception e) {
				// A failure is recorded on the result and the step continues to the platform
				// update.
				result.failed("provisioningNiagara","SetTlsLevelJobStep.error.remoteStation");
				result.complete(BJobState.failed);
			}
        }
        BRemoteDaemonPlatform remoteDaemonPlatform = connectionUtil.getRemoteDaemonPlatform();
        BPlatformSSLSettings current = remoteDaemonPlatform.getPlatformSSLSettings(); // will get current TLS settings to preserve them
        // The same enum value sets the daemon's algorithm type, so the platform matches the web
        // and Fox level.
        current.setSslAlgType(getTlsLevel());  // update the tls level
        
        UpdateSSLSettingsMessage message = new UpdateSSLSettingsMessage(current, true);
        // If this throws, doRun exits before the platformSet message and success().
        connectionUtil.sendDaemonMessage(message, ProvisioningConnectionUtil.Behavior.THROW_ON_ERROR_OR_FALSE);
        result.message("provisioningNiagara","SetTlsLevelJobStep.platformSet");

        // short pause before reporting success
        try{Thread.sleep(3500);} catch (Exception ignore) {}
        
        // Reached whenever no exception escaped, including after the failed results recorded
        // above.
        result.success();
	}
}
