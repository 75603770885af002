// Stand-in for the Niagara framework's TreeSelection: which nodes of a tree are selected.
package javax.baja.ui.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeSelection
{
  public BTree getTree() { return tree; }
  public TreeNode getNode() { return nodes.isEmpty() ? null : nodes.get(0); }
  public TreeNode[] getNodes() { return nodes.toArray(new TreeNode[0]); }
  public boolean isSelected(TreeNode n) { return nodes.contains(n); }
  public boolean isEmpty() { return nodes.isEmpty(); }
  public int size() { return nodes.size(); }
  public void select(TreeNode n) { nodes.clear(); nodes.add(n); updateTree(); }
  public void add(TreeNode n) { if (!nodes.contains(n)) nodes.add(n); updateTree(); }
  public void deselectAll() { nodes.clear(); updateTree(); }
  public void updateTree() { if (tree != null) tree.fire(BTree.selectionModified, null, null); }
  void setTree(BTree t) { tree = t; }
  private final List<TreeNode> nodes = new ArrayList<>();
  private BTree tree;
}
