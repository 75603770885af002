// Stand-in for the Niagara framework's Theme: the look of the widgets; only the values our views read.
package com.tridium.ui.theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;

public final class Theme
{
  private Theme() {}
  public static final class ScrollPaneTheme { public BBrush getControlBackground() { return BBrush.DEFAULT; } }
  public static final class TableTheme { public BFont getCellFont() { return BFont.DEFAULT; } }
  public static ScrollPaneTheme scrollPane() { return new ScrollPaneTheme(); }
  public static TableTheme table() { return new TableTheme(); }
}
