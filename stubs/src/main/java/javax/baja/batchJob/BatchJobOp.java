// Stand-in for the Niagara framework's BatchJobOp: the context one run of a batch job carries through its stages.
package javax.baja.batchJob;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

public class BatchJobOp
  implements Context
{
  public BatchJobOp(Context cx) { this.cx = cx; }

  public BFacets getFacets() { return cx == null ? BFacets.NULL : cx.getFacets(); }

  private final Context cx;
}
