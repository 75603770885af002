// Stand-in for the Niagara framework's Command: a user command of a widget: label from a lexicon, enabled flag, invoke runs doInvoke.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.BModule;
import javax.baja.util.Lexicon;

public class Command
{
  public Command(BWidget owner, Lexicon lex, String keyBase)
  {
    this(owner, lex == null || keyBase == null || keyBase.isEmpty() ? "" : lex.getText(keyBase + ".label", keyBase), null, null, null);
    if (lex != null && keyBase != null && !keyBase.isEmpty())
      description = lex.getText(keyBase + ".description", label);
  }
  public Command(BWidget owner, BModule module, String keyBase) { this(owner, Lexicon.make(module.getModuleName()), keyBase); }
  public Command(BWidget owner, String label) { this(owner, label, null, null, null); }
  /**
   * The accelerator argument is dropped in this stub, whereas Niagara's Command keeps it.
   */
  public Command(BWidget owner, String label, BImage icon, Object accelerator, String description)
  {
    this.owner = owner;
    this.label = label;
    this.icon = icon;
    this.description = description;
  }

  public BWidget getOwner() { return owner; }
  public String getLabel() { return label; }
  public void setLabel(String label) { this.label = label; }
  public BImage getIcon() { return icon; }
  public void setIcon(BImage icon) { this.icon = icon; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  /** Runs the command as the user's click does: nothing when it is disabled. */
  public CommandArtifact invoke()
  {
    if (!enabled) return null;
    try { return doInvoke(); }
    catch (Exception e) { throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e); }
  }

  public CommandArtifact doInvoke() throws Exception { return null; }

  private final BWidget owner;
  private String label;
  private BImage icon;
  private String description;
  private boolean enabled = true;
}
