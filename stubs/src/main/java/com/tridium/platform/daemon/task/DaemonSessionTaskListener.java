// Stand-in for the Niagara framework's DaemonSessionTaskListener: hears the daemon tasks an operation starts, updates and finishes.
package com.tridium.platform.daemon.task;

public interface DaemonSessionTaskListener
{
  void taskStarted(DaemonSessionTask task);
  void taskUpdated(DaemonSessionTask task);
  void taskFinished(DaemonSessionTask task);

  /** A listener that ignores every task. */
  DaemonSessionTaskListener NULL_TASK_LISTENER = new DaemonSessionTaskListener()
  {
    public void taskStarted(DaemonSessionTask task) {}
    public void taskUpdated(DaemonSessionTask task) {}
    public void taskFinished(DaemonSessionTask task) {}
  };

  /** Runs a one-step task through a listener (null = nobody listens). */
  static void report(DaemonSessionTaskListener l, String id, String message)
  {
    if (l == null) return;
    DaemonSessionTask t = new DaemonSessionTask(id, message);
    l.taskStarted(t);
    t.update(message, 100);
    l.taskFinished(t);
  }
}
