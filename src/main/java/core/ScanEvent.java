/*
 * Message posted on the event bus that carries one run's ScanResult, whose summary subscribers can
 * read.
 */
package core;

public class ScanEvent
{
  private final ScanResult result;

  public ScanEvent(final ScanResult result) {
    this.result = result;
  }

  public ScanResult getResult() {
    return result;
  }
}
