// Stand-in for the Niagara framework's BIndentPane: a pane that indents its rows.
package com.tridium.platform.ui.util;

import javax.baja.sys.*;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

public class BIndentPane extends BPane
{
  public BIndentPane() {}
  public void add(BWidget w, int indent) { add(null, w); }
  public void add(String text) { add(new BLabel(text)); }
  public void add(javax.baja.util.LexiconText text) { add(text.getText()); }
  public void indent() { indent++; }
  public void unindent() { indent--; }
  /** The texts, each indented by two spaces a level. */
  public String getText() { return text.toString(); }
  public void add(BWidget w) { add(null, w); if (w instanceof BLabel) text.append(new String(new char[2 * indent]).replace((char)0, ' ')).append(((BLabel)w).getText()).append('\n'); }
  private int indent;
  private final StringBuilder text = new StringBuilder();
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIndentPane.class);
}
