// Stand-in for the Niagara framework's InstallScenario: what to install on and uninstall from a host's platform; solving
// adds from the registry what the requested installables need, and lists what cannot be met; committing writes the
// files onto the host through its daemon session and updates the host's installed modules.
package com.tridium.install;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonHost;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.install.BVersionRelation;

/**
 * Processing flags (OR of the installables' flags, plus 2 when modules are uninstalled): 1 stop every app, 2 stop the
 * stations, 4 running stations pick up new modules, 0x10000 reboot the host, 0x20000 update the OS, 0x40000 restart the
 * daemon, 0x80000 TCP settings ignored. Committing an OS image stages it (host property osPendingVersion) for the
 * caller's OSUpdateMessage.
 */
public class InstallScenario
{
  public InstallScenario(BDaemonPlatform platform, DaemonSessionTaskListener listener, String[] modulesToUninstall,
    BDependency[] unmetDependencies, BInstallable[] toInstall, InstallableRegistry registry)
  {
    this.platform = platform;
    this.listener = listener;
    this.uninstall = modulesToUninstall == null ? new String[0] : modulesToUninstall.clone();
    this.unmet = unmetDependencies == null ? new BDependency[0] : unmetDependencies.clone();
    this.toInstall = toInstall == null ? new BInstallable[0] : toInstall.clone();
    this.registry = registry;
  }

  public BDaemonPlatform getTargetPlatform() { return platform; }
  public BInstallable[] getToInstall() { return toInstall.clone(); }
  public String[] getModulesToUninstall() { return uninstall.clone(); }
  /** Before solving, the dependencies asked for; after, those that could not be met. */
  public BDependency[] getUnmetDependencies() { return unmet.clone(); }
  public UnmeetableDependency[] getUnmeetableDependencies() { return unmeetable.clone(); }

  /** True when solved with every dependency met. */
  public boolean canCommit() { return solved && unmeetable.length == 0 && unmet.length == 0; }

////////////////////////////////////////////////////////////////
// Solving
////////////////////////////////////////////////////////////////

  public InstallScenario solve() throws Exception
  {
    return solve(platform, listener, uninstall, unmet, toInstall, null, registry);
  }

  /** This scenario with more to uninstall, meet and install (nulls add nothing), solved. */
  public InstallScenario solve(DaemonSessionTaskListener listener, String[] moreUninstall, BDependency[] moreUnmet,
    BInstallable[] moreInstall, InstallableRegistry registry) throws Exception
  {
    return solve(platform, listener, concat(uninstall, moreUninstall), concat(unmet, moreUnmet),
      concat(toInstall, moreInstall), null, registry);
  }

