// Stand-in for the Niagara framework's BLearnStation: a station found by a fox discovery, known by its name.
package com.tridium.fox.sys;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLearnStation
  extends BStruct
{
  public static final Property stationName = newProperty(0, "", null);

  public BLearnStation() {}

  public BLearnStation(String stationName)
  {
    setString(BLearnStation.stationName, stationName, null);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLearnStation.class);
}
