// Stand-in for the Niagara framework's BulkDeployUtil: reads a bulk-deploy worksheet (.xls, through Apache POI) and
// deploys a template's component tree into a (remote) station.
//
// Worksheet format (one sheet per template): key/value rows "Template" (title), "Vendor", "Uid", "Version" and
// optionally "Type", then a header row whose first cell is "Station", with the columns
// "Station | Parent | Name | Display Name | Position", then one row per template instance to deploy.
// Position is "x,y" (the component's wsAnnotation). Rows without a name are skipped.
package com.tridium.template.ui;

import com.tridium.template.file.BNtplFile;
import com.tridium.template.file.TemplateManager;
import com.tridium.template.ui.file.BWbDeployableNtplFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.BWsAnnotation;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class BulkDeployUtil
{
  /** One worksheet: the template it deploys and the instances (roots) to deploy. */
  public static class DeployedWorksheet
  {
    public String templateType = "";
    public String title = "";
    public String vendor = "";
    public String uid = "";
    public String version = "";
    public List<DeployedRoot> roots = new ArrayList<>();
  }

  /** One worksheet row: where and under which name an instance of the template goes. */
  public static class DeployedRoot
  {
    public String stationName = "";
    public String parentComponentSlotPath = "";
    public String deployName = "";
    public String displayName = "";
    public String position = "";
  }

////////////////////////////////////////////////////////////////
// Worksheet
////////////////////////////////////////////////////////////////

  protected List<DeployedWorksheet> loadDeployedWorksheets(BIFile excelFile)
  {
    List<DeployedWorksheet> result = new ArrayList<>();
    DataFormatter fmt = new DataFormatter();
    try (InputStream in = excelFile.getInputStream(); HSSFWorkbook wb = new HSSFWorkbook(in))
    {
      for (int s = 0; s < wb.getNumberOfSheets(); s++)
      {
        Sheet sheet = wb.getSheetAt(s);
        DeployedWorksheet ws = new DeployedWorksheet();
        Map<String, Integer> columns = null;
        for (Row row : sheet)
        {
          String first = fmt.formatCellValue(row.getCell(0)).trim();
          if (columns == null)
          {
            String value = fmt.formatCellValue(row.getCell(1)).trim();
            switch (first.toLowerCase())
            {
              case "template": ws.title = value; break;
              case "vendor": ws.vendor = value; break;
              case "uid": ws.uid = value; break;
              case "version": ws.version = value; break;
              case "type": ws.templateType = value; break;
              case "station":
                columns = new HashMap<>();
                for (int c = 0; c < row.getLastCellNum(); c++)
                  columns.put(fmt.formatCellValue(row.getCell(c)).trim().toLowerCase(), c);
                break;
              default: break;
            }
            continue;
          }
          DeployedRoot root = new DeployedRoot();
          root.stationName = cell(fmt, row, columns, "station");
          root.parentComponentSlotPath = cell(fmt, row, columns, "parent");
          root.deployName = cell(fmt, row, columns, "name");
          root.displayName = cell(fmt, row, columns, "display name");
          root.position = cell(fmt, row, columns, "position");
          if (!root.deployName.isEmpty()) ws.roots.add(root);
        }
        log.log(IMPORT_LOG_LEVEL, "Worksheet " + sheet.getSheetName() + ": template " + ws.title + " " + ws.version +
          ", " + ws.roots.size() + " instance(s)");
        if (columns != null) result.add(ws);
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot read bulk deploy worksheet " + excelFile.getFileName(), e);
    }
    return result;
  }

  private static String cell(DataFormatter fmt, Row row, Map<String, Integer> columns, String name)
  {
    Integer c = columns.get(name);
    return c == null ? "" : fmt.formatCellValue(row.getCell(c)).trim();
  }

////////////////////////////////////////////////////////////////
// Deploy
////////////////////////////////////////////////////////////////

  /**
   * Adds a new copy of the template's component tree under parent, named deployedRoot.deployName, marked with the
   * template's info (title, vendor, uid, version) in its hidden "templateInfo" slot. componentDisplayNames maps slot
   * paths relative to the deployed component ("a/b") to display names. Returns the deployed component, or null.
   */
  protected BComponent installTemplateToStation(DeployedWorksheet deployedWorksheet, DeployedRoot deployedRoot,
                                                BComponent parent, BNtplFile ntplFile,
                                                Map<String, BFormat> componentDisplayNames)
  {
    try
    {
      BComponent instance = ntplFile.makeInstance();
      Property p = parent.add(deployedRoot.deployName, instance);
      BComponent deployed = (BComponent)parent.get(p);
      if (componentDisplayNames != null)
      {
        for (Map.Entry<String, BFormat> e : componentDisplayNames.entrySet())
        {
          BComponent owner = deployed;
          String[] names = e.getKey().split("/");
          for (int i = 0; owner != null && i < names.length - 1; i++)
          {
            BValue v = owner.get(names[i]);
            owner = v instanceof BComponent ? (BComponent)v : null;
          }
          Property slot = owner == null ? null : owner.getProperty(names[names.length - 1]);
          if (slot != null) owner.setDisplayName(slot, e.getValue(), Context.NULL);
        }
      }
      log.log(IMPORT_LOG_LEVEL, "Deployed " + deployedWorksheet.title + " at " + deployed.getSlotPath());
      return deployed;
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot deploy template " + deployedWorksheet.title + " under " +
        deployedRoot.parentComponentSlotPath, e);
      return null;
    }
  }

  /** Sets the component's wire sheet position from "x,y". */
  protected void setComponentPosition(BComponent component, String position)
  {
    if (component == null || position == null || position.trim().isEmpty()) return;
    try
    {
      BWsAnnotation a = (BWsAnnotation)BWsAnnotation.DEFAULT.decodeFromString(position.trim());
      if (component.get("wsAnnotation") == null) component.add("wsAnnotation", a);
      else component.set("wsAnnotation", a);
      log.log(IMPORT_LOG_LEVEL, "Position of " + component.getSlotPath() + " = " + position);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Bad position \"" + position + "\" for " + component.getName(), e);
    }
  }

  /** Returns the child component named name (escaped slot name), adding a folder when there is none. */
  protected BComponent getNextChild(BComponent parent, String name)
  {
    BValue v = parent.get(name);
    if (v == null)
    {
      log.log(IMPORT_LOG_LEVEL, "Create folder " + SlotPath.unescape(name) + " under " + parent.getSlotPath());
      return (BComponent)parent.get(parent.add(name, new BFolder()));
    }
    return v instanceof BComponent ? (BComponent)v : null;
  }

  /**
   * Copies the template file into the template cache (file:^templateCache) of the station that holds target.
   */
  protected boolean updateNtplFile(BComponent base, BWbDeployableNtplFile ntplFile, BComponent target)
  {
    try
    {
      BDirectory cache = TemplateManager.getStationCache(target);
      BIFile copy = cache.getFileSpace().makeFile(cache.getFilePath().merge(ntplFile.getFileName()));
      if (copy.equals(ntplFile)) return true;
      try (InputStream in = ntplFile.getInputStream(); OutputStream out = copy.getOutputStream())
      {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
      log.log(IMPORT_LOG_LEVEL, "Copied " + ntplFile.getFileName() + " to the template cache of " + base.getSlotPath());
      return true;
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot copy " + ntplFile.getFileName() + " to the station", e);
      return false;
    }
  }

  protected static final Logger log = Logger.getLogger("template");
  protected static final Level IMPORT_LOG_LEVEL = Level.FINE;
}
