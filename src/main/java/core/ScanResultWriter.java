/*
 * Streams a scan result document through StAX into a gzip file that is opened during construction.
 * begin opens the root element that later elements nest in. finish ends the document, closing
 * every element still open, and flushes. close only closes the byte stream, so finish has to come
 * first. Each XMLStreamException is rethrown as IOException, so callers handle a single exception
 * type.
 */
package core;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a scan result as gzip-compressed XML. Entries carry hash and size only: paths stay local,
 * in the lookup table.
 */
public class ScanResultWriter
    implements Closeable
{
  private final OutputStream out;

  private final XMLStreamWriter xml;

  public ScanResultWriter(final File file) throws IOException {
    // The file is created or truncated right away.
    out = new GZIPOutputStream(new FileOutputStream(file));
    try {
      xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
      xml.writeStartDocument("UTF-8", "1.0");
    }
    catch (XMLStreamException e) {
      // Closes the stream that was already opened so the file handle is not held after the
      // constructor fails.
      out.close();
      throw new IOException(e);
    }
  }

  public void begin(final ScanResult result) throws IOException {
    start("scan");
  }

  public void writeApplication(final String application) throws IOException {
    element("application", "name", application);
  }

  public void writeConfiguration(final ScanConfig configuration) throws IOException {
    Properties properties = configuration.getProperties();
    start("configuration");
    // Sorting the names keeps property order the same from run to run.
    for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
      element("property", "name", name, "value", properties.getProperty(name));
    }
    end();
  }

  public void writeEntry(final String kind, final String sha1, final long size) throws IOException {
    element("entry", "kind", kind, "sha1", sha1, "size", size);
  }

  public void writeSummary(final ScanSummary summary) throws IOException {
    // Times are epoch milliseconds and stay zero if never set.
    start("summary", "startTime", summary.getStartTime(), "endTime", summary.getEndTime(),
          "directories", summary.getDirectories(), "archives", summary.getArchives(), "files", summary.getFiles(),
          "inaccessibleFiles", summary.getInaccessibleFiles(), "errors", summary.getErrorCount());
    // Client info is written in the order it was put.
    for (Map.Entry<String, String> info : summary.getClientInfo().entrySet()) {
      element("clientInfo", "name", info.getKey(), "value", info.getValue());
    }
    end();
  }

  public void finish() throws IOException {
    try {
      xml.writeEndDocument();
      xml.flush();
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void close() throws IOException {
    out.close();
  }

  private void start(final String name, final Object... attributes) throws IOException {
    try {
      xml.writeStartElement(name);
      // Attributes come as name and value pairs: ("kind", "file", "size", 4L) writes kind="file"
      // size="4". A null value becomes "null" through String.valueOf, and an odd count fails on
      // the missing value.
      for (int i = 0; i < attributes.length; i += 2) {
        xml.writeAttribute((String) attributes[i], String.valueOf(attributes[i + 1]));
      }
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }

  private void element(final String name, final Object... attributes) throws IOException {
    start(name, attributes);
    // An element with no content still gets an explicit end tag, as in <application
    // name="app"></application>.
    end();
  }

  private void end() throws IOException {
    try {
      xml.writeEndElement();
    }
    catch (XMLStreamException e) {
      throw new IOException(e);
    }
  }
}
