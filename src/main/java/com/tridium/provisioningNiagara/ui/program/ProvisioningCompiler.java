package com.tridium.provisioningNiagara.ui.program;

import com.tridium.program.BCode;
import com.tridium.program.BProgram;
import com.tridium.program.ui.Compiler;
import com.tridium.provisioningNiagara.program.BProvisioningRobot;
import com.tridium.workbench.console.BConsole;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.BBlob;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.util.Array;
import javax.baja.util.TextUtil;

/**
 * ProvisioningCompiler handles compiling a
 * java RobotImpl into a java class file.
 */
public class ProvisioningCompiler
  implements BConsole.ExecCallback
{

  /**
   * Constructor.
   */
  public ProvisioningCompiler(BProvisioningRobotEditor editor)
  {
    this.editor = editor;
  }

  /**
   * Initialize compiler state from the robot.
   */
  public void load(BProvisioningRobot source)
  {
    className = source.getRobotCode().getClassName();
    checksum = source.getChecksum();
  }

  /**
   * Save the source code to disk, and initiate the console
   * exec of the compiler.
   *
   * @param submitOnSuccess whether the job should be submitted
   * if the compile was successful.
   */
  public void compile(boolean submitOnSuccess)
    throws Exception
  {
    // save this to file
    this.submitOnSuccess = submitOnSuccess;

    String src = editor.getSource();

    // get a new class name
    className = BCode.generateClassName();
    
    if (src.indexOf("RobotImpl") < 0) throw new Exception("Class name must be RobotImpl");
    src = TextUtil.replace(src, "RobotImpl", className);

    // temp directory
    temp = new File(Sys.getBajaHome(), "temp");
    
    // java file
    java = new File(temp, className + ".java");

    // class file
    classFile = new File(temp, className + ".class");
    // Cleared so cleanup for this run never deletes inner class files recorded by an earlier
    // compile.
    innerClassFiles = null;

    // ensure temp directory exists
    if (!temp.exists())
      temp.mkdirs();

    // write the source to file
    FileWriter out = new FileWriter(java);
    try
    {
      writeSource(out, src);
    }
    finally
    {
      out.close();
    }

    // setup classpath
    String sep = File.separator;
    String pathsep = File.pathSeparator;
    StringBuffer cp = new StringBuffer();

    // Niagara jars
    cp.append(Sys.getBajaHome() + sep + "lib" + sep + "editions" + sep + "j2me" + sep + "classes.zip");
    String[] jars = new File(Sys.getBajaHome(), "bin").list(new Compiler.JarFilenameFilter());
    String pathStub = pathsep + Sys.getBajaHome() + sep + "bin" + sep;
    for (int i = 0; i < jars.length; ++i)
      cp.append(pathStub + jars[i] + pathsep);
    cp.append(pathsep + Sys.getBajaHome() + sep + "modules" + sep + "baja.jar");
    String[] jarsList = parseDependencies();
    pathStub = pathsep + Sys.getBajaHome() + sep + "modules" + sep;
    for (int i = 0; i < jarsList.length; i++)
      if (!jarsList[i].equals("baja"))
        cp.append(pathStub + jarsList[i] + ".jar");

    // build the compile java command
    String cmd = null;
    String targetEdition = null;
    try
    {
      // If the devkit command cannot be loaded, falls back to a jikes command line. targetEdition
      // can still be null in the logged message.
      targetEdition = (String)Compiler.getDevkitTargetEdition(editor, null);
      cmd = (String)Compiler.getCompileJavaCommand(targetEdition, cp.toString(), temp.toString(), java.toString());
    }
    catch (Exception e)
    {
      System.out.println("Problem loading '" + targetEdition + "' command from devkit.properties.");
      e.printStackTrace();
      cmd = "jikes " + "+E" + " -classpath " + cp + " " + java;
    }
    // Compilation runs in the console. Success or failure is handled later in consoleExecDone, not
    // here.
    openConsole().exec(cmd, this);
  }

  /**
   * Splits the semicolon list, trims each entry, and skips empty and special modules. It then adds
   * every transitive dependency. The result has no duplicates and no fixed order.
   */
  public String[] parseDependencies()
    throws Exception
  {
    Set set = new HashSet();

    StringTokenizer st = new StringTokenizer(editor.getDependencies(), ";");
    while (st.hasMoreTokens())
    {
      String module = st.nextToken().trim();
      if (module.length() > 0 && !BProgram.isSpecialModule(module))
        accumDependencies(set, module);
    }
    return (String[])set.toArray(new String[set.size()]);
  }

  protected void accumDependencies(Set set, String moduleName)
    throws Exception
  {
    // The set doubles as the visited mark, so dependency cycles end the recursion.
    if (set.contains(moduleName))
      return;
    ModuleInfo m = Sys.getRegistry().getModule(moduleName);
    set.add(m.getModuleName());
    DependencyInfo[] deps = m.getDependencies();
    for (int i = 0; i < deps.length; ++i)
    {
      accumDependencies(set, deps[i].getModuleName());
    }
  }
    
  /**
   * Write the source to the specified file writer.
   */
  public void writeSource(FileWriter out, String src)
    throws Exception
  {
    out.write(src);
  }

  /**
   * Open the console.
   */
  public BConsole openConsole()
  {
    return ((BNiagaraWbShell)editor.getShell()).openConsole();
  }

  /**
   * Implementation of the console exec callback.
   * If the exec was successful, update the editor's
   * status and, if indicated, submit the job.  If the
   * exec was not successful, set the editor's status
   * to error.  Temporary files are removed afterwards.
   */
  public void consoleExecDone(BConsole console, int exitCode)
  {
    try
    {
      if (exitCode == 0) compileSuccess(console);
      else               compileFailed(console);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      editor.updateStatusToError();
      BDialog.error(editor, e);
    }
    // Runs even when the success or failure handler threw, because Throwable is caught above.
    cleanup();
  }

  public void compileSuccess(BConsole console)
    throws Exception
  {
    editor.setModified();
    // The new checksum is computed before saveValue, and the job is submitted only after saving.
    checksum = editor.computeChecksum();
    editor.notifyCodeTextUpToDate();
    editor.updateStatus();
    editor.saveValue();
    if (submitOnSuccess)
      editor.submitJob();
  }
    
  public void compileFailed(BConsole console)
    throws Exception
  {
    console.next();
    innerClassFiles = null;
    // A null class name makes saveRobot clear the stored class, inner classes, dependencies and
    // checksum.
    className = null;
    checksum = 0;
    editor.setModified();
    editor.updateStatusToError();
  }
    
  public void cleanup()
  {
    // Inner class files are listed only after saveRobot has run. Before that, only the main class
    // and source files are removed.
    classFile.delete();
    if (innerClassFiles != null)
    {
      for (int i = 0; i < innerClassFiles.length; i++)
      {
        innerClassFiles[i].delete();
      }
    }
    java.delete();
  }
  
  public String getClassName()  { return className; }
  
  public void saveRobot(BProvisioningRobot robot, String src, String deps)
    throws Exception
  {
    // keep the lease from expiring while the robot is held
    robot.lease(Integer.MAX_VALUE);
    robot.setSource(src);
    // After a failed compile the robot keeps only its source; its compiled state is reset to
    // empty.
    if (getClassName() == null) // time to clear everything out
    {
      robot.getRobotCode().setClassName("");
      robot.getRobotCode().setClassFile(BBlob.DEFAULT);
      robot.getRobotCode().clearInnerClassFiles();
      robot.getRobotCode().setDependencies("");
      robot.setChecksum(0);
    }
    else if (this.classFile != null)
    {
      robot.getRobotCode().setClassName(getClassName());
      robot.getRobotCode().clearInnerClassFiles();

      // Place the new class file into the robot code
      byte[] data = new byte[(int)this.classFile.length()];
      DataInputStream in = new DataInputStream(
        new BufferedInputStream(new FileInputStream(this.classFile)));
      in.readFully(data);
      in.close();
      BBlob blob = BBlob.make(data);
      robot.getRobotCode().setClassFile(blob);
  
      // Any inner classes?  For example, java may have generated files x.class, x$a.class and x$b.class.
      File[] inClassFiles = this.classFile.getParentFile().listFiles();
      Array files = new Array(File.class);
      for (int i = 0; i < inClassFiles.length; i++)
      {
        if (inClassFiles[i].getName().startsWith(className + '$'))
        {
          // Inner class
          files.add(inClassFiles[i]);
          String f = inClassFiles[i].getName();
          // This local shadows the field. The prefix test above still uses the field, because the
          // local is scoped inside the if.
          String className = f.substring(0, f.length() - 6); // remove '.class' at end
          
          data = new byte[(int)inClassFiles[i].length()];
          in = new DataInputStream(
            new BufferedInputStream(new FileInputStream(inClassFiles[i])));
          in.readFully(data);
          in.close();
          blob = BBlob.make(data);
          robot.getRobotCode().addInnerClassFile(className, blob);
        }
      }
      // Remembered so cleanup deletes these inner class files as well.
      this.innerClassFiles = (File[])files.trim();

      robot.getRobotCode().setDependencies(deps);
      robot.setChecksum(this.checksum);
    }
  }

  /**
   * Editor whose source is being compiled.
   */
  protected BProvisioningRobotEditor editor;

  /**
   * className is the className used during the
   * last compilation.
   */
  protected String className = null;

  /**
   * submitOnSuccess is true if a compile has been scheduled
   * with the side effect of submitting the job on success,
   * otherwise false.
   */
  protected boolean submitOnSuccess = false;

  /**
   * temp directory location.
   */
  protected File temp = null;

  /**
   * Java source file location.
   */
  protected File java = null;

  /**
   * Java compiled class file location.
   */
  protected File classFile = null;
protected File[] innerClassFiles;

  /**
   * checksum is the checksum identifying the
   * compiled class.
   */
  protected int checksum = 0;
}
