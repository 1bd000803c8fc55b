/*
 * Appends each submitted form as one record element to an XML file named in a key=value config
 * file, then redirects or forwards to a configured page. doPost resolves the config from the init
 * parameter or, when it lies under the web app root, from the query string, using getConfig, which
 * caches parsed configs and reloads one when its file's modification time changes. Fields are
 * collected as alternating name/value entries in a Vector and checked for mandatory "*" prefixes.
 * saveXML then writes them while holding the lock object shared by every config that names the
 * same XML file. Element names come from the first ELEMENT declaration of a configured DTD,
 * fetched over HTTP through GetPost or read locally, and otherwise default to "records"/"record".
 */
package com.lanbetra.survey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that saves all the values indicated in the calling form into a XML file
 * Use servlet init parameter or simply pass the URL to the servlet
 * config file. Name of XML element is set to 'record' by default
 *
 */

@SuppressWarnings("unchecked")
public class SurveyXMLServlet extends HttpServlet {

  /**
   * Static and shared by all instances, keyed by config path; init replaces it, which drops every
   * cached config.
   */
  private static Hashtable cfgs;         //config file for each XML document
  /**
   * Keyed by the config's xml value rather than by config path, so two configs that point at one
   * XML file share one lock.
   */
  private static Hashtable locks;        //lock object for each XML document

  /**
   * Written after every line of the XML; saveXML's seek back over the closing root tag assumes the
   * file's last line ends with this same separator.
   */
  private  static String     separator    = "\n";

  private  static final String  VERSION   = "ver. 1.9";
  private  static final String  CPR       =
      "&copy;&nbsp;<a href=\"mailto:info@vendorco.example\">Vendorco</a> 1999-2001 ";


  private static final String XML         = "xml";
  private static final String DTD         = "dtd";
  private static final String ERROR       = "error";
  private static final String AFTER       = "after";
  private static final String ENCODING    = "encoding";
  private static final String EDITED      = "edited";
  private static final String XSL         = "xsl";


  private static final String CONFIG      = "config";
  /**
   * Milliseconds, passed to GetPost when a DTD is fetched over HTTP.
   */
  private static final int    DEFAULT_TIMEOUT = 20000;

  /**
   * Used when a config gives no encoding; it is the charset decodeString reads submitted values
   * back into.
   */
  private static final String DEFENCODING = "ISO-8859-1";
  private static final String MANDATORY   = "*";
  private static final String DTD_TYPE    = "records";
  private static final String DEFAULT_ELEMENT = "record";

  private static final String DTD_DEF     = "<!ELEMENT ";


  private ServletContext context;


  public SurveyXMLServlet() {
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    context =  config.getServletContext();

    separator = System.getProperty("line.separator");
    cfgs    = new Hashtable();
    locks   = new Hashtable();
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doPost(req, resp);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    boolean error = false;
    PrintWriter out = null;
    Vector v = new Vector();
    Hashtable h = null;
    String fld = null;
    String value = null;

    // This must run before any parameter is read, or the container may already have decoded them
    // with its default charset.
    req.setCharacterEncoding("UTF-8");

    String q = req.getQueryString();
    if (q == null) {
      q = "";
    }

    if (q.length() == 0 && getInitParameter(CONFIG) == null) {
      resp.setContentType("text/html");
      out = resp.getWriter();
      out.println(errorMessage("Could not read configuration file"));
      out.flush();
      out.close();
      return;
    }

    String cfg = null;

    // The init parameter takes precedence; a query-string path is accepted only when
    // isInsideContext places it under the web app root.
    if ( (cfg = getInitParameter(CONFIG)) == null) {
      h = isInsideContext(q) ? getConfig(q) : null;
    } else {
      h = getConfig(cfg);
    }

    if (h == null) {
      resp.setContentType("text/html");
      out = resp.getWriter();
      out.println(errorMessage("Invalid configuration file"));
      out.flush();
      out.close();
      return;
    }



    //collect the submitted fields as name/value pairs
    for (Enumeration e = req.getParameterNames(); e.hasMoreElements(); ) {

      fld = (String) e.nextElement();
      // Only the first value of a repeated field is kept. Its text is turned into bytes in the
      // request charset and read back in the config's encoding.
      value = decodeString(req.getParameterValues(fld)[0].trim(), req.getCharacterEncoding(), (String) h.get(ENCODING));


      // An empty mandatory field sets the error flag but keeps its "*", so the name pattern below
      // then skips it; a filled one loses the star and is stored.
      if (fld.startsWith(MANDATORY)) {

        if (value.length() == 0) {
          error = true;
        } else {
          fld = fld.substring(1);
        }
      }

      // Skips submit buttons, a field named exactly like the query string, and any name that could
      // not serve as an XML element name, e.g. "2x" or "a b".
      if (fld.equalsIgnoreCase("submit") || fld.equalsIgnoreCase(MANDATORY+"submit")
         || fld.equals(q) || !fld.matches("[A-Za-z_][A-Za-z0-9_.-]*")) {

        continue;
      }

      v.addElement(fld);
      v.addElement(value);
    }


    if (!error) {
      // save XML tags
      try {
        // getConfig registers this lock before it returns a config, so concurrent requests for the
        // same XML file append one at a time.
        synchronized (locks.get(h.get(XML))) {
          saveXML(v, h);
        }
      } catch (Exception e) {

        resp.setContentType("text/html");
        out = resp.getWriter();
        out.println(errorMessage("Could not write XML file"));
        out.flush();
        out.close();
        return;
      }
    }

    // On a missing mandatory field nothing was saved; the error page or configured error URL is
    // shown instead.
    if (error) {
      String url = null;

      if ( (url = (String) h.get(ERROR)) == null) {
        resp.setContentType("text/html");
        out = resp.getWriter();
        out.println(errorMessage("Please enter all mandatory fields"));
        out.flush();
        out.close();
        return;
      }

      sendRedirect(req, resp, url);

    } else {
      String url = null;

      if ( (url = (String) h.get(AFTER)) == null) {
        resp.setContentType("text/html");
        out = resp.getWriter();
        out.println(errorMessage("Thank you !"));
        out.flush();
        out.close();
        return;
      }

      sendRedirect(req, resp, url);

    }
  }

