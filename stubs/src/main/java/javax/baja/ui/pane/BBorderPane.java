// Stand-in for the Niagara framework's BBorderPane: holds one widget with a border and insets.
package javax.baja.ui.pane;

import javax.baja.gx.BInsets;
import javax.baja.sys.*;
import javax.baja.ui.BBorder;
import javax.baja.ui.BWidget;

public class BBorderPane extends BPane
{
  public BBorderPane() {}
  public BBorderPane(BWidget content) { setContent(content); }
  public BBorderPane(BWidget content, double top, double right, double bottom, double left) { setContent(content); }
  public BBorderPane(BWidget content, BInsets insets) { setContent(content); }
  public BBorderPane(BWidget content, BBorder border, BInsets insets) { setContent(content); }
  public BWidget getContent() { return content; }
  public void setContent(BWidget w) { content = child("content", w); }
  /**
   * Padding is ignored in this stub, whereas Niagara's BBorderPane keeps it as a property.
   */
  public void setPadding(BInsets i) {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBorderPane.class);
  private BWidget content;
}
