// Stand-in for the Niagara framework's BJobStage: an ordered container of job steps that its job runs in turn.
package javax.baja.batchJob;

import javax.baja.job.BJobState;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJobStage
  extends BComponent
{
  public static final Property steps = newProperty(0, new BComponent(), null);
  public BComponent getSteps() { return (BComponent)get(steps); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobStage.class);

  protected BJobStage() {}

  /** A stage to be added to its job under the given name. */
  protected BJobStage(String name) { this.stageName = name; }

  /** The name the stage was made with (its slot name once added). */
  public String getStageName() { return getName() != null ? getName() : stageName; }

  /** Run the steps of this stage; returns success, failed or canceled. */
  protected abstract BJobState run(BBatchJobService service, BBatchJob job, BatchJobOp op) throws Exception;

  /** Called once the whole job has ended. */
  protected void jobComplete(BatchJobOp op) {}

  private String stageName;
}
