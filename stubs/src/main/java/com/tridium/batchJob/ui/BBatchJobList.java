// Stand-in for the Niagara framework's BBatchJobList: a view listing the BatchJobService's jobs of one type.
package com.tridium.batchJob.ui;

import java.util.ArrayList;
import java.util.List;
import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.naming.BOrd;
import javax.baja.sys.*;
import javax.baja.workbench.view.BWbComponentView;

public abstract class BBatchJobList extends BWbComponentView
{
  protected BBatchJobList() { setContent(table); }

  protected abstract Type getJobType();

  /** The jobs of the type the service keeps, oldest first. */
  protected BBatchJob[] listJobs(BObject target)
  {
    BBatchJobService service = (BBatchJobService)BOrd.make("service:batchJob:BatchJobService").get(target);
    List<BBatchJob> list = new ArrayList<>();
    for (BBatchJob j : service.getChildren(BBatchJob.class)) if (j.getType().is(getJobType()) && accept(j)) list.add(j);
    return list.toArray(new BBatchJob[0]);
  }

  protected boolean accept(BBatchJob job) { return true; }

  protected void doLoadValue(BObject value, Context cx) throws Exception { table.getJobModel().setJobs(listJobs(value)); }

  public JobTable getTable() { return table; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBatchJobList.class);
  private final JobTable table = new JobTable();
}
