// Stand-in for the Niagara framework's CancelableDaemonSessionTask: a daemon task the user may cancel while it runs.
package com.tridium.platform.daemon.task;

import javax.baja.platform.ICancelHint;
import javax.baja.util.Lexicon;

public class CancelableDaemonSessionTask extends DaemonSessionTask implements ICancelHint
{
  public CancelableDaemonSessionTask(Lexicon lex, String titleKey, String messageKey) { super(lex, titleKey, messageKey); }

  /** Immediate tasks are shown as soon as they start. */
  public void setImmediate(boolean immediate) { this.immediate = immediate; }
  public boolean isImmediate() { return immediate; }

  public void cancel() { canceled = true; }
  public boolean isCanceled() { return canceled; }

  private volatile boolean canceled;
  private boolean immediate;
}
