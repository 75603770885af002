// Stand-in for the Niagara framework's BStatus: the status bits (disabled, fault, down, ...).
package javax.baja.status;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStatus extends BSimple
{
  public static final int DISABLED = 0x01;
  public static final int FAULT = 0x02;
  public static final int DOWN = 0x04;
  public static final int STALE = 0x10;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus disabled = new BStatus(DISABLED);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus down = new BStatus(DOWN);
  public static final BStatus DEFAULT = ok;

  public static BStatus make(int bits) { return bits == 0 ? ok : new BStatus(bits); }
  public static BStatus makeDisabled(BStatus s, boolean on) { return make(on ? s.bits | DISABLED : s.bits & ~DISABLED); }

  private BStatus(int bits) { this.bits = bits; }

  public int getBits() { return bits; }
  public boolean isOk() { return bits == 0; }
  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isValid() { return (bits & (DISABLED | FAULT | DOWN | STALE)) == 0; }

  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus)o).bits == bits; }
  public int hashCode() { return bits; }

  public String toString()
  {
    if (bits == 0) return "{ok}";
    StringBuilder sb = new StringBuilder("{");
    String[] names = { "disabled", "fault", "down", "alarm", "stale" };
    // Only the five lowest bits are named here, unlike Niagara's BStatus, which also names its
    // overridden, null and unackedAlarm bits.
    for (int i = 0; i < names.length; i++)
      if ((bits & (1 << i)) != 0) sb.append(sb.length() > 1 ? "," : "").append(names[i]);
    return sb.append('}').toString();
  }
  public String encodeToString() { return Integer.toString(bits); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStatus.class);

  private final int bits;
}
