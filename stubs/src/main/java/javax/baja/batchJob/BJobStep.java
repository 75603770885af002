// Stand-in for the Niagara framework's BJobStep: one step of a batch job; knows its job, its factory and whether
// the job was canceled.
package javax.baja.batchJob;

import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

public abstract class BJobStep
  extends BComponent
{
  /** The step factory that made this step. */
  public static final Property factoryType = newProperty(0, BTypeSpec.DEFAULT, null);
  public BTypeSpec getFactoryType() { return (BTypeSpec)get(factoryType); }
  public void setFactoryType(BTypeSpec v) { set(factoryType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStep.class);

  /** The job this step is in, or null. */
  public BBatchJob getJob()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BBatchJob) return (BBatchJob)p;
    return null;
  }

  /** The lexicon of this step's module. */
  public Lexicon getLexicon() { return Lexicon.make(getType().getModuleName()); }

  /** Called when the job is submitted, with the component it is submitted from. */
  public void prepareStep(BObject subject) throws Exception {}

  /** True once this step's job was canceled. */
  public boolean isCanceled()
  {
    BBatchJob job = getJob();
    if (job == null) return false;
    BJobState s = job.getJobState();
    return s == BJobState.canceling || s == BJobState.canceled;
  }

  /** Throws JobCancelException once this step's job was canceled. */
  public void checkCanceled()
  {
    if (isCanceled()) throw new JobCancelException();
  }
}
