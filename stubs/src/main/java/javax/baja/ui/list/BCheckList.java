// Stand-in for the Niagara framework's BCheckList: a list whose items each have a check box.
package javax.baja.ui.list;

import java.util.HashSet;
import java.util.Set;
import javax.baja.sys.*;

public class BCheckList extends BList
{
  public BCheckList() {}
  public void checkAll() { for (Object o : getModel().getItems()) checked.add(o); }
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckList.class);
  private final Set<Object> checked = new HashSet<>();
}
