// Stand-in for the Niagara framework's TransferEnvelope: the data a drag or copy carries, in one format.
package javax.baja.ui.transfer;

public class TransferEnvelope
{
  public TransferEnvelope(TransferFormat format, Object data) { this.format = format; this.data = data; }
  public boolean supports(TransferFormat f) { return f == format; }
  public Object getData(TransferFormat f) { return f == format ? data : null; }
  private final TransferFormat format;
  private final Object data;
}
