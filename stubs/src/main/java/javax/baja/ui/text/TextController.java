// Stand-in for the Niagara framework's TextController: what a text widget does with the user's typing.
package javax.baja.ui.text;

public class TextController
{
  public boolean isValid(String text) { return true; }
}
