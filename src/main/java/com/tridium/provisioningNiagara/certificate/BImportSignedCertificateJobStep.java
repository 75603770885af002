package com.tridium.provisioningNiagara.certificate;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.provisioningNiagara.ui.certificate.BFileNameFormat;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BIFile;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BSession;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Job step that imports the CA-signed certificate file of a device, found in this
 * station's signedCertificates folder under the name the file naming gives, into
 * the device's key store under the alias of its key.
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "fileNaming",
                type = "BFileNameFormat",
                defaultValue = "BFileNameFormat.DEFAULT"
        ),
        @NiagaraProperty(
                name = "alias",
                type = "String",
                defaultValue = "BString.DEFAULT"
        )
})
public class BImportSignedCertificateJobStep extends BDeviceJobStep {
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "fileNaming"

  /**
   * Slot for the {@code fileNaming} property.
   * @see #getFileNaming
   * @see #setFileNaming
   */
  public static final Property fileNaming = newProperty(0, BFileNameFormat.DEFAULT, null);

  /**
   * Get the {@code fileNaming} property.
   * @see #fileNaming
   */
  public BFileNameFormat getFileNaming() {
    return (BFileNameFormat)get(fileNaming);
  }

  /**
   * Set the {@code fileNaming} property.
   * @see #fileNaming
   */
  public void setFileNaming(BFileNameFormat v) {
    set(fileNaming, v, null);
  }

  //endregion Property "fileNaming"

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

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImportSignedCertificateJobStep.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Default constructor. Use the automatic setters to fully populate this object.
   */
  public BImportSignedCertificateJobStep() {}

  /**
   * Full constructor
   * @param fileNaming how the certificate file of each device is named
   * @param alias alias of the key whose signed certificate is imported
   */
  public BImportSignedCertificateJobStep(BFileNameFormat fileNaming, String alias) {
    setFileNaming(fileNaming);
    setAlias(alias);
  }

  /**
   * Run this job step
   */
  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op) throws Exception {
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    try {
      boolean stationRunning = util.hasRunningStation();
      BSession session;
      if (stationRunning) session = util.getEngagedFoxSession();
      else session = util.getDaemonSession();
      String name;
      // The file name comes from the naming format. HOST_NAME uses the session host name,
      // HOST_ADDRESS uses that name resolved to an address, and any other value uses the station
      // name. For host name hostA, the file is file:^signedCertificates/hostA.pem.
      switch (getFileNaming().getOrdinal()) {
        case BFileNameFormat.HOST_NAME:
          name = session.getHost().getHostname();
          break;
        case BFileNameFormat.HOST_ADDRESS:
          // The name is resolved on this station, and a lookup failure propagates out of doRun.
          name = InetAddress.getByName(session.getHost().getHostname()).getHostAddress();
          break;
        default:
          // This cast assumes the device is a BNiagaraStation.
          name = ((BNiagaraStation)device).getStationName();
      }
      String fileOrd = SIGNED_CERTIFICATES + name + ".pem";
      X509Certificate cert;
      // Only an unresolved ord is reported as a missing file. Other read or parse errors
      // propagate.
      try (InputStream in = ((BIFile)BOrd.make(fileOrd).get()).getInputStream()) {
        cert = CertUtils.readCertificate(in);
      } catch (UnresolvedException e) {
        details.failed("provisioningNiagara", "ImportSignedCertificateJobStep.noFile", fileOrd);
        details.complete(BJobState.failed);
        return;
      }

      ICoreCryptoManager cryptoManager;
      if (stationRunning) {
        cryptoManager = new ChannelCryptoManager((BCertManagerService)
                BOrd.make("service:platCrypto:CertManagerService").get(session));
      } else {
        cryptoManager = new BPlatCryptoManager(util.getDaemonSession());
      }
      ICoreKeyStore keyStore = cryptoManager.getKeyStore();
      // The import only replaces an existing entry. An alias with no certificate in the device's
      // key store fails the step without writing anything.
      if (keyStore.getCertificate(getAlias()) == null) {
        details.failed("provisioningNiagara", "ImportSignedCertificateJobStep.noKey", getAlias());
        details.complete(BJobState.failed);
        return;
      }
      keyStore.setCertificateEntry(getAlias(), cert);
      // Without save the new entry is not persisted in the device's key store.
      keyStore.save();
      details.message("provisioningNiagara", "ImportSignedCertificateJobStep.imported", new String[] {fileOrd, getAlias()});
      details.success();
    } finally {
      // Runs on every return path in the try, including the two early failures.
      util.reset();
    }
  }

  /** This station's folder of CA-signed certificate files. */
  public static final String SIGNED_CERTIFICATES = "file:^signedCertificates/";
}
