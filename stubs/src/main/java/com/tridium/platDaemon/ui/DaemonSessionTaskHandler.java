// Stand-in for the Niagara framework's DaemonSessionTaskHandler: hears a daemon task's progress for a widget: keeps nothing.
package com.tridium.platDaemon.ui;

import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import javax.baja.ui.BWidget;

public class DaemonSessionTaskHandler implements DaemonSessionTaskListener
{
  public DaemonSessionTaskHandler(BWidget owner) {}
  public void taskStarted(DaemonSessionTask task) {}
  public void taskUpdated(DaemonSessionTask task) {}
  public void taskFinished(DaemonSessionTask task) {}
}
