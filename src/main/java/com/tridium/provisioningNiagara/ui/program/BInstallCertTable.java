package com.tridium.provisioningNiagara.ui.program;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;

/**
 * BInstallCertTable lists the certificates of a trust store, one row
 * per alias, so that one can be chosen for installing on the stations.
 */
public class BInstallCertTable
  extends BTable
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallCertTable.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BInstallCertTable()
  {
    setModel(new Model());
  }

  /**
   * The no-argument constructor leaves trustStore null, so load() may only be called on a table
   * built with this constructor.
   */
  public BInstallCertTable(ICoreCryptoManager manager, ICoreTrustStore trustStore)
  {
    this();
    this.manager = manager;
    this.trustStore = trustStore;
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Load the aliases and subjects of the trust store's certificates.
   */
  public void load()
    throws Exception
  {
    // Both lists are cleared and refilled together, so index i in each always describes the same
    // row.
    aliases.clear();
    subjects.clear();
    for (Enumeration<String> e = trustStore.aliases(); e.hasMoreElements(); )
    {
      String alias = e.nextElement();
      X509Certificate cert = trustStore.getCertificate(alias);
      // Aliases with no certificate are skipped, so row numbers follow the aliases list rather
      // than the trust store's enumeration.
      if (cert == null) continue;
      aliases.add(alias);
      subjects.add(cert.getSubjectX500Principal().getName());
    }
    // Tells the table its rows changed; without this the view keeps showing the previous contents.
    getModel().updateTable();
  }

  /**
   * Return the alias of the selected certificate, or null.
   */
  public String getSelectedAlias()
  {
    int row = getSelection().getRow();
    // A row of -1 means nothing is selected. Any other row maps straight into aliases, because the
    // model returns that list's entries in order.
    return (row < 0) ? null : aliases.get(row);
  }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  private class Model extends TableModel
  {
    public int getRowCount() { return aliases.size(); }

    public int getColumnCount() { return 2; }

    public String getColumnName(int col)
    {
      return lex.getText(col == 0 ? "InstallCertTable.alias" : "InstallCertTable.subject");
    }

    public Object getValueAt(int row, int col)
    {
      // Any column other than 0 shows the subject; getColumnCount limits col to 0 or 1.
      return (col == 0) ? aliases.get(row) : subjects.get(row);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");

  private ICoreCryptoManager manager;
  private ICoreTrustStore trustStore;
  private List<String> aliases = new ArrayList<>();
  private List<String> subjects = new ArrayList<>();
}
