/*
 * Builds two commands for the robot editor that both run its compiler, one of them also submitting
 * the result. They are exposed through a view menu and a tool bar.
 */
package com.tridium.provisioningNiagara.ui.program;

import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * ProvisioningRobotEditorCommands holds the commands of the
 * robot editor: compile, and compile and submit.
 */
public class ProvisioningRobotEditorCommands
{
  public ProvisioningRobotEditorCommands(BProvisioningRobotEditor editor)
  {
    // Set before the commands are built, because each command's constructor passes editor to its
    // superclass; in the other order, both commands would get a null owner.
    this.editor = editor;
    compile = new CompileCommand("ProvisioningRobotEditor.compile", false);
    compileAndSubmit = new CompileCommand("ProvisioningRobotEditor.compileAndSubmit", true);
  }

////////////////////////////////////////////////////////////////
// Menus and tool bar
////////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus()
  {
    BMenu menu = new BMenu(lex.getText("ProvisioningRobotEditor.menu"));
    // The same two Command objects back both this menu and the tool bar built below.
    menu.add("compile", compile);
    menu.add("compileAndSubmit", compileAndSubmit);
    return new BMenu[] { menu };
  }

  /**
   * A new tool bar is built on each call, while its commands stay the shared ones.
   */
  public BToolBar getViewToolBar()
  {
    BToolBar bar = new BToolBar();
    bar.add("compile", compile);
    bar.add("compileAndSubmit", compileAndSubmit);
    return bar;
  }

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

    /**
     * Runs the editor's compiler with the submit flag, false for compile and true for compile and
     * submit, and returns no artifact.
     */
    public CommandArtifact doInvoke()
      throws Exception
    {
      editor.compiler.compile(submit);
      return null;
    }

    private boolean submit;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");

  private BProvisioningRobotEditor editor;
  private Command compile;
  private Command compileAndSubmit;
}
