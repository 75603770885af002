// Stand-in for the Niagara framework's Log: a named log over java.util.logging.
package javax.baja.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
  public static Log getLog(String name) { return new Log(Logger.getLogger(name)); }

  private Log(Logger logger) { this.logger = logger; }

  public void message(String msg) { logger.info(msg); }
  public void warning(String msg) { logger.warning(msg); }
  public void error(String msg) { logger.severe(msg); }
  public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
  public void trace(String msg) { logger.fine(msg); }
  public boolean isTraceOn() { return logger.isLoggable(Level.FINE); }

  private final Logger logger;
}
