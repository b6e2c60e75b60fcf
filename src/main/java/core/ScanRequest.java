/*
 * Upload request for the plain scan endpoint; it has no form fields and no proxy, so ScanSubmitter
 * always connects directly.
 */
package core;

import java.io.File;

public class ScanRequest
    extends UploadRequest
{
  public ScanRequest(final String serverUrl, final File scanFile) {
    super(serverUrl, scanFile);
  }
}
