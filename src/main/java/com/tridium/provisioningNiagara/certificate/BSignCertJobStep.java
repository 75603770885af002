package com.tridium.provisioningNiagara.certificate;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job step that signs the certificate of a device's host with a CA certificate
 * of this station and puts the signed certificate back under its alias.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "serverCertAlias",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "caCertAlias",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "caPassword",
                type = "BPassword",
                defaultValue = "BPassword.DEFAULT"
        ),
        @NiagaraProperty(
                name = "notBefore",
                type = "baja:AbsTime",
                defaultValue = "BAbsTime.DEFAULT"
        ),
        @NiagaraProperty(
                name = "notAfter",
                type = "baja:AbsTime",
                defaultValue = "BAbsTime.DEFAULT"
        )
})
public class BSignCertJobStep extends BDeviceJobStep {
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "serverCertAlias"

  /**
   * Slot for the {@code serverCertAlias} property.
   * @see #getServerCertAlias
   * @see #setServerCertAlias
   */
  public static final Property serverCertAlias = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code serverCertAlias} property.
   * @see #serverCertAlias
   */
  public String getServerCertAlias() {
    return getString(serverCertAlias);
  }

  /**
   * Set the {@code serverCertAlias} property.
   * @see #serverCertAlias
   */
  public void setServerCertAlias(String v) {
    setString(serverCertAlias, v, null);
  }

  //endregion Property "serverCertAlias"

  //region Property "caCertAlias"

  /**
   * Slot for the {@code caCertAlias} property.
   * @see #getCaCertAlias
   * @see #setCaCertAlias
   */
  public static final Property caCertAlias = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code caCertAlias} property.
   * @see #caCertAlias
   */
  public String getCaCertAlias() {
    return getString(caCertAlias);
  }

  /**
   * Set the {@code caCertAlias} property.
   * @see #caCertAlias
   */
  public void setCaCertAlias(String v) {
    setString(caCertAlias, v, null);
  }

  //endregion Property "caCertAlias"

  //region Property "caPassword"

  /**
   * Slot for the {@code caPassword} property.
   * @see #getCaPassword
   * @see #setCaPassword
   */
  public static final Property caPassword = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the {@code caPassword} property.
   * @see #caPassword
   */
  public BPassword getCaPassword() {
    return (BPassword)get(caPassword);
  }

  /**
   * Set the {@code caPassword} property.
   * @see #caPassword
   */
  public void setCaPassword(BPassword v) {
    set(caPassword, v, null);
  }

  //endregion Property "caPassword"

  //region Property "notBefore"

  /**
   * Slot for the {@code notBefore} property.
   * @see #getNotBefore
   * @see #setNotBefore
   */
  public static final Property notBefore = newProperty(0, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code notBefore} property.
   * @see #notBefore
   */
  public BAbsTime getNotBefore() {
    return (BAbsTime)get(notBefore);
  }

  /**
   * Set the {@code notBefore} property.
   * @see #notBefore
   */
  public void setNotBefore(BAbsTime v) {
    set(notBefore, v, null);
  }

  //endregion Property "notBefore"

  //region Property "notAfter"

  /**
   * Slot for the {@code notAfter} property.
   * @see #getNotAfter
   * @see #setNotAfter
   */
  public static final Property notAfter = newProperty(0, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code notAfter} property.
   * @see #notAfter
   */
  public BAbsTime getNotAfter() {
    return (BAbsTime)get(notAfter);
  }

  /**
   * Set the {@code notAfter} property.
   * @see #notAfter
   */
  public void setNotAfter(BAbsTime v) {
    set(notAfter, v, null);
  }

  //endregion Property "notAfter"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSignCertJobStep.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Default constructor. Use the automatic setters to fully populate this object.
   */
  public BSignCertJobStep() {}

  /**
   * Full constructor
   * @param serverCertAlias alias of the certificate to sign in the device's key store
   * @param caCertAlias alias of the CA certificate in this station's key store
   * @param caPassword password of the CA certificate's private key
   * @param notBefore validity start of the signed certificate
   * @param notAfter validity end of the signed certificate
   */
  public BSignCertJobStep(String serverCertAlias, String caCertAlias, BPassword caPassword,
                          BAbsTime notBefore, BAbsTime notAfter) {
    setServerCertAlias(serverCertAlias);
    setCaCertAlias(caCertAlias);
    setCaPassword(caPassword);
    setNotBefore(notBefore);
    setNotAfter(notAfter);
  }

  /**
   * Run this job step
   */
  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op) throws Exception {
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    try {
      ICoreCryptoManager cryptoManager;
      // A running station is reached through its CertManagerService over the engaged Fox session;
      // otherwise the platform daemon session is used.
      if (util.hasRunningStation()) {
        cryptoManager = new ChannelCryptoManager((BCertManagerService)
                BOrd.make("service:platCrypto:CertManagerService").get(util.getEngagedFoxSession()));
      } else {
        cryptoManager = new BPlatCryptoManager(util.getDaemonSession());
      }
      // The CA certificate and key come from this station's own CertManagerService, not from the
      // device. Only the certificate being signed is read from and written to the device's key
      // store.
      ICoreKeyStore caStore = ((BCertManagerService)Sys.getService(BCertManagerService.TYPE)).getKeyStore();
      X509Certificate caCert = caStore.getCertificate(getCaCertAlias());
      // A missing CA alias fails the step before either key store is changed.
      if (caCert == null) {
        details.failed("provisioningNiagara", "SignCertJobStep.noCaCert", getCaCertAlias());
        details.complete(BJobState.failed);
        return;
      }
      // The CA private key is fetched with the caPassword value, read inside doPrivileged. This
      // happens before the device certificate is checked, so a key lookup failure ends the step
      // even when the server alias is missing.
      PrivateKey caKey = (PrivateKey)caStore.getKey(getCaCertAlias(),
              AccessController.doPrivileged((PrivilegedAction<String>)getCaPassword()::getValue).toCharArray());

      ICoreKeyStore keyStore = cryptoManager.getKeyStore();
      X509Certificate cert = keyStore.getCertificate(getServerCertAlias());
      // A missing certificate under serverCertAlias fails the step with nothing written to the
      // device.
      if (cert == null) {
        details.failed("provisioningNiagara", "SignCertJobStep.noServerCert", getServerCertAlias());
        details.complete(BJobState.failed);
        return;
      }
      // The validity period of the signed certificate comes from this step's notBefore and
      // notAfter properties, not from the certificate being signed.
      X509Certificate signed = CertUtils.signCertificate(cert, caCert, caKey,
              new Date(getNotBefore().getMillis()), new Date(getNotAfter().getMillis()));
      // The signed certificate replaces the entry under the same alias, and save persists it on
      // the device.
      keyStore.setCertificateEntry(getServerCertAlias(), signed);
      keyStore.save();
      details.message("provisioningNiagara", "SignCertJobStep.signed", new String[] {getServerCertAlias(), getCaCertAlias()});
      details.success();
    } finally {
      // Runs on every exit from the try, including the early failure returns.
      util.reset();
    }
  }
}
