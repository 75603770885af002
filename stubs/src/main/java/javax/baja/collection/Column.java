// Stand-in for the Niagara framework's Column: a named table column.
package javax.baja.collection;

public class Column
{
  public Column(String name) { this.name = name; }

  public String getName() { return name; }
  public String toString() { return name; }

  private final String name;
}