  /**
   * Targets starting with "http" in any case get a client redirect; any other value is forwarded
   * inside this web app, so it must be a context-relative path.
   */
  private void sendRedirect(HttpServletRequest req, HttpServletResponse resp, String url) throws ServletException, IOException {

    url = prepareUrl(req, url);

    if (url.toUpperCase().startsWith("HTTP")) {
      resp.sendRedirect(resp.encodeRedirectURL(url));
    } else {

      RequestDispatcher rd = getServletConfig().getServletContext().getRequestDispatcher(resp.encodeURL(url));
      rd.forward(req, resp);
    }
  }

  private String errorMessage(String msg) {

    StringBuffer buff = new StringBuffer("");

    buff.append("<html>" + "\n");
    buff.append("<head>" + "\n");

    buff.append("<title>XML Survey</title>" + "\n");

    buff.append("</head>" + "\n");
    buff.append("<body>" + "\n");
    buff.append("<br>" + msg);
    buff.append("\n<br><br>"+CPR+VERSION);


    buff.append("</body>" + "\n");
    buff.append("</html>" + "\n");

    return buff.toString();
  }

  /**
   * Each "$name" is replaced by the URL-encoded value of parameter name, or of "*name". The name
   * runs to the next '&' or the end, and the rest is handled recursively. Example:
   * "/ok.jsp?u=$user&x=1" with user "Ann Lee" gives "/ok.jsp?u=Ann+Lee&x=1". An unknown name keeps
   * its "$name" text, and a '$' at the very end is left as it is.
   */
  private String prepareUrl(HttpServletRequest req, String url) {

    StringBuffer buff = new StringBuffer("");
    String name = null;
    String value = null;
    String s1 = null;
    String s2 = null;
    int in = url.indexOf("$");

    if (in >= 0 && in != url.length() - 1) {
      s1 = url.substring(0, in);
      char t = ' ';
      int i  = in + 1;

      for (; i < url.length() && (t = url.charAt(i)) != '&'; ) {
        buff.append(t);
        i++;
      }

      name = buff.toString();

      if ( (value = req.getParameter(name)) == null) {
        value = req.getParameter(MANDATORY+name);
      }

      s2 = s1 + (value == null ? url.substring(in, i) : URLEncoder.encode(value));
      if (i < url.length()) {
        return s2 + prepareUrl(req, url.substring(i));
      }
      return s2;
    }



    return url;
  }

