/*
 * Bundles what one scan run shares with ScanEngine: the result whose summary takes the counts, the
 * writer that receives one entry per hashed item, the directories whose archives get opened, and
 * an optional lookup table. A null table means hashes are written but no paths are kept.
 */
package core;

import java.io.File;
import java.util.Collection;

public class ScanContext
{
  private final ScanResult result;

  private final LookupTable lookupTable;

  private final Collection<? extends File> zipScanDirs;

  private final ScanResultWriter writer;

  public ScanContext(final ScanResult result, final LookupTable lookupTable,
                     final Collection<? extends File> zipScanDirs, final ScanResultWriter writer)
  {
    this.result = result;
    this.lookupTable = lookupTable;
    this.zipScanDirs = zipScanDirs;
    this.writer = writer;
  }

  public ScanResult getResult() {
    return result;
  }

  public LookupTable getLookupTable() {
    return lookupTable;
  }

  public Collection<? extends File> getZipScanDirs() {
    return zipScanDirs;
  }

  public ScanResultWriter getWriter() {
    return writer;
  }
}
