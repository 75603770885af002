package com.tridium.provisioningNiagara;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.batchJob.ui.BJobStageBuilder;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.provisioningNiagara.bootstrap.BSetupReciprocalConnectionStep;
import com.tridium.provisioningNiagara.certificate.BGenerateCertJobStep;
import com.tridium.provisioningNiagara.certificate.BImportSignedCertificateJobStep;
import com.tridium.provisioningNiagara.certificate.BSignCertJobStep;
import com.tridium.provisioningNiagara.credentials.BSetPlatformCredentialsJobStep;
import com.tridium.provisioningNiagara.program.BInstallCertificateJobStep;
import com.tridium.provisioningNiagara.program.BInstallCertificatePolicyEnum;
import com.tridium.provisioningNiagara.template.BUpgradeTemplateStep;
import com.tridium.provisioningNiagara.ui.BNiagaraNetworkJobBuilder;
import com.tridium.provisioningNiagara.ui.bootstrap.BSetupReciprocalConnectionStepFactory;
import com.tridium.provisioningNiagara.ui.certificate.BFileNameFormat;
import com.tridium.provisioningNiagara.ui.certificate.BGenerateCertFactory;
import com.tridium.provisioningNiagara.ui.certificate.BImportSignedCertificateFactory;
import com.tridium.provisioningNiagara.ui.certificate.BSignCertFactory;
import com.tridium.provisioningNiagara.ui.credentials.BSetPlatformCredentialsStepFactory;
import com.tridium.provisioningNiagara.ui.program.BInstallCertTable;
import com.tridium.provisioningNiagara.ui.program.BInstallCertificateStepFactory;
import com.tridium.provisioningNiagara.ui.software.BUpgradeTemplateFactory;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BPasswordFE;
import com.tridium.workbench.shell.BNiagaraWbShell;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import org.junit.jupiter.api.Test;

/** The certificate, credentials and reciprocal connection step dialogs behind their factories in the job builder. */
class StepDialogsTest
{
  /**
   * A fixed start, with the end 90 days later, so not-before always precedes not-after.
   */
  static final BAbsTime FROM = BAbsTime.make(1893456000000L), TO = FROM.add(BRelTime.makeDays(90));

