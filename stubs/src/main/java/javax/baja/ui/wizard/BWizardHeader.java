// Stand-in for the Niagara framework's BWizardHeader: a dialog's header: icon, title and description.
package javax.baja.ui.wizard;

import javax.baja.gx.BImage;
import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BWizardHeader extends BWidget
{
  /**
   * The icon is dropped in this stub; Niagara's header shows it.
   */
  public BWizardHeader(BImage icon, String title, String description) { this.title = title; this.description = description; }
  public String getTitle() { return title; }
  public String getDescription() { return description; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWizardHeader.class);
  private final String title, description;
}
