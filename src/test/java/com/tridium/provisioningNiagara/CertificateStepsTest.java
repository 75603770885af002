/*
 * Runs each certificate and TLS job step end to end. A fixture starts a supervisor, a daemon host
 * and a remote station. Each test submits a one-step network job for that station, waits for it,
 * then checks the step's state and log along with the resulting key stores, trust stores, services
 * or host settings. Stopping the station between runs moves the steps from the live station to its
 * files on the host.
 */
package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.fox.sys.BFoxService;
import com.tridium.platcrypto.core.BCertManagerService;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.certificate.BGenerateCertJobStep;
import com.tridium.provisioningNiagara.certificate.BImportSignedCertificateJobStep;
import com.tridium.provisioningNiagara.certificate.BSignCertJobStep;
import com.tridium.provisioningNiagara.program.BInstallCertificateJobStep;
import com.tridium.provisioningNiagara.program.BInstallCertificatePolicyEnum;
import com.tridium.provisioningNiagara.tls.BSetCertificateAliasJobStep;
import com.tridium.provisioningNiagara.tls.BSetTlsLevelJobStep;
import com.tridium.provisioningNiagara.ui.certificate.BFileNameFormat;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.job.BJobState;
import javax.baja.provisioningNiagara.BNiagaraNetworkJob;
import javax.baja.security.BPassword;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;
import org.junit.jupiter.api.Test;

/** Certificates and TLS on the stations' hosts. */
class CertificateStepsTest
{
  @Test
  void generateCertMakesAHostNamedCertificateInTheRunningStationsKeyStore() throws Exception
  {
    Fixture f = new Fixture();
    // The common name is the lexicon's hostname text, which comes out as the host's name,
    // localhost, in the assertion below; the certificate is valid for 30 days and has a 2048-bit
    // key.
    BDeviceStepDetails d = f.run(new BGenerateCertJobStep("server", BGenerateCertJobStep.lex.getText("GenerateCertDialog.hostname"),
      "Ops", "Acme", "", "", "US", BAbsTime.now(), BAbsTime.now().add(BRelTime.makeDays(30)), 2048, 1, "", "", null));
    assertEquals(BJobState.success, d.getState(), log(d));
    // The subject is read back in RFC 2253 form, with the empty fields left out: CN, OU, O and C
    // in that order.
    assertEquals("CN=localhost,OU=Ops,O=Acme,C=US", f.stationKeys().getCertificate("server").getSubjectX500Principal().getName());

    // the alias is taken now: a second generation fails
    d = f.run(new BGenerateCertJobStep("server", "other", "", "", "", "", "", BAbsTime.now(),
      BAbsTime.now().add(BRelTime.makeDays(1)), 2048, 1, "", "", null));
    // Generating again under the alias server in the same key store makes the step fail.
    assertEquals(BJobState.failed, d.getState(), log(d));
  }

  @Test
  void signCertSignsTheStoppedStationsHostCertificateWithTheSupervisorsCa() throws Exception
  {
    Fixture f = new Fixture();
    X509Certificate ca = f.supervisorCa();
    // With the station stopped, the step works on the key store in the host's files.
    f.host.stopStation("jace1", "test");
    // platformKeys and stationKeys open the same store, so this self-signed server entry is the
    // one the step signs.
    X509Certificate own = f.keyEntry(f.platformKeys(), "server", KeyPurpose.SERVER);
    BAbsTime from = BAbsTime.now(), to = from.add(BRelTime.makeDays(90));

    BDeviceStepDetails d = f.run(new BSignCertJobStep("server", "ca", BPassword.make("caPass"), from, to));
    assertEquals(BJobState.success, d.getState(), log(d));
    X509Certificate signed = f.platformKeys().getCertificate("server");
    // verify throws unless the stored certificate was signed with the CA's private key.
    signed.verify(ca.getPublicKey());
    assertEquals(own.getSubjectX500Principal(), signed.getSubjectX500Principal());
    // Compared in whole seconds, since certificate validity times carry no milliseconds.
    assertEquals(to.getMillis() / 1000, signed.getNotAfter().getTime() / 1000);

    // A wrong CA password fails the step, and an unknown alias is named in the log.
    d = f.run(new BSignCertJobStep("server", "ca", BPassword.make("wrong"), from, to));
    assertEquals(BJobState.failed, d.getState(), log(d));
    d = f.run(new BSignCertJobStep("missing", "ca", BPassword.make("caPass"), from, to));
    assertTrue(log(d).contains("No certificate missing"), log(d));
  }

