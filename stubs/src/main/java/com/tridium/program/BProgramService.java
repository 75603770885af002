// Stand-in for the Niagara framework's BProgramService: runs robot programs in its station. runRobot loads the robot's
// compiled classes with their own class loader, runs the robot with Sys answering this service's station, and returns
// its success, failure cause and log.
package com.tridium.program;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProgramService
  extends BAbstractService
{
  /** Whether programs may be edited by super users only (system property niagara.program.requireSuperUser). */
  public static final boolean REQUIRE_SUPER_USER_PERMISSION = Boolean.getBoolean("niagara.program.requireSuperUser");

  public BRobotResult runRobot(BRobotCode code)
  {
    StringWriter text = new StringWriter();
    PrintWriter log = new PrintWriter(text, true);
    BRobotResult result = new BRobotResult();
    try
    {
      Map<String, byte[]> classes = code.classes();
      if (classes.isEmpty()) throw new IllegalArgumentException("The robot has not been compiled");
      Class<?> cls = new RobotLoader(classes, getClass().getClassLoader()).loadClass(code.getClassName());
      if (!Robot.class.isAssignableFrom(cls))
        throw new IllegalArgumentException(cls.getName() + " does not extend " + Robot.class.getName());
      Robot robot = (Robot)cls.getDeclaredConstructor().newInstance();
      robot.log = log;
      BComponent root = getRootComponent();
      Sys.withStation(root instanceof BStation ? (BStation)root : Sys.getStation(), () -> { robot.run(); return null; });
      result.setSuccess(true);
    }
    catch (Throwable e)
    {
      Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
      cause.printStackTrace(log);
      result.setFailCause(cause.toString());
    }
    log.flush();
    result.setLog(text.toString());
    return result;
  }

  /** Defines the robot's classes from their bytes; everything else comes from the station's class loader. */
  private static final class RobotLoader extends ClassLoader
  {
    RobotLoader(Map<String, byte[]> classes, ClassLoader parent)
    {
      super(parent);
      this.classes = classes;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
      byte[] b = classes.get(name);
      if (b == null) throw new ClassNotFoundException(name);
      return defineClass(name, b, 0, b.length);
    }

    private final Map<String, byte[]> classes;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramService.class);
}
