// Stand-in for the Niagara framework's DaemonSessionTaskHandler: hears a daemon task's progress for a widget: keeps its messages and end state.
package com.tridium.platDaemon.ui;

import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import java.util.ArrayList;
import java.util.List;
import javax.baja.ui.BWidget;

public class DaemonSessionTaskHandler implements DaemonSessionTaskListener
{
  public DaemonSessionTaskHandler(BWidget owner) { this.owner = owner; }
  public void taskStarted(DaemonSessionTask task) {}
  public void taskUpdated(DaemonSessionTask task) {}
  public void taskFinished(DaemonSessionTask task) { messages.add(String.valueOf(task)); }
  public List<String> getMessages() { return messages; }
  public BWidget getOwner() { return owner; }
  private final BWidget owner;
  private final List<String> messages = new ArrayList<>();
}
