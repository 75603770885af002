// Stand-in for the Niagara framework's TreeNode: a node of a tree model.
package javax.baja.ui.tree;

import javax.baja.gx.BImage;

public abstract class TreeNode
{
  protected TreeNode(TreeModel model) { this.model = model; this.parent = null; }
  protected TreeNode(TreeNode parent) { this.model = parent.model; this.parent = parent; }
  public TreeModel getModel() { return model; }
  public TreeNode getParent() { return parent; }
  public BTree getTree() { return model.getTree(); }
  public String getText() { return toString(); }
  public BImage getIcon() { return null; }
  public abstract int getChildCount();
  public abstract TreeNode getChild(int index);
  public boolean isExpanded() { return expanded; }
  public void setExpanded(boolean e) { expanded = e; }
  public void refresh() {}
  public void updateTree() {}
  private final TreeModel model;
  private final TreeNode parent;
  private boolean expanded;
}
