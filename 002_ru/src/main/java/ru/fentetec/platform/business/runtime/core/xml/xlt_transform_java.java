/*
 * Applies XSLT stylesheets through JAXP. xlt_app_srv_ is the shared core: it builds a
 * secure-processing transformer and writes the output bytes in the default charset. xlt feeds it
 * Clob text and writes the result back into the input Clob. xlt_app_srv serializes a DOM document
 * via xrc_xml, transforms it with a Blob stylesheet and reparses the output via xrc_xmlparser.
 */
package ru.fentetec.platform.business.runtime.core.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.core.xlt_transform;
import ru.fentetec.platform.business.runtime.core.xrc_xml;
import ru.fentetec.platform.business.runtime.core.xrc_xmldom;
import ru.fentetec.platform.business.runtime.core.xrc_xmlparser;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.ValueErrorException;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class xlt_transform_java implements xlt_transform.Service {

    private static final ILogger log = Logger.getLogger(xlt_transform_java.class);

    @Override
    public void xlt(Clob in_xml, Clob xlt) {
        try {
            Source xml_ = new StreamSource(new StringReader(in_xml.getValue()));

            Source xlt_ = new StreamSource(new StringReader(xlt.getValue()));

            // The input Clob is overwritten with the result; decoding with the default charset
            // matches the encoding that xlt_app_srv_ declares for its output.
            in_xml.assign(new Varchar2(new String(xlt_app_srv_(xml_, xlt_).toByteArray())));

        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("xlt: error: " + e.getMessage(), e);
            }
            // Any failure, including one already wrapped by xlt_app_srv_, is rethrown with code
            // -31011; it is logged only when debug is enabled.
            throw new CoreRuntimeException("xlt_transform.xlt call", -31011, e);
        }
    }

    @Override
    public xrc_xmldom.domdocument xlt_app_srv(xrc_xmldom.domdocument in_xml, Blob xlt) {
        // Checked before the try block, so these cases surface as ValueErrorException rather than
        // being wrapped with -31013.
        if (in_xml == null ||
            xlt == null ||
            xlt.isNull_booleanValue()) {
            throw new ValueErrorException();
        }

        try {
	    if (log.isDebugEnabled())
		    log.debug("xlt_app_srv: Step1. in_xml to source...");
            Varchar2 err = new Varchar2();
            Blob buf = new Blob();
            // Serializes the document identified by in_xml.ID into buf, whose bytes then become
            // the transformation source.
            Context.getPackage(xrc_xml.class).writetoblob(in_xml.ID, buf, null, err);
            Source xml_ = new StreamSource(
                new ByteArrayInputStream(buf.getValue()));

	    if (log.isDebugEnabled())
		    log.debug("xlt_app_srv: Step2. xlt to source...");
            Source xlt_ = new StreamSource(
                new ByteArrayInputStream(xlt.getValue()));

	    if (log.isDebugEnabled())
		    log.debug("xlt_app_srv: Step3. transformation...");
            Blob result = new Blob();
            result.assign(xlt_app_srv_(xml_, xlt_).toByteArray());
            // At trace level the result is logged through bytesToString, that is as byte numbers
            // rather than text.
            if (log.isTraceEnabled()) {
                log.trace("xlt_app_srv transformation result:\n" + bytesToString(result.getValue()));
            }

            if (log.isDebugEnabled())
                log.debug("xlt_app_srv: Step4. create dom document...");
            xrc_xmlparser.parser parser = Context.getPackage(xrc_xmlparser.class).newparser();
            // Validation is turned off before parseblob parses the result bytes into the document
            // returned below.
            Context.getPackage(xrc_xmlparser.class).setvalidationmode(parser, ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
            Context.getPackage(xrc_xmlparser.class).parseblob(parser, result);

            if (log.isDebugEnabled())
                log.debug("xlt_app_srv: Result created successfully.");
            return Context.getPackage(xrc_xmlparser.class).getdocument(parser);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("xlt_app_srv: error: " + e.getMessage(), e);
            }

            // Errors from any step, including a -31011 failure inside xlt_app_srv_, are rewrapped
            // here with code -31013.
            throw new CoreRuntimeException("xlt_transform.xlt_app_srv call", -31013, e);
        }
    }

    @Override
    public ByteArrayOutputStream xlt_app_srv_(Source xml, Source xlt) {
        TransformerFactory transFact = TransformerFactory.newInstance();
        // The cast sits outside the try block, so a factory that is not a SAXTransformerFactory
        // raises ClassCastException unwrapped.
        SAXTransformerFactory saxTransFact = (SAXTransformerFactory) transFact;

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            Transformer trans;

            saxTransFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            try {
                // Empty strings deny every protocol for external DTDs and stylesheets; factories
                // that reject these attributes throw IllegalArgumentException, which is ignored so
                // the transform still runs.
                saxTransFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                saxTransFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (IllegalArgumentException e) {
                // Unsupported attributes are ignored
            }

            trans = saxTransFact.newTransformer(xlt);
            // The output is encoded in the JVM default charset, the same one xlt decodes with.
            trans.setOutputProperty("encoding", Charset.defaultCharset().displayName());

            Result out = new StreamResult(result);
            trans.transform(xml, out);

            return result;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("xlt_app_srv: error: " + e.getMessage(), e);
            }

            throw new CoreRuntimeException("xlt_transform.xlt call", -31011, e);
        }

    }

    /**
     * Appends the signed decimal value of each byte with no separator, so bytes 60 and 97 give
     * "6097" and an empty array gives an empty string.
     */
    @Override
    public String bytesToString(byte[] inData) {

        String res = "";

        for (int i = 0; i < inData.length; i++) {
            res += inData[i];
        }

        return res;
    }

}
