// Stand-in for the Niagara framework's OrdQuery: one "scheme:body" part of an ord.
package javax.baja.naming;

public interface OrdQuery
{
  String getScheme();
  String getBody();
}
