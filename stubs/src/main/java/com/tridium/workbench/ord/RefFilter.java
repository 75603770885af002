// Stand-in for the Niagara framework's RefFilter: which slots a component chooser offers.
package com.tridium.workbench.ord;

import javax.baja.sys.*;

public abstract class RefFilter
{
  public abstract boolean accept(BObject root, Slot slot);
  /** Every component property. */
  public static final RefFilter objects = new RefFilter()
  {
    public boolean accept(BObject root, Slot slot) { return slot.isProperty(); }
  };
}
