// Stand-in for the Niagara framework's Cursor: steps through a sequence.
package javax.baja.sys;

public interface Cursor<T> extends AutoCloseable
{
  default void close() {}

  /** Steps to the next element of the given class. */
  default boolean next(Class<?> cls)
  {
    while (next()) if (cls.isInstance(get())) return true;
    return false;
  }

  boolean next();
  T get();
}
