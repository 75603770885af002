// Stand-in for the Niagara framework's TaskListenerClient: client side, turns "task" fox messages back into calls on a task listener.
package com.tridium.platform.fox;

import java.util.HashMap;
import java.util.Map;

import com.tridium.fox.message.FoxMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

public class TaskListenerClient implements MessageClient
{
  public TaskListenerClient(DaemonSessionTaskListener listener) { this.listener = listener; }

  public boolean handleMessage(FoxMessage msg)
  {
    if (!"task".equals(msg.getString("type"))) return false;
    String id = msg.getString("id");
    DaemonSessionTask task = tasks.computeIfAbsent(id, k -> new DaemonSessionTask(k, msg.getString("message")));
    task.update(msg.getString("message"), Integer.parseInt(msg.getString("progress")));
    if (listener == null) return true;
    String event = msg.getString("event");
    if (event.equals("started")) listener.taskStarted(task);
    else if (event.equals("finished")) { listener.taskFinished(task); tasks.remove(id); }
    else listener.taskUpdated(task);
    return true;
  }

  /** Finishes the tasks still open when the circuit ends. */
  public void close()
  {
    for (DaemonSessionTask t : tasks.values())
    {
      t.update(t.getMessage(), 100);
      if (listener != null) listener.taskFinished(t);
    }
    tasks.clear();
  }

  private final DaemonSessionTaskListener listener;
  private final Map<String, DaemonSessionTask> tasks = new HashMap<>();
}
