// Stand-in for the Niagara framework's BBatchJobService: takes submitted batch jobs, keeps them as its children and
// runs them one after the other on its worker thread; makes temp files for steps; answers job queries.
package javax.baja.batchJob;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBatchJobService
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobService.class);

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public boolean completesStarted() { return true; }

  public void serviceStarted() throws Exception
  {
    whenServiceStarted().complete(null);
  }

  /**
   * Prepare the job's steps, keep the job as a child of this service and queue it on the worker.
   * Returns the job.
   */
  public BBatchJob submitJob(BBatchJob job, Context cx) throws Exception
  {
    for (BJobStage stage : job.getChildren(BJobStage.class))
      for (BJobStep step : stage.getSteps().getChildren(BJobStep.class))
        step.prepareStep(this);
    if (job.getParent() != this) add("job?", job);
    worker().execute(() -> job.run(this, cx));
    return job;
  }

  /** A new empty file with the given extension under this station's ^batchJob/temp folder. */
  public BIFile makeTempFile(String ext) throws IOException
  {
    String name = "tmp" + System.currentTimeMillis() + "_" + tempCount.incrementAndGet();
    if (ext != null && !ext.isEmpty()) name += "." + ext;
    return BFileSystem.INSTANCE.makeFile(new FilePath("^batchJob/temp/" + name));
  }

  /** Queries over the finished and running jobs this service keeps. */
  public JobQueryManager getJobQueryManager() { return new JobQueryManager(this); }

  /** The jobs, oldest first. */
  BBatchJob[] getJobs() { return getChildren(BBatchJob.class); }

  private synchronized ExecutorService worker()
  {
    if (worker == null)
      worker = Executors.newSingleThreadExecutor(r ->
      {
        Thread t = new Thread(r, "BatchJobService");
        t.setDaemon(true);
        return t;
      });
    return worker;
  }

  public void serviceStopped() throws Exception
  {
    synchronized (this)
    {
      if (worker != null) worker.shutdown();
      worker = null;
    }
  }

  private ExecutorService worker;
  private final AtomicLong tempCount = new AtomicLong();
}
