// Stand-in for the Niagara framework's BTree: a tree widget over a model, with a selection and a controller.
package javax.baja.ui.tree;

import javax.baja.sys.*;
import javax.baja.ui.transfer.BTransferWidget;

public class BTree extends BTransferWidget
{
  public static final Topic selectionModified = newTopic(0);
  public static final Topic actionPerformed = newTopic(0);

  public BTree() {}
  public BTree(TreeModel model) { setModel(model); }
  public TreeModel getModel() { return model; }
  public void setModel(TreeModel model) { this.model = model; model.setTree(this); }
  public TreeSelection getSelection() { return selection; }
  public void setSelection(TreeSelection s) { selection = s; s.setTree(this); }
  public TreeController getController() { return controller; }
  public void setController(TreeController c) { controller = c; c.setTree(this); }
  public void updateTree() {}
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTree.class);
  private TreeModel model;
  private TreeSelection selection = new TreeSelection();
  { selection.setTree(this); }
  private TreeController controller = new TreeController();
  { controller.setTree(this); }
  public boolean isMultipleSelection() { return multiple; }
  public void setMultipleSelection(boolean m) { multiple = m; }
  private boolean multiple;
}
