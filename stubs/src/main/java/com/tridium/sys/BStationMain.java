// Stand-in for the Niagara framework's station launcher: plays the supervisor station and no more. It builds the station's
// component tree (Services with a BatchJobService and the SystemPlatformService; Drivers/NiagaraNetwork holding the ProvisioningNiagaraNetworkExt and one
// NiagaraStation per argument name=host:foxPort), starts it as Niagara does (each service behind its licence check) and
// prints the state of the extension and of each station's provisioning mix-ins.
package com.tridium.sys;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import javax.baja.batchJob.BBatchJobService;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

public final class BStationMain
{
  private BStationMain() {}

  /** The supervisor's component tree, not yet started. */
  public static BStation makeSupervisor(String... stations)
  {
    BStation station = new BStation();
    station.setStationName("supervisor");
    BFolder services = new BFolder();
    station.add("Services", services);
    services.add("BatchJobService", new BBatchJobService());
    services.add("SystemPlatformService", new com.tridium.platform.BSystemPlatformService());
    BFolder drivers = new BFolder();
    station.add("Drivers", drivers);
    BNiagaraNetwork network = new BNiagaraNetwork();
    drivers.add("NiagaraNetwork", network);
    network.add("ProvisioningNiagaraNetworkExt", (BComponent)Sys.getType("provisioningNiagara:ProvisioningNiagaraNetworkExt").getInstance());
    for (String arg : stations)
    {
      String[] nameAddress = arg.split("=", 2);
      String[] hostPort = nameAddress[1].split(":", 2);
      BNiagaraStation s = new BNiagaraStation();
      s.setAddress(BOrd.make("ip:" + hostPort[0] + "|fox:" + hostPort[1]));
      s.getClientConnection().setString(BFoxClientConnection.address, hostPort[0], null);
      s.getClientConnection().setInt(BFoxClientConnection.port, Integer.parseInt(hostPort[1]), null);
      network.add(nameAddress[0], s);
    }
    return station;
  }

  /** Makes the supervisor this VM's station and starts it. */
  public static BStation start(String... stations)
  {
    BStation station = makeSupervisor(stations);
    Sys.setStation(station);
    station.start();
    return station;
  }

  public static void main(String[] args) throws Exception
  {
    BStation station = start(args);
    BNiagaraNetwork network = (BNiagaraNetwork)Sys.getService(BNiagaraNetwork.TYPE);
    BAbstractService ext = (BAbstractService)network.get("ProvisioningNiagaraNetworkExt");
    System.out.println("station " + station.getStationName() + " started");
    System.out.println("  " + ext.getType() + " status=" + ext.getStatus() + " faultCause=" + ext.getFaultCause());
    for (BNiagaraStation s : network.getChildren(BNiagaraStation.class))
    {
      StringBuilder mixIns = new StringBuilder();
      for (BComponent c : s.getChildComponents())
        if (c.getType().getModuleName().equals("provisioningNiagara"))
          mixIns.append(' ').append(c.getName()).append('=').append(c.get("status"));
      System.out.println("  station " + s.getName() + " " + s.getAddress() + " mix-ins:" + (mixIns.length() == 0 ? " none" : mixIns));
    }
    station.stop();
  }
}
