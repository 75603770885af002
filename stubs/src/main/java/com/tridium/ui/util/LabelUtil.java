// Stand-in for the Niagara framework's LabelUtil: adds a label and its widget to a grid.
package com.tridium.ui.util;

import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

public final class LabelUtil
{
  private LabelUtil() {}
  public static void addLabelWidgetPair(BGridPane pane, String label, BWidget w) { pane.add(null, new BLabel(label)); pane.add(null, w); }
  public static void addLabelWidgetPair(BGridPane pane, javax.baja.util.LexiconText label, BWidget w) { addLabelWidgetPair(pane, label.getText(), w); }
}
