/*
 * Writes a LookupTable as a flat UTF-8 XML file with one entry element per hash and path pair, in
 * the table's sorted order. An empty table yields only the empty root element.
 */
package core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedSet;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

@Named
@Singleton
public class LookupTableWriter
{
  private static final Escaper ESCAPER = XmlEscapers.xmlAttributeEscaper();

  public void write(final File file, final LookupTable table) throws IOException {
    // The stream is encoded as UTF-8 to match the declaration written next.
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lookupTable>\n");
      for (Map.Entry<String, SortedSet<String>> entry : table.getEntries().entrySet()) {
        for (String path : entry.getValue()) {
          // Only the path goes through the attribute escaper. The hash is written as given, which
          // is the hex text produced in ScanEngine.record.
          out.write("  <entry sha1=\"" + entry.getKey() + "\" path=\"" + ESCAPER.escape(path) + "\"/>\n");
        }
      }
      out.write("</lookupTable>\n");
    }
  }
}
