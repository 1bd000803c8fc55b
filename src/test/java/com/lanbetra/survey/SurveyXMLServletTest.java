/*
 * Integration tests for the survey servlet and the GetPost helper against a live Jetty server. A
 * class-level setup copies the web application to a temporary directory, serves it on a free local
 * port and records the base URL. Each test writes its own config files into that copy, sends form
 * data over HTTP and checks the page, the redirect target or the XML file produced. The tests
 * share one server and one directory, so each test uses its own config and XML file names to stay
 * independent of test order.
 */
package com.lanbetra.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web application as the container joins it, on a temporary copy of src/main/webapp,
 * and sends it real HTTP requests.
 */
@SuppressWarnings("unchecked")
public class SurveyXMLServletTest {

  /**
   * Shared by every test; created once in start and stopped in stop.
   */
  private static Server server;
  /**
   * The temporary copy of the web application, which is what the server serves and where the
   * servlet reads configs and writes XML files.
   */
  private static Path root;
  private static String base;

  @BeforeClass
  public static void start() throws Exception {
    Path src = Paths.get("src/main/webapp");
    // Nesting the copy one level down leaves a sibling directory outside the served root, which
    // errorPages needs for its out.cfg check.
    root = Files.createTempDirectory("survey").resolve("webapp");
    try (Stream<Path> s = Files.walk(src)) {
      // Files.walk yields the source directory first, and a directory always comes before its
      // children. Its empty relative path resolves to root itself, so each directory exists before
      // files are copied into it.
      for (Path p : (Iterable<Path>) s::iterator) {
        Files.copy(p, root.resolve(src.relativize(p).toString()));
      }
    }

    WebAppContext ctx = new WebAppContext();
    // Only the descriptor comes from the source tree; the served files come from the copy, so the
    // tests never write into src.
    ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
    ctx.setResourceBase(root.toString());
    ctx.setContextPath("/");
    // Makes the webapp load classes from the test classpath first, so the servlet added below and
    // the one named in web.xml use the classes the tests compile against.
    ctx.setParentLoaderPriority(true);
    // a user's web.xml may name the config by the servlet's init parameter instead
    ctx.addServlet(SurveyXMLServlet.class, "/fixed").setInitParameter("config", "fixed.cfg");

    // Port 0 lets the system pick a free port, and the line after start reads it back from the
    // first connector.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    server.setHandler(ctx);
    server.start();
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  // GETs the path when form is null, else POSTs the form; gives the page, or where a redirect points
  private static String send(String path, String form) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    // Redirects are not followed, so a test can check the exact Location the servlet built.
    c.setInstanceFollowRedirects(false);
    if (form != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      c.getOutputStream().write(form.getBytes("UTF-8"));
    }
    if (c.getResponseCode() == 302) {
      return c.getHeaderField("Location");
    }
    try (InputStream in = c.getInputStream()) {
      // The \A delimiter matches only at the start of input, so next() returns the whole body as
      // one token.
      return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
  }

  /**
   * Returns the File so a caller can change its modification time.
   */
  private static File write(String name, String text) throws IOException {
    File f = root.resolve(name).toFile();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  private static String read(String name) throws IOException {
    return new String(Files.readAllBytes(root.resolve(name)), "UTF-8");
  }

  @Test
  public void formIsAppendedAsRecord() throws Exception {
    // The * marks name as mandatory and is stripped from the element name. The expected XML shows
    // that submit, the config name and "first name" (a key with a space) are left out, and that
    // the UTF-8 value and the markup characters come back escaped.
    assertTrue(send("/survey?survey.cfg", "*name=Zo%C3%AB&comment=a%3Cb%3E%26c&first+name=x&submit=Send").contains("Thank you !"));
    // A second post to the same config must append a record, not replace the file.
    send("/survey?survey.cfg", "*name=Bo");

    String xml = read("survey.xml");
    assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE records\n[\n"
        + "<!ELEMENT records (record)+>\n<!ELEMENT record ("));
    assertTrue(xml.contains("<!ELEMENT name (#PCDATA)>\n") && xml.contains("<!ELEMENT comment (#PCDATA)>\n"));
    assertTrue(xml.contains("]>\n<records>\n<record>\n"));
    assertTrue(xml.contains("<name>Zoë</name>\n") && xml.contains("<comment>a&lt;b&gt;&amp;c</comment>\n"));
    assertTrue(xml.endsWith("</record>\n<record>\n<name>Bo</name>\n</record>\n</records>\n"));
    assertFalse(xml.contains("submit") || xml.contains("survey.cfg") || xml.contains("first"));
  }

  @Test
  public void configFromInitParameter() throws Exception {
    write("fixed.cfg", "xml=fixed.xml\n");
    // A plain GET works too: the config name comes from the init parameter, so the whole query
    // string is form data.
    assertTrue(send("/fixed?name=Al", null).contains("Thank you !"));
    assertTrue(read("fixed.xml").contains("<records>\n<record>\n<name>Al</name>\n</record>\n</records>\n"));
  }

  @Test
  public void emptyMandatoryFieldSavesNothing() throws Exception {
    write("m.cfg", "xml=m.xml\n");
    // A value of one space counts as empty.
    assertTrue(send("/survey?m.cfg", "*name=+&comment=x").contains("Please enter all mandatory fields"));
    write("me.cfg", "xml=m.xml\nerror=http://localhost/err?c=$comment\n");
    // The error URL gets $comment replaced by the value, which is decoded from x+y to "x y" and
    // then encoded back.
    assertEquals("http://localhost/err?c=x+y", send("/survey?me.cfg", "*name=&comment=x+y"));
    assertFalse(root.resolve("m.xml").toFile().exists());
  }

  @Test
  public void afterRedirectsOrForwards() throws Exception {
    write("a.cfg", "xml=a.xml\nafter=http://localhost/next?a=$q1&b=$missing&c=$q2\n");
    // An unknown placeholder such as $missing is left as it is, and %26 decodes to & and is
    // encoded back to %26.
    assertEquals("http://localhost/next?a=x+y&b=$missing&c=%26", send("/survey?a.cfg", "*q1=x+y&q2=%26"));
    write("f.cfg", "xml=a.xml\nafter=/thanks.html\n");
    write("thanks.html", "Thanks");
    // A path without a scheme is served directly rather than redirected, so send gets the page
    // body.
    assertEquals("Thanks", send("/survey?f.cfg", "q1=z"));
  }

  @Test
  public void dtdNamesRootAndRecord() throws Exception {
    // The root and record names come from the first two ELEMENT declarations. x.dtd checks a
    // leading XML declaration and a vote* model, and h.txt checks a leading comment and loading
    // over HTTP.
    write("s.dtd", "<!ELEMENT survey (entry)+>\n<!ELEMENT entry (q1)>\n");
    write("x.dtd", "<?xml version=\"1.0\"?>\n<!ELEMENT poll (vote*)>\n");
    write("h.txt", "<!-- served as text -->\n<!ELEMENT page (row)+>\n");
    write("d1.cfg", "xml=d1.xml\ndtd=s.dtd\nxsl=s.xsl\n");
    write("d2.cfg", "xml=d2.xml\ndtd=x.dtd\n");
    write("d3.cfg", "xml=d3.xml\ndtd=" + base + "/h.txt\n");
    for (int i = 1; i <= 3; i++) {
      send("/survey?d" + i + ".cfg", "q1=A");
    }

    // With a DTD named, the output refers to it by SYSTEM instead of declaring elements inline.
    // This exact comparison also expects no XML declaration before the stylesheet instruction.
    assertEquals("<?xml-stylesheet type=\"text/xsl\" href=\"s.xsl\"?>\n<!DOCTYPE survey SYSTEM \"s.dtd\">\n"
        + "<survey>\n<entry>\n<q1>A</q1>\n</entry>\n</survey>\n", read("d1.xml"));
    assertTrue(read("d2.xml").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE poll SYSTEM \"x.dtd\">\n<poll>\n<vote>\n"));
    assertTrue(read("d3.xml").contains("<!DOCTYPE page SYSTEM \"" + base + "/h.txt\">\n<page>\n<row>\n"));
  }

