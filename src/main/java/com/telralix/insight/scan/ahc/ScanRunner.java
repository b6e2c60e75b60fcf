/*
 * Carries out one scan run's file naming, configuration loading, result writing and uploading.
 * Result, log and lookup-table files share a name built from the start-time system property, which
 * must be set before the file methods are used. saveScanResult streams the scan through a result
 * writer and then writes the lookup table. validateUpload and the two upload methods talk to the
 * submitter; the upload methods attach the log when errors occurred and, on success, rename the
 * archive and table after the scan ID the server returns. IOExceptions are logged and rethrown,
 * except HTTP errors during validation that mean neither maintenance nor proxy authentication.
 */
package com.telralix.insight.scan.ahc;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;

import core.ConfigurationLoader;
import core.EventPublisher;
import core.LookupTable;
import core.LookupTableWriter;
import core.ReportRequest;
import core.ReportResponse;
import core.ScanConfig;
import core.ScanContext;
import core.ScanEngine;
import core.ScanEvent;
import core.ScanRequest;
import core.ScanResponse;
import core.ScanResult;
import core.ScanResultWriter;
import core.ScanResultWriterFactory;
import core.ScanSubmitter;
import core.ScanSummary;
import core.UploadOptions;
import core.UploadRequest;

/**
 * Helper providing common scan, configuration and upload functionality.
 */
@Named
public class ScanRunner
{
  public static final String START_TIME_PROPERTY = "com.telralix.insight.scan.startTime";

  public static final String ARCHIVE_SUFFIX = ".xml.gz";

  public static final String TABLE_SUFFIX = "-table.xml";

  public static final String LOG_SUFFIX = ".log";

  private static final String FILE_PREFIX = "scan-";

  private final Logger logger;

  private final ConfigurationLoader configLoader;

  private final EventPublisher eventPublisher;

  private final ScanEngine scanIndex;

  private final ScanResultWriterFactory writerFactory;

  private final LookupTableWriter lookupTableWriter;

  private final ScanSubmitter submitter;

  @Inject
  public ScanRunner(final Logger logger, final ConfigurationLoader configLoader,
                    final EventPublisher eventPublisher, final ScanEngine scanIndex,
                    final ScanResultWriterFactory writerFactory, final LookupTableWriter lookupTableWriter,
                    final ScanSubmitter submitter)
  {
    this.logger = logger;
    this.configLoader = configLoader;
    this.eventPublisher = eventPublisher;
    this.scanIndex = scanIndex;
    this.writerFactory = writerFactory;
    this.lookupTableWriter = lookupTableWriter;
    this.submitter = submitter;
  }

  private String scanName() {
    // Without the start-time property, System.getProperty returns null and the name becomes
    // "scan-null"; with "12345" it is "scan-12345".
    return FILE_PREFIX + System.getProperty(START_TIME_PROPERTY);
  }

  public File archiveFile(final File resultDir) {
    // E.g. scan name "scan-12345" gives "scan-12345.xml.gz" inside the absolute result directory.
    return new File(resultDir.getAbsoluteFile(), scanName() + ARCHIVE_SUFFIX);
  }

  public File logFile(final File resultDir) {
    return new File(resultDir.getAbsoluteFile(), scanName() + LOG_SUFFIX);
  }

  public File tableFile(final File resultDir) {
    return new File(resultDir.getAbsoluteFile(), scanName() + TABLE_SUFFIX);
  }

  public Properties loadConfiguration(final File file, final List<String> properties,
                                      final boolean includeFileFilters, final Class<?> mainClass) throws IOException
  {
    final Properties userProps = new Properties();
    // Arguments become Properties first so the overload below can layer them over the file
    // settings.
    parseProperties(userProps, properties);

    return loadConfiguration(file, userProps, includeFileFilters, mainClass);
  }

