// Stand-in for the Niagara framework's Robot: the base class of robot programs; run() does the work and writes to log.
package com.tridium.program;

import java.io.PrintWriter;

public abstract class Robot
{
  public abstract void run() throws Exception;

  /** The robot's log, kept with the job step's results. */
  protected PrintWriter log;
}
