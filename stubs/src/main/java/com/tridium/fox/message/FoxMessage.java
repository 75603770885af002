// Stand-in for the Niagara framework's FoxMessage: an ordered list of named values (strings, booleans, ints, byte arrays,
// encoded Baja values) exchanged over a fox channel.
package com.tridium.fox.message;

import java.util.ArrayList;
import java.util.List;

public class FoxMessage
{
  public void add(String name, String value) { put(name, value); }
  public void add(String name, boolean value) { put(name, value); }
  public void add(String name, int value) { put(name, value); }
  public void add(String name, byte[] value) { put(name, value.clone()); }
  public void add(String name, FoxObject value) { put(name, value); }

  public String getString(String name) { return (String)required(name); }

  public String getString(String name, String def)
  {
    Object v = getOptional(name);
    return v == null ? def : (String)v;
  }


  public boolean getBoolean(String name) { return (Boolean)required(name); }

  public boolean getBoolean(String name, boolean def)
  {
    Object v = getOptional(name);
    return v == null ? def : (Boolean)v;
  }

  public byte[] getBlob(String name) { return ((byte[])required(name)).clone(); }

  /** All the string values added under the name, in order. */
  public String[] listStrings(String name)
  {
    List<String> list = new ArrayList<>();
    for (int i = 0; i < names.size(); i++)
      if (names.get(i).equals(name)) list.add((String)values.get(i));
    return list.toArray(new String[0]);
  }

  /** The first value added under the name, or null. */
  public Object getOptional(String name)
  {
    int i = names.indexOf(name);
    return i < 0 ? null : values.get(i);
  }

  private Object required(String name)
  {
    Object v = getOptional(name);
    if (v == null) throw new IllegalStateException("Missing fox message field: " + name);
    return v;
  }

  private synchronized void put(String name, Object value)
  {
    names.add(name);
    values.add(value);
  }

  public String toString() { return getClass().getSimpleName() + names; }

  private final List<String> names = new ArrayList<>();
  private final List<Object> values = new ArrayList<>();
}
