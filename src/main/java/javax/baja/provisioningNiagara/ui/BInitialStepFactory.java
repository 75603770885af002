/*
 * Abstract base for batch job step factories that offer steps for the network job stage. It
 * reports BNetworkJobStage as its only stage type, and it applies the superclass validity check
 * only when the stage is a BNiagaraNetwork.
 */
package javax.baja.provisioningNiagara.ui;

import com.tridium.nd.BNiagaraNetwork;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.driver.BNetworkJobStage;
import javax.baja.batchJob.ui.BJobStepFactory;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BInitialStepFactory is the base class for Batch Job step factories for the Initial stage.
 */
public abstract class BInitialStepFactory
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
    // A stage that is not a BNiagaraNetwork is refused here, before the superclass check runs.
    if (stage instanceof BNiagaraNetwork)
      return super.isValidFor(job, stage, type, subject);
    return false;
  }  
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BInitialStepFactory.class);
  
  public static final Type[] STAGE_TYPES = new Type[]{ BNetworkJobStage.TYPE };
  
  /**
   * Lexicon of the provisioningNiagara module, which subclasses can use for localized text.
   */
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
}
