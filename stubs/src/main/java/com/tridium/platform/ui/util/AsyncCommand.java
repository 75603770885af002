// Stand-in for the Niagara framework's AsyncCommand: a command whose work (doInvokeAsync) runs off the UI thread; here it runs at once, busy while it runs.
package com.tridium.platform.ui.util;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public abstract class AsyncCommand extends Command
{
  public AsyncCommand(BWidget owner, Lexicon lex, String keyBase) { super(owner, lex, keyBase); }
  public AsyncCommand(BWidget owner, BModule module, String keyBase) { super(owner, module, keyBase); }
  public AsyncCommand(BWidget owner, String label) { super(owner, label); }
  public AsyncCommand(BWidget owner, String label, javax.baja.gx.BImage icon, Object accelerator, String description) { super(owner, label, icon, accelerator, description); }

  public abstract void doInvokeAsync() throws Exception;

  public CommandArtifact doInvoke() throws Exception
  {
    if (group != null) group.busy(this, true);
    try { doInvokeAsync(); }
    finally { if (group != null) group.busy(this, false); }
    return null;
  }

  void setGroup(AsyncGroup g) { group = g; }
  private AsyncGroup group;
  /** Shows (and ends) the owner's busy state while a long part of the work runs. */
  protected void startActive() { javax.baja.ui.BWidgetShell s = getOwner() == null ? null : getOwner().getShell(); if (s != null) s.enterBusy(); }
  protected void stopActive() { javax.baja.ui.BWidgetShell s = getOwner() == null ? null : getOwner().getShell(); if (s != null) s.exitBusy(); }
}