  /**
   * Installs what was asked for, plus, for each dependency (asked for, or of an installable to install) that neither the
   * installables nor the host's parts left in place meet, the newest registry installable that meets it (never one of
   * excluded). The host's remaining parts must still have their dependencies met. What fails is unmeetable.
   */
  public static InstallScenario solve(BDaemonPlatform platform, DaemonSessionTaskListener listener, String[] uninstall,
    BDependency[] unmet, BInstallable[] toInstall, BInstallable[] excluded, InstallableRegistry registry) throws Exception
  {
    Set<String> removed = new HashSet<>();
    if (uninstall != null) for (String u : uninstall) removed.add(u.toLowerCase());
    Map<String, BInstallable> plan = new LinkedHashMap<>();
    List<BInstallable> others = new ArrayList<>();
    Deque<Object[]> queue = new ArrayDeque<>();
    if (unmet != null) for (BDependency d : unmet) queue.add(new Object[] { d, null });
    if (toInstall != null)
      for (BInstallable i : toInstall)
      {
        if (i.getPart() == null) others.add(i); else plan.put(key(i.getPart()), i);
        for (BDependency d : i.getAllDependencies()) queue.add(new Object[] { d, i.toString(null) });
      }

    List<UnmeetableDependency> unmeetable = new ArrayList<>();
    List<BDependency> stillUnmet = new ArrayList<>();
    while (!queue.isEmpty())
    {
      Object[] q = queue.poll();
      BDependency d = (BDependency)q[0];
      String by = (String)q[1];
      BInstallable planned = plan.get(key(d));
      String reason = null;
      boolean unsolvable = false;
      if (planned != null)
      {
        if (!d.isMetBy(planned.getPart())) reason = "conflicts with " + planned.toString(null) + " to be installed";
      }
      else if (d.getPartType() == BModulePart.TYPE && removed.contains(d.getPartName().toLowerCase()))
        reason = "is being uninstalled";
      else if (!platform.meets(d))
      {
        BInstallable found = registry == null ? null : registry.findInstallable(d, listener);
        if (found != null && isExcluded(found, excluded)) found = null;
        if (found == null)
        {
          reason = "not in the software registry";
          unsolvable = true;
        }
        else if (found.getPart() == null)
        {
          if (!isExcluded(found, others.toArray(new BInstallable[0]))) others.add(found);
        }
        else
        {
          DaemonSessionTaskListener.report(listener, "solve", "Adding " + found.toString(null) + " for " + d.toString(null));
          plan.put(key(d), found);
          for (BDependency dd : found.getAllDependencies()) queue.add(new Object[] { dd, found.toString(null) });
        }
      }
      if (reason != null && !stillUnmet.contains(d))
      {
        stillUnmet.add(d);
        unmeetable.add(new UnmeetableDependency(d, by, reason, unsolvable));
      }
    }

    // the host's parts that stay keep their dependencies met
    for (BPart p : platform.getParts())
    {
      if (plan.containsKey(key(p)) || p instanceof BModulePart && removed.contains(p.getPartName().toLowerCase())) continue;
      for (BDependency d : p.getDependencies())
      {
        BInstallable planned = plan.get(key(d));
        String reason = null;
        if (planned != null && !d.isMetBy(planned.getPart())) reason = "would be replaced by " + planned.toString(null);
        else if (planned == null && d.getPartType() == BModulePart.TYPE && removed.contains(d.getPartName().toLowerCase()))
          reason = "is being uninstalled";
        if (reason != null)
        {
          stillUnmet.add(d);
          unmeetable.add(new UnmeetableDependency(d, p.getPartName(), reason, false));
        }
      }
    }

    List<BInstallable> all = new ArrayList<>(plan.values());
    all.addAll(others);
    InstallScenario s = new InstallScenario(platform, listener, uninstall, stillUnmet.toArray(new BDependency[0]),
      all.toArray(new BInstallable[0]), registry);
    s.unmeetable = unmeetable.toArray(new UnmeetableDependency[0]);
    s.solved = true;
    return s;
  }

  /**
   * The scenario plus, for each module of the host the scenario leaves alone, the registry's newest version newer than
   * the host's whose dependencies can be met (an older newer one, or none, when they cannot), solved.
   */
  public static InstallScenario upgradeOutOfDate(InstallScenario scenario, InstallableRegistry registry) throws Exception
  {
    Set<String> planned = new HashSet<>();
    for (BInstallable i : scenario.toInstall) if (i.getPart() != null) planned.add(key(i.getPart()));
    for (String u : scenario.uninstall) planned.add(key(BModulePart.TYPE.toString(), u));
    Map<String, List<BInstallable>> candidates = new LinkedHashMap<>();
    for (BPart p : scenario.platform.getParts())
    {
      if (!(p instanceof BModulePart) || planned.contains(key(p))) continue;
      List<BInstallable> newer = new ArrayList<>();
      for (BInstallable i : registry.findInstallables(
        new BDependency(p.getPartName(), p.getVersion(), BVersionRelation.minimum, p.getType().getTypeSpec()), scenario.listener))
        if (i.getVersion().compareTo(p.getVersion()) > 0) newer.add(i);
      if (!newer.isEmpty()) candidates.put(key(p), newer);
    }
    BDependency[] unmet = scenario.solved ? null : scenario.unmet;
    while (true)
    {
      List<BInstallable> list = new ArrayList<>(Arrays.asList(scenario.toInstall));
      for (List<BInstallable> c : candidates.values()) list.add(c.get(0));
      InstallScenario s = solve(scenario.platform, scenario.listener, scenario.uninstall, unmet,
        list.toArray(new BInstallable[0]), null, registry);
      String failed = null;
      for (UnmeetableDependency u : s.unmeetable)
        for (Map.Entry<String, List<BInstallable>> c : candidates.entrySet())
          if (c.getValue().get(0).toString(null).equals(u.requiredBy)) failed = c.getKey();
      if (failed == null) return s;
      candidates.get(failed).remove(0);
      if (candidates.get(failed).isEmpty()) candidates.remove(failed);
    }
  }

