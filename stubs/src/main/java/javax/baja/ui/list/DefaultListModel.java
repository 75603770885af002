// Stand-in for the Niagara framework's DefaultListModel: a list model over a list of items.
package javax.baja.ui.list;

public class DefaultListModel extends ListModel
{
  public DefaultListModel() {}
}
