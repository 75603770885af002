// Stand-in for the Niagara framework's TextSelection: the selected range of a text editor.
package javax.baja.ui.text;

public class TextSelection
{
  public void select(Position start, Position end) { this.start = start; this.end = end; }
  public void deselectAll() { start = end = null; }
  public Position getStart() { return start; }
  private Position start, end;
}
