// Stand-in for the Niagara framework's BJobStepFactory: makes a job step of one kind from the user's input; offered for the stage types it names.
package javax.baja.batchJob.ui;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

public abstract class BJobStepFactory extends BObject
{
  /** The stage types whose steps this factory makes. */
  public abstract Type[] getStageTypes();

  /** True when the stage type is one of this factory's. */
  public boolean isValidFor(BBatchJob job, BObject target, Type stageType, BObject source) throws Exception
  {
    if (stageType == null) return false;
    for (Type t : getStageTypes()) if (stageType.is(t)) return true;
    return false;
  }

  public abstract BJobStep makeStep(BWidget owner, BBatchJob job, BObject target, BObject source, Context cx) throws Exception;

  public String getDescription(Context cx) { return getType().getDisplayName(cx); }
  public Lexicon getLexicon() { return Lexicon.make(getType().getModuleName()); }
  public String toString(Context cx) { return getDescription(cx); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStepFactory.class);
}
