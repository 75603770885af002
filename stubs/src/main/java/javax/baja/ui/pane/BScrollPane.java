// Stand-in for the Niagara framework's BScrollPane: holds one widget that could scroll.
package javax.baja.ui.pane;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BScrollBarPolicy;

public class BScrollPane extends BPane
{
  public BScrollPane() {}
  public BScrollPane(BWidget content) { setContent(content); }
  public BWidget getContent() { return content; }
  public void setContent(BWidget w) { content = child("content", w); }
  /**
   * Ignores the brush, unlike Niagara, where it paints the viewport background.
   */
  public void setViewportBackground(javax.baja.gx.BBrush b) {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScrollPane.class);
  private BWidget content;
  public void setBorderPolicy(BScrollBarPolicy p) {}
}
