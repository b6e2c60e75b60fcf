/*
 * Exercises ScanRunner end to end against a local test server on a free port that stores uploads
 * in a temporary data folder. Each test gets a fresh injector, so singletons such as the event bus
 * are not shared between tests. The tests cover file naming, configuration layering, package
 * lookup, scanning with its counts, validation outcomes, and uploads with the renaming of local
 * results.
 */
package com.telralix.insight.scan.ahc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static java.util.Collections.singletonList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;
import com.google.inject.Injector;

import core.EventPublisher;
import core.LookupTable;
import core.ReportRequest;
import core.ScanConfig;
import core.ScanEvent;
import core.ScanRequest;
import core.ScanResponse;
import core.ScanResult;
import stub.InsightServer;

public class ScanRunnerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Injector injector = ScanExample.wire();

  /**
   * The runner comes from the same injector as the EventPublisher fetched below, so subscribers
   * registered there see its events.
   */
  private final ScanRunner runner = injector.getInstance(ScanRunner.class);

  private File data;

  private InsightServer server;

  private String url;

  @Before
  public void startServer() throws IOException {
    data = folder.newFolder("data");
    // With false the server answers normally; with true, as used later, validation gets 503.
    server = new InsightServer(0, data, false);
    url = "http://localhost:" + server.getPort();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void fileNamesShareTheStartMarker() {
    // archiveFile, logFile and tableFile read this property when they build names.
    System.setProperty(ScanRunner.START_TIME_PROPERTY, "1700");
    String base = new File("out").getAbsolutePath() + File.separator + "scan-1700";
    assertEquals(new File(base + ".xml.gz"), runner.archiveFile(new File("out")));
    assertEquals(new File(base + ".log"), runner.logFile(new File("out")));
    assertEquals(new File(base + "-table.xml"), runner.tableFile(new File("out")));
  }

  @Test
  public void configurationMergesArgumentsFileAndDefaults() throws IOException {
    File file = write(new File(folder.getRoot(), "scan.properties"), "a=file\nb=${a}-${user.name}\nfileExcludes=**.log\n");
    // "a=1" overrides the file's value, and the bare "flag" becomes "true". b is resolved after
    // the merge, so it uses 1 rather than "file".
    Properties config = runner.loadConfiguration(file, Arrays.asList("a=1", "flag"), true, ScanExample.class);
    assertEquals("1", config.getProperty("a"));
    assertEquals("true", config.getProperty("flag"));
    assertEquals("1-" + System.getProperty("user.name"), config.getProperty("b"));
    assertEquals("**.log", config.getProperty("fileExcludes"));
    // fileIncludes is absent from the file, so it comes from the defaults.
    assertEquals("**.xml,**.properties", config.getProperty("fileIncludes"));

    // With filters off, excludes is "**", which matches every path. ScanConfig.isFileIncluded then
    // rejects every file, leaving only archives to be hashed.
    Properties noFilters = runner.loadConfiguration(null, new Properties(), false, ScanExample.class);
    assertEquals("**", noFilters.getProperty("fileExcludes"));
    assertFalse(noFilters.containsKey("fileIncludes"));
    // Object.class has no defaults, so nothing is loaded.
    assertTrue(runner.loadConfiguration(null, new Properties(), true, Object.class).isEmpty());
    assertThrows(IOException.class, () -> runner.loadConfiguration(new File(folder.getRoot(), "missing"),
                                                                   new Properties(), true, Object.class));
  }

  @Test
  public void packagesComeFromClassFilesAndArchives() throws IOException {
    File root = folder.newFolder("app");
    // The content is irrelevant; only entry and file names decide packages.
    write(new File(root, "com/acme/Main.class"), "x");
    write(new File(root, "lib/util.jar"), zip("org/lib/Util.class", "y"));
    assertEquals(new TreeSet<String>(Arrays.asList("com.acme", "org.lib")),
                 runner.lookupPackages(config(root)));
  }

  @Test
  public void scanResultHoldsHashesAndTableHoldsPaths() throws IOException {
    // newFolder("app", "sub") returns sub, and its parent app is the target, so the walk sees two
    // directories.
    File root = folder.newFolder("app", "sub").getParentFile();
    // outer.jar holds a nested jar that itself holds a class, an included xml file and an excluded
    // tmp file.
    File outer = write(new File(root, "outer.jar"), zip("lib/inner.jar", zip("a/A.class", "x"), "conf.xml", "<c/>", "n.tmp", "t"));
    File kept = write(new File(root, "keep.xml"), "<k/>");
    write(new File(root, "skip.tmp"), "s");
    // bad.zip is hashed as an archive and then fails to open, which gives the single expected
    // error.
    write(new File(root, "bad.zip"), "not a zip");
    ScanResult result = new ScanResult(config(root), "app");
    final long[] startTime = {0};
    // The start time captured here shows that a ScanEvent was posted with a summary whose start
    // had been stamped.
    injector.getInstance(EventPublisher.class).register(new Object()
    {
      @Subscribe
      public void scanStarted(final ScanEvent event) {
        startTime[0] = event.getResult().getSummary().getStartTime();
      }
    });
    File archive = new File(folder.getRoot(), "scan.xml.gz");
    File table = new File(folder.getRoot(), "table.xml");
    // The target itself is passed as the zipScanDirs, so outer.jar and bad.zip are opened.
    runner.saveScanResult(archive, result, table, new LookupTable(), singletonList(root), "id-1");

    assertTrue(startTime[0] > 0);
    String keptHash = "sha1=\"" + DigestUtils.sha1Hex("<k/>") + "\"";
    String xml = read(new GZIPInputStream(new FileInputStream(archive)));
    assertContains(xml, "<application name=\"app\">", "<property name=\"fileExcludes\" value=\"**.tmp\">",
                   "<entry kind=\"file\" " + keptHash + " size=\"4\">",
                   "directories=\"2\" archives=\"3\" files=\"2\" inaccessibleFiles=\"0\" errors=\"1\"",
                   "<clientInfo name=\"insight.instanceId\" value=\"id-1\">");
    // Five entries split the text into six pieces.
    assertEquals(6, xml.split("<entry ").length);
    // Paths never reach the scan result, only the table.
    assertFalse(xml, xml.contains("keep.xml"));
    // The table holds absolute paths for files on disk and the "!/" form for archive entries.
    assertContains(read(new FileInputStream(table)), keptHash + " path=\"" + kept.getAbsolutePath() + "\"",
                   "path=\"" + outer.getAbsolutePath() + "!/lib/inner.jar\"");

    // Archives outside zipScanDirs stay closed; an empty table is not written.
    result = new ScanResult(config(root), null);
    List<File> elsewhere = singletonList(folder.newFolder("elsewhere"));
    // With a null table file and zipScanDirs elsewhere, only outer.jar and bad.zip are hashed;
    // neither is opened, so there are no errors.
    runner.saveScanResult(archive, result, null, new LookupTable(), elsewhere, "id");
    assertEquals(2, result.getSummary().getArchives());
    assertEquals(0, result.getSummary().getErrorCount());
    // Deleting the file first lets the next assertion prove that the empty run did not create it.
    table.delete();
    runner.saveScanResult(archive, new ScanResult(config(folder.newFolder("empty")), null), table, new LookupTable(),
                          elsewhere, "id");
    assertFalse(table.exists());
  }

  @Test
  public void validationAnswersRefusesOrFails() throws IOException {
    File scan = folder.newFile("scan.xml.gz");
    // The server echoes the mail address as the recipient.
    assertEquals("me@example.com", runner.validateUpload(report(scan, "me@example.com")).getRecipient());
    // A request carrying a report credit is refused, and validateUpload reports that as null
    // rather than throwing.
    assertNull(runner.validateUpload(new ReportRequest(url, scan, "me@example.com", "CREDIT-1")));

    // With the server stopped, the connection fails, and that surfaces as a plain IOException
    // without a status code.
    server.stop();
    IOException e = assertThrows(IOException.class, () -> runner.validateUpload(report(scan, "me@example.com")));
    assertFalse(e instanceof HttpResponseException);
    // Restarting on the same port keeps url valid.
    server = new InsightServer(server.getPort(), data, true);
    assertEquals(503, assertThrows(HttpResponseException.class,
                                   () -> runner.validateUpload(report(scan, "me@example.com"))).getStatusCode());
  }

  @Test
  public void uploadStoresScanAndLogAndRenamesResults() throws IOException {
    File dir = folder.newFolder("scan");
    File archive = gzip(new File(dir, "scan-1.xml.gz"));
    // The table starts in a different folder from the archive and log.
    File table = write(new File(folder.newFolder("tables"), "scan-1-table.xml"), "t");
    File log = write(new File(dir, "scan-1.log"), "log");
    ScanResult result = new ScanResult(config(dir), null);
    result.getSummary().addError();

    // After the upload, the archive is renamed to scan-<id>.xml.gz and the table moves next to it
    // as scan-<id>-table.xml. The server's data folder then holds <id>.xml.gz and <id>.log.
    String scanId = runner.uploadScan(report(archive, "me@example.com"), result, archive, table, log, false).getScanId();
    assertTrue(new File(dir, "scan-" + scanId + ".xml.gz").isFile());
    assertTrue(new File(dir, "scan-" + scanId + "-table.xml").isFile());
    assertFalse(archive.exists());
    assertTrue(new File(data, scanId + ".xml.gz").isFile());
    assertTrue(new File(data, scanId + ".log").isFile());

    // The archive is recreated because the previous upload renamed it away.
    gzip(archive);
    // The flag is set on the live properties before the next upload, so the log is not sent.
    result.getConfiguration().getProperties().setProperty("logUploadDisabled", "true");
    scanId = runner.uploadScan(report(archive, "me@example.com"), result, archive, null, log, false).getScanId();
    assertTrue(new File(data, scanId + ".xml.gz").isFile());
    assertFalse(new File(data, scanId + ".log").exists());

    gzip(archive);
    // The server answers "no-mail" with 400, which arrives as HttpResponseException, and the
    // archive keeps its name.
    assertEquals(400, assertThrows(HttpResponseException.class, () -> runner.uploadScan(
        report(archive, "no-mail"), result, archive, null, log, false)).getStatusCode());
    assertTrue(archive.isFile());
  }

  @Test
  public void uploadWithUrlReturnsTheScanUrl() throws IOException {
    File archive = gzip(new File(folder.getRoot(), "scan-1.xml.gz"));
    ScanResult result = new ScanResult(config(folder.getRoot()), null);
    // No table or log is passed, so both are null.
    ScanResponse answer = runner.uploadScanWithUrl(new ScanRequest(url, archive), result, archive, null, null, false);
    // The scan URL is the server URL plus "/scans/" plus the scan id.
    assertEquals(url + "/scans/" + answer.getScanId(), answer.getScanUrl());
    assertTrue(new File(folder.getRoot(), "scan-" + answer.getScanId() + ".xml.gz").isFile());
  }

  private ReportRequest report(final File scan, final String mailAddress) {
    // A null credit lets validation accept the request.
    return new ReportRequest(url, scan, mailAddress, null);
  }

  private ScanConfig config(final File target) throws IOException {
    // The default filters apply here: fileIncludes "**.xml,**.properties" and fileExcludes
    // "**.tmp".
    return new ScanConfig(runner.loadConfiguration(null, new Properties(), true, ScanExample.class), singletonList(target));
  }

  private static void assertContains(final String text, final String... parts) {
    for (String part : parts) {
      assertTrue(text, text.contains(part));
    }
  }

  private static String read(final InputStream in) throws IOException {
    try (InputStream stream = in) {
      // ISO-8859-1 maps each byte to one char, so binary or XML text can be searched byte for
      // byte.
      return new String(ByteStreams.toByteArray(stream), StandardCharsets.ISO_8859_1);
    }
  }

  private static File write(final File file, final String content) throws IOException {
    file.getParentFile().mkdirs();
    // The same charset turns the chars produced by zip back into the original bytes.
    Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    return file;
  }

  private static File gzip(final File file) throws IOException {
    return write(file, "\u001f\u008b\b\0\0\0\0\0\0\0\3\0\0\0\0\0\0\0\0\0"); // an empty gzip stream
  }

  /**
   * A zip of name and content pairs, as the chars of its bytes.
   */
  private static String zip(final String... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      // Arguments are name and content pairs; an odd count fails on the missing content.
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry(entries[i]));
        out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
  }
}
