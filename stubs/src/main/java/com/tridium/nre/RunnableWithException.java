// Stand-in for the Niagara framework's RunnableWithException: a runnable that may throw.
package com.tridium.nre;

@FunctionalInterface
public interface RunnableWithException<E extends Exception>
{
  void run() throws E;
}
