// Stand-in for the Niagara framework's BDeviceStepDetailsView: shows one device's step details: state, times, log, and the step's commands.
package com.tridium.batchJob.ui.driver;

import com.tridium.batchJob.ui.JobTable;
import com.tridium.platform.ui.util.BButtonPane;
import javax.baja.batchJob.BJobStepDetails;
import javax.baja.sys.*;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public class BDeviceStepDetailsView extends BObject
{
  public BDeviceStepDetailsView() {}

  public void loadDetails(BWidget owner, BObject base, BJobStepDetails details, BGridPane upperPane, BButtonPane buttons, JobTable.LogModel logModel) throws Exception
  {
    upperPane.add(null, new BLabel(details.getState().toString()));
    if (logModel != null) logModel.setLog(details.log());
  }

  public Lexicon getLexicon() { return Lexicon.make(getType().getModuleName()); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceStepDetailsView.class);
}
