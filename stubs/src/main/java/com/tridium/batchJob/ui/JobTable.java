// Stand-in for the Niagara framework's JobTable: a table of jobs, and the model of a step's log.
package com.tridium.batchJob.ui;

import java.util.ArrayList;
import java.util.List;
import javax.baja.batchJob.BBatchJob;
import javax.baja.job.JobLog;
import javax.baja.job.JobLogItem;
import javax.baja.sys.*;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;

/**
 * Gives a table whose model lists batch jobs, one row each with name and job state, plus a
 * one-column model for a job log's items.
 */
public class JobTable extends BTable
{
  public JobTable() { super(new JobModel()); }

  public JobModel getJobModel() { return (JobModel)getModel(); }

  /** The jobs, one a row: name, state. */
  public static class JobModel extends TableModel
  {
    public void setJobs(BBatchJob[] jobs) { this.jobs.clear(); java.util.Collections.addAll(this.jobs, jobs); updateTable(); }
    public BBatchJob getJob(int row) { return jobs.get(row); }
    public int getRowCount() { return jobs.size(); }
    public int getColumnCount() { return 2; }
    public String getColumnName(int c) { return c == 0 ? "Job" : "State"; }
    public Object getValueAt(int r, int c) { BBatchJob j = jobs.get(r); return c == 0 ? j.getName() : String.valueOf(j.get("jobState")); }
    private final List<BBatchJob> jobs = new ArrayList<>();
  }

  /** A step's log, one item a row. */
  public static class LogModel extends TableModel
  {
    public LogModel() {}
    public LogModel(JobLog log) { this.log = log; }
    public void setLog(JobLog log) { this.log = log; updateTable(); }
    public JobLog getLog() { return log; }
    public int getRowCount() { return log == null ? 0 : log.getItems().length; }
    public int getColumnCount() { return 1; }
    public Object getValueAt(int r, int c) { return log.getItems()[r]; }
    private JobLog log;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(JobTable.class);
}