  /**
   * v alternates element name and value. A new file gets the prolog, an inline or external DTD and
   * the opening root tag. For an existing file, the closing root tag and separator are
   * overwritten: with root "records" and "\n" that is 7+3+1 = 11 bytes, "</records>\n". Then the
   * record and a fresh closing tag are written.
   */
  private void saveXML(Vector v, Hashtable h) throws IOException {

    Enumeration e = v.elements();
    String s1     = null;
    String s2     = null;

    String xml = (String) h.get(XML);
    String dtd = (String) h.get(DTD);
    String xsl = (String) h.get(XSL);


    boolean newFile = false;

    // Checked before RandomAccessFile in "rw" mode creates the file.
    if (!lookupFile(xml).exists()) {
      newFile = true;
    }

    RandomAccessFile raf = null;

    raf = new RandomAccessFile(lookupFile(xml), "rw");
    try {
      raf.seek(raf.length());

      String[] dtdElems = getElements(dtd);

      //save first element if needed
      if (newFile) {

        if (xsl == null) {
          raf.writeBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + separator);
        } else {
          // With a stylesheet, this instruction is written instead of the XML declaration.
          raf.writeBytes("<?xml-stylesheet type=\"text/xsl\" href=\"" + xsl + "\"?>" + separator);
        }

        if (dtd == null) {

          // The inline DTD is written only when the file is created, so it declares just the
          // fields of that first submission.
          raf.writeBytes("<!DOCTYPE " + dtdElems[0] +   separator);
          raf.writeBytes("[" + separator);
          raf.writeBytes("<!ELEMENT " + dtdElems[0] +" ("+dtdElems[1]+")+>"+separator);
          raf.writeBytes("<!ELEMENT "+ dtdElems[1] + " (");

          s1 = "";
          String s3 = "";

          while (e.hasMoreElements()) {
            if (s1.length() > 0) {
              s1 = s1 + ",";
            }

            s2 = (String) e.nextElement();
            s1 = s1 + s2;
            s3 = s3 + "<!ELEMENT " +s2+" (#PCDATA)>" + separator;
            // Skips the value that pairs with this name.
            s2 = (String) e.nextElement();
          }

          raf.writeBytes(s1+")>" + separator);
          raf.writeBytes(s3);

          raf.writeBytes("]>" + separator);
          // The DTD loop used up the enumeration; it is restarted so the record loop below sees
          // every pair.
          e = v.elements();

        } else {
          raf.writeBytes("<!DOCTYPE " + dtdElems[0] + " SYSTEM \"" + dtd + "\">" + separator);
        }

        raf.writeBytes("<" + dtdElems[0] + ">" + separator);
      } else {
        // overwrite the closing root tag, it is written again below
        raf.seek(raf.length() - dtdElems[0].length() - separator.length() - 3);
      }

      raf.writeBytes("<" + dtdElems[1] + ">" + separator);

      while (e.hasMoreElements()) {

        s1 = (String) e.nextElement();
        s2 = (String) e.nextElement();

        // writeBytes keeps only the low eight bits of each char, so the stored bytes match a value
        // only for characters up to U+00FF.
        raf.writeBytes("<" + s1 + ">" + escapeXml(s2) + "</" + s1 + ">" + separator);
      }

      raf.writeBytes("</" + dtdElems[1] + ">" + separator);
      raf.writeBytes("</" + dtdElems[0] + ">" + separator);

    } finally {
      raf.close();
    }
  }

  // escapes markup characters in element content
  private String escapeXml(String s) {

    StringBuffer b = new StringBuffer("");

    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);

      if (c == '&') {
        b.append("&amp;");
      } else if (c == '<') {
        b.append("&lt;");
      } else if (c == '>') {
        b.append("&gt;");
      } else {
        b.append(c);
      }
    }

    return b.toString();
  }


  /**
   * The cached config is reused only while its EDITED stamp equals the file's current
   * lastModified. A config without an xml key yields null and is not cached, and doPost then
   * reports it as invalid.
   */
  private Hashtable getConfig(String url) {

    Hashtable h = (Hashtable) cfgs.get(url);
    if (h != null) {

      String s1 = (String) h.get(EDITED);
      File f = lookupFile(url);

      if (f == null) {
        cfgs.remove(url);
      } else if (s1.equals("" + f.lastModified())) {
        return h;
      } else { //not the same date - re-read
        cfgs.remove(url);
      }
    }

    h = new Hashtable();
    readConfig(url, h);

    String xml = (String) h.get(XML);
    if (xml == null) {
      return null;
    }

    // putIfAbsent keeps an existing lock when a config is reloaded or another config names the
    // same file, so writers never end up on different objects.
    locks.putIfAbsent(xml, new Object());

    cfgs.put(url, h);

    return h;
  }

  /**
   * If either charset name is unknown, the input is returned unchanged.
   */
  private String decodeString(String in, String charIn, String charOut) {
    String s = null;

    try {
      s = new String(in.getBytes( (charIn == null ? "ISO-8859-1" : charIn)), charOut);
    } catch (Exception e) {
      s = in;
    }

    return s;
  }

  /**
   * Reads trimmed key=value lines and ignores lines starting with '#' or "//". Lines with no '=',
   * or with '=' first or last, are also ignored, so empty values are never stored. A later
   * duplicate key replaces an earlier one. "xml = data/s.xml" gives key "xml" and value
   * "data/s.xml". Any exception keeps the keys read so far and skips the EDITED stamp.
   */
  private void readConfig(String url, Hashtable h) {

    BufferedReader br = null;
    String line = null;
    int i = 0;

    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(url))));

      while ( (line = br.readLine()) != null) {
        line = line.trim();

        if (line.length() > 0
            && (i = line.indexOf("=")) > 0
            && i < line.length() - 1) {

          if (line.charAt(0) != '#' && !line.startsWith("//")) {
            h.put(line.substring(0, i).trim(),
                 line.substring(i + 1).trim());
          }

        }

      }
      br.close();

      File f = lookupFile(url);
      h.put(EDITED, "" + f.lastModified());
    } catch (Exception e) {}

    if (h.get(ENCODING) == null) {
      h.put(ENCODING, DEFENCODING);
    }
  }

  /**
   * Both paths are canonicalized, which resolves ".." and symbolic links; the loop then walks up
   * the parents of the file. "../x.cfg" leaves the root and gives false. If there is no real path,
   * the current directory is used as the base.
   */
  private boolean isInsideContext(String fname) {

    try {
      String root = context.getRealPath("/");
      File base = new File(root == null ? "" : root).getCanonicalFile();
      for (File p = lookupFile(fname).getCanonicalFile(); p != null; p = p.getParentFile()) {
        if (p.equals(base)) {
          return true;
        }
      }
    } catch (IOException e) {}

    return false;
  }

  private File lookupFile(String fname) {

    File f = new File(fname);

    if (f.isAbsolute()) {
      return f;
    }

    // Relative names are resolved against the web app's real root directory.
    return new File(context.getRealPath("/"), fname);
  }

  /**
   * Reads the first "<!ELEMENT root (child+)>" declaration: "<!ELEMENT survey (entry+)>" gives
   * {"survey","entry"}, and "(entry)*" also gives "entry". A DTD that is missing, unreadable or
   * has no such declaration gives the defaults.
   */
  private String[] getElements(String dtd) {

    String[] elems = new String[]{DTD_TYPE,DEFAULT_ELEMENT};

    if (dtd == null) { //use default
      return elems;
    }

    String mesg =  getDtdFile(dtd);

    if (mesg == null) {
      return elems;
    }

    int i = mesg.indexOf(DTD_DEF);      //only the first element in DTD is read

    if (i < 0) {
      return elems;
    }

    mesg = mesg.substring(i+DTD_DEF.length()).trim();

    i = mesg.indexOf("(");
    String s1 = mesg.substring(0, i);
    String s2 = mesg.substring(i+1);

    i = s2.indexOf(")");
    if (i <= 0) {
      return elems;
    }

    s1 = s1.trim();
    s2 = s2.substring(0, i).trim();

    if (s2.endsWith("+") || s2.endsWith("*")) {
      s2 = s2.substring(0, s2.length() - 1);
    }

    s2 = s2.trim();

    elems[0] = s1;
    elems[1] = s2;

    return elems;
  }



  private String getDtdFile(String dtd) {

    if (dtd.indexOf("http://") >= 0) {
      return getFile(dtd);
    }

    File file = lookupFile(dtd);
    if (file != null && file.isFile() && file.canRead()) {
      return readFile(file);
    }

    return null;
  }


  /**
   * Uses no proxy and no local path. Empty replies and GetPost's "Could not" error strings become
   * null. A non-text reply comes back as "non-text data", in which getElements then finds no
   * declaration.
   */
  private String getFile(String url) {

    GetPost gp = new GetPost(null, null);

    String s = gp.doAction("GET", url, null, null, null, DEFAULT_TIMEOUT);

    if (s == null) {
      return null;
    }

    s = s.trim();

    if (s.length() == 0) {
      return null;
    }

    if (s.startsWith("Could not")) {
      return null;
    }

    return s;
  }


  /**
   * Lines are joined with no separator, in the platform's default charset, so a declaration split
   * across lines still parses as one string.
   */
  private String readFile(File f) {

    StringBuffer b = new StringBuffer("");
    BufferedReader br = null;
    String line = null;

    try {
      br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
      while ( (line = br.readLine()) != null) {
        b.append(line);
      }
      br.close();

    } catch (Exception e) {
      return null;
    }

    return b.toString();
  }

  @Override
  public String getServletInfo() {
    return "A SurveyXML servlet (c) Vendorco " + "  mailto: info@vendorco.example";
  }
}
