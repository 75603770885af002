// Stand-in for the Niagara framework's BOptions: the user's options of one kind, kept per name for the session.
package javax.baja.ui.options;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.sys.*;

public class BOptions extends BComponent
{
  public static BOptions load(String name, Type type) { return all.computeIfAbsent(name, n -> (BOptions)type.getInstance()); }
  public void save() {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOptions.class);
  private static final Map<String, BOptions> all = new ConcurrentHashMap<>();
}
