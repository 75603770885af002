/*
 * Leaf navigation node for one version of an installable, backed by an installable spec that sits
 * under a parent component. Its nav name is the spec's name and its display name is the spec's
 * version. Host, session, space and mount state are all taken from the spec's parent. Each of the
 * four ords is the parent's matching ord followed by "/" and the spec name. It has no children and
 * ignores pending moves.
 */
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
 * BInstallableNavNode is a nav node for a single version of an installable.
 *
 */
public class BInstallableNavNode extends BObject implements BISpaceNode
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BInstallableNavNode.class);
  
  public BInstallableNavNode(BInstallableSpec spec)
  {
    // The spec is held by reference, not copied, so the node follows later changes to it and to
    // its parent.
    this.spec = spec;
  }
  
  public BInstallableSpec getInstallableSpec()
  {
    return spec;
  }
  
  @Override
  public String getNavName()
  {
    return spec.getName();
  }
  
  @Override
  public String getNavDisplayName(Context cx)
  {
    return spec.getVersion().toString(cx);
  }
  
  @Override
  public String getNavDescription(Context cx)
  {
    // No description is offered.
    return null;
  }
  
  @Override
  public BINavNode getNavParent()
  {
    return spec.getParentComponent();
  }
  
  @Override
  public boolean hasNavChildren()
  {
    return false;
  }
  
  @Override
  public BINavNode getNavChild(String name) { return null; }
  
  /**
   * Lookup always fails, since the node has no children.
   */
  @Override
  public BINavNode resolveNavChild(String name) {throw new UnresolvedException(); }
  
  @Override
  public BINavNode[] getNavChildren()
  {
    return new BINavNode[0];
  }
  
  @Override
  public BOrd getNavOrd()
  {
    // For example, with a parent nav ord of P and a spec named N, the result is P/N.
    return BOrd.make(spec.getParentComponent().getNavOrd() + "/" + spec.getName());
  }
  
  @Override
  public BIcon getNavIcon()
  {
    // The icon comes from the installable type's type info, not from the spec itself.
    return spec.getInstallableType().getTypeInfo().getIcon(null);
  }
  
  @Override
  public BHost getHost()
  {
    return spec.getParentComponent().getHost();
  }
  
  @Override
  public BISession getSession()
  {
    return spec.getParentComponent().getSession();
  }
  
  @Override
  public BSpace getSpace()
  {
    return spec.getParentComponent().getSpace();
  }
  
  @Override
  public boolean isMounted()
  {
    return spec.getParentComponent().isMounted();
  }
  
  @Override
  public BOrd getAbsoluteOrd()
  {
    return BOrd.make(spec.getParentComponent().getAbsoluteOrd() + "/" + spec.getName());
  }
  
  @Override
  public BOrd getOrdInHost()
  {
    return BOrd.make(spec.getParentComponent().getOrdInHost() + "/" + spec.getName());
  }
  
  @Override
  public BOrd getOrdInSession()
  {
    return BOrd.make(spec.getParentComponent().getOrdInSession() + "/" + spec.getName());
  }
  
  @Override
  public BOrd getOrdInSpace()
  {
    return BOrd.make(spec.getParentComponent().getOrdInSpace() + "/" + spec.getName());
  }
  
  @Override
  public boolean isPendingMove()
  {
    return false;
  }
  
  @Override
  public void setPendingMove(boolean p) {}
  
  
  private BInstallableSpec spec;
}