  @Test
  void importSignedCertificateReadsTheFileNamedAfterTheHost() throws Exception
  {
    Fixture f = new Fixture();
    X509Certificate ca = f.supervisorCa();
    X509Certificate own = f.keyEntry(f.stationKeys(), "server", KeyPurpose.SERVER);
    // With the host-name format and host localhost, the step looks for
    // signedCertificates/localhost.pem under the station home.
    File file = new File(Sys.getStationHome(), "signedCertificates/localhost.pem");
    file.getParentFile().mkdirs();
    // The station's own certificate is signed with the CA key for one day (86400000 ms) and
    // written as ASCII PEM.
    Files.write(file.toPath(), CertUtils.toPem(CertUtils.signCertificate(own, ca,
      (java.security.PrivateKey)f.supervisorKeys().getKey("ca", "caPass".toCharArray()), new Date(), new Date(System.currentTimeMillis() + 86400000L)))
      .getBytes(StandardCharsets.US_ASCII));

    BDeviceStepDetails d = f.run(new BImportSignedCertificateJobStep(BFileNameFormat.hostName, "server"));
    assertEquals(BJobState.success, d.getState(), log(d));
    assertEquals(ca.getSubjectX500Principal(), f.stationKeys().getCertificate("server").getIssuerX500Principal());

    // The station-name format looks for jace1.pem instead, which was never written.
    d = f.run(new BImportSignedCertificateJobStep(BFileNameFormat.stationName, "server"));
    assertTrue(log(d).contains("No signed certificate file file:^signedCertificates/jace1.pem"), log(d));
    // The file exists, but no key entry under alias other is there to receive it.
    d = f.run(new BImportSignedCertificateJobStep(BFileNameFormat.hostName, "other"));
    assertTrue(log(d).contains("No key under alias other"), log(d));
  }

  @Test
  void installCertificateCopiesFromTheUserTrustStoreByPolicy() throws Exception
  {
    Fixture f = new Fixture();
    X509Certificate mine = f.keyEntry(f.supervisorKeys(), "acme", KeyPurpose.SERVER);
    X509Certificate theirs = f.keyEntry(f.stationKeys(), "acme", KeyPurpose.SERVER);
    // The same alias names a different certificate in each trust store, so every policy meets a
    // clash.
    f.supervisorTrust().setCertificateEntry("acme", mine);
    f.stationTrust().setCertificateEntry("acme", theirs);

    // dontInstall succeeds without adding the supervisor's certificate to the station.
    BDeviceStepDetails d = f.run(new BInstallCertificateJobStep("acme", BInstallCertificatePolicyEnum.dontInstall));
    assertEquals(BJobState.success, d.getState(), log(d));
    assertNull(f.stationTrust().getCertificateAlias(mine));
    // installUnique adds the certificate under a new alias ending in -1, because the plain alias
    // is taken.
    f.run(new BInstallCertificateJobStep("acme", BInstallCertificatePolicyEnum.installUnique));
    assertEquals("acme-1", f.stationTrust().getCertificateAlias(mine));
    // Since the certificate is already present, replace neither moves it nor overwrites the
    // station's own entry under the plain alias.
    f.run(new BInstallCertificateJobStep("acme", BInstallCertificatePolicyEnum.replace));
    assertEquals("acme-1", f.stationTrust().getCertificateAlias(mine), "already installed: kept where it is");
    assertEquals(theirs, f.stationTrust().getCertificate("acme"));
  }

