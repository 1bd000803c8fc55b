/*
 * Fetches a URL with GET or POST through URLConnection and returns the response body as a string,
 * and can also save the raw bytes to a local file. doAction first sets JVM-wide timeout and proxy
 * system properties, then passes the request to doGet or doPost. Both methods read the content
 * type, treat any type not starting with "text" as binary, and stream the response byte by byte.
 * localPath, set through setLocalPath before the call, decides whether the bytes are written to
 * disk through getFile. Failures come back as returned strings starting with "Could not" rather
 * than as exceptions.
 */
package com.lanbetra.survey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class GetPost {

  private   String NEWLINE = "\n";

  /**
   * When null, a non-text response is not read and nothing is saved; when set, it may name a
   * target file or an existing directory (see getFile).
   */
  private   String localPath = null;
  /**
   * doAction turns the proxy on only when both host and port are non-null; a null in either turns
   * it off.
   */
  private   String proxyHost;
  private   String proxyPort;


  public GetPost(String proxyHost, String proxyPort) {
    NEWLINE = System.getProperty("line.separator");
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;    
  }

  public void setLocalPath(String path) {
    localPath = path;
  }

  public String getLocalPath() {
    return localPath;
  }

  /**
   * Timeout and proxy settings go into System properties, so they are process-wide and reach every
   * later URLConnection in the JVM, including ones opened by other threads. Only "GET", in any
   * case, reaches doGet; every other verb is sent as a POST, and a null method throws
   * NullPointerException.
   */
  public String doAction(String method, String url, Hashtable fields, Hashtable headers, String request, int timeout) {

    // A timeout of zero or less leaves whatever value an earlier call set in place.
    if (timeout > 0) {
      Properties p = System.getProperties();
      p.put ("sun.net.client.defaultConnectTimeout", ""+timeout);
      p.put ("sun.net.client.defaultReadTimeout", ""+timeout);
      System.setProperties(p);
    }

    Properties p = System.getProperties();

    if (proxyHost != null && proxyPort != null) {
      p.put("proxySet", "true");
      p.put("proxyHost", proxyHost);
      p.put("proxyPort", proxyPort);
    } else {
      p.put("proxySet", "false");
    }

    System.setProperties(p);

    if ("GET".equals(method.toUpperCase())) {
      return doGet(url, headers);
    }

    return doPost(url, fields, headers, request);
  }

  /**
   * Sends a body made of the form fields or, when there are none, of the raw request string, then
   * reads the reply the same way doGet does. Fields are URL-encoded and joined with '&': {a="x y",
   * b="1"} becomes "a=x+y&b=1" or "b=1&a=x+y", because Hashtable key order is unspecified.
   */
  private String doPost(String url, Hashtable fields, Hashtable headers, String request) {

    URL u = null;
    URLConnection huc = null;
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;
    File f = null;

    String xmlContent = "";
    StringBuffer bufContent = new StringBuffer("");

    if (fields != null) {
      String fld = null;

      for (Enumeration en = fields.keys(); en.hasMoreElements(); ) {

        if (xmlContent.length() > 0) {
          xmlContent = xmlContent + "&";
        }

        fld = (String) en.nextElement();
        xmlContent = xmlContent + fld + "=";
        xmlContent = xmlContent + URLEncoder.encode( (String) fields.get(fld));
      }
    }

    // If fields is null or empty, request becomes the body; a null request makes getBytes throw
    // below, and the call then returns the "Could not post" message.
    if (xmlContent.length() == 0) {
      xmlContent = request;
    }

    try {
      u = new URL(url);
    } catch(Exception e) {
      return "Could not post data to " +url;
    }

    try {
      huc = u.openConnection();
      huc.setDoOutput(true);
      huc.setDoInput(true);
      huc.setUseCaches(false);
      // The XML type is used only when there are no form fields; a caller header named
      // content-type, set in the loop below, replaces this value.
      huc.setRequestProperty("content-type", fields == null || fields.isEmpty() ? "text/xml;charset=UTF-8" : "application/x-www-form-urlencoded");


      if (headers != null) {
        String h = null;

        for (Enumeration en = headers.keys(); en.hasMoreElements(); ) {
          h = (String) en.nextElement();
          huc.setRequestProperty(h, (String) headers.get(h));
        }
      }

      // The body has to be written and the stream closed before getContentType and getInputStream
      // below read the reply.
      OutputStream out = huc.getOutputStream();
      out.write(xmlContent.getBytes("UTF-8"));
      out.close();

    } catch(Exception e) {
      return "Could not post data to " + url;
    }


    try {
      // A missing content type counts as text.
      String ft = huc.getContentType();
      boolean text = true;

      if (ft != null) {
        text = ft.startsWith("text");
      }

      // With no local path, a binary reply is never read. With a path, the bytes are saved and the
      // returned string is just the marker "non-text data".
      if (!text) {
        if (localPath == null) {
          return "non-text data";
        }

        bufContent.append("non-text data");
      }

      try {
        bis = new BufferedInputStream(huc.getInputStream());
        if (localPath != null) {
          f = getFile(url, ft, localPath);
          bos = new BufferedOutputStream(new FileOutputStream(f));
        }

        int i = 0;
        // Each byte becomes one char, so the string is ISO-8859-1 decoded: a two-byte UTF-8
        // character shows up as two chars.
        while ( (i = bis.read()) >= 0) {

          if (text) {
            bufContent.append( (char) i);
          }

          if (localPath != null) {
            bos.write(i);
          }

        }

      } catch(Exception e) {
        return "Could not read/save response from " + url;
      } finally {
        // If closing throws, the outer catch turns it into "Could not read response".
        if (bis != null) {
          bis.close();
        }

        if (bos != null) {
          bos.flush();
          bos.close();
        }
      }

    } catch (Exception e) {
      return "Could not read response from " + url;
    }

    return bufContent.toString();
  }

  /**
   * Same reading, saving and error path as doPost, but no body is sent and no content type is set.
   */
  private String doGet(String url, Hashtable headers) {

    URL u = null;
    URLConnection huc = null;
    BufferedInputStream bis = null;
    BufferedOutputStream bos = null;
    File f = null;

    StringBuffer bufContent = new StringBuffer("");

    try {
      u = new URL(url);
    } catch(Exception e) {
      return "Could not connect to " + url;
    }

    try {
      huc = u.openConnection();

      huc.setDoInput(true);
      huc.setUseCaches(false);

      if (headers != null) {
        String h = null;

        for (Enumeration en = headers.keys(); en.hasMoreElements(); ) {
          h = (String) en.nextElement();
          huc.setRequestProperty(h, (String) headers.get(h));
        }
      }

    } catch(Exception e) {
      return "Could not connect to " + url;
    }


    try {
      String ft = huc.getContentType();

      boolean text = true;

      if (ft != null) {
        text = ft.startsWith("text");
      }

      if (!text) {
        if (localPath == null) {
          return "non-text data";
        }
        bufContent.append("non-text data");
      }

      try {
        bis = new BufferedInputStream(huc.getInputStream());
        if (localPath != null) {
          f = getFile(url, ft, localPath);
          bos = new BufferedOutputStream(new FileOutputStream(f));
        }

        int i = 0;
        while ( (i = bis.read()) >= 0) {

          if (text) {
            bufContent.append( (char) i);
          }

          if (localPath != null) {
            bos.write(i);
          }

        }

      } catch(Exception e) {
        return "Could not read/save response from " + url;
      } finally {
        if (bis != null) {
          bis.close();
        }

        if (bos != null) {
          bos.flush();
          bos.close();
        }
      }


    } catch (Exception e) {
       return "Could not read response from " + url;
    }

    return bufContent.toString();

  }

  private File getFile(String url, String contentType, String localPath) {

    File f = new File(localPath);
    String fileName = null;
    String path = null;
    String separator = null;


    if (f.isDirectory()) {
      int in = url.lastIndexOf("/") ;

      // A URL ending in '/' has no last segment, so the whole URL is used as the name.
      if (in <= 0 || in == url.length() - 1) {
        fileName = url;
      } else {
        fileName = url.substring(in+1);
      }

      // remove params, as much as possible
      if ( (in = fileName.indexOf("?")) > 0) {
        fileName = fileName.substring(0, in);
      }

      // add type, if needed
      if (fileName.indexOf(".") < 0 && contentType != null) {
        in = contentType.indexOf("/");
        // The whole subtype is appended: "text/html; charset=utf-8" gives the suffix "html;
        // charset=utf-8".
        if (in > 0 && in != contentType.length() - 1) {
          fileName = fileName + "." + contentType.substring(in+1);
        }
      }

      path = localPath;
      separator = System.getProperty("file.separator");
      // Either separator counts, so "dir/" and "dir\" on Windows are both left as they are.
      if (!path.endsWith(separator) && !path.endsWith("/")) {
        path = path + separator;
      }

      f = new File(path + fileName);
    }

    return f;
  }

}
