package com.tridium.provisioningNiagara.certificate;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Job step that generates a self-signed certificate on a device.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "alias",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "commonName",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "organizationalUnit",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "organization",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "locality",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "stateProvince",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "countryCode",
                type = "String",
                defaultValue = "BString.DEFAULT"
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
        ),
        @NiagaraProperty(
                name = "keySize",
                type = "int",
                defaultValue = "2048"
        ),
        @NiagaraProperty(
                name = "purpose",
                type = "int",
                defaultValue = "1"
        ),
        @NiagaraProperty(
                name = "alternateServerName",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "emailAddress",
                type = "String",
                defaultValue = "BString.DEFAULT"
        ),
        @NiagaraProperty(
                name = "password",
                type = "BPassword",
                defaultValue = "BPassword.DEFAULT"
        )
})
public class BGenerateCertJobStep extends BDeviceJobStep {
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
  public String getAlias() {
    return getString(alias);
  }

  /**
   * Set the {@code alias} property.
   * @see #alias
   */
  public void setAlias(String v) {
    setString(alias, v, null);
  }

  //endregion Property "alias"

  //region Property "commonName"

  /**
   * Slot for the {@code commonName} property.
   * @see #getCommonName
   * @see #setCommonName
   */
  public static final Property commonName = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code commonName} property.
   * @see #commonName
   */
  public String getCommonName() {
    return getString(commonName);
  }

  /**
   * Set the {@code commonName} property.
   * @see #commonName
   */
  public void setCommonName(String v) {
    setString(commonName, v, null);
  }

  //endregion Property "commonName"

  //region Property "organizationalUnit"

  /**
   * Slot for the {@code organizationalUnit} property.
   * @see #getOrganizationalUnit
   * @see #setOrganizationalUnit
   */
  public static final Property organizationalUnit = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code organizationalUnit} property.
   * @see #organizationalUnit
   */
  public String getOrganizationalUnit() {
    return getString(organizationalUnit);
  }

  /**
   * Set the {@code organizationalUnit} property.
   * @see #organizationalUnit
   */
  public void setOrganizationalUnit(String v) {
    setString(organizationalUnit, v, null);
  }

  //endregion Property "organizationalUnit"

  //region Property "organization"

  /**
   * Slot for the {@code organization} property.
   * @see #getOrganization
   * @see #setOrganization
   */
  public static final Property organization = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code organization} property.
   * @see #organization
   */
  public String getOrganization() {
    return getString(organization);
  }

  /**
   * Set the {@code organization} property.
   * @see #organization
   */
  public void setOrganization(String v) {
    setString(organization, v, null);
  }

  //endregion Property "organization"

  //region Property "locality"

  /**
   * Slot for the {@code locality} property.
   * @see #getLocality
   * @see #setLocality
   */
  public static final Property locality = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code locality} property.
   * @see #locality
   */
  public String getLocality() {
    return getString(locality);
  }

  /**
   * Set the {@code locality} property.
   * @see #locality
   */
  public void setLocality(String v) {
    setString(locality, v, null);
  }

  //endregion Property "locality"

  //region Property "stateProvince"

  /**
   * Slot for the {@code stateProvince} property.
   * @see #getStateProvince
   * @see #setStateProvince
   */
  public static final Property stateProvince = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code stateProvince} property.
   * @see #stateProvince
   */
  public String getStateProvince() {
    return getString(stateProvince);
  }

  /**
   * Set the {@code stateProvince} property.
   * @see #stateProvince
   */
  public void setStateProvince(String v) {
    setString(stateProvince, v, null);
  }

  //endregion Property "stateProvince"

  //region Property "countryCode"

  /**
   * Slot for the {@code countryCode} property.
   * @see #getCountryCode
   * @see #setCountryCode
   */
  public static final Property countryCode = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code countryCode} property.
   * @see #countryCode
   */
  public String getCountryCode() {
    return getString(countryCode);
  }

  /**
   * Set the {@code countryCode} property.
   * @see #countryCode
   */
  public void setCountryCode(String v) {
    setString(countryCode, v, null);
  }

  //endregion Property "countryCode"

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

  //region Property "keySize"

  /**
   * Slot for the {@code keySize} property.
   * @see #getKeySize
   * @see #setKeySize
   */
  public static final Property keySize = newProperty(0, 2048, null);

  /**
   * Get the {@code keySize} property.
   * @see #keySize
   */
  public int getKeySize() {
    return getInt(keySize);
  }

  /**
   * Set the {@code keySize} property.
   * @see #keySize
   */
  public void setKeySize(int v) {
    setInt(keySize, v, null);
  }

  //endregion Property "keySize"

  //region Property "purpose"

  /**
   * Slot for the {@code purpose} property.
   * @see #getPurpose
   * @see #setPurpose
   */
  public static final Property purpose = newProperty(0, 1, null);

  /**
   * Get the {@code purpose} property.
   * @see #purpose
   */
  public int getPurpose() {
    return getInt(purpose);
  }

  /**
   * Set the {@code purpose} property.
   * @see #purpose
   */
  public void setPurpose(int v) {
    setInt(purpose, v, null);
  }

  //endregion Property "purpose"

  //region Property "alternateServerName"

  /**
   * Slot for the {@code alternateServerName} property.
   * @see #getAlternateServerName
   * @see #setAlternateServerName
   */
  public static final Property alternateServerName = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code alternateServerName} property.
   * @see #alternateServerName
   */
  public String getAlternateServerName() {
    return getString(alternateServerName);
  }

  /**
   * Set the {@code alternateServerName} property.
   * @see #alternateServerName
   */
  public void setAlternateServerName(String v) {
    setString(alternateServerName, v, null);
  }

  //endregion Property "alternateServerName"

  //region Property "emailAddress"

  /**
   * Slot for the {@code emailAddress} property.
   * @see #getEmailAddress
   * @see #setEmailAddress
   */
  public static final Property emailAddress = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the {@code emailAddress} property.
   * @see #emailAddress
   */
  public String getEmailAddress() {
    return getString(emailAddress);
  }

  /**
   * Set the {@code emailAddress} property.
   * @see #emailAddress
   */
  public void setEmailAddress(String v) {
    setString(emailAddress, v, null);
  }

  //endregion Property "emailAddress"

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

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGenerateCertJobStep.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Default constructor. Use the automatic setters to fully populate this object.
   */
  public BGenerateCertJobStep() {}

  /**
   * Full constructor for generating server certificate
   * @param alias the local alias/name/identifier to use for the certificate
   * @param commonName the common name (e.g. hostname)
   * @param organizationalUnit organizational unit
   * @param organization organization
   * @param locality locality
   * @param stateProvince state or province
   * @param countryCode country code
   * @param notBefore validity start of this certificate
   * @param notAfter validity end of this certificate
   * @param keySize the key size to use when generating this certificate
   * @param purpose index of the certificate key purpose
   * @param alternativeServerName a custom alternative server name
   * @param emailAddress email address for certificate owner
   * @param password a password to store local certificate, or null
   */
  public BGenerateCertJobStep(String alias,
                              String commonName, String organizationalUnit,
                              String organization, String locality,
                              String stateProvince, String countryCode,
                              BAbsTime notBefore, BAbsTime notAfter,
                              int keySize, int purpose, String alternativeServerName,
                              String emailAddress, BPassword password) {
    setAlias(alias);
    setCommonName(commonName);
    setOrganizationalUnit(organizationalUnit);
    setOrganization(organization);
    setLocality(locality);
    setStateProvince(stateProvince);
    setCountryCode(countryCode);
    setNotBefore(notBefore);
    setNotAfter(notAfter);
    setKeySize(keySize);
    setPurpose(purpose);
    setAlternateServerName(alternativeServerName);
    setEmailAddress(emailAddress);
    // A null password leaves the default BPassword in place, which doRun then treats as no
    // password.
    if (password != null) setPassword(password);
  }

  /**
   * Run this job step
   */
  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op) throws Exception {
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    // The same stationRunning flag picks both the session here and the crypto manager below. A
    // running station is reached over its engaged Fox session; otherwise the platform daemon
    // session is used.
    boolean stationRunning = util.hasRunningStation();
    BSession session;
    if (stationRunning) session = util.getEngagedFoxSession();
    else session = util.getDaemonSession();
    String tempName = getCommonName();
    // If the common name equals the lexicon's hostname placeholder text, the host name of the
    // connected session is used instead. The match is against the localized text, so editing that
    // lexicon entry changes which input triggers the substitution.
    if (tempName.equals(lex.getText("GenerateCertDialog.hostname")))
    {
      tempName = session.getHost().getHostname();
    }
    // Empty fields are passed as null so assembleDN gets no value for them. This includes a common
    // name that is still empty after the placeholder check.
    String dn = CertUtils.assembleDN(
            tempName.length() > 0 ? tempName : null,
            getOrganizationalUnit().length() > 0 ? getOrganizationalUnit() : null,
            getOrganization().length() > 0 ? getOrganization() : null,
            getLocality().length() > 0 ? getLocality() : null,
            getStateProvince().length() > 0 ? getStateProvince() : null,
            getCountryCode().length() > 0 ? getCountryCode() : null);

    // Subject and issuer are both set to dn, which is what makes the certificate self-signed. The
    // purpose property is an index into KeyPurpose.values(), so its meaning follows the enum's
    // declaration order. The default of 1 selects the second constant, and an index outside the
    // enum throws ArrayIndexOutOfBoundsException before any request reaches the device. A null or
    // default password is passed as null. Any other password value is read inside doPrivileged.
    NCertificateParameters certParams = new NCertificateParameters(
            getAlias(),
            dn,
            dn,
            new Date(getNotBefore().getMillis()),
            new Date(getNotAfter().getMillis()),
            getKeySize(),
            KeyPurpose.values()[getPurpose()],
            getAlternateServerName().length() > 0 ? getAlternateServerName() : null,
            getEmailAddress().length() > 0 ? getEmailAddress() : null,
            getPassword() == null || getPassword().isDefault() ? null :
                    AccessController.doPrivileged((PrivilegedAction<String>) getPassword()::getValue));
    ICoreCryptoManager cryptoManager;
    if (stationRunning) {
      // With a station running, the device's CertManagerService is resolved through the Fox
      // session and wrapped so calls go over that channel.
      BCertManagerService remoteCertService =
              (BCertManagerService) BOrd.make("service:platCrypto:CertManagerService").get(session);
      cryptoManager = new ChannelCryptoManager(remoteCertService);
    } else {
      // This cast relies on the session having come from getDaemonSession above, under the same
      // stationRunning value.
      cryptoManager = new BPlatCryptoManager((BDaemonSession) session);
    }
    try {
      details.message("provisioningNiagara", "GenerateCertJobStep.generating");
      int requestId = cryptoManager.generateSelfSignedCert(certParams);

      // Generation runs asynchronously on the device, so this polls once a second. Only status -1
      // (failed) or 2 (generated) ends the loop. Every other status value keeps waiting.
      while (true) {                  // loop waiting for async generation to complete
        int status = cryptoManager.getCertGenerationStatus(requestId);
        if (status == -1) {
          details.failed("provisioningNiagara", "GenerateCertJobStep.failed");
          // The step is marked failed and then completed with the failed state; success() is used
          // only on status 2.
          details.complete(BJobState.failed);
          break;
        }
        if (status == 2) {
          details.message("provisioningNiagara", "GenerateCertJobStep.generated");
          details.success();
          break;
        }
        try {
          // An exception from sleep is ignored and polling continues.
          Thread.sleep(1000);
        } catch (Exception ignored) {
        }
      }
    } finally {
      // Runs after the wait loop ends or when generation or polling throws.
      util.reset();
    }
  }

  // Used to look up the hostname placeholder text that the common name is compared against.
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
