// Stand-in for the Niagara framework's Context: facets and user that travel with a call.
package javax.baja.sys;

public interface Context
{
  Context NULL = new BasicContext();

  BFacets getFacets();


  default javax.baja.user.BUser getUser() { return null; }
}