  @Test
  void eachFactoryMakesItsStepFromTheFieldsTheUserFills() throws Exception
  {
    CertificateStepsTest.Fixture f = new CertificateStepsTest.Fixture();
    // The acme entry in the supervisor's trust store gives the install dialog a row to pick.
    f.supervisorTrust().setCertificateEntry("acme", f.keyEntry(f.supervisorKeys(), "acme", KeyPurpose.SERVER));
    BJobStageBuilder stage = stationStage(f.sup);
    List<BJobStepFactory> offered = Arrays.asList(stage.getFactories());
    BJobStepFactory[] factories = { BSetupReciprocalConnectionStepFactory.INSTANCE, BSetPlatformCredentialsStepFactory.INSTANCE,
      BGenerateCertFactory.INSTANCE, BSignCertFactory.INSTANCE, BImportSignedCertificateFactory.INSTANCE, BInstallCertificateStepFactory.INSTANCE };
    for (BJobStepFactory factory : factories)
    {
      assertTrue(offered.contains(factory), factory + " offered");
      // With nothing scripted the user cancels, and a canceled dialog adds no step.
      BDialog.user();                                     // Cancel: no step
      assertNull(stage.add(factory), factory + " on cancel");
    }

    BSetupReciprocalConnectionStep rc = (BSetupReciprocalConnectionStep)add(stage, factories[0], d -> {
      // The password goes into both fields, so they match; "localhost" becomes the ord
      // ip:localhost.
      text(d, 0).setText("super"); pw(d, 0).setText("s3cret"); pw(d, 1).setText("s3cret"); text(d, 1).setText("localhost"); });
    assertEquals("super", rc.getUsername());
    assertEquals("s3cret", rc.getPassword().getValue());
    assertEquals(BOrd.make("ip:localhost"), rc.getAddress());

    BSetPlatformCredentialsJobStep cred = (BSetPlatformCredentialsJobStep)add(stage, factories[1], d -> {
      text(d, 0).setText("platadmin"); pw(d, 0).setText("pa55"); pw(d, 1).setText("pa55");
      // Unticking the first check box turns FIPS mode off.
      Supervisor.findAll(d, BCheckBox.class).get(0).setSelected(false); });
    assertEquals("platadmin", cred.getUser());
    assertEquals("pa55", cred.getPassword().getValue());
    assertFalse(cred.getFipsMode());

    BGenerateCertJobStep gen = (BGenerateCertJobStep)add(stage, factories[2], d -> {
      // The common name field opens with the lexicon's hostname placeholder; it is left as it is
      // and stored as "<hostname>".
      assertEquals(Lexicon.make("provisioningNiagara").getText("GenerateCertDialog.hostname"), text(d, 1).getText());
      text(d, 0).setText("server"); text(d, 2).setText("Ops"); text(d, 3).setText("Acme"); text(d, 6).setText("US");
      // The key size is typed as text and stored as the int 4096; fields 4 and 5 keep their
      // defaults.
      text(d, 7).setText("4096"); time(d, 0).setTime(FROM); time(d, 1).setTime(TO); });   // the purpose left as it opens: server
    assertEquals(Arrays.asList("server", "<hostname>", "Ops", "Acme", "US", FROM, TO, 4096, 1),
      Arrays.asList(gen.getAlias(), gen.getCommonName(), gen.getOrganizationalUnit(), gen.getOrganization(), gen.getCountryCode(),
        gen.getNotBefore(), gen.getNotAfter(), gen.getKeySize(), gen.getPurpose()));

    BSignCertJobStep sign = (BSignCertJobStep)add(stage, factories[3], d -> {
      text(d, 0).setText("server"); text(d, 1).setText("ca"); pw(d, 0).setText("caPass"); time(d, 0).setTime(FROM); time(d, 1).setTime(TO); });
    assertEquals(Arrays.asList("server", "ca", "caPass", FROM, TO), Arrays.asList(sign.getServerCertAlias(), sign.getCaCertAlias(),
      sign.getCaPassword().getValue(), sign.getNotBefore(), sign.getNotAfter()));

    BImportSignedCertificateJobStep imp = (BImportSignedCertificateJobStep)add(stage, factories[4], d -> {
      Supervisor.findAll(d, BFrozenEnumFE.class).get(0).select(BFileNameFormat.hostName); text(d, 0).setText("server"); });
    assertEquals(BFileNameFormat.hostName, imp.getFileNaming());
    assertEquals("server", imp.getAlias());

    // the table lists the supervisor's user trust store; OK waits for a pick
    BInstallCertificateJobStep install = (BInstallCertificateJobStep)add(stage, factories[5], d -> {
      BInstallCertTable table = Supervisor.findAll(d, BInstallCertTable.class).get(0);
      // OK stays disabled until a certificate row is selected.
      assertFalse(ok(d).isEnabled());
      for (int row = 0; row < table.getModel().getRowCount(); row++)
        if ("acme".equals(table.getModel().getValueAt(row, 0))) table.getSelection().select(row);
      // The second radio button is the replace policy.
      Supervisor.findAll(d, BRadioButton.class).get(1).setSelected(true); });
    assertEquals("acme", install.getAlias());
    assertEquals(BInstallCertificatePolicyEnum.replace, install.getInstallPolicy());

    // the template upgrade's factory asks for a template file instead, before any template is cached
    BIFile cache = BFileSystem.INSTANCE.findFile(new FilePath("^templateCache"));
    // The template cache is deleted so the factory has no cached template to offer and asks for a
    // file.
    if (cache != null) cache.delete();
    BIFile ntpl = BFileSystem.INSTANCE.makeFile(new FilePath("^boiler.ntpl"));
    // Scripts the user's answer to the file dialog with this template file.
    BDialog.user(ntpl);
    BUpgradeTemplateStep upgrade = (BUpgradeTemplateStep)stage.add(BUpgradeTemplateFactory.INSTANCE);
    assertEquals(ntpl.getOrdInSession(), upgrade.getTemplateFileOrd());
    assertEquals(BUpgradeTemplateFactory.TYPE.getTypeSpec(), upgrade.getFactoryType());
    // Six factory steps plus the template upgrade; the canceled dialogs added none.
    assertEquals(7, stage.getModel().getItemCount());
  }

