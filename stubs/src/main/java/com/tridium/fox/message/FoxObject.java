// Stand-in for the Niagara framework's FoxObject: a Baja value encoded into a fox message (here a detached copy).
package com.tridium.fox.message;

import javax.baja.sys.BValue;

public class FoxObject
{
  /** Encodes the value: the message carries its own copy, so neither side shares state with the other. */
  public FoxObject(BValue value)
  {
    this.value = value.newCopy(true);
  }

  /** Decodes a fresh copy of the encoded value. */
  public BValue decode()
  {
    return value.newCopy(true);
  }

  public String toString() { return "FoxObject[" + value.getType() + "]"; }

  private final BValue value;
}
