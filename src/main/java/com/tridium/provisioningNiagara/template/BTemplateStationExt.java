package com.tridium.provisioningNiagara.template;

import com.tridium.install.BVersion;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;
import com.tridium.provisioningNiagara.BProvisioningStationExt;
import com.tridium.template.file.BNtplFile;

import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BTemplateStationExt is the station extension that acts as the
 * interface point to the template instances deployed on the station.
 *
 * @see  BProvisioningStationExt
 */
public class BTemplateStationExt extends BProvisioningStationExt
{
/*-
class BTemplateStationExt
{
actions
{
    compare( ntplOrd: BOrd ): BVector { flags {[ hidden ]} }
}
}
-*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Action "compare"

  /**
   * Slot for the {@code compare} action.
   * Lists the station's instances of the given template which are older
   * than it: SlotPath-escaped slot path to the deployed BVersion.
   * @see #compare(BOrd)
   */
  public static final Action compare = newAction(Flags.HIDDEN, BOrd.DEFAULT, null);

  /**
   * Invoke the {@code compare} action.
   * @see #compare
   */
  public BVector compare(BOrd ntplOrd) { return (BVector)invoke(compare, ntplOrd, null); }

  //endregion Action "compare"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTemplateStationExt.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public String getDisplayNameInParent(Context cx)
  {
    return Lexicon.make(TYPE.getModule(), cx).getText("TemplateStationExt");
  }

  ////////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////////

  /**
   * Walks the remote station and returns, for each deployed instance of the
   * template at ntplOrd (same uid and vendor) whose version is older than the
   * template's, its SlotPath-escaped slot path mapped to its deployed BVersion.
   * Returns null if the station is not operational or the ord is not a template.
   */
  public BVector doCompare(BOrd ntplOrd, Context cx)
    throws Exception
  {
    // The step returns null rather than an empty vector when the station is unoperational or there
    // is no ord.
    if (isUnoperational() || ntplOrd == null || ntplOrd.isNull()) return null;
    BObject file = ntplOrd.get(this);
    // A non-template target also yields null, so callers must handle null apart from an empty
    // result.
    if (!(file instanceof BNtplFile)) return null;
    BNtplFile template = (BNtplFile)file;

    BFoxProxySession session = BProvisioningNiagaraNetworkExt.getFoxProxySession(getNiagaraStation());
    String interest = "templateCompare" + getNiagaraStation().getStationName();
    // This is engaged outside the try, so a failed engage is never disengaged.
    session.engageNoRetry(interest);
    try
    {
      BVector result = new BVector();
      BComponent root = BOrd.make("station:|slot:/").get(session).asComponent();
      // The remote tree is leased to full depth so the recursive walk reaches every descendant.
      root.lease(Integer.MAX_VALUE);
      collectOlder(root, template, new BVersion(template.getVersion()), result);
      return result;
    }
    finally
    {
      session.disengage(interest);
    }
  }

  /**
   * Recursion goes as deep as the component tree, and a matching instance is still descended into
   * so nested instances are listed too.
   */
  private static void collectOlder(BComponent c, BNtplFile template, BVersion latest, BVector result)
  {
    // A component without templateInfo facets is only searched for children.
    BValue info = c.get(TEMPLATE_INFO);
    if (info instanceof BFacets)
    {
      BFacets f = (BFacets)info;
      // An instance counts only if both uid and vendor match the template's.
      if (template.getUid().equals(f.gets("uid", "")) && template.getVendor().equals(f.gets("vendor", "")))
      {
        // A missing version reads as "0", so such an instance counts as older than any later
        // template version.
        BVersion deployed = new BVersion(f.gets("version", "0"));
        // The check is strictly older: with template 2.1, a deployed 2.0 is listed but a deployed
        // 2.1 is not.
        if (deployed.compareTo(latest) < 0)
          result.add(SlotPath.escape(c.getSlotPath().toString()), deployed);
      }
    }
    BComponent[] kids = c.getChildComponents();
    for (int i = 0; i < kids.length; i++)
      collectOlder(kids[i], template, latest, result);
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("files/ntpl.png");

  /** Name of the slot the template module puts on a deployed template instance's root. */
  static final String TEMPLATE_INFO = "templateInfo";
}
