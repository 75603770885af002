/*
 * Builds batch-job steps that run a provisioning robot. A robot source is accepted only when it
 * shares a session with the target. When no robot is given, the user picks one in a chooser over
 * the target's slot tree that lists only robot properties. The robot is then wrapped in a robot
 * job step tagged with this factory's type.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.provisioningNiagara.program.BProvisioningRobot;
import com.tridium.provisioningNiagara.program.BRobotJobStep;
import com.tridium.workbench.ord.BComponentChooser;
import com.tridium.workbench.ord.RefFilter;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BRobotStepFactory extends BStationStepFactory
{
  /**
   * Shared instance of the factory.
   */
  public static final BRobotStepFactory INSTANCE = new BRobotStepFactory();
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotStepFactory.class);

  public String getDescription(Context cx) { return lex.getText("RobotStepFactory.description"); }

  public boolean isValidFor(BBatchJob job, BObject target, Type type, BObject source) throws Exception
  {
    // Only robot sources are session-checked; a robot from another session is rejected before the
    // inherited checks run.
    if (source instanceof BProvisioningRobot)
      if (!BOrd.toSession(target).equals(BOrd.toSession(source)))
        return false;

    return super.isValidFor(job, target, type, source);
  }
  
  public BJobStep makeStep(BWidget parent, BBatchJob container, BObject target, BObject source, Context cx) throws Exception
  {
    BProvisioningRobot robot = null;
    if (source instanceof BProvisioningRobot)
      robot = (BProvisioningRobot)source;
    else
    {
      // The chooser is rooted at the station root resolved against the target.
      BComponent root = (BComponent)BOrd.make("slot:/").get(target);
      BOrd ord = BComponentChooser.prompt(parent, getLexicon().getText("RobotStepFactory.dlgTitle"), root, new SlotPath("/"), 
        RefFilter.objects, ROBOTS
      );
      // A cancelled chooser gives a null ord, so no step is made and null is returned.
      if (ord != null) robot = (BProvisioningRobot)ord.get(target);
    }
    if (robot == null) return null;
    BRobotJobStep step = new BRobotJobStep(robot);
    // Records this factory's type spec on the step.
    step.setFactoryType(getType().getTypeSpec());
    return step;
  }
  
  public BIcon getIcon()
  {
    return icon;
  }
  
  public static final RefFilter ROBOTS = new RefFilter()
  {
    public boolean accept(BObject root, Slot slot)
    {
      // The filter matches the declared property type exactly with equals, so only properties
      // declared as BProvisioningRobot itself are offered.
      if (!slot.isProperty()) return false;
      return slot.asProperty().getType().equals(BProvisioningRobot.TYPE);
    }
  };
  
  private static final BIcon icon = BIcon.std("script.png");

}
