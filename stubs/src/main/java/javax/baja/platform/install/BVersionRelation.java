// Stand-in for the Niagara framework's BVersionRelation: how a dependency's version is to be met (at least, or exactly).
package javax.baja.platform.install;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BVersionRelation extends BFrozenEnum
{
  public static final int MINIMUM = 0;
  public static final int EXACT = 1;

  public static final BVersionRelation minimum = new BVersionRelation(MINIMUM);
  public static final BVersionRelation exact = new BVersionRelation(EXACT);

  public static final BVersionRelation DEFAULT = minimum;

  public static BVersionRelation make(int ordinal) { return (BVersionRelation)minimum.getRange().get(ordinal); }
  public static BVersionRelation make(String tag) { return (BVersionRelation)minimum.getRange().get(tag); }

  private BVersionRelation(int ordinal) { super(ordinal); }

  public static final Type TYPE = Sys.loadType(BVersionRelation.class);
  public Type getType() { return TYPE; }
}
