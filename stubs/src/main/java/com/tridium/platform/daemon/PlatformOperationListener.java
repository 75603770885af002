// Stand-in for the Niagara framework's PlatformOperationListener: adapts an IPlatformOperationListener to the daemon's task listener and cancel hint.
package com.tridium.platform.daemon;

import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;

import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public class PlatformOperationListener implements ICancelHint, DaemonSessionTaskListener
{
  public PlatformOperationListener(IPlatformOperationListener listener) { this.listener = listener; }

  public boolean isCanceled() { return listener != null && listener.isCanceled(); }

  public void taskStarted(DaemonSessionTask task) { tell(task); }
  public void taskUpdated(DaemonSessionTask task) { tell(task); }
  public void taskFinished(DaemonSessionTask task) { tell(task); }

  private void tell(DaemonSessionTask task) { if (listener != null) listener.message(task.getMessage()); }

  private final IPlatformOperationListener listener;
}
