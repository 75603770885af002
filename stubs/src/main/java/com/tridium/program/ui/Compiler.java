// Stand-in for the Niagara framework's Compiler: the program compiler's command line (javac, which the console runs with
// the JDK's javax.tools) against the modules' classes, and the module jar filter.
package com.tridium.program.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class Compiler
{
  private Compiler() {}
  public static class JarFilenameFilter implements FilenameFilter
  {
    public boolean accept(File dir, String name) { return name.endsWith(".jar"); }
  }
  /** The Java edition code is compiled for. */
  public static Object getDevkitTargetEdition(Object owner, Object cx) { return "8"; }
  /** The javac command line that compiles the source into the directory. */
  public static Object getCompileJavaCommand(String edition, String classpath, String outDir, String source)
  {
    String javac = new File(System.getProperty("java.home"), "bin/javac").getPath();
    return javac + " --release " + edition + " -cp " + classpath + File.pathSeparator + modules() + " -d " + outDir + " " + source;
  }
  /** The modules' classes: the stand-in framework's and this module's lie in one class folder, not in jars under the home. */
  static String modules()
  {
    try { return new File(Compiler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(); }
    catch (Exception e) { return System.getProperty("java.class.path"); }
  }
}