  @Test
  void setCertificateAliasOnTheRunningStationsServicesAndThePlatform() throws Exception
  {
    Fixture f = new Fixture();
    // A key under alias server is generated first, so the alias set below exists on the running
    // station.
    f.run(new BGenerateCertJobStep("server", "jace1", "", "", "", "", "", BAbsTime.now(),
      BAbsTime.now().add(BRelTime.makeDays(1)), 2048, 1, "", "", null));
    BDeviceStepDetails d = f.run(new BSetCertificateAliasJobStep("server"));
    assertEquals(BJobState.success, d.getState(), log(d));
    // On a running station, the alias reaches the web service's HTTPS certificate, the Fox
    // service's FOXS certificate and the platform's SSL key alias.
    assertEquals("server", ((BWebService)f.service("WebService")).getHttpsCert());
    assertEquals("server", ((BFoxService)f.service("FoxService")).getFoxsCert());
    assertEquals("server", f.host.getSSLSettings().getKeyAlias());

    // stopped: the station's files; an alias the platform key store lacks fails the step
    f.host.stopStation("jace1", "test");
    // The stopped station's certAlias value is written even though the step then fails, because
    // the platform key store has no key under other; the platform keeps server.
    d = f.run(new BSetCertificateAliasJobStep("other"));
    assertEquals("other", f.host.getStationValue("jace1", "certAlias", null));
    assertEquals(BJobState.failed, d.getState(), log(d));
    assertEquals("server", f.host.getSSLSettings().getKeyAlias());
  }

  @Test
  void setTlsLevelOnTheStoppedStationAndThePlatformButNotOnANiagara3Host() throws Exception
  {
    Fixture f = new Fixture();
    f.host.stopStation("jace1", "test");
    // Level 1.3 is written both to the stopped station's tlsVersion value and to the platform's
    // SSL settings.
    BDeviceStepDetails d = f.run(new BSetTlsLevelJobStep(BSslTlsEnum.tlsv1_3));
    assertEquals(BJobState.success, d.getState(), log(d));
    assertEquals("tlsv1_3", f.host.getStationValue("jace1", "tlsVersion", null));
    assertEquals(BSslTlsEnum.tlsv1_3, f.host.getSSLSettings().getSslAlgType());

    // A host reporting version 3.8.413 is refused with a failed step, and the platform's level
    // stays at 1.3.
    f.host.set("niagaraVersion", "3.8.413");
    f.conn.reset();
    d = f.run(new BSetTlsLevelJobStep(BSslTlsEnum.tlsv1_2));
    assertEquals(BJobState.failed, d.getState(), log(d));
    assertTrue(log(d).contains("not a Niagara 4 station"), log(d));
    assertEquals(BSslTlsEnum.tlsv1_3, f.host.getSSLSettings().getSslAlgType());
  }

  @Test
  void setTlsLevelFailsWhereTheStationsLevelCannotBeSet() throws Exception
  {
    // Without the remote station's web service, the running-station path fails and names that
    // service in the log.
    Fixture f = new Fixture();
    ((BComponent)f.remote.get("Services")).remove("WebService");
    BDeviceStepDetails d = f.run(new BSetTlsLevelJobStep(BSslTlsEnum.tlsv1_3));
    assertEquals(BJobState.failed, d.getState(), log(d));
    assertTrue(log(d).contains("Could not set the TLS level of the Web service"), log(d));

    // stopped, and the station is gone from its host
    f.host.stopStation("jace1", "test");
    // Reverse order puts each file before its parent folder, so every folder is empty by the time
    // it is deleted.
    try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(f.host.getStationDir("jace1").toPath()))
    {
      s.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
    d = f.run(new BSetTlsLevelJobStep(BSslTlsEnum.tlsv1_2));
    assertEquals(BJobState.failed, d.getState(), log(d));
    assertTrue(log(d).contains("Could not reach the remote station to set its TLS level"), log(d));
  }

  /**
   * Returns the state followed by every log item; this text serves both as the assertion message
   * and as the text searched for expected errors.
   */
  static String log(BDeviceStepDetails d) { return d.getState() + " " + Arrays.toString(d.log().getItems()); }