  public Properties loadConfiguration(final File file, final Properties properties,
                                      final boolean includeFileFilters, final Class<?> mainClass) throws IOException
  {
    final Properties configProps = new Properties();

    if (file != null) {
      try {
        configLoader.loadFile(configProps, file);
      }
      catch (IOException e) {
        logger.error("Configuration file '{}' could not be read: {}", file, e.getMessage());
        logger.error("Error details", e);
        throw e;
      }
    }

    // User-supplied properties are copied over the file's values, so a key present in both keeps
    // the user's value.
    configProps.putAll(properties);

    // Resolution runs on the merged set, before the packaged defaults are loaded.
    configLoader.resolve(configProps);

    String className = mainClass.getName();
    // Keeps the trailing dot: "a.b.Main" gives "a.b.", which the next line turns into
    // "a/b/configuration.properties"; a class in the default package gives an empty prefix because
    // lastIndexOf returns -1.
    String packageName = className.substring(0, className.lastIndexOf('.') + 1);

    String resName = packageName.replace('.', '/') + "configuration.properties";
    try {
      // A missing or unreadable default file only warns, unlike the user's file above, whose
      // failure aborts loading.
      configLoader.loadResource(configProps, resName);
    }
    catch (IOException e) {
      logger.warn("Default configuration could not be read: {} ", e.getMessage());
      logger.debug("Error details", e);
    }

    // Without file filters every file is excluded by the "**" pattern and any include pattern is
    // dropped.
    if (!includeFileFilters) {
      configProps.setProperty("fileExcludes", "**");
      configProps.remove("fileIncludes");
    }

    return configProps;
  }

  private void parseProperties(final Properties props, final List<String> args) {
    for (String arg : args) {
      // Splits at the first '=': "a=b=c" sets a to "b=c", while a bare "flag" sets flag to "true".
      int idx = arg.indexOf('=');
      if (idx < 0) {
        props.setProperty(arg, "true");
      }
      else {
        props.setProperty(arg.substring(0, idx), arg.substring(idx + 1));
      }
    }
  }

  public Set<String> lookupPackages(final ScanConfig config) {
    return scanIndex.packagesFor(config);
  }

