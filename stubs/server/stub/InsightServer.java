/*
 * Stand-in for the Insight server, which cannot be had: it stores uploads in a data directory and
 * sells no report credit. Run: java stubs/server/stub/InsightServer.java PORT DATA_DIR [--maintenance]
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves /api/report and /api/scan on the loopback address, answering as a Java properties body.
 * In maintenance mode each request gets 503 and no properties. Otherwise multipart parts are read
 * as ISO-8859-1 text; a report needs a mailAddress with '@' and an empty or absent reportCredit
 * (else 400 or 402), and a path ending /validate stops there. A scan must start with the gzip
 * magic bytes and is saved under a random id, with any log beside it.
 */
public class InsightServer
    implements HttpHandler
{
  private static final String SENDER = "insight-reports@localhost";

  private final HttpServer server;

  private final File dataDir;

  private final boolean maintenance;

  /**
   * Starts listening on 127.0.0.1; port 0 takes a free port.
   */
  public InsightServer(final int port, final File dataDir, final boolean maintenance) throws IOException {
    this.dataDir = dataDir;
    this.maintenance = maintenance;
    dataDir.mkdirs();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/report", this);
    server.createContext("/api/scan", this);
    server.start();
  }

  public static void main(final String[] args) throws IOException {
    InsightServer server = new InsightServer(Integer.parseInt(args[0]), new File(args[1]),
                                             args.length > 2 && "--maintenance".equals(args[2]));
    System.out.println("Insight server stand-in listening on http://localhost:" + server.getPort());
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    Properties answer = new Properties();
    int status = maintenance ? HttpURLConnection.HTTP_UNAVAILABLE : answer(exchange, answer);
    StringWriter text = new StringWriter();
    answer.store(text, null);
    byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private int answer(final HttpExchange exchange, final Properties answer) throws IOException {
    String path = exchange.getRequestURI().getPath();
    boolean report = path.startsWith("/api/report");
    Map<String, String> parts = parts(exchange);
    if (report) {
      String mailAddress = parts.get("mailAddress");
      String reportCredit = parts.get("reportCredit");
      if (mailAddress == null || mailAddress.indexOf('@') < 0) {
        return HttpURLConnection.HTTP_BAD_REQUEST;
      }
      if (reportCredit != null && !reportCredit.isEmpty()) {
        return HttpURLConnection.HTTP_PAYMENT_REQUIRED;
      }
      answer.setProperty("recipient", mailAddress);
      answer.setProperty("sender", SENDER);
      if (path.endsWith("/validate")) {
        return HttpURLConnection.HTTP_OK;
      }
    }
    String scan = parts.get("scan");
    if (scan == null || !scan.startsWith("\u001f\u008b")) {
      return HttpURLConnection.HTTP_BAD_REQUEST;
    }
    String scanId = UUID.randomUUID().toString().replace("-", "");
    Files.write(new File(dataDir, scanId + ".xml.gz").toPath(), scan.getBytes(StandardCharsets.ISO_8859_1));
    if (parts.containsKey("log")) {
      Files.write(new File(dataDir, scanId + ".log").toPath(), parts.get("log").getBytes(StandardCharsets.ISO_8859_1));
    }
    answer.setProperty("scanId", scanId);
    answer.setProperty("scanUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/scans/" + scanId);
    return HttpURLConnection.HTTP_OK;
  }

  /**
   * The parts of a multipart/form-data body by name, each byte a char (ISO-8859-1, the charset of
   * the client's text parts).
   */
  private static Map<String, String> parts(final HttpExchange exchange) throws IOException {
    String boundary = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).replaceFirst(".*boundary=", "");
    Matcher part = Pattern.compile(" name=\"([^\"]*)\".*?\r\n\r\n(.*?)\r\n--" + Pattern.quote(boundary), Pattern.DOTALL)
        .matcher(new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
    Map<String, String> parts = new HashMap<String, String>();
    while (part.find()) {
      parts.put(part.group(1), part.group(2));
    }
    return parts;
  }

  private static byte[] readAll(final InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
      bytes.write(buffer, 0, n);
    }
    return bytes.toByteArray();
  }
}
