// Stand-in for the Niagara framework's ClosableCursor: a cursor over installables that holds something open until closed.
package com.tridium.install.installable;

import java.util.Iterator;
import java.util.NoSuchElementException;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.IterableCursor;

public interface ClosableCursor<T extends BObject>
  extends IterableCursor<T>, AutoCloseable
{
  Context getContext();

  /** Moves to the next element that is an instance of the class. */
  boolean next(Class type);

  boolean nextComponent();

  void close();

  default Iterator<T> iterator()
  {
    return new Iterator<T>()
    {
      public boolean hasNext()
      {
        if (!ready) { has = ClosableCursor.this.next(); ready = true; }
        return has;
      }

      public T next()
      {
        if (!hasNext()) throw new NoSuchElementException();
        ready = false;
        return get();
      }

      private boolean ready, has;
    };
  }
}
