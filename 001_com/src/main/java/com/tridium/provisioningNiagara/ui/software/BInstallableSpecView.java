/*
 * Shows an installable in a workbench view by embedding that installable's default editor. A
 * BInstallableSpec is first resolved to an installable. The resolution uses the provisioning
 * extension, reached from the spec's nearest session or space-node ancestor, and that extension's
 * installable registry. Any other value is taken to be the installable itself. When nothing is
 * found, the view shows an empty widget.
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

public class BInstallableSpecView extends BWbView
{
  
////////////////////////////////////////////////////////////////
// BObject Overrides / Statics
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallableSpecView.class);
    
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////																 
  public BInstallableSpecView() 
  {
  }
  
  protected void doLoadValue(BObject o, Context cx) throws Exception
  {
    BInstallable inst = null;
    if (o instanceof BInstallableSpec)
    {
      BInstallableSpec spec = (BInstallableSpec) o; 
      BProvisioningNiagaraNetworkExt ext = 
        (BProvisioningNiagaraNetworkExt) BOrd.make("service:provisioningNiagara:"
            +"ProvisioningNiagaraNetworkExt").get(sessionBase(spec));
    
      InstallableRegistry reg = ext.getInstallableRegistry();
      // When no registered installable matches the spec's dependency, this is null and the view
      // shows an empty widget.
      inst = reg.findInstallable(spec.asDependency(), null);
    }
    else
    {
      // Values that are not specs must be BInstallable, or the cast throws ClassCastException.
      inst = (BInstallable) o;
    }
    if (inst == null)
    {
      setContent(new BNullWidget());
    }
    else
    {
      // The installable's default agent of editor type is created, loaded with the installable,
      // and used as the view's whole content.
      BWbEditor defEditor = (BWbEditor) inst.getAgents().filter(AgentFilter.is(BWbEditor.TYPE)).getDefault().getInstance();
      defEditor.loadValue(inst, cx);
      setContent(defEditor);
    }
  }

  
  /**
   * Walks up the parent chain from the binding and returns the first ancestor that is a session or
   * space node, or null when the chain runs out.
   */
  protected BObject sessionBase(BComplex ibinding)
  {
    for(BComplex result = ibinding; result != null; result = result.getParent())
      if ((result instanceof BISession) || (result instanceof BISpaceNode))
        return result;
    return null;
  }
}
