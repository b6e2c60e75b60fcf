/*
 * Mutable tally for one scan. It holds epoch-millisecond start and end times, counters for
 * directories, archives, plain files, unreadable files and errors, and ordered client key/value
 * info. Counters start at zero and only go up, and the times stay zero until their setters stamp
 * the current clock.
 */
package core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScanSummary
{
  private long startTime;

  private long endTime;

  private final Map<String, String> clientInfo = new LinkedHashMap<String, String>();

  private int directories;

  private int archives;

  private int files;

  private int inaccessibleFiles;

  private int errorCount;

  public void setStartTime() {
    startTime = System.currentTimeMillis();
  }

  public long getStartTime() {
    return startTime;
  }

  public void setEndTime() {
    endTime = System.currentTimeMillis();
  }

  public long getEndTime() {
    return endTime;
  }

  public void putClientInfo(final String key, final String value) {
    // Keys keep the order of their first insertion; putting an existing key replaces its value but
    // keeps its position.
    clientInfo.put(key, value);
  }

  public Map<String, String> getClientInfo() {
    return clientInfo;
  }

  public void addDirectory() {
    directories++;
  }

  public int getDirectories() {
    return directories;
  }

  public void addArchive() {
    archives++;
  }

  public int getArchives() {
    return archives;
  }

  public void addFile() {
    files++;
  }

  public int getFiles() {
    return files;
  }

  public void addInaccessibleFile() {
    inaccessibleFiles++;
  }

  public int getInaccessibleFiles() {
    return inaccessibleFiles;
  }

  public void addError() {
    errorCount++;
  }

  public int getErrorCount() {
    return errorCount;
  }
}
