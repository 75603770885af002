package com.tridium.provisioningNiagara.software;

import com.tridium.install.installable.BInstallableSpec;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Nav node for a single installable spec.
 */
public class BInstallableNavNode extends BObject implements BISpaceNode
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallableNavNode.class);

  /**
   * Constructor.
   */
  public BInstallableNavNode(BInstallableSpec spec)
  {
    this.spec = spec;
  }
  
  public BInstallableSpec getInstallableSpec()
  {
    return spec;
  }
  
  /**
   * Return the nav name, an non-null String identifying this space node.
   */
  public String getNavName()
  {
    return spec.getName();
  }

  /**
   * Return the nav display name for this object.
   */
  public String getNavDisplayName(Context cx)
  {
    // The display name is the spec version, while the nav name stays the spec name.
    return spec.getVersion().toString(cx);
  }

  /**
   * Return display description for this object; there is none.
   */
  public String getNavDescription(Context cx)
  {
    return null;
  }

  /**
   * Return the icon for this object.
   */
  public BIcon getNavIcon()
  {
    // The icon comes from the installable's type, looked up with a null context.
    return spec.getInstallableType().getTypeInfo().getIcon(null);
  }

  /**
   * Return the parent component of the spec.
   */
  public BINavNode getNavParent()
  {
    return spec.getParentComponent();
  }

  /**
   * Return if this node has nav children.
   */
  public boolean hasNavChildren()
  {
    // This node is a leaf, so the child lookups below return null, throw or give an empty array to
    // match.
    return false;
  }

  /**
   * If the child does not exist, return null.
   */
  public BINavNode getNavChild(String navName)
  {
    return null;
  }

  /**
   * If the child does not exist, throw UnresolvedException.
   */
  public BINavNode resolveNavChild(String navName)
  {
    throw new UnresolvedException();
  }

  /**
   * Return all the navChildren for this object.  If no children,
   * return an empty array instance.
   */
  public BINavNode[] getNavChildren()
  {
    return new BINavNode[0];
  }

  /**
   * Return the unique ord used to resolve this instance.
   */
  public BOrd getNavOrd()
  {
    // Every ord form is the parent's matching ord plus "/" and the spec name, so the last path
    // segment matches getNavName. For example, parent ord "a/b" and spec "c" give "a/b/c".
    return BOrd.make(spec.getParentComponent().getNavOrd()+"/"+spec.getName());
  }
  
  /**
   * Host, session, space and mount state all come from the parent component, so the node counts as
   * mounted only while that parent is.
   */
  public BHost getHost()
  {
    return spec.getParentComponent().getHost();
  }
  
  public BISession getSession()
  {
    return spec.getParentComponent().getSession();
  }
  
  public BSpace getSpace()
  {
    return spec.getParentComponent().getSpace();
  }
  
  public boolean isMounted()
  {
    return spec.getParentComponent().isMounted();
  }
  
  public BOrd getAbsoluteOrd()
  {
    return BOrd.make(spec.getParentComponent().getAbsoluteOrd()+"/"+spec.getName());
  }
  
  public BOrd getOrdInHost()
  {
    return BOrd.make(spec.getParentComponent().getOrdInHost()+"/"+spec.getName());
  }

  /**
   * Return an ord that is always resolved remotely from an OrdSession.
   */
  public BOrd getOrdInSession()
  {
    return BOrd.make(spec.getParentComponent().getOrdInSession()+"/"+spec.getName());
  }

  @Override    
  public boolean isPendingMove()
  {
    return false;
  }

  /**
   * Moves are ignored, so isPendingMove stays false.
   */
  @Override    
  public void setPendingMove(boolean isPendingMove)
  {
  }

  @Override    
  public BOrd getOrdInSpace()
  {
    return BOrd.make(spec.getParentComponent().getOrdInSpace()+"/"+spec.getName());
  }
  
  private BInstallableSpec spec;
}
