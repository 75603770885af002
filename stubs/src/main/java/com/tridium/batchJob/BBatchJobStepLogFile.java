// Stand-in for the Niagara framework's BBatchJobStepLogFile: the kept log of a finished job step, found from a step
// summary; gives back the step details while the job that holds them is still kept.
package com.tridium.batchJob;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.BIJobStepSummary;
import javax.baja.batchJob.BJobStep;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBatchJobStepLogFile
  extends BObject
{
  /** The log of the summarized step; UnresolvedException when its details are no longer kept by a job service. */
  public static BBatchJobStepLogFile find(BIJobStepSummary summary, BObject base)
  {
    if (summary instanceof BJobStepDetails)
    {
      BJobStepDetails details = (BJobStepDetails)summary;
      BJobStep step = details.getParent() instanceof BJobStep ? (BJobStep)details.getParent() : null;
      if (step != null && step.getJob() != null && step.getJob().getParent() instanceof BBatchJobService)
        return new BBatchJobStepLogFile(details);
    }
    throw new UnresolvedException("no job step log for " + summary);
  }

  private BBatchJobStepLogFile(BJobStepDetails details) { this.details = details; }

  public BJobStepDetails getDetails() { return details; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobStepLogFile.class);

  private final BJobStepDetails details;
}
