// Stand-in for the Niagara framework's BBox: an empty widget of a given size.
package com.tridium.platform.ui.util;

import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BBox extends BWidget
{
  public BBox() {}
  public BBox(double width, double height) { this.width = width; this.height = height; }
  public double getPreferredWidth() { return width; }
  public double getPreferredHeight() { return height; }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBox.class);
  private double width, height;
}
