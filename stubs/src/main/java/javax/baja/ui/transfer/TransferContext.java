// Stand-in for the Niagara framework's TransferContext: a drop or paste: its envelope and whether it copies.
package javax.baja.ui.transfer;

import javax.baja.ui.BWidget;

public class TransferContext
{
  public TransferContext(BWidget widget, TransferEnvelope envelope, boolean copy) { this.widget = widget; this.envelope = envelope; this.copy = copy; }
  public BWidget getWidget() { return widget; }
  public TransferEnvelope getEnvelope() { return envelope; }
  public boolean isCopy() { return copy; }
  private final BWidget widget;
  private final TransferEnvelope envelope;
  private final boolean copy;
}