  /** A supervisor with a CertManagerService and station jace1 on a running host, its platform connected. */
  static final class Fixture
  {
    /**
     * Two separate ports from Supervisor.port, one for the daemon and one for the station's Fox
     * connection.
     */
    final int daemonPort = Supervisor.port(), foxPort = Supervisor.port();
    final DaemonHost host;
    final BStation remote;
    final Supervisor sup;
    final BPlatformConnection conn;

    Fixture() throws Exception
    {
      host = Supervisor.host(daemonPort, "jace1");
      remote = Supervisor.remoteStation("jace1", host, foxPort);
      // The supervisor learns that station jace1 is at localhost on the Fox port, and then gains a
      // certificate manager service that holds the supervisor-side stores.
      sup = new Supervisor("jace1=localhost:" + foxPort).startExt();
      ((BComponent)sup.station.get("Services")).add("CertManagerService", new BCertManagerService());
      conn = sup.connect("jace1", daemonPort, Supervisor.USER, Supervisor.PASSWORD);
    }

    BComponent service(String name) { return (BComponent)((BComponent)remote.get("Services")).get(name); }
    ICoreKeyStore stationKeys() throws Exception { return stationStores().getKeyStore(); }
    ICoreTrustStore stationTrust() throws Exception { return stationStores().getUserTrustStore(); }
    ICoreKeyStore platformKeys() throws Exception { return stationStores().getKeyStore(); }
    ICoreKeyStore supervisorKeys() throws Exception { return service().getKeyStore(); }
    ICoreTrustStore supervisorTrust() throws Exception { return service().getUserTrustStore(); }

    private CoreCryptoManager stationStores() throws Exception
    {
      // Each call opens a fresh manager over the host's !security/platform folder, so changes must
      // be saved before later calls can see them.
      return CoreCryptoManager.make(host.resolve("!security/platform"));
    }

    private BCertManagerService service() { return (BCertManagerService)Sys.getService(BCertManagerService.TYPE); }

    /** The supervisor's CA certificate "ca", its key under the password "caPass". */
    X509Certificate supervisorCa() throws Exception
    {
      // The CA entry is kept under alias ca with password caPass, the values the sign and import
      // tests rely on.
      KeyStore.PrivateKeyEntry e = CertUtils.generateSelfSigned(params("ca", KeyPurpose.CA));
      supervisorKeys().setKeyEntry("ca", e.getPrivateKey(), "caPass".toCharArray(), e.getCertificateChain());
      return (X509Certificate)e.getCertificate();
    }

    /** A new key and self-signed certificate under the alias, the store's own password. */
    X509Certificate keyEntry(ICoreKeyStore store, String alias, KeyPurpose purpose) throws Exception
    {
      KeyStore.PrivateKeyEntry e = CertUtils.generateSelfSigned(params(alias, purpose));
      // The key has no password of its own, and the save makes the entry visible to the fresh
      // managers that later calls open.
      store.setKeyEntry(alias, e.getPrivateKey(), null, e.getCertificateChain());
      store.save();
      return (X509Certificate)e.getCertificate();
    }

    private static NCertificateParameters params(String alias, KeyPurpose purpose)
    {
      // nanoTime keeps every subject distinct, for example CN=server followed by a space and a
      // number, so no two entries share a name.
      String dn = "CN=" + alias + " " + System.nanoTime();
      return new NCertificateParameters(alias, dn, dn, new Date(), new Date(System.currentTimeMillis() + 86400000L),
        2048, purpose, null, null, null);
    }

    /**
     * Wraps the step in a job for station jace1, submits it to the batch job service, polls until
     * the job completes, and returns that station's details from the step.
     */
    BDeviceStepDetails run(BDeviceJobStep step) throws Exception
    {
      BNiagaraNetworkJob job = new BNiagaraNetworkJob("jace1");
      job.addStep(step);
      ((BBatchJobService)Sys.getService(BBatchJobService.TYPE)).submitJob(job, null);
      Supervisor.await(() -> job.getJobState().isComplete(), "the job");
      return (BDeviceStepDetails)step.get("jace1");
    }
  }
}
