// Stand-in for the Niagara framework's JobQueryManager: lists the step details that the BatchJobService's jobs hold.
package javax.baja.batchJob;

import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

public class JobQueryManager
{
  JobQueryManager(BBatchJobService service) { this.service = service; }

  /**
   * The summaries (step details) of every step of the given type in the service's jobs whose slot
   * named attr equals value, oldest job first.
   */
  public Cursor<BIJobStepSummary> listStepSummaries(Type stepType, String attr, BValue value, BObject base)
  {
    List<BIJobStepSummary> found = new ArrayList<BIJobStepSummary>();
    for (BBatchJob job : service.getJobs())
      for (BJobStage stage : job.getChildren(BJobStage.class))
        for (BJobStep step : stage.getSteps().getChildren(BJobStep.class))
        {
          if (!step.getType().is(stepType)) continue;
          for (BJobStepDetails d : step.getChildren(BJobStepDetails.class))
          {
            Property p = d.getProperty(attr);
            if (p != null && value.equals(d.get(p))) found.add(d);
          }
        }
    return new Cursor<BIJobStepSummary>()
    {
      public boolean next() { return ++index < found.size(); }
      public BIJobStepSummary get() { return found.get(index); }
      private int index = -1;
    };
  }

  private final BBatchJobService service;
}
