// Stand-in for the Niagara framework's BPartDetailsPane: shows an installable part's details as text.
package com.tridium.platDaemon.ui.softwaremanager;

import javax.baja.sys.*;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BPane;

public class BPartDetailsPane extends BPane
{
  public BPartDetailsPane() { add("text", text); }
  public void load(Object part) { text.setText(String.valueOf(part)); }
  public String getText() { return text.getText(); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPartDetailsPane.class);
  private final BLabel text = new BLabel();
  public void loadValue(Object current, Object available, String status, java.util.List<?> dependencies, java.util.List<?> dependents)
  {
    text.setText(current + " / " + available + " (" + status + ") needs " + dependencies + ", needed by " + dependents);
  }
}
