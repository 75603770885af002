// Stand-in for the Niagara framework's BBackupChannel: the fox channel "backup"; the client asks the running station for a
// backup and reads back a .dist (a zip of the station's home folder, its live component tree as config.bog).
package com.tridium.backup;

import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.session.FoxCircuit;
import com.tridium.fox.session.InvalidCommandException;
import com.tridium.fox.sys.BFoxChannel;
import com.tridium.fox.sys.BFoxSession;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;
import javax.baja.backup.BBackupService;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBackupChannel
  extends BFoxChannel
{
  public BBackupChannel()
  {
    super("backup");
  }

  /** Client side: the station's backup .dist, as a stream; withHistory adds the history and alarm databases. */
  public InputStream backup(boolean withHistory) throws Exception
  {
    FoxCircuit circuit = openCircuit(CMD_backup);
    FoxMessage msg = new FoxMessage();
    msg.add("withHistory", withHistory);
    circuit.writeMessage(msg);
    circuit.flush();
    return circuit.getInputStream();
  }

  /** Server side: zips the station served (its home folder, its live tree as config.bog) into the circuit. */
  @Override
  public void circuitOpened(FoxCircuit circuit) throws Exception
  {
    if (!circuit.command.equals(CMD_backup)) throw new InvalidCommandException(circuit.command);
    boolean withHistory = circuit.readMessage().getBoolean("withHistory");
    BStation station = Sys.getStation();
    ZipOutputStream zip = new ZipOutputStream(circuit.getOutputStream());
    BBackupService.writeEncoding(zip, BFoxSession.hostOf(station));
    BBackupService.zipStations(zip, new String[] { station.getStationName() }, new File[] { station.getStationHome() }, station,
      withHistory, null);
    zip.close();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupChannel.class);

  static final String CMD_backup = "backup";
}
