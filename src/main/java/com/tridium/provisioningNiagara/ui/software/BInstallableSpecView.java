/*
 * Shows the workbench editor for one installable. When a spec is passed in, it first walks up to
 * the spec's nearest session or space node, resolves the provisioning network extension from there
 * and looks the spec up in that extension's installable registry. The installable's default editor
 * agent is then loaded with it and becomes the view content. When no installable is found, an
 * empty widget is shown instead.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;

import javax.baja.agent.AgentFilter;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.view.BWbView;

/**
 * BInstallableSpecView
 */
public class BInstallableSpecView extends BWbView
{

////////////////////////////////////////////////////////////////  
// Construction 
////////////////////////////////////////////////////////////////  

  public BInstallableSpecView()
  {
  }
  
  /** converts the specification into the implementation and displays it **/
  protected void doLoadValue(BObject obj, Context context)
    throws Exception
  {
    // The obj that gets passed in is usually a BInstallableSpec,
    // but it may also be a BInstallable.
    
    BInstallable inst;
    // Any object that is not a spec is cast straight to BInstallable, so other types fail with a
    // ClassCastException here.
    if(obj instanceof BInstallableSpec)
    {
      BInstallableSpec spec = (BInstallableSpec) obj;
      
      // The service ord is resolved against the session base, so the extension comes from the same
      // session or space as the spec.
      BProvisioningNiagaraNetworkExt prov = (BProvisioningNiagaraNetworkExt) BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt").get(sessionBase(spec));
      InstallableRegistry reg = prov.getInstallableRegistry();
      
      // Passing null as the second argument means no task listener is given to the registry
      // search.
      inst = reg.findInstallable(spec.asDependency(), null);
    }
    else
      inst = (BInstallable)obj;
    
    if(inst == null)
      setContent(new BNullWidget());
    else
    {
      // The default agent that is a BWbEditor is instantiated and then loaded before it becomes
      // the content.
      BWbEditor ed = (BWbEditor) inst.getAgents().filter(AgentFilter.is(BWbEditor.TYPE)).getDefault().getInstance();
      ed.loadValue(inst, context);
      setContent(ed);
    }
  }
  
//////////////////////////////////////////////////////////////////
// Utility
//////////////////////////////////////////////////////////////////
  
  /** Walks up the parents to the nearest session or space node. */
  protected BObject sessionBase(BComplex comp)
  {
    // Starts at comp itself, so a session or space node passed in is returned as is.
    for( ; comp != null; comp = comp.getParent())
      if((comp instanceof BISession) || (comp instanceof BISpaceNode))
        return comp;
    
    // Reached when no ancestor is a session or space node.
    return null;
  }

////////////////////////////////////////////////////////////////
// Type 
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BInstallableSpecView.class);
  
}
