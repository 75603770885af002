// Stand-in for the Niagara framework's BasicContext: a context that holds facets.
package javax.baja.sys;

public class BasicContext implements Context
{
  public BasicContext() { this(BFacets.NULL); }
  public BasicContext(BFacets facets) { this.facets = facets == null ? BFacets.NULL : facets; }

  public BasicContext(javax.baja.user.BUser user) { this(BFacets.NULL); this.user = user; }

  public BFacets getFacets() { return facets; }
  public javax.baja.user.BUser getUser() { return user; }

  private final BFacets facets;
  private javax.baja.user.BUser user;
}
