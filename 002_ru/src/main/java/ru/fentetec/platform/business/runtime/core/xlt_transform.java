/*
 * Runs XSLT transformations and reads files into Blobs by checking inputs and handing the work to
 * a Service implementation found through ServiceUtils.lookup. That implementation sits in the
 * static ServiceHolder.INSTANCE, shared by every instance and subclass. Once xlt_transform_java is
 * initialized, it overwrites INSTANCE, and every caller uses the new service from then on. The
 * Clob and xmltype transforms reject Java-null and SQL-null arguments with ValueErrorException.
 * The xlt_app_srv overloads taking Clob or xmltype write the result back into in_xml, replacing
 * its former content.
 */
package ru.fentetec.platform.business.runtime.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.xml.XMLTypeValueJava;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class xlt_transform extends ru.fentetec.platform.core.runtime.type.Package {

  private static final long serialVersionUID = -3685488742048211320L;
  private static final String XML_ENCODING = "encoding=\"";
  /**
   * Matches encoding="…" whose value uses word characters, '|' or '-', such as encoding="UTF-8" or
   * encoding="windows-1251".
   */
  private static final String XML_ENCODING_REGEXP = "encoding=\"[\\w|-]+\"";

  private static final ILogger log = Logger.getLogger(xlt_transform.class);

  public interface Service {

    void xlt(Clob in_xml, Clob xlt);

    ByteArrayOutputStream xlt_app_srv_(Source xml_, Source xlt_);

    String bytesToString(byte[] bytes);

    xrc_xmldom.domdocument xlt_app_srv(xrc_xmldom.domdocument in_xml, Blob xlt);
  }

  /**
   * Being a holder class, it runs the lookup when ServiceHolder is first used, not when
   * xlt_transform loads. The predicate picks the provider whose simple class name is
   * xlt_transform.
   */
  protected static class ServiceHolder {
    static Service INSTANCE = ServiceUtils.lookup(Service.class, p -> p.getClass().getSimpleName().equals(xlt_transform.class.getSimpleName()), false);
  }

  public void xlt(Clob in_xml, Clob xlt) {
    // Both arguments must be non-null and hold a value. The trace after the call reads in_xml
    // again and labels it as the output.
    if ((in_xml == null) || in_xml.isNull_booleanValue()) {
      throw new ValueErrorException();
    }
    if ((xlt == null) || xlt.isNull_booleanValue()) {
      throw new ValueErrorException();
    }
    if (log.isTraceEnabled()) {
      log.trace("in_xml:\n" + in_xml.getValue());
      log.trace("xlt:\n" + xlt.getValue());
    }
    ServiceHolder.INSTANCE.xlt(in_xml, xlt);
    if (log.isTraceEnabled()) {
      log.trace("out_xml:\n" + in_xml.getValue());
    }
  }

  public void xlt_app_srv(Clob in_xml, Clob xlt) {
    if ((in_xml == null) || in_xml.isNull_booleanValue()) {
      throw new ValueErrorException();
    }
    if ((xlt == null) || xlt.isNull_booleanValue()) {
      throw new ValueErrorException();
    }
    if (log.isTraceEnabled()) {
      log.trace("in_xml:\n" + in_xml.getValue());
      log.trace("xlt:\n" + xlt.getValue());
    }

    // The texts are read as characters, so their declared encodings do not apply; the result is
    // written and decoded in the platform default charset.
    Source xml_ = new StreamSource(new StringReader(in_xml.getValue()));
    Source xlt_ = new StreamSource(new StringReader(xlt.getValue()));

    // The transform's bytes are decoded with the platform default charset and assigned into
    // in_xml, overwriting the source document.
    in_xml.assign(new Varchar2(new String(ServiceHolder.INSTANCE.xlt_app_srv_(xml_, xlt_).toByteArray())));
    if (log.isTraceEnabled()) {
      log.trace("out_xml:\n" + in_xml.getValue());
    }
  }

  public void xlt_app_srv(xmltype in_xml, xmltype xlt) {
    if ((in_xml == null) || in_xml.isNull_booleanValue()) {
      throw new ValueErrorException();
    }
    if ((xlt == null) || xlt.isNull_booleanValue()) {
      throw new ValueErrorException();
    }
    if (log.isTraceEnabled()) {
      log.trace("in_xml:\n" + in_xml.getValue());
      log.trace("xlt:\n" + xlt.getValue());
    }
    // Only values held as XMLTypeValueJava are rewritten. Every encoding="…" occurrence is set to
    // the default charset's name, so it matches the bytes getBytes(charSet) produces below. With a
    // UTF-8 default, encoding="windows-1251" becomes encoding="UTF-8".
    if (in_xml instanceof xmltype && in_xml.getValue() instanceof XMLTypeValueJava) {
      String stringval = in_xml
          .getStringValue()
          .replaceAll(XML_ENCODING_REGEXP,
              XML_ENCODING + Charset.defaultCharset().displayName() + "\"");// fix all the encoding value
      in_xml.getValue().createXML(stringval);
    }
    String outputEncoding = null;
    if (xlt instanceof xmltype && xlt.getValue() instanceof XMLTypeValueJava) {
      // Read before the rewrite below, because that rewrite also replaces the xsl:output encoding
      // attribute and the requested output encoding would be lost.
      xmltype xmlOutputEncoding = xlt.extract(new Varchar2("//*:output[@encoding]/@encoding"));
      if (xmlOutputEncoding != null && !xmlOutputEncoding.isNull_booleanValue()) {
        outputEncoding = xmlOutputEncoding.getStringValue();
      }
      String stringval = xlt
          .getStringValue()
          .replaceAll(XML_ENCODING_REGEXP,
              XML_ENCODING + Charset.defaultCharset().displayName() + "\"");// fix all the encoding value
      xlt.getValue().createXML(stringval);
    }
    Charset charSet = Charset.defaultCharset();

    Source xmlDefChSet = new StreamSource(new ByteArrayInputStream(in_xml.getValue().getStringValue().getBytes(charSet)));
    Source xltDefChSet = new StreamSource(new ByteArrayInputStream(xlt.getValue().getStringValue().getBytes(charSet)));
    // The output is decoded in the default charset, since the stylesheet's output encoding was
    // rewritten to that charset.
    byte[] ptext = ServiceHolder.INSTANCE.xlt_app_srv_(xmlDefChSet, xltDefChSet).toByteArray();
    String value = new String(ptext, Charset.defaultCharset());
    // Puts back the encoding the stylesheet asked for, in the result's text only. For example,
    // with output encoding windows-1251 and a UTF-8 default, the result's encoding="UTF-8" becomes
    // encoding="windows-1251".
    if (outputEncoding != null) {
      value = value.replaceAll(XML_ENCODING_REGEXP,
          XML_ENCODING + outputEncoding + "\"");// set encoding
    }
    // The result replaces in_xml's value, while xlt keeps the rewritten encodings set on it above.
    in_xml.getValue().createXML(value);
    if (log.isTraceEnabled()) {
      log.trace("out_xml:\n" + in_xml.getValue());
    }
  }

  public Blob file2blob(Varchar2 fileName) {
    if ((fileName == null) || fileName.isNull_booleanValue()) {
      throw new ValueErrorException();
    }
    Blob res = new Blob();
    if (log.isDebugEnabled()) {
      log.debug("file2blob fileName:" + fileName.getValue());
    }
    try {
      // The name is resolved through stdio's getFile and the file is read whole. Any failure is
      // rethrown as a CoreRuntimeException with code -31012 and the original as cause.
      String file = Packages.stdio().getFile(fileName).getAbsolutePath();
      if (log.isDebugEnabled()) {
        log.debug("file2blob file:" + file);
      }
      res.assign(getBytesFromFile(new File(file)));
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.error("xlt_app_srv: error: " + e.getMessage(), e);
      }
      throw new CoreRuntimeException("xlt_transform.file2blob call", -31012, e);
    }
    if (log.isDebugEnabled()) {
      // Used only for debug output: the service renders the bytes as text.
      log.debug("file2blob bytesToString:\n" + ServiceHolder.INSTANCE.bytesToString(res.getValue()));
    }
    return res;
  }

  private byte[] getBytesFromFile(File file) throws IOException {
    InputStream is = new FileInputStream(file);
    try {
      // Get the size of the file
      long length = file.length();

      // You cannot create an array using a long type.
      // It needs to be an int type.
      // Before converting to an int type, check
      // to ensure that file is not larger than Integer.MAX_VALUE.
      if (length > Integer.MAX_VALUE) {
        throw new IOException("File is too large: " + file.getName());
      }

      // Create the byte array to hold the data
      byte[] bytes = new byte[(int) length];

      // Read in the bytes
      int offset = 0;
      int numRead = 0;
      // read returns -1 at end of stream, which stops the loop early if the file shrank after its
      // length was taken. An empty file gives a zero-length array without any read.
      while ((offset < bytes.length) && ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)) {
        offset += numRead;
      }

      // Ensure all the bytes have been read in
      if (offset < bytes.length) {
        throw new IOException("Could not completely read file " + file.getName());
      }

      // A file that grew after length() was called is read only up to its earlier size.
      return bytes;
    } finally {
      // Close the input stream
      is.close();
    }
  }


  /**
   * Delegates directly, without the null checks the other transforms apply.
   */
  public final xrc_xmldom.domdocument xlt_app_srv(xrc_xmldom.domdocument in_xml, Blob xlt) {
    return ServiceHolder.INSTANCE.xlt_app_srv(in_xml, xlt);
  }

  @Override
  public void initialize() {
  }
}
