// Stand-in for the Niagara framework's TransferFormat: a kind of data a drag or copy carries.
package javax.baja.ui.transfer;

public class TransferFormat
{
  public static final TransferFormat mark = new TransferFormat("mark");
  public static final TransferFormat string = new TransferFormat("string");
  public TransferFormat(String name) { this.name = name; }
  public String toString() { return name; }
  private final String name;
}
