// Stand-in for the Niagara framework's BBatchJobPrototype: keeps a job (slot "jobPrototype") and submits a copy.
package javax.baja.batchJob;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BBatchJobPrototype
  extends BComponent
{
  public static final Action submit = newAction(0, null);
  public BBatchJob submit() { return (BBatchJob)invoke(submit, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobPrototype.class);

  /** The job this prototype copies (the subclass's "jobPrototype" slot). */
  public BBatchJob getJobPrototype()
  {
    BValue proto = get("jobPrototype");
    if (!(proto instanceof BBatchJob)) throw new IllegalStateException(getType() + " has no jobPrototype job");
    return (BBatchJob)proto;
  }

  /** Submit a copy of the prototype job to the BatchJobService; returns the new job. */
  public BBatchJob doSubmit(Context cx) throws Exception
  {
    BBatchJob job = (BBatchJob)getJobPrototype().newCopy(true);
    BBatchJobService service = (BBatchJobService)Sys.getService(BBatchJobService.TYPE);
    service.submitJob(job, cx);
    return job;
  }
}
