// Stand-in for the Niagara framework's IterableCursor: a cursor that is also iterable.
package javax.baja.sys;

public interface IterableCursor<T> extends Cursor<T>, Iterable<T>
{
}
