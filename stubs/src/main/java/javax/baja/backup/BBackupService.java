// Stand-in for the Niagara framework's BBackupService: makes a station's backup .dist, a zip of the station's home folder
// ("stations/<name>/..." entries and meta-inf/dist.xml, and a manifest with the host's passphrase encoding when it has
// one); zip() backs up the stations of a host through its platform daemon.
package javax.baja.backup;

import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.DaemonHost;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.baja.io.ValueDocEncoder;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.job.JobLog;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.PlatformDaemon;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBackupService
  extends BAbstractService
{
  /** A cancel hint that is set once the job is being canceled. */
  public static ICancelHint makeCanceler(BJob job)
  {
    return () -> job.getJobState() == BJobState.canceling || job.getJobState() == BJobState.canceled;
  }

  /**
   * Backs up the stations on the daemon's host (their files as they are on disk) into out; close says whether to
   * close out when done.
   */
  public void zip(JobLog log, ICancelHint canceler, PlatformDaemon daemon, OutputStream out, boolean close)
    throws Exception
  {
    DaemonHost host = DaemonHost.of(daemon.getDaemonSession());
    ZipOutputStream zip = new ZipOutputStream(out);
    try
    {
      String[] names = host.getStationNames();
      File[] homes = new File[names.length];
      for (int i = 0; i < names.length; i++) homes[i] = host.getStationDir(names[i]);
      log.message("Backing up " + String.join(", ", names) + " from " + host.getDir().getName());
      writeEncoding(zip, host);
      zipStations(zip, names, homes, null, true, canceler);
      zip.finish();
    }
    finally
    {
      if (close) zip.close();
    }
  }

  /**
   * Stand-in internal: when the host has a system passphrase, the backup's files are encoded with it; the dist's
   * manifest then carries that encoding (Dist-Encoding, a PBEEncodingInfo).
   */
  public static void writeEncoding(ZipOutputStream zip, DaemonHost host) throws IOException
  {
    String passPhrase = host == null ? "" : host.get("systemPassPhrase", "");
    if (passPhrase.isEmpty()) return;
    try
    {
      zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      zip.write(("Manifest-Version: 1.0\r\nDist-Encoding: " + PBEEncodingInfo.make(passPhrase).encode() + "\r\n\r\n")
        .getBytes("UTF-8"));
      zip.closeEntry();
    }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e); }
  }

  /**
   * Stand-in internal: writes the stations into the zip, after a meta-inf/dist.xml naming them. A live station's
   * component tree is written as its config.bog; without history, the stations' history and alarm folders are left out.
   */
  public static void zipStations(ZipOutputStream zip, String[] names, File[] homes, BStation live, boolean withHistory,
                                 ICancelHint canceler)
    throws IOException
  {
    StringBuilder xml = new StringBuilder("<dist type=\"backup\" created=\"" + System.currentTimeMillis() + "\">\n");
    for (String name : names) xml.append("  <station name=\"").append(name).append("\"/>\n");
    zip.putNextEntry(new ZipEntry("meta-inf/dist.xml"));
    zip.write(xml.append("</dist>\n").toString().getBytes("UTF-8"));
    zip.closeEntry();
    for (int i = 0; i < names.length; i++)
    {
      if (canceler != null && canceler.isCanceled()) throw new ICancelHint.CanceledException();
      String prefix = "stations/" + names[i] + "/";
      if (live != null)
      {
        zip.putNextEntry(new ZipEntry(prefix + "config.bog"));
        new ValueDocEncoder(zip).encodeDocument(live);
        zip.closeEntry();
      }
      addFiles(zip, homes[i], prefix, live != null, withHistory);
    }
  }

  private static void addFiles(ZipOutputStream zip, File dir, String path, boolean skipBog, boolean withHistory)
    throws IOException
  {
    File[] files = dir.listFiles();
    if (files == null) return;
    java.util.Arrays.sort(files);
    for (File f : files)
    {
      String entry = path + f.getName();
      if (f.isDirectory())
      {
        if (!withHistory && (f.getName().equals("history") || f.getName().equals("alarm"))) continue;
        addFiles(zip, f, entry + "/", false, withHistory);
      }
      else if (!(skipBog && f.getName().equals("config.bog")))
      {
        zip.putNextEntry(new ZipEntry(entry));
        try (InputStream in = new FileInputStream(f))
        {
          byte[] buf = new byte[4096];
          for (int n; (n = in.read(buf)) > 0; ) zip.write(buf, 0, n);
        }
        zip.closeEntry();
      }
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBackupService.class);
}
