// Stand-in for the Niagara framework's CommandArtifact: what an invoked command leaves for undo and redo.
package javax.baja.ui;

public interface CommandArtifact
{
  default void undo() throws Exception {}
  default void redo() throws Exception {}
}
