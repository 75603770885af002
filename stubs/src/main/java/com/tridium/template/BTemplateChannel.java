// Stand-in for the Niagara framework's BTemplateChannel: the fox channel "template". upgradeTemplate(slotPath) asks
// the remote station to upgrade the deployed template instance at slotPath to the newest version of its template
// (same uid and vendor) in the station's own template cache (file:^templateCache), and returns the job's messages.
package com.tridium.template;

import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.install.BVersion;
import com.tridium.template.file.BNtplFile;
import com.tridium.template.file.TemplateManager;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTemplateChannel extends BFoxChannel
{
  public static final Type TYPE = Sys.loadType(BTemplateChannel.class);
  public Type getType() { return TYPE; }

  public BTemplateChannel() { super("template"); }

////////////////////////////////////////////////////////////////
// Client
////////////////////////////////////////////////////////////////

  public String[] upgradeTemplate(String slotPath)
    throws Exception
  {
    FoxRequest request = makeRequest(CMD_upgradeTemplate);
    request.add("slotPath", slotPath);
    return sendSync(request).listStrings("message");
  }

////////////////////////////////////////////////////////////////
// Server
////////////////////////////////////////////////////////////////

  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    if (!CMD_upgradeTemplate.equals(request.command)) throw new InvalidCommandException(request.command);
    FoxResponse response = new FoxResponse(request);
    for (String m : upgrade(request.getString("slotPath"))) response.add("message", m);
    return response;
  }

  /** Replaces the instance by a new copy of the newest cached version, keeping its name, flags, facets and position. */
  private List<String> upgrade(String slotPath)
  {
    List<String> messages = new ArrayList<>();
    final BComponent station = Sys.getStation();
    try
    {
      BComponent instance = BOrd.make("station:|" + slotPath).get(station).asComponent();
      BValue info = instance.get("templateInfo");
      if (!(info instanceof BFacets))
      {
        messages.add("Job failed: " + slotPath + " is not a template instance");
        return messages;
      }
      BFacets f = (BFacets)info;
      String from = f.gets("version", "0");
      TemplateManager.TemplateInfo latest = new TemplateManager()
      {
        protected BDirectory getTemplateDir()
        {
          try { return getStationCache(station); }
          catch (Exception e) { return null; }
        }
      }.getTemplate(f.gets("uid", ""), f.gets("vendor", ""));
      if (latest == null)
      {
        messages.add("Job failed: template " + f.gets("title", "") + " is not in the station's template cache");
        return messages;
      }
      if (new BVersion(latest.getVersion()).compareTo(new BVersion(from)) <= 0)
      {
        messages.add(slotPath + " is at version " + from + ": nothing to upgrade");
        messages.add("Job complete");
        return messages;
      }
      messages.add("Upgrading " + slotPath + " from " + from + " to " + latest.getVersion());
      BNtplFile file = latest.getNtplFile();
      BComponent fresh = file.makeInstance();
      BValue position = instance.get("wsAnnotation");
      if (position != null) fresh.add("wsAnnotation", position.newCopy());
      BComponent parent = (BComponent)instance.getParent();
      Property p = instance.getPropertyInParent();
      String name = p.getName();
      int flags = parent.getFlags(p);
      BFacets facets = parent.getSlotFacets(p);
      parent.remove(p);
      parent.add(name, fresh, flags, facets, null);
      messages.add("Upgraded " + slotPath + " to " + f.gets("title", "") + " " + latest.getVersion());
      messages.add("Job complete");
    }
    catch (Exception e)
    {
      messages.add("Job failed: " + e);
    }
    return messages;
  }

  static final String CMD_upgradeTemplate = "upgradeTemplate";
}
