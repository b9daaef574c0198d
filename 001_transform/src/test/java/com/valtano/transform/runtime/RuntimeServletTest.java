/*
 * Starts the web application under src/main/webapp in an embedded Jetty server on a port the
 * operating system picks. An override descriptor points the RuntimeServlet's workspace at a
 * temporary folder and its archive folder at the sample resources. Each test posts a body to
 * /osdt/map/ plus a map name through post, then checks the HTTP status, the status header the
 * engine sets and the body. All tests share one server, so startJetty must run before any post and
 * stopJetty only after the last test.
 */
package com.valtano.transform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web application of src/main/webapp in Jetty on a free port, its servlet on a workspace of
 * the test and the sample archives: the servlet client's own request, an unknown map and a body
 * that is no XML.
 */
public class RuntimeServletTest
{
  @TempDir
  static Path dir;

  static Server _server;

  @BeforeAll
  static void startJetty() throws Exception
  {
    // The settings of web.xml, with the folders of the test
    Path override = dir.resolve("override-web.xml");
    // The override only adds init parameters to the servlet named RuntimeServlet; web.xml still
    // declares the servlet and its mapping. The archive folder and src/main/webapp are relative
    // paths resolved against the working directory, so the tests must run from the module root.
    Files.writeString(override, "<web-app><servlet><servlet-name>RuntimeServlet</servlet-name>"
        + param("workspace", dir.resolve("ws").toString())
        + param("projectArchiveFolder", new File("src/main/resources/samples").getAbsolutePath())
        + "</servlet></web-app>");
    // Port 0 lets the operating system choose a free port; post reads the port actually bound from
    // the connector after start.
    _server = new Server(0);
    WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
    webapp.addOverrideDescriptor(override.toString());
    // With this set, a servlet that fails to initialise makes start throw, so the class fails in
    // setup instead of on its first request.
    webapp.setThrowUnavailableOnStartupException(true);
    _server.setHandler(webapp);
    _server.start();
  }

  static String param(String name, String value)
  {
    return "<init-param><param-name>" + name + "</param-name><param-value>" + value
        + "</param-value></init-param>";
  }

  @AfterAll
  static void stopJetty() throws Exception
  {
    _server.stop();
  }

  static HttpURLConnection post(String mapName, String body) throws Exception
  {
    // Index 0 is the connector that Server(int) creates; getLocalPort gives the bound port only
    // once the server has started.
    int port = ((ServerConnector)_server.getConnectors()[0]).getLocalPort();
    HttpURLConnection con = (HttpURLConnection)new URL("http://localhost:" + port
        + "/osdt/map/" + mapName).openConnection();
    // setDoOutput turns the request into a POST; the body is written and its stream closed before
    // the caller reads the response code.
    con.setDoOutput(true);
    try (OutputStream out = con.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    return con;
  }

  @Test
  public void runsTheClientsMapOnItsDocument() throws Exception
  {
    // The client is in the default package
    String document = (String)Class.forName("TransformServletExample")
        .getField("EXAMPLE_INPUT").get(null);
    HttpURLConnection con = post("Examples:/PayPal/POPayPal_PO2", document);

    assertEquals(200, con.getResponseCode());
    // Info only: the map's execution properties
    assertEquals("1", con.getHeaderField(RuntimeEngineImpl.HTTP_STATUS_HEADER));
    String output = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The output starts with an XML declaration and uses double-quoted attributes, so the expected
    // text swaps single quotes for double and the comparison starts just after '?>'. If no '?>'
    // were present, indexOf gives -1 and substring starts at 1, cutting off the first character.
    assertEquals(document.replace('\'', '"'), output.substring(output.indexOf("?>") + 2).trim());
  }

  @Test
  public void answersAnUnknownMapAndABrokenDocument() throws Exception
  {
    HttpURLConnection con = post("Examples:/PayPal/NoSuchMap", "<a/>");
    assertEquals(404, con.getResponseCode());
    assertTrue(new String(con.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)
        .contains(Messages.RuntimeServlet_MapNotFound + "Examples:/PayPal/NoSuchMap"));

    // A truncated document still gets 200: the failure shows only in the status header, at least 4
    // here, whereas the unknown map above gets 404.
    con = post("Examples:/PayPal/POPayPal_PO2", "<pp:PayPal");
    assertEquals(200, con.getResponseCode());
    assertTrue(Integer.parseInt(con.getHeaderField(RuntimeEngineImpl.HTTP_STATUS_HEADER)) >= 4);
  }
}
