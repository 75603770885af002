package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.fox.sys.BLearnStation;

import javax.baja.driver.BDeviceExt;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Bootstrap Driver Extension for Niagara Stations
 * <p>
 * Holds the target host id and tracks the learned station matching the proxied Niagara Station.
 */
@NiagaraType (
  agent = @AgentOn (types = { "niagaraDriver:NiagaraStation" }) )
@NiagaraProperties(
  {
    // matchFound and learnStation are transient, so they are not persisted and start again as
    // false and NONE. Only targetHostId is kept.
    @NiagaraProperty (
      name = "targetHostId",
      type = "baja:String",
      defaultValue = "BString.DEFAULT"
    ),
    @NiagaraProperty (
      name = "matchFound",
      type = "baja:Boolean",
      defaultValue = "BBoolean.FALSE",
      flags = Flags.HIDDEN | Flags.TRANSIENT
    ),
    @NiagaraProperty (
      name = "learnStation",
      type = "fox:LearnStation",
      defaultValue = "LEARN_STATION_NONE",
      flags = Flags.HIDDEN | Flags.TRANSIENT
    )
  }
)
public class BDeviceBootstrapExt extends BDeviceExt
  implements BIMixIn
{

  // Sentinel meaning no matching learned station. It is the learnStation default and is compared
  // with equivalent().
  public static final BLearnStation LEARN_STATION_NONE = new BLearnStation("NONE"); 

  // <editor-fold desc="property: targetHostId"> @formatter:off
  public String getTargetHostId() {
    return getString(targetHostId);
  }

  public void setTargetHostId(String v) {
    setString(targetHostId, v, null);
  }

  /** Slot for the {@code targetHostId} property. */
  public static final Property targetHostId = newProperty(0, BString.DEFAULT, null);
  // </editor-fold> @formatter:on 
  
  // <editor-fold desc="property: matchFound"> @formatter:off
  public boolean getMatchFound() {
    return getBoolean(matchFound);
  }

  public void setMatchFound(boolean v) {
    setBoolean(matchFound, v, null);
  }

  /** Slot for the {@code matchFound} property. */
  public static final Property matchFound = newProperty(Flags.HIDDEN | Flags.TRANSIENT, BBoolean.FALSE.getBoolean(), null);
  // </editor-fold> @formatter:on 
  
  // <editor-fold desc="property: learnStation"> @formatter:off
  public BLearnStation getLearnStation() {
    return (BLearnStation) get(learnStation);
  }

  public void setLearnStation(BLearnStation v) {
    set(learnStation, v, null);
  }

  /** Slot for the {@code learnStation} property. */
  public static final Property learnStation = newProperty(Flags.HIDDEN | Flags.TRANSIENT, LEARN_STATION_NONE, null);
  // </editor-fold> @formatter:on   

  // <editor-fold desc="type"> @formatter:off
  @Override
  public Type getType() {
    return TYPE;
  }

  /**
   * Type for {@code BDeviceBootstrapExt}.
   */
  public static final Type TYPE = Sys.loadType(BDeviceBootstrapExt.class);
  // </editor-fold> @formatter:on 

  @Override
  public String getDisplayNameInParent(Context cx)
  {
    // Shows the type's display name rather than the slot name this extension is stored under.
    return getType().getDisplayName(cx);
  }

  public void updateMatchingStation(BLearnStation learnStation)
  {

    // A null argument or one equivalent to LEARN_STATION_NONE counts as no match. Equivalence
    // rather than identity is tested, so a separate "NONE" instance also clears the match.
    if (learnStation != null && !learnStation.equivalent(LEARN_STATION_NONE))
    {
      // Copies into the existing learnStation value in place instead of setting a new one, and
      // keeps matchFound in step with it.
      getLearnStation().copyFrom(learnStation);
      setMatchFound(true);
    }
    else
    {
      // Resets the stored station to the NONE sentinel so a stale match never stays alongside a
      // false matchFound.
      getLearnStation().copyFrom(LEARN_STATION_NONE);
      setMatchFound(false);
    }
  }
}
