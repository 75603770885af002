/*
 * Abstract base for batch job step factories that offer steps for the per-device stage. It reports
 * BForEachDeviceStage as its only stage type, and it accepts a stage only when the stage is a
 * BNiagaraNetwork and the superclass check also passes.
 */
package javax.baja.provisioningNiagara.ui;

import com.tridium.nd.BNiagaraNetwork;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BStationStepFactory is the base class for Batch Job step factories for per-station stages.
 */
public abstract class BStationStepFactory
  extends BJobStepFactory
{
  @Override
  public Type getType() { return TYPE; }
  
  @Override
  public Type[] getStageTypes() { return STAGE_TYPES; }

  @Override
  public boolean isValidFor(BBatchJob job, BObject stage, Type type, BObject subject)
    throws Exception
  {
    // Any other stage returns false at once, without calling the superclass check.
    if (stage instanceof BNiagaraNetwork)
      return super.isValidFor(job, stage, type, subject);
    return false;
  }  
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStationStepFactory.class);
  
  public static final Type[] STAGE_TYPES = new Type[]{ BForEachDeviceStage.TYPE };
  
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
  /**
   * LEX is a second name for the same Lexicon instance as lex.
   */
  public static final Lexicon LEX = lex;
}
