// Stand-in for the Niagara framework's Position: a line and column in a text.
package javax.baja.ui.text;

public class Position implements Comparable<Position>
{
  public int compareTo(Position o) { return line != o.line ? Integer.compare(line, o.line) : Integer.compare(column, o.column); }
  public Position(int line, int column) { this.line = line; this.column = column; }
  public int getLine() { return line; }
  public final int line, column;
}
