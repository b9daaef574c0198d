/*
 * Sends the output of a map element, or of the root map, to its target and hands back a SAX
 * ContentHandler that writes there. createContentHandler takes a handler straight from a DOM,
 * dom4j or SAX result in the execution context. Otherwise it gets a serializer from the
 * representation runtime and gives it a Result from selectWriter. For a StreamResult, selectWriter
 * attaches a caller-given stream, a local file or a URL connection. Each successful or
 * null-returning createContentHandler pushes one StreamResult on the context stack, which
 * finishContentHandler pops and closes, so the two calls must come in pairs.
 */
package com.valtano.transform.runtime.func;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.DescriptionItemInternal;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.util.SaxToDomHandler;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.TeeOutputStream;
import com.valtano.util.TeeWriter;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

public class IoWriteRuntimeImpl extends IoRuntimeImpl
    implements IoWriteRuntime
{
    private static final Log _log = LoggerSupport.makeLogger();

    // Which map / element uses this
    private String _mapElemName;

    /**
     * When set, selectWriter tries the execution context's own Result before the representation's
     * preferred one; setExpr turns it on when the expression's enclosing node is the root.
     */
    private boolean _useExecutionContextResult;

    /**
     * Element node passed to the representation runtime when it builds the serializer in
     * createContentHandler.
     */
    protected RuntimeElemNode _elemNode;

    // True if the updates should be appended, false if the
    // file should be rewritten
    private boolean _append = false;

    @Override
    public void setExpr(ExprNode expr)
    {
        // A null expression leaves the name and the flag as they were, so toString shows <root> if
        // no name was ever set.
        if (expr != null) {
            _mapElemName = expr.getEnclosingNode().toString();
            if (expr.getEnclosingNode().isRoot()) {
                setUseExecutionContextResult(true);
            }
        }
    }

    @Override
    public String getMapElemName()
    {
        return _mapElemName;
    }

    @Override
    public void setElemNode(RuntimeElemNode elem)
    {
        _elemNode = elem;
    }

    @Override
    public RuntimeElemNode getElemNode()
    {
        return _elemNode;
    }

    @Override
    public void setAppend(boolean append)
    {
        _append = append;
    }

    @Override
    public boolean isAppend()
    {
        return _append;
    }

    @Override
    public boolean isUseExecutionContextResult()
    {
        return _useExecutionContextResult;
    }

    @Override
    public void setUseExecutionContextResult(boolean useExecutionContextResult)
    {
        _useExecutionContextResult = useExecutionContextResult;
    }

    @Override
    public String getDocumentSystemIdSubclass(MapExecutionContextInternal ec,
                                              String url)
    {
        // A StreamResult bound to this runtime in the context wins, so its system id names the
        // document even when a URL was given.
        Result ecResult = ec.getResultForIoRuntime(this);
        if (ecResult instanceof StreamResult) {
            return ((StreamResult)ecResult).getSystemId();
        }

        // For the write, the URL is always resolved
        if (StringUtils.isEmpty(url)) {
            return getUrlResolved();
        }
        return url;
    }

    /**
     * Binary representations get the raw stream only; others get a writer in the representation's
     * encoding, or the platform default when none is set, and the raw stream is set next to that
     * writer.
     */
    protected void setupStreamResult(RepRuntime repRuntime,
                                     StreamResult sr,
                                     OutputStream os)
        throws UnsupportedEncodingException
    {
        if (repRuntime.isUseBinaryStream()) {
            sr.setOutputStream(os);
        } else {
            OutputStreamWriter osw;
            if (repRuntime.getEncoding() != null) {
                // An unknown encoding name throws UnsupportedEncodingException here, which
                // selectWriter's catch turns into a fatal status item.
                osw = new OutputStreamWriter(os, repRuntime.getEncoding());
            } else {
                osw = new OutputStreamWriter(os);
            }
            sr.setWriter(osw);
            sr.setOutputStream(os);
        }
    }

    /**
     * Picks the Result for this writer in this order: a result bound to this runtime in the
     * context, the context's own result when _useExecutionContextResult is set, then the
     * representation's preferred result. Returns null after adding a fatal status item when a
     * binary stream is needed but only a writer exists, or when any step throws.
     */
    protected Result selectWriter(MapExecutionContextInternal ec,
                                  MapOrStructRuntimeInternal mapRuntime,
                                  String url)
    {
        Result result = null;

        String effectiveUrl = null;

        // This runtime's IO context; an output stream it carries takes priority over any URL
        // below.
        IoRuntimeExecutionContext ioEc = ec.getIoRuntimeExecutionContext(this);

        try {
            RepRuntime repRuntime = getRepRuntime(mapRuntime);

            //
            // Set up the URL/Result
            //

            // From element io
            Result ecIoResult = ec.getResultForIoRuntime(this);

            // This is the OUTPUT url resolved
            effectiveUrl = getDocumentSystemId(ec, url);
            // A Result registered for this runtime is also recorded on its IO context as the
            // element result.
            if (ecIoResult != null) {
                ioEc.setElemResult(ecIoResult);
                result = ecIoResult;
            }

            // Only writers with the flag set, such as root-level ones from setExpr, share the
            // context's result.
            if (result == null
                && ec.getResult() != null
                && _useExecutionContextResult) {

                result = ec.getResult();
            }

            if (result == null) {
                result = repRuntime.getPreferredResult(ec);
            }

            // With no URL from the context or this runtime, the chosen result's own system id
            // names the target.
            if (effectiveUrl == null) {
                effectiveUrl = result.getSystemId();
            }

            // DOM, SAX and other non-stream results need no stream set up here.
            if (!(result instanceof StreamResult)) {
                // Not a stream result, just return it, nothing else to do
                return result;
            }

            StreamResult sr = (StreamResult)result;

            // A caller-supplied output stream is used as is; finishContentHandler closes it later.
            if (ioEc != null &&
                ioEc instanceof IoStreamRuntimeExecutionContext &&
                ((IoStreamRuntimeExecutionContext)ioEc).getOutputStream()
                                                                  != null) {

                // A stream was given to us
                IoStreamRuntimeExecutionContext sioEc
                    = (IoStreamRuntimeExecutionContext)ioEc;
                setupStreamResult(repRuntime, sr, sioEc.getOutputStream());
                return sr;
            }

            // URI always expects %20 instead of plain space
            if (effectiveUrl != null) {
                // For example "out dir/a.xml" becomes "out%20dir/a.xml"; it has no scheme, so
                // isValidURL fails and the file branch opens "out dir/a.xml" with its space. Other
                // illegal characters throw URISyntaxException into the catch below.
                URI uri = new URI(effectiveUrl.replace(" ", "%20"));

                OutputStream os;
                // A file: URI, or a URI with no scheme or with a scheme java.net.URL has no
                // handler for, is written as a local file.
                if ("file".equalsIgnoreCase(uri.getScheme())
                                                            || !isValidURL(uri)) {
                    // Must be a local file

                    File file;
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        // new File(URI) decodes %20 back to a space; the fallback uses the
                        // untouched string, so its spaces stay as they were.
                        file = new File(uri);
                    } else {
                        file = new File(effectiveUrl);
                    }

                    // Appends when _append is set; otherwise the file is truncated.
                    os = new BufferedOutputStream(
                                        new FileOutputStream(file,
                                                             _append));
                } else {
                    URL netUrl = uri.toURL();
                    // setDoOutput must come before getOutputStream; for HTTP it makes the request
                    // carry a body, with POST as the default method.
                    URLConnection urlConn = netUrl.openConnection();
                    urlConn.setDoOutput(true);
                    // Streamed, an HTTP body is sent as it is written, not only once a reply is read
                    if (urlConn instanceof HttpURLConnection) {
                        ((HttpURLConnection)urlConn).setChunkedStreamingMode(0);
                    }
                    os = urlConn.getOutputStream();
                }

                setupStreamResult(repRuntime, sr, os);
                return sr;
            }

            // No URL and no given stream: the result must reach its target from its system id or
            // from what it already holds.
            if (!repRuntime.isUseBinaryStream()) {
                // By the time a character stream is returned,
                // the writer MUST be setup
                sr.setWriter(XmlUtils.writerFromStreamResult(sr));
                return result;
            }

            // By the time a binary stream is returned,
            // the output stream MUST be setup
            if (sr.getWriter() == null) {
                // This will write to a position or file given in the result
                sr.setOutputStream(XmlUtils.outputStreamFromStreamResult(sr));
                return result;
            }

            // A binary stream is required but the result only has a writer
            StatusItemImpl re = ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 334);
            // The fatal item names the map and this element, so the failing output can be traced.
            re.addNode(DescriptionItemInternal.REASON_NODE,
                       NodeTypeNumbers.MAP,
                       mapRuntime.getName(),
                       NodeTypeNumbers.MAP_ELEM,
                       _mapElemName);

            return null;
        } catch (Exception e) {
            // Any failure while opening the target becomes a fatal item, including a bad URI, an
            // unknown encoding or an I/O error; the URL is added to its text when known.
            StatusItemImpl re = (StatusItemImpl)(ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 309, e));
            if (effectiveUrl != null) {
                re.setText(com.valtano.transform.runtime.Messages.IoWriteRuntimeImpl_URL + effectiveUrl);
            }
            re.addNode(DescriptionItemInternal.REASON_NODE,
                       NodeTypeNumbers.MAP,
                       mapRuntime.getName(),
                       NodeTypeNumbers.MAP_ELEM,
                       _mapElemName);
        }
        // Reached through the catch; createContentHandler then skips setResult on the serializer.
        return null;
    }

    private boolean isValidURL(URI uri)
    {
        try {
            if (uri.getScheme() == null) {
                return false;
            }
            uri.toURL();
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }

    // Set up the context so it is captured for processing by the
    // test engine
    public static void setupOutputStreamRecording(
                                                      final MapExecutionContextInternal ec,
                                                      StreamResult sr)
    {
        // The source goes to the context at once but is filled only when the tee is closed, so it
        // holds the captured output only after close.
        final StreamSource ss = new StreamSource();

        // The writer is checked first, so a StreamResult holding both a writer and a stream, as
        // setupStreamResult makes for character output, is recorded as characters.
        if (sr.getWriter() != null) {

            final StringWriter sw = new StringWriter();
            // Writes go to the real writer and to an in-memory copy; on close the real writer is
            // closed first, then the copy becomes the source's reader.
            TeeWriter fw = new TeeWriter(sr.getWriter(), sw)
            {
                @Override
                public void close()
                    throws IOException
                {
                    super.close();
                    ss.setReader(new StringReader(sw.toString()));
                }
            };

            sr.setWriter(fw);

        } else if (sr.getOutputStream() != null) {

            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Byte output is copied in memory the same way and exposed as the source's input
            // stream on close.
            TeeOutputStream fos = new TeeOutputStream(sr.getOutputStream(), bos)
            {
                @Override
                public void close()
                    throws IOException
                {
                    super.close();
                    ss.setInputStream(new ByteArrayInputStream(bos.toByteArray()));
                }
            };

            sr.setOutputStream(fos);

        } else {
            Util.impossible("Need to have a StreamResult with something in it"); //$NON-NLS-1$
        }

        ec.setRecordedOutputStream(ss);
    }

    /**
     * Builds the handler that receives this element's output. With no result and no test context,
     * the context first gets the representation's preferred result. DOM, dom4j and SAX results
     * give a handler directly. For anything else, the representation's serializer gets its Result
     * from selectWriter, with output recording added when the context asks for it.
     */
    @Override
    public ContentHandler createContentHandler(MapExecutionContextInternal ec,
                                               MapOrStructRuntimeInternal mapRuntime,
                                               MapOutputContentHandler moCh,
                                               int ioExprInt,
                                               String url)
    {
        _mapRuntime = mapRuntime;

        ContentHandler ch = null;
        Result result = null;

        if (ec.getResult() == null && ec.getTestContext() == null) {
            RepRuntime rr = getRepRuntime(mapRuntime);
            ec.setResult(rr.getPreferredResult(ec));
        }

        if (ec.getResult() instanceof DOMResult) {
            DOMResult dr = (DOMResult)ec.getResult();
            Document doc = (Document)dr.getNode();
            // An empty DOMResult gets a new document, so the SAX events have a node to build into.
            if (doc == null) {
                doc = XmlUtils.getDocument();
                dr.setNode(doc);
            }
            ch = new SaxToDomHandler(doc);
        } else if (ec.getRuntime().getDom4jHelper().isDom4jResult(ec.getResult())) {
            ch = (ContentHandler)ec.getRuntime().getDom4jHelper().setupContentHandler(ec.getResult());
        } else if (ec.getResult() instanceof SAXResult) {
            ch = ((SAXResult)ec.getResult()).getHandler();
        } else {

            // We always use a serializer, it can be set up to handle
            // streams or URLS or other things
            ch = (ContentHandler)getRepRuntime(mapRuntime).getWriter(
                                                                   ec.getOutputProperties(),
                                                                   ec, this, _elemNode);

            // Without a serializer from the representation, ch stays null and the early exit below
            // applies.
            if (ch != null) {
                result = selectWriter(ec, mapRuntime, url);

                // With a null result setResult is skipped; selectWriter has already recorded a
                // fatal item.
                if (result != null) {
                    if (result instanceof StreamResult) {
                        // See if an output capture is to be done
                        if (ec.isRecordOutputStream()) {

                            // Recording wraps the stream before the serializer receives it, so
                            // everything written through the serializer is captured.
                            setupOutputStreamRecording(ec,
                                                       (StreamResult)result);
                        }
                    }

                    ((Serializer)ch).setResult(result);
                }
            }
        }

        if (ch == null) {
            // finishContentHandler still pops an entry, so the current one is pushed again
            pushStreamResult(ec, ec.peekCurrentStreamResult());
            return null;
        }
        // Runs after the null exit, so the representation only ever prepares a real handler.
        getRepRuntime(mapRuntime).initializeContentHandler(ec, ch, this);

        // The StreamResult selectWriter made is pushed, else the current one again, so an
        // enclosing element's stream stays current; finishContentHandler pops it so the two calls
        // must stay paired.
        pushStreamResult(ec, result instanceof StreamResult ? (StreamResult)result
                                                            : ec.peekCurrentStreamResult());

        return ch;
    }

    /**
     * Protected, so a subclass can override how results enter and leave the context's stack of
     * current stream results.
     */
    protected void pushStreamResult(MapExecutionContextInternal ec,
                                    StreamResult sr)
    {
        ec.pushCurrentStreamResult(sr);
    }

    protected StreamResult popStreamResult(MapExecutionContextInternal ec)
    {
        return ec.popCurrentStreamResult();
    }

    @Override
    public void finishContentHandler(MapExecutionContextInternal ec,
                                     MapOrStructRuntimeInternal mapRuntime,
                                     ContentHandler ch)
    {
        try {
            // Pops what createContentHandler pushed; an enclosing element's stream pushed again
            // is still below it, so a non-stream finish leaves that stream untouched.
            StreamResult sr = popStreamResult(ec);
            IoRuntimeExecutionContext ioEc = ec.getIoRuntimeExecutionContext(this);
            // A caller-given stream is closed here even though this runtime did not open it.
            if (ioEc != null && ioEc instanceof IoStreamRuntimeExecutionContext) {
                IoStreamRuntimeExecutionContext sioEc
                    = (IoStreamRuntimeExecutionContext)ioEc;
                if (sioEc.getOutputStream() != null) {
                    sioEc.getOutputStream().close();
                }
            }

            // Compared by identity: when createContentHandler re-pushed the enclosing element's
            // stream, the popped result is that same object and is left open.
            if (sr != null && sr != ec.peekCurrentStreamResult()) {
                XmlUtils.close(sr);
            }

        } catch (IOException e) {
            // A failed close becomes a fatal item naming the map and element and is not rethrown.
            StatusItemImpl re = (StatusItemImpl)(ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 311, e));
            re.addNode(DescriptionItemInternal.REASON_NODE,
                       NodeTypeNumbers.MAP,
                       mapRuntime.getName(),
                       NodeTypeNumbers.MAP_ELEM,
                       _mapElemName);

        }
    }

    /**
     * mapRuntime is not consulted; the representation set on this runtime is returned.
     */
    public RepRuntime getRepRuntime(MapOrStructRuntimeInternal mapRuntime)
    {
        // For the IO Write Runtime the specified representation must be used
        return _repRuntime;
    }

    @Override
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Util.impossible handles any CloneNotSupportedException; the null below is returned
            // only if that call returns.
            Util.impossible(e);
        }
        return null;
    }

    @Override
    public String toString()
    {
        String url = getUrlResolved();
        return "IO Writer" + ": Map Element: " +
            (_mapElemName != null ? _mapElemName : "<root>") + " " +
            super.toString() + " " + "URL: " +
            (url != null ? url : "<map/struct result>");
    }
}
