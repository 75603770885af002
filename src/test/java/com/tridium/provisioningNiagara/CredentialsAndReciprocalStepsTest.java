/*
 * Tests the platform-credentials step and the reciprocal-connection step through the certificate
 * tests' Fixture, covering both the success path and the logged failures. Each test builds a fresh
 * Fixture, hands a step to f.run, and checks the returned step details' state and log. It then
 * reads the effect back from the fixture's host, its platform connection, or its remote station's
 * component tree.
 */
package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.CertificateStepsTest.Fixture;
import com.tridium.provisioningNiagara.bootstrap.BSetupReciprocalConnectionStep;
import com.tridium.provisioningNiagara.credentials.BSetPlatformCredentialsJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import org.junit.jupiter.api.Test;

/** Platform credentials and the stations' connections back to the supervisor. */
class CredentialsAndReciprocalStepsTest
{
  @Test
  void setPlatformCredentialsChangesTheHostsUserAndTheConnectionFollows() throws Exception
  {
    Fixture f = new Fixture();
    BDeviceStepDetails d = f.run(new BSetPlatformCredentialsJobStep("operator", BPassword.make("New.Secret.2026!"), true));
    assertEquals(BJobState.success, d.getState(), CertificateStepsTest.log(d));
    assertEquals("operator", f.host.get("user", null));
    assertEquals("operator", f.conn.getCredentials().getUsername());
    assertTrue(f.conn.getDaemonSession().isConnected());

    // FIPS mode takes no short password: host and connection keep the credentials they had
    d = f.run(new BSetPlatformCredentialsJobStep("other", BPassword.make("short1"), true));
    // The six-character password is expected to be rejected by the daemon. The checks that follow
    // expect user "operator" from the first run to remain, so this run must come after the
    // successful one.
    assertTrue(CertificateStepsTest.log(d).startsWith("failed [The platform daemon reported the message as unsuccessful"), CertificateStepsTest.log(d));
    assertEquals("operator", f.host.get("user", null));
    assertTrue(f.conn.getDaemonSession().isConnected());
  }

  @Test
  void setupReciprocalConnectionUpdatesTheSupervisorsStationOnTheRemoteStation() throws Exception
  {
    Fixture f = new Fixture();
    // Reaches the remote station's network by the component path Drivers/NiagaraNetwork. Both
    // later removals rely on this same tree.
    BNiagaraNetwork remoteNetwork = (BNiagaraNetwork)((BComponent)f.remote.get("Drivers")).get("NiagaraNetwork");
    BNiagaraStation back = new BNiagaraStation();
    // The entry starts disabled so that the getEnabled assertion below shows the step turned it
    // on.
    back.setEnabled(false);
    remoteNetwork.add("supervisor", back);

    BOrd address = BOrd.make("ip:localhost|fox:" + Supervisor.port());
    BDeviceStepDetails d = f.run(new BSetupReciprocalConnectionStep("jace", BPassword.make("Back.Pass1"), address));
    assertEquals(BJobState.success, d.getState(), CertificateStepsTest.log(d));
    assertTrue(back.getEnabled());
    assertEquals(address, back.getAddress());
    assertEquals("jace", back.getClientConnection().getUsername());

    // With the "supervisor" entry gone but the network still present, only the not-found message
    // is checked here, not the job state.
    remoteNetwork.remove("supervisor");
    d = f.run(new BSetupReciprocalConnectionStep("jace", BPassword.make("Back.Pass1"), BOrd.NULL));
    assertTrue(CertificateStepsTest.log(d).contains("Station supervisor not found in Niagara network NiagaraNetwork"), CertificateStepsTest.log(d));
    ((BComponent)f.remote.get("Drivers")).remove("NiagaraNetwork");
    d = f.run(new BSetupReciprocalConnectionStep("jace", BPassword.make("Back.Pass1"), BOrd.NULL));
    assertEquals(BJobState.failed, d.getState());
    assertTrue(CertificateStepsTest.log(d).contains("The remote station has no Niagara network"), CertificateStepsTest.log(d));
  }
}
