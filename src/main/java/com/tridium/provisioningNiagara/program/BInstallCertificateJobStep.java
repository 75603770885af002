/*
 * Copies one certificate, found by alias in the local user trust store, into the user trust store
 * of a remote Niagara 4 station. The two properties drive the work: alias selects the local
 * certificate and is the preferred name on the remote side, and installPolicy decides what happens
 * when that name is already taken there. doRun first rejects hosts that are not Niagara 4 and
 * reads the certificate locally. It then engages a Fox proxy session under a time-stamped interest
 * key, resolves the remote CertManagerService, writes and saves the entry, and disengages in a
 * finally block.
 */
package com.tridium.provisioningNiagara.program;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.util.TimeFormat;

import java.security.cert.X509Certificate;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BInstallCertificateJobStep is used to install a certificate from the
 * local user trust store in the remote station's user trust store.
 */
@NiagaraType
@NiagaraProperties({
  // alias is used for two lookups: the certificate in the local user trust store, and the default
  // entry name in the remote store.
  @NiagaraProperty(
    name = "alias",
    type = "String",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "installPolicy",
    type = "BInstallCertificatePolicyEnum",
    defaultValue = "BInstallCertificatePolicyEnum.make(BInstallCertificatePolicyEnum.INSTALL_UNIQUE)"
  )
})
public class BInstallCertificateJobStep
  extends BDeviceJobStep
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off


  // <editor-fold desc="alias">

  /**
   * Property name for the <code>alias</code> property.
   *
   * @see #getAlias
   * @see #setAlias
   */
  public static final Property alias = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the <code>alias</code> property.
   *
   * @see #alias
   */
  public String getAlias() {
    return getString(alias);
  }

  /**
   * Set the <code>alias</code> property.
   *
   * @see #alias
   */
  public void setAlias(String v) {
    setString(alias, v, null);
  }


  // </editor-fold>

  // <editor-fold desc="installPolicy">

  /**
   * Property name for the <code>installPolicy</code> property.
   *
   * @see #getInstallPolicy
   * @see #setInstallPolicy
   */
  public static final Property installPolicy = newProperty(0, BInstallCertificatePolicyEnum.make(BInstallCertificatePolicyEnum.INSTALL_UNIQUE), null);

  /**
   * Get the <code>installPolicy</code> property.
   *
   * @see #installPolicy
   */
  public BInstallCertificatePolicyEnum getInstallPolicy() {
    return (BInstallCertificatePolicyEnum)get(installPolicy);
  }

  /**
   * Set the <code>installPolicy</code> property.
   *
   * @see #installPolicy
   */
  public void setInstallPolicy(BInstallCertificatePolicyEnum v) {
    set(installPolicy, v, null);
  }


  // </editor-fold>

  //@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertificateJobStep.class);

  public BInstallCertificateJobStep()
  {
  }

  // Builds a configured step; the no-argument constructor keeps the defaults of an empty alias and
  // INSTALL_UNIQUE.
  public BInstallCertificateJobStep(String alias, BInstallCertificatePolicyEnum installPolicy)
  {
    setAlias(alias);
    setInstallPolicy(installPolicy);
  }

  // Runs once per device; failures are reported through details rather than thrown, while
  // exceptions from the remote calls propagate to the caller.
  @Override
  protected void doRun(BBatchJobService service, BDeviceStepDetails details,
                       BDevice device, DeviceNetworkJobOp deviceOp) throws Exception
  {
    // The device is expected to carry a BPlatformConnection mixin, whose daemon session reports
    // what the host runs.
    BPlatformConnection conn = (BPlatformConnection) device.getMixIn(
        BPlatformConnection.TYPE);
    BDaemonSession ds = conn.getDaemonSession();

    // Stops before any station connection is made, marking the step failed with a lexicon message
    // naming the device.
    if (!ds.getHostProperties().isNiagara4())
    {
      details.failed("provisioningNiagara", "InstallCertificateJobStep.axStation", new String[] {device.getDisplayName(null)});
      details.complete(BJobState.failed);
      return;
    }

    // get certificate to install out of the local user trust store
    BCertManagerService certMgrService = (BCertManagerService)Sys.getService(BCertManagerService.TYPE);
    // The certificate comes from this station's own CertManagerService; the remote store is opened
    // further below.
    X509Certificate cert = certMgrService.getUserTrustStore().getCertificate(getAlias());

    BFoxProxySession session = BProvisioningNiagaraNetworkExt.getFoxProxySession((BNiagaraStation)device);
    // The key is built from the step start time, so engage and disengage below use an identical
    // string.
    String interest = "installCertStep" + TimeFormat.format(details.getStartTime(), TIMESTAMP_FORMAT);

    // The session stays engaged only while the remote store is used; the finally block releases it
    // under the same key.
    session.engageNoRetry(interest);
    try
    {
      BOrd orCertMgrService = BOrd.make("service:platCrypto:CertManagerService");

      // Resolving the ord against the proxy session yields the remote station's
      // CertManagerService, not the local one.
      BCertManagerService certService = (BCertManagerService) orCertMgrService.get(session);
      ChannelCryptoManager cmgr = new ChannelCryptoManager(certService);

      ICoreTrustStore uts = cmgr.getUserTrustStore();
      String alias = getAlias();
      // A reverse lookup by certificate content; a non-null result means the remote store already
      // holds this exact certificate.
      String aliasCheck = uts.getCertificateAlias(cert);

      if (aliasCheck != null) // uts already has cert
      {
        // Reuses the existing remote name, so the write below rewrites the same entry rather than
        // adding a duplicate.
        alias = aliasCheck;
      }
      else if (uts.getCertificate(alias) != null) // cert already exists with same alias
      {
        // Example: the alias is "a", and "a" already holds a different certificate remotely.
        // INSTALL_UNIQUE and any unknown ordinal pick a fresh name from CertUtils, REPLACE
        // overwrites "a", and DONT_INSTALL skips the write.
        switch (getInstallPolicy().getOrdinal())
        {
          case BInstallCertificatePolicyEnum.INSTALL_UNIQUE: // install under a unique alias
            alias = CertUtils.getUniqueAlias(getAlias(), uts);
            break;
          case BInstallCertificatePolicyEnum.REPLACE: // overwrite the existing entry
            break;
          case BInstallCertificatePolicyEnum.DONT_INSTALL:
            alias = null; // do not install the new certificate
            break;
          default:
            alias = CertUtils.getUniqueAlias(getAlias(), uts);
            break;
        }
      }
      // Null only under DONT_INSTALL; in every other path the certificate is written.
      if (alias != null)
      {
        uts.setCertificateEntry(alias, cert);
        // The entry is persisted in the remote store only by this save.
        uts.save();
      }
    }
    finally
    {
      session.disengage(interest);
    }
  }

  @Override
  public String toString(Context cx)
  {
    // Display text shows the configured alias through the provisioningNiagara lexicon.
    return lex.getText("InstallCertificateJobStep.display", new Object[]{getAlias()});
  }

  @Override
  public BIcon getIcon() { return icon; }

  // The time format yields a compact date_time stamp for the interest key.
  public static final BFacets TIMESTAMP_FORMAT = BFacets.make(
      new String[] {"timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds" },
      new BIDataValue[] {BString.make("YYYYMMDD_HHmmss"), BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE }
  );

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  // The icon path is read from the lexicon, not fixed in code.
  private static final BIcon icon  = BIcon.make(lex.getText("InstallCertificateStepFactory.displayIcon"));
}
