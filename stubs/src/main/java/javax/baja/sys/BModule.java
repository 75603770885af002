// Stand-in for the Niagara framework's BModule: names the module a type belongs to and gives its lexicon.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public final class BModule
{
  BModule(String name) { this.name = name; }

  public String getModuleName() { return name; }
  public Lexicon getLexicon() { return Lexicon.make(name); }
  public String toString() { return name; }

  public boolean equals(Object o) { return o instanceof BModule && ((BModule)o).name.equals(name); }
  public int hashCode() { return name.hashCode(); }

  private final String name;
}
