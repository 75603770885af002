package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.data.BDataRow;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.collection.BITable;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Job step used to update remote station to update the reciprocal connection
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "username",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "password",
                type = "BPassword",
                defaultValue = "BPassword.DEFAULT"
        ),
        @NiagaraProperty(
                name = "address",
                type = "BOrd",
                defaultValue = "BOrd.NULL"
        )
})
public class BSetupReciprocalConnectionStep extends BDeviceJobStep {
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "username"

  /**
   * Slot for the {@code username} property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code username} property.
   * @see #username
   */
  public String getUsername() {
    return getString(username);
  }

  /**
   * Set the {@code username} property.
   * @see #username
   */
  public void setUsername(String v) {
    setString(username, v, null);
  }

  //endregion Property "username"

  //region Property "password"

  /**
   * Slot for the {@code password} property.
   * @see #getPassword
   * @see #setPassword
   */
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code password} property.
   * @see #password
   */
  public BPassword getPassword() {
    return (BPassword)get(password);
  }

  /**
   * Set the {@code password} property.
   * @see #password
   */
  public void setPassword(BPassword v) {
    set(password, v, null);
  }

  //endregion Property "password"

  //region Property "address"

  /**
   * Slot for the {@code address} property.
   * @see #getAddress
   * @see #setAddress
   */
  public static final Property address = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code address} property.
   * @see #address
   */
  public BOrd getAddress() {
    return (BOrd)get(address);
  }

  /**
   * Set the {@code address} property.
   * @see #address
   */
  public void setAddress(BOrd v) {
    set(address, v, null);
  }

  //endregion Property "address"

  //region Type

  @Override 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetupReciprocalConnectionStep.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public BSetupReciprocalConnectionStep() { }

    // Values are stored as given. A NULL address later means the remote address is left unchanged.
    public BSetupReciprocalConnectionStep(String username, BPassword password, BOrd address)
    {
        setUsername(username);
        setPassword(password);
        setAddress(address);
    }


    @Override
    protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
            throws Exception {
        logger.finest("Entering doRun()");

        // A fresh UUID makes the interest name unique to this run of the step.
        String interest =
                "SetupReverseConnectionStep_" + UUID.randomUUID().toString();
        ProvisioningConnectionUtil util =
                new ProvisioningConnectionUtil(device, details, interest);
        {
            try {
                {
                    logger.fine(() -> String.format("Updating reciprocal connection for station %s", device.getName()));

                    // Using the FoxSession, create reciprocal connection from remote station to this host
                    BStation remoteStation = util.getStationFromFoxSession();

                    // Grabbing name of this station
                    String thisStationName = Sys.getStation().getStationName();
                    // Remote networks are searched for a device named after this local station.
                    List<BNiagaraNetwork> networks = getNiagaraNetworks(remoteStation);
                    
                    // A remote station with no NiagaraNetwork fails the step.
                    if (networks.size() == 0)
                    {
                      logger.warning(lexValue("noNiagaraNetworks"));
                      details.vaFailed(lexKey("noNiagaraNetworks"));
                      details.complete(BJobState.failed);
                    }
                    else 
                    {
                      // Each network is handled on its own. A network that lacks the station marks
                      // the details failed, but the loop goes on and still updates the station in
                      // every other network where it is found.
                      for (BNiagaraNetwork niagaraNetwork : networks)
                      {
                        // Iterating the child stations finding the station outbound for the established fox session
                        BNiagaraStation reciprocalStation = findReciprocalStation(thisStationName, niagaraNetwork);
                        
                        if (reciprocalStation != null)
                        {
                          updateReciprocalStation(reciprocalStation);
                        }
                        else
                        {
                          logger.warning(lexValue("missingStation", new Object[] {thisStationName, niagaraNetwork.getName()}));
                          details.vaFailed(lexKey("missingStation"), new String[] {thisStationName, niagaraNetwork.getName()});
                          details.complete(BJobState.failed);
                        }
                      }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, lexValue("unexpectedError"), e);
                throw e;
            } finally {
                // The connection util is reset on success, on failure and when an exception is
                // thrown.
                util.reset();
            }
        }
    }

    private void updateReciprocalStation(BNiagaraStation niagaraStation)
    {
      // Update credentials on reciprocal connection
      final BPassword boundPassword = getPassword();
      // BPassword.getValue is read inside a privileged block. The plain text is then wrapped in a
      // new BPassword for the remote station's credentials.
      BPassword unboundPassword = BPassword.make(
          AccessController.doPrivileged((PrivilegedAction<String>) boundPassword::getValue));

      BIUserCredentials credentials = new BUsernameAndPassword(getUsername(), unboundPassword);

      // Update username, password, and enabled fields on remote host
      niagaraStation.lease(2);
      niagaraStation.getClientConnection().setCredentials(credentials);
      // The reciprocal station is enabled whatever its previous state was.
      niagaraStation.setEnabled(true);
      // A NULL address keeps the remote station's current address, and only a non-null address
      // replaces it.
      if (!getAddress().equivalent(BOrd.NULL))
      {
        niagaraStation.setAddress(getAddress());
      }
    }
    
    /**
     * Get a reference to a station.
     * Returns null if no station with the given name exists in the network.
     */
    private BNiagaraStation findReciprocalStation(String reciprocalStationName, BNiagaraNetwork niagaraNetwork) 
    {
      BNiagaraStation station = null;
      for (BDevice remoteDevice : niagaraNetwork.getDevices())
      {
        logger.fine(() -> String.format("Found station %s in network %s", remoteDevice.getName(), niagaraNetwork.getName()));
        // Names must match exactly, and the first match wins. A device with that name is assumed
        // to be a BNiagaraStation.
        if (remoteDevice.getName().equals(reciprocalStationName))
        {
          station = (BNiagaraStation)remoteDevice;
          break;
        }
      }
      
      return station;
    }
    
    /**
     * Get all niagara networks on remote station.
     */
    private List<BNiagaraNetwork> getNiagaraNetworks(BStation remoteStation)
    {
      // The query lists the slot path of every NiagaraNetwork in the remote station. Each path is
      // read from the first column and resolved against that station.
      BITable<BDataRow> table = (BITable<BDataRow>) BOrd.make("bql:select slotPath from niagaraDriver:NiagaraNetwork").get(remoteStation);
      List<BNiagaraNetwork> networks = new ArrayList<>();
      
      for (BDataRow row : table.cursor())
      {
        BString slotPath = (BString) row.cell(table.getColumns().get(0));
        logger.finest(() -> String.format("slotPath = %s", slotPath.toString()));
        
        BNiagaraNetwork network =  (BNiagaraNetwork) BOrd.make(slotPath.toString()).get(remoteStation);
        networks.add(network);
      }
      
      return networks;
    }

    protected String lexKey(String keySuffix)
    {
      // The key is the type name plus the suffix, e.g. "<typeName>.noNiagaraNetworks". The key
      // goes into the details, and the resolved text goes to the log.
      return getType().getTypeName() + "." + keySuffix;
    }

    protected String lexValue(String keySuffix, Object... parameters)
    {
      // Text is taken from the module lexicon with no context, and parameters fill the {n}
      // placeholders.
      return Lexicon.make(getType().getModuleName()).getText(lexKey(keySuffix), parameters);
    }

    private static Logger logger = Logger.getLogger("provisioning");
}
