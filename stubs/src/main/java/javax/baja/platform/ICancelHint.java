// Stand-in for the Niagara framework's ICancelHint: asks whether a long platform operation should stop.
package javax.baja.platform;

public interface ICancelHint
{
  boolean isCanceled();

  /** Thrown when an operation stops because its cancel hint said so. */
  class CanceledException extends RuntimeException
  {
    public CanceledException() { super("canceled"); }
  }
}