  @Test
  public void errorPages() throws Exception {
    Files.write(root.resolveSibling("out.cfg"), "xml=out.xml\n".getBytes());
    write("w.cfg", "xml=nodir/w.xml\n");

    assertTrue(send("/survey", "q1=A").contains("Could not read configuration file"));
    // The ../ path points outside the served root and must be rejected.
    assertTrue(send("/survey?../out.cfg", "q1=A").contains("Invalid configuration file"));
    assertTrue(send("/survey?none.cfg", "q1=A").contains("Invalid configuration file"));
    assertTrue(send("/survey?w.cfg", "q1=A").contains("Could not write XML file"));
    assertFalse(root.resolveSibling("out.xml").toFile().exists() || root.resolve("out.xml").toFile().exists());
  }

  @Test
  public void changedConfigIsReadAgain() throws Exception {
    long t = write("c.cfg", "xml=c1.xml\n").lastModified();
    send("/survey?c.cfg", "q1=A");
    // The two-second bump makes the new timestamp differ even on file systems with coarse
    // modification times, so the servlet reads the changed config again.
    write("c.cfg", "xml=c2.xml\n").setLastModified(t + 2000);
    send("/survey?c.cfg", "q1=B");
    assertTrue(read("c1.xml").contains("<q1>A</q1>") && read("c2.xml").contains("<q1>B</q1>"));
  }

  @Test
  public void getPostFetchesAndSends() throws Exception {
    GetPost gp = new GetPost(null, null);
    assertTrue(gp.doAction("GET", base + "/index.html", null, null, null, 5000).contains("<form"));
    write("p.gif", "GIF89a");
    // A GIF body is not returned as text; the saved file checked below is named from the URL path,
    // without its query.
    assertEquals("non-text data", gp.doAction("GET", base + "/p.gif", null, null, null, 5000));
    File dir = Files.createTempDirectory("saved").toFile();
    gp.setLocalPath(dir.getPath());
    gp.doAction("GET", base + "/p.gif?x=1", null, null, null, 5000);
    assertEquals("GIF89a", new String(Files.readAllBytes(new File(dir, "p.gif").toPath()), "UTF-8"));

    gp = new GetPost(null, null);
    Hashtable fields = new Hashtable();
    fields.put("q1", "a&b");
    Hashtable headers = new Hashtable();
    headers.put("Content-Type", "application/x-www-form-urlencoded");
    write("gp.cfg", "xml=gp.xml\n");
    assertTrue(gp.doAction("POST", base + "/survey?gp.cfg", fields, headers, null, 5000).contains("Thank you !"));
    // A null field table with a raw string body sends that string as the request body.
    gp.doAction("POST", base + "/survey?gp.cfg", null, headers, "q1=raw", 5000);
    assertTrue(read("gp.xml").contains("<q1>a&amp;b</q1>") && read("gp.xml").contains("<q1>raw</q1>"));

    // Port 1 is expected to refuse the connection, and the failure comes back as a message instead
    // of an exception.
    assertTrue(gp.doAction("GET", "http://127.0.0.1:1/x", null, null, null, 5000).startsWith("Could not"));
  }
}
