// Stand-in for the Niagara framework's Array: a growable array that trims to a typed Java array.
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;

public class Array<T>
{
  @SuppressWarnings("unchecked")
  public Array() { this((Class<T>)Object.class); }
  public Array(Class<T> cls) { this.cls = cls; }
  public void clear() { list.clear(); }

  @SuppressWarnings("unchecked")
  public Array(T[] items)
  {
    this.cls = (Class<T>)items.getClass().getComponentType();
    list.addAll(java.util.Arrays.asList(items));
  }

  public void add(T t) { list.add(t); }
  public void add(int i, T t) { list.add(i, t); }
  public int size() { return list.size(); }
  public T get(int i) { return list.get(i); }
  public boolean contains(T t) { return list.contains(t); }
  public boolean remove(Object t) { return list.remove(t); }
  public void sort(java.util.Comparator<? super T> c) { list.sort(c); }

  @SuppressWarnings("unchecked")
  public T[] trim() { return list.toArray((T[])java.lang.reflect.Array.newInstance(cls, list.size())); }

  private final Class<T> cls;
  private final List<T> list = new ArrayList<>();
}
