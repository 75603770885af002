/*
 * Points a device's web HTTPS certificate, Fox FOXS certificate and platform daemon TLS key at one
 * certificate alias, as a batch-job device step. doRun gets every connection from a
 * ProvisioningConnectionUtil built for the device and this step's result. If the station is
 * running, it edits the live WebService and FoxService over an engaged Fox session. Otherwise it
 * asks the RemoteStation, looked up by station name, to update its alias. Either way it then reads
 * the daemon's current platform SSL settings, replaces only the key alias, and sends them back,
 * adding a message to the result after each stage.
 */
package com.tridium.provisioningNiagara.tls;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.message.UpdateSSLSettingsMessage;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.RemoteStation;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;

/**
 *  A JobStep that can be configured with the certificate alias to use for the
 *  web (HTTPS), fox (FOXS) and platform TLS settings.
 *
 */

@NiagaraType
@NiagaraProperty(
    name = "alias",
    type = "String",
    defaultValue = "BString.DEFAULT"
)
public class BSetCertificateAliasJobStep
  extends BDeviceJobStep
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "alias"

  /**
   * Slot for the {@code alias} property.
   * @see #getAlias
   * @see #setAlias
   */
  public static final Property alias = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code alias} property.
   * @see #alias
   */
  public String getAlias() { return getString(alias); }

  /**
   * Set the {@code alias} property.
   * @see #alias
   */
  public void setAlias(String v) { setString(alias, v, null); }

  //endregion Property "alias"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetCertificateAliasJobStep.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


    public BSetCertificateAliasJobStep () {}

    /**
     * Lets a job builder create the step with its alias already set.
     */
    public BSetCertificateAliasJobStep (String alias)
    {
        setAlias(alias);
    }

    protected void doRun(BBatchJobService service,
                         BDeviceStepDetails result,
                         BDevice device,
                         DeviceNetworkJobOp op)
            throws Exception
    {

        // The Fox session, remote station and daemon platform below all come from this one helper,
        // so they refer to the same device.
        ProvisioningConnectionUtil connectionUtil = new ProvisioningConnectionUtil(device, result);

        // Chooses the route for the station-side change: live services over Fox when running,
        // otherwise the stored station through RemoteStation.
        boolean hasRunningStation = connectionUtil.hasRunningStation(); 
		
        if (hasRunningStation) 
        {
        	BFoxSession session = connectionUtil.getEngagedFoxSession();
			try
			{
				BOrd ord = BOrd.make("service:web:WebService");
				// The service ord is resolved against the engaged session, so the cast gets the
				// remote WebService proxy.
				BWebService webService = (BWebService)ord.get(session);
				// The proxy is leased before the setter so the component is loaded when the alias
				// is written to it.
				webService.lease();
				webService.setHttpsCert(getAlias());
				result.message("provisioningNiagara","SetCertificateAliasJobStep.webSet");
			}
			catch (Exception e)
			{
				// A failure here only adds an error message; execution goes on to the Fox service,
				// the platform update and success().
				result.message("provisioningNiagara","SetCertificateAliasJobStep.error.webService");				
			}
			try
			{
				BOrd ord = BOrd.make("service:fox:FoxService");
				BFoxService foxService = (BFoxService)ord.get(session);
				foxService.lease();
				// Like the web branch, a failure on the Fox service is reported as a message and
				// does not stop the step.
				foxService.setFoxsCert(getAlias());
				result.message("provisioningNiagara","SetCertificateAliasJobStep.foxSet");
			}
			catch (Exception e)
			{
				result.message("provisioningNiagara","SetCertificateAliasJobStep.error.foxService");				
			}
			
			// Runs only after both service attempts, because each attempt uses the same engaged
			// session.
			connectionUtil.disengageFoxSession();
		}
		else
		{
			// The device must be a BNiagaraStation here, or the cast throws out of doRun.
			RemoteStation station = connectionUtil.getRemoteStation(((BNiagaraStation)device).getStationName());
			// Unlike the running branch, an exception here is not caught, so doRun exits before
			// the platform settings are touched.
			station.updateStationCertAlias(getAlias());
			// One call covers both services, so both success messages are reported together.
			result.message("provisioningNiagara","SetCertificateAliasJobStep.webSet");
			result.message("provisioningNiagara","SetCertificateAliasJobStep.foxSet");
		}
		
		BRemoteDaemonPlatform remoteDaemonPlatform = connectionUtil.getRemoteDaemonPlatform();
		BPlatformSSLSettings current = remoteDaemonPlatform.getPlatformSSLSettings(); // will get current TLS settings to preserve them
		current.setKeyAlias(getAlias());  // update the alias
		

		UpdateSSLSettingsMessage message = new UpdateSSLSettingsMessage(current, false);
		// If this call throws, doRun leaves before the platformSet message and success() are
		// recorded.
		connectionUtil.sendDaemonMessage(message, ProvisioningConnectionUtil.Behavior.THROW_ON_ERROR_OR_FALSE);
		result.message("provisioningNiagara","SetCertificateAliasJobStep.platformSet");

		// short pause before reporting success
		try
		{
			// Pauses 3.5 seconds; any exception from the sleep is swallowed so success() is still
			// reached.
			Thread.sleep(3500);
		}
		catch (Exception ignore) {}
		
        result.success();
    }


    /**
     * Facets for a timestamp display with date, time, seconds and milliseconds shown, using the
     * YYYYMMDD_HHmmss pattern.
     */
    private static final BFacets TIMESTAMP_FORMAT = BFacets.make(
        new String[] {
            "timeFormat",       "showDate",      "showTime",      "showSeconds",  "showMilliseconds" 
        },
        new BIDataValue[] {
            BString.make("YYYYMMDD_HHmmss"),    BBoolean.TRUE,       BBoolean.TRUE,      BBoolean.TRUE,      BBoolean.TRUE   
        });


}
