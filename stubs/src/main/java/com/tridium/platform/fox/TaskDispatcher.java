// Stand-in for the Niagara framework's TaskDispatcher: server side, sends each daemon task event down a fox circuit as a "task" message.
package com.tridium.platform.fox;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public class TaskDispatcher implements DaemonSessionTaskListener
{
  public TaskDispatcher(FoxCircuit circuit) { this.circuit = circuit; }

  public void taskStarted(DaemonSessionTask task) { send("started", task); }
  public void taskUpdated(DaemonSessionTask task) { send("updated", task); }
  public void taskFinished(DaemonSessionTask task) { send("finished", task); }

  private void send(String event, DaemonSessionTask task)
  {
    try
    {
      FoxMessage m = new FoxMessage();
      m.add("type", "task");
      m.add("event", event);
      m.add("id", task.getId());
      m.add("message", task.getMessage());
      m.add("progress", Integer.toString(task.getProgress()));
      circuit.writeMessage(m);
      circuit.flush();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private final FoxCircuit circuit;
}
