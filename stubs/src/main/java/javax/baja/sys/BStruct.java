// Stand-in for the Niagara framework's BStruct: a complex of frozen properties only, copied by value.
package javax.baja.sys;

public abstract class BStruct extends BComplex
{
  public static final Type TYPE = Sys.loadType(BStruct.class);
}
