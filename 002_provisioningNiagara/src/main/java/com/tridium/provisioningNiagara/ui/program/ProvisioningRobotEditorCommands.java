package com.tridium.provisioningNiagara.ui.program;

import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * ProvisioningRobotEditorCommands holds the commands of the
 * robot editor: compile, compile and submit, and the text
 * commands (find, replace, goto) the editor's invokeCommand numbers.
 */
public class ProvisioningRobotEditorCommands
{
  public ProvisioningRobotEditorCommands(BProvisioningRobotEditor editor)
  {
    this.editor = editor;
    compile = new CompileCommand("ProvisioningRobotEditor.compile", false);
    compileAndSubmit = new CompileCommand("ProvisioningRobotEditor.compileAndSubmit", true);
    find = new TextCommand("ProvisioningRobotEditor.find", 6);
    findPrev = new TextCommand("ProvisioningRobotEditor.findPrev", 7);
    findNext = new TextCommand("ProvisioningRobotEditor.findNext", 8);
    replace = new TextCommand("ProvisioningRobotEditor.replace", 9);
    gotoLine = new TextCommand("ProvisioningRobotEditor.goto", 10);
  }

////////////////////////////////////////////////////////////////
// Menus and tool bar
////////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus()
  {
    BMenu menu = new BMenu(lex.getText("ProvisioningRobotEditor.menu"));
    menu.add("compile", compile);
    menu.add("compileAndSubmit", compileAndSubmit);
    menu.addSeparator();
    menu.add("find", find);
    menu.add("findPrev", findPrev);
    menu.add("findNext", findNext);
    menu.add("replace", replace);
    menu.add("goto", gotoLine);
    return new BMenu[] { menu };
  }

  public BToolBar getViewToolBar()
  {
    BToolBar bar = new BToolBar();
    bar.add("compile", compile);
    bar.add("compileAndSubmit", compileAndSubmit);
    return bar;
  }

  public Command getCompileCommand() { return compile; }
  public Command getCompileAndSubmitCommand() { return compileAndSubmit; }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  /**
   * Compile the robot; on success, optionally submit it as a job.
   */
  private class CompileCommand extends Command
  {
    CompileCommand(String keyBase, boolean submit)
    {
      super(editor, lex, keyBase);
      this.submit = submit;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      editor.compiler.compile(submit);
      return null;
    }

    private boolean submit;
  }

  /**
   * A text command of the editor, by the number its invokeCommand knows.
   */
  private class TextCommand extends Command
  {
    TextCommand(String keyBase, int id)
    {
      super(editor, lex, keyBase);
      this.id = id;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      return editor.invokeCommand(id);
    }

    private int id;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");

  private BProvisioningRobotEditor editor;
  private Command compile;
  private Command compileAndSubmit;
  private Command find;
  private Command findPrev;
  private Command findNext;
  private Command replace;
  private Command gotoLine;
}
