// Stand-in for the Niagara framework's BConsole: the Workbench console: runs a command line as a process (javac: the JDK's
// compiler through javax.tools) and calls back with its exit code.
package com.tridium.workbench.console;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.*;
import javax.baja.ui.BWidget;

public class BConsole extends BWidget
{
  public interface ExecCallback { void consoleExecDone(BConsole console, int exitCode); }
  public interface HyperlinkInterceptor { boolean consoleHyperlink(File file, int startLine, int startColumn, int endLine, int endColumn); }

  public void exec(String cmd, ExecCallback cb)
  {
    Thread t = new Thread(() ->
    {
      int code;
      try
      {
        List<String> args = new ArrayList<>();
        for (String a : cmd.trim().split("\\s+")) args.add(a);
        if (new File(args.get(0)).getName().equals("javac"))
        {
          // the JDK's compiler, run in this VM through javax.tools
          java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
          code = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, out, out, args.subList(1, args.size()).toArray(new String[0]));
          output.append(out.toString("UTF-8"));
        }
        else
        {
          Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
          try (InputStream in = p.getInputStream())
          {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) >= 0; ) output.append(new String(b, 0, n, "UTF-8"));
          }
          code = p.waitFor();
        }
      }
      catch (Exception e) { output.append(e).append('\n'); code = -1; }
      cb.consoleExecDone(this, code);
    }, "Console");
    t.setDaemon(true);
    t.start();
  }

  public String getOutput() { return output.toString(); }
  public BConsole() {}
  public BConsole(javax.baja.workbench.BWbShell shell) { this.shell = shell; }

  /** Goes to the next compiler error of the output (file:line: error, its source line, the caret under its column):
   *  the shell's active view, if it intercepts hyperlinks, takes the hyperlink to it. */
  public void next()
  {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^(.+\\.java):(\\d+): error: .*\\R.*\\R( *)\\^").matcher(output);
    if (!m.find(nextFrom)) return;
    nextFrom = m.end();
    int line = Integer.parseInt(m.group(2)), column = m.group(3).length() + 1;
    Object view = shell == null ? null : shell.getActiveView();
    if (view instanceof HyperlinkInterceptor) ((HyperlinkInterceptor)view).consoleHyperlink(new File(m.group(1)), line, column, line, column);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConsole.class);
  private final StringBuffer output = new StringBuffer();
  private javax.baja.workbench.BWbShell shell;
  private int nextFrom;
}
