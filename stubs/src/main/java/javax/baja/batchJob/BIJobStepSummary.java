// Stand-in for the Niagara framework's BIJobStepSummary: what the job query lists of a finished step's details.
package javax.baja.batchJob;

import javax.baja.job.BJobState;
import javax.baja.sys.BAbsTime;

public interface BIJobStepSummary
{
  BJobState getState();

  BAbsTime getStartTime();

  BAbsTime getEndTime();
}
