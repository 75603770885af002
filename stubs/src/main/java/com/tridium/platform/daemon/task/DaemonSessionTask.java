// Stand-in for the Niagara framework's DaemonSessionTask: one unit of work the platform daemon reports on (its id, message, progress).
package com.tridium.platform.daemon.task;

import javax.baja.util.Lexicon;

public class DaemonSessionTask
{
  public DaemonSessionTask(String id, String message)
  {
    this.id = id;
    this.message = message;
  }

  /** A task (id: the title key) described from the lexicon (an empty message key = no message yet). */
  public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey)
  {
    this(lex, titleKey, messageKey, null);
  }

  public DaemonSessionTask(Lexicon lex, String titleKey, String messageKey, Object[] args)
  {
    this(titleKey, messageKey.isEmpty() ? "" : args == null ? lex.getText(messageKey) : lex.getText(messageKey, args));
  }

  public String getId() { return id; }
  public void setMessage(String message) { this.message = message; }
  public String getMessage() { return message; }
  public int getProgress() { return progress; }

  /** Records a new message and progress (0..100). */
  public void update(String message, int progress)
  {
    this.message = message;
    this.progress = progress;
  }

  private final String id;
  private String message;
  private int progress;
}
