// Stand-in for the Niagara framework's BLabel: a text (and icon) label.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.*;
import javax.baja.ui.enums.BHalign;

public class BLabel extends BWidget
{
  public BLabel() { this(""); }
  public BLabel(String text) { this.text = text; }
  public BLabel(BImage image) { this.image = image; }
  public BLabel(String text, BHalign h) { this.text = text; }
  public BLabel(BImage image, String text) { this.image = image; this.text = text; }
  public String getText() { return text; }
  public void setText(String text) { this.text = text; }
  public BImage getImage() { return image; }
  public void setImage(BImage image) { this.image = image; }
  /**
   * The alignment is ignored in this stub, whereas Niagara's BLabel keeps it as its halign
   * property.
   */
  public void setHalign(BHalign h) {}
  public void setValign(javax.baja.ui.enums.BValign v) {}
  public void setFont(javax.baja.gx.BFont f) {}
  /** The text's width in the default font. */
  public double getPreferredWidth() { return javax.baja.gx.BFont.DEFAULT.width(text); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabel.class);
  private String text = "";
  private BImage image;
}