  @Test
  void aDialogRefusesOkWithItsMessageUntilItsFieldsAgree() throws Exception
  {
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port()).startExt();
    BJobStageBuilder stage = stationStage(sup);
    Lexicon lex = Lexicon.make("provisioningNiagara");
    Object[][] cases = {
      { BSetPlatformCredentialsStepFactory.INSTANCE, "SetPlatformCredentialsStepDialog.passwordMismatch",
        (Consumer<BDialog>)d -> { text(d, 0).setText("platadmin"); pw(d, 0).setText("one"); pw(d, 1).setText("two"); } },
      { BSetupReciprocalConnectionStepFactory.INSTANCE, "SetupReciprocalConnectionStepDialog.invalidAddress",
        (Consumer<BDialog>)d -> { text(d, 0).setText("super"); pw(d, 0).setText("p"); pw(d, 1).setText("p"); text(d, 1).setText("no host!"); } },
      { BSignCertFactory.INSTANCE, "SignCertDialog.dateError", (Consumer<BDialog>)d -> {
        // The dates are swapped, end before start, so OK is refused with the date error.
        text(d, 0).setText("server"); text(d, 1).setText("ca"); pw(d, 0).setText("p"); time(d, 0).setTime(TO); time(d, 1).setTime(FROM); } },
      { BImportSignedCertificateFactory.INSTANCE, "Provisioning.missingAlias", (Consumer<BDialog>)d -> {} },
      { BGenerateCertFactory.INSTANCE, null, (Consumer<BDialog>)d -> text(d, 0).setText("") },   // the framework's own check
    };
    for (Object[] c : cases)
    {
      // Cleared per case so that exactly the one refusal message of this case is counted.
      BDialog.shown().clear();
      BDialog.user((Consumer<BDialog>)d -> { ((Consumer<BDialog>)c[2]).accept(d); ok(d).doClick(); });
      assertNull(stage.add((BJobStepFactory)c[0]), c[0] + " refused");
      assertEquals(1, BDialog.shown().size(), String.valueOf(BDialog.shown()));
      if (c[1] != null) assertEquals(lex.getText((String)c[1]), BDialog.shown().get(0));
    }
  }

  /** The job builder's per-station stage, on the supervisor's network extension. */
  static BJobStageBuilder stationStage(Supervisor sup) throws Exception
  {
    BNiagaraNetworkJobBuilder builder = new BNiagaraNetworkJobBuilder();
    new BNiagaraWbShell().show(builder, sup.ext.getNavOrd(), sup.ext);
    // Index 1 is the per-station stage.
    return Supervisor.findAll(builder, BJobStageBuilder.class).get(1);
  }

  /** The user adds a step with the factory: fills its dialog and presses OK. */
  static BJobStep add(BJobStageBuilder stage, BJobStepFactory factory, Consumer<BDialog> fill) throws Exception
  {
    BDialog.user((Consumer<BDialog>)d -> { fill.accept(d); ok(d).doClick(); });
    BJobStep step = stage.add(factory);
    assertNotNull(step, factory + ": " + BDialog.shown());
    // Each step records the type of the factory that made it.
    assertEquals(factory.getType().getTypeSpec(), step.getFactoryType());
    return step;
  }

  static BButton ok(BDialog d)
  {
    // OK is found by its localized text, so this depends on the bajaui lexicon.
    for (BButton b : Supervisor.findAll(d, BButton.class)) if (b.getText().equals(UiLexicon.bajaui().getText("dialog.ok"))) return b;
    throw new AssertionError("no OK");
  }
  /**
   * Fields are indexed in the order they appear in the dialog's tree, so a reordered dialog shifts
   * every index.
   */
  static BTextField text(BDialog d, int i) { return Supervisor.findAll(d, BTextField.class).get(i); }
  static BPasswordFE pw(BDialog d, int i) { return Supervisor.findAll(d, BPasswordFE.class).get(i); }
  static BAbsTimeFE time(BDialog d, int i) { return Supervisor.findAll(d, BAbsTimeFE.class).get(i); }
}
