package com.tridium.provisioningNiagara.credentials;

import com.tridium.platform.daemon.message.UpdateUserMessage;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job step that sets the platform user of a device's host through its platform
 * daemon, then gives the device's platform connection the new credentials.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "user",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "password",
                type = "BPassword",
                defaultValue = "BPassword.DEFAULT"
        ),
        @NiagaraProperty(
                name = "fipsMode",
                type = "boolean",
                defaultValue = "false"
        )
})
public class BSetPlatformCredentialsJobStep extends BDeviceJobStep {
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "user"

  /**
   * Slot for the {@code user} property.
   * @see #getUser
   * @see #setUser
   */
  public static final Property user = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code user} property.
   * @see #user
   */
  public String getUser() {
    return getString(user);
  }

  /**
   * Set the {@code user} property.
   * @see #user
   */
  public void setUser(String v) {
    setString(user, v, null);
  }

  //endregion Property "user"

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

  //region Property "fipsMode"

  /**
   * Slot for the {@code fipsMode} property.
   * @see #getFipsMode
   * @see #setFipsMode
   */
  public static final Property fipsMode = newProperty(0, false, null);

  /**
   * Get the {@code fipsMode} property.
   * @see #fipsMode
   */
  public boolean getFipsMode() {
    return getBoolean(fipsMode);
  }

  /**
   * Set the {@code fipsMode} property.
   * @see #fipsMode
   */
  public void setFipsMode(boolean v) {
    setBoolean(fipsMode, v, null);
  }

  //endregion Property "fipsMode"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetPlatformCredentialsJobStep.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Default constructor. Use the automatic setters to fully populate this object.
   */
  public BSetPlatformCredentialsJobStep() {}

  /**
   * Full constructor
   * @param user the new platform user name
   * @param password the new platform password
   * @param fipsMode whether the host keeps the password the FIPS way
   */
  public BSetPlatformCredentialsJobStep(String user, BPassword password, boolean fipsMode) {
    setUser(user);
    setPassword(password);
    setFipsMode(fipsMode);
  }

  /**
   * Run this job step
   */
  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op) throws Exception {
    // The util is built before the try block so the finally clause can always reset it, whether
    // the step succeeds or throws.
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    try {
      // Reads the plain-text password inside AccessController.doPrivileged, so the read runs with
      // this code's own permissions rather than those of every caller on the stack.
      String pw = AccessController.doPrivileged((PrivilegedAction<String>)getPassword()::getValue);
      // Order matters: the host's user is changed first. The platform connection below gets the
      // new credentials only if this call returns normally.
      util.sendDaemonMessage(new UpdateUserMessage(getUser(), pw, getFipsMode()),
              ProvisioningConnectionUtil.Behavior.THROW_ON_ERROR_OR_FALSE);
      details.message("provisioningNiagara", "SetPlatformCredentialsJobStep.userSet", getUser());

      BPlatformConnection connection = util.getPlatformConnection();
      // Gives the connection the same user and password just sent to the daemon, so the two stay
      // in step.
      connection.setCredentials(new BUsernameAndPassword(getUser(), pw));
      details.message("provisioningNiagara", "SetPlatformCredentialsJobStep.connectionSet");
      // Reached only when both the daemon update and the connection update returned without
      // throwing.
      details.success();
    } finally {
      // Runs on success and on failure.
      util.reset();
    }
  }
}
