/*
 * Example front end. wire builds the injector, which finds each @Named component on the test class
 * path and binds one shared logger, and main drives a whole run with it. The run sets up tracking,
 * loads the default configuration and prints the packages found. It then scans the targets into an
 * archive and table under target/scan, validates and uploads the report, and tracks success. An
 * IOException from any of those steps is tracked and ends the process with status 1.
 */
package com.telralix.insight.scan.ahc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.WireModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.inject.Guice;
import com.google.inject.Injector;

import core.Credentials;
import core.LookupTable;
import core.ReportRequest;
import core.ScanConfig;
import core.ScanResult;

/**
 * The library's example front end. Arguments: SERVER_URL MAIL_ADDRESS TARGET...
 */
public class ScanExample
{
  public static Injector wire() {
    final Logger logger = LoggerFactory.getLogger("scanner");
    // The space module indexes @Named classes visible to this class loader, and the Logger is
    // bound by hand because ScanEngine's constructor needs one.
    return Guice.createInjector(new WireModule(
        binder -> binder.bind(Logger.class).toInstance(logger),
        new SpaceModule(new URLClassSpace(ScanExample.class.getClassLoader()), BeanScanning.ON)));
  }

  public static void main(final String[] args) {
    // mvn -q lowers the simple logger's level to errors; the example shows the scanner's info lines.
    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
    Injector injector = wire();
    ScannerSettings settings = injector.getInstance(ScannerSettings.class);
    AnalyticsTracker tracker = injector.getInstance(AnalyticsTracker.class);
    ScanRunner runner = injector.getInstance(ScanRunner.class);

    // The mail address is stored as a setting and read back from the settings when the report
    // request is built.
    settings.setSetting(ScannerSettings.MAIL_ADDRESS_KEY, args[1]);
    String reportCredit = settings.getSetting(ScannerSettings.REPORT_CREDIT_KEY);
    String proxyHost = settings.getSetting(ScannerSettings.PROXY_HOST_KEY);
    String proxyPort = settings.getSetting(ScannerSettings.PROXY_PORT_KEY);
    tracker.configure(args[0], "AC");
    tracker.setInstanceId(settings.getInstanceId());
    tracker.setProxy(proxyHost, proxyPort);
    tracker.trackScanStarted(reportCredit);

    // The start marker is set before archiveFile, tableFile and logFile are called, so all three
    // names share it, as in scan-1700.xml.gz, scan-1700-table.xml and scan-1700.log.
    System.setProperty(ScanRunner.START_TIME_PROPERTY, String.valueOf(System.currentTimeMillis()));
    List<File> targets = new ArrayList<File>();
    // Arguments from index 2 onward are targets; with fewer than three arguments, targets.get(0)
    // below fails.
    for (int i = 2; i < args.length; i++) {
      targets.add(new File(args[i]));
    }
    try {
      // Loads with no file, no extra arguments and filters on, taking the defaults found for this
      // class, which supply the include and exclude globs.
      ScanConfig config = new ScanConfig(runner.loadConfiguration(null, Collections.<String>emptyList(), true,
                                                                  ScanExample.class), targets);
      System.out.println("Packages found: " + runner.lookupPackages(config));

      File resultDir = new File("target/scan");
      resultDir.mkdirs();
      File archive = runner.archiveFile(resultDir);
      File table = runner.tableFile(resultDir);
      // The first target's name becomes the application name in the result.
      ScanResult result = new ScanResult(config, targets.get(0).getName());
      runner.saveScanResult(archive, result, table, new LookupTable(), targets, settings.getInstanceId());

      ReportRequest request = new ReportRequest(args[0], archive, settings.getSetting(ScannerSettings.MAIL_ADDRESS_KEY),
                                                reportCredit);
      if (proxyHost != null) {
        // The port defaults to 80 when unset, and a non-numeric value throws
        // NumberFormatException, which is not caught here. The proxy user comes from the settings,
        // with a null password.
        request.setProxy(proxyHost, Integer.parseInt(proxyPort == null ? "80" : proxyPort),
                         new Credentials(settings.getSetting(ScannerSettings.PROXY_USER_KEY), null));
      }
      runner.logConfiguration(request);
      runner.logReportSettings(result.getApplication(), settings.getSetting(ScannerSettings.PROPRIETARY_PACKAGES_KEY));
      // A null answer means the server refused. Turning it into an IOException sends it down the
      // same failure path as other errors.
      if (runner.validateUpload(request) == null) {
        throw new IOException("the server refused the upload request");
      }
      runner.uploadScan(request, result, archive, table, runner.logFile(resultDir), false);
      tracker.trackScanUploadSuccess(reportCredit);
    }
    catch (IOException e) {
      // The failure is tracked before the message is printed and the process exits.
      tracker.trackScannerFailure(e, reportCredit);
      System.err.println("Scan failed: " + e.getMessage());
      System.exit(1);
    }
  }
}
