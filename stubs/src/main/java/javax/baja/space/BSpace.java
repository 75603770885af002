// Stand-in for the Niagara framework's BSpace: a named space of objects.
package javax.baja.space;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSpace extends BObject
{
  protected BSpace(String name) { this.name = name; }

  public String getSpaceName() { return name; }

  public static final Type TYPE = Sys.loadType(BSpace.class);

  private final String name;
}
