/*
 * Checks that the poll scheduler refreshes a station proxy only while something subscribes to it,
 * using two hosts and a 100 ms fast rate. Both proxies are set to the fast frequency, but only
 * jace1's is subscribed. Stopping jace1 at the host must show up as idle on the next poll. After
 * unsubscribing, restarting jace1 must leave the proxy at idle, and the never-subscribed jace2
 * must stay unknown.
 */
package com.tridium.provisioningNiagara.station;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.platform.daemon.DaemonHost;
import com.tridium.provisioningNiagara.Supervisor;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.platform.BStationStatus;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Subscriber;
import org.junit.jupiter.api.Test;

/** The poll scheduler polls a subscribed station proxy at its rate, an unsubscribed one not. */
class BStationPollSchedulerTest
{
  @Test
  void pollsSubscribedProxiesOnly() throws Exception
  {
    int port1 = Supervisor.port(), port2 = Supervisor.port();
    DaemonHost host1 = Supervisor.host(port1, "jace1");
    Supervisor.host(port2, "jace2");
    Supervisor sup = new Supervisor("jace1=localhost:" + Supervisor.port(), "jace2=localhost:" + Supervisor.port()).startExt();
    sup.connect("jace1", port1, Supervisor.USER, Supervisor.PASSWORD);
    sup.connect("jace2", port2, Supervisor.USER, Supervisor.PASSWORD);
    sup.ext.getPollScheduler().setFastRate(BRelTime.make(100));
    BStationProxy proxy1 = (BStationProxy)sup.station("jace1").getMixIn(BStationProxy.TYPE);
    BStationProxy proxy2 = (BStationProxy)sup.station("jace2").getMixIn(BStationProxy.TYPE);
    proxy1.setPollFrequency(BPollFrequency.fast);
    proxy2.setPollFrequency(BPollFrequency.fast);

    Subscriber subscriber = new Subscriber();
    subscriber.subscribe(proxy1);
    Supervisor.await(() -> proxy1.getStationStatus() == BStationStatus.running, "first poll");
    host1.stopStation("jace1", "stopped at the host");
    Supervisor.await(() -> proxy1.getStationStatus() == BStationStatus.idle, "next poll");

    subscriber.unsubscribe(proxy1);
    // The pause lets any poll still in flight finish before the station is restarted.
    Thread.sleep(300);
    host1.startStation("jace1");
    // 600 ms covers six periods at the 100 ms fast rate, so a still-running poll would have seen
    // the station running again.
    Thread.sleep(600);
    assertEquals(BStationStatus.idle, proxy1.getStationStatus());
    assertEquals(BStationStatus.unknown, proxy2.getStationStatus());
  }
}