  public void saveScanResult(final File outputFile, final ScanResult result,
                             final File lookupTableFile, final LookupTable lookupTable,
                             final Collection<? extends File> zipScanDirs,
                             final String instanceId) throws IOException
  {
    final long startTime = System.currentTimeMillis();

    ScanSummary localSummary = result.getSummary();

    localSummary.setStartTime();

    localSummary.putClientInfo("insight.instanceId", instanceId);

    try {
      // Steps run in this order: begin, optional application, configuration, the scan event, the
      // scan itself, then the summary with its end time, and finish; close runs even if a step
      // fails.
      ScanResultWriter out = writerFactory.create(outputFile);
      try {
        out.begin(result);

        if (result.getApplication() != null) {
          out.writeApplication(result.getApplication());
        }

        out.writeConfiguration(result.getConfiguration());

        eventPublisher.publish(new ScanEvent(result));

        // The engine receives the open writer through the scan context, along with the lookup
        // table and the zip scan directories.
        scanIndex.scan(new ScanContext(result, lookupTable, zipScanDirs, out));

        localSummary.setEndTime();
        out.writeSummary(localSummary);

        out.finish();
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      logger.error("Could not save scan result to {}: {}", outputFile, e.getMessage());
      logger.error("Error details", e);
      throw e;
    }

    // Reached only when writing succeeded, since the catch above rethrows.
    final long scanDuration = System.currentTimeMillis() - startTime;

    logSummary(localSummary, scanDuration);

    // The table is written only after the archive is saved, and only when both file and table are
    // given and the table has entries.
    if (lookupTableFile != null && lookupTable != null && !lookupTable.isEmpty()) {
      try {
        lookupTableWriter.write(lookupTableFile, lookupTable);
      }
      catch (IOException e) {
        logger.error("Could not save reverse lookup table to {}: {}", lookupTableFile, e.getMessage());
        logger.error("Error details", e);
        throw e;
      }
    }
  }

  private void logSummary(final ScanSummary localSummary, final long scanDuration) {
    // Rounds up to whole seconds: 1 ms gives 1, 1000 ms gives 1, 1001 ms gives 2.
    logger.info("Scan completed in {} seconds", (scanDuration + 999) / 1000);
    logger.info("  Number of directories: {}", localSummary.getDirectories());
    logger.info("  Number of archives: {}", localSummary.getArchives());
    logger.info("  Number of files: {}", localSummary.getFiles());
    if (localSummary.getInaccessibleFiles() > 0) {
      logger.info("  Number of inaccessible files: {}", localSummary.getInaccessibleFiles());
    }
    logger.info("  Number of errors: {}", localSummary.getErrorCount());
  }

  public void logConfiguration(final ReportRequest ahcConfig) {
    logger.info("Using mail address '{}'", ahcConfig.getMailAddress());

    if (ahcConfig.getReportCredit() == null || ahcConfig.getReportCredit().isEmpty()) {
      logger.info("Using no report credit code (freemium)");
    }
    else {
      logger.info("Using report credit code '{}'", ahcConfig.getReportCredit());
    }

    // An empty proxy host counts as no proxy, so no proxy line is logged.
    String proxyHost = null;
    if (ahcConfig.getProxyHost() != null && !ahcConfig.getProxyHost().isEmpty()) {
      proxyHost = ahcConfig.getProxyHost();
    }

    if (proxyHost != null) {
      String proxyUser = null;
      if (ahcConfig.getProxyCredentials() != null) {
        proxyUser = ahcConfig.getProxyCredentials().getUsername();
      }
      // A missing credentials object and a blank user name both log as "(anonymous)".
      if (proxyUser == null || proxyUser.isEmpty()) {
        proxyUser = "(anonymous)";
      }
      logger.info("Accessing network via proxy '{}:{}' as user '{}'", proxyHost, ahcConfig.getProxyPort(), proxyUser);
    }
  }

  public void logReportSettings(final String label, final String excludePackages) {
    logger.info("Using report label '{}'", label);

    logger.info("Excluding proprietary packages '{}'",
                (excludePackages == null || excludePackages.isEmpty()) ? "(none)" : excludePackages);
  }

  /**
   * Callers can get null back: an HTTP error other than 503 or 407 is only warned about, leaving
   * uploadDetails unset.
   */
  public ReportResponse validateUpload(ReportRequest ahcConfig) throws IOException {
    ReportResponse uploadDetails = null;

    try {
      uploadDetails = submitter.validate(ahcConfig);
    }
    catch (IOException e) {
      if (e instanceof HttpResponseException) {
        HttpResponseException httpEx = (HttpResponseException) e;
        // Maintenance (503) and proxy authentication (407) are fatal; any other HTTP status falls
        // through to the warning.
        if (httpEx.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
          logger.error("Insight Server is down for maintenance, please try again later.");
          throw e;
        }
        if (httpEx.getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
          logger.error("Proxy server {} requires authentication: {}", ahcConfig.getProxyHost(), e.getMessage());
          throw e;
        }
        logger.warn("Could not validate upload request with {}: {}", ahcConfig.getServerUrl(), e.getMessage());
      }
      else {
        // Non-HTTP failures such as connection errors are rethrown after logging the details.
        logger.error("Could not contact {} to validate request: {}", ahcConfig.getServerUrl(), e.getMessage());
        logger.error("Error details", e);
        throw e;
      }
    }

    return uploadDetails;
  }

  public ReportResponse uploadScan(final ReportRequest ahcConfig, final ScanResult result,
                                final File zipFile, final File lookupTable,
                                final File logFile, boolean uploadLogSet) throws IOException
  {
    // The log is attached to the request before submitting, so it goes out with the report.
    uploadLogIfErrors(ahcConfig, result, logFile, uploadLogSet);

    ReportResponse scanUpload;
    try {
      scanUpload = submitter.submitReport(ahcConfig);
    }
    catch (IOException e) {
      // On failure the archive keeps its start-time name, which is reported before the original
      // exception is rethrown.
      reportWritten(zipFile);
      throw describeUploadFailure(ahcConfig, e);
    }

    try {
      // Renaming waits for a successful submit because it needs the server's scan ID; the finally
      // logs the email notice even if renaming throws.
      renameResults(zipFile, lookupTable, scanUpload.getScanId());
    }
    finally {
      logger.info("Report information will be emailed to {} from {}",
                  scanUpload.getRecipient(), scanUpload.getSender());
    }

    return scanUpload;
  }

  public ScanResponse uploadScanWithUrl(final ScanRequest ahcConfig, final ScanResult result,
                                final File zipFile, final File lookupTable,
                                final File logFile, boolean uploadLogSet) throws IOException
  {
    // Same flow as uploadScan but through submitScan, ending with the scan URL instead of the
    // email notice.
    uploadLogIfErrors(ahcConfig, result, logFile, uploadLogSet);

    ScanResponse scanUpload;
    try {
      scanUpload = submitter.submitScan(ahcConfig);
    }
    catch (IOException e) {
      reportWritten(zipFile);
      throw describeUploadFailure(ahcConfig, e);
    }

    try {
      renameResults(zipFile, lookupTable, scanUpload.getScanId());
    }
    finally {
      logger.info("Scan details can be viewed at this URL: {}", scanUpload.getScanUrl());
    }

    return scanUpload;
  }
  private void uploadLogIfErrors(UploadRequest ahcConfig, ScanResult result,
                                 File logFile, boolean uploadLog)
  {
    // All three must hold: a log file is given, the scan counted at least one error, and the file
    // exists as a regular file.
    if (logFile != null && result.getSummary().getErrorCount() > 0 && logFile.isFile()) {
      logger.debug("uploadLogIfErrors={}", uploadLog);

      boolean uploadLogFile = uploadLog;
      // When the caller did not force it, the log is uploaded unless the scan configuration
      // disables log upload or uploading as a whole.
      if (!uploadLogFile) {
        UploadOptions uploadCfg = new UploadOptions(result.getConfiguration());
        if (!uploadCfg.logUploadDisabled && !uploadCfg.uploadDisabled) {
          uploadLogFile = true;
        }
      }

      if (uploadLogFile) {
        logger.debug("The log file will be uploaded.");
        ahcConfig.attachLog(logFile);
      }
    }
  }

  /**
   * Returns the same exception so callers can throw the result directly; a 503 logs only the
   * maintenance message, without the stack trace.
   */
  private IOException describeUploadFailure(UploadRequest ahcConfig, IOException e) {
    if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
      logger.error("Insight Server is down for maintenance, please try again later.");
    }
    else {
      logger.error("Could not upload scan result to {}: {}", ahcConfig.getServerUrl(), e.getMessage());
      logger.error("Error details", e);
    }
    return e;
  }

  private void renameResults(File zipFile, File lookupTable, String scanId) {
    // New names sit in the archive's directory: scan ID "abc" gives "scan-abc.xml.gz" and
    // "scan-abc-table.xml".
    File newZipFile = new File(zipFile.getParent(), FILE_PREFIX + scanId + ARCHIVE_SUFFIX);

    // A failed rename is not an error; the old path is reported instead.
    if (zipFile.renameTo(newZipFile)) {
      reportWritten(newZipFile);
    }
    else {
      reportWritten(zipFile);
    }

    if (lookupTable != null && lookupTable.exists()) {
      // The table moves into the archive's directory, not its own, using the same scan ID.
      File newLookupTable = new File(zipFile.getParent(), FILE_PREFIX + scanId + TABLE_SUFFIX);
      if (lookupTable.renameTo(newLookupTable)) {
        logger.debug("Moved reverse lookup table to {}", newLookupTable);
      }
      else {
        logger.error("Could not move reverse lookup table {} to {}", lookupTable, newLookupTable);
      }
    }
  }

  private void reportWritten(final File zipFile) {
    logger.info("Scan results have been written to {}", zipFile);
  }
}
