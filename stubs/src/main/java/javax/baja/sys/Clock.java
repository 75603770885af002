// Stand-in for the Niagara framework's Clock: the time sources.
package javax.baja.sys;

public final class Clock
{
  private Clock() {}

  public static long ticks() { return System.nanoTime() / 1000000L; }
  public static long millis() { return System.currentTimeMillis(); }
  public static BAbsTime time() { return BAbsTime.now(); }
}
