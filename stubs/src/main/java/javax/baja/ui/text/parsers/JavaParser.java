// Stand-in for the Niagara framework's JavaParser: colours Java text; here it only names the language.
package javax.baja.ui.text.parsers;

public class JavaParser
{
  public JavaParser() {}
}
