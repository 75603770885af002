/*
 * Filters rows of a station software table and builds such filters through a dialog. There are two
 * tests, each switched on separately: status codes kept in the int array statusValues, and part
 * name patterns that either include or exclude matches. statusValues is mirrored in the
 * statusString property as '|'-joined display texts, and is synced both ways. includeStatus and
 * excludeStatus rewrite the string, and a change to the string is parsed back through changed(),
 * with the formatting flag stopping the echo. Parsed name patterns are cached until
 * partNamePattern changes. getFilter shows a modal prompt and returns a new filter, or null on
 * cancel.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.install.BPartInstallStatus;
import com.tridium.ui.BOptionDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Array;
import javax.baja.util.IFilter;
import javax.baja.util.PatternFilter;
import javax.baja.util.TextUtil;

/**
 * BStationSoftwareFilter implements both a filter ui and the data structures
 * necessary for filtering.
 */
public class BStationSoftwareFilter
  extends BComponent
  implements IFilter
{
  public boolean getIsStatusEnabled() { return getBoolean(isStatusEnabled); }

  /**
   * When false, acceptStatus passes every row.
   */
  public static final Property isStatusEnabled = newProperty(0, false, null);

  public void setIsStatusEnabled(boolean b) { setBoolean(isStatusEnabled, b, null); }
  
  public String getStatusString() { return getString(statusString); }

  /**
   * Stored form of the status selection: one display text per distinct text, joined by '|'. One
   * text can stand for several codes.
   */
  public static final Property statusString = newProperty(0, "", null);

  public void setStatusString(String s) { setString(statusString, s, null); }
  
  public boolean getIsNameEnabled() { return getBoolean(isNameEnabled); }

  public static final Property isNameEnabled = newProperty(0, false, null);

  public void setIsNameEnabled(boolean b) { setBoolean(isNameEnabled, b, null); }
  
  public String getPartNamePattern() { return getString(partNamePattern); }

  /**
   * Lower-cased and parsed by PatternFilter.parseList into the cached nameFilters.
   */
  public static final Property partNamePattern = newProperty(0, "", null);

  public void setPartNamePattern(String s) { setString(partNamePattern, s, null); }
  
  public boolean getPartNameExclude() { return getBoolean(partNameExclude); }

  /**
   * When true, a name match rejects the row instead of keeping it.
   */
  public static final Property partNameExclude = newProperty(0, false, null);

  public void setPartNameExclude(boolean b) { setBoolean(partNameExclude, b, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSoftwareFilter.class);

  /**
   * Starts with no codes, so statusString is formatted as empty; if status filtering is then
   * enabled, every row that reaches acceptStatus is rejected.
   */
  public BStationSoftwareFilter() { statusValues = new int[0]; formatStatusString(); }
  
  public final boolean accept(Object o)
  {
    // Any object that is not a SoftwareTableRow throws ClassCastException.
    SoftwareTableRow row = (SoftwareTableRow)o;
    
    // Only unchanged rows whose status is not 3, 12 or 4 go through the subordinate filters:
    
    if (row.getInstallStatus() == BPartInstallStatus.noChange && 
        row.getStatus() != SoftwareTableModel.STATUS_EARLIER &&
        row.getStatus() != SoftwareTableModel.STATUS_EARLIER_COMMISSION &&
        row.getStatus() != SoftwareTableModel.STATUS_DIFFERENT)
    {
      // Both tests must pass, and a disabled test always passes.
      return acceptStatus(row) 
        && acceptName(row);
    }
    
    // All other rows are never filtered out:
        
    return true;
  }
  
  /**
   * Reports true when at least one of the two tests is switched on.
   */
  public boolean getIsEnabled() { return getIsStatusEnabled() || getIsNameEnabled(); }

  protected synchronized boolean acceptStatus(SoftwareTableRow row)
  {
    if (!getIsStatusEnabled()) { return true; }
  
    // Example: with statusValues {A, B}, a row with status B is accepted and a row with status C
    // is rejected.
    for (int i=0; i<statusValues.length; i++)
    {
      if (row.getStatus() == statusValues[i]) { return true; }
    }
    
    return false;
  }

  protected boolean acceptName(SoftwareTableRow row)
  {
    if (!getIsNameEnabled()) { return true; }
    
    // A null part name is matched as the empty string.
    String installableName = row.getPartName() == null ? "" : row.getPartName();
    
    PatternFilter[] filters = getNameFilters();
    boolean         accept  = false;
    for (int i = 0; i < filters.length; i++)
    {
      // Both the name and the pattern are lower-cased, so matching ignores case.
      if (filters[i].accept(TextUtil.toLowerCase(installableName)))
      {
        accept = true;
        break;
      }
    }
    
    // Example: the pattern matches "foo" and exclude is on, so that row is rejected and rows whose
    // names do not match are kept.
    return getPartNameExclude() ? !accept : accept;
  }

    
  /**
   * Popup a dialog and ask the user for a new filter.
   */
  public static BStationSoftwareFilter getFilter(BWidget parent, BStationSoftwareFilter filter)
  {
    // The prompt starts from the given filter, or from defaults when that filter is null.
    Prompt prompt = new Prompt(parent, filter);

    BOptionDialog dialog = new BOptionDialog(parent,
      TYPE.getModule().getLexicon().getText("StationSoftwareFilter.dlgTitle"),
      prompt.getPane(),
      BDialog.OK_CANCEL,
      null,
      null);
      
    dialog.getOkButton().setText(TYPE.getModule().getLexicon().getText("StationSoftwareFilter.applyButton"));
      
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    
    // Cancelling returns null rather than a filter.
    if (dialog.getResult() == BDialog.OK)
    {
      return prompt.getFilter();
    }
    else
    {
      return null;
    }
  }
  
  public PatternFilter[] getNameFilters()
  {
    // Parsed on first use; changed() clears it when partNamePattern changes.
    if (nameFilters == null)
    {
      nameFilters = PatternFilter.parseList(TextUtil.toLowerCase(getPartNamePattern()));
    }
    return nameFilters;
  }

  public synchronized void includeStatus(int status) { includeStatus(new int[] { status }); }
  /**
   * The three special codes are skipped, because accept passes those rows anyway, and codes
   * already present are skipped too. New codes go at the front: including B in {A} gives {B, A}.
   */
  public synchronized void includeStatus(int[] codes)
  {
    boolean changed = false;
    for (int i=0;i < codes.length; i++)
    {
      if (codes[i] != SoftwareTableModel.STATUS_EARLIER &&
          codes[i] != SoftwareTableModel.STATUS_EARLIER_COMMISSION &&
          codes[i] != SoftwareTableModel.STATUS_DIFFERENT)
      {
        if (indexOfStatus(codes[i]) < 0)
        {
          int[] newValues = new int[statusValues.length + 1];
          newValues[0] = codes[i];
          System.arraycopy(statusValues, 0, newValues, 1, statusValues.length);
          statusValues = newValues;
          changed = true;
        }
      }
    }
    // The string is rewritten only when the array actually changed.
    if (changed) { formatStatusString(); }
  }

  public synchronized void excludeStatus(int status) { excludeStatus(new int[] { status }); }
  public synchronized void excludeStatus(int[] codes)
  {
    boolean changed = false;
    for (int i=0; i < codes.length; i++)
    {
      if (codes[i] != SoftwareTableModel.STATUS_EARLIER &&
          codes[i] != SoftwareTableModel.STATUS_EARLIER_COMMISSION &&
          codes[i] != SoftwareTableModel.STATUS_DIFFERENT)
      {
        int index = indexOfStatus(codes[i]);
        if (index >= 0)
        {
          // Example: removing B at index 1 from {A, B, C} copies A, then copies C into index 1,
          // giving {A, C}.
          int[] newValues = new int[statusValues.length-1];
          if (index > 0) { System.arraycopy(statusValues, 0, newValues, 0, index); }
          if (index < statusValues.length - 1) { System.arraycopy(statusValues, index+1, newValues, index, statusValues.length - index - 1); }
          statusValues = newValues;
          changed = true;
        }
      }
    }
    if (changed) { formatStatusString(); }
  }
  
  private synchronized int indexOfStatus(int status)
  {
    for (int i=0; i < statusValues.length; i++) 
    {
      if (statusValues[i] == status) { return i; }
    }
    // -1 means the code is absent.
    return -1;
  }

  public String[] getStatusStrings()
  {
    return TextUtil.split(getStatusString(), '|');
  }

  /**
   * Offers six texts in the dialog's check list. Some codes share a text (SAME with LATER and
   * EQUIVALENT, BAD_TARGET with BOTH_BAD), so checking one entry selects all of its codes through
   * stringToStatus.
   */
  public static String[] getAvailableStrings()
  {
    return new String[] 
    { 
      statusToString(SoftwareTableModel.STATUS_NOT_INSTALLED),
      statusToString(SoftwareTableModel.STATUS_NOT_INSTALLED_COMMISSION),
      statusToString(SoftwareTableModel.STATUS_SAME),
      statusToString(SoftwareTableModel.STATUS_BAD_INSTALLABLE),
      statusToString(SoftwareTableModel.STATUS_BAD_TARGET),
      statusToString(SoftwareTableModel.STATUS_NO_LOCAL)
    };
  }
  
  public static String statusToString(int status)
  {
    switch(status)
    {
      case SoftwareTableModel.STATUS_LATER:
      case SoftwareTableModel.STATUS_SAME:
      case SoftwareTableModel.STATUS_EQUIVALENT:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.upToDate");
      case SoftwareTableModel.STATUS_NOT_INSTALLED:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.notInstalled");
      case SoftwareTableModel.STATUS_BAD_INSTALLABLE:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.badInstallable");
      case SoftwareTableModel.STATUS_BAD_TARGET:
      case SoftwareTableModel.STATUS_BOTH_BAD:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.badTarget");
      case SoftwareTableModel.STATUS_NO_LOCAL:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.noLocal");
      case SoftwareTableModel.STATUS_NOT_INSTALLED_COMMISSION:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.needCommissioningMissing");
      // Any code without a case gives the empty string.
      default:
        return "";
    }
  }

  public static int[] stringToStatus(String string)
  {
    // Gives every code registered under that text. For the up-to-date text these are LATER, SAME
    // and EQUIVALENT, in registration order. An unknown text gives an empty array.
    Array row = (Array)getStatusTextMap().get(string);
    if (row == null) { return new int[0]; }
    int[] retval = new int[row.size()];
    for (int i = 0; i < row.size(); i++) 
    {
      retval[i] = ((Integer)row.get(i)).intValue();
    }
    return retval;
  }
  
  private static Map getStatusTextMap()
  {
    // A bit tricky - multiple statusValues map to a single string:
    
    if (statusTextMap == null)
    {
      // Built once, on first use.
      statusTextMap = new HashMap();

      // The order of these calls sets the order of the codes inside each entry.
      updateStatusMapEntry(SoftwareTableModel.STATUS_NONE, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_LATER, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_SAME, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_EQUIVALENT, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_NOT_INSTALLED, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_NOT_INSTALLED_COMMISSION, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_BAD_INSTALLABLE, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_BAD_TARGET, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_BOTH_BAD, statusTextMap);
      updateStatusMapEntry(SoftwareTableModel.STATUS_NO_LOCAL, statusTextMap);
    }
    return statusTextMap;
  }
  
  private static void updateStatusMapEntry(int status, Map map) 
  {
    String key = statusToString(status);
    Array row = (Array)map.get(key);
    if (row == null) 
    {
      row = new Array();
      map.put(key, row);
    }
    row.add(new Integer(status));
  }
  
  public void parseStatusString()
  {
    // formatStatusString sets statusString, which calls changed() and so this method. The flag
    // makes that call return early, so the array just written is not rebuilt from its own string.
    if (formatting) { return; }
    
    // statusString is a static Property, so this lock is shared by every instance.
    synchronized(statusString)
    {
      String[] statii = getStatusStrings();
      // A temporary buffer of 50 slots, cut down at 444 to the number actually filled.
      int [] statusCodes = new int[50];
      int index = 0;
      for (int i=0; i < statii.length; i++)
      {
        // Texts not found in the map add no codes.
        int[] codes = stringToStatus(statii[i]);
        for (int j=0; j < codes.length; j++)
        {
          statusCodes[index++] = codes[j];
        }
      }
      int[] newCodes = new int[index];
      System.arraycopy(statusCodes, 0, newCodes, 0, index);
      statusValues = newCodes;
    }
  }
  
  public void formatStatusString()
  {
    synchronized(statusString)
    {
      formatting = true;
      
      StringBuffer text = new StringBuffer();
      // The set keeps one copy of codes that share a text, so each text appears once. The output
      // order follows set iteration, not statusValues.
      HashSet set = new HashSet();
      for (int i=0; i<statusValues.length; i++)
      {
        String statString = statusToString(statusValues[i]);
        set.add(statString);
      }
      
      Iterator iter = set.iterator();
      while(iter.hasNext())
      {
        if (text.length()>0) { text.append("|"); }
        text.append(iter.next());
      }
      
      // Runs changed(), which the formatting flag turns into a no-op for the status string.
      setStatusString(text.toString());
      formatting = false;
    }
  }

  public void changed(Property property, Context context)
  {
    // Keeps statusValues matching the string, and drops the cached patterns so that getNameFilters
    // parses them again.
    if (property == statusString) { parseStatusString(); }
    if (property == partNamePattern) { nameFilters = null; }
  }
  
  private boolean formatting = false;
  private int[] statusValues;
  private static Map statusTextMap = null;
  private PatternFilter[] nameFilters = null;
  
  /**
   * Enables or disables a group of widgets according to its toggle state. The constructor calls
   * invoke() so the initial state applies at once. Prompt.getFilter reads these enabled states as
   * the new filter's enable flags.
   */
  private static class EnableCommand extends ToggleCommand
  {
    private BWidget[] widgets;
    public EnableCommand(BWidget parent, BWidget[] toggleWidgets, boolean selected, String key)
    {
      super(parent, TYPE.getModule(), key);
      widgets = toggleWidgets;
      setSelected(selected);
      invoke();
    }
    public CommandArtifact doInvoke()
    {
      for (int i=0; i<widgets.length; i++)
      {
        widgets[i].setEnabled(isSelected());
      }
      return null;
    }
  }
  
  private static class CheckAllCommand extends Command
  {
    private BCheckList statusCheckList;
    public CheckAllCommand(BWidget parent, BCheckList list)
    {
      super(parent, TYPE.getModule(), "StationSoftwareFilter.CheckAllCommand");
      statusCheckList = list;
    }
    public CommandArtifact doInvoke()
    {
      for (int i=0; i<statusCheckList.getItemCount(); i++)
      {
        // Selects every item in the list.
        statusCheckList.getSelection().select(i);
      }
      return null;
    }
  }
  
  private static class ClearCommand extends Command
  {
    private BCheckList statusCheckList;
    public ClearCommand(BWidget parent, BCheckList list)
    {
      super(parent, TYPE.getModule(), "StationSoftwareFilter.ClearCommand");
      statusCheckList = list;
    }
    public CommandArtifact doInvoke()
    {
      statusCheckList.getSelection().deselectAll();
      return null;

    }
  }
  
  /**
   * Does nothing on its own; only its selected state is read, as part of the radio pair in Prompt.
   */
  private static class ExcludeCommand extends ToggleCommand
  {
    public ExcludeCommand(BWidget parent)
    {
      super(parent, TYPE.getModule(), "StationSoftwareFilter.ExcludeCommand");
    }
        
    public CommandArtifact doInvoke() { return null; }
  }

  private static class IncludeCommand extends ToggleCommand
  {
    public IncludeCommand(BWidget parent)
    {
      super(parent, TYPE.getModule(), "StationSoftwareFilter.IncludeCommand");
    }
    
    public CommandArtifact doInvoke() { return null; }
  }


  private static class StatusListModel
    extends ListModel // simple application of ListModel to display a list of available statusValues text. 
  {
    /**
     * The texts are fixed when the model is constructed.
     */
    private String[] strings = BStationSoftwareFilter.getAvailableStrings();

    public StatusListModel() {}

    public int getItemCount() { return strings.length; }
    public Object getItem(int index) { return strings[index]; }
  }
  
  /**
   * Builds the dialog pane from an existing filter and reads the widget state back into a new
   * filter.
   */
  private static class Prompt
  {
    private BCheckList statusCheckList;
    private BTextField installableNameTextField;
    private BRadioButton includeButton;
    private BGridPane pane = new BGridPane(1);
    
    private Prompt(BWidget parent, BStationSoftwareFilter filter)
    {
      BGridPane grid = new BGridPane(3);
      grid.setRowGap(6);
      grid.setColumnAlign(BHalign.fill);
      // A null filter is replaced by defaults: both tests off, no codes, an empty pattern and
      // include mode.
      if (filter == null) { filter = new BStationSoftwareFilter(); }
      
      statusCheckList = new BCheckList();
      statusCheckList.setModel(new StatusListModel());
      
      ListSelection selection = statusCheckList.getSelection();
      
      String[] selectedStrings = filter.getStatusStrings();
      HashSet set = new HashSet();
      for (int i=0; i < selectedStrings.length; i++)
      {
        set.add(selectedStrings[i]);
      }

      // Checks each item whose text appears in the filter's statusString.
      for (int i=0; i < statusCheckList.getItemCount(); i++) // check selections in list
      {
        if (set.contains(statusCheckList.getItem(i)))
        {
          selection.select(i);
        }
      }
      
      BButton checkAllBtn = new BButton(new CheckAllCommand(parent, statusCheckList));
      BButton clearBtn = new BButton(new ClearCommand(parent, statusCheckList));
      
      // The checkbox enables or disables the list and both buttons, starting from the filter's
      // status flag.
      ToggleCommand command = new EnableCommand(parent, new BWidget[] { statusCheckList, 
        checkAllBtn, clearBtn }, filter.getIsStatusEnabled(), "InstallerTableFilterPrompt.enableStatus");
      
      BCheckBox enableStatusBox = new BCheckBox(command);
      grid.add(null, enableStatusBox);
      grid.add(null, statusCheckList);
      BGridPane btnAlign = new BGridPane(1);
      btnAlign.setColumnAlign(BHalign.fill);
      btnAlign.setHalign(BHalign.left);
      btnAlign.add(null, checkAllBtn);
      btnAlign.add(null, clearBtn);
      grid.add(null, btnAlign);
            
      installableNameTextField = new BTextField(filter.getPartNamePattern());
      ToggleCommandGroup group = new ToggleCommandGroup();
      BGridPane inExBtnArea = new BGridPane(1);
      command = new IncludeCommand(parent);
      includeButton = new BRadioButton(command);
      inExBtnArea.add(null, includeButton);
      group.add(command);
      // Include is selected unless the filter is in exclude mode.
      command.setSelected(!filter.getPartNameExclude());
      BRadioButton excludeButton = new BRadioButton(command = new ExcludeCommand(parent));
      inExBtnArea.add(null, excludeButton);
      group.add(command);
      command.setSelected(filter.getPartNameExclude());

      command = new EnableCommand(parent, new BWidget[] { 
        installableNameTextField, includeButton, excludeButton }, filter.getIsNameEnabled(), 
        "InstallerTableFilterPrompt.enableName");
      
      BCheckBox enableNameFilterBox = new BCheckBox(command);
      grid.add(null, enableNameFilterBox);
      grid.add(null, installableNameTextField);
      grid.add(null, inExBtnArea);

      pane.add(null, grid);
    }
    
    public BGridPane getPane() { return pane; }

    protected BStationSoftwareFilter getFilter()
    {
      // Always a new filter; the one passed to the prompt is left unchanged.
      BStationSoftwareFilter filter = new BStationSoftwareFilter();
      // The enable flag comes from the widget's enabled state, which EnableCommand sets.
      filter.setIsStatusEnabled(statusCheckList.isEnabled());
      for (int i = 0; i < statusCheckList.getItemCount(); i++) // include the status codes of each checked string
      {
        if (statusCheckList.getSelection().isSelected(i))
        {
          filter.includeStatus(stringToStatus(statusCheckList.getItem(i).toString()));
        }
      }

      filter.setIsNameEnabled(installableNameTextField.isEnabled());
      filter.setPartNamePattern(installableNameTextField.getText());
      // Exclude mode applies whenever include is not selected.
      filter.setPartNameExclude(!includeButton.isSelected());
      return filter;
    }
  }
}
