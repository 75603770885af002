// Stand-in for the Niagara framework's IFuture: the result of work posted to another thread.
package javax.baja.util;

public interface IFuture
{
  boolean isComplete();
}
