/*
 * Injectable source of ScanResultWriter instances. Each create opens its file at once, so the
 * caller owns the writer and must close it.
 */
package core;

import java.io.File;
import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class ScanResultWriterFactory
{
  public ScanResultWriter create(final File file) throws IOException {
    return new ScanResultWriter(file);
  }
}
