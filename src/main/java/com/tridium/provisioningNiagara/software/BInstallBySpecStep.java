/*
 * Asks for an installable only by its spec and leaves finding a concrete installable to the
 * install scenario. updateInstallScenario adds the spec, as a dependency, to the scenario's unmet
 * dependencies, and builds the new scenario with the local installable registry. The step can also
 * be written as data: its encoded form, binary or string, is only the spec's encoding. Decoding
 * builds a new step from the decoded spec and leaves the receiving instance untouched.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.install.BDependency;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.io.BIEncodable;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Array;
import javax.baja.util.Lexicon;

/**
 * BInstallBySpecStep is a job step that installs the installable described by an installable spec.
 *
 */
public class BInstallBySpecStep extends BAbstractSoftwareStep implements BIEncodable {

  ////////////////////////////////////////////////////////////////
// Property "toInstall"
  ////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code toInstall} property.
   * @see #getToInstall
   * @see #setToInstall
   */
  public static final Property toInstall = newProperty(0, new BInstallableSpec(), null);

  /**
   * Get the {@code toInstall} property.
   * @see #toInstall
   */
  public BInstallableSpec getToInstall() { return (BInstallableSpec)get(toInstall); }

  /**
   * Set the {@code toInstall} property.
   * @see #toInstall
   */
  public void setToInstall(BInstallableSpec v) { set(toInstall, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallBySpecStep.class);

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public BInstallBySpecStep()
  {
  }

  public BInstallBySpecStep(BInstallableSpec spec)
  {
    // Stores a copy so that later edits to the caller's spec do not change this step.
    setToInstall((BInstallableSpec) spec.newCopy());
  }
  
  
  ////////////////////////////////////////////////////////////////
  // BAbstractSoftwareStep overrides
  ////////////////////////////////////////////////////////////////

  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails deviceStepDetails, DaemonSessionTaskListener daemonSessionTaskListener, InstallScenario installScenario, NiagaraNetworkJobOp niagaraNetworkJobOp) throws Exception
  {
    // The dependency list is copied and extended, so the incoming scenario is not changed.
    Array<BDependency> unmetDependencies = new Array<>(installScenario.getUnmetDependencies());
    unmetDependencies.add(getToInstall().asDependency());
    // Only the unmet dependencies change here; the to-install list passes through unchanged, and
    // the given listener replaces the old one.
    return new InstallScenario(
      installScenario.getTargetPlatform(),
      daemonSessionTaskListener,
      installScenario.getModulesToUninstall(),
      unmetDependencies.trim(),
      installScenario.getToInstall(),
      LocalInstallableRegistry.getInstance()
    );
  }

  @Override
  public BIcon getIcon()
  {
    // A spec with a null installable type shows the module installable icon.
    return getToInstall().getInstallableType().isNull()
      ? BModuleInstallable.TYPE.getTypeInfo().getIcon(null)
      : getToInstall().getInstallableType().getTypeInfo().getIcon(null);
  }

  @Override
  public String toString(Context cx)
  {
    return lex.getText("InstallBySpecStep.display", new Object[]{ getToInstall().toString(cx) });
  }

  ////////////////////////////////////////////////////////////////
  // Serialization
  ////////////////////////////////////////////////////////////////

  @Override
  public void encode(DataOutput out)
  throws IOException
  {
    // Only the spec is written, so the step's other slot state is not kept.
    getToInstall().encode(out);
  }
  
  @Override
  public BObject decode(DataInput in)
  throws IOException
  {
    // Decoding goes through the shared default spec, and the new step constructor then copies the
    // result again.
    BInstallableSpec spec = (BInstallableSpec)BInstallableSpec.DEFAULT.decode(in);
    return new BInstallBySpecStep(spec);
  }
  
  @Override
  public String encodeToString()
  throws IOException
  {
    return getToInstall().encodeToString();
  }
  
  @Override
  public BObject decodeFromString(String s)
  throws IOException
  {
    // Same as the binary decode, but from the string form that encodeToString writes.
    BInstallableSpec spec = (BInstallableSpec)BInstallableSpec.DEFAULT.decodeFromString(s);
    return new BInstallBySpecStep(spec);
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /** Lexicon instance */
  public final static Lexicon lex = Lexicon.make("provisioningNiagara");

}