  public long getProcessingFlags()
  {
    long flags = 0;
    for (BInstallable i : toInstall) flags |= i.getProcessingFlags(platform, listener);
    for (String u : uninstall) if (platform.findPart(BModulePart.TYPE, u) != null) flags |= 2L;
    return flags;
  }

////////////////////////////////////////////////////////////////
// Commit
////////////////////////////////////////////////////////////////

  /**
   * Sends the installables' files to the host in one file transfer (after messageInitializer, e.g. the files' encoding),
   * records the modules, runtime and brand they install in the host's state, removes the modules to uninstall, and reads
   * the host again. Refuses a scenario that cannot commit unless force.
   */
  public void commit(DaemonSessionTaskListener listener, StoreCache storeCache, ICancelHint hint, boolean force,
    Optional<Consumer<FileTransferMessage>> messageInitializer) throws Exception
  {
    if (!force && (unmeetable.length > 0 || unmet.length > 0))
      throw new IllegalStateException("install scenario has unmet dependencies: " + Arrays.toString(unmet));
    BDaemonSession session = platform.getDaemonSession();
    if (session == null) throw new IllegalStateException("platform snapshot has no session: " + platform.toString(null));

    List<FileTransferMessageElement> elements = new ArrayList<>();
    for (BInstallable i : toInstall)
    {
      checkCanceled(hint);
      DaemonSessionTaskListener.report(listener, "commit", "Transferring " + i.toString(null));
      elements.addAll(Arrays.asList(i.getTransferElements(platform, storeCache, hint, listener)));
    }
    if (!elements.isEmpty())
    {
      FileTransferMessage m = new FileTransferMessage(elements.toArray(new FileTransferMessageElement[0]));
      if (messageInitializer != null) messageInitializer.ifPresent(c -> c.accept(m));
      if (!session.sendMessage(m)) throw new IOException("host " + session + " refused the file transfer");
    }

    DaemonHost host = DaemonHost.of(session);
    for (BInstallable i : toInstall)
    {
      BPart part = i.getPart();
      if (part instanceof BModulePart) host.setModule(part.getPartName(), part.getVersion().getVendorVersionString());
      else if (part instanceof BNrePart && part.getPartName().equalsIgnoreCase("nre-core"))
        host.set("niagaraVersion", part.getVersion().getVendorVersionString());
      else if (part instanceof BOsPart) host.set("osPendingVersion", part.getVersion().getVendorVersionString());
      else if (part instanceof BBrandPart) host.set("brandId", part.getPartName());
      i.close();
    }
    for (String u : uninstall)
    {
      checkCanceled(hint);
      DaemonSessionTaskListener.report(listener, "commit", "Uninstalling " + u);
      BIFile jar = session.getFileSpace().findFile(new FilePath("!modules/" + u + ".jar"));
      if (jar != null) jar.delete();
      host.removeModule(u);
    }
    session.reloadHostProperties();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static void checkCanceled(ICancelHint hint)
  {
    if (hint != null && hint.isCanceled()) throw new ICancelHint.CanceledException();
  }

  private static String key(BPart p) { return key(p.getType().toString(), p.getPartName()); }
  private static String key(BDependency d) { return key(d.getPartType().toString(), d.getPartName()); }
  private static String key(String type, String name) { return type + "/" + name.toLowerCase(); }

  private static boolean isExcluded(BInstallable i, BInstallable[] excluded)
  {
    if (excluded != null)
      for (BInstallable e : excluded)
        if (e.getInstallableName().equalsIgnoreCase(i.getInstallableName()) && e.getVersion().equals(i.getVersion())) return true;
    return false;
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] concat(T[] a, T[] b)
  {
    if (b == null || b.length == 0) return a;
    T[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  private final BDaemonPlatform platform;
  private final DaemonSessionTaskListener listener;
  private final String[] uninstall;
  private final BDependency[] unmet;
  private final BInstallable[] toInstall;
  private final InstallableRegistry registry;
  private UnmeetableDependency[] unmeetable = new UnmeetableDependency[0];
  private boolean solved;

////////////////////////////////////////////////////////////////
// For the software views
////////////////////////////////////////////////////////////////

  public InstallScenario(BDaemonPlatform platform, DaemonSessionTaskListener listener, String[] modulesToUninstall,
    BDependency[] unmetDependencies, BInstallable[] toInstall, BInstallable[] excluded, String[] unused1, String[] unused2,
    SolutionParameters params, InstallableRegistry registry)
  {
    this(platform, listener, modulesToUninstall, unmetDependencies, toInstall, registry);
    if (excluded != null) this.excluded = excluded.clone();
    if (params != null) this.params = params;
  }

  /** solve(...) with solution parameters: installs and uninstalls as asked, solved. */
  public static InstallScenario solve(BDaemonPlatform platform, String[] uninstall, BDependency[] unmet, BInstallable[] toInstall,
    SolutionParameters params, BInstallable[] excluded, InstallableRegistry registry) throws Exception
  {
    InstallScenario s = solve(platform, params == null ? null : params.listener, uninstall, unmet, toInstall, excluded, registry);
    if (params != null) s.params = params;
    if (excluded != null) s.excluded = excluded.clone();
    return s;
  }

  public SolutionParameters getSolutionParameters() { return params; }
  public BInstallable[] getExcludedInstallables() { return excluded.clone(); }

  /** What this scenario does to the part: install, upgrade, downgrade, reinstall, uninstall or nothing. */
  public BPartInstallStatus getPartStatus(BPart part)
  {
    if (part == null) return BPartInstallStatus.notFound;
    for (String u : uninstall) if (u.equalsIgnoreCase(part.getPartName())) return BPartInstallStatus.uninstall;
    for (BInstallable i : toInstall)
    {
      BPart p = i.getPart();
      if (p == null || !p.getPartSpec().equals(part.getPartSpec())) continue;
      BPart current = platform.getPart(p);
      if (current == null) return BPartInstallStatus.install;
      int c = p.getVersion().compareTo(current.getVersion());
      return c > 0 ? BPartInstallStatus.upgrade : c < 0 ? BPartInstallStatus.downgrade : BPartInstallStatus.reinstall;
    }
    return BPartInstallStatus.noChange;
  }

  /** True when the module may be listed: not a version the map rejects for its name. */
  public static boolean listModule(InstallScenario s, com.tridium.install.installable.BModuleInstallable inst, Map<String, Set<javax.baja.util.Version>> rejected)
  {
    Set<javax.baja.util.Version> r = rejected == null ? null : rejected.get(inst.getInstallableName());
    return r == null || !r.contains(inst.getVersion().getVendorVersion());
  }

  private SolutionParameters params = new SolutionParameters(null, true, "default");
  private BInstallable[] excluded = new BInstallable[0];
}
